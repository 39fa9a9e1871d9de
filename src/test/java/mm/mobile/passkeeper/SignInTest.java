/*
 * Drives the sign-in screen end to end through the AppTestBase helpers: choosing a PIN on first
 * run, unlocking with the keypad, and the auto-login checkbox that unlocks as soon as the digits
 * are typed. Each test starts a LoginActivity and acts on its views. It then uses next() or
 * openedMain() to see whether another screen was started. resetProcess() separates the setup phase
 * from the launch being checked.
 */
package mm.mobile.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

import mm.mobile.passkeeper.dataBase.EntryCodec;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.util.UiUtils;

public class SignInTest extends AppTestBase {

    @Test
    public void firstRunStoresThePinShowsTheTutorialAndOpensTheMainScreen() {
        LoginActivity login = launch();
        idle(300);
        // A two-digit PIN is refused with an error on the first field.
        setText(login, R.id.firstPass, "12");
        click(login, R.id.setPasswordButton);
        assertNotNull(((EditText) login.findViewById(R.id.firstPass)).getError());
        setText(login, R.id.firstPass, PIN);
        // A second entry that differs from the first is refused with an error on the second field,
        // and no screen is started.
        setText(login, R.id.secondPass, "4321");
        click(login, R.id.setPasswordButton);
        assertNotNull(((EditText) login.findViewById(R.id.secondPass)).getError());
        assertNull(next());

        MainActivity main = firstRun(PIN);
        // The stored PIN is encrypted with itself, so decrypting it with the PIN must give the PIN
        // back.
        assertEquals(PIN, EntryCodec.decrypt(UiUtils.getPreferences(app).getString("`b$TW?GN?xM?E.Pq", null), PIN));
        // After first run this stored value holds exactly two parts separated by "]".
        assertEquals(2, UiUtils.getPreferences(app).getString("`b$TW?AN?xC4E.Pq", "").split("]").length);
        assertNotNull(main.viewPager);
        assertTrue(EntryStore.entries.isEmpty());
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The fingerprint settings item stays hidden after first run.
        assertFalse(nav.getMenu().findItem(R.id.fingerprint_settings).isVisible());
    }

    @Test
    public void keypadUnlocksWithTheRightPinAndRefusesAWrongOne() throws Exception {
        firstRun(PIN);
        seedEntry("Mail", "me@mail.com", "secret", "personal");
        resetProcess();

        LoginActivity login = launch();
        idle(300);
        // Typing 9990, erasing one digit and typing 9 shows 9999, which checks that backspace
        // removes only the last digit.
        typePin(login, "9990");
        click(login, R.id.backspace);
        typePin(login, "9");
        assertEquals("9999", textOf(login, R.id.textPassword));
        click(login, R.id.enterDialogButton);
        // A wrong PIN clears the field, shows the wrong-password text and opens nothing.
        assertEquals("", textOf(login, R.id.textPassword));
        assertTrue(showsText(login, login.getString(R.string.wrong_password)));
        assertNull(next());

        typePin(login, PIN);
        click(login, R.id.enterDialogButton);
        idle(200);
        openedMain();
        // After unlocking, the seeded entry is loaded: its first primary field holds the login,
        // its first secondary field the password, and extra the last seedEntry argument.
        assertEquals("Mail", EntryStore.entries.get(0).name);
        assertEquals("me@mail.com", EntryStore.entries.get(0).primaryFields.get(0).value);
        assertEquals("secret", EntryStore.entries.get(0).secondaryFields.get(0).value);
        assertEquals("personal", EntryStore.entries.get(0).extra);
    }

    @Test
    public void autoLoginUnlocksOnTheDigitsAloneAndIsRemembered() throws Exception {
        firstRun(PIN);
        resetProcess();
        LoginActivity login = launch();
        idle(300);
        CheckBox box = login.findViewById(R.id.autoLogIn);
        // Auto-login is on by default. Clicking turns it off, so typing the four digits alone
        // opens nothing and the off state is stored as false.
        assertTrue(box.isChecked());
        box.performClick();
        typePin(login, PIN);
        assertNull(next());
        assertFalse(UiUtils.getPreferences(app).getBoolean("`b$Tc?GN%xM?E.Po", true));

        resetProcess();
        login = launch();
        idle(300);
        box = login.findViewById(R.id.autoLogIn);
        // The unchecked state is restored after a restart. Checking the box again makes the typed
        // PIN unlock without pressing enter.
        assertFalse(box.isChecked());
        box.performClick();
        typePin(login, PIN);
        idle(200);
        assertNotNull(openedMain());
    }
}
