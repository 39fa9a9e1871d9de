/*
 * Marks an entry as password or note; toContentValues writes the matching type string.
 */
package mm.mobile.passkeeper.dataBase;

public enum EntryType {
    ENTRY_TYPE_PASSWORD, ENTRY_TYPE_NOTE
}
