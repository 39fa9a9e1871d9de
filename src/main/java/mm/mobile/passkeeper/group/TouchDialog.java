/*
 * A Dialog that calls its optional TouchListener for every touch event it dispatches, before the
 * normal handling. The event still reaches the dialog's views, and the listener has no effect on
 * the return value.
 */
package mm.mobile.passkeeper.group;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

public final class TouchDialog extends Dialog {

    private TouchListener touchListener;

    TouchDialog(Context context) {
        super(context);
    }

    void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch();
        }
        return super.dispatchTouchEvent(event);
    }
}
