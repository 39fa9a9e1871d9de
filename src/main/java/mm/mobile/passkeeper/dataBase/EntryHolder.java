package mm.mobile.passkeeper.dataBase;

import android.content.Context;

/*
 * Holds a context and an entry, with a callback to report the result
 */
public class EntryHolder {
    /**
     * Context and entry are fixed at construction; the callback stays null until it is set.
     */
    protected Context context;
    ResultCallback callback;
    EntryStore.PasswordEntry entry;

    EntryHolder(Context context, EntryStore.PasswordEntry entry) {
        this.context = context;
        this.entry = entry;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }
}
