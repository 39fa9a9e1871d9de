package mm.mobile.passkeeper.notes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.util.UiUtils;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.dataBase.PasswordEntry;
import mm.mobile.passkeeper.dataBase.ProgressListener;
import mm.mobile.passkeeper.dataBase.PasswordUpdateTask;
import mm.mobile.passkeeper.items.NoteItemView;
import mm.mobile.passkeeper.items.NoteListener;

/**
 * Animated the loading/adding of notes to the layout
 */
class NoteListPresenter {

    /**
     * The notes root view
     */
    private ViewGroup listContainer;
    /**
     * A context used for creating the views in the notes list
     */
    private Context context;
    /**
     * The currently animated notes views
     */
    private List<NoteItemView> noteViews = new ArrayList<>();
    /**
     * The handler used for post delaying runnable code used for the animations
     */
    private Handler handler = new Handler();
    /**
     * The current amount of delay in all runnable code posted
     */
    private long animationDelay = 0;
    /**
     * The amount of time between each runnable for the different views
     */
    private final long itemDelay = 50;
    /**
     * The note view panel view object, holding the note info and key actions
     */
    NoteSheet notePanel;
    /**
     * The left list layout
     */
    private ViewGroup leftColumn;
    /**
     * The right list layout
     */
    private ViewGroup rightColumn;
    /**
     * A switch true if the view should belong to the left layout, false for the right layout
     */
    private boolean useLeftColumn = true;
    /**
     * The listener used to inform containing views about the different layout types
     */
    private NotesLayoutListener listener;
    /**
     * The layout type
     */
    private NotesLayoutType layoutType = NotesLayoutType.NOTES_LAYOUT_TYPE_LIST;
    /**
     * The layout selector preference key
     */
    private final String layoutPrefKey = "*u$Tj?79?xV(E.Pq";
    /**
     * The grid view holding both the left and right layouts
     */
    private LinearLayout gridLayout;
    /**
     * Block the reload runnables from running. Resets when the db starts loading
     */
    private boolean stopped;

    /**
     * Create the notes view animator and run it
     *
     * @param context       The context of the containing activity
     * @param container     The view group that should contain the notes views will be added to left
     *                      and right column layouts
     * @param selectedType  The currently selected type to refresh after configuration change
     * @param selectedIndex The currently selected index to refresh after configuration change
     */
    NoteListPresenter(Context context, View container, NoteType selectedType, Integer selectedIndex) {
        this.context = context;
        this.listContainer = (ViewGroup) container;
        // The panel is built from the root view because its views live outside the list container.
        this.notePanel = new NoteSheet(context, (ViewGroup) container.getRootView(), selectedType, selectedIndex);

        // Note views are created only from this callback. Each progress clears the stop flag and
        // rebuilds all views from scratch, while init() only starts the load.
        EntryStore.setListener(new ProgressListener() {
            @Override
            public void onProgress() {
                stopped = false;
                clearViews();
                reload();
            }
        });
        init();
    }

    /**
     * Create and add a view at the provided index in the list
     *
     * @param index The index of the view to add
     */
    private void addNoteView(int index, NoteType type) {
        // parentLayout stays null for a type other than list or grid.
        ViewGroup parentLayout = null;
        if (layoutType == NotesLayoutType.NOTES_LAYOUT_TYPE_LIST) {
            parentLayout = listContainer;
        } else if (layoutType == NotesLayoutType.NOTES_LAYOUT_TYPE_GRID) {
            // Add the new note view to the appropriate linear layout and flip the switch for the next
            // note
            parentLayout = useLeftColumn ? leftColumn : rightColumn;
            // Columns alternate: first item left, second right, third left. reload() restarts on
            // the left.
            useLeftColumn = !useLeftColumn;
        }
        NotesActivity activity = getActivity();
        // No view is added when the context is not a NotesActivity.
        if (activity == null) {
            return;
        }
        // Create the note view
        final NoteItemView noteView = new NoteItemView(context, parentLayout, activity.groupManager, index, type, true);
        noteView.setListener(new NoteListener() {
            @Override
            public void onNoteClicked(View view, NoteType type, int index) {
                notePanel.show(type, index);
            }

            @Override
            public void onPinToggled(NoteType type, int index) {
                toggleNotePin(type, index);
            }
        });
        // Kept so clearViews() can detach them. They are registered with the shared dispatcher so
        // group and search events reach them.
        noteViews.add(noteView);
        activity.dispatcher.addListener(noteView);
    }

    /**
     * Pin the note view and close the note panel
     *
     * @param noteType The type of note to pin
     * @param index    The index of the note to pin
     */
    private void toggleNotePin(NoteType noteType, int index) {
        // Get the note and return if there's none
        PasswordEntry note = UiUtils.getNote(noteType, index);
        if (note == null) {
            return;
        }

        // Toggle the note favorite flag and save to the db
        note.setFavorite(!note.getFavorite());
        AsyncTask<EntryStore.PasswordEntry, Integer, Boolean> updateTask = new PasswordUpdateTask();
        EntryStore.PasswordEntry details = UiUtils.toNoteDetails(note);
        details.context = this.context;
        updateTask.execute(details);

        // The panel needs to be closed in order to prevent it from using wrong data
        // (the fields with content from the moved note)
        if (notePanel.isVisible()) {
            notePanel.hide();
        }
    }

