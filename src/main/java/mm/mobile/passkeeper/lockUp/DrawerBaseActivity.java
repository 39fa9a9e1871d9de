/*
 * Provides the base for the app's drawer screens: it builds the navigation drawer around each
 * subclass's layout, routes menu choices to other activities and ties every screen into the
 * lock-up timer. The final onCreate runs onBeforeCreate and applies the saved lock-up time, which
 * may start LockUpService with this activity as listener. It then either shows the lock screen and
 * clears EntryStore or, when lock-up is off, hands over to onCreateContent. Every touch resets the
 * shared countdown, and restart, resume and destroy keep LockUpManager's listener and service in
 * step with the visible screen. The drawer helpers do nothing while drawerLayout is null, that is
 * until setupDrawer has run.
 */
package mm.mobile.passkeeper.lockUp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import mm.mobile.passkeeper.AboutActivity;
import mm.mobile.passkeeper.ChangePasswordActivity;
import mm.mobile.passkeeper.ExitActivity;
import mm.mobile.passkeeper.MainActivity;
import mm.mobile.passkeeper.PasswordGeneratorActivity;
import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.SetFingerprintActivity;
import mm.mobile.passkeeper.SetLockUpActivity;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.util.ActivityRegistry;
import mm.mobile.passkeeper.util.FingerprintHelper;
import mm.mobile.passkeeper.util.UiUtils;
import mm.mobile.passkeeper.dataBase.backup.BackupActivity;
import mm.mobile.passkeeper.notes.NotesActivity;

public abstract class DrawerBaseActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, LockStateListener {

    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    /**
     * Set when onCreate routes to the lock screen instead of building content.
     */
    protected boolean lockPending;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Does nothing when the target is the current activity. The current name is rebuilt as package
     * name plus local class name, which equals the target's full class name when the class sits
     * under that package. Otherwise it starts the target and finishes this one. The two home
     * screens use the enter/leave animations and every other target uses the slide animations.
     */
    private void navigateTo(Class activity) {

        String currentActivity = getPackageName() + "." + getLocalClassName();

        if (activity.getName().contentEquals(currentActivity)) {
            return;
        }

        Intent launchActivity = new Intent(this, activity);
        startActivity(launchActivity);

        boolean isOnHome = activity == MainActivity.class || activity == NotesActivity.class;
        int animIn = isOnHome ? R.anim.animation_enter : R.anim.slide_in_right;
        int animOut = isOnHome ? R.anim.animation_leave : R.anim.slide_out_right;

        overridePendingTransition(animIn, animOut);
        finish();
    }

    /**
     * Same as navigateTo but with no transition animation. It is used when switching between the
     * two home screens.
     */
    private void navigateToNoAnim(Class activity) {
        String currentActivity = getPackageName() + "." + getLocalClassName();

        if (activity.getName().contentEquals(currentActivity)) {
            return;
        }

        Intent launchActivity = new Intent(this, activity);
        startActivity(launchActivity);

        overridePendingTransition(0, 0);

        finish();
    }

    /**
     * Inflated without attaching and inserted at index 0, because DrawerLayout expects its main
     * content as the first child, ahead of the drawer.
     */
    private void inflateContent(int id) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainContent = inflater.inflate(id, drawerLayout, false);

