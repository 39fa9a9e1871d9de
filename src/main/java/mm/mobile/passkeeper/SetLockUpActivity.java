/*
 * Edits the auto-lock timeout and the clipboard-clearing option. The timeout is chosen in seconds
 * on a picker limited to 10 to 6000 and stored in milliseconds under LOCK_UP_TIME_KEY, with off
 * saved as -1 × 1000 = -1000. refreshLockState(true) loads the stored time at startup and sets the
 * switch, picker and label, and once an enabled time has been shown, each toggle of the switch
 * re-reads the picker through setLockEnabled. The Done action stores both settings, passes the new
 * time to LockUpManager and leaves the screen.
 */
package mm.mobile.passkeeper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;
import mm.mobile.passkeeper.lockUp.LockUpManager;
import mm.mobile.passkeeper.util.UiUtils;

public class SetLockUpActivity extends DrawerBaseActivity {

    private NumberPicker timePicker;
    private Switch lockSwitch;
    private FrameLayout contentLayout;
    private TextView willLockText;
    private TextView onOffText;
    private CheckBox clearClipboardCheckBox;
    /**
     * Lock time in seconds; -1 means lock-up is off.
     */
    private int lockTimeSeconds;
    private boolean isLockEnabled;
    /**
     * Stays false until refreshLockState has shown an enabled time, so during setup setLockEnabled
     * does not re-enter refreshLockState.
     */
    private boolean initialized;

    private void setLockEnabled(boolean enabled) {
        isLockEnabled = enabled;
        timePicker.setEnabled(enabled);
        // After setup, toggling the switch re-reads the picker value through the non-initial path.
        if (initialized) {
            refreshLockState(false);
        }

        if (!enabled) {
            // A grey foreground over the content marks the settings as inactive while lock-up is
            // off.
            contentLayout.setForeground(ContextCompat.getDrawable(this, R.color.inactive));
            onOffText.setText(getString(R.string.off));
        } else {
            contentLayout.setForeground(null);
            onOffText.setText(getString(R.string.on));
        }
    }

    private void refreshLockState(boolean initial) {
        if (initial) {
            // Stored milliseconds become seconds: 30000 gives 30, while the saved off value -1000
            // gives -1.
            lockTimeSeconds = readLockUpTime() / 1000;
            isLockEnabled = lockTimeSeconds != -1;
        } else {
            lockTimeSeconds = timePicker.getValue();
        }

        // When off, the picker is disabled and parked at 10, its minimum, so switching lock-up on
        // starts from 10 seconds.
        if (lockTimeSeconds == -1) {
            if (initial) {
                lockSwitch.setChecked(false);
            }

            timePicker.setEnabled(false);
            lockTimeSeconds = 10;
            timePicker.setValue(lockTimeSeconds);
            updateLockText(lockTimeSeconds);
        } else if (isLockEnabled) {
            // Checking the switch fires setLockEnabled(true), but initialized is still false at
            // this point, so refreshLockState is not entered again.
            lockSwitch.setChecked(true);
            timePicker.setEnabled(true);
            timePicker.setValue(lockTimeSeconds);
            updateLockText(lockTimeSeconds);
            initialized = true;
        }
    }

    private void updateLockText(int currentlySelected) {
        willLockText.setText(getString(R.string.app_will_be_locked) + ": " + String.valueOf(currentlySelected) + "s");
    }

    private boolean shouldClearClipboard() {
        // The clipboard is cleared by default when the option was never saved.
        return UiUtils.getPreferences(this).getBoolean("SHOULD_CLEAR_CLIPBOARD_KEY", true);
    }

    private void saveSettings() {
        // An unchecked switch keeps -1, which scales to -1000 ms; otherwise, for example, a picker
        // value of 45 stores 45000.
        lockTimeSeconds = -1;
        if (lockSwitch.isChecked()) {
            lockTimeSeconds = timePicker.getValue();
        }
        int lockTimeMillis = lockTimeSeconds * 1000;

        SharedPreferences.Editor edit = getSharedPreferences("PassKeeper_PREFERENCES", MODE_PRIVATE).edit();

        edit.putInt("LOCK_UP_TIME_KEY", lockTimeMillis);
        edit.putBoolean("SHOULD_CLEAR_CLIPBOARD_KEY", clearClipboardCheckBox.isChecked());
        edit.apply();

        // LockUpManager receives the same millisecond value that was written to preferences.
        LockUpManager.getInstance().setLockUpTime(lockTimeMillis);

        navigateHome();
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setupDrawer(R.layout.activity_set_lock_up);
        setCheckedMenuItem(R.id.nav_settings);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.lock_up_settings));
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        TypedValue tv = new TypedValue();
        int actionBarHeight;
        // The switch bar is pushed down by the action bar height so it sits below the toolbar; a
        // theme without that attribute gives no offset.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        } else {
            actionBarHeight = 0;
        }

        FrameLayout switchLayout = findViewById(R.id.switchLayout);
        // The bar is 46 dp tall, converted to pixels; at a density of 2.0 it is 92 px.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(46 * getResources().getDisplayMetrics().density));
        params.setMargins(0, actionBarHeight, 0, 0);
        switchLayout.setLayoutParams(params);

        contentLayout = findViewById(R.id.content_layout);
        willLockText = findViewById(R.id.willLockUpText);
        onOffText = findViewById(R.id.on_off_text);
        lockSwitch = findViewById(R.id.switch1);
        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setLockEnabled(isChecked);
            }
        });

        timePicker = findViewById(R.id.number_picker);
        timePicker.setMinValue(10);
        // Picker range in seconds: 10 seconds up to 6000 seconds, which is 100 minutes.
        timePicker.setMaxValue(6000);
        timePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                updateLockText(newValue);
            }
        });

        clearClipboardCheckBox = findViewById(R.id.clear_check_box);
        clearClipboardCheckBox.setChecked(shouldClearClipboard());

        // Runs last because it writes the switch, picker and label, which must all be bound by
        // now.
        refreshLockState(true);
    }

    @Override
    public void onSettingsRequested() {

    }

    @Override
    public void onBackPressed() {
        navigateHome();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_set_lock_up, menu);
        // The first menu item's icon is mutated before tinting, so the white tint stays on this
        // menu's copy of the drawable.
        menu.getItem(0).getIcon().mutate().setTint(ContextCompat.getColor(this, R.color.whiteColor));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            navigateHome();
            return true;
        } else if (id == R.id.action_done) {
            // Done stores the settings and leaves the screen, then the item still goes on to the
            // default handling.
            saveSettings();
        }

        return super.onOptionsItemSelected(item);
    }
}
