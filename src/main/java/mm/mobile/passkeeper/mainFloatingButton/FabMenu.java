/*
 * Runs a two-item floating menu around the main action button. Opening rotates the button 135
 * degrees, fades in a full-screen cover and tells every registered item to show. About 300 ms
 * later, when those animations end, it tells the items to reveal their frames. Closing reverses
 * the rotation and fade and hides the items. Items register themselves through addListener from
 * the constructor, and they read the shared open flag through isOpen before acting on delayed
 * work.
 */
package mm.mobile.passkeeper.mainFloatingButton;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import mm.mobile.passkeeper.R;

public class FabMenu {
    private FloatingActionButton fab;
    private RelativeLayout cover;
    private List<FabMenuListener> listeners = new ArrayList<>();
    /**
     * Must match the indexes FabMenuItem maps to view ids, which are 0 and 1.
     */
    private final int itemCount = 2;
    private Context context;
    /**
     * Created with no looper argument, so it binds to the thread that builds the menu, which must
     * have a looper.
     */
    private Handler handler = new Handler();
    private boolean open;

    public FabMenu(Context context, View view){
        this.context = context;

        fab = view.findViewById(R.id.main_fab);
        cover = view.findViewById(R.id.main_cover);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction(FabMenuAction.FAB_MENU_ACTION_CLOSE);
            }
        });

        for(int x = 0; x < itemCount;x++){
            new FabMenuItem(this, view, x);
        }
        // Starts closed: the cover is hidden and transparent, and the button is unrotated.
        resetViews();
    }

    private void resetViews(){
        cover.setVisibility(View.INVISIBLE);
        fab.setRotation(0F);
        cover.setAlpha(0.0F);
    }



    /**
     * Linear stagger: index 0 gives 200 ms, 1 gives 250 ms and 2 gives 300 ms, which is why
     * getDelay(2) lines up with the 300 ms open animation.
     */
    long getDelay(int index){
        float initialDelay = 200;
        float incremental = 50;
        return (long) (initialDelay + (index * incremental));
    }

    public void onAction(FabMenuAction action){
        // With no listeners registered the loop body never runs, so no animation starts and the
        // open flag is left unchanged.
        for(int x = 0;x < listeners.size();x++){
            if(action == FabMenuAction.FAB_MENU_ACTION_OPEN){
                listeners.get(x).show();
                handler.post(openRunnable);
                open = true;

                handler.postDelayed(openedRunnable, getDelay(2));
            }else if(action == FabMenuAction.FAB_MENU_ACTION_CLOSE){
                listeners.get(x).hide();
                handler.post(closeRunnable);
                open = false;
            }else if(action == FabMenuAction.FAB_MENU_ACTION_OPENED){
                listeners.get(x).onOpened();
            }
        }
    }

    private Runnable openedRunnable = new Runnable() {
        @Override
        public void run() {
            onAction(FabMenuAction.FAB_MENU_ACTION_OPENED);
        }
    };

    void addListener(FabMenuListener listener){
        listeners.add(listener);
    }

    private Runnable openRunnable = new Runnable() {
        @Override
        public void run() {
            fab.animate().rotation(135F).setDuration(300).start();
            cover.setVisibility(View.VISIBLE);
            cover.animate().alpha(1.0F).setDuration(300).start();
        }
    };

    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            fab.animate().rotation(0F).setDuration(300).start();
            cover.animate().alpha(0F).setDuration(300).start();
            // The cover stays visible until its 300 ms fade has finished, and stays if the menu
            // was opened again meanwhile.
            cover.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!open) cover.setVisibility(View.INVISIBLE);
                }
            }, 300);
        }
    };

    public boolean isOpen(){
        return open;
    }

    public Context getContext(){
        return context;
    }
}
