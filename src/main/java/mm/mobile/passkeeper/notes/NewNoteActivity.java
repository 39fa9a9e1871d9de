/*
 * Screen for writing a new note or editing an existing one, with a pin toggle and a group choice.
 * onCreateContent builds the toolbar and inputs and wires the pin and save buttons. Then loadNote
 * fills the fields from saved state, or from intent extras naming a note by type and index. Saving
 * builds a PasswordEntry and runs NoteSaveTask for a new note or EntrySaveTask for an edit on a
 * new thread; the result appears as a toast and the screen returns home on the main looper. Pin
 * flag, edit mode, note id and group survive recreation through onSaveInstanceState.
 */
package mm.mobile.passkeeper.notes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.dataBase.EntrySaveTask;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.dataBase.EntryType;
import mm.mobile.passkeeper.dataBase.NoteSaveTask;
import mm.mobile.passkeeper.dataBase.PasswordEntry;
import mm.mobile.passkeeper.dataBase.ResultCallback;
import mm.mobile.passkeeper.group.GroupHelper;
import mm.mobile.passkeeper.group.GroupListener;
import mm.mobile.passkeeper.group.GroupManager;
import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;
import mm.mobile.passkeeper.util.UiUtils;

public class NewNoteActivity extends DrawerBaseActivity {
    private EditText nameInput,noteInput;
    /**
     * Used both for saved state and for the intent extras bundle that loadNote hands to
     * setupPinButton.
     */
    private final String pinnedKey = "IS_PINNED_KEY";
    private boolean pinned;
    private boolean saving;
    /**
     * The default -1 is also the fallback read back from saved state.
     */
    private long groupId = -1;
    /**
     * In edit mode this holds the note's modified time, which saveNote passes as the entry id.
     */
    private long noteId = 0;
    private boolean editing = false;
    private MenuItem groupMenuItem;
    private Dialog groupDialog;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        preventScreenshots();

        setContentView(R.layout.activity_new_note);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(getString(R.string.new_note));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // name
        nameInput                       = findViewById(R.id.name);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetLockTimer();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // note
        noteInput                       = findViewById(R.id.note);
        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetLockTimer();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setupPinButton(savedInstanceState);

