/*
 * Hosts the two tabs of saved entries, favorites and all, inside a drawer shell, and launches the
 * create, edit, note and floating-window features. onCreateContent builds the FAB menu, then the
 * view pager with its fragments and tabs. It then loads EntryStore and subscribes to its progress,
 * so each update refreshes the group selector, the favorites card and the colored circles. An edit
 * overlay opened from a fragment hides the FAB, locks the drawer and sets overlayVisible on both
 * fragments until it reports closed. The floating window needs overlay permission on Marshmallow
 * and later; it is requested through the settings screen and checked again in onActivityResult.
 */
package mm.mobile.passkeeper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.dataBase.ProgressListener;
import mm.mobile.passkeeper.floatingPasswordWindow.Dismissible;
import mm.mobile.passkeeper.floatingPasswordWindow.FloatingPassword;
import mm.mobile.passkeeper.group.GroupSelector;
import mm.mobile.passkeeper.group.ListenerDispatcher;
import mm.mobile.passkeeper.group.SearchBar;
import mm.mobile.passkeeper.group.SearchListener;
import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;
import mm.mobile.passkeeper.mainFloatingButton.FabMenu;
import mm.mobile.passkeeper.mainFloatingButton.FabMenuAction;
import mm.mobile.passkeeper.mainFloatingButton.MainFABBehavior;
import mm.mobile.passkeeper.notes.NewNoteActivity;
import mm.mobile.passkeeper.passwords.NewPasswordActivity;
import mm.mobile.passkeeper.util.ActivityRegistry;
import mm.mobile.passkeeper.util.SnackbarInfo;

