/*
 * Re-encrypts every in-memory password entry and note with the given password into a separate
 * backup database, then puts that database in place of the live one. The order is fixed: the
 * backup is fully written first, and only then is the live database deleted. The live file is then
 * refilled by a byte copy of the backup, after which the backup is removed. run does the whole
 * sequence on the calling thread and reports the outcome through the ResultCallback.
 */
package mm.mobile.passkeeper.dataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import mm.mobile.passkeeper.dataBase.EntryStore.PasswordEntry;
import mm.mobile.passkeeper.util.UiUtils;

/*
 * This backs up the passwords to a temporary database
 * Will overwrite the current database if it finishes
 */
public final class BackupRunner implements Runnable {
    private Context context;
    private char[] password;
    private ResultCallback callback;

    public BackupRunner(Context context, char[] password) {
        this.context = context;
        this.password = password;
    }

    private void writePasswords(SQLiteDatabase database) {
        for (int i = 0, n = EntryStore.entries.size(); i < n; i++) {
            // padEntryFields builds new field objects, so the in-place encryption below changes
            // only this copy, not the entry held in EntryStore.
            PasswordEntry entry = EntryCodec.padEntryFields(EntryStore.entries.get(i));
            // padEntryFields returns an entry with no context, and encryptForStorage reads its
            // preferences through entry.context.
            entry.context = context;
            entry.type = EntryType.ENTRY_TYPE_PASSWORD;

            // toContentValues is called with false, so each row keeps the entry's own modified
            // time.
            database.insert("myPasswordsTable", null,
                    EntryCodec.toContentValues(EntryCodec.encryptForStorage(entry, password), false));
        }
    }

    private void writeEntries(SQLiteDatabase database, boolean pinned) {
        final int n = pinned ? EntryStore.pinnedNotes.size() : EntryStore.unpinnedNotes.size();
        // Same lists and ordering as the store; pinned picks the pinned notes, otherwise the rest.
        List<mm.mobile.passkeeper.dataBase.PasswordEntry> source = pinned ? EntryStore.pinnedNotes : EntryStore.unpinnedNotes;
        for (int i = 0; i < n; i++) {
            // Notes are converted with UiUtils.toNoteDetails and then padded like password
            // entries; the only difference is the type they are stored with.
            PasswordEntry entry = EntryCodec.padEntryFields(UiUtils.toNoteDetails(source.get(i)));

            entry.context = context;
            entry.type = EntryType.ENTRY_TYPE_NOTE;
            database.insert("myPasswordsTable", null,
                    EntryCodec.toContentValues(EntryCodec.encryptForStorage(entry, password), false));

        }
    }

    private boolean runBackup() {
        // If writing fails, the live database has not been touched yet, so the method returns
        // before any deletion.
        if (!writeBackupDatabase())
            return false;
        deletePasswordDatabase();

        // A failed copy is reported, so the caller keeps the old password.
        return replaceWithBackup();
    }

    private boolean writeBackupDatabase() {
        DatabaseHelper helper = new DatabaseHelper(context, "myPasswordsBackup");
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            writePasswords(database);
            writeEntries(database, false);
            writeEntries(database, true);
        } catch (Exception ex) {
            // Any failure while inserting closes the database and reports false; rows already
            // inserted stay in the backup file.
            ex.printStackTrace();
            database.close();
            return false;
        }
        database.close();
        return true;
    }

    private boolean replaceWithBackup() {
        File backupDatabase = new File(context.getDatabasePath("myPasswordsBackup"), "");
        File passwordsDatabase = new File(context.getDatabasePath("myPasswords"), "");
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(backupDatabase);
            outputStream = new FileOutputStream(passwordsDatabase);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        FileChannel input = inputStream.getChannel();
        FileChannel output = outputStream.getChannel();

        try {
            // Copies the whole backup file, from offset 0 for its full size, into the emptied
            // passwords file.
            input.transferTo(0, input.size(), output);
        } catch (Exception ex) {
            // This runs on the backup thread, so the toast is shown from the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Error when copying file", Toast.LENGTH_LONG).show();
                }
            });
            return false;
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The backup is removed only after a successful copy; on the failure paths above it stays
        // on disk.
        deleteBackupDatabase();
        return true;
    }

    private void deleteBackupDatabase() {
        if (context.getDatabasePath("myPasswordsBackup").exists()) {
            context.deleteDatabase("myPasswordsBackup");
        }
    }

    private void deletePasswordDatabase() {
        if (context.getDatabasePath("myPasswords").exists()) {
            context.deleteDatabase("myPasswords");
        }
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Without a callback nothing runs at all, so setCallback must be called before the runner
        // is started.
        if (callback != null)
            callback.onResult(runBackup());
    }
}
