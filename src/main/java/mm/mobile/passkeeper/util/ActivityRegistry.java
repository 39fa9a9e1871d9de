package mm.mobile.passkeeper.util;

import mm.mobile.passkeeper.MainActivity;

/**
 * Holds an activity class, falling back to MainActivity when none is set.
 */
public final class ActivityRegistry {

    /**
     * Shared by the whole process; passing null to setActivityClass restores the MainActivity
     * fallback.
     */
    private static Class activityClass = null;

    public static Class getActivityClass() {
        if (activityClass != null) {
            return activityClass;
        }

        return MainActivity.class;
    }

    public static void setActivityClass(Class clazz) {
        activityClass = clazz;
    }
}
