/*
 * Robolectric tests of the unlocked app: the entry tabs, an expanded row, the edit bar, search,
 * the group bar and its editor, the floating-button menu, the drawer, the about screen, the hint
 * cards and the floating password window. seededMain stores four entries after a first run, resets
 * the process and unlocks, so the screens load those entries from the store as on a normal start.
 * Tests that change data wait for EntryStore to reload before checking views. overlays picks the
 * floating window's views out of the shadowed window manager.
 */
package mm.mobile.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.os.PowerManager;
import android.provider.Settings;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.dataBase.backup.BackupActivity;
import mm.mobile.passkeeper.floatingPasswordWindow.FloatingPassword;
import mm.mobile.passkeeper.group.GroupHelper;
import mm.mobile.passkeeper.notes.NewNoteActivity;
import mm.mobile.passkeeper.notes.NotesActivity;
import mm.mobile.passkeeper.passwords.NewPasswordActivity;
import mm.mobile.passkeeper.util.UiUtils;

public class MainScreenTest extends AppTestBase {

    private MainActivity seededMain() throws Exception {
        firstRun(PIN);
        // Seeded as Mail, Bank, Shop, Wiki; the store keeps this order while the All tab sorts by
        // title, and the edit-bar test relies on both.
        seedEntry("Mail", "me@mail.com", "secret", "my mail", true, -1);
        seedEntry("Bank", "42", "0000", "---empty---", false, 2);
        seedEntry("Shop", "shopper", "buy", "---empty---", false, 1);
        seedEntry("Wiki", "reader", "read", "---empty---", false, -1);
        resetProcess();
        return unlock(PIN);
    }

