/*
 * Deletes, off the main thread, the rows whose timestamp column (the one toContentValues fills
 * from the entry's modified time) matches the first parameter. It then reloads EntryStore on the
 * main thread. setContext must be called before execute.
 */
package mm.mobile.passkeeper.dataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import mm.mobile.passkeeper.util.UiUtils;

public final class DeleteEntryTask extends AsyncTask<Long, Void, Boolean> {
    private Context context;

    @Override
    protected Boolean doInBackground(Long... params) {
        return deleteEntries(params);
    }

    @Override
    protected void onPostExecute(Boolean value) {
        finishDelete(value);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected Boolean deleteEntries(Long... params) {
        // Only the first parameter is used. With no wildcards, LIKE matches the decimal string as
        // plain text.
        String[] selectionArgs = new String[]{UiUtils.toDecimalString(params[0])};
        DatabaseHelper helper = new DatabaseHelper(context, "myPasswords");
        SQLiteDatabase database = helper.getReadableDatabase();
        database.delete("myPasswordsTable",
                "_MYYi2GGIPHSL36Jz LIKE ?", selectionArgs);
        database.close();

        return true;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    protected void finishDelete(Boolean result) {
        super.onPostExecute(true);
        // The delete result is ignored, and the store is reloaded every time.
        EntryStore.load(context);
    }
}
