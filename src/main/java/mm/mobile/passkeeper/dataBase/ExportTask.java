package mm.mobile.passkeeper.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import mm.mobile.passkeeper.dataBase.EntryStore.PasswordEntry;
import mm.mobile.passkeeper.util.UiUtils;

/**
 * Export all passwords / notes to a backup database and copy it to the chosen file.
 */

public final class ExportTask extends BackupOperation implements Runnable {

    private final int mode = 1;

    public ExportTask(Context context, Uri saveUri, char[] password){
        super(context, saveUri, password);
    }

    /**
     * Write {@link EntryStore#entries} to database.
     * Each time an entry is encrypted and written to pending passwords,
     * report it's progress to the {@link ProgressListener}.
     *
     * If the task is cancelled, stops the IO operation
     */
    private void writePasswords(SQLiteDatabase db){
        PasswordEntry entry;
        // Bound is ProgressCounts.entries, which countEntries sets to EntryStore.entries.size();
        // the loop indexes that list with it, so the two must stay in step.
        for (int i = 0 ; i < ProgressCounts.entries ; i++){

            // Check for cancellation
            if (cancelled) {
                onCancel();
                break;
            }

            entry = EntryCodec.padEntryFields(EntryStore.entries.get(i));

            // Every row from EntryStore.entries is stored with the password type, whatever type it
            // held before.
            entry.type = EntryType.ENTRY_TYPE_PASSWORD;

            writeEntry(db, entry, EntryStore.entries.get(i).name);

            pause();
        }
    }

    /**
     * Write {@param entry} to database.
     *
     * Each time an entry is encrypted and written,
     * report it's progress to the {@link ProgressListener}.
     */
    private void writeEntry(SQLiteDatabase db, PasswordEntry entry, String title){
        // Progress advances before the row is encrypted and inserted, so the status shows the
        // title being written.
        advanceProgress(title, 1);

        // Rows are encrypted with the password given to this task, not with the one in
        // PasswordHolder.
        ContentValues cv = EntryCodec.toContentValues(EntryCodec.encryptEntry(entry, password), false);
        db.insert("myPasswordsTable", null, cv);
    }

