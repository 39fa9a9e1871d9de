/*
 * Shows a settings screen with one switch, placed just under the toolbar. The switch state is
 * copied into enabled and into a status text reading on or off. onCreateContent builds the drawer
 * layout and toolbar, wires the switch to updateSwitchState, then calls the onLoadSettings and
 * onFingerprintToggled hooks. Leaving by back or by the toolbar home button goes through
 * navigateHome, which calls saveSettings before the base navigation. All three hooks are empty
 * here, so any real behavior comes from overriding them.
 */
package mm.mobile.passkeeper;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;

/* package */ class FingerprintSettingsActivity extends DrawerBaseActivity {

    protected TextView statusText;
    protected Switch fingerprintSwitch;
    /**
     * Last value the switch reported through updateSwitchState.
     */
    protected boolean enabled;
    /**
     * Gates the non-initial onFingerprintToggled call. This class never sets it, so until a
     * subclass does, switch changes only update enabled and the status text.
     */
    protected boolean ready;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setupDrawer(R.layout.activity_set_fingerprint);
        setCheckedMenuItem(R.id.fingerprint_settings);
        // The toolbar must be installed before getSupportActionBar below, which is used without a
        // null check.
        setSupportActionBar(findViewById(R.id.toolbar2));
        setTitle(getResources().getString(R.string.use_fingerprint));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Stays 0 if the theme does not resolve actionBarSize, and the switch row then sits at the
        // top of the layout.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // move switch layout beneath the toolbar
        FrameLayout switchLayout = findViewById(R.id.switchLayout);
        // Converts 46 dp to pixels with truncation, e.g. density 1.5 gives 69 px and density 2.0
        // gives 92 px.
        float scale = getResources().getDisplayMetrics().density;
        int HEIGHT_IN_DP = 46;
        int heightInPixel = (int) (HEIGHT_IN_DP * scale);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                heightInPixel);
        // The top margin equals the resolved action bar height, which pushes the row below the
        // toolbar inside the CoordinatorLayout.
        layoutParams.setMargins(0, actionBarHeight, 0, 0);
        switchLayout.setLayoutParams(layoutParams);

        statusText = findViewById(R.id.on_off_text);
        fingerprintSwitch = findViewById(R.id.switch1);
        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSwitchState(isChecked);
            }
        });
        // Subclass hooks, both empty here. The first call passes initial as true.
        onLoadSettings();
        onFingerprintToggled(true);
    }

    protected void onLoadSettings() {
    }

    protected void onFingerprintToggled(boolean initial) {
    }

    /**
     * Both user taps and programmatic setChecked calls arrive here through the listener set above.
     */
    protected void updateSwitchState(boolean on) {
        enabled = on;
        if (ready) {
            onFingerprintToggled(false);
        }
        statusText.setText(!on ? getString(R.string.off) : getString(R.string.on));
    }

    @Override
    public void onBackPressed() {
        // Runs saveSettings and the base navigation before the default back handling.
        navigateHome();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_set_lock_up, menu);
        // Assumes the inflated menu has at least one item carrying an icon. mutate gives this
        // drawable its own state, so the white tint does not change other users of the same
        // resource.
        Drawable menuIcon = menu.getItem(0).getIcon();
        menuIcon.mutate().setTint(ContextCompat.getColor(this, R.color.whiteColor));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up/home button saves and navigates like back does, and the event is
            // consumed.
            case android.R.id.home: {
                navigateHome();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void navigateHome() {
        // Saving must come first, so settings are stored before the base class moves away from
        // this screen.
        saveSettings();
        super.navigateHome();
    }

    protected void saveSettings() {
    }
}
