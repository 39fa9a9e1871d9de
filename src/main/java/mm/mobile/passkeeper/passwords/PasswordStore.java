package mm.mobile.passkeeper.passwords;

import java.util.ArrayList;
import java.util.List;

public class PasswordStore {

    /**
     * Both lists start null and are created on the first add. Until then counts are 0 and getters
     * return null.
     */
    private static List<PasswordEntry> passwords;

    private static List<PasswordEntry> history;

    public static void addPassword() {
        if (passwords == null) {
            passwords = new ArrayList<>();
        }
        passwords.add(new PasswordEntry(null, null));
    }

    static void removePassword(int position) {
        if (passwords != null && passwords.size() > position) {
            passwords.remove(position);
        }
    }

    /**
     * A null label or text keeps the previous value, but only when that value is non-empty. An
     * empty string overwrites it. The entry object is replaced, not mutated, so older references
     * keep the old values.
     */
    public static void updatePassword(int position, String label, String text) {
        if (passwords != null && passwords.size() > position) {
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
            passwords.set(position, new PasswordEntry(label, text));
        }
    }

    static int getPasswordCount() {
        if (passwords == null) {
            return 0;
        }
        return passwords.size();
    }

    static PasswordEntry getPassword(int position) {
        if (passwords != null && passwords.size() > position) {
            return passwords.get(position);
        }

        return null;
    }

    /**
     * Same keep-if-null rules as updatePassword, applied to the history list.
     */
    public static void updateHistory(int position, String label, String text) {
        if (history != null && history.size() > position) {
            if (label == null) {
                String preLabel = getHistory(position).label;
                if (preLabel != null && !preLabel.isEmpty()) {
                    label = preLabel;
                }
            }

            if (text == null) {
                String preText = getHistory(position).text;
                if (preText != null && !preText.isEmpty()) {
                    text = preText;
                }
            }
            history.set(position, new PasswordEntry(label, text));
        }
    }

    public static void addHistory() {
        if (history == null) {
            history = new ArrayList<>();
        }
        history.add(new PasswordEntry(null, null));
    }

    static void removeHistory(int position) {
        if (history != null && history.size() > position) {
            history.remove(position);
        }
    }

    static int getHistoryCount() {
        if (history == null) {
            return 0;
        }
        return history.size();
    }

    static PasswordEntry getHistory(int position) {
        if (history != null && history.size() > position) {
            return history.get(position);
        }

        return null;
    }

    public static String currentLabel;
    public static boolean modified;

    public static String draft;
    /**
     * Lists that exist are emptied and swapped for new empty ones. Lists never created stay null.
     * lastModified goes back to -1, no group, as on a new entry; lastAccessed is left unchanged.
     */
    static void clear() {
        if (currentLabel != null) {
            currentLabel = null;
        }
        if (passwords != null) {
            passwords.clear();
            passwords = new ArrayList<>();
        }

        if (history != null) {
            history.clear();
            history = new ArrayList<>();
        }

        modified = false;

        draft = null;
        lastModified = -1;
    }

    public static long lastModified;
    public static long lastAccessed;
}
