/*
 * Orders notes alphabetically by title, ignoring case, as a raw Comparator over PasswordEntry
 * objects.
 */
package mm.mobile.passkeeper.dataBase;

import java.util.Comparator;

// Comparator to sort password entries by title
class TitleComparator implements Comparator {

    TitleComparator() {
    }

    public int compareByTitle(PasswordEntry one, PasswordEntry another) {
        // A null title throws NullPointerException; "abc" and "ABC" compare equal.
        return one.getTitle().compareToIgnoreCase(another.getTitle());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByTitle((PasswordEntry) o1, (PasswordEntry) o2);
    }

}
