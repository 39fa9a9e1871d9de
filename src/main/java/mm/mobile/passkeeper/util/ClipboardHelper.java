package mm.mobile.passkeeper.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import mm.mobile.passkeeper.R;

/**
 * Provide method to keep track of copy-to-clipboard feature so we can clear the clipboard when
 * needed.
 */
public class ClipboardHelper {

    /**
     * Set by either copy method and reset by clearClipboard; it lasts only as long as the process.
     */
    private static boolean copiedToClipboard = false;

    /**
     * Copies text to the clipboard and shows a toast
     *
     * @param text    Text to be copied
     * @param context Context of the caller
     */
    public static void copyToClipboard(CharSequence text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "pass" is only the clip label; the text is stored as plain text.
        ClipData clip = ClipData.newPlainText("pass", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();

        copiedToClipboard = true;
    }

    public static void copyToClipboardWithSnackbar(CharSequence text, Context context, View snackbarHolder) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("pass", text);
        clipboard.setPrimaryClip(clip);
        SnackbarHelper.showSnackbar(context, snackbarHolder, context.getString(R.string.copied_to_clipboard), Snackbar.LENGTH_SHORT);

        copiedToClipboard = true;
    }

    /**
     * Whether clipboard should be cleared or not
     *
     * @param context Context of the caller
     * @return true clipboard should be cleared, false if otherwise
     */
    public static boolean shouldClearClipboard(Context context) {
        SharedPreferences settings = UiUtils.getPreferences(context);
        // default is set to true
        boolean clear = settings.getBoolean("SHOULD_CLEAR_CLIPBOARD_KEY", true);

        // Both must hold: the setting is not off, and something was copied since the last clear.
        return clear && copiedToClipboard;
    }

    /**
     * Clears clipboard and shows appropriate toast if clearing is not disabled
     *
     * @param context Context of the caller
     */
    public static void clearClipboard(Context context) {
        if (!shouldClearClipboard(context))
            return;

        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // clear the clipboard by setting empty text
        if (cm.hasPrimaryClip()) {
            // The clipboard is overwritten with an empty clip rather than removed.
            cm.setPrimaryClip(ClipData.newPlainText("", ""));
            Toast.makeText(context, context.getString(R.string.clipboard_cleared), Toast.LENGTH_SHORT).show();
        }

        // Reset even when no clip was present, so a second call does nothing until the next copy.
        copiedToClipboard = false;
    }

}
