package mm.mobile.passkeeper.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import mm.mobile.passkeeper.RecentItems;
import mm.mobile.passkeeper.dataBase.EntryStore.PasswordEntry;

/**
 * As it it a time-consuming task, running in a separated
 * thread is necessary. Encrypt and save a password entry to database,
 * record it in recent items, and pass the result to
 * {@link ResultCallback#onResult(boolean)}.
 */
public final class EntryInsertTask extends EntryHolder implements Runnable
{

    public EntryInsertTask(Context context, PasswordEntry entry) {
        super(context, entry);
    }

    private boolean insertEntry(){

        ContentValues values;

        DatabaseHelper databaseHelper =
                new DatabaseHelper(context, "myPasswords");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        PasswordEntry encryptedEntry =
                EntryCodec.encryptForStorage(entry, PasswordHolder.getPassword());

        values = EntryCodec.toContentValues(encryptedEntry, true);
        db.insert("myPasswordsTable", null, values);

        // Recent items are keyed by the "_MYYi2GGIPHSL36Jz" value of the row just built, read from
        // values rather than from the database.
        RecentItems.recordRecent(context, values.getAsLong("_MYYi2GGIPHSL36Jz"));

        db.close();

        return true;
    }


    @Override
    public void run() {
        // callback must be set before run, because it is called without a null check.
        callback.onResult(insertEntry());
    }
}
