/*
 * Coordinator behavior that slides the main button off the bottom edge while content scrolls down,
 * and brings it back with a short bounce when it scrolls up. onStartNestedScroll captures the
 * button and layout that hide and show need; before the first scroll, both return early. The
 * visible flag keeps each direction from firing again while the button is already in that state.
 */
package mm.mobile.passkeeper.mainFloatingButton;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("unused")
public class MainFABBehavior extends FloatingActionButton.Behavior {
    private boolean visible;
    private FloatingActionButton fab;
    private CoordinatorLayout coordinatorLayout;

    /**
     * CoordinatorLayout builds a behavior named in a layout through this two-argument constructor;
     * the button starts shown.
     */
    @SuppressWarnings("unused")
    public MainFABBehavior(Context context, AttributeSet attrs) {
        visible = true;
    }

    private void hide(){
        if(fab == null) return;

        // 80 density-independent pixels converted to pixels: at density 3 this is 240 px.
        fab.animate().translationY(80 * coordinatorLayout.getResources().getDisplayMetrics().density).setDuration(300);
        visible = false;
    }

    public void show(){
        if(fab == null) return;

        fab.animate().translationY(0 * coordinatorLayout.getResources().getDisplayMetrics().density).setDuration(200);
        // The bounce begins once the 200 ms slide back has finished.
        new Handler().postDelayed(bounceRunnable,200);
        visible = true;
    }

    private Runnable bounceRunnable = new Runnable() {
        @Override
        public void run() {
            fab.clearAnimation();
            // The growth starts when the shrink ends. Scale goes to 0.9, then 1.1, and
            // restoreRunnable returns it to 1.0 at 200 ms.
            fab.animate().scaleX(0.9F).scaleY(0.9F).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    fab.animate().scaleX(1.1F).scaleY(1.1F).setDuration(100);
                }
            });
            new Handler().postDelayed(restoreRunnable,200);
        }
    };

    private Runnable restoreRunnable = new Runnable() {
        @Override
        public void run() {
            fab.animate().scaleX(1F).scaleY(1F).setDuration(100);
        }
    };

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // hide
        if(dyConsumed > 10 && visible){
            hide();
        }
        // show
        else if(dyConsumed < 0 && !visible){
            show();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        fab = child;
        this.coordinatorLayout = coordinatorLayout;
        // Accepts every vertical nested scroll so that onNestedScroll is called for it.
        return nestedScrollAxes == CoordinatorLayout.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }
}
