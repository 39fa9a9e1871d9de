/*
 * Runs the notes screen inside the drawer activity: it builds the toolbar, the new-note button and
 * the group and search bar, then gives a NoteListPresenter the note container and any note
 * selection restored from saved state. The presenter's NoteSheet reports selection changes back
 * through a NoteSheetListener, and onSaveInstanceState writes those selectedType and selectedIndex
 * values so the panel can reopen after recreation. Menu items toggle the list/grid layout and the
 * store's sort order. Back presses go through navigateHome, which closes the drawer first, then
 * the note panel, and only then requests the lock and finishes. The group selector and dispatcher
 * must exist before the presenter is created, because its note views read both from this activity.
 */
package mm.mobile.passkeeper.notes;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.dataBase.SortOrder;
import mm.mobile.passkeeper.group.GroupSelector;
import mm.mobile.passkeeper.group.ListenerDispatcher;
import mm.mobile.passkeeper.group.SearchBar;
import mm.mobile.passkeeper.group.SearchListener;
import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;
import mm.mobile.passkeeper.util.ActivityRegistry;
import mm.mobile.passkeeper.util.SnackbarHelper;
import mm.mobile.passkeeper.util.UiUtils;

public class NotesActivity extends DrawerBaseActivity {

    /**
     * Package-private so NoteListPresenter can pass it to each NoteItemView it creates; it is
     * assigned in setupGroupBar.
     */
    GroupSelector groupManager;

    /**
     * The spawn view in the notes content layout
     */
    private LinearLayout spawnViewLinear;
    /**
     * The spawn view used as group bar search layout holder  in the notes content layout
     */
    private LinearLayout groupBarSpawnView;
    /**
     * The search bar of the group bar
     */
    private SearchBar groupBar;
    /**
     * The dispatcher shared by the group manager, the search bar and the note views
     */
    ListenerDispatcher dispatcher;
    /**
     * The listPresenter creating the views for notes
     */
    private NoteListPresenter listPresenter;
    /**
     * The last selected note type used to restart the note open dialog on rotation
     */
    private NoteType selectedType;
    /**
     * The last note index used to restart the note open dialog on rotation
     */
    private Integer selectedIndex;
    /**
     * The note view layout menu item
     */
    private MenuItem layoutMenuItem;
    /**
     * The collection key used in bundle to store/retrieve the note group ID
     */
    private final String groupIdKey = "GROUP_ID_KEY";
    /**
     * The notes options menu
     */
    private Menu optionsMenu;

    /**
     * Create the notes note list presenter
     *
     * @param noteType The note type
     * @param index    The note index
     */
    private void initNoteList(NoteType noteType, Integer index) {
        // The constructor builds the NoteSheet and, when both type and index are non-null, shows
        // it at once. This happens before the panel listener below is set, so that first show
        // reports no selection change and the restored selectedType and selectedIndex stay as they
        // are.
        listPresenter = new NoteListPresenter(this, spawnViewLinear, noteType, index);
        // The presenter posts onLoadFinished after the delay of the last scheduled note view;
        // nothing needs to happen here.
        listPresenter.setListener(new NotesLayoutListener() {
            @Override
            public void onLoadFinished() {

            }

            @Override
            public void onLayoutChanged(NotesLayoutType layout) {
                updateLayoutIcon(layout);
            }
        });
        listPresenter.notePanel.setListener(new NoteSheetListener() {
            @Override
            public void onSelectionCleared() {
                // Clearing both makes onSaveInstanceState drop the selection keys, so a closed
                // panel stays closed after recreation.
                selectedType = null;
                selectedIndex = null;
            }

            @Override
            public void onSelectionChanged(NoteType type, Integer index) {
                selectedType = type;
                selectedIndex = index;
            }

            @Override
            public void onStopRequested() {
                // Sets the presenter's stopped flag. The flag is checked while reload schedules
                // note views, not inside runnables that are already posted.
                listPresenter.stopAnimations();
            }

            @Override
            public void onEditRequested(NoteType type, Integer index) {
                startEditNote(type, index);
            }
        });
    }

    /**
     * Update the layout icon depending on the layout type
     *
     * @param type The notes layout type
     */
    private void updateLayoutIcon(NotesLayoutType type) {
        // layoutMenuItem is assigned in onCreateOptionsMenu, and this must not run before that.
        if (type == NotesLayoutType.NOTES_LAYOUT_TYPE_LIST) {
            layoutMenuItem.setIcon(getDrawable(R.drawable.ic_view_quilt_black_24dp));
        } else if (type == NotesLayoutType.NOTES_LAYOUT_TYPE_GRID) {
            layoutMenuItem.setIcon(getDrawable(R.drawable.ic_view_stream_black_24dp));
        }
        // A new drawable replaces the tinted one, so the menu icons are tinted again.
        UiUtils.tintMenuIcons(this, optionsMenu);
    }