public class MainActivity extends DrawerBaseActivity implements AllFragment.OnFragmentInteractionListener,
        FavoritesFragment.OnFragmentInteractionListener {

    private FloatingActionButton fab;
    public ViewPager viewPager;
    public ListenerDispatcher dispatcher;
    public GroupSelector groupSelector;
    public CoordinatorLayout coordinatorLayout;
    private MainFABBehavior fabBehavior;
    /**
     * Static, so it is shared across instances; showFloatingPasswords dismisses it, if set, before
     * starting a new floating service.
     */
    public static Dismissible floatingWindow;
    TabPagerAdapter tabsAdapter;
    AllFragment allPasswordsFragment;
    FavoritesFragment favoritesFragment;
    private FabMenu fabMenu;
    /**
     * Set when an overlay opens and cleared when it reports itself hidden; isOverlayShowing and
     * onBackPressed read it to tell whether one is open.
     */
    private EditModeController overlayMenu;
    /**
     * Kept in a field because the permission round trip through settings returns in
     * onActivityResult, which has no other way to know which entry was chosen.
     */
    private int floatingEntryIndex;
    /**
     * Saved state stores the current tab as favoritesFragmentKey for tab 0 or allFragmentKey for
     * tab 1 under this key.
     */
    private final String lastFragmentKey = "LAST_FRAGMENT_KEY";
    private final String favoritesFragmentKey = "FRAGMENT_FAVORITES_KEY";
    private final String allFragmentKey = "FRAGMENT_ALL_KEY";
    /**
     * Matches the overlay permission result in onActivityResult.
     */
    private final int overlayRequestCode = 123;
    SearchBar searchBar;
    private GoogleApiClient googleClient;

    /**
     * On a fresh start both fragments are created; on recreation they come from the adapter's
     * getters instead. The saved tag then picks the tab: the favorites key gives 0, any other tag
     * gives 1, and no tag leaves the pager's default. Pages are added in a fixed order, favorites
     * at 0 and all at 1, which onSaveInstanceState and the search clear handler rely on.
     * EntryStore is loaded only after the adapter is set, and its listener is registered right
     * after.
     */
    private void setupViewPager(ViewPager viewPager, Bundle savedInstanceState) {
        tabsAdapter = new TabPagerAdapter(getSupportFragmentManager());
        Integer lastTab = null;
        if (savedInstanceState == null) {
            favoritesFragment = new FavoritesFragment();
            allPasswordsFragment = new AllFragment();
        } else {
            favoritesFragment = tabsAdapter.getFavoritesPage();
            allPasswordsFragment = tabsAdapter.getAllPage();
            String lastFragmentTag = savedInstanceState.getString(lastFragmentKey);
            if (lastFragmentTag != null) {
                lastTab = lastFragmentTag.equals(favoritesFragmentKey) ? 0 : 1;
            }
        }
        tabsAdapter.addPage(0, favoritesFragment, getResources().getString(R.string.favorites));
        tabsAdapter.addPage(1, allPasswordsFragment, getResources().getString(R.string.all));
        viewPager.setAdapter(tabsAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Each scroll state change, including the start of a swipe, shows the FAB, so a
                // hidden FAB reappears whenever the user moves between tabs.
                fabBehavior.show();
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPx) {

            }
        });
        selectTab(lastTab);
        EntryStore.load(this);
        registerDataListener();
    }

    /**
     * Dims the group selector and opens a new edit overlay for the entry at index. The listener
     * mirrors the overlay's visibility into setOverlayVisible and undims only when the overlay
     * closes.
     */
    private void showOverlay(View view, int index) {
        groupSelector.dim();

        overlayMenu = new EditModeController(this, coordinatorLayout);
        overlayMenu.setListener(new PasswordCheckListener() {
            @Override
            public void onResult(boolean visible) {
                setOverlayVisible(visible);
                if (!visible) {
                    groupSelector.undim();
                }
            }
        });
        overlayMenu.open(index);
    }

    /**
     * Null means no saved tab, so the current item is left as it is. The change is posted so it
     * runs after the current setup pass has finished.
     */
    private void selectTab(final Integer tab) {
        if (tab == null) {
            return;
        }
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(tab);
            }
        });
    }

    /**
     * Both fragments get the same flag, so each tab sees the overlay state. While the overlay is
     * visible the drawer is locked closed and the FAB is hidden; when it closes both are restored
     * and overlayMenu is cleared.
     */
    private void setOverlayVisible(boolean visible) {
        allPasswordsFragment.overlayVisible = visible;
        favoritesFragment.overlayVisible = visible;
        if (visible) {
            lockDrawer(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            fab.hide();
        } else {
            lockDrawer(DrawerLayout.LOCK_MODE_UNLOCKED);
            fab.show();
            overlayMenu = null;
        }
    }

    /**
     * Shows the snackbar described by a SnackbarInfo in the launching intent after its delay. The
     * extra is then removed, so a later read of this intent finds no message.
     */
    private void handleSnackbarExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        final SnackbarInfo info = (SnackbarInfo) extras.getSerializable("snackbarInfo");
        if (info == null) {
            return;
        }
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(viewPager, info.message, info.duration).show();
            }
        }, info.delay);
        getIntent().removeExtra("snackbarInfo");
    }

    /**
     * Each progress report from EntryStore refreshes the views once the coordinator layout has
     * been found.
     */
    private void registerDataListener() {
        EntryStore.setListener(new ProgressListener() {
            @Override
            public void onProgress() {
                if (coordinatorLayout != null) {
                    refreshViews();
                }
            }
        });
    }

    /**
     * The group selector is notified only when entries are loaded and initActionHandlers has
     * created it. The circle colorizer is told to draw and then restart over the whole layout on
     * every refresh.
     */
    private void refreshViews() {
        if (EntryStore.entries != null && groupSelector != null) {
            groupSelector.notifyChanged();
        }
        if (favoritesFragment != null) {
            favoritesFragment.hideNoFavoritesCard();
        }
        CircleColorizer.getInstance().startDrawing(coordinatorLayout, this);
        CircleColorizer.getInstance().restart(coordinatorLayout, this);
    }

    /**
     * Dismisses any existing floating window first, then posts the service start to the main
     * looper so it runs after the current callback has returned.
     */
    private void showFloatingPasswords() {
        if (floatingWindow != null) {
            floatingWindow.dismiss();
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                startFloatingService();
            }
        });
    }

    /**
     * Sends the fields of entry floatingEntryIndex as numbered extras Label_n, Text_n and isPassword_n,
     * skipping text equal to "---empty---". Primary fields are numbered from 0 with isPassword
     * false. Secondary fields are numbered from their index plus the kept primary count, with
     * isPassword true. For example, 2 kept primaries put secondaries 0 and 1 at 2 and 3.
     */
    private void startFloatingService() {
        Intent intent = new Intent(MainActivity.this, FloatingPassword.class);
        int textCount = 0;
        // With no entries loaded the service starts with no field extras; otherwise
        // floatingEntryIndex must be a valid position in EntryStore.entries.
        if (EntryStore.entries != null) {
            for (int i = 0; i < EntryStore.entries.get(floatingEntryIndex).primaryFields.size(); i++) {
                if (!EntryStore.entries.get(floatingEntryIndex).primaryFields.get(i).value.contentEquals("---empty---")) {
                    intent.putExtra("Label_" + textCount, EntryStore.entries.get(floatingEntryIndex).primaryFields.get(i).key);
                    intent.putExtra("Text_" + textCount, EntryStore.entries.get(floatingEntryIndex).primaryFields.get(i).value);
                    intent.putExtra("isPassword_" + textCount, false);
                    textCount++;
                }
            }
            for (int i = 0; i < EntryStore.entries.get(floatingEntryIndex).secondaryFields.size(); i++) {
                if (!EntryStore.entries.get(floatingEntryIndex).secondaryFields.get(i).value.contentEquals("---empty---")) {
                    intent.putExtra("Label_" + (i + textCount), EntryStore.entries.get(floatingEntryIndex).secondaryFields.get(i).key);
                    intent.putExtra("Text_" + (i + textCount), EntryStore.entries.get(floatingEntryIndex).secondaryFields.get(i).value);
                    intent.putExtra("isPassword_" + (i + textCount), true);
                }
            }
        }
        startService(intent);
    }

    /**
     * Lets a fragment open the edit overlay for the entry at index.
     */
    public void showOverlayFromFragment(Context context, View viewToStartFrom, int index) {
        showOverlay(viewToStartFrom, index);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        // Screenshots are blocked before any content is inflated.
        preventScreenshots();
        setupDrawer(R.layout.activity_main);
        setCheckedMenuItem(R.id.passwords);
        ActivityRegistry.setActivityClass(MainActivity.class);
        coordinatorLayout = findViewById(R.id.mainActivityCoordinatorLayout);
        fab = findViewById(R.id.main_fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before fabMenu exists are ignored; after that the FAB toggles
                // the menu between open and closed.
                if (fabMenu == null) return;
                if (!fabMenu.isOpen()) {
                    fabMenu.onAction(FabMenuAction.FAB_MENU_ACTION_OPEN);
                } else {
                    fabMenu.onAction(FabMenuAction.FAB_MENU_ACTION_CLOSE);
                }
            }
        });
        // The behavior comes from the FAB's CoordinatorLayout params, so the layout must attach a
        // MainFABBehavior to the FAB or this cast fails. It must be read before setupViewPager,
        // whose page listener uses it.
        fabBehavior = (MainFABBehavior) ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).getBehavior();
        fabMenu = new FabMenu(this, coordinatorLayout);
        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager, savedInstanceState);
        final TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Set the button to open the Drawer
        ImageButton hamburger = findViewById(R.id.main_hamburgerButton);
        hamburger.requestFocus();
        hamburger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDrawer();
            }
        });
        handleSnackbarExtra();
    }

    /**
     * Marks the editor as an update when isEdit is true, keeps it out of recents and finishes this
     * activity, so the editor replaces it rather than stacking on it.
     */
    public void startNewPasswordActivity(boolean isEdit) {
        Intent intent = new Intent(this, NewPasswordActivity.class);
        intent.putExtra("shouldRestore", isEdit);
        if (isEdit) {
            intent.putExtra("CreateOrUpdate", "Update");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    /**
     * Remembers the entry, then either opens the overlay permission screen for this package or
     * shows the window at once when permission exists or the platform version needs none.
     */
    public void openFloatingWindow(int position) {
        floatingEntryIndex = position;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            //If the draw over permission is not available, open the settings screen
            //to grant the permission.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, overlayRequestCode);
        } else {
            showFloatingPasswords();
        }
    }

    public boolean isOverlayShowing() {
        return overlayMenu != null;
    }

    /**
     * The client is built before content creation so that onStart can connect it.
     */
    @Override
    public void onBeforeCreate() {
        super.onBeforeCreate();
        googleClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    public AllFragment getAllFragment() {
        return allPasswordsFragment;
    }

    public FavoritesFragment getFavoritesFragment() {
        return favoritesFragment;
    }

    public void startNewNoteActivity() {
        Intent intent = new Intent(this, NewNoteActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Below Marshmallow nothing happens here, because openFloatingWindow makes this request
        // only on Marshmallow and later.
        if (requestCode == overlayRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //If the draw over permission is not available show a Toast
                //Otherwise show the floating passwords.
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, R.string.SYSTEM_ALERT_WINDOW_permission, Toast.LENGTH_SHORT).show();
                } else {
                    showFloatingPasswords();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Each press closes only the topmost layer: the overlay first, then the FAB menu, then the
        // drawer. Only when none is open does it call onLockRequired and finish.
        if (overlayMenu != null) {
            overlayMenu.close();
            return;
        }
        if (fabMenu.isOpen()) {
            fabMenu.onAction(FabMenuAction.FAB_MENU_ACTION_CLOSE);
            return;
        }
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            onLockRequired();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewPager != null) {
            // The tab is saved as a tag string, which setupViewPager maps back to an index on
            // recreation.
            outState.putString(lastFragmentKey, viewPager.getCurrentItem() == 0 ? favoritesFragmentKey : allFragmentKey);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // App indexing for this screen's view action starts each time the activity becomes
        // visible; onStop ends the same action and disconnects, so the two must stay paired.
        googleClient.connect();
        Action viewAction = Action.newAction("http://schema.org/ViewAction",
                "Main Page", Uri.parse("http://host/path"),
                Uri.parse("android-app://mm.mobile.passkeeper/http/host/path"));
        AppIndex.AppIndexApi.start(googleClient, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction("http://schema.org/ViewAction",
                "Main Page", Uri.parse("http://host/path"),
                Uri.parse("android-app://mm.mobile.passkeeper/http/host/path"));
        AppIndex.AppIndexApi.end(googleClient, viewAction);
        googleClient.disconnect();
    }

    /**
     * Returns early while a lock is pending, leaving groupSelector null, which refreshViews
     * checks. allPasswordsFragment must already exist from setupViewPager. Query changes reset the
     * lock timer, and clearing switches to tab 1 if it is not current.
     */
    void initActionHandlers() {
        if (lockPending) return;
        dispatcher = new ListenerDispatcher();
        groupSelector = new GroupSelector(this, dispatcher, getAllFragment().spawnView);
        searchBar = new SearchBar(this, dispatcher, coordinatorLayout);
        searchBar.setListener(new SearchListener() {
            @Override
            public void onQueryChanged() {
                resetLockTimer();
            }

            @Override
            public void onClearStateChanged() {
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1, true);
                }
            }
        });
        groupSelector.setSearchBar(searchBar);
    }
}