    @Test
    public void theTabsListAllEntriesAndTheFavoritesWithTheThreeMostRecent() throws Exception {
        MainActivity main = seededMain();
        // Mail was seeded first, so this order comes from sorting by title.
        assertEquals(Arrays.asList("Bank", "Mail", "Shop", "Wiki"), shownTitles(main.getAllFragment().spawnView));
        View mail = rowOf(main.getAllFragment().spawnView, "Mail");
        // The letter badge holds the title's first letter, and the subtitle holds the login.
        assertEquals("M", ((TextView) mail.findViewById(R.id.letter)).getText().toString());
        assertEquals("me@mail.com", ((TextView) mail.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(Arrays.asList("Mail"), shownTitles(main.getFavoritesFragment().favSpawnView));
        List<String> recent = shownTitles(main.getFavoritesFragment().recentSpawnView);
        // The test fixes no order for the recent list, so it is sorted before comparing; Mail is
        // not among the three.
        Collections.sort(recent);
        assertEquals(Arrays.asList("Bank", "Shop", "Wiki"), recent);
    }

    @Test
    public void aTappedRowShowsItsFieldsOneRowAtATimeAndCopiesAValue() throws Exception {
        MainActivity main = seededMain();
        ViewGroup list = main.getAllFragment().spawnView;
        rowOf(list, "Mail").findViewById(R.id.clickable_layout).performClick();
        idle(500);
        ViewGroup content = rowOf(list, "Mail").findViewById(R.id.content_layout);
        assertTrue(content.isShown());
        // Mail has a login, a password and a note, so there are three child rows: two fields, then
        // the note as a plain text view.
        assertEquals(3, content.getChildCount());
        assertEquals("Login", ((TextView) content.getChildAt(0).findViewById(R.id.labelView)).getText().toString());
        TextView password = content.getChildAt(1).findViewById(R.id.textView);
        assertEquals("secret", password.getText().toString());
        // The password starts masked, and the visibility button switches the transformation off.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        content.getChildAt(1).findViewById(R.id.visibility_button).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("my mail", ((TextView) content.getChildAt(2)).getText().toString());
        content.getChildAt(1).findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying puts the raw value on the clipboard and shows a toast.
        assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        rowOf(list, "Bank").findViewById(R.id.clickable_layout).performClick();
        idle(500);
        // Opening Bank collapses Mail: at most one row is expanded.
        assertFalse(content.isShown());
        assertTrue(rowOf(list, "Bank").findViewById(R.id.content_layout).isShown());
    }

    @Test
    public void theEditBarDeletesAnEntryAndStarsAnotherIntoFavorites() throws Exception {
        MainActivity main = seededMain();
        rowOf(main.getAllFragment().spawnView, "Wiki").findViewById(R.id.clickable_layout).performLongClick();
        idle(300);
        // A long click opens the edit bar, titled with the entry's name.
        assertTrue(main.isOverlayShowing());
        assertEquals("Wiki", textOf(main, R.id.editModeTitle));
        click(main, R.id.deleteButton);
        waitUntil(() -> EntryStore.entries.size() == 3 && storeLoaded());
        // The wait covers the store reload; the idle lets the screen catch up with the reloaded
        // store before the view checks.
        idle(1500);
        assertFalse(main.isOverlayShowing());
        assertEquals(Arrays.asList("Bank", "Mail", "Shop"), shownTitles(main.getAllFragment().spawnView));

        rowOf(main.getAllFragment().spawnView, "Shop").findViewById(R.id.clickable_layout).performLongClick();
        idle(300);
        click(main, R.id.favButton);
        // Index 2 is Shop because the store keeps the seeded order Mail, Bank, Shop after Wiki was
        // deleted, while the list sorts by title.
        waitUntil(() -> storeLoaded() && EntryStore.entries.get(2).favorite);
        idle(1500);
        assertEquals(Arrays.asList("Mail", "Shop"), shownTitles(main.getFavoritesFragment().favSpawnView));
    }

    @Test
    public void searchFiltersTheListByTitleAndClearShowsAllAgain() throws Exception {
        MainActivity main = seededMain();
        ((EditText) main.findViewById(R.id.searchText)).setText("MA");
        idle(100);
        // Upper-case MA still finds Mail, so the filter ignores case; no other title contains ma.
        assertEquals(Arrays.asList("Mail"), shownTitles(main.getAllFragment().spawnView));
        click(main, R.id.searchButton);
        idle(100);
        assertEquals("", textOf(main, R.id.searchText));
        // The search button clears the field, and all four rows return.
        assertEquals(4, shownTitles(main.getAllFragment().spawnView).size());
    }

    private List<String> storedGroupNames() {
        List<String> names = new ArrayList<>();
        List<GroupHelper.Group> groups = GroupHelper.loadGroups(app);
        // The first two stored groups are skipped, so only groups added in the editor are
        // compared.
        for (GroupHelper.Group group : groups.subList(2, groups.size())) {
            names.add(group.name);
        }
        return names;
    }

    @Test
    public void theGroupBarFiltersByGroupAndItsEditorAddsRenamesAndRemovesGroups() throws Exception {
        MainActivity main = seededMain();
        ViewGroup list = main.getAllFragment().spawnView;
        // Child 0 of the list is the group bar; tapping it opens the group popup.
        list.getChildAt(0).performClick();
        PopupMenu groups = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(app.getString(R.string.work), groups.getMenu().getItem(2).getTitle().toString());
        // Choosing menu id 1 leaves only Bank, and the bar names the group work.
        groups.getMenu().performIdentifierAction(1, 0);
        idle(100);
        assertEquals(Arrays.asList("Bank"), shownTitles(list));
        assertEquals(app.getString(R.string.work), ((TextView) list.findViewById(R.id.current_group_text)).getText().toString());

        list.getChildAt(0).performClick();
        // Id 30 opens the group editor dialog; add_group appends a third row under the two
        // existing groups.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(30, 0);
        Dialog editor = ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.add_group).performClick();
        ViewGroup rows = editor.findViewById(R.id.dialog_entry_layout);
        assertEquals(3, rows.getChildCount());
        ((EditText) rows.getChildAt(2).findViewById(R.id.editText)).setText("Home|~Garden");
        ((EditText) rows.getChildAt(0).findViewById(R.id.editText)).setText("Mine");
        // Done stores the new name exactly as typed, | and ~ included, as the third group; the
        // list under the current filter then shows no rows.
        editor.findViewById(R.id.done).performClick();
        idle(100);
        List<GroupHelper.Group> saved = GroupHelper.loadGroups(app);
        assertEquals(3, saved.size());
        assertEquals("Home|~Garden", saved.get(2).name);
        assertEquals(Arrays.asList(), shownTitles(list));

        list.getChildAt(0).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(30, 0);
        editor = ShadowDialog.getLatestDialog();
        rows = editor.findViewById(R.id.dialog_entry_layout);
        ((EditText) rows.getChildAt(2).findViewById(R.id.editText)).setText("House");
        Thread.sleep(1000); // new group ids are seconds since the epoch
        // Add appends row 3 after row 2 was renamed to House; both are saved in row order.
        editor.findViewById(R.id.add_group).performClick();
        ((EditText) rows.getChildAt(3).findViewById(R.id.editText)).setText("Away");
        editor.findViewById(R.id.done).performClick();
        idle(100);
        assertEquals(Arrays.asList("House", "Away"), storedGroupNames());

        list.getChildAt(0).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(30, 0);
        editor = ShadowDialog.getLatestDialog();
        rows = editor.findViewById(R.id.dialog_entry_layout);
        // The first row has no remove button, so it can't be removed.
        assertNull(rows.getChildAt(0).findViewById(R.id.group_remove_button));
        // Removing row 2, House, shifts Away up to row 2, so the rename below turns Away into
        // Trip.
        rows.getChildAt(2).findViewById(R.id.group_remove_button).performClick();
        ((EditText) rows.getChildAt(2).findViewById(R.id.editText)).setText("Trip");
        editor.findViewById(R.id.done).performClick();
        idle(100);
        assertEquals(Arrays.asList("Trip"), storedGroupNames());

        list.getChildAt(0).performClick();
        // The all item lifts the group filter, and all four entries show again.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.all_item, 0);
        idle(100);
        assertEquals(4, shownTitles(list).size());
    }

    @Test
    public void theMainButtonsMenuOpensClosesAndStartsBothEditors() throws Exception {
        MainActivity main = firstRun(PIN);
        click(main, R.id.main_fab);
        idle(500);
        // The main button shows a cover and the button menu; a second click hides them.
        assertTrue(main.findViewById(R.id.main_cover).isShown());
        assertTrue(main.findViewById(R.id.fab_menu_frame_1).isShown());
        click(main, R.id.main_fab);
        idle(500);
        assertFalse(main.findViewById(R.id.main_cover).isShown());

        click(main, R.id.main_fab);
        idle(500);
        // Button 0 starts the password editor.
        click(main, R.id.fab_menu_button_0);
        assertNotNull(nextOf(NewPasswordActivity.class));
        top().onBackPressed();
        main = nextOf(MainActivity.class);
        // Back from the editor returns to MainActivity; the idle lets it settle before the menu is
        // opened again.
        idle(1500);
        click(main, R.id.main_fab);
        idle(500);
        // Clicking the menu's frame, not its button, also starts the note editor.
        click(main, R.id.fab_menu_frame_1);
        assertNotNull(nextOf(NewNoteActivity.class));
    }

    @Test
    public void backFromTheEditorShowsTheRejectedSnackbar() throws Exception {
        MainActivity main = firstRun(PIN);
        main.startNewPasswordActivity(false);
        NewPasswordActivity editor = nextOf(NewPasswordActivity.class);
        editor.onBackPressed();
        main = nextOf(MainActivity.class);
        // Leaving the editor by back shows the rejected text on the main screen, which comesToShow
        // waits for.
        assertTrue(comesToShow(main, app.getString(R.string.rejected)));
    }

    @Test
    public void theDrawerOpensEachOfItsScreens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        // This is the same flag as in the fingerprint settings test; with it set, the drawer lists
        // the fingerprint item that the loop below opens.
        UiUtils.getEditor(app).putBoolean("`b$TW?GN?xB?E.Lq", true).apply();
        Activity screen = firstRun(PIN);
        int[] items = {R.id.notes, R.id.backup, R.id.nav_settings, R.id.fingerprint_settings, R.id.change_password,
            R.id.nav_about, R.id.nav_generate, R.id.passwords};
        Class<?>[] screens = {NotesActivity.class, BackupActivity.class, SetLockUpActivity.class,
            SetFingerprintActivity.class, ChangePasswordActivity.class, AboutActivity.class,
            PasswordGeneratorActivity.class, MainActivity.class};
        // Each step opens the drawer of the screen just reached, so every listed screen carries
        // the drawer; the last item goes back to MainActivity.
        for (int i = 0; i < items.length; i++) {
            drawer(screen, items[i]);
            screen = nextOf(screens[i].asSubclass(Activity.class));
            idle(700);
        }
    }

