/*
 * Checks that the static PasswordStore, cleared first, ignores positions past its end and that
 * updatePassword keeps the current label or text when given null for it.
 */
package mm.mobile.passkeeper.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PasswordStoreTest {

    @Test
    public void aPositionPastTheEndIsIgnoredAndNullKeepsTheOldValue() {
        PasswordStore.clear();
        PasswordStore.addPassword();
        PasswordStore.updatePassword(0, "label", "text");
        // Position 1 does not exist, so this update and the removal below neither add nor drop an
        // entry, leaving the count at 1.
        PasswordStore.updatePassword(1, "other", "other");
        PasswordStore.removePassword(1);
        assertNull(PasswordStore.getPassword(1));
        PasswordStore.updatePassword(0, null, "new");
        assertEquals("label", PasswordStore.getPassword(0).label);
        PasswordStore.updatePassword(0, "", null);
        assertEquals("", PasswordStore.getPassword(0).label);
        assertEquals("new", PasswordStore.getPassword(0).text);
        assertEquals(1, PasswordStore.getPasswordCount());
    }
}
