/*
 * Tests the entry editor, the label and password-options screens, and the generator through real
 * taps. Entries are seeded directly with seedEntry or created through the UI, and they are saved
 * with the editor's fab2, which returns to MainActivity. Assertions read EntryStore.entries once
 * the store has reloaded.
 */
package mm.mobile.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.passwords.LabelActivity;
import mm.mobile.passkeeper.passwords.NewPasswordActivity;
import mm.mobile.passkeeper.passwords.PasswordOptionsActivity;

public class EditorTest extends AppTestBase {

    /**
     * Each field row keeps its EditText as child 0. The other children are that row's buttons,
     * reached by index in the tests.
     */
    private static EditText field(ViewGroup fields, int index) {
        return (EditText) ((ViewGroup) fields.getChildAt(index)).getChildAt(0);
    }

    private NewPasswordActivity newEntry(MainActivity main) {
        main.startNewPasswordActivity(false);
        NewPasswordActivity editor = nextOf(NewPasswordActivity.class);
        idle(300);
        return editor;
    }

    /** Seeds an entry "Mail" in the given group, unlocks and opens it for editing from its row. */
    private NewPasswordActivity editSeededMail(long group) throws Exception {
        firstRun(PIN);
        seedEntry("Mail", "me@mail.com", "secret", "my mail", false, group);
        resetProcess();
        MainActivity main = unlock(PIN);
        rowOf(main.getAllFragment().spawnView, "Mail").findViewById(R.id.clickable_layout).performLongClick();
        idle(300);
        click(main, R.id.editButton);
        NewPasswordActivity editor = nextOf(NewPasswordActivity.class);
        idle(300);
        return editor;
    }

    /**
     * Saving hands control back to a new MainActivity, and this returns only after the store has
     * reloaded.
     */
    private MainActivity save(NewPasswordActivity editor) {
        click(editor, R.id.fab2);
        idle(400);
        MainActivity main = nextOf(MainActivity.class);
        waitUntil(AppTestBase::storeLoaded);
        return main;
    }

