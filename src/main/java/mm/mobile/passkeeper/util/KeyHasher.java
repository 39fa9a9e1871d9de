/*
 * Decides whether a PIN is weak by comparing each character with the one before it. It tracks
 * three flags and returns true if any flag holds for the whole string.
 */
package mm.mobile.passkeeper.util;

/**
 * Rates a PIN: it is weak when it is shorter than six characters, repeats one character, or runs
 * up or down by one, such as 123456 or 987654.
 */
public final class KeyHasher {

    public static boolean isWeak(String password) {
        if (password.length() < 6) {
            return true;
        }
        boolean same = true, up = true, down = true;
        // Each flag stays true only while every step fits it. For example, "111111" keeps same
        // true, while "135790" has steps of 2, so all three flags turn false.
        for (int i = 1; i < password.length(); i++) {
            int step = password.charAt(i) - password.charAt(i - 1);
            same &= step == 0;
            up &= step == 1;
            down &= step == -1;
        }
        return same || up || down;
    }
}
