package mm.mobile.passkeeper.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.dataBase.EntryStore.PasswordEntry;
import mm.mobile.passkeeper.util.UiUtils;

/**
 * Launch a task to save backup database to local application directory,
 * And import password entries from it.
 */

public final class ImportTask extends BackupOperation implements Runnable {
    public ImportTask(Context context, Uri uri, char[] password) {
        super(context, uri, password);
    }

    /**
     * Import an entry into current database.
     */
    private void importRow(SQLiteDatabase db, Cursor cursor){
        // Column 1 holds three Base64 parts separated by "]": the encrypted title first, then the
        // key's salt, then the IV.
        String titleBundle = cursor.getString(1);
        String[] splits = titleBundle.split("]");

        // Get the salt and IV from {@param cursor}
        String iv64, salt64;
        iv64 = splits[2];
        salt64 = splits[1];

        // Each row carries its own salt and IV. The decryption key is rebuilt from the row's salt
        // and the password given to this task.
        byte[] iv = EntryCodec.decodeBase64(iv64);

        // Get the decryption key
        SecretKey key = EntryCodec.deriveKeyPbkdf2(EntryCodec.decodeBase64(salt64), String.valueOf(password), true);

        // Decrypt the title
        String encryptedTitle = cursor.getString(1).split("]")[0];
        byte[] encryptedData = EntryCodec.decodeBase64(encryptedTitle);
        final String title = EntryCodec.decryptBytes(encryptedData, key, iv);


        // One progress step per row, reported before the row's fields are decoded.
        advanceProgress("Importing: " + title, 1);

        int id = cursor.getInt(0);
        Boolean fav = cursor.getInt(4) > 0;
        List<PasswordEntry.EntryField> textFields = new ArrayList<>(),
                passwordFields = new ArrayList<>();

        // Get the note part and decrypt.
        String decryptedNote = EntryCodec.decryptBytes(EntryCodec.decodeBase64(cursor.getString(21)),
                key, iv);
        // Both null and the placeholder "---empty---" become an empty note.
        String note = decryptedNote != null && !decryptedNote.isEmpty() && !decryptedNote.contentEquals("---empty---")
                ? decryptedNote : "";

        // Load text fields
        for (int i = 0; i < 5; i ++ ){
            // Text slots are five value/key pairs: values at positions 5–9, keys at 10–14.
            String keyString = cursor.getString(i + 10);
            String valueString = cursor.getString(i + 5);

            String fieldKey =
                    EntryCodec.decryptBytes(EntryCodec.decodeBase64(keyString), key, iv);

            String fieldValue =
                    EntryCodec.decryptBytes(EntryCodec.decodeBase64(valueString), key, iv);

            // A slot is kept only if its value is real text rather than the placeholder and its
            // key is non-empty.
            if (fieldValue != null && !fieldValue.isEmpty() && !fieldValue.contentEquals("---empty---") && fieldKey != null && !fieldKey.isEmpty())
                textFields.add(new PasswordEntry.EntryField(fieldKey, fieldValue));

        }

        // Load password fields
        for (int i = 0; i < 3; i ++ ){
            // Password slots are three pairs: values at 15–17, keys at 18–20.
            String keyString = cursor.getString(i + 18);
            String valueString = cursor.getString(i + 15);

            String fieldKey =
                    EntryCodec.decryptBytes(EntryCodec.decodeBase64(keyString), key, iv);

            String fieldValue =
                    EntryCodec.decryptBytes(EntryCodec.decodeBase64(valueString), key, iv);

            if (fieldValue != null && !fieldValue.isEmpty() && !fieldValue.contentEquals("---empty---") && fieldKey != null && !fieldKey.isEmpty())
                passwordFields.add(new PasswordEntry.EntryField(fieldKey, fieldValue));
        }


        long dateModified = cursor.getLong(2);
        // Column 24 holds the group id as text; text that cannot be parsed gives 0.
        long groupId = UiUtils.parseLongOrZero(cursor.getString(24));

        PasswordEntry entry =
                new PasswordEntry(title, id, fav, textFields, passwordFields, note, groupId, dateModified);
        entry = EntryCodec.padEntryFields(entry);
        entry.context = context;
        // Any type text other than exactly "ENTRY_TYPE_NOTE" is imported as a password.
        entry.type = cursor.getString(23).contentEquals("ENTRY_TYPE_NOTE") ? EntryType.ENTRY_TYPE_NOTE : EntryType.ENTRY_TYPE_PASSWORD;

        // The rebuilt entry goes through EntryCodec.encryptForStorage with the current master
        // password, not the backup password, before it is inserted.
        PasswordEntry encryptedEntry =
                EntryCodec.encryptForStorage(entry, PasswordHolder.getPassword());

        ContentValues values = EntryCodec.toContentValues(encryptedEntry, false);
        db.insert("myPasswordsTable", null, values);
    }