    private static int drawnColour(Drawable icon) {
        // A copy made from the constant state is drawn, so the shown drawable's bounds are left
        // alone. The 48 by 48 bitmap is then sampled at its centre pixel.
        Drawable copy = icon.getConstantState().newDrawable();
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        copy.setBounds(0, 0, 48, 48);
        copy.draw(new Canvas(bitmap));
        return bitmap.getPixel(24, 24);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewEntryIsSavedEncryptedWithItsFieldsFavoriteAndGroup() {
        NewPasswordActivity editor = newEntry(firstRun(PIN));
        // With an empty title, saving puts an error on the title field and starts no screen.
        click(editor, R.id.fab2);
        assertNotNull(((EditText) editor.findViewById(R.id.newPassTitle)).getError());
        assertNull(next());

        setText(editor, R.id.newPassTitle, "electricity and gas bill");
        // The 24-character title is cut to its first 20 characters, and the counter then reads
        // 0/20, so it counts the characters left.
        assertEquals("electricity and gas ", textOf(editor, R.id.newPassTitle));
        assertEquals("0/20", textOf(editor, R.id.newPassTitleMaxLenght));
        assertEquals("E", textOf(editor, R.id.newPassFirstLetter));
        ViewGroup texts = editor.findViewById(R.id.newPassTextLayout);
        ViewGroup passwords = editor.findViewById(R.id.newPassPasswordLayout);
        // Four taps take the text fields from one to five, and the add button is hidden at five.
        // Deleting row 1 brings the count back to four and shows the button again.
        for (int i = 0; i < 4; i++) {
            click(editor, R.id.newPassNewTextField);
        }
        assertEquals(5, texts.getChildCount());
        assertFalse(editor.findViewById(R.id.newPassNewTextField).isShown());
        ((ViewGroup) texts.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(4, texts.getChildCount());
        assertTrue(editor.findViewById(R.id.newPassNewTextField).isShown());
        field(texts, 0).setText("me@mail.com");
        // After the delete, index 1 is the field that used to be third, and the untouched fields
        // stay empty.
        field(texts, 1).setText("customer 7");
        click(editor, R.id.newPassNewPasswordField);
        // Two taps make three password fields, and the add button is hidden at three.
        click(editor, R.id.newPassNewPasswordField);
        assertFalse(editor.findViewById(R.id.newPassNewPasswordField).isShown());
        field(passwords, 0).setText("pw-one");
        field(passwords, 2).setText("pw-three");
        ((ViewGroup) passwords.getChildAt(1)).getChildAt(4).performClick();
        setText(editor, R.id.descriptionEditText, "paid monthly");
        shadowOf(editor).clickMenuItem(R.id.action_favorites);
        shadowOf(editor).clickMenuItem(R.id.action_group);
        Dialog groups = ShadowDialog.getLatestDialog();
        ViewGroup rows = groups.findViewById(R.id.dialog_entry_layout);
        ((ViewGroup) rows.getChildAt(2)).findViewById(R.id.radioButton).performClick();
        groups.findViewById(R.id.done).performClick();

        MainActivity main = save(editor);
        assertTrue(comesToShow(main, app.getString(R.string.new_password_added)));
        assertEquals(1, EntryStore.entries.size());
        EntryStore.PasswordEntry entry = EntryStore.entries.get(0);
        assertEquals("electricity and gas ", entry.name);
        // Only the filled fields are stored: two texts and two passwords out of the rows shown.
        assertEquals(2, entry.primaryFields.size());
        assertEquals("customer 7", entry.primaryFields.get(1).value);
        assertEquals(2, entry.secondaryFields.size());
        assertEquals("pw-three", entry.secondaryFields.get(1).value);
        assertEquals("paid monthly", entry.extra);
        assertTrue(entry.favorite);
        assertEquals(2, entry.groupId);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("myPasswords").getPath(), null, 0);
        // The raw column must not hold the plain password, which shows the value is encrypted
        // before it is written.
        Cursor row = db.rawQuery("SELECT _cPIY7pojeevgSdif FROM myPasswordsTable", null);
        row.moveToFirst();
        assertNotEquals("pw-one", row.getString(0));
        row.close();
        db.close();

        ImageView groupIcon = main.getAllFragment().spawnView.findViewById(R.id.groupIcon);
        // The group icon is drawn in a colour other than white once the entry has a group. This
        // uses native graphics mode, so real pixels are drawn.
        assertNotEquals(app.getColor(R.color.whiteColor), drawnColour(groupIcon.getDrawable()));
        rowOf(main.getAllFragment().spawnView, "electricity and gas ").findViewById(R.id.clickable_layout).performLongClick();
        idle(300);
        ImageView delete = main.findViewById(R.id.deleteButton);
        // A long press selects the row and shows the delete button. Its drawn colour must differ
        // from colorAccentDark.
        assertNotEquals(app.getColor(R.color.colorAccentDark), drawnColour(delete.getDrawable()));
    }

    @Test
    public void anEditedEntryIsUpdatedInPlace() throws Exception {
        NewPasswordActivity editor = editSeededMail(-1);
        assertEquals("Mail", textOf(editor, R.id.newPassTitle));
        assertEquals("me@mail.com", field(editor.findViewById(R.id.newPassTextLayout), 0).getText().toString());
        assertEquals("secret", field(editor.findViewById(R.id.newPassPasswordLayout), 0).getText().toString());
        assertEquals("my mail", textOf(editor, R.id.descriptionEditText));
        // Only the title is changed, so the save must update the one existing row and not add
        // another.
        setText(editor, R.id.newPassTitle, "Webmail");

        MainActivity main = save(editor);
        assertTrue(comesToShow(main, app.getString(R.string.updated)));
        assertEquals(1, EntryStore.entries.size());
        assertEquals("Webmail", EntryStore.entries.get(0).name);
        assertEquals("secret", EntryStore.entries.get(0).secondaryFields.get(0).value);
    }

    @Test
    public void anEditedEntryKeepsItsFieldsAndTheirScreensThroughRotations() throws Exception {
        // A second password field is added before the rotation, and the rotation must keep both
        // fields and their text.
        click(editSeededMail(-1), R.id.newPassNewPasswordField);
        NewPasswordActivity editor = (NewPasswordActivity) rotate();
        ViewGroup passwords = editor.findViewById(R.id.newPassPasswordLayout);
        assertEquals(2, passwords.getChildCount());
        assertEquals("secret", field(passwords, 0).getText().toString());

        ((ViewGroup) passwords.getChildAt(1)).getChildAt(6).performClick();
        nextOf(PasswordOptionsActivity.class);
        click(rotate(), R.id.passOption_Label);
        nextOf(LabelActivity.class);
        LabelActivity label = (LabelActivity) rotate();
        setText(label, R.id.labelEditText, "Backup");
        click(label, R.id.label_OK_Button);
        ((ViewGroup) passwords.getChildAt(1)).getChildAt(6).performClick();
        click(nextOf(PasswordOptionsActivity.class), R.id.passOption_Generate);
        nextOf(PasswordGeneratorActivity.class);
        // The looper runs for 700 ms before the generated text is read, and the same wait is used
        // in the other generator tests.
        idle(700);
        PasswordGeneratorActivity generator = (PasswordGeneratorActivity) rotate();
        String generated = textOf(generator, R.id.generatedPassword);
        click(generator, R.id.useGeneratedPassword);
        assertEquals(generated, field(passwords, 1).getText().toString());

        save(editor);
        assertEquals(1, EntryStore.entries.size());
        assertEquals("Backup", EntryStore.entries.get(0).secondaryFields.get(1).key);
        assertEquals(generated, EntryStore.entries.get(0).secondaryFields.get(1).value);
    }

    @Test
    public void labelsAreSetFromTheLabelScreenAndThePasswordOptions() {
        NewPasswordActivity editor = newEntry(firstRun(PIN));
        setText(editor, R.id.newPassTitle, "Forum");
        ViewGroup texts = editor.findViewById(R.id.newPassTextLayout);
        field(texts, 0).setText("nick");
        ((ViewGroup) texts.getChildAt(0)).getChildAt(3).performClick();
        LabelActivity label = nextOf(LabelActivity.class);
        setText(label, R.id.labelEditText, "User");
        click(label, R.id.label_OK_Button);
        ((ViewGroup) texts.getChildAt(0)).getChildAt(3).performClick();
        label = nextOf(LabelActivity.class);
        assertEquals("User", textOf(label, R.id.labelEditText));
        setText(label, R.id.labelEditText, "Other");
        click(label, R.id.warning_Understand);

        ViewGroup passwords = editor.findViewById(R.id.newPassPasswordLayout);
        ((ViewGroup) passwords.getChildAt(0)).getChildAt(6).performClick();
        PasswordOptionsActivity options = nextOf(PasswordOptionsActivity.class);
        // A password field with no label yet shows add_label in the options screen.
        assertEquals(app.getString(R.string.add_label), textOf(options, R.id.passOptionLabelText));
        click(options, R.id.passOption_Label);
        label = nextOf(LabelActivity.class);
        setText(label, R.id.labelEditText, "PIN code");
        click(label, R.id.label_OK_Button);
        ((ViewGroup) passwords.getChildAt(0)).getChildAt(6).performClick();
        options = nextOf(PasswordOptionsActivity.class);
        click(options, R.id.passOption_Generate);
        PasswordGeneratorActivity generator = nextOf(PasswordGeneratorActivity.class);
        idle(700);
        String generated = textOf(generator, R.id.generatedPassword);
        // With the default settings the generated password is eight characters long.
        assertEquals(8, generated.length());
        click(generator, R.id.useGeneratedPassword);
        assertEquals(generated, field(passwords, 0).getText().toString());

        MainActivity main = save(editor);
        idle(1500);
        EntryStore.PasswordEntry entry = EntryStore.entries.get(0);
        assertEquals("User", entry.primaryFields.get(0).key);
        assertEquals("PIN code", entry.secondaryFields.get(0).key);
        assertEquals(generated, entry.secondaryFields.get(0).value);
        rowOf(main.getAllFragment().spawnView, "Forum").findViewById(R.id.clickable_layout).performClick();
        idle(500);
        // Tapping the row expands it, and the custom label "User" then appears on the main screen.
        assertTrue(showsText(main, "User"));
    }

    @Test
    public void theGeneratorDrawsFromTheTickedClassesRemembersThemAndMakesAnEntry() throws Exception {
        // Backing out of the seeded Mail editor leaves one stored entry in group 2, which sits
        // before the new one at index 0.
        editSeededMail(2).onBackPressed();
        MainActivity main = nextOf(MainActivity.class);
        drawer(main, R.id.nav_generate);
        PasswordGeneratorActivity generator = nextOf(PasswordGeneratorActivity.class);
        idle(700);
        // By default the generator uses letters of both cases and digits, eight characters long.
        assertTrue(textOf(generator, R.id.generatedPassword).matches("[A-Za-z0-9]{8}"));
        for (int id : new int[]{R.id.charsCheckbox, R.id.charsCapsCheckbox, R.id.numCheckbox}) {
            ((CheckBox) generator.findViewById(id)).setChecked(false);
        }
        click(generator, R.id.generateButton);
        // With no character class ticked, nothing is generated and the cannot_generate message is
        // shown.
        assertTrue(showsText(generator, app.getString(R.string.cannot_generate)));
        ((CheckBox) generator.findViewById(R.id.numCheckbox)).setChecked(true);
        ((SeekBar) generator.findViewById(R.id.seekBar3)).setProgress(28);
        // A seek bar progress of 28 is shown as length 32, so the length is the progress plus 4.
        assertEquals(app.getString(R.string.length) + ": 32", textOf(generator, R.id.generateLengthCount));
        click(generator, R.id.generateButton);
        String generated = textOf(generator, R.id.generatedPassword);
        assertTrue(generated.matches("[0-9]{32}"));
        // floatingActionButton2 copies the generated password to the clipboard.
        click(generator, R.id.floatingActionButton2);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(generated, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Using the generated password outside the editor opens a new entry with it already in the
        // first password field.
        click(generator, R.id.useGeneratedPassword);
        NewPasswordActivity editor = nextOf(NewPasswordActivity.class);
        idle(300);
        assertEquals(generated, field(editor.findViewById(R.id.newPassPasswordLayout), 0).getText().toString());
        setText(editor, R.id.newPassTitle, "Router");
        main = save(editor);
        assertEquals("Router", EntryStore.entries.get(1).name);
        assertEquals(generated, EntryStore.entries.get(1).secondaryFields.get(0).value);
        // Unlike the seeded Mail in group 2, the entry made from the generator is saved with group
        // -1.
        assertEquals(-1, EntryStore.entries.get(1).groupId);

        drawer(main, R.id.nav_generate);
        generator = nextOf(PasswordGeneratorActivity.class);
        // The ticked classes and the seek bar position are restored when the generator opens
        // again.
        assertFalse(((CheckBox) generator.findViewById(R.id.charsCheckbox)).isChecked());
        assertTrue(((CheckBox) generator.findViewById(R.id.numCheckbox)).isChecked());
        assertEquals(28, ((SeekBar) generator.findViewById(R.id.seekBar3)).getProgress());
    }
}
