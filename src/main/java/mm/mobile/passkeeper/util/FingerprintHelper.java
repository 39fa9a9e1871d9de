/*
 * Reports whether fingerprint login can be offered. It needs Android 6.0 or later, the
 * USE_FINGERPRINT permission, both system services, detected hardware and at least one enrolled
 * fingerprint.
 */
package mm.mobile.passkeeper.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class FingerprintHelper {

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isFingerprintAvailable(Context context) {
        // The fingerprint APIs exist only from API 23, so older devices return false before any
        // lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        KeyguardManager keyguardManager = null;
        FingerprintManager fingerprintManager = null;
        boolean permitted = false;

        // Any exception in the permission check or service lookups is printed and leaves the
        // defaults, which makes the result false.
        try {
            permitted = ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                    == PackageManager.PERMISSION_GRANTED;
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The permission, the hardware and an enrolled finger are needed; the keyguard is only
        // checked for being non-null.
        return permitted && fingerprintManager != null && keyguardManager != null
                && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }
}
