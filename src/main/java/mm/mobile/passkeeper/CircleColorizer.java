package mm.mobile.passkeeper;

import android.content.Context;
import android.view.View;

import java.util.List;

import mm.mobile.passkeeper.items.PasswordItemView;
import mm.mobile.passkeeper.dataBase.EntryStore;

/**
 * This class draws the circles that will go in all of the fragment-in-view
 */
class CircleColorizer {

    //holds the index of the color group of circles
    private int colorGroup = 0;
    //It's a singleton. Thereby an instance shall not be directly instantiated
    private static CircleColorizer instance;
    private int itemIndex;
    private int currentIndex;

    /**
     * Returns the color group for a circle corresponding to the specified index
     * This pertains to a color resource
     */
    private int getCircleColor(int index) {
        // Index 0 compares against 'A', as it has no previous entry.
        char previousChar = index >= 1 ? getInitial(index - 1) : 'A';

        // Past the end, the default color comes back and colorGroup is left unchanged. An index
        // equal to the size reads '_' as its initial.
        if (index > EntryStore.entries.size()) {
            return R.color.CircleColor_0a;
        } else {
            if (previousChar != getInitial(index)) {
                colorGroup++;
                // colorGroup persists across calls and moves to a new group whenever the initial
                // changes, wrapping from 6 back to 0. Initials A, A, B, C starting from group 0
                // give 0, 0, 1, 2. startDrawing resets it, so each drawing gives the same colors.
                colorGroup = colorGroup > 6 ? 0 : colorGroup;
            }
        }

        int colorId;

        switch (colorGroup) {
            case 1:
                colorId = R.color.CircleColor_1a;
                break;
            case 2:
                colorId = R.color.CircleColor_2a;
                break;
            case 3:
                colorId = R.color.CircleColor_3a;
                break;
            case 4:
                colorId = R.color.CircleColor_4a;
                break;
            case 5:
                colorId = R.color.CircleColor_5a;
                break;
            case 6:
                colorId = R.color.CircleColor_6a;
                break;
            default:
                colorId = R.color.CircleColor_0a;
                break;
        }

        return colorId;
    }

    /**
     * Returns the main activity is that is what is passed, otherwise returns a null
     */
    private MainActivity asMainActivity(Context context) {
        if (context instanceof MainActivity) {
            return (MainActivity) context;
        }
        return null;
    }

    /**
     * Creates or retrieves a singleton instance
     */
    public static synchronized CircleColorizer getInstance() {
        // The instance is created lazily under the class lock. All of its state is shared by every
        // caller.
        if (instance == null) {
            instance = new CircleColorizer();
        }

        return instance;
    }

    /**
     * Draws and places a circle to become part of the list in the specified fragment instance
     */
    private void addCircle(Context context, int index, boolean isFavorite, boolean isRecent, int colorId) {
        // Nothing is added unless context is a MainActivity with both fragments present.
        MainActivity activity = asMainActivity(context);
        if (activity == null) {
            return;
        }
        final AllFragment allFragment = activity.getAllFragment();
        final FavoritesFragment favsFragment = activity.getFavoritesFragment();

        if (allFragment == null || favsFragment == null) {
            return;
        }

        PasswordItemView newItem;

        // An entry that is both favorite and recent goes to the recent view. Only the all-entries
        // view gets true as the last argument.
        if (isFavorite || isRecent) {
            if (isFavorite && !isRecent) {
                newItem = new PasswordItemView(context, activity, favsFragment.favSpawnView, index, colorId, false);
            } else {
                newItem = new PasswordItemView(context, activity, favsFragment.recentSpawnView, index, colorId, false);
            }
        } else {
            newItem = new PasswordItemView(context, activity, allFragment.spawnView, index, colorId, true);
        }

        activity.dispatcher.addListener(newItem);
    }

    /**
     * Returns the initial character for the name at the specified index
     *
     * @return If the name exists, the initial letter of the first name char, otherwise returns the '_' (None) char
     */
    private char getInitial(int index) {
        // '_' stands in for an index past the end, a null entry, or a null or empty name. The
        // comparison is case sensitive.
        return index < EntryStore.entries.size() && EntryStore.entries.get(index) != null && EntryStore.entries.get(index).name != null && !EntryStore.entries.get(index).name.isEmpty() ? EntryStore.entries.get(index).name.charAt(0) : '_';
    }

