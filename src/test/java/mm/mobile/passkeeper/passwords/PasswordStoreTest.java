package mm.mobile.passkeeper.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PasswordStoreTest {

    @Test
    public void aPositionPastTheEndIsIgnoredAndNullKeepsTheOldValue() {
        PasswordStore.clear();
        PasswordStore.addHistory();
        PasswordStore.updateHistory(0, "label", "text");
        PasswordStore.updateHistory(1, "other", "other");
        PasswordStore.removeHistory(1);
        assertNull(PasswordStore.getHistory(1));
        PasswordStore.updateHistory(0, null, "new");
        assertEquals("label", PasswordStore.getHistory(0).label);
        PasswordStore.updateHistory(0, "", null);
        assertEquals("", PasswordStore.getHistory(0).label);
        assertEquals("new", PasswordStore.getHistory(0).text);
        assertEquals(1, PasswordStore.getHistoryCount());
    }
}
