package mm.mobile.passkeeper.dataBase;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

import mm.mobile.passkeeper.util.UiUtils;

/**
 * As it it a time-consuming task, running in a separated
 * thread is necessary.
 *
 * Load encrypted entries from {@link DatabaseHelper}, trying to decrypt using the master
 * password saved in memory;
 * if successful, add the note to {@link EntryStore}.
 */
final class EntryLoader implements Runnable {

    // Encryption key derived from master password
    private SecretKey secretKey;

    // IV stored beside the key's salt
    private byte[] iv;

    // Called after loading
    private ResultCallback callback;

    /**
     * Set only by loadEntry; favorite rows handled by loadNote do not count.
     */
    private boolean hasFavorite;

    private Context context;

    /**
     * Create an {@link EntryLoader} to load data with.
     */
    EntryLoader(Context context){
        this.context = context;
    }

    /**
     * Returns null instead of throwing when the column cannot be read.
     */
    private String getStringSafe(Cursor cursor, int i) {
        String string = null;
        try {
            string = cursor.getString(i);
        }catch (Exception e){
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Decode and decipher an entry from {@code cursor} and add it to {@link EntryStore}.
     * Remember if the entry is a favorite.
     */
    private void loadEntry(Cursor cursor){
        // extracting data
        int id = cursor.getInt(0);
        // The title is used as stored in column 1, without decryption.
        String title = cursor.getString(1);
        long dateModified = cursor.getLong(2);
        Boolean fav = cursor.getInt(4) > 0;
        List<EntryStore.PasswordEntry.EntryField> primaryFields = new ArrayList<>(),
                secondaryFields = new ArrayList<>();

        // Get note part.
        String encryptedNote = getStringSafe(cursor, 21);
        // If column 21 is unreadable or null, the note stays null.
        String note = encryptedNote;

        if (encryptedNote != null){
            note = EntryCodec.decryptBytes(EntryCodec.decodeBase64(encryptedNote),
                    secretKey, iv);
        }

        // Load primary fields
        for (int i = 0; i < 5; i ++ ){

            // Same slot layout as ImportTask: primary values at 5–9 and keys at 10–14; secondary
            // values at 15–17 and keys at 18–20.
            String key = EntryCodec.decryptBytes(EntryCodec.decodeBase64(cursor.getString(i + 10)), secretKey, iv);

            String value = EntryCodec.decryptBytes(EntryCodec.decodeBase64(cursor.getString(i + 5)), secretKey, iv);

            if (value != null && !value.isEmpty() && !value.contentEquals("---empty---") && key != null && !key.isEmpty())
                primaryFields.add(new EntryStore.PasswordEntry.EntryField(key, value));
        }

        // Load secondary fields
        for (int i = 0; i < 3; i ++ ){

            String key = EntryCodec.decryptBytes(EntryCodec.decodeBase64(cursor.getString(i + 18)), secretKey, iv);

            String value = EntryCodec.decryptBytes(EntryCodec.decodeBase64(cursor.getString(i + 15)), secretKey, iv);

            if (value != null && !value.isEmpty() && !value.contentEquals("---empty---") && key != null && !key.isEmpty())
                secondaryFields.add(new EntryStore.PasswordEntry.EntryField(key, value));
        }


        // Creation time text that cannot be parsed gives 0.
        long groupId = UiUtils.parseLongOrZero(cursor.getString(24));


        EntryStore.PasswordEntry entry =
                new EntryStore.PasswordEntry(title, id, fav, primaryFields, secondaryFields, note, groupId, dateModified);

        // Add this entry
        EntryStore.addEntry(entry);

        if (fav) {

            // There's at least one entry saved as favorite.
            hasFavorite = true;
        }
    }

    /**
     * Return true if success.
     */
    private boolean loadAll(){

        DatabaseHelper databaseHelper =
                new DatabaseHelper(this.context, "myPasswords");
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        // Pull data out
        Cursor cursor = EntryCodec.queryEntries(db, true);

        // Get the key to decipher values
        if (!readKey()){
            // Returns before any row is read, so EntryStore and EntryStore.hasFavorites are left
            // untouched.
            cursor.close();
            db.close();
            return false;
        }

        // Import all items in cursor.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){

            // Rows typed "ENTRY_TYPE_NOTE" become PasswordEntry notes; all other rows become full
            // entries.
            if (cursor.getString(23).contentEquals("ENTRY_TYPE_NOTE")){
                loadNote(cursor);
            }
            else {
                loadEntry(cursor);
            }
            cursor.moveToNext();
        }

        cursor.close();
        db.close();


        // Record whether any favorite was found.
        EntryStore.hasFavorites = hasFavorite;
        // EntryStore.hasFavorites ends up true only if some row sent to loadEntry was a favorite.
        return true;
    }

    /**
     * Decode and decipher a note from {@code cursor}
     * and add it to {@link EntryStore}.
     */
    private void loadNote(Cursor cursor){
        // extracting data

        String encryptedNote = cursor.getString(21);
        String decryptedNote = EntryCodec.decryptBytes(EntryCodec.decodeBase64(encryptedNote),
                secretKey, iv);

        String title = cursor.getString(1);

        Boolean favorite = cursor.getInt(4) > 0;

        long groupId = UiUtils.parseLongOrZero(cursor.getString(24));

        long dateModified = cursor.getLong(2);

        // Favorite notes go to EntryStore.pinnedNotes and the others to
        // EntryStore.unpinnedNotes; ExportTask reads both lists.
        PasswordEntry entry = new PasswordEntry(title, decryptedNote, favorite, groupId, dateModified);

        // Add this entry
        if (favorite) EntryStore.pinnedNotes.add(entry);
        else EntryStore.unpinnedNotes.add(entry);
    }

    /**
     * Read the encrypted {@code password} from {@link SharedPreferences}
     * and decode its {@code encryptionKey}.
     */
    private boolean readKey(){
        // Get master password from preferences
        if (PasswordHolder.getPassword() == null){
            // No key can be built without a master password in memory.
            return false;
        }
        SharedPreferences preferences =
                context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        // The stored bundle splits on "]" with the key's salt first and the IV second; the key and
        // the IV are kept in fields and used for every row.
        String cipherTextBundle = preferences.getString("`b$TW?AN?xC4E.Pq", "null");

        String[] splits = cipherTextBundle.split("]");

        // Without a stored bundle the default "null" gives one part, and no key can be built.
        if (splits.length < 2){

            return false;
        }else {

            // Salt is first, IV second
            iv = EntryCodec.decodeBase64(splits[1]);

            byte[] salt = EntryCodec.decodeBase64(splits[0]);

            secretKey =
                    EntryCodec.deriveKeyPbkdf2(salt, String.valueOf(PasswordHolder.getPassword()), false);
        }
        return true;
    }


    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Without a callback, nothing is loaded at all.
        if (this.callback != null){
            callback.onResult(loadAll());
        }
    }
}
