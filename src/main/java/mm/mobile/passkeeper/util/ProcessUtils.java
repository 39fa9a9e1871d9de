package mm.mobile.passkeeper.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Utility class that allows to check if the foreground process is the current application or not.
 */
public class ProcessUtils {

    /**
     * Check if current application context is in the foreground or not.
     *
     * @param context application context
     * @return true if the app is in the foreground
     */
    public static boolean isAppInForeground(Context context) {
        // Below API 21 the result is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Field processStateField = null;

            try {
                // processState is read by reflection; if the field is missing, the state reads as
                // 0 below and no process qualifies.
                processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            } catch (Exception ignored) {
            }

            ActivityManager.RunningAppProcessInfo currentInfo = null;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo app : appProcesses) {

                // foreground processes without a specific importance reason
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        app.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                    Integer state = null;

                    try {
                        // If reading fails, state stays null and this process is skipped.
                        state = processStateField != null ? processStateField.getInt(app) : 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // state 2: process hosting the top activity
                    if (state != null && state == 2) {
                        currentInfo = app;
                        // Only the first matching process is considered.
                        break;
                    }
                }
            }

            boolean foregroundProcess = currentInfo != null;

            if (foregroundProcess) {
                final String APP_PACKAGE_NAME = "mm.mobile.passkeeper";
                // The top process must also carry exactly this package name, so a process named
                // with a suffix such as ":remote" gives false.
                foregroundProcess = currentInfo.processName != null && !currentInfo.processName.isEmpty()
                        && currentInfo.processName.equals(APP_PACKAGE_NAME);
            }

            return foregroundProcess;
        }

        return false;
    }
}
