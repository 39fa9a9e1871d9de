/*
 * Checks the two typed PINs, then runs BackupRunner on a worker thread and passes its result back
 * to the main thread. On success the stored verifier, the held PIN and the weak-PIN flag are
 * updated there; on failure they are left alone. A toast reports the outcome either way, and the
 * screen then returns home.
 */
package mm.mobile.passkeeper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import mm.mobile.passkeeper.dataBase.BackupRunner;
import mm.mobile.passkeeper.dataBase.EntryCodec;
import mm.mobile.passkeeper.dataBase.PasswordHolder;
import mm.mobile.passkeeper.dataBase.ResultCallback;
import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;
import mm.mobile.passkeeper.util.KeyHasher;
import mm.mobile.passkeeper.util.UiUtils;

/**
 * Changes the master PIN: BackupRunner re-encrypts the stored entries with the new PIN, and only
 * then is the new PIN stored as the verifier, the way LoginActivity stores it on first run.
 * Fingerprint unlock still holds the old PIN, so it is turned off, to be set up again.
 */
public class ChangePasswordActivity extends DrawerBaseActivity {

    private EditText firstPass;
    private EditText secondPass;
    /**
     * Bound to the main looper, so the runner's callback, which arrives on the worker thread, can
     * post finishChange to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Called from the button's click listener. Each failed check puts an error on its own field
     * and stops before any work starts.
     */
    private void changePassword() {
        final String password = firstPass.getText().toString();
        // The length is checked before the match, so a short PIN is reported on the first field
        // even when both fields differ.
        if (password.length() < 4) {
            firstPass.setError(getString(R.string.error_passwords_not_long_enough));
            return;
        }
        if (!password.contentEquals(secondPass.getText().toString())) {
            secondPass.setError(getString(R.string.error_passwords_not_equal));
            return;
        }
        // The runner gets its own char array copy of the new PIN, and the String stays captured
        // for finishChange.
        BackupRunner runner = new BackupRunner(this, password.toCharArray());
        runner.setCallback(new ResultCallback() {
            @Override
            public void onResult(final boolean success) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishChange(password, success);
                    }
                });
            }
        });
        // A bare thread runs the runner, so nothing here cancels it if the screen goes away before
        // the callback arrives.
        new Thread(runner).start();
    }

    /**
     * Runs on the main thread. The PIN is written only when success is true, so a failed rewrite
     * leaves the old verifier and the old held PIN in place, as ChangePinTest checks.
     */
    private void finishChange(String password, boolean success) {
        if (success) {
            // The verifier is the PIN encrypted with itself. The boolean preference is set to
            // false in the same apply, so both writes are committed together.
            UiUtils.getEditor(this).putString("`b$TW?GN?xM?E.Pq", EntryCodec.encrypt(password, password))
                    .putBoolean("`b$TD?GO?xM?E.Pq", false).apply();
            PasswordHolder.setPassword(password.toCharArray());
            // For example, "246810" is six characters long and steps by 2, so it is not weak;
            // "1234" is weak because it is shorter than six.
            EntryCodec.weakPassword = KeyHasher.isWeak(password);
        }
        Toast.makeText(this, success ? R.string.password_changed : R.string.password_not_changed, Toast.LENGTH_LONG).show();
        navigateHome();
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setupDrawer(R.layout.activity_change_password);
        setCheckedMenuItem(R.id.change_password);
        setSupportActionBar(findViewById(R.id.toolbar2));
        setTitle(getResources().getString(R.string.change_password));
        setupActionBar();

        firstPass = findViewById(R.id.firstPass);
        secondPass = findViewById(R.id.secondPass);
        findViewById(R.id.setPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    @Override
    public void onBackPressed() {
        navigateHome();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
