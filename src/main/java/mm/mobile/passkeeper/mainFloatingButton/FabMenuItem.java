/*
 * One menu entry at a given index: a small button and a frame view, either of which starts a
 * MainActivity screen when tapped. It registers with FabMenu as a listener. Its show slides the
 * button up into its layout position, its hide drops and fades it after 100 ms, and its onOpened
 * fades the frame in only while the menu is still open. Every step is posted to this item's own
 * handler, so show can cancel a hide still pending from a close.
 */
package mm.mobile.passkeeper.mainFloatingButton;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.FrameLayout;

import mm.mobile.passkeeper.MainActivity;
import mm.mobile.passkeeper.R;

final class FabMenuItem implements FabMenuListener {
    private FabMenu menu;
    private FloatingActionButton fab;
    private FrameLayout frame;
    private float originalTranslationY;
    private final float hiddenTranslation = 100F;
    private long animationDuration = 100;
    private Handler handler = new Handler();

    FabMenuItem(FabMenu menu, View view, final int index){
        this.menu = menu;
        menu.addListener(this);

        // button
        fab = view.findViewById(getButtonId(index));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction(menu.getContext(), index);
            }
        });

        // frame
        frame = view.findViewById(getFrameId(index));
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAction(menu.getContext(), index);
            }
        });

        // Replaces the default 100 ms with the menu's stagger, so item 0 animates in 200 ms and
        // item 1 in 250 ms.
        animationDuration = menu.getDelay(index);
        prepare();
    }

    /**
     * Any index other than 0 or 1 yields -1.
     */
    private int getButtonId(int index){
        switch (index){
            case 0:
                return R.id.fab_menu_button_0;
            case 1:
                return R.id.fab_menu_button_1;
            default:
                return -1;
        }
    }

    private int getFrameId(int index){
        switch (index){
            case 0:
                return R.id.fab_menu_frame_0;
            case 1:
                return R.id.fab_menu_frame_1;
            default:
                return -1;
        }
    }

    private void prepare(){
        // Records the layout position as the show target before the button is moved down by
        // hiddenTranslation. The resets are posted, so they run after construction and leave both
        // button and frame hidden and transparent.
        originalTranslationY = fab.getTranslationY();
        handler.post(resetFabRunnable);
        handler.post(resetFrameRunnable);
        fab.setTranslationY(hiddenTranslation);
    }

    @Override
    public void show() {
        // A hide still pending from a recent close would undo this show.
        handler.removeCallbacksAndMessages(null);
        handler.post(showRunnable);
    }

    @Override
    public void hide() {
        handler.post(hideRunnable);
    }

    @Override
    public void onOpened(){
        // only if menu is still open.
        if(!menu.isOpen()) return;

        frame.setVisibility(View.VISIBLE);
        frame.animate().alpha(1.0F).setDuration(250).start();
    }

    private MainActivity getMainActivity(Context context){
        if(context instanceof MainActivity) return (MainActivity) context;
        return null;
    }

    private void handleAction(Context context, int index){
        MainActivity activity = getMainActivity(context);
        // Taps do nothing when the menu's context is not a MainActivity, and also for any index
        // other than 0 or 1.
        if(activity == null) return;
        switch (index){
            case 0:
                activity.startNewPasswordActivity(false);
                break;
            case 1:
                activity.startNewNoteActivity();
                break;
        }
    }

    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            fab.setTranslationY(hiddenTranslation);
            fab.show();
            // Moves by the difference instead of to a fixed value: with a layout position of 0 and
            // a start of 100, it moves by -100.
            fab.animate().alpha(1.0F).translationYBy(originalTranslationY - fab.getTranslationY()).setDuration(animationDuration).start();
        }
    };

    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            // After 100 ms the button fades and drops to hiddenTranslation over animationDuration.
            // Once that animation has run, resetFabRunnable hides it; the frame is reset at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fab.animate().alpha(0.0F).translationY(hiddenTranslation).setDuration(animationDuration).start();
                    handler.postDelayed(resetFabRunnable, animationDuration);
                }
            }, 100);
            handler.post(resetFrameRunnable);
        }
    };

    private Runnable resetFabRunnable = new Runnable() {
        @Override
        public void run() {
            fab.hide();
            fab.setAlpha(0.0F);
        }
    };

    private Runnable resetFrameRunnable = new Runnable() {
        @Override
        public void run() {
            frame.setVisibility(View.INVISIBLE);
            frame.setAlpha(0.0F);
        }
    };
}
