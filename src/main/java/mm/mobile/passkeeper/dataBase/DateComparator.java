package mm.mobile.passkeeper.dataBase;

import java.util.Comparator;

// Comparator to sort password entries by modified date
class DateComparator implements Comparator {

    DateComparator(){
    }

    /**
     * Newest first: a larger modified time sorts earlier, and equal times compare as 0.
     */
    public int compareByModified(PasswordEntry one, PasswordEntry another){
        // Reverse the sort order to get latest date first
        if (one.getModifiedTime() > another.getModifiedTime()){
            return -1;
        }else if (one.getModifiedTime() == another.getModifiedTime()){
            return 0;
        }else {
            return 1;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Raw type, so any object other than a PasswordEntry throws ClassCastException.
        return compareByModified((PasswordEntry) o1, (PasswordEntry) o2);
    }
}
