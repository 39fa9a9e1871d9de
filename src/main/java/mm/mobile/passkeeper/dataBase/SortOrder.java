package mm.mobile.passkeeper.dataBase;

/*
 * This enum represents the orders in which the entry should be sorted
 */

public enum SortOrder {
    /**
     * Any order other than SORT_ORDER_DATE sorts by title in EntryStore.
     */
    SORT_ORDER_NAME, SORT_ORDER_DATE
}
