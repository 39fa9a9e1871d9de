/*
 * Checks a password against the newest record of the "myPasswordsBackup" database and reports true
 * or false to a ResultCallback when run. restoreBackup sorts one column by itself and takes the
 * last row. It splits that row's text on "]", derives a key from the second part and the password,
 * and decrypts the first part with the third as IV. A failed decryption returns false before any
 * delete.
 */
package mm.mobile.passkeeper.dataBase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import javax.crypto.SecretKey;

final class BackupRestoreTask implements Runnable {
    public int count;
    private ResultCallback callback;
    private Context context;
    private char[] password;

    BackupRestoreTask(Context context, char[] password) {
        this.context = context;
        this.password = password;
    }

    private boolean restoreBackup() {
        Cursor cursor;
        SQLiteDatabase db = new DatabaseHelper(context, "myPasswordsBackup").getReadableDatabase();
        cursor = db.query("myPasswordsTable", new String[]{"_YUIlJRwlqA23tMy6"}, null, null, null, null,
                "_YUIlJRwlqA23tMy6", null);
        // On an empty result moveToLast fails, so getString below throws and the catch turns that
        // into false.
        cursor.moveToLast();
        String s;
        try {
            s = cursor.getString(0);
        } catch (Exception e) {
            cursor.close();
            db.close();
            return false;
        }

        // fields needs at least three parts: 0 is decrypted, 1 goes to key derivation and 2 is the
        // IV.
        String[] fields = s.split("]");
        byte[] iv = EntryCodec.decodeBase64(fields[2]);
        SecretKey testKey = EntryCodec.deriveKeyPbkdf2(EntryCodec.decodeBase64(fields[1]), new String(password), true);
        // Stop before deleting anything if the data does not decrypt with this password
        if (EntryCodec.decryptBytes(EntryCodec.decodeBase64(fields[0]), testKey, iv) == null) {
            cursor.close();
            db.close();
            return false;
        }

        db.delete("myPasswordsTable", "_id LIKE ?", new String[]{String.valueOf(cursor.getCount())});
        // count is the query's row count, taken before the cursor is closed.
        count = cursor.getCount();
        cursor.close();
        db.close();

        try {
            EntryCodec.decryptBytes(EntryCodec.decodeBase64(fields[0]), testKey, iv);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // With no callback set, restoreBackup never runs, so setCallback must come before run.
        if (callback != null) {
            callback.onResult(restoreBackup());
        }
    }
}
