package mm.mobile.passkeeper.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import mm.mobile.passkeeper.util.UiUtils;

/**
 * As it it a time-consuming task, running in a separated
 * thread is necessary. Encrypt and save a note to database,
 * and pass the result to {@link ResultCallback#onResult(boolean)}.
 */

public final class NoteSaveTask extends EntryHolder implements Runnable
{

    public NoteSaveTask(Context context, PasswordEntry entry) {
        // The note is converted to EntryStore.PasswordEntry here, so insertNote works on that form.
        super(context, UiUtils.toNoteDetails(entry));
    }

    private boolean insertNote(){

        DatabaseHelper databaseHelper =
                new DatabaseHelper(context, "myPasswords");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        entry.context = context;

        EntryStore.PasswordEntry encryptedEntry =
                EntryCodec.encryptForStorage(entry, PasswordHolder.getPassword());

        // A null result means nothing is inserted and the callback receives false.
        if (encryptedEntry == null) {db.close(); return false;}

        // The type is set after encryptForStorage, so the stored row is always a note.
        encryptedEntry.type = EntryType.ENTRY_TYPE_NOTE;

        ContentValues values = EntryCodec.toContentValues(encryptedEntry, true);
        db.insert("myPasswordsTable", null, values);

        db.close();

        return true;
    }


    @Override
    public void run() {
        // callback must be set before run, because it is called without a null check.
        callback.onResult(insertNote());
    }
}