    /**
     * Read the backup database from local application directory
     * and write the bytes to {@link #backupUri}.
     */
    private boolean copyToFile(FileInputStream in){
        Log.d("SAVE", "Saving to: " + backupUri);
        // Mode "rwt" truncates the target, so a backup shorter than the file's old contents leaves
        // no stale trailing bytes.
        try {

            // Open the file's file descriptor
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(backupUri, "rwt");

            Log.d("SAVE", "Saving in: " + backupUri);
            // Write bytes to that file
            if (pfd != null) {
                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());

                // Bytes read from the temporary file are stored in byte array.
                byte[] temp = new byte[1024];
                int size;

                // read returns -1 at end of stream, which ends the loop. A 2500-byte file is
                // copied as 1024, 1024 and 452 bytes.
                while ((size = in.read(temp)) > 0) {
                    out.write(temp, 0, size);
                }

                out.flush();

                out.close();
                pfd.close();
            } else {
                // onFailure is not called here; finishBackup reports it when this returns false.
                return false;
            }
        }catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Write {@link EntryStore#unpinnedNotes} to database.
     *
     * Each time an entry is encrypted and written to pending notes,
     * report it's progress to the {@link ProgressListener}.
     *
     * If the task is cancelled, stops the IO operation
     */
    private void writeNotes(SQLiteDatabase db){
        PasswordEntry entry;

        // Iterates EntryStore.unpinnedNotes; ProgressCounts.unpinnedNotes holds that list's size
        // from countEntries.
        for (int i = 0 ; i < ProgressCounts.unpinnedNotes ; i++){

            // Check for cancellation
            if (cancelled) {
                onCancel();
                break;
            }

            entry = UiUtils.toNoteDetails(EntryStore.unpinnedNotes.get(i));
            entry.context = context;
            entry = EntryCodec.padEntryFields(entry);

            // Items from EntryStore.unpinnedNotes are written as note-type rows.
            entry.type = EntryType.ENTRY_TYPE_NOTE;

            writeEntry(db, entry, EntryStore.unpinnedNotes.get(i).getTitle());

            pause();
        }
    }

    /**
     * Write {@link EntryStore#pinnedNotes} to database.
     *
     * Each time an entry is encrypted and written to pending notes,
     * report it's progress to the {@link ProgressListener}.
     *
     * If the task is cancelled, stops the IO operation
     */
    private void writeFavorites(SQLiteDatabase db){
        PasswordEntry entry;

        // Iterates EntryStore.pinnedNotes; ProgressCounts.pinnedNotes holds that list's size from
        // countEntries.
        for (int i = 0 ; i < ProgressCounts.pinnedNotes ; i++){

            // Check for cancellation
            if (cancelled) {
                onCancel();
                break;
            }

            entry = UiUtils.toNoteDetails(EntryStore.pinnedNotes.get(i));
            entry.context = context;
            entry = EntryCodec.padEntryFields(entry);

            // Also stored as note rows. On loading, EntryLoader sends favorite notes to
            // EntryStore.pinnedNotes and the rest to EntryStore.unpinnedNotes.
            entry.type = EntryType.ENTRY_TYPE_NOTE;

            writeEntry(db, entry, EntryStore.pinnedNotes.get(i).getTitle());

            pause();
        }
    }

    /**
     * Add an extra entry to database.
     * We use this entry to check if the database
     * is decrypted correctly.
     */
    private void writeControlEntry(SQLiteDatabase db){
        // This row has fixed text, no fields and zero times. It is encrypted like the others and
        // is the extra 1 counted in total.
        PasswordEntry entry = new PasswordEntry(null, "This is the control text. It should match, otherwise password is wrong!",

                false,
                new ArrayList<PasswordEntry.EntryField>
                        (),
                new ArrayList<PasswordEntry.EntryField>
                        ()
                , "", 0L, 0L);

        entry = EntryCodec.padEntryFields(entry);

        writeEntry(db, entry, "Securing...");

        pause();
    }

    /**
     * Load {@link EntryStore#entries} table and {@link EntryStore#unpinnedNotes} table.
     */
    private void prepareBackup(){
        EntryStore.load(context);

        // Wait till loading operation completes
        while (!EntryStore.loaded){
            // Busy-waits on EntryStore.loaded; if loading never sets it, this thread never leaves
            // the loop.
            pause();
        }

        // countEntries also starts performBackup, so the whole export continues from here on this
        // thread.
        countEntries();

    }

    /**
     * Count {@link EntryStore#entries} entries, {@link EntryStore#unpinnedNotes} entries and {@link EntryStore#pinnedNotes} entries.
     */
    private void countEntries(){
        ProgressCounts.entries = EntryStore.entries.size();
        ProgressCounts.unpinnedNotes = EntryStore.unpinnedNotes.size();
        ProgressCounts.pinnedNotes = EntryStore.pinnedNotes.size();

        /*
         * We added a check value, so 1 is added.
         */
        total = ProgressCounts.entries + ProgressCounts.unpinnedNotes + ProgressCounts.pinnedNotes + 1;

        // Runs only after total is set. For example, 10 entries, 3 unpinned and 2 pinned notes
        // give 10 + 3 + 2 + 1 = 16 steps.
        performBackup();

    }

    /**
     * Perform backup process.
     */
    private void performBackup(){

        // Make sure the backup database doesn't exist.
        deleteBackupDatabase();

        // DatabaseHelper creates the table only for a new file, which is why the deletion above
        // comes first; an old file would keep its previous rows.
        SQLiteDatabase db = this.openBackupDatabase();

        // An empty list skips its writer, but the control row is always written.
        if (ProgressCounts.entries > 0) {
            writePasswords(db);
        }
        if (ProgressCounts.unpinnedNotes > 0){
            writeNotes(db);
        }
        if (ProgressCounts.pinnedNotes > 0){
            writeFavorites(db);
        }

        writeControlEntry(db);

        // Closed before finishBackup so the file copied from disk holds every inserted row.
        db.close();

        pause();
        pause();
        pause();

        // finishBackup reports a failure itself, so success is reported only after a good copy.
        if (finishBackup()) {
            onSuccess();
        }
    }

    /**
     * Create and open the backup database in local application's directory.
     */
    private SQLiteDatabase openBackupDatabase() {
        DatabaseHelper databaseHelper =
                new DatabaseHelper(this.context, "myPasswordsBackup");
        return databaseHelper.getWritableDatabase();
    }

    /**
     * Use the back-up database created to write to {@link #backupUri};
     * delete the back-up once copied.
     */
    private boolean finishBackup(){
        // Same "myPasswordsBackup" name that openBackupDatabase created in the app's database
        // directory.
        File backupDatabase = new File(context.getDatabasePath("myPasswordsBackup"), "");

        try {

            // Prepare input stream and output stream
            FileInputStream in = new FileInputStream(backupDatabase);

            // Copy bytes to the output stream
            boolean success = copyToFile(in);

            // Clean up temp file if copied
            if (success){
                // If copying fails, the temporary database stays on disk until the next export
                // deletes it at the start.
                deleteBackupDatabase();
            }else {
                this.onFailure();
            }


            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return success;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            this.onFailure();
        }
        return false;
    }

    @Override
    public void run() {
        // Only the status update goes to workerHandler; prepareBackup and everything after it run
        // on the thread calling run().
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStarted();
                reportStatus("Collecting data...");
            }
        });

        pause();
        prepareBackup();

    }
}