    /**
     * Finished copying to local directory, proceed to import entries...
     */
    private void startImport(final BackupRestoreTask task){
        pause();

        // Count 5 gives a total of 7; the call below credits 2 of those steps at once.
        total = task.count + 2;
        advanceProgress("Importing...", 2);
        importFromBackup();
    }

    /**
     * Copy bytes from {@param source} to {@param target}.
     */
    private boolean copyFile(FileInputStream source, FileOutputStream target){

        FileChannel inChannel = source.getChannel();
        FileChannel outChannel = target.getChannel();

        long size = 0;

        // copy file contents from source to target
        try {
            size = inChannel.size();
            inChannel.transferTo(0, size, outChannel);
        } catch (Exception e){
            e.printStackTrace();
            showCopyError();
            return false;
        } finally {
            try {
                source.close();
                target.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Copy bytes from {@link #backupUri} to local application directory.
     */
    private void copyBackupFile(){
        // Copied to the same name that openBackupDatabase opens and that run clears first.
        File dbFile = new File(context.getDatabasePath("myPasswordsBackup"), "");

        FileOutputStream out = null;
        FileInputStream in = null;
        // The cast is needed because copyFile works through FileChannel, obtained with getChannel.
        try {
            in = (FileInputStream) context.getContentResolver().openInputStream(backupUri);
            out = new FileOutputStream(dbFile);

        } catch (FileNotFoundException e){
            e.printStackTrace();
        }

        if (in != null && out != null){
            if (!copyFile(in, out)) return;
        } else {
            showCopyError();
            return;
        }

        // Prepare for importing
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                prepareImport();
            }
        });
    }

    /**
     * Confirm database structure and ensure it's OK to begin import.
     */
    private void prepareImport(){
        pause();
        reportStatus("Preparing...");
        pause();
        // BackupRestoreTask runs on its own thread; startImport and every later step run on
        // whatever thread it calls the callback from.
        final BackupRestoreTask task = new BackupRestoreTask(this.context, password);
        task.setCallback(new ResultCallback() {

                             @Override
                             public void onResult(boolean result) {
                                 if (result) {
                                     startImport(task);
                                 } else {
                                     showWrongFileError();
                                 }
                             }
                         }
        );

        new Thread(task).start();
    }

    /**
     * Perform importing from {@link #backupUri}.
     */
    private void importFromBackup(){

        // openCurrentDatabase deletes "myPasswords" first, so an import replaces all local rows
        // instead of merging with them.
        SQLiteDatabase db = this.openCurrentDatabase();
        SQLiteDatabase db2 = this.openBackupDatabase();

        // Get data for local database
        Cursor cursor = EntryCodec.queryEntries(db2, false);

        // Import all items in {@param cursor}. A row that cannot be read fails the import.
        try {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                importRow(db, cursor);
                cursor.moveToNext();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            db.close();
            db2.close();
            cursor.close();
            showWrongFileError();
            return;
        }

        db.close();
        db2.close();
        cursor.close();

        advanceProgress("Done.", 1);

        pause();

        onSuccess();
    }

    /**
     * Open local application db.
     */
    private SQLiteDatabase openCurrentDatabase() {
        // Delete the current db
        this.context.deleteDatabase("myPasswords");

        DatabaseHelper databaseHelper =
                new DatabaseHelper(this.context, "myPasswords");
        return databaseHelper.getReadableDatabase();
    }

    /**
     * Open local application backupDatabase.
     */
    private SQLiteDatabase openBackupDatabase() {
        DatabaseHelper databaseHelper =
                new DatabaseHelper(this.context, "myPasswordsBackup");

        return databaseHelper.getReadableDatabase();
    }

    /**
     * Report failure; notify the user by Toast.
     */
    private void showWrongFileError(){
        onFailure();

        // Toasts are posted to mainHandler because they must be created on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,
                        context.getString(R.string.wrong_file), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Report failure; notify the user by Toast.
     */
    private void showCopyError(){
        onFailure();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,
                        context.getString(R.string.cannot_copy), Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void run() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStarted();
                reportStatus("Checking database...");
            }
        });

        // Clean up pre-existing local database if there is one
        this.deleteBackupDatabase();

        // Runs after the old copy is deleted, so the file under that name comes only from
        // backupUri.
        copyBackupFile();

    }
}
