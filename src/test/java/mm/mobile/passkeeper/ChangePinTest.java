/*
 * Tests the PIN change from start to finish. One test changes the PIN, simulates a new process,
 * and checks that only the new PIN unlocks and that the entries decrypt. The other blocks the
 * database so the rewrite fails, and checks that the old verifier survives.
 */
package mm.mobile.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import mm.mobile.passkeeper.dataBase.EntryCodec;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.util.UiUtils;

public class ChangePinTest extends AppTestBase {

    @Test
    public void theEntriesOpenWithTheNewPinAndTheOldOneIsRefused() throws Exception {
        firstRun(PIN);
        seedEntry("Mail", "me@mail.com", "secret", "---empty---");
        // The boolean preference is set to true before the change, so the later false can only
        // come from finishChange.
        UiUtils.getEditor(app).putBoolean("`b$TD?GO?xM?E.Pq", true).apply();
        resetProcess();
        MainActivity main = unlock(PIN);
        drawer(main, R.id.change_password);
        ChangePasswordActivity change = nextOf(ChangePasswordActivity.class);
        // The two fields differ in their last digit, so the first tap must stop with an error on
        // the second field.
        setText(change, R.id.firstPass, "246810");
        setText(change, R.id.secondPass, "246811");
        click(change, R.id.setPasswordButton);
        assertNotNull(((EditText) change.findViewById(R.id.secondPass)).getError());
        setText(change, R.id.secondPass, "246810");
        click(change, R.id.setPasswordButton);
        // The activity finishes only after the runner's callback reaches finishChange, so once
        // this wait ends the preferences have been written.
        waitUntil(change::isFinishing);
        assertFalse(UiUtils.getPreferences(app).getBoolean("`b$TD?GO?xM?E.Pq", true));
        openedMain();
        assertEquals("secret", EntryStore.entries.get(0).secondaryFields.get(0).value);

        resetProcess();
        LoginActivity login = launch();
        idle(300);
        typePin(login, PIN);
        // After the old PIN is typed and enter is tapped, no screen may start, which shows the old
        // PIN is refused.
        click(login, R.id.enterDialogButton);
        assertNull(next());
        typePin(login, "246810");
        idle(200);
        openedMain();
        assertEquals("Mail", EntryStore.entries.get(0).name);
        assertEquals("me@mail.com", EntryStore.entries.get(0).primaryFields.get(0).value);
        assertEquals("secret", EntryStore.entries.get(0).secondaryFields.get(0).value);
    }

    @Test
    public void aVaultThatCannotBeRewrittenKeepsTheOldPin() throws Exception {
        MainActivity main = firstRun(PIN);
        // The database file is replaced by a directory of the same name that is not empty, so the
        // runner cannot reopen it and reports failure.
        app.deleteDatabase("myPasswords");
        File blocked = app.getDatabasePath("myPasswords");
        blocked.mkdirs();
        new File(blocked, "in-use").createNewFile();
        drawer(main, R.id.change_password);
        ChangePasswordActivity change = nextOf(ChangePasswordActivity.class);
        setText(change, R.id.firstPass, "246810");
        setText(change, R.id.secondPass, "246810");
        click(change, R.id.setPasswordButton);
        waitUntil(change::isFinishing);
        assertEquals(app.getString(R.string.password_not_changed), ShadowToast.getTextOfLatestToast());
        // The stored verifier still decrypts with the old PIN, so nothing was written when the
        // change failed.
        assertEquals(PIN, EntryCodec.decrypt(UiUtils.getPreferences(app).getString("`b$TW?GN?xM?E.Pq", null), PIN));
    }
}
