package mm.mobile.passkeeper.dataBase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.dataBase.EntryStore.PasswordEntry;
import mm.mobile.passkeeper.util.CsvReader;

/**
 * Launch a task to import password entries from a CSV file
 * into a fresh database.
 */
public final class CsvImportTask extends BackupOperation implements Runnable {

    public CsvImportTask(Context context, Uri saveUri, char[] password) {
        super(context, saveUri, password);
    }

    private void finishImport(SQLiteDatabase db){
        db.close();
        onSuccess();
    }

    /**
     * Import an entry into current database.
     */
    private void insertRecord(SQLiteDatabase db, Map<String, Object> kvs, int i){

        // A file without the byte-order mark names the first column "Account".
        final String title = (String) ObjectUtils.defaultIfNull(kvs.get("\uFEFFAccount"), kvs.get("Account"));
        final String login = (String) kvs.get("Login Name");
        final String rawPass = (String) kvs.get("Password");
        final String url = (String) kvs.get("Web Site");
        final String note = (String) kvs.get("Comments");
        advanceProgress("Importing: ".concat(title != null ? title : String.valueOf(i)), 1);

        List<PasswordEntry.EntryField> textFields = new ArrayList<>(),
                passwordFields = new ArrayList<>();

        if (url != null){
            // The URL and the login both go into the text fields, URL first, with the placeholder
            // key "---empty---"; the password goes into the password fields.
            textFields.add(new PasswordEntry.EntryField("---empty---", url));
        }

        if (login != null){
            textFields.add(new PasswordEntry.EntryField("---empty---", login));
        }

        if (rawPass != null){
            passwordFields.add(new PasswordEntry.EntryField("---empty---", rawPass));
        }

        // Imported rows get the import time as their modified time and 0 as their group id.
        long modifiedTime = System.currentTimeMillis();
        PasswordEntry entry =
                new PasswordEntry(title, 0, false, textFields, passwordFields, note, 0L, modifiedTime);
        entry = EntryCodec.padEntryFields(entry);
        entry.context = context;
        entry.type = EntryType.ENTRY_TYPE_PASSWORD;

        // As in ImportTask, the entry goes through EntryCodec.encryptForStorage with the current
        // master password before it is inserted.
        PasswordEntry encryptedEntry =
                EntryCodec.encryptForStorage(entry, PasswordHolder.getPassword());

        ContentValues values = EntryCodec.toContentValues(encryptedEntry, false);
        db.insert("myPasswordsTable", null, values);
    }

    private void startImport(){
        reportStatus("Preparing...");

        if (isValidHeader()) {
            scheduleImport();
        } else {
            showWrongKeeFileError();
        }
    }

    /**
     * Each call opens a new stream on backupUri, because the header check, the row count and the
     * row parse each consume their own.
     */
    private FileInputStream openInputStream() {
        FileInputStream fin;
        try {
            ContentResolver resolver = context.getContentResolver();
            fin = (FileInputStream) resolver.openInputStream(backupUri);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            fin = null;
        }
        return fin;
    }

    private boolean isValidHeader() {

        // A file that cannot be opened is not a valid KeePass file.
        FileInputStream in = openInputStream();
        if (in == null) {
            return false;
        }
        String[] headers = CsvReader.readCsvHeader(new InputStreamReader(in));

        boolean valid = false;

        // The header is valid as soon as any one column is a known name; an empty header row is
        // invalid.
        for (int i = 0; i < headers.length; i++) {
            valid = (
                    headers[i].equals("Group") ||
                            headers[i].equals("Account") ||
                            headers[i].equals("\uFEFFAccount") ||
                            headers[i].equals("Password") ||
                            headers[i].equals("Comments") ||
                            headers[i].equals("Login Name")
            );
            if (valid) return valid;
        }

        return false;
    }

    private void scheduleImport() {

        // For example, 40 counted rows give a total of 41; the "Importing..." call below credits
        // the extra step.
        total = (int) CsvReader.countCsvRows(new InputStreamReader(openInputStream())) + 1;

        Log.d("COUNT", String.valueOf(total));
        advanceProgress("Importing...", 1);

        workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                importRows();
            }
        }, 200);

    }

    /**
     * Perform import.
     */
    private void importRows(){

        // The live "myPasswords" database is deleted and recreated before any row is read from the
        // file.
        final SQLiteDatabase db = openFreshDatabase();

        List<Map<String, Object>> list = CsvReader.readCsvAsMaps(new InputStreamReader(openInputStream()));

        // Insert the rows one by one, 200 ms apart.
        for (int i = 0; i < list.size(); i++) {
            final int j = i;
            // Row i runs at i × 200 ms. With 3 rows: 0, 200 and 400 ms, then "Done." at 600 ms and
            // close at 800 ms.
            workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    insertRecord(db, list.get(j), j);
                }
            }, i * 200);
        }

        // Closing must stay scheduled after the last insert, because every insert uses this db.
        workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                advanceProgress("Done.", 1);
            }
        }, list.size() * 200);

        workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishImport(db);
            }
        }, (list.size() + 1) * 200);

    }

    /**
     * Delete the database, create and open a new one.
     */
    private SQLiteDatabase openFreshDatabase() {
        // Delete the current db
        context.deleteDatabase("myPasswords");

        DatabaseHelper databaseHelper =
                new DatabaseHelper(context, "myPasswords");
        return databaseHelper.getReadableDatabase();
    }

    /**
     * Report failure; notify the user by Toast.
     */
    private void showWrongKeeFileError(){
        this.onFailure();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,
                        context.getString(R.string.wrong_kee_file), Toast.LENGTH_LONG).show();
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

        // startImport runs 500 ms later on workerHandler; this method returns at once.
        workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startImport();
            }
        }, 500);
    }
}
