package mm.mobile.passkeeper.group;

/**
 * Listen to a group or folder selection.
 */
public interface GroupListener {
    /**
     * @param groupId group id
     */
    void onGroupSelected(long groupId);
}