        final FloatingActionButton saveButton = findViewById(R.id.save_note_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saving is only ever set to true here, so after the first tap, further taps start
                // no second save.
                if(!saving){
                    saveNote();
                    saving = true;
                }
            }
        });

        // Runs after setupPinButton because, when a note is loaded, it calls setupPinButton again
        // with the extras to apply the note's pin state.
        loadNote(savedInstanceState);
        animateIn();
    }

    private void loadNote(Bundle savedInstanceState){
        Intent i = getIntent();
        Bundle b = i.getExtras();

        // On recreation the edit mode, note id and group come back from the saved state.
        if(savedInstanceState != null){
            editing = savedInstanceState.getBoolean("NOTE_EDIT_KEY", false);
            noteId = savedInstanceState.getLong("NOTE_ID_KEY", 0);
            groupId = savedInstanceState.getLong("NOTE_GROUP_KEY", -1);
        }

        // Extras are read only on a fresh launch, so recreation keeps the restored values. Edit
        // mode depends on the key's presence, not its value.
        if(savedInstanceState == null && b != null){
            editing = b.containsKey("NOTE_EDIT_KEY");

            String typeString = b.getString("NOTE_TYPE_KEY", null);
            int index = b.getInt("NOTE_INDEX_KEY", -1);

            // With a missing type or index the fields stay empty, yet editing may already be true
            // with noteId 0.
            if(typeString == null || index == -1){
                return;
            }

            // valueOf throws IllegalArgumentException for a name that matches no NoteType
            // constant.
            NoteType type = NoteType.valueOf(typeString);
            PasswordEntry e = UiUtils.getNote(type, index);

            if(e == null) return;

            String title = e.getTitle();
            // The stored placeholder "---empty---" is shown as a blank field, for title and note
            // alike.
            if(title != null && title.contentEquals("---empty---")){
                title = null;
            }

            String note = e.getSecret();
            if(note != null && note.contentEquals("---empty---")){
                note = null;
            }

            nameInput.setText(title);
            noteInput.setText(note);

            pinned = e.getFavorite();
            noteId = e.getModifiedTime();

            b.putBoolean(pinnedKey, pinned);
            setupPinButton(b);

            groupId = e.getGroupId();
        }
    }

    /**
     * Each call sets a fresh click listener that flips pinned and recolors the icon. Only a
     * non-null bundle sets pinned, read from pinnedKey with false as the default, and updates the
     * icon.
     */
    private void setupPinButton(Bundle savedInstanceState){
        final ImageButton pinButton = findViewById(R.id.pin_note);
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinned = !pinned;
                updatePinIcon(pinButton);
            }
        });

        if(savedInstanceState != null){
            pinned = savedInstanceState.getBoolean(pinnedKey, false);
            updatePinIcon(pinButton);
        }
    }

    private void updatePinIcon(ImageButton button){
        if(pinned){
            // mutate gives this button its own drawable state, so the tint does not carry over to
            // other users of the same drawable.
            button.getDrawable().mutate().setTint(ContextCompat.getColor(this, R.color.colorPrimary));
        }else {
            button.getDrawable().mutate().setTint(ContextCompat.getColor(this, R.color.colorAccentLight));
        }
    }

    private void saveNote(){
        String name = nameInput.getText().toString();
        String note = noteInput.getText().toString();

        // New notes pass id 0; edits reuse noteId.
        long id = editing ? noteId : 0;

        PasswordEntry entry = new PasswordEntry(name, note, pinned, groupId, id);
        if(!editing){
            saveNewNote(entry);
        }else {
            updateNote(entry);
        }
    }

    private void updateNote(PasswordEntry entry){
        EntryStore.PasswordEntry e = UiUtils.toNoteDetails(entry);
        EntrySaveTask task = new EntrySaveTask(this, e, EntryType.ENTRY_TYPE_NOTE);
        final Context context = this;
        task.setCallback(new ResultCallback() {
            @Override
            public void onResult(boolean result) {
                showResult(context, result, true);
            }
        });
        // The task runs on a plain thread; showResult posts its UI work to the main looper, so the
        // callback's thread does not matter.
        new Thread(task).start();
    }

    private void saveNewNote(PasswordEntry entry){
        NoteSaveTask saveTask = new NoteSaveTask(this,entry);
        final Context context = this;
        saveTask.setCallback(new ResultCallback() {
            @Override
            public void onResult(boolean result) {
                showResult(context,result, false);
            }
        });
        new Thread(saveTask).start();
    }

    /**
     * Used by animateIn; showResult builds its own main-looper handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private void showResult(final Context context, boolean result,boolean updated){
        // false gives Failed, true with updated gives Updated, and true otherwise gives Added; the
        // screen returns home in every case.
        final String message = !result ? "Failed." : updated ? "Updated." : "Added.";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                navigateHome();
            }
        });
    }

    // slides the content up while fading it in
    private void animateIn(){
        final RelativeLayout mainLayout = findViewById(R.id.main_layout);
        // Duration 0 jumps the layout 100 px down and makes it transparent at once. 200 ms later
        // it moves back by -100 over 300 ms, ending where it began.
        mainLayout.animate().translationYBy(100.0F).setDuration(0).alpha(0.0F).start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainLayout.animate().translationYBy(-100.0F).setDuration(300).alpha(1.0F).start();
            }
        }, 200);
    }

    @Override
    public void onBackPressed() {
        navigateHome();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_note, menu);
        UiUtils.tintMenuIcons(this, menu);
        // Takes the group action to be the first item of menu_new_note. updateGroupIcon depends on
        // this field, so it must not run before the menu is created.
        groupMenuItem = menu.getItem(0);
        updateGroupIcon();
        return true;
    }

    private void updateGroupIcon(){
        groupMenuItem.setIcon(GroupHelper.getGroupIcon(this, groupId));
        // White tint on a mutated drawable, as for the pin icon.
        groupMenuItem.getIcon().mutate().setTint(ContextCompat.getColor(this, R.color.whiteColor));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if(id == android.R.id.home){
            navigateHome();
            return true;
        }else if(id == R.id.action_group){
            showGroupDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGroupDialog(){
        // A new manager and dialog are built on each tap, and groupDialog keeps the latest so
        // onPause can close it. A chosen group changes only groupId and the icon until the note is
        // saved.
        GroupManager manager = new GroupManager(this, groupId, true);
        groupDialog = manager.getDialog();
        manager.setOnGroupSelectedListener(new GroupListener() {
            @Override
            public void onGroupSelected(long g) {
                groupId = g;
                updateGroupIcon();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(groupDialog != null){
            groupDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // setupPinButton reads the pin flag back on recreation, loadNote the rest.
        outState.putBoolean(pinnedKey, pinned);
        outState.putBoolean("NOTE_EDIT_KEY", editing);
        outState.putLong("NOTE_ID_KEY", noteId);
        outState.putLong("NOTE_GROUP_KEY", groupId);
    }
}
