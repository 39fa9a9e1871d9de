/*
 * Robolectric tests of locking: back on the main screen, a start after a process reset, the
 * lock-up settings screen, the countdown service with its warning and notification, and the
 * notification's tap target. lockedToLogin expects the locking order of an ExitActivity start
 * followed by LoginActivity. seedAfterFirstRun stores one entry and waits for the store to finish
 * loading, so later assertions on EntryStore.entries see that entry.
 */
package mm.mobile.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Switch;

import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.lockUp.AutoLockActivity;
import mm.mobile.passkeeper.lockUp.LockUpManager;
import mm.mobile.passkeeper.lockUp.LockUpService;
import mm.mobile.passkeeper.util.ClipboardHelper;
import mm.mobile.passkeeper.util.UiUtils;

public class LockTest extends AppTestBase {

    /**
     * Takes the two starts in order; the idle lets work posted by the login screen run before a
     * pin is typed.
     */
    private LoginActivity lockedToLogin() {
        nextOf(ExitActivity.class);
        LoginActivity login = nextOf(LoginActivity.class);
        idle(300);
        return login;
    }

    @Test
    public void backOnTheMainScreenLocksAndTheRightPinReturnsToTheApp() {
        seedAfterFirstRun();
        top().onBackPressed();
        idle(100);
        LoginActivity login = lockedToLogin();
        typePin(login, PIN);
        idle(200);
        openedMain();
        // After the right pin, the store holds the seeded entry again.
        assertEquals("Mail", EntryStore.entries.get(0).name);
    }

    @Test
    public void aLockedStartOfADrawerScreenGoesToLoginFirst() throws Exception {
        seedAfterFirstRun();
        resetProcess();
        MainActivity locked = (MainActivity) start(new Intent(app, MainActivity.class));
        // A null viewPager shows that the locked MainActivity did not set up its pager before
        // login was shown.
        assertNull(locked.viewPager);
        LoginActivity login = lockedToLogin();
        typePin(login, PIN);
        idle(200);
        MainActivity main = openedMain();
        assertNotNull(main.viewPager);
        assertEquals(1, EntryStore.entries.size());
    }

    private void seedAfterFirstRun() {
        firstRun(PIN);
        seedEntry("Mail", "me@mail.com", "secret", "---empty---");
        EntryStore.load(app);
        // load works in the background, so the test polls storeLoaded instead of asserting at
        // once.
        waitUntil(AppTestBase::storeLoaded);
    }

    @Test
    public void lockUpSettingsAreSavedByDoneAndDroppedByBack() {
        MainActivity main = firstRun(PIN);
        drawer(main, R.id.nav_settings);
        SetLockUpActivity settings = nextOf(SetLockUpActivity.class);
        NumberPicker picker = settings.findViewById(R.id.number_picker);
        Switch lock = settings.findViewById(R.id.switch1);
        assertTrue(lock.isChecked());
        assertEquals(30, picker.getValue());
        assertEquals(10, picker.getMinValue());
        // Picking 90 later stores 90000, so the picker counts seconds and the preference holds
        // milliseconds.
        assertEquals(6000, picker.getMaxValue());
        lock.setChecked(false);
        // With the switch off, the picker is disabled.
        assertFalse(picker.isEnabled());
        lock.setChecked(true);
        picker.setValue(90);
        ((CheckBox) settings.findViewById(R.id.clear_check_box)).setChecked(false);
        // Done saves both the time and the unchecked clipboard box, which shouldClearClipboard
        // then reports as false.
        shadowOf(settings).clickMenuItem(R.id.action_done);
        idle(100);
        assertEquals(90000, UiUtils.getPreferences(app).getInt("LOCK_UP_TIME_KEY", 0));
        assertFalse(ClipboardHelper.shouldClearClipboard(app));
        nextOf(MainActivity.class);

        drawer(top(), R.id.nav_settings);
        settings = nextOf(SetLockUpActivity.class);
        ((Switch) settings.findViewById(R.id.switch1)).setChecked(false);
        // Back drops the switch change: the time stored by Done stays 90000.
        settings.onBackPressed();
        idle(100);
        assertEquals(90000, UiUtils.getPreferences(app).getInt("LOCK_UP_TIME_KEY", 0));
        assertNotNull(nextOf(MainActivity.class));
    }

    @Test
    public void theServiceCountsDownWarnsThenLocksAndClearsTheClipboard() throws Exception {
        // 6000 ms is a six-second countdown; the warning notification, id 400, already reads 5
        // seconds when it is checked.
        UiUtils.getEditor(app).putInt("LOCK_UP_TIME_KEY", 6000).apply();
        firstRun(PIN);
        inForeground();
        ServiceController<LockUpService> service = Robolectric.buildService(LockUpService.class,
                serviceIntent(LockUpService.class)).create().startCommand(0, 1);
        // A value is copied now so the clearing on lock can be checked after it.
        ClipboardHelper.copyToClipboard("secret", app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        AutoLockActivity warning = nextOf(AutoLockActivity.class);
        // android.title is the key that Notification.EXTRA_TITLE names.
        CharSequence title = shadowOf(notifications).getNotification(400).extras.getCharSequence("android.title");
        assertEquals(app.getString(R.string.auto_lock_at) + " 5 seconds", title.toString());
        click(warning, R.id.main_frame);
        // Tapping the warning only finishes it; the countdown still locks to login.
        assertTrue(warning.isFinishing());

        LoginActivity login = lockedToLogin();
        idle(1500);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // After the lock, the clip holds an empty text instead of the copied secret.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(LockUpManager.getInstance().isLockUpEnabled());
        service.destroy();
        typePin(login, PIN);
        idle(200);
        assertTrue(login.isFinishing());
    }

    @Test
    public void theWarningsSettingsButtonOpensTheLockUpSettings() {
        firstRun(PIN);
        AutoLockActivity warning = (AutoLockActivity) start(new Intent(app, AutoLockActivity.class));
        click(warning, R.id.settings_button);
        assertNotNull(nextOf(SetLockUpActivity.class));
    }

    @Test
    public void theNotificationOpensLoginWhenNothingIsAliveAndOtherwiseReturns() {
        NotificationResultActivity tap = (NotificationResultActivity) start(new Intent(app, NotificationResultActivity.class));
        assertNotNull(nextOf(LoginActivity.class));
        // Either the tap target finished itself, or it still sits with login on a stack of two.
        assertTrue(tap.isFinishing() || stack.size() == 2);

        firstRun(PIN);
        tap = (NotificationResultActivity) start(new Intent(app, NotificationResultActivity.class));
        // Once an activity is alive after the first run, the tap target finishes and starts
        // nothing.
        assertTrue(tap.isFinishing());
        assertNull(next());
    }
}
