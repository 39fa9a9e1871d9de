/*
 * Every test goes through this base. It keeps its own back stack of ActivityControllers and uses
 * Robolectric's record of started activities to decide which screen comes next. start pushes a
 * screen and stops the one below it. idle advances the main looper, destroys screens that are
 * finishing and resumes the one that is uncovered. next and nextOf take the app's pending start
 * requests and turn them into screens. resetProcess must run before each test, or static state
 * from earlier screens leaks into it. Tests also call it mid-test to simulate a new process.
 */
package mm.mobile.passkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mm.mobile.passkeeper.dataBase.EntryHolder;
import mm.mobile.passkeeper.dataBase.EntryInsertTask;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.lockUp.LockUpManager;

/**
 * Drives the app as a user and the system would: activities are started from the intents the app
 * sends, the one below is paused and stopped, finished ones are destroyed, and the main looper runs
 * while background work finishes. Static state is reset before each test, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PIN = "1234";
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The open screens in the order they were started, with the top screen last.
     */
    protected final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Screens that start paused and stopped under a newer screen. Tracking them keeps idle and
     * closeScreens from stopping them twice and tells idle which one to restart.
     */
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();

    @Before
    public void resetProcess() throws Exception {
        // Drains every queued start request left over from an earlier test or an earlier phase of
        // the same test.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // a new process has no screens waiting to start
        }
        // Each non-final static field of these classes is cleared. A boolean becomes false, a long
        // becomes 0, and any other type becomes null.
        for (String name : new String[]{"dataBase.EntryStore", "dataBase.PasswordHolder", "dataBase.EntryCodec",
                "CircleColorizer", "RecentItems", "util.ActivityRegistry", "MainActivity", "util.ClipboardHelper",
                "passwords.NewPasswordActivity", "PasswordGeneratorActivity", "passwords.PasswordStore"}) {
            for (Field field : Class.forName("mm.mobile.passkeeper." + name).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Static Handler and SecureRandom fields are skipped, so they keep their current
                // objects.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() != Handler.class
                        && field.getType() != SecureRandom.class) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : field.getType() == long.class ? 0L : null);
                }
            }
        }
        // The singleton object is kept, and each of its instance fields is overwritten with the
        // value from a newly built instance. Code that already holds the singleton therefore sees
        // the reset state.
        java.lang.reflect.Constructor<LockUpManager> fresh = LockUpManager.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        LockUpManager clean = fresh.newInstance();
        for (Field field : LockUpManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(LockUpManager.getInstance(), field.get(clean));
            }
        }
    }

    @After
    public void closeScreens() {
        // The stack is walked from the top screen down, so each screen is torn down before the one
        // beneath it.
        Collections.reverse(stack);
        for (ActivityController<? extends Activity> controller : stack) {
            try {
                if (!stopped.contains(controller)) {
                    controller.pause().stop();
                }
                // A controller that is already destroyed throws here, and the exception is
                // swallowed so the rest of the stack still closes.
                controller.destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
    }

    /** Starts the launcher activity, as a tap on the app icon does. */
    protected LoginActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher activity is resolved from the manifest. The cast in the return fails unless
        // that activity is LoginActivity.
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return (LoginActivity) start(intent);
    }

    protected Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // A top screen that is finishing is not stopped here, because idle removes it and
            // destroys it.
            if (!stack.isEmpty() && !top().isFinishing()) {
                stopped.add(stack.get(stack.size() - 1).pause().stop());
            }
            // setup() takes the new screen through create, start and resume before the looper runs
            // for 50 ms.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            idle(50);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Recreates the top screen with its saved state, as a rotation does. */
    protected Activity rotate() {
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
        // recreate saves the instance state and builds a new activity in the same controller, so
        // top() then returns the new object.
        controller.recreate();
        idle(100);
        return controller.get();
    }

    protected Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper for the given time, then lets the system start and remove screens. */
    protected void idle(long millis) {
        // idleFor moves the looper clock forward and runs the tasks that fall due, including
        // postDelayed ones such as snackbar delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            // A screen that was already stopped is only destroyed. A screen that was still resumed
            // is first paused and stopped.
            if (controller.get().isFinishing()) {
                stack.remove(controller);
                if (stopped.remove(controller)) {
                    controller.destroy();
                } else {
                    controller.pause().stop().destroy();
                }
            }
        }
        // The uncovered top screen is resumed only when no start request is waiting. For example,
        // when ExitActivity finishes after asking for LoginActivity, the screen under it stays
        // stopped until next() starts the login screen.
        if (!stack.isEmpty() && shadowOf(app).peekNextStartedActivity() == null
                && stopped.remove(stack.get(stack.size() - 1))) {
            stack.get(stack.size() - 1).restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the activity the app asked for last, or returns null when it asked for none. */
    protected Activity next() {
        // The idle comes first, so a start request posted during the last step is already queued
        // when it is read.
        idle(50);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // An intent with no component, such as an implicit share, cannot be built into a screen
        // here, so it counts as no start.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        return start(intent);
    }

    /** Follows started activities until one of the given type is on top; waits for timers too. */
    protected <T extends Activity> T nextOf(Class<T> type) {
        // This waits up to 10 s of real time for a start request, sleeping between polls so worker
        // threads, such as the backup runner, can finish.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            idle(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Up to five starts are followed, which covers chains such as ExitActivity, which starts
        // LoginActivity and then finishes.
        for (int i = 0; i < 5; i++) {
            Activity activity = next();
            if (type.isInstance(activity)) {
                return type.cast(activity);
            }
            if (activity == null) {
                break;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " was started");
    }

    /** The last intent that started the given service, as the system would hand it over. */
    protected Intent serviceIntent(Class<?> service) {
        Intent found = null;
        // Every queued service start is consumed, including those for other services, and only the
        // last matching one is kept.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /** Runs the main looper while background threads work, until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        // Each round runs the looper for 20 ms and sleeps 10 ms, and the whole wait gives up after
        // 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(50);
    }

    protected void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle(10);
    }

    protected String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps an item of the drawer's menu. */
    protected void drawer(Activity activity, int itemId) {
        android.support.design.widget.NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle(50);
    }

    /** Types digits on the PIN keypad, key by key. */
    protected void typePin(LoginActivity login, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each key is found by its resource name, num_0 to num_9, so the digits must match ids
            // that exist in the layout.
            int id = app.getResources().getIdentifier("num_" + digit, "id", app.getPackageName());
            click(login, id);
        }
    }

    /** First run: sets the PIN, answers the fingerprint question if asked, and leaves the tutorial. */
    protected MainActivity firstRun(String pin) {
        LoginActivity login = launch();
        idle(300);
        setText(login, R.id.firstPass, pin);
        setText(login, R.id.secondPass, pin);
        click(login, R.id.setPasswordButton);
        TutorialActivity tutorial = nextOf(TutorialActivity.class);
        // The looper runs for 2 s on the tutorial before Next is tapped.
        idle(2000);
        click(tutorial, R.id.tutorial_NextButton);
        return openedMain();
    }

    /** Unlocks at the launcher with the keypad (auto-login is on) and waits for the entries to load. */
    protected MainActivity unlock(String pin) {
        LoginActivity login = launch();
        idle(300);
        typePin(login, pin);
        idle(200);
        return openedMain();
    }

    protected MainActivity openedMain() {
        MainActivity main = nextOf(MainActivity.class);
        // Returning only after the load flag is set lets callers read EntryStore.entries right
        // away.
        waitUntil(AppTestBase::storeLoaded);
        idle(1500);
        return main;
    }

    /** Saves an entry the way the password editor does: fields padded to 5 and 3, then EntryInsertTask. */
    protected void seedEntry(String title, String text, String password, String description) {
        seedEntry(title, text, password, description, false, -1);
    }

    protected void seedEntry(String title, String text, String password, String description, boolean favorite, long group) {
        List<EntryStore.PasswordEntry.EntryField> texts = new ArrayList<>();
        List<EntryStore.PasswordEntry.EntryField> passwords = new ArrayList<>();
        // Each entry gets one labelled text field and one password field, and the rest are filled
        // with "---empty---" up to five texts and three passwords.
        texts.add(new EntryStore.PasswordEntry.EntryField("Login", text));
        passwords.add(new EntryStore.PasswordEntry.EntryField("---empty---", password));
        while (texts.size() < 5) {
            texts.add(new EntryStore.PasswordEntry.EntryField("---empty---", "---empty---"));
        }
        while (passwords.size() < 3) {
            passwords.add(new EntryStore.PasswordEntry.EntryField("---empty---", "---empty---"));
        }
        // The group id and the trailing 0 go straight to the entry constructor, and the short
        // overload passes group -1 and not favorite.
        store(new EntryInsertTask(app, new EntryStore.PasswordEntry(app, title, favorite, texts, passwords,
                description, group, 0)));
    }

    /** Runs one of the app's save tasks; a pause keeps the times that key the rows apart. */
    protected static void store(EntryHolder task) {
        // An empty callback is set before the run, so the task has a callback to call when it
        // ends.
        task.setCallback(result -> { });
        ((Runnable) task).run();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The row of the list whose title is this, or null. */
    protected static View rowOf(ViewGroup list, String title) {
        // Only the list's direct children are searched, so only rows that are currently laid out
        // can be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.title);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The titles of the shown rows of a list, in order. */
    protected static List<String> shownTitles(ViewGroup list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.title);
            // Rows that are hidden or gone are left out, so filtering that hides rows changes the
            // result.
            if (titleView != null && list.getChildAt(i).getVisibility() == View.VISIBLE) {
                titles.add(titleView.getText().toString());
            }
        }
        return titles;
    }

    /** Runs the main looper until the screen shows this text, as a snackbar does after its delay. */
    protected boolean comesToShow(Activity activity, String text) {
        // This polls for up to 60 rounds of 50 ms of looper time, which is about 3 s.
        for (int i = 0; i < 60 && !showsText(activity, text); i++) {
            idle(50);
        }
        return showsText(activity, text);
    }

    /** Whether a shown text view on the screen, a snackbar's included, has this text. */
    protected static boolean showsText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    protected static TextView findText(View view, String text) {
        // A view that is not shown hides its whole subtree, so text inside a hidden container
        // never matches.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The store's own flag that its last load has finished. */
    protected static boolean storeLoaded() {
        try {
            // The private static flag is read by reflection on every call, so each poll sees its
            // current value.
            Field loaded = EntryStore.class.getDeclaredField("loaded");
            loaded.setAccessible(true);
            return loaded.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Marks this process as the one in front, as the activity manager reports it on a device. */
    protected void inForeground() throws Exception {
        frontProcess(app, app.getPackageName());
    }

    /** Makes the activity manager report one foreground process, of this name, hosting the top activity. */
    static void frontProcess(Context context, String processName) throws Exception {
        // The entry uses pid 1 and importance FOREGROUND. processState is written through
        // reflection, beside the public importance field.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(processName, 1, null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        Field state = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        state.setAccessible(true);
        state.setInt(info, 2);
        // This replaces the shadow's whole process list with this single entry.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }
}
