/*
 * Shows the about layout inside the shared drawer frame, with the about item checked and its own
 * toolbar as the action bar; both the back key and the toolbar's up arrow lead home.
 */
package mm.mobile.passkeeper;

import android.os.Bundle;
import android.view.MenuItem;

import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;

/**
 * About screen: a short text on what the app keeps and how, reached from the drawer.
 */
public class AboutActivity extends DrawerBaseActivity {

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setupDrawer(R.layout.activity_about);
        setCheckedMenuItem(R.id.nav_about);
        setSupportActionBar(findViewById(R.id.toolbar2));
        setTitle(getResources().getString(R.string.about));
        setupActionBar();
    }

    /**
     * Home is opened first, and only then does the superclass handle back, which finishes this
     * screen.
     */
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
