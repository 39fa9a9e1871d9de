/*
 * Covers the notes screen: pinned notes listed first, the one- and two-column layouts, sorting,
 * group and search filters, the bottom panel for a tapped note, and creating and editing notes.
 * seededNotes saves three notes through NoteSaveTask before a process reset, then unlocks and
 * opens NotesActivity from the drawer. The helpers read titles from the rendered rows and count
 * only visible ones, so a filter that hides rows shows up as a shorter list.
 */
package mm.mobile.passkeeper.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import mm.mobile.passkeeper.AppTestBase;
import mm.mobile.passkeeper.MainActivity;
import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.dataBase.NoteSaveTask;
import mm.mobile.passkeeper.dataBase.PasswordEntry;

public class NotesTest extends AppTestBase {

    private void seedNote(String title, String text, boolean pinned, long group) {
        // Each note is saved as a PasswordEntry with title, text, pinned flag and group; the last
        // argument is 0 for every seeded note.
        store(new NoteSaveTask(app, new PasswordEntry(title, text, pinned, group, 0)));
    }

    private NotesActivity seededNotes() throws Exception {
        firstRun(PIN);
        seedNote("Alpha", "first text", false, 1);
        // Beta is the only pinned note, with empty text and group -1; Alpha is in group 1 and
        // Gamma in group 2.
        seedNote("Beta", "", true, -1);
        seedNote("Gamma", "third text", false, 2);
        resetProcess();
        MainActivity main = unlock(PIN);
        drawer(main, R.id.notes);
        return reloaded(nextOf(NotesActivity.class));
    }

    private NotesActivity reloaded(NotesActivity notes) {
        // Waits for the store to load, then idles so the rows are built from the loaded notes.
        waitUntil(AppTestBase::storeLoaded);
        idle(1000);
        return notes;
    }

