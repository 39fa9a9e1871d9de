/*
 * Each execute call does its database and recent-list work in doInBackground on a worker thread,
 * then finishUpdate runs on the main thread through onPostExecute. Only the first entry passed is
 * used, and its modified value is the row key.
 */
package mm.mobile.passkeeper.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import mm.mobile.passkeeper.RecentItems;
import mm.mobile.passkeeper.util.UiUtils;

/**
 * Writes the entry's group id into its stored row, records the entry as recent, then reloads
 * the entry store on the main thread.
 */
public class LastUsedUpdateTask extends AsyncTask<EntryStore.PasswordEntry, Integer, Boolean> {
    private Context context;

    public LastUsedUpdateTask(Context context) {
        this.context = context;
    }

    /**
     * Needs at least one entry; an empty call throws on params[0].
     */
    protected Boolean updateGroup(EntryStore.PasswordEntry... params) {

        SQLiteDatabase db = new DatabaseHelper(context, "myPasswords").getReadableDatabase();
        ContentValues newValue = new ContentValues();
        newValue.put("_NNDqWHzCvstUxGdb", params[0].groupId);
        // Only the group column changes; if no row matches modified nothing is written, yet true
        // is still returned.
        db.update("myPasswordsTable", newValue, "_MYYi2GGIPHSL36Jz LIKE ?", new String[]{UiUtils.toDecimalString(params[0].modified)});
        db.close();

        RecentItems.recordRecent(context, params[0].modified);

        return true;
    }

    protected void finishUpdate(Boolean result) {
        // The result is ignored: true goes to super and the store is reloaded in every case.
        super.onPostExecute(true);
        EntryStore.load(context);
    }

    @Override
    protected Boolean doInBackground(EntryStore.PasswordEntry... params) {
        return updateGroup(params);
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
