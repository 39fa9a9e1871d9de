/*
 * Checks three small rules against the Robolectric application context held in app. The
 * recent-items list keeps only the newest three ids and moves a repeated one to the front. Stored
 * groups are read after the two built-in ones, and nameless groups are dropped. A foreground
 * process of this package under another process name does not count as the app being in front.
 */
package mm.mobile.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mm.mobile.passkeeper.group.GroupHelper;
import mm.mobile.passkeeper.util.ProcessUtils;
import mm.mobile.passkeeper.util.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void recentItemsKeepTheThreeNewestAndMoveARepeatedOneToTheFront() {
        // Recording 5, 7, 9 and 11 in turn overflows the list by one, so 5, the oldest, is dropped
        // and the newest comes first.
        for (long id : new long[]{5, 7, 9, 11}) {
            RecentItems.recordRecent(app, id);
        }
        assertEquals(Arrays.asList(11L, 9L, 7L), RecentItems.readRecent(app));
        // 7 is already stored, so recording it again moves it to the front instead of adding a
        // duplicate, giving 7, 11, 9.
        RecentItems.recordRecent(app, 7);
        assertEquals(Arrays.asList(7L, 11L, 9L), RecentItems.readRecent(app));
    }

    @Test
    public void storedGroupsFollowTheTwoBuiltInOnesAndNamelessOnesAreSkipped() {
        // Of the four id and name pairs in this value, id 4 has no name. Only 3 (Bank) and 5 join
        // the built-in 1 and 2, which makes four groups.
        UiUtils.getEditor(app).putString("`b$0W?7N?xB?E.Lq", "3~|Bank|~4~|~5~|Home|~").apply();
        List<GroupHelper.Group> groups = GroupHelper.loadGroups(app);
        assertEquals(4, groups.size());
        assertEquals(1, groups.get(0).id);
        assertEquals(2, groups.get(1).id);
        assertEquals("Bank", groups.get(2).name);
        // getGroupId maps a list position to its id: position 3 holds id 5, and position 9 lies
        // past the four groups and yields 0.
        assertEquals(5, GroupHelper.getGroupId(app, 3));
        assertEquals(0, GroupHelper.getGroupId(app, 9));
    }

    @Test
    public void onlyTheAppsOwnTopProcessCountsAsInFront() throws Exception {
        // Only the ":remote" process of this package is reported in front.
        AppTestBase.frontProcess(app, app.getPackageName() + ":remote");
        assertFalse(ProcessUtils.isAppInForeground(app));
    }
}
