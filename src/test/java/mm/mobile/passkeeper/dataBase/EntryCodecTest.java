package mm.mobile.passkeeper.dataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryCodecTest {

    @Test
    public void textDecryptsWithItsPasswordOnly() {
        String sealed = EntryCodec.encrypt("1234", "1234");
        assertNotEquals("1234", sealed);
        assertEquals("1234", EntryCodec.decrypt(sealed, "1234"));
        try {
            EntryCodec.decrypt(sealed, "9999");
            fail("a wrong password must not decrypt");
        } catch (RuntimeException expected) {
            // BadPaddingException inside
        }
        try {
            EntryCodec.decrypt("no]parts", "1234");
            fail("two parts are not a sealed text");
        } catch (IllegalArgumentException expected) {
            // wrong format
        }
    }

    @Test
    public void padEntryFieldsFillsFiveTextAndThreePasswordSlotsWithThePlaceholder() {
        List<EntryStore.PasswordEntry.EntryField> texts = new ArrayList<>();
        texts.add(new EntryStore.PasswordEntry.EntryField("Login", "me"));
        texts.add(new EntryStore.PasswordEntry.EntryField("", ""));
        EntryStore.PasswordEntry padded = EntryCodec.padEntryFields(new EntryStore.PasswordEntry(null, "Mail", true,
                texts, new ArrayList<EntryStore.PasswordEntry.EntryField>(), null, 2, 7));
        assertEquals(5, padded.primaryFields.size());
        assertEquals(3, padded.secondaryFields.size());
        assertEquals("me", padded.primaryFields.get(0).value);
        assertEquals("---empty---", padded.primaryFields.get(1).key);
        assertEquals("---empty---", padded.primaryFields.get(1).value);
        assertEquals("---empty---", padded.extra);
        assertEquals(2, padded.created);
        assertEquals(7, padded.modified);
    }
}
