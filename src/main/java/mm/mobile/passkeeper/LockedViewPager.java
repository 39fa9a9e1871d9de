/*
 * Extends ViewPager with a switch. While the switch is off, both touch handlers return false and
 * never reach ViewPager, so swipes cannot move the page.
 */
package mm.mobile.passkeeper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, so the page stays put while an entry is edited.
 */
public class LockedViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public LockedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so when paging is off the superclass never sees the event and no
        // drag begins.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