        drawerLayout.addView(mainContent, 0);
    }

    /**
     * Opens ExitActivity over this screen without finishing it.
     */
    private void showLockScreen() {

        Intent exitIntent = new Intent(DrawerBaseActivity.this, ExitActivity.class);

        startActivity(exitIntent);

        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);

    }

    /**
     * True on either home screen, MainActivity or NotesActivity, using the same name comparison as
     * navigateTo.
     */
    private boolean isOnMainScreen() {

        String currentActivity = getPackageName() + "." + getLocalClassName();

        return currentActivity.equals(MainActivity.class.getName()) || currentActivity.equals(NotesActivity.class.getName());
    }

    /**
     * Stops the service and marks lock-up inactive in LockUpManager. Later applyLockUpSettings
     * calls then start nothing until allowService is called.
     */
    protected final void stopLockService() {
        LockUpManager.getInstance().stopLockUpService(this);
    }

    protected abstract void onCreateContent(Bundle savedInstanceState);

    protected final void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            Log.e("ERR", "Trying to access Action bar, but not found any!");
            return;
        }

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    public void resetLockTimer() {
        LockUpManager.getInstance().resetRemainingTime();
    }

    protected final int readLockUpTime() {
        SharedPreferences prefs = UiUtils.getPreferences(DrawerBaseActivity.this);
        // Stored in milliseconds, so 30 * 1000 gives a 30-second default when nothing is saved.
        return prefs.getInt("LOCK_UP_TIME_KEY", 30 * 1000);
    }

    /**
     * FLAG_SECURE keeps the window's content out of screenshots and screen recordings.
     */
    protected final void preventScreenshots() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Unlike navigateTo it has no same-screen check, so it starts a new ChangePasswordActivity
     * even from that screen.
     */
    public final void openChangePassword() {
        Intent passChangeIntent = new Intent(this, ChangePasswordActivity.class);
        startActivity(passChangeIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.passwords) {
            // Between the two home screens the swap is instant, and from any other screen it
            // animates.
            if (!isOnMainScreen()) {
                navigateTo(MainActivity.class);
            } else {
                navigateToNoAnim(MainActivity.class);
            }
        } else if (id == R.id.notes) {
            if (!isOnMainScreen()) {
                navigateTo(NotesActivity.class);
            } else {
                navigateToNoAnim(NotesActivity.class);
            }
        } else if (id == R.id.backup) {
            navigateTo(BackupActivity.class);
        } else if (id == R.id.nav_settings) {
            navigateTo(SetLockUpActivity.class);
        } else if (id == R.id.fingerprint_settings) {
            navigateTo(SetFingerprintActivity.class);
        } else if (id == R.id.change_password) {
            openChangePassword();
        } else if (id == R.id.nav_about) {
            navigateTo(AboutActivity.class);
        } else if (id == R.id.nav_generate) {
            PasswordGeneratorActivity.generatedOnce = false;
            navigateTo(PasswordGeneratorActivity.class);
        }

        closeDrawer();

        return true;
    }

    protected final void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(navigationView);
        }
    }

    protected final void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(navigationView);
        }
    }

    /**
     * Replaces the window content with the shared navigation layout and puts the given layout
     * under the drawer. It hides the fingerprint item when FingerprintHelper reports no
     * fingerprint support.
     */
    protected final void setupDrawer(int id) {
        setContentView(R.layout.activity_navigation);

        drawerLayout = findViewById(R.id.drawer_layout);

        inflateContent(id);

        navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.fingerprint_settings).setVisible(FingerprintHelper.isFingerprintAvailable(this));
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public final void onLockRequired() {
        long delay = 0;
        // Give an open drawer time to close before leaving
        if (drawerLayout != null && drawerLayout.isDrawerOpen(navigationView)) {
            closeDrawer();
            delay = 100;
        }

        // Posted even when the delay is zero, so ExitActivity is started on a later pass of the
        // main loop rather than inside the caller.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showLockScreen();
            }
        }, delay);
    }

    /**
     * Hook that runs before super.onCreate. It is empty by default.
     */
    protected void onBeforeCreate() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is first delivered to the views and then restarts the lock-up countdown.
        super.dispatchTouchEvent(ev);
        LockUpManager.getInstance().resetRemainingTime();
        return false;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        onBeforeCreate();

        super.onCreate(savedInstanceState);

        // Applied before the check so that lockUpTime is loaded from preferences, since
        // isLockUpEnabled needs it above zero.
        applyLockUpSettings();
        // With a positive time and no disable() call this is true, so a fresh drawer screen goes
        // straight to the lock screen and drops the in-memory entries without building its
        // content.
        if (LockUpManager.getInstance().isLockUpEnabled()) {
            lockPending = true;
            onLockRequired();
            EntryStore.clear();
        } else {
            onCreateContent(savedInstanceState);
        }
    }

    protected final void lockDrawer(int lockMode) {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(lockMode);
        }
    }

    protected final void setCheckedMenuItem(int id) {
        if (drawerLayout == null) {
            return;
        }

        // Looks the view up again from drawerLayout rather than using the field.
        NavigationView navigationView = drawerLayout.findViewById(R.id.nav_view);

        navigationView.setCheckedItem(id);

    }

    /**
     * A press with the drawer open only closes the drawer. Otherwise it opens the activity class
     * that ActivityRegistry returns and finishes this one.
     */
    protected void navigateHome() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(navigationView)) {
            closeDrawer();
            return;
        }

        Class activity = ActivityRegistry.getActivityClass();

        Intent launchActivity = new Intent(this, activity);
        startActivity(launchActivity);

        int animIn = R.anim.animation_enter;
        int animOut = R.anim.animation_leave;

        overridePendingTransition(animIn, animOut);
        finish();
    }

    @Override
    public void onSettingsRequested() {
        Intent launchActivity = new Intent(this, SetLockUpActivity.class);
        startActivity(launchActivity);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the manager's listener only if it still points here, so a newer screen that has
        // already registered keeps its registration.
        if (LockUpManager.getInstance().listener == this) {
            LockUpManager.getInstance().listener = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen locks it while lock-up is enabled, and otherwise only
        // restarts the countdown.
        if (LockUpManager.getInstance().isLockUpEnabled()) {
            onLockRequired();
        } else {
            LockUpManager.getInstance().resetRemainingTime();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // canLock is true only when the service is not running and the app is not flagged as in
        // background. Reapplying the settings may then start the service again. EntryStore.load is
        // skipped while a load is already in progress.
        if (LockUpManager.getInstance().canLock()) {
            applyLockUpSettings();
        }
        if (!EntryStore.loading) {
            EntryStore.load(this);
        }
    }

    /**
     * Both steps matter. setLockUpTime also refills remainingTime, and startLockUpService
     * registers this activity as listener and starts the service only when lock-up is active and
     * the time is positive.
     */
    public final void applyLockUpSettings() {
        int lockUpTime = readLockUpTime();
        LockUpManager.getInstance().setLockUpTime(lockUpTime);
        LockUpManager.getInstance().startLockUpService(this, this);
    }
}
