/*
 * Operations a list row supports: removal, group and text filtering, and reacting to another row's
 * change.
 */
package mm.mobile.passkeeper.items;

public interface ItemActions {
    void detach();
    void setFilterId(long filterId);
    void setFilterText(String filterText);
    void onOtherItemChanged(ItemView source);
}
