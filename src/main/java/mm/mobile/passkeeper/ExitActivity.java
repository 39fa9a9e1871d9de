/*
 * Has no layout of its own: in onCreate it only starts LoginActivity and then finishes.
 */
package mm.mobile.passkeeper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Where every lock goes. It shows nothing: it brings up LoginActivity for the PIN and leaves, so
 * the locked screen stays beneath the login screen.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
