package mm.mobile.passkeeper.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.group.GroupHelper;
import mm.mobile.passkeeper.group.GroupListener;
import mm.mobile.passkeeper.group.GroupManager;
import mm.mobile.passkeeper.util.UiUtils;
import mm.mobile.passkeeper.dataBase.DeleteEntryTask;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.dataBase.LastUsedUpdateTask;
import mm.mobile.passkeeper.dataBase.PasswordEntry;
import mm.mobile.passkeeper.dataBase.PasswordUpdateTask;
import mm.mobile.passkeeper.mainFloatingButton.MainFABBehavior;

/**
 * Bottom panel showing one note, picked by type and index into the EntryStore lists. It offers
 * pin, group, edit and delete actions.
 */
class NoteSheet {

    /**
     * The bottom sheet behavior used to open/close the bottom sheet view
     */
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * The note view bottom bar
     */
    private View bottomBar;
    /**
     * Whether the note view is shown
     */
    private boolean visible;
    /**
     * The note view floating action button for editing notes
     */
    private FloatingActionButton editButton;
    /**
     * The note view hidden flag
     */
    private boolean hidden = true;
    /**
     * The note view title
     */
    private TextView titleView;
    /**
     * The note view description
     */
    private TextView descriptionView;
    /**
     * The note view info text
     */
    private TextView modifiedView;
    /**
     * The note view panel context
     */
    private Context context;
    /**
     * The note view handler used to delay the show runnable callback
     */
    private Handler handler = new Handler();
    /**
     * An object used to show a dialog from this class
     */
    private Dialog dialog;
    /**
     * The note view FAB behaviour allowing hiding and showing. Used to show the FAB when the
     * note view is closed
     */
    private MainFABBehavior fabBehavior;
    /**
     * The currently selected note type used to update the containing note list
     */
    private NoteType noteType;
    /**
     * The currently selected note index used to update the containing note list
     */
    private Integer noteIndex;
    /**
     * The group id of the shown note, used for the group icon and the group picker
     */
    private long groupId = -1;
    /**
     * The note panel listener providing callbacks to containing views when the panel is manipulated
     */
    private NoteSheetListener listener;
    /**
     * The note panel pin button
     */
    private ImageButton pinButton;
    /**
     * The note panel group button
     */
    private ImageButton groupButton;
    /**
     * The note panel app bar used to expand and collapse the note panel
     */
    private AppBarLayout appBar;
    /**
     * The Runnable that first positions the panel and then allows it to be opened/closed
     * using a delayed callback
     */
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            // Half the screen height: a 1920 px screen gives 960.
            int peekHeight = (int) (context.getResources().getDisplayMetrics().heightPixels / 2f);
            bottomSheetBehavior.setPeekHeight(peekHeight);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            appBar.setExpanded(false);
            // visible turns true only here, once the delayed open has run, not when show() is
            // called.
            visible = true;
            animateIn();
        }
    };
    /**
     * The whole note view group button area
     */
    private View buttonsContainer;
    /**
     * Flag if the notes panels not usable due to animation
     */
    private boolean busy;

    /**
     * Construct the notes note panel with the given data
     *
     * @param context The context of the panel parent
     * @param group   The view group (or a view) in the panel parent. Used to find the panel views
     *                inside the parent.
     * @param type    The type of the note. Providing both type and index will open the panel and fill
     *                the panel views with the note content. Set to null to not display the panel on start
     *                and not fill the fields.
     * @param index   The index of the note
     */
    NoteSheet(Context context, ViewGroup group, NoteType type, Integer index) {
        this.context = context;
        this.noteType = type;
        this.noteIndex = index;
        // Views must be bound before show(), which uses the sheet behavior and the text views. The
        // listener is still null at this point, which is why show() checks for it.
        bindViews(group);
        if (type != null && index != null) {
            show(type, index);
        }
    }

    /**
     * Set the current note group
     *
     * @param groupId The new group id
     */
    private void moveToGroup(long groupId) {
        // Store the new group, update the icon and save the note
        this.groupId = groupId;
        // The icon updates before the lookup, so it changes even when no note is found.
        updateGroupIcon();
        LastUsedUpdateTask task = new LastUsedUpdateTask(context);
        PasswordEntry entry = UiUtils.getNote(noteType, noteIndex);
        if (entry == null) {
            return;
        }
        EntryStore.PasswordEntry details = UiUtils.toNoteDetails(entry);
        details.groupId = groupId;
        details.context = this.context;
        task.execute(details);
    }

    /**
     * Bind the view in the notes note panel
     *
     * @param root The root view of the notes activity
     */
    private void bindViews(ViewGroup root) {
        // The bottom sheet and bottom bar views
        bottomBar = root.findViewById(R.id.note_bottom_bar);
        appBar = root.findViewById(R.id.mainNormalView);
        // This local shadows the field. The callback below uses the local, and the field is
        // assigned only after the callback is attached.
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomBar);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Empty
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (!hidden && newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                // Whenever the sheet reaches the hidden state, the selection and the visible flag
                // are cleared, whatever hid it.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    hidden = true;
                    // The listener must be set by the time the sheet can reach the hidden state.
                    listener.onSelectionCleared();
                    visible = false;
                    // Posted, so the button shows after this state callback has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fabBehavior.show();
                        }
                    });
                }
            }
        });
        this.bottomSheetBehavior = bottomSheetBehavior;

        // The note info and title views
        titleView = bottomBar.findViewById(R.id.note_view_title);
        descriptionView = bottomBar.findViewById(R.id.note_view_description);
        modifiedView = bottomBar.findViewById(R.id.note_view_modified);

        // The main floating action button behavior animated when the bottom sheet hidden state changes
        fabBehavior = (MainFABBehavior) UiUtils.getBehavior(root.findViewById(R.id.note_fab));

        bindButtons();
    }

    /**
     * Update the note in the database
     *
     * @param note The note to save
     */
    private void updateNote(PasswordEntry note) {
        // Saved on an AsyncTask. The in-memory note has already changed before this runs.
        AsyncTask<EntryStore.PasswordEntry, Integer, Boolean> updateTask = new PasswordUpdateTask();
        EntryStore.PasswordEntry details = UiUtils.toNoteDetails(note);
        details.context = this.context;
        updateTask.execute(details);
    }

    /**
     * Toggle the note pin button state
     *
     * @param updated Set to true to update the note in the db
     */
    private void togglePin(boolean updated) {
        // Get the note and return if there's none
        if (busy) {
            return;
        }
        PasswordEntry note = UiUtils.getNote(noteType, noteIndex);
        if (note == null) {
            return;
        }

        if (updated) {
            // busy stays set until the next show(), blocking edit, delete and pin in the meantime.
            busy = true;
            listener.onStopRequested();
            // Toggle the note favorite flag and save to the db
            note.setFavorite(!note.getFavorite());
            updateNote(note);
            // Hide the panel after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            }, 300);
        }

        // Toggle the button icon based on the note state
        if (note.getFavorite()) {
            pinButton.getDrawable().mutate().setTint(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            pinButton.getDrawable().mutate().setTint(ContextCompat.getColor(context, R.color.colorAccentDark));
        }
    }

    /**
     * Bind the notes panel buttons
     */
    private void bindButtons() {
        buttonsContainer = bottomBar.findViewById(R.id.note_view_buttons);

        // The close button
        ImageButton closeButton = bottomBar.findViewById(R.id.close_note_view);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // The action buttons for the notes
        // Edit the note
        editButton = bottomBar.findViewById(R.id.note_view_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });
        // The pin note button
        pinButton = bottomBar.findViewById(R.id.pin_note_view);
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePin(true);
            }
        });
        // Move note to group button
        groupButton = bottomBar.findViewById(R.id.group_note_view);
        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupPicker();
            }
        });
        // Delete the note
        ImageButton deleteButton = bottomBar.findViewById(R.id.delete_note_view);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteNote();
            }
        });
    }

    /**
     * Request the open editor dialog of this note
     */
    private void openEditor() {
        if (busy) {
            return;
        }
        listener.onEditRequested(noteType, noteIndex);
    }

    /**
     * Delete this note
     */
    private void deleteNote() {
        if (busy) {
            return;
        }
        // hide() clears the activity's selection but not noteType and noteIndex, so the lookup
        // below still finds the note.
        hide();
        DeleteEntryTask task = new DeleteEntryTask();
        task.setContext(context);
        PasswordEntry note = UiUtils.getNote(noteType, noteIndex);
        if (note == null) {
            return;
        }
        // The task receives the note's modified time, not its index.
        task.execute(note.getModifiedTime());
    }

    /**
     * Fill the ui views with this note content
     */
    private void fillContent() {
        // Get the note view data
        String title = null;
        String content = null;
        String modified = null;
        // A type other than the two leaves every field null. noteIndex must lie within the chosen
        // list.
        if (noteType == NoteType.NOTE_TYPE_NORMAL) {
            title = EntryStore.unpinnedNotes.get(noteIndex).getTitle();
            content = EntryStore.unpinnedNotes.get(noteIndex).getSecret();
            modified = UiUtils.formatDate(context, EntryStore.unpinnedNotes.get(noteIndex).getModifiedTime(), "dd/MM/yyyy HH:mm");
            groupId = EntryStore.unpinnedNotes.get(noteIndex).getGroupId();
        } else if (noteType == NoteType.NOTE_TYPE_PINNED) {
            title = EntryStore.pinnedNotes.get(noteIndex).getTitle();
            content = EntryStore.pinnedNotes.get(noteIndex).getSecret();
            modified = UiUtils.formatDate(context, EntryStore.pinnedNotes.get(noteIndex).getModifiedTime(), "dd/MM/yyyy HH:mm");
            groupId = EntryStore.pinnedNotes.get(noteIndex).getGroupId();
        }

        // Update pin button
        togglePin(false);

        // The "---empty---" content marker is replaced by a localized notice.
        if (content != null && content.contentEquals("---empty---")) {
            content = context.getString(R.string.empty_note_info);
        }
        titleView.setText(title);
        descriptionView.setText(content);
        modifiedView.setText(context.getString(R.string.modified) + ": " + modified);
        updateGroupIcon();
    }

    /**
     * Animate in the edit button
     */
    private void animateIn() {
        // Fade in the button group
        buttonsContainer.setAlpha(0);
        // The buttons start 16 dp to the left and slide back by the same amount, e.g. 32 px at
        // density 2.
        buttonsContainer.setTranslationX(-16 * context.getResources().getDisplayMetrics().density);
        buttonsContainer.animate().setStartDelay(100).alpha(1).translationXBy(16 * context.getResources().getDisplayMetrics().density).start();
        // Animate the note fab in
        editButton.setScaleX(0);
        editButton.setScaleY(0);
        // The edit button grows from zero to full size over 200 ms, after a 100 ms delay.
        editButton.animate().setStartDelay(100).setDuration(200).scaleX(1).scaleY(1).start();
    }

    /**
     * Show the group picker dialog
     */
    private void showGroupPicker() {
        // This code shows the group dialog and initiates group change (@see moveToGroup)
        GroupManager groupSelector = new GroupManager(context, groupId, true);
        // Kept so dismissDialog() can close it when the activity pauses.
        dialog = groupSelector.getDialog();
        groupSelector.setOnGroupSelectedListener(new GroupListener() {
            @Override
            public void onGroupSelected(long groupId) {
                moveToGroup(groupId);
            }
        });
    }

    /**
     * Update the group icon
     */
    private void updateGroupIcon() {
        groupButton.setImageDrawable(GroupHelper.getGroupIcon(context, groupId));
    }

    /**
     * Hide the note view
     */
    void hide() {
        // Clears the activity's selection before hiding, so a rotation does not reopen the panel.
        listener.onSelectionCleared();
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        visible = false;
        // Reset to transparent so the next animateIn fades the buttons in from zero.
        buttonsContainer.setAlpha(0);
    }

    /**
     * Show the bottom panel with the data provided
     *
     * @param type  The type of the note
     * @param index The index of the note
     */
    void show(NoteType type, Integer index) {
        noteType = type;
        noteIndex = index;
        // A new show() ends any busy state left by a pin change.
        busy = false;
        long delay = 0;
        // If the panel is already collapsed, it is hidden and reopened 200 ms later. Otherwise it
        // opens at once.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            hide();
            delay = 200;
        }
        handler.postDelayed(showRunnable, delay);
        // Content is filled immediately, before the delayed open runs.
        fillContent();
        // Null during construction, when the listener has not been set yet.
        if (listener != null) {
            listener.onSelectionChanged(type, index);
        }
    }

    /**
     * Set the note view panel listener providing callbacks to containing views when the note view is
     * manipulated
     *
     * @param listener The note view panel listener
     */
    void setListener(NoteSheetListener listener) {
        this.listener = listener;
    }

    /**
     * Get if the note view is visible
     *
     * @return The note view visible flag
     */
    boolean isVisible() {
        return visible;
    }

    /**
     * Dismiss the currently open dialog
     */
    void dismissDialog() {
        // Null until the group picker has been opened once.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
