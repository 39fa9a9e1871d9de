/*
 * Same AsyncTask flow as the group update, but the background step writes the current time and the
 * favorite flag into the row keyed by the entry's modified value and records the entry as recent.
 * The main thread then reloads EntryStore. There is no constructor argument; the context comes
 * from the first entry.
 */
package mm.mobile.passkeeper.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import mm.mobile.passkeeper.RecentItems;
import mm.mobile.passkeeper.util.UiUtils;

public final class PasswordUpdateTask extends AsyncTask<EntryStore.PasswordEntry, Integer, Boolean> {
    private Context context;

    protected Boolean updateEntryInBackground(EntryStore.PasswordEntry... params) {

        // Stored here because finishUpdate needs it for EntryStore.load, and AsyncTask runs
        // onPostExecute only after doInBackground returns.
        context = params[0].context;

        SQLiteDatabase db = new DatabaseHelper(params[0].context, "myPasswords").getReadableDatabase();
        ContentValues newValue = new ContentValues();
        newValue.put("_LvduWPBedpIVaM56", System.currentTimeMillis());
        newValue.put("_8bBwahbDQ0FrPn24", params[0].favorite);
        db.update("myPasswordsTable", newValue, "_MYYi2GGIPHSL36Jz LIKE ?", new String[]{UiUtils.toDecimalString(params[0].modified)});
        db.close();

        RecentItems.recordRecent(params[0].context, params[0].modified);

        return true;
    }

    protected void finishUpdate(Boolean result) {
        super.onPostExecute(true);
        EntryStore.load(context);
    }

    @Override
    protected Boolean doInBackground(EntryStore.PasswordEntry... params) {
        return updateEntryInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishUpdate(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
