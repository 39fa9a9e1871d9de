/*
 * Stores the user's groups in private shared preferences as one delimited string and rebuilds them
 * as Group objects. loadGroups always puts two built-in groups, ids 1 and 2, at positions 0 and 1,
 * ahead of the stored ones. saveGroups relies on that layout, strips those two and writes back the
 * rest. getGroupId reloads from preferences on each call to map a position to an id.
 */
package mm.mobile.passkeeper.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import mm.mobile.passkeeper.R;

public class GroupHelper {

    /**
     * Returns the first position whose id matches, or -1 when none does, including for an empty
     * list.
     */
    static int indexOfGroup(long groupId, List<Group> groupList) {
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).id == groupId) {
                return i;
            }
        }

        return -1;
    }

    public static long getGroupId(Context context, int groupIndex) {
        List<Group> groups = loadGroups(context);
        // An out-of-range index, negative included, gives 0.
        if (groupIndex >= groups.size() || groupIndex < 0) return 0;
        return groups.get(groupIndex).id;
    }

    public static Drawable getGroupIcon(Context context, long groupId) {
        // Ids other than -1, 0, 1 and 2 keep this shared-folder icon.
        Drawable drawable = context.getDrawable(R.drawable.ic_folder_shared_black_24dp);

        if (groupId == -1 || groupId == 0) {
            drawable = context.getDrawable(R.drawable.ic_inbox_black_24px_my);
        } else if (groupId == 1) {
            drawable = context.getDrawable(R.drawable.ic_person_black_24dp);
        } else if (groupId == 2) {
            drawable = context.getDrawable(R.drawable.ic_work_black_24dp);
        }

        return drawable;
    }

    public static List<Group> loadGroups(Context context) {
        List<Group> groups = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        String groupString = sp.getString("`b$0W?7N?xB?E.Lq", null);

        // default groups
        groups.add(0, new Group(1, context.getString(R.string.private_group)));
        groups.add(1, new Group(2, context.getString(R.string.work)));

        if (groupString == null) {
            return groups;
        }

        // Example: "5~|Home|~7~|Bank|~" splits into "5~|Home" and "7~|Bank", because split drops
        // the trailing empty piece. Each piece is then split on "~|" into id and name.
        String[] splittedGroups = groupString.split(Pattern.quote("|~"));

        for (String group : splittedGroups) {
            String[] mKeyValue = group.split(Pattern.quote("~|"));
            // Skips pieces without a name or an id, such as the one an empty stored string yields;
            // a non-numeric id makes parseLong throw NumberFormatException.
            if (mKeyValue[0] != null && !mKeyValue[0].isEmpty() && mKeyValue.length > 1) {
                // Reverses the escaping in saveGroups in the opposite order, so a stored "%257E"
                // comes back as "%7E", not "~".
                groups.add(new Group(Long.parseLong(mKeyValue[0]), mKeyValue[1].replace("%7E", "~").replace("%25", "%")));
            }
        }

        return groups;
    }

    static void saveGroups(Context context, List<Group> groups) {
        SharedPreferences sp = context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Changes the caller's list. Index 1 is removed before 0 so the second built-in group has
        // not shifted yet; the list needs at least two entries or remove throws.
        groups.remove(1);
        groups.remove(0);


        // remove groups item from preference if there is no group set.
        if (sp.contains("`b$0W?7N?xB?E.Lq") && groups.size() == 0) {
            editor.remove("`b$0W?7N?xB?E.Lq");
        } else {
            String groupString = "";

            for (Group group : groups) {
                if (group.id == 0) {
                    continue;
                }

                if (group.name == null || group.name.isEmpty()) {
                    group.name = context.getString(R.string.no_name);
                }
                // structure: id~|name|~, with "%" and "~" in the name escaped so that a name cannot
                // hold a separator
                groupString += group.id + "~|" + group.name.replace("%", "%25").replace("~", "%7E") + "|~";
            }

            editor.putString("`b$0W?7N?xB?E.Lq", groupString);
        }

        editor.apply();
    }

    public static class Group {
        public String name;
        public long id;

        Group(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
