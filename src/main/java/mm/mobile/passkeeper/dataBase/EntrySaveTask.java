/*
 * Encrypts an edited entry with the cached password, writes every field back into its existing row
 * of the "myPasswords" table, and reports the outcome to a ResultCallback. run calls saveEntry on
 * whatever thread runs this Runnable, and only when a listener is set. The row is found by the
 * entry's modified value, so that value acts as the key and is not rewritten. The timestamp column
 * gets the current time.
 */
package mm.mobile.passkeeper.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import mm.mobile.passkeeper.util.UiUtils;

public final class EntrySaveTask extends EntryHolder implements Runnable {

    private ResultCallback listener;
    private EntryType type;

    public EntrySaveTask(Context context, EntryStore.PasswordEntry entry, EntryType type) {
        super(context, entry);
        this.type = type;
    }

    private boolean saveEntry() {
        SQLiteDatabase db = new DatabaseHelper(context, "myPasswords").getReadableDatabase();

        // Set first so the entry handed to encryptForStorage carries this task's context.
        entry.context = context;
        // From here on the fields come from the entry returned by encryptForStorage with the
        // cached password, not from the one passed in.
        entry = EntryCodec.encryptForStorage(entry, PasswordHolder.getPassword());

        ContentValues newValue = new ContentValues();
        newValue.put("_YUIlJRwlqA23tMy6", entry.name);
        newValue.put("_LvduWPBedpIVaM56", System.currentTimeMillis());
        newValue.put("_8bBwahbDQ0FrPn24", entry.favorite);
        // primaryFields must hold at least five items and secondaryFields at least three, or get
        // throws here.
        newValue.put("_jxcNlBFNLxzUQKAN", entry.primaryFields.get(0).value);
        newValue.put("_8nQxGYjXuecLgyr8", entry.primaryFields.get(1).value);
        newValue.put("_7GzzsqYb5zWqWSF2", entry.primaryFields.get(2).value);
        newValue.put("_O5QTPcv8hgStEA7k", entry.primaryFields.get(3).value);
        newValue.put("_u2VSjflOyM3kU076", entry.primaryFields.get(4).value);
        newValue.put("_8s071ekMO3FnpzrJ", entry.primaryFields.get(0).key);
        newValue.put("_Ivn9Yr8LR5D9FbGU", entry.primaryFields.get(1).key);
        newValue.put("_uSIi9VXS1m3jvSZf", entry.primaryFields.get(2).key);
        newValue.put("_iVy81yBjaL2PBu8Y", entry.primaryFields.get(3).key);
        newValue.put("_kaUw3b7JThYIyLxP", entry.primaryFields.get(4).key);
        newValue.put("_cPIY7pojeevgSdif", entry.secondaryFields.get(0).value);
        newValue.put("_lihyVYvVnjrp5uhU", entry.secondaryFields.get(1).value);
        newValue.put("_mhmoCwoocAHGFGvq", entry.secondaryFields.get(2).value);
        newValue.put("_2jb0OX9Wfa7nqSNJ", entry.secondaryFields.get(0).key);
        newValue.put("_yujF9HbAV573Sfde", entry.secondaryFields.get(1).key);
        newValue.put("_rbKLUh7RGHa9IDL1", entry.secondaryFields.get(2).key);
        newValue.put("_xtmyIgcBrtPvhg0j", entry.extra);
        // A password entry stores the literal "empty_01"; any other type stores the string form of
        // ENTRY_TYPE_NOTE, not of the type itself.
        newValue.put("_yGVWapyMqn8IIxdF", type == EntryType.ENTRY_TYPE_PASSWORD ? "empty_01" : String.valueOf(EntryType.ENTRY_TYPE_NOTE));
        newValue.put("_NNDqWHzCvstUxGdb", entry.groupId);
        newValue.put("_W2Rc40qB7vIQc9GD", "empty_03");
        // The row key is modified as a decimal string, e.g. 1500 matches "1500"; if no row
        // matches, nothing is written.
        db.update("myPasswordsTable", newValue, "_MYYi2GGIPHSL36Jz LIKE ?", new String[]{UiUtils.toDecimalString(entry.modified)});
        db.close();

        // true is returned whatever the update reported.
        return true;
    }

    @Override
    public void setCallback(ResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onResult(saveEntry());
        }
    }
}