    @Test
    public void theAboutScreenLeavesByBackOrUp() throws Exception {
        MainActivity main = firstRun(PIN);
        drawer(main, R.id.nav_about);
        AboutActivity about = nextOf(AboutActivity.class);
        assertTrue(showsText(about, app.getString(R.string.about_text)));
        about.onBackPressed();
        main = nextOf(MainActivity.class);
        drawer(main, R.id.nav_about);
        about = nextOf(AboutActivity.class);
        // android.R.id.home is the action bar's up button; it returns to the main screen like
        // back.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertNotNull(nextOf(MainActivity.class));
    }

    @Test
    public void theCardsShowForAWeakPinManyLaunchesAndNoFavorites() throws Exception {
        firstRun(PIN);
        resetProcess();
        MainActivity main = unlock(PIN);
        View favorites = main.getFavoritesFragment().getView();
        // On the first unlock after the process reset, the weak-pin, remember-pin and no-favorites
        // cards show, and the rating card does not.
        assertTrue(showsText(main, app.getString(R.string.weak_password)));
        assertTrue(showsText(main, app.getString(R.string.remember_pin)));
        assertTrue(showsText(main, app.getString(R.string.no_favorites_yet)));
        assertFalse(showsText(main, app.getString(R.string.rate_text)));
        favorites.findViewById(R.id.weak_changeButton).performClick();
        nextOf(ChangePasswordActivity.class).onBackPressed();
        main = nextOf(MainActivity.class);
        idle(1500);
        // Dismissing the weak-pin card hides it; the later restart shows that the dismissal is
        // kept.
        main.getFavoritesFragment().getView().findViewById(R.id.weak_dissmissButton).performClick();
        assertFalse(showsText(main, app.getString(R.string.weak_password)));

        for (int i = 0; i < 3; i++) {
            // Three more launches before the restart make the rating card appear.
            launch();
        }
        resetProcess();
        main = unlock(PIN);
        assertFalse(showsText(main, app.getString(R.string.weak_password)));
        assertTrue(showsText(main, app.getString(R.string.rate_text)));
        // Answering no hides the rating card.
        main.getFavoritesFragment().getView().findViewById(R.id.noButton).performClick();
        assertFalse(showsText(main, app.getString(R.string.rate_text)));
    }