    /** Titles of the shown notes in a column, in order. */
    private static List<String> notes(ViewGroup column) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            View note = column.getChildAt(i);
            TextView name = note.findViewById(R.id.name);
            // Rows without a name view or that are not visible are left out, so filtered-out notes
            // do not count.
            if (name != null && note.getVisibility() == View.VISIBLE) {
                titles.add(name.getText().toString());
            }
        }
        return titles;
    }

    private static List<String> list(NotesActivity notes) {
        return notes(notes.findViewById(R.id.spawn_view_linear));
    }

    private View note(NotesActivity notes, String title) {
        ViewGroup list = notes.findViewById(R.id.spawn_view_linear);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            // Visibility is not checked here, so a hidden note can still be found; a title with no
            // row fails the test.
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no note " + title);
    }

    /** Taps a note in the list, which opens its panel. */
    private void openPanel(NotesActivity notes, String title) {
        note(notes, title).performClick();
        idle(300);
    }

    private int panelState(NotesActivity notes) {
        return BottomSheetBehavior.from(notes.findViewById(R.id.note_bottom_bar)).getState();
    }

    @Test
    public void pinnedNotesComeFirstAndTheLayoutSwitchesToTwoColumnsAndIsRemembered() throws Exception {
        NotesActivity notes = seededNotes();
        // Pinned Beta comes first, then Gamma before Alpha.
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), list(notes));
        shadowOf(notes).clickMenuItem(R.id.change_layout);
        notes = reloaded(notes);
        // In two columns the rows alternate left then right: Beta and Alpha on the left, Gamma on
        // the right.
        assertEquals(Arrays.asList("Beta", "Alpha"), notes(notes.findViewById(R.id.grid_linear_left)));
        assertEquals(Arrays.asList("Gamma"), notes(notes.findViewById(R.id.grid_linear_right)));
        drawer(notes, R.id.passwords);
        drawer(nextOf(MainActivity.class), R.id.notes);
        notes = reloaded(nextOf(NotesActivity.class));
        // Leaving for the passwords screen and returning keeps the grid, with all three notes
        // split across its columns.
        assertTrue(notes.findViewById(R.id.grid_layout).isShown());
        assertEquals(3, notes(notes.findViewById(R.id.grid_linear_left)).size()
                + notes(notes.findViewById(R.id.grid_linear_right)).size());
    }

    @Test
    public void theSortButtonSwitchesBetweenTitleAndDateOrder() throws Exception {
        NotesActivity notes = seededNotes();
        shadowOf(notes).clickMenuItem(R.id.sort);
        idle(1000);
        // The first sort click orders the unpinned notes by title and shows the sorted-by-title
        // message. The second click returns to the starting order.
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), list(notes));
        assertTrue(showsText(notes, notes.getString(R.string.sorted_by_title)));
        shadowOf(notes).clickMenuItem(R.id.sort);
        idle(1000);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), list(notes));
    }

    @Test
    public void theGroupBarAndSearchFilterTheNotes() throws Exception {
        NotesActivity notes = seededNotes();
        ((ViewGroup) notes.findViewById(R.id.group_bar_spawn_view)).getChildAt(0).performClick();
        // Choosing the popup item with id 1 leaves only Gamma, the note seeded in group 2.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        idle(200);
        assertEquals(Arrays.asList("Gamma"), list(notes));
        ((ViewGroup) notes.findViewById(R.id.group_bar_spawn_view)).getChildAt(0).performClick();
        // The all item clears the group filter, so only the search applies, and ALP matches Alpha
        // regardless of case.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.all_item, 0);
        ((EditText) notes.findViewById(R.id.searchText)).setText("ALP");
        idle(200);
        assertEquals(Arrays.asList("Alpha"), list(notes));
    }

    @Test
    public void aTappedNoteOpensItsPanelAndCloseHidesIt() throws Exception {
        NotesActivity notes = seededNotes();
        openPanel(notes, "Alpha");
        // A tap opens the panel collapsed, showing the title, the text and a modified line that
        // starts with its label.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, panelState(notes));
        assertEquals("Alpha", textOf(notes, R.id.note_view_title));
        assertEquals("first text", textOf(notes, R.id.note_view_description));
        assertTrue(textOf(notes, R.id.note_view_modified).startsWith(notes.getString(R.string.modified) + ": "));
        openPanel(notes, "Beta");
        // A note with empty text shows the empty-note message instead.
        assertEquals(notes.getString(R.string.empty_note_info), textOf(notes, R.id.note_view_description));
        click(notes, R.id.close_note_view);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, panelState(notes));
    }

    @Test
    public void notesArePinnedFromThePanelAndUnpinnedFromTheRow() throws Exception {
        NotesActivity notes = seededNotes();
        openPanel(notes, "Alpha");
        click(notes, R.id.pin_note_view);
        NotesActivity shown = notes;
        // Pinning Alpha from the panel places it after Beta among the pinned notes, hides the
        // panel and leaves two pinned notes.
        waitUntil(() -> list(shown).equals(Arrays.asList("Beta", "Alpha", "Gamma")));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, panelState(notes));
        assertEquals(2, EntryStore.pinnedNotes.size());
        note(notes, "Beta").findViewById(R.id.pin_note).performClick();
        // Unpinning Beta from its row moves it to the end, after Alpha and Gamma.
        waitUntil(() -> list(shown).equals(Arrays.asList("Alpha", "Gamma", "Beta")));
        assertEquals(1, EntryStore.pinnedNotes.size());
    }

    @Test
    public void aNoteIsMovedToAGroupFromThePanel() throws Exception {
        NotesActivity notes = seededNotes();
        openPanel(notes, "Alpha");
        click(notes, R.id.group_note_view);
        Dialog groups = ShadowDialog.getLatestDialog();
        ((ViewGroup) groups.findViewById(R.id.dialog_entry_layout)).getChildAt(2).findViewById(R.id.radioButton).performClick();
        groups.findViewById(R.id.done).performClick();
        // Alpha becomes the second unpinned note and carries group id 2.
        waitUntil(() -> storeLoaded() && EntryStore.unpinnedNotes.get(1).getGroupId() == 2);
        assertEquals("Alpha", EntryStore.unpinnedNotes.get(1).getTitle());
    }

    @Test
    public void aNoteIsDeletedFromThePanel() throws Exception {
        NotesActivity notes = seededNotes();
        openPanel(notes, "Gamma");
        click(notes, R.id.delete_note_view);
        NotesActivity shown = notes;
        waitUntil(() -> list(shown).equals(Arrays.asList("Beta", "Alpha")));
    }

    @Test
    public void aNewNoteIsSavedPinnedInItsGroupAndBackSavesNothing() throws Exception {
        NotesActivity notes = seededNotes();
        click(notes, R.id.note_fab);
        NewNoteActivity editor = nextOf(NewNoteActivity.class);
        // Leaving the editor with back adds no note.
        editor.onBackPressed();
        notes = reloaded(nextOf(NotesActivity.class));
        assertEquals(3, list(notes).size());

        click(notes, R.id.note_fab);
        editor = nextOf(NewNoteActivity.class);
        setText(editor, R.id.name, "Delta");
        setText(editor, R.id.note, "fourth text");
        click(editor, R.id.pin_note);
        shadowOf(editor).clickMenuItem(R.id.action_group);
        Dialog groups = ShadowDialog.getLatestDialog();
        ((ViewGroup) groups.findViewById(R.id.dialog_entry_layout)).getChildAt(1).findViewById(R.id.radioButton).performClick();
        groups.findViewById(R.id.done).performClick();
        click(editor, R.id.save_note_button);
        waitUntil(editor::isFinishing);
        assertEquals("Added.", ShadowToast.getTextOfLatestToast());
        notes = reloaded(nextOf(NotesActivity.class));
        // The new pinned note comes before Beta, and saving it showed the Added toast.
        assertEquals(Arrays.asList("Delta", "Beta", "Gamma", "Alpha"), list(notes));
        assertEquals(1, EntryStore.pinnedNotes.get(0).getGroupId());
    }

    @Test
    public void aNoteIsEditedFromThePanelWithoutACopy() throws Exception {
        NotesActivity notes = seededNotes();
        openPanel(notes, "Gamma");
        click(notes, R.id.note_view_edit);
        NewNoteActivity editor = nextOf(NewNoteActivity.class);
        assertEquals("Gamma", textOf(editor, R.id.name));
        assertEquals("third text", textOf(editor, R.id.note));
        setText(editor, R.id.note, "changed text");
        // The edited text survives recreating the editor.
        editor = (NewNoteActivity) rotate();
        assertEquals("changed text", textOf(editor, R.id.note));
        click(editor, R.id.save_note_button);
        waitUntil(editor::isFinishing);
        assertEquals("Updated.", ShadowToast.getTextOfLatestToast());
        notes = reloaded(nextOf(NotesActivity.class));
        // Saving reports Updated and still leaves three notes, so the edit changed Gamma instead
        // of adding a copy.
        assertEquals(3, list(notes).size());
        openPanel(notes, "Gamma");
        assertEquals("changed text", textOf(notes, R.id.note_view_description));
    }
}
