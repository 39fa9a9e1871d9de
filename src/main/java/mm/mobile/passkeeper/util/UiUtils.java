/*
 * Static helpers for screens: preferences under the same file name GroupHelper uses, and
 * locale-aware date formatting. It also adapts a note to a PasswordEntry filled with placeholders
 * and reads a note from EntryStore's shared pinned and unpinned lists. Vibration, menu icon
 * tinting and hiding the soft keyboard round it out.
 */
package mm.mobile.passkeeper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.dataBase.EntryStore.PasswordEntry;
import mm.mobile.passkeeper.notes.NoteType;

/**
 * Provide static helpers to perform common ui tasks.
 */
public final class UiUtils {

    public static long parseLongOrZero(String intString) {
        long id = 0; // default id

        try {
            // Integer.parseInt limits input to the int range: "42" gives 42, while "3000000000",
            // null or "abc" give the default 0.
            id = Integer.parseInt(intString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return id;
    }

    public static SharedPreferences getPreferences(Context context) {
        // This is the same file name GroupHelper uses, so both read and write one preferences
        // store.
        return context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static CoordinatorLayout.Behavior getBehavior(View view) {
        // The view's parent must be a CoordinatorLayout or this cast throws.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                view.getLayoutParams();

        return layoutParams.getBehavior();
    }

    public static String toDecimalString(long originalLong) {
        // Appends a fixed fraction: 7 gives "7.0", -3 gives "-3.0".
        return String.valueOf(originalLong) + ".0";
    }

    /**
     * Use localised formatted date.
     *
     * @param context application/activity context
     * @param dateInMillis Date since epoch in millis
     * @param format Simple date format pattern
     * @return formatted date string
     */
    public static String formatDate(Context context, long dateInMillis, String format) {
        // the latest default locale from system settings
        Locale currentLocale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7.0 the locale list is used and its first, preferred entry taken. Older
            // versions only have the single locale field.
            currentLocale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            currentLocale = context.getResources().getConfiguration().locale;
        }

        // Pattern letters follow SimpleDateFormat; an invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format, currentLocale);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateInMillis);

        return sdf.format(calendar.getTime());
    }

    public static PasswordEntry toNoteDetails(mm.mobile.passkeeper.dataBase.PasswordEntry note) {
        String notes = note.getSecret();

        if (notes == null || notes.isEmpty()) {
            // A null or empty secret is shown as the "---empty---" placeholder.
            notes = "---empty---";
        }

        List<PasswordEntry.EntryField> primaryFields = new ArrayList<>();

        // Five primary and three secondary fields get placeholder label and value pairs; no fields
        // are copied from the note.
        for (int i = 0; i < 5; i++) {
            PasswordEntry.EntryField field = new PasswordEntry.EntryField("---empty---", "---empty---");
            primaryFields.add(i, field);
        }

        List<PasswordEntry.EntryField> secondaryFields = new ArrayList<>();

        for (int i = 0; i < 3; i++) {
            PasswordEntry.EntryField field = new PasswordEntry.EntryField("---empty---", "---empty---");
            secondaryFields.add(i, field);
        }

        // Title, favorite flag, group id and modified time come from the note; the first argument
        // is null.
        return new PasswordEntry(null, note.getTitle(), note.getFavorite(), primaryFields,
                secondaryFields, notes, note.getGroupId(), note.getModifiedTime());
    }

    public static mm.mobile.passkeeper.dataBase.PasswordEntry getNote(NoteType type, int pos) {
        List<mm.mobile.passkeeper.dataBase.PasswordEntry> entryList;

        // depend on the view type, get notes from the appropriate list
        if (type == NoteType.NOTE_TYPE_NORMAL) {
            // normal notes are in the unpinned list
            entryList = EntryStore.unpinnedNotes;
        } else if (type == NoteType.NOTE_TYPE_PINNED) {
            // pinned notes are in a separate list
            entryList = EntryStore.pinnedNotes;
        } else {
            // Any other note type yields null, so callers must check.
            return null;
        }

        // pos must be within the chosen list, or List.get throws IndexOutOfBoundsException.
        return entryList.get(pos);
    }

    public static void vibrate(Context context, long milliseconds) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    public static void vibrateBriefly(Context context) {
        final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        final long DURATION = 100;

        // The second pulse starts 200 ms after the first, so a 100 ms pause lies between them.
        v.vibrate(DURATION);

        // vibrate a second time after a short pause
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler is bound to the main looper, so this second pulse runs on the main
                // thread even when vibrateBriefly is called from another thread.
                v.vibrate(DURATION);
            }
        }, DURATION * 2);
    }

    public static void tintMenuIcons(Context context, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable menuIcon = menu.getItem(i).getIcon();
            // mutate gives this item its own drawable state, so the white tint does not spread to
            // other users of the same icon resource. Every item must have an icon, since getIcon
            // returns null otherwise and this throws.
            menuIcon.mutate().setTint(ContextCompat.getColor(context, R.color.whiteColor));
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token picks the window whose keyboard is hidden; flag 0 adds no extra
        // hide conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
