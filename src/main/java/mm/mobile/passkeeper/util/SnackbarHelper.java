/*
 * Shows a snackbar on the given view. Only on screens whose size class is exactly large, it moves
 * the snackbar to the bottom-start corner with 24 dp left and bottom margins.
 */
package mm.mobile.passkeeper.util;

import android.content.Context;
import android.content.res.Configuration;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;

public final class SnackbarHelper {

    private static void styleSnackbar(Context context, Snackbar snackbar) {
        View snackbarLayout = snackbar.getView();

        // The cast requires the snackbar's view to sit in a CoordinatorLayout; other layout params
        // throw ClassCastException.
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) snackbarLayout.getLayoutParams();

        layoutParams.gravity = Gravity.START | Gravity.BOTTOM;

        // convert margin from dp to pixels
        int margin = (int) (24 * context.getResources().getDisplayMetrics().density);
        layoutParams.leftMargin = layoutParams.bottomMargin = margin;

        snackbarLayout.setLayoutParams(layoutParams);
    }

    public static void showSnackbar(Context context, View view, CharSequence text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);

        if (isLargeScreen(context)) {
            styleSnackbar(context, snackbar);
        }

        snackbar.show();
    }

    private static boolean isLargeScreen(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Masks out the size bits, so xlarge screens do not match and keep the default placement.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
