package mm.mobile.passkeeper.util;

/**
 * Provide mathematical methods that's not available in the standard library.
 */
public class MathUtils {

    /**
     * Generate a random int value between a range
     *
     * @param min Minimum value of the range
     * @param max Maximum value of the range
     * @return random int value
     */
    public static int randomInRange(int min, int max) {
        // Both ends are inclusive: min 1 and max 6 give 1 to 6, since the product stays below 6
        // and truncates to 0..5. Requires min <= max.
        return min + (int) (Math.random() * ((max - min) + 1));
    }

    /**
     * Limit a value between a range
     *
     * @param x     value to clamp
     * @param lower lower bound of the range
     * @param upper upper bound of the range
     */
    public static int clamp(int x, int lower, int upper) {
        // If lower exceeds upper, lower wins; clamp(15, 0, 10) gives 10.
        return Math.max(lower, Math.min(upper, x));
    }
}
