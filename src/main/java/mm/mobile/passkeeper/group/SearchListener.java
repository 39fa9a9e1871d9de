package mm.mobile.passkeeper.group;

/**
 * Listen to a search query text changes or search bar clear button state changes.
 */
public interface SearchListener {

    /**
     * Called on every text change, after the filter text has been dispatched.
     */
    void onQueryChanged();

    void onClearStateChanged();
}
