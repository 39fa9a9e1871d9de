/*
 * Tests the entry codec and store helpers directly. It covers password-based text encryption and
 * its failure modes, padding an entry to fixed field counts with the placeholder, the ordering of
 * the entries query, and an asynchronous load finishing on an empty database. The load test
 * advances the main looper by hand while it waits for the store's loaded flag.
 */
package mm.mobile.passkeeper.dataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryCodecTest {

    @Test
    public void textDecryptsWithItsPasswordOnly() {
        String sealed = EntryCodec.encrypt("1234", "1234");
        // The sealed form must differ from the plain text even when the text and the password are
        // the same.
        assertNotEquals("1234", sealed);
        assertEquals("1234", EntryCodec.decrypt(sealed, "1234"));
        try {
            // A wrong password fails with a RuntimeException rather than returning some other
            // text.
            EntryCodec.decrypt(sealed, "9999");
            fail("a wrong password must not decrypt");
        } catch (RuntimeException expected) {
            // BadPaddingException inside
        }
        try {
            // Input that splits on "]" into only two parts is rejected as a format error.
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
        // A blank field counts as empty and is replaced by the placeholder in both key and value,
        // while the filled Login field keeps its value.
        texts.add(new EntryStore.PasswordEntry.EntryField("", ""));
        // The null extra and the empty secondary list are filled too, giving five primary slots,
        // three secondary slots and a placeholder extra. Group id 2 and modified 7 pass through
        // unchanged.
        EntryStore.PasswordEntry padded = EntryCodec.padEntryFields(new EntryStore.PasswordEntry(null, "Mail", true,
                texts, new ArrayList<EntryStore.PasswordEntry.EntryField>(), null, 2, 7));
        assertEquals(5, padded.primaryFields.size());
        assertEquals(3, padded.secondaryFields.size());
        assertEquals("me", padded.primaryFields.get(0).value);
        assertEquals("---empty---", padded.primaryFields.get(1).key);
        assertEquals("---empty---", padded.primaryFields.get(1).value);
        assertEquals("---empty---", padded.extra);
        assertEquals(2, padded.groupId);
        assertEquals(7, padded.modified);
    }

    @Test
    public void aDescendingQueryListsTheGreatestTitleFirst() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "order").getWritableDatabase();
        for (String title : new String[]{"a", "c", "b"}) {
            ContentValues values = new ContentValues();
            // Only the title column is set, and rows go in as a, c, b, so the result order cannot
            // come from insertion order.
            values.put("_YUIlJRwlqA23tMy6", title);
            db.insert("myPasswordsTable", null, values);
        }
        // With false the cursor starts at the greatest title, c, read from column index 1.
        Cursor cursor = EntryCodec.queryEntries(db, false);
        cursor.moveToFirst();
        assertEquals("c", cursor.getString(1));
        cursor.close();
        db.close();
    }

    @Test
    public void loadingBeforeAnyCipherHeaderIsStoredStillFinishes() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        PasswordHolder.setPassword("1234".toCharArray());
        EntryStore.load(app);
        // Polls up to 50 times, each time sleeping 20 ms and advancing the main looper by 100 ms,
        // about one second of real time in all. A load that never finishes therefore fails the
        // assertion instead of hanging.
        for (int i = 0; i < 50 && !EntryStore.loaded; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(EntryStore.loaded);
        assertEquals(0, EntryStore.entries.size());
    }
}
