/*
 * Routes to the login screen in a fresh task, clearing any existing activities, when LockUpManager
 * has no listener; otherwise it only finishes, so the activity already open underneath comes back.
 */
package mm.mobile.passkeeper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import mm.mobile.passkeeper.lockUp.LockUpManager;

public class NotificationResultActivity extends AppCompatActivity {

    private void checkLockAndRoute() {
        if (LockUpManager.getInstance().listener == null) {
            openLoginScreen();
        } else {
            finish();
        }
    }

    private void openLoginScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_result);
        checkLockAndRoute();
    }
}