    /**
     * Clear currently animated views, apply the saved layout type and start loading the notes
     */
    private void init() {
        // Runs again on every layout change, so the views are cleared and the saved layout is
        // reapplied each time.
        gridLayout = listContainer.findViewById(R.id.grid_layout);
        leftColumn = gridLayout.findViewById(R.id.grid_linear_left);
        rightColumn = gridLayout.findViewById(R.id.grid_linear_right);
        clearViews();

        // Falls back to the current field value when nothing is saved.
        layoutType = loadLayoutType();
        updateVisibility();
        EntryStore.load(context);
    }

    /**
     * Change the visibility of the appropriate layout
     */
    private void updateVisibility() {
        if (layoutType == NotesLayoutType.NOTES_LAYOUT_TYPE_LIST) {
            // In list mode the grid is hidden and items go straight into listContainer.
            gridLayout.setVisibility(View.GONE);
        } else if (layoutType == NotesLayoutType.NOTES_LAYOUT_TYPE_GRID) {
            gridLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clear current views
     */
    private void clearViews() {
        if (noteViews.size() == 0) {
            // Empty
            return;
        }
        // Remove all listeners and clear all animated views
        for (NoteItemView itemView : noteViews) {
            itemView.detach();
        }
        noteViews.clear();
    }

    /**
     * Reset the animation initiate the notes animation
     */
    private void reload() {
        // Delays restart from zero, and grid placement restarts from the left column.
        animationDelay = 0;
        useLeftColumn = true;
        animatePinned();
        animateNormal();
        // Fires after the total delay. For example, 3 pinned and 4 normal notes give 7 × 50 = 350
        // ms, which is 50 ms after the last view is added at 300 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onLoadFinished();
            }
        }, animationDelay);
    }

    /**
     * Add and animate the pinned notes from the database
     */
    private void animatePinned() {
        if (EntryStore.pinnedNotes.size() == 0) {
            // Empty
            return;
        }
        // Pinned note i is added at i × 50 ms: 0, 50, 100 and so on.
        for (int i = 0; i < EntryStore.pinnedNotes.size(); i++) {
            // The stop flag is checked only while scheduling. Runnables already posted still run.
            if (stopped) {
                return;
            }
            animationDelay += itemDelay;
            final int index = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addNoteView(index, NoteType.NOTE_TYPE_PINNED);
                }
            }, i * itemDelay);
        }
    }

    /**
     * Add and animate the normal notes from the database after the pinned ones
     */
    private void animateNormal() {
        int pinnedCount = EntryStore.pinnedNotes.size();
        for (int i = 0; i < EntryStore.unpinnedNotes.size(); i++) {
            if (stopped) {
                return;
            }
            animationDelay += itemDelay;
            final int index = i;
            // Offset by the pinned count so normal notes follow the pinned ones. With 3 pinned
            // notes, normal note 0 appears at 150 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addNoteView(index, NoteType.NOTE_TYPE_NORMAL);
                }
            }, (i + pinnedCount) * itemDelay);
        }
    }

    /**
     * Get the notes activity if possible
     *
     * @return The notes activity
     */
    private NotesActivity getActivity() {
        // Null for any other context, and addNoteView then adds nothing.
        if (context instanceof NotesActivity) {
            return (NotesActivity) context;
        }
        return null;
    }

    /**
     * Load the saved layout type
     *
     * @return The saved layout type
     */
    private NotesLayoutType loadLayoutType() {
        SharedPreferences preferences = UiUtils.getPreferences(context);
        // valueOf throws IllegalArgumentException if the stored string is not a constant name.
        return NotesLayoutType.valueOf(preferences.getString(layoutPrefKey, layoutType.toString()));
    }

    /**
     * Save the current layout
     */
    private void saveLayoutType() {
        SharedPreferences.Editor editor = UiUtils.getEditor(context);
        editor.putString(layoutPrefKey, layoutType.toString());
        // apply() writes the preference in the background.
        editor.apply();
    }

    /**
     * Get the notes layout type
     *
     * @return The notes layout type
     */
    NotesLayoutType getLayoutType() {
        return layoutType;
    }

    /**
     * Set the note view listener providing the current layout after layout changes
     *
     * @param listener The note
     */
    void setListener(NotesLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Set the notes layout type. Call after the view has been initiated
     *
     * @param type The notes layout type
     */
    void setLayoutType(NotesLayoutType type) {
        layoutType = type;
        // The order matters: the listener updates the menu icon, the choice is saved, then init()
        // reads it back from preferences and rebuilds the views.
        listener.onLayoutChanged(type);
        saveLayoutType();
        init();
    }

    /**
     * Prevent the runnables started in 'reload' from posting new runnables
     */
    void stopAnimations() {
        // Reset to false on the next EntryStore progress callback.
        stopped = true;
    }

    /**
     * Check if the note panel is visible
     *
     * @return The note panel is visible
     */
    boolean isPanelVisible() {
        return notePanel.isVisible();
    }

    /**
     * Hide the note panel
     */
    void hidePanel() {
        notePanel.hide();
    }
}
