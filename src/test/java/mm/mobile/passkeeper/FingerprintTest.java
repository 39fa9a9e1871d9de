/*
 * Robolectric tests of the fingerprint offer at first run, in the drawer and on its settings
 * screen. Each test calls withSensor before the app starts, so the screens read a shadowed
 * fingerprint service and keyguard that report a usable sensor; withSensor returns the shadow so a
 * test can still change it. Each test answers the offer dialog by its buttons, then checks the
 * next screen and the stored flag that fingerprintOn reads.
 */
package mm.mobile.passkeeper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import mm.mobile.passkeeper.util.UiUtils;

/**
 * The JVM has no AndroidKeyStore, so a scan never starts here: these tests run the fingerprint
 * jobs up to the key store and check what is stored on the way.
 */
public class FingerprintTest extends AppTestBase {

    private ShadowFingerprintManager withSensor() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        // One enrolled finger by default; the zero-finger test overrides it on the returned
        // shadow.
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        return sensor;
    }

    private boolean fingerprintOn() {
        // Defaults to false when the key was never written, so a declined offer reads the same as
        // a fresh install.
        return UiUtils.getPreferences(app).getBoolean("`b$TD?GO?xM?E.Pq", false);
    }

    @Test
    public void firstRunAsksForFingerprintAndGoesOnWhenDeclined() {
        withSensor();
        LoginActivity login = launch();
        idle(300);
        setText(login, R.id.firstPass, PIN);
        setText(login, R.id.secondPass, PIN);
        click(login, R.id.setPasswordButton);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Nothing has started yet: leaving the login screen waits for the answer to the dialog.
        assertNull(next());
        ask.findViewById(R.id.doNotUseFingerprint).performClick();
        idle(300);
        assertNotNull(nextOf(TutorialActivity.class));
        // Declining still goes on to the tutorial and leaves the flag false.
        assertFalse(fingerprintOn());
    }

    @Test
    public void aSensorWithoutAnEnrolledFingerOffersNoFingerprint() {
        withSensor().setDefaultFingerprints(0);
        MainActivity main = firstRun(PIN);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.fingerprint_settings).isVisible());
    }

    @Test
    public void theSettingsScreenAsksAgainAndTurnsTheSwitchBackOffWhenDeclined() {
        withSensor();
        // This key differs from the one fingerprintOn reads; with it true before the first run,
        // the drawer item is expected to be visible.
        UiUtils.getEditor(app).putBoolean("`b$TW?GN?xB?E.Lq", true).apply();
        MainActivity main = firstRun(PIN);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.fingerprint_settings).isVisible());

        drawer(main, R.id.fingerprint_settings);
        SetFingerprintActivity settings = nextOf(SetFingerprintActivity.class);
        Switch fingerprint = settings.findViewById(R.id.switch1);
        assertFalse(fingerprint.isChecked());
        fingerprint.performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.doNotUseFingerprint).performClick();
        idle(300);
        assertFalse(fingerprint.isChecked());
        assertTrue(showsText(settings, settings.getString(R.string.off)));

        // The second try accepts, which checks the switch and stores true under the key
        // fingerprintOn reads.
        fingerprint.performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.useFingerprint).performClick();
        idle(300);
        assertTrue(fingerprint.isChecked());
        assertTrue(fingerprintOn());
    }
}
