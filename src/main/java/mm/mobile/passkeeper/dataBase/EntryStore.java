/*
 * Keeps loaded entries in process-wide static lists: password entries in one list, and notes split
 * into pinned and unpinned. load empties the lists, starts an EntryLoader on a new thread and
 * marks loading. When the loader reports back, the notes are sorted by date on the main thread and
 * the listener is told. loaded stays false until half a second after that notice is queued.
 */
package mm.mobile.passkeeper.dataBase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 *  This class is used to load the Password entries from the database
 */
public class EntryStore {
    /**
     * Null until load first runs, so addEntry only works after load.
     */
    public static List<PasswordEntry> entries;
    public static List<mm.mobile.passkeeper.dataBase.PasswordEntry> pinnedNotes;
    public static List<mm.mobile.passkeeper.dataBase.PasswordEntry> unpinnedNotes;
    public static boolean hasFavorites, loading;


    static boolean loaded;
    private static SortOrder sortOrder;
    private static ProgressListener listener;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static SortOrder getSortOrder() {
        return sortOrder;
    }

    public static void load(Context context) {
        loaded = false;
        // The old lists are emptied before being replaced, so any code still holding a reference
        // to them sees them empty rather than stale.
        clear();

        entries = new ArrayList<>();
        unpinnedNotes = new ArrayList<>();
        pinnedNotes = new ArrayList<>();

        EntryLoader loader = new EntryLoader(context);
        loader.setCallback(new ResultCallback() {
            @Override
            public void onResult(boolean result) {
                // The loader's success flag is ignored; a date sort and change notice follow
                // either way.
                notifyLoaded();
            }
        });

        Thread loadThread = new Thread(loader);
        loadThread.start();
        // Set only after the thread starts; clear resets it.
        loading = true;
    }

    static void addEntry(PasswordEntry entry) {
        entries.add(entry);
    }

    /**
     * Only the note lists are sorted; entries keeps its load order. Any order other than date
     * sorts by title.
     */
    public static void sortBy(SortOrder sortOrder) {
        Comparator comparator;
        if (sortOrder == SortOrder.SORT_ORDER_DATE)
            comparator = new DateComparator();
        else
            comparator = new TitleComparator();
        Collections.sort(pinnedNotes, comparator);
        Collections.sort(unpinnedNotes, comparator);

        // The order is recorded after sorting, so getSortOrder reflects the lists' current order.
        // It is null before the first sort.
        EntryStore.sortOrder = sortOrder;

        notifyChanged();
    }

    public static void setListener(ProgressListener listener) {
        EntryStore.listener = listener;
    }

    public static void clear() {
        loading = false;
        if (entries != null)
            entries.clear();
        if (unpinnedNotes != null)
            unpinnedNotes.clear();
        if (pinnedNotes != null)
            pinnedNotes.clear();
        loaded = false;
    }

    static void notifyLoaded() {
        // Posted to the main looper, so the sort after loading and the listener call it triggers
        // run on the main thread, not the loader thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sortBy(SortOrder.SORT_ORDER_DATE);
            }
        });
    }

    private static void notifyChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress();
                }
            }
        });
        // loaded becomes true 500 ms after the change notice is queued, not when the listener
        // finishes. Every sort sets it again, not just the first one after load.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        }, 500);
    }


    /**
     * The first constructor sets a context; the second sets a row id and leaves context null.
     */
    public static final class PasswordEntry {
        public String extra;
        public String name;
        public Boolean favorite;
        /**
         * Set only by the second constructor; the first leaves it 0.
         */
        public int rowId;
        public List<EntryField> primaryFields;
        public List<EntryField> secondaryFields;
        public long groupId;
        public long modified;
        public Context context;
        /**
         * Neither constructor sets the type, so it is null until assigned; toContentValues stores
         * null as a password entry.
         */
        public EntryType type;

        public PasswordEntry(Context context, String name,
                             Boolean favorite, List<EntryField> primaryFields,
                             List<EntryField> secondaryFields, String extra, long groupId, long modified) {
            this.context = context;
            this.name = name;
            this.favorite = favorite;
            this.primaryFields = primaryFields;
            this.secondaryFields = secondaryFields;
            this.extra = extra;
            this.groupId = groupId;
            this.modified = modified;
        }

        public PasswordEntry(String name,
                             int rowId,
                             Boolean favorite, List<EntryField> primaryFields,
                             List<EntryField> secondaryFields, String extra, long groupId, long modified) {
            this.name = name;
            this.rowId = rowId;
            this.favorite = favorite;
            this.primaryFields = primaryFields;
            this.secondaryFields = secondaryFields;
            this.extra = extra;
            this.groupId = groupId;
            this.modified = modified;
        }

        public static class EntryField {
            /**
             * Mutable: the encryption methods overwrite key and value with Base64 ciphertext in
             * place.
             */
            public String key;
            public String value;

            public EntryField(String key, String value) {
                this.key = key;
                this.value = value;
            }
        }

    }
}