    /**
     * Calls addCircle for the next item in the sequence
     * It is used for account for an asynchronous callback to start the next drawing
     */
    private void addNextCircle(Context context) {
        int colorId = getCircleColor(currentIndex);
        addCircle(context, currentIndex, false, false, colorId);
        currentIndex++;
    }

    /**
     * Adds the circles to the fragment in batches of ten, posted 200 ms apart
     */
    private void addCircles(final View spawnView, final Context context) {
        if (EntryStore.entries == null) {
            return;
        }

        // The count is a float so the division and remainder below use the same value. The size is
        // read once, when this runs.
        final float entryCount = EntryStore.entries.size();

        // Worked numbers: 23 entries give totalRuns 3, leftover 3, then totalRuns 4 and cycledRuns
        // 2. That adds ten circles at 0 ms and at 200 ms, and three at 600 ms. 20 entries add
        // batches at 0 and 200 ms only. 5 entries add one batch of five at 200 ms. 0 entries add
        // nothing.
        int totalRuns = (int) (entryCount / 10) + 1;
        final int leftover = (int) (entryCount % 10);

        if (leftover > 0) {
            totalRuns++;
        }

        int cycledRuns = leftover == 0 ? totalRuns - 1 : totalRuns - 2;

        for (int i = 0; i < cycledRuns; i++) {
            spawnView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int ii = 0; ii < 10; ii++) {
                        // Batches run in posting order, so with currentIndex reset by
                        // startDrawing, circles are added for indexes 0, 1, 2 and so on.
                        addNextCircle(context);
                    }
                }
            }, 200 * i);
        }

        if (leftover > 0) {
            spawnView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < leftover; i++) {
                        addNextCircle(context);
                    }
                }
            }, 200 * (totalRuns - 1));
        }

    }

    /**
     * Adds circles for the items that are marked as favorite or are in the current list of recent items
     */
    private void highlightMarked(View spawnView, final Context context) {
        spawnView.post(new Runnable() {
            @Override
            public void run() {
                if (EntryStore.entries == null || EntryStore.entries.isEmpty()) {
                    return;
                }

                int currentIndex = 0;
                final int size = EntryStore.entries.size();
                // itemIndex is reset here as well as in restart, so each pass walks from the first
                // entry.
                itemIndex = currentIndex;

                List<Long> recentItems = RecentItems.readRecent(context);

                for (int i = 0; i < size; i++) {
                    if (EntryStore.entries.get(itemIndex).favorite) {
                        addCircle(context, itemIndex, true, false, R.color.CircleColor_4a);
                    }

                    if (recentItems != null && recentItems.size() > 0) {
                        for (int ii = 0; ii < recentItems.size(); ii++) {
                            // Recent items are matched by modified value. A match is removed from
                            // the list readRecent returned, so each value marks one entry.
                            if (recentItems.get(ii).longValue() == EntryStore.entries.get(itemIndex).modified) {
                                addCircle(context, itemIndex, false, true, R.color.CircleColor_4a);
                                recentItems.remove(ii);
                                break;
                            }
                        }
                    }

                    itemIndex++;
                }
            }
        });
    }

    /**
     * Call for drawing the circle based on parameters passed on to the global instance
     */
    void startDrawing(final View spawnView, final Context context) {
        currentIndex = 0;
        colorGroup = 0;

        spawnView.post(new Runnable() {
            @Override
            public void run() {
                addCircles(spawnView, context);
            }
        });
    }

    /**
     * Call for repainting the current fragment view according to changes in favorite and/or recent items
     */
    void restart(final View spawnView, final Context context) {
        RecentItems.refreshRecent(context);
        itemIndex = 0;

        // highlightMarked posts again, so marking happens two queue passes after this call,
        // following refreshRecent.
        spawnView.post(new Runnable() {
            @Override
            public void run() {
                highlightMarked(spawnView, context);
            }
        });
    }


}
