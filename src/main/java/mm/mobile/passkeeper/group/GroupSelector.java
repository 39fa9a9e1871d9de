/*
 * Adds a tappable bar at the top of a container that shows the current group filter and opens a
 * popup menu of groups. Menu items use each group's list position as the item id and are followed
 * by an Edit item with id 30; the static items, including "all", come from menu_group. Picking a
 * group maps its position to an id, "all" uses -1, and Edit opens a GroupManager whose Done result
 * becomes the new id. Each change goes through setGroupId, which focuses the search bar if one is
 * set, passes the id to the listener as a filter and redraws the label and icon. dim and undim
 * fade the bar and block or allow the menu.
 */
package mm.mobile.passkeeper.group;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mm.mobile.passkeeper.R;

public class GroupSelector extends GroupDialogBase implements PopupMenu.OnMenuItemClickListener {

    /**
     * Null until Edit is first chosen; afterwards it holds the latest GroupManager dialog.
     */
    public Dialog dialog;
    private long groupId;
    private TextView label;
    private ImageView icon;
    private View bar;
    private List<GroupHelper.Group> groups = new ArrayList<>();
    private SearchBar searchBar;
    /**
     * Cleared by dim, which makes taps on the bar do nothing.
     */
    private boolean enabled = true;

    public GroupSelector(Context context, ListenerDispatcher listener, ViewGroup container) {
        this.context = context;
        this.listener = listener;
        createBar(container);
    }

    private void selectIndex(int which) {
        // Example: which 2 becomes GroupHelper.getGroupId(context, 2), while -1 passes through
        // unchanged as the "all" filter.
        groupId = which >= 0 ? GroupHelper.getGroupId(context, which) : which;
        setGroupId(groupId);
    }

    private void showGroupMenu(final View anchor) {
        if (!enabled) {
            return;
        }
        // The reload keeps menu positions and the list that onMenuItemClick checks against in sync
        // with storage.
        reloadGroups();
        final PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.menu_group);
        for (int i = 0, c = groups.size(); i < c; i++) {
            popupMenu.getMenu().add(Menu.NONE, i, i, groups.get(i).name);
        }
        // Order groups.size puts Edit after every group item.
        popupMenu.getMenu().add(Menu.NONE, 30, groups.size(), context.getString(R.string.edit));
        popupMenu.show();
    }

    private void createBar(ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bar = inflater.inflate(R.layout.group_select_bar, container, false);
        // Index 0 makes the bar the container's first child.
        container.addView(bar, 0);
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View anchor = bar.findViewById(R.id.anchorPoint);
                showGroupMenu(anchor);
            }
        });
        label = bar.findViewById(R.id.current_group_text);
        icon = bar.findViewById(R.id.groupIcon);
    }

    private void applyGroup(long groupId) {
        if (searchBar != null) {
            searchBar.requestSearchFocus();
        }
        listener.setFilterId(groupId);
        updateLabel(groupId);
    }

    private void updateLabel(long groupId) {
        List<GroupHelper.Group> groups = GroupHelper.loadGroups(context);
        int index = GroupHelper.indexOfGroup(groupId, groups);
        // Ids of 0 or below, or ids no longer stored, show the "all" label; the icon is still
        // taken from getGroupIcon for that id.
        if (groupId > 0 && index >= 0) {
            label.setText(groups.get(index).name);
        } else {
            label.setText(context.getString(R.string.all));
        }
        icon.setImageDrawable(GroupHelper.getGroupIcon(context, groupId));
    }

    private void reloadGroups() {
        groups = GroupHelper.loadGroups(context);
    }

    private void showEditor() {
        // false leaves out the none row, so an unknown selection falls back to the last group's
        // radio.
        final GroupManager groupManager = new GroupManager(context, groupId, false);
        dialog = groupManager.getDialog();
        groupManager.setOnGroupSelectedListener(new GroupListener() {
            @Override
            public void onGroupSelected(long groupId) {
                GroupSelector.this.groupId = groupId;
                setGroupId(GroupSelector.this.groupId);
            }
        });
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long id) {
        groupId = id;
        applyGroup(groupId);
    }

    public void setSearchBar(SearchBar searchBar) {
        this.searchBar = searchBar;
    }

    /**
     * Only forwards to the listener's detach.
     */
    public void notifyChanged() {
        listener.detach();
    }

    public void dim() {
        bar.setAlpha(0.5f);
        enabled = false;
    }

    public void undim() {
        bar.setAlpha(1f);
        enabled = true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Item ids below groups.size are group positions; 30 and the "all" item are checked after
        // them.
        for (int i = 0; i < groups.size(); i++) {
            if (item.getItemId() == i) {
                selectIndex(i);
                return true;
            }
        }
        if (item.getItemId() == 30) {
            showEditor();
            return true;
        } else if (item.getItemId() == R.id.all_item) {
            selectIndex(-1);
            return true;
        }
        return false;
    }
}
