/*
 * Keeps process-wide static state for one entry: a title, description, favorite flag, groupId and
 * modified value, plus two ordered lists of label/text pairs, one for text fields and one for
 * password fields. Each list stays null until its first add call, and the count methods report 0
 * for it until then. Callers address fields by list index. Update methods swap in a new
 * PasswordEntry at that index instead of changing the old one, and a null argument keeps the
 * stored value. clear() resets the entry data.
 */
package mm.mobile.passkeeper.passwords;

import java.util.ArrayList;
import java.util.List;

public class PasswordStore {

    /**
     * Null until addText first runs; entries are kept in insertion order.
     */
    private static List<PasswordEntry> textFields;

    private static List<PasswordEntry> passwordFields;

    /**
     * Appends an entry with null label and text, so its index equals the count before the call.
     */
    public static void addText() {
        if (textFields == null) {
            textFields = new ArrayList<>();
        }
        textFields.add(new PasswordEntry(null, null));
    }

    /**
     * Positions at or past the size are ignored. Later entries shift down by one, so indices held
     * elsewhere for them move.
     */
    static void removeText(int position) {
        if (textFields != null && textFields.size() > position) {
            textFields.remove(position);
        }
    }

    /**
     * A null argument keeps the stored value only when that value is non-empty. Example: with a
     * stored label of "" and updateText(0, null, "abc"), the new entry is (null, "abc"). With a
     * stored label of "x", it is ("x", "abc").
     */
    public static void updateText(int position, String label, String text) {
        if (textFields != null && textFields.size() > position) {
            if (label == null) {
                String preLabel = getText(position).label;
                if (preLabel != null && !preLabel.isEmpty()) {
                    label = preLabel;
                }
            }

            if (text == null) {
                String preText = getText(position).text;
                if (preText != null && !preText.isEmpty()) {
                    text = preText;
                }
            }
            textFields.set(position, new PasswordEntry(label, text));
        }
    }

    /**
     * Returns 0 both before the list exists and when it is empty.
     */
    static int getTextCount() {
        if (textFields == null) {
            return 0;
        }
        return textFields.size();
    }

    /**
     * Returns null when the list does not exist or the position is at or past its size.
     */
    static PasswordEntry getText(int position) {
        if (textFields != null && textFields.size() > position) {
            return textFields.get(position);
        }

        return null;
    }

    /**
     * Same keep-if-null rules as updateText, applied to the password field list.
     */
    public static void updatePassword(int position, String label, String text) {
        if (passwordFields != null && passwordFields.size() > position) {
            if (label == null) {
                String preLabel = getPassword(position).label;
                if (preLabel != null && !preLabel.isEmpty()) {
                    label = preLabel;
                }
            }

            if (text == null) {
                String preText = getPassword(position).text;
                if (preText != null && !preText.isEmpty()) {
                    text = preText;
                }
            }
            passwordFields.set(position, new PasswordEntry(label, text));
        }
    }

    public static void addPassword() {
        if (passwordFields == null) {
            passwordFields = new ArrayList<>();
        }
        passwordFields.add(new PasswordEntry(null, null));
    }

    static void removePassword(int position) {
        if (passwordFields != null && passwordFields.size() > position) {
            passwordFields.remove(position);
        }
    }

    static int getPasswordCount() {
        if (passwordFields == null) {
            return 0;
        }
        return passwordFields.size();
    }

    static PasswordEntry getPassword(int position) {
        if (passwordFields != null && passwordFields.size() > position) {
            return passwordFields.get(position);
        }

        return null;
    }

    /**
     * Public fields, read and written directly with no accessors.
     */
    public static String title;
    public static boolean favorite;

    public static String description;
    /**
     * Lists that exist are emptied and swapped for new empty ones. Lists never created stay null.
     * groupId goes back to -1, no group, as on a new entry; modified is left unchanged.
     */
    static void clear() {
        if (title != null) {
            title = null;
        }
        if (textFields != null) {
            textFields.clear();
            textFields = new ArrayList<>();
        }

        if (passwordFields != null) {
            passwordFields.clear();
            passwordFields = new ArrayList<>();
        }

        favorite = false;

        description = null;
        groupId = -1;
    }

    public static long groupId;
    public static long modified;
}
