/*
 * Forwards each ItemActions call to every registered listener in the order they were added, so
 * callers can treat the whole set as one ItemActions.
 */
package mm.mobile.passkeeper.group;

import java.util.ArrayList;
import java.util.List;

import mm.mobile.passkeeper.items.ItemActions;
import mm.mobile.passkeeper.items.ItemView;

public final class ListenerDispatcher implements ItemActions {

    List<ItemActions> listeners = new ArrayList<>();

    @Override
    public void detach() {
        for (ItemActions listener : listeners) {
            listener.detach();
        }
        // After detach the list is empty, so later calls reach no one until listeners are added
        // again.
        listeners.clear();
    }

    @Override
    public void setFilterId(long groupId) {

        for (ItemActions listener : listeners) {
            listener.setFilterId(groupId);
        }
    }

    @Override
    public void setFilterText(String query) {
        for (ItemActions listener : listeners) {
            listener.setFilterText(query);
        }
    }

    @Override
    public void onOtherItemChanged(ItemView itemView) {
        for (ItemActions listener : listeners) {
            listener.onOtherItemChanged(itemView);
        }
    }

    public void addListener(ItemActions itemActions) {
        if (listeners == null){
            listeners = new ArrayList<>();
        }

        // There is no duplicate check, so a listener added twice gets every call twice.
        listeners.add(itemActions);
    }
}
