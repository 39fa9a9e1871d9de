/*
 * Settings screen for fingerprint unlock, built on FingerprintSettingsActivity, whose
 * fingerprintSwitch, enabled, ready and statusText fields it uses. onFingerprintToggled with
 * initial true loads the stored flag into enabled and the switch, and later calls with enabled on
 * open the fingerprint prompt. showFingerprintDialog saves the settings, clears the stored
 * fingerprint key and prompts with the current password from PasswordHolder; a saved fingerprint
 * opens LoginActivity, while declining or choosing the password turns the switch off. The
 * background tint follows enabled throughout.
 */
package mm.mobile.passkeeper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.FrameLayout;

import mm.mobile.passkeeper.dataBase.PasswordHolder;
import mm.mobile.passkeeper.util.UiUtils;

public class SetFingerprintActivity extends FingerprintSettingsActivity {

    private FrameLayout fingerprintBackground;

    private void showFingerprintDialog() {
        SharedPreferences.Editor edit = UiUtils.getEditor(this);
        // Clears a flag under an opaque key before the prompt opens.
        edit.putBoolean("`b$TW?GN?xB?E.Lq", false);
        edit.apply();

        // Stores the switch's current checked state before the authenticator starts.
        saveSettings();

        FingerprintAuthenticator authenticator = new FingerprintAuthenticator(this, statusText, false);
        authenticator.settingsActivity = this;
        // Any stored fingerprint key is cleared before the password from PasswordHolder is given
        // to the authenticator and the prompt shown.
        authenticator.clearFingerprintKey();
        authenticator.setPassword(PasswordHolder.getPassword());
        authenticator.showFingerprintPrompt();

        authenticator.setFallbackListener(new LockEventListener() {
            @Override
            public void onFingerprintSaved() {
                // A saved fingerprint sends the user to LoginActivity and closes this screen.
                openLogin();
            }

            @Override
            public void onUsePassword() {
                fingerprintSwitch.setChecked(false);
            }

            @Override
            public void onFingerprintDeclined() {
                fingerprintSwitch.setChecked(false);
            }
        });
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    void onFingerprintTurnedOff() {
        fingerprintSwitch.setChecked(false);
    }

    private void updateBackgroundTint() {
        // The view is null until onCreateContent binds it, so earlier calls do nothing.
        if (fingerprintBackground == null) {
            return;
        }

        // Primary colour when enabled, accent otherwise; mutate gives this view its own drawable
        // state, so the tint does not spread to other users of the same drawable.
        int color = ContextCompat.getColor(this, enabled ? R.color.colorPrimary : R.color.colorAccent);
        fingerprintBackground.getBackground().mutate().setTint(color);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        fingerprintBackground = findViewById(R.id.fingerprint_background);
        updateBackgroundTint();
    }

    @Override
    protected void onFingerprintToggled(boolean initial) {
        super.onFingerprintToggled(initial);

        if (initial) {
            SharedPreferences settings = getSharedPreferences("PassKeeper_PREFERENCES", MODE_PRIVATE);
            // Reads the same key saveSettings writes, treating a missing value as off.
            enabled = settings.getBoolean("`b$TD?GO?xM?E.Pq", false);

            fingerprintSwitch.setChecked(enabled);
            updateBackgroundTint();
        }

        // Set after the initial load, so later toggles count as the user's own.
        ready = true;

        // When off, nothing beyond the initial load happens: no prompt and no forced switch state.
        if (!enabled) {
            return;
        }

        // Switched on by the user, so the prompt is shown to set fingerprint unlock up.
        if (!initial) {
            showFingerprintDialog();
        }

        // Reached only while fingerprint unlock is on.
        fingerprintSwitch.setChecked(true);
        updateBackgroundTint();
    }

    @Override
    protected void saveSettings() {
        SharedPreferences.Editor edit = UiUtils.getEditor(this);
        edit.putBoolean("`b$TD?GO?xM?E.Pq", fingerprintSwitch.isChecked());
        edit.apply();
    }
}