    private void setupNewNoteButton() {
        FloatingActionButton fab = findViewById(R.id.note_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewNote();
            }
        });

    }

    private void openNewNote() {
        // This activity finishes right after launching NewNoteActivity, so it is not kept on the
        // back stack.
        Intent newPassIntent = new Intent(NotesActivity.this, NewNoteActivity.class);
        startActivity(newPassIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    /**
     * Any type other than LIST becomes LIST. setLayoutType then calls onLayoutChanged, saves the
     * choice and re-runs the presenter's init, which reloads the store.
     */
    private void toggleLayout() {
        NotesLayoutType layoutType = listPresenter.getLayoutType();
        if (layoutType == NotesLayoutType.NOTES_LAYOUT_TYPE_LIST) {
            layoutType = NotesLayoutType.NOTES_LAYOUT_TYPE_GRID;
        } else {
            layoutType = NotesLayoutType.NOTES_LAYOUT_TYPE_LIST;
        }
        listPresenter.setLayoutType(layoutType);
    }

    /**
     * Flips between title and date ordering. Any order other than NAME becomes NAME, so DATE gives
     * NAME and the snackbar shows the sorted-by-title text.
     */
    private void toggleSortOrder() {
        SortOrder order = EntryStore.getSortOrder();

        if (order == SortOrder.SORT_ORDER_NAME) {
            order = SortOrder.SORT_ORDER_DATE;
        } else {
            order = SortOrder.SORT_ORDER_NAME;
        }
        EntryStore.sortBy(order);

        String message = getString(order == SortOrder.SORT_ORDER_NAME ? R.string.sorted_by_title : R.string.sorted_by_date);
        SnackbarHelper.showSnackbar(this, spawnViewLinear, message, Snackbar.LENGTH_SHORT);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        preventScreenshots();
        setupDrawer(R.layout.activity_notes);
        setCheckedMenuItem(R.id.notes);

        ActivityRegistry.setActivityClass(NotesActivity.class);

        // Set the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_black_24dp, null);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), Color.WHITE);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
        setTitle(getResources().getString(R.string.notes));
        toolbar.requestFocus();

        setupActionBar();
        setupNewNoteButton();


        // These views must be found before setupGroupBar(), which hands groupBarSpawnView to the
        // GroupManager.
        spawnViewLinear = findViewById(R.id.spawn_view_linear);
        groupBarSpawnView = findViewById(R.id.group_bar_spawn_view);
        // setupGroupBar() creates groupManager, so it has to run before the setGroupId calls below.
        setupGroupBar();


        String type = null;
        if (savedInstanceState != null) {
            type = savedInstanceState.getString("NOTE_TYPE_KEY");
            if (type != null) {
                selectedType = NoteType.valueOf(type);
                // The index is written together with the type, so it is present whenever the type
                // is.
                selectedIndex = savedInstanceState.getInt("NOTE_INDEX_KEY");
            }
            // A bundle without the group key yields 0 here, because Bundle.getLong defaults to 0.
            // That is the same group a fresh start sets.
            groupManager.setGroupId(savedInstanceState.getLong(groupIdKey));
        } else {
            selectedType = null;
            selectedIndex = null;
            groupManager.setGroupId(0);
        }
        // Runs last because the presenter builds note views that read groupManager and
        // dispatcher.
        initNoteList(selectedType, selectedIndex);
    }

    /**
     * Passes the type by its enum name and the index under the same keys used for saved state,
     * plus an edit flag, then finishes this activity.
     */
    void startEditNote(NoteType type, int index) {
        Intent newNoteIntent = new Intent(NotesActivity.this, NewNoteActivity.class);
        newNoteIntent.putExtra("NOTE_TYPE_KEY", type.toString());
        newNoteIntent.putExtra("NOTE_INDEX_KEY", index);
        newNoteIntent.putExtra("NOTE_EDIT_KEY", true);
        startActivity(newNoteIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    @Override
    protected void navigateHome() {
        // Each press undoes one layer: first the drawer, then a visible note panel. Only when both
        // are closed does it request the lock and finish.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            closeDrawer();
        } else {
            if (listPresenter.isPanelVisible()) {
                listPresenter.hidePanel();
            } else {
                onLockRequired();
                finish();
            }
        }
    }

    void setupGroupBar() {
        // One dispatcher is shared by the group selector, the search bar and every note view the
        // presenter adds later.
        dispatcher = new ListenerDispatcher();
        groupManager = new GroupSelector(this, dispatcher, groupBarSpawnView);
        CoordinatorLayout coordinatorLayout = findViewById(R.id.CoordinatorLayout);
        groupBar = new SearchBar(this, dispatcher, coordinatorLayout);
        groupBar.setListener(new SearchListener() {
            @Override
            public void onClearStateChanged() {

            }

            @Override
            public void onQueryChanged() {
                // Typing in the search bar counts as activity, so it restarts the lock timer.
                resetLockTimer();
            }
        });
        groupManager.setSearchBar(groupBar);
    }

    @Override
    public void onBackPressed() {
        navigateHome();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notes, menu);
        optionsMenu = menu;
        UiUtils.tintMenuIcons(this, menu);

        // Ensure we have the correct layout icon
        layoutMenuItem = menu.getItem(1);
        updateLayoutIcon(listPresenter.getLayoutType());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button opens the drawer directly instead of going through navigateHome.
        if (id == android.R.id.home) {
            openDrawer();
            return true;
        }

        if (id == R.id.change_layout) {
            toggleLayout();
            return true;
        }
        if (id == R.id.sort) {
            toggleSortOrder();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any group picker dialog the panel opened; dismissDialog does nothing when no
        // picker was shown.
        if (listPresenter != null && listPresenter.notePanel != null) {
            listPresenter.notePanel.dismissDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The group id is saved whenever the selector exists, regardless of the note selection.
        if (groupManager != null) {
            outState.putLong(groupIdKey, groupManager.getGroupId());
        }
        // The selection is written only when both parts are set. Otherwise any stale keys are
        // removed, so onCreateContent restores no panel.
        if (selectedType != null && selectedIndex != null) {
            outState.putString("NOTE_TYPE_KEY", selectedType.toString());
            outState.putInt("NOTE_INDEX_KEY", selectedIndex);
        } else {
            if (outState.containsKey("NOTE_TYPE_KEY")) {
                outState.remove("NOTE_TYPE_KEY");
            }
            if (outState.containsKey("NOTE_INDEX_KEY")) {
                outState.remove("NOTE_INDEX_KEY");
            }
        }
    }
}