    @Test
    public void theFloatingWindowAsksForTheOverlayThenStepsThroughTheFields() throws Exception {
        MainActivity main = seededMain();
        rowOf(main.getAllFragment().spawnView, "Mail").findViewById(R.id.open_floating_window).performClick();
        // Without overlay permission, the floating button asks for it by starting the overlay
        // settings screen for a result.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The grant is set before the result arrives, so the app sees the permission when it
        // handles RESULT_OK.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        idle(100);
        // Robolectric does not run started services by itself, so the service is built and started
        // by hand.
        ServiceController<FloatingPassword> service = Robolectric.buildService(FloatingPassword.class,
                serviceIntent(FloatingPassword.class)).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(NotificationResultActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        // The first overlay's first child is the strip; child 0 shows the value, and child 1 shows
        // its label.
        ViewGroup strip = (ViewGroup) ((ViewGroup) overlays(windows).get(0)).getChildAt(0);
        TextView text = (TextView) strip.getChildAt(0);
        assertEquals("Login", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("me@mail.com", text.getText().toString());
        strip.getChildAt(5).performClick();
        // Child 5 moves to the password field, which has no label and shows masked.
        assertEquals(app.getString(R.string.no_label), ((TextView) strip.getChildAt(1)).getText().toString());
        assertTrue(text.getTransformationMethod() instanceof PasswordTransformationMethod);
        strip.getChildAt(2).performClick();
        // Child 2 unmasks it, and child 3 copies the raw value.
        assertFalse(text.getTransformationMethod() instanceof PasswordTransformationMethod);
        strip.getChildAt(3).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        strip.getChildAt(4).performClick();
        // Child 4 steps back to the login.
        assertEquals("me@mail.com", text.getText().toString());
        strip.getChildAt(7).performClick();
        assertTrue(overlays(windows).isEmpty());
        // Child 7 closes the window, removes the overlay and clears the static
        // MainActivity.floatingWindow.
        assertNull(MainActivity.floatingWindow);
    }

    @Test
    public void theFloatingWindowClosesWhenTheScreenGoesOff() throws Exception {
        // Permission is granted before the click here, so the test goes straight on to the
        // service.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = seededMain();
        rowOf(main.getAllFragment().spawnView, "Bank").findViewById(R.id.open_floating_window).performClick();
        idle(100);
        ServiceController<FloatingPassword> service = Robolectric.buildService(FloatingPassword.class,
                serviceIntent(FloatingPassword.class)).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        // Two and a half seconds of idling still leave the window open; only the screen turning
        // off closes it, within 1.1 seconds.
        idle(2500);
        assertEquals(1, overlays(windows).size());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        idle(1100);
        assertTrue(overlays(windows).isEmpty());
    }

    private static List<View> overlays(ShadowWindowManagerImpl windows) {
        List<View> overlays = new ArrayList<>();
        for (View view : windows.getViews()) {
            // Only TYPE_PHONE windows count, so other windows the shadow tracks leave the size
            // checks alone.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) {
                overlays.add(view);
            }
        }
        return overlays;
    }
}
