/*
 * Keeps the three most recently used ids in the PassKeeper_PREFERENCES store under RECENT_0,
 * RECENT_1 and RECENT_2, with an in-memory copy in recentIds. readRecent builds a three-entry list
 * and uses 0, 1 and 2 as defaults for missing keys. recordRecent reloads that list, puts the given
 * id first and writes the first three entries back. promoteRecent handles the case where the id
 * already heads the list; otherwise pushRecent removes earlier copies and inserts the id at the
 * front.
 */
package mm.mobile.passkeeper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class RecentItems {

    /**
     * Replaced by a fresh list on each refresh or record, not merged.
     */
    public static List<Long> recentIds;

    /**
     * If getLong throws, e.g. because the key holds another type, the result is 0 rather than
     * defaultValue.
     */
    private static long getLongPref(SharedPreferences preferences, String key, long defaultValue) {
        long id = 0;
        try {
            id = preferences.getLong(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    static void refreshRecent(Context context) {
        recentIds = readRecent(context);
    }

    public static void recordRecent(Context context, long id) {
        recentIds = readRecent(context);
        // readRecent always returns three entries, so this branch runs on every call.
        if (recentIds != null && recentIds.size() > 0) {
            // The Long entry is unboxed, so ids are compared by value.
            if (recentIds.get(0) == id) {
                promoteRecent(context, id, recentIds);
            } else {
                pushRecent(context, id, recentIds);
            }
        }
        saveRecent(context, recentIds);
    }

    /**
     * Example: [5, 8, 3] with id 3 becomes [5, 8], then [3, 5, 8]. With id 9 it becomes [9, 5, 8,
     * 3], and saveRecent keeps only 9, 5, 8.
     */
    private static void pushRecent(Context context, long id, List<Long> recentIds) {
        if (recentIds.contains(id)) {
            for (int i = 0; i < recentIds.size(); i++) {
                if (recentIds.get(i) == id) {
                    recentIds.remove(i);
                }
            }
        }
        recentIds.add(0, id);
        saveRecent(context, recentIds);
    }

    /**
     * Needs at least three entries; only indices 0 to 2 are stored and anything beyond is dropped.
     */
    private static void saveRecent(Context context, List<Long> recentIds) {
        SharedPreferences preferences = context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("RECENT_0", (long) recentIds.get(0));
        editor.putLong("RECENT_1", (long) recentIds.get(1));
        editor.putLong("RECENT_2", (long) recentIds.get(2));
        editor.apply();
    }

    /* package */ static List<Long> readRecent(Context context) {
        List<Long> recentIds = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        recentIds.add(getLongPref(preferences, "RECENT_0", 0));
        recentIds.add(getLongPref(preferences, "RECENT_1", 1));
        recentIds.add(getLongPref(preferences, "RECENT_2", 2));
        return recentIds;
    }

    /**
     * Moves entries equal to id to the front; when only the head matches, the order is unchanged
     * and the list is just saved again.
     */
    private static void promoteRecent(Context context, long id, List<Long> recentIds) {
        for (int i = 0; i < recentIds.size(); i++) {
            if (recentIds.get(i) == id) {
                long key = recentIds.get(i);
                recentIds.remove(i);
                recentIds.add(0, key);
            }
        }
        saveRecent(context, recentIds);
    }
}
