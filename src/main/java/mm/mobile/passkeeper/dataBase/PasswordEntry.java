package mm.mobile.passkeeper.dataBase;

/**
 * A stored note: title, text, favorite flag,
 * group id and modification time.
 */

public class PasswordEntry{
    private String title, secret;
    /**
     * Boxed, so it is null if the constructor got null, and getFavorite then returns null.
     */
    private Boolean favorite; // indicate favorite
    private long groupId, modifiedTime; // group and time modified

    public PasswordEntry(String title, String secret, Boolean favorite,long groupId, long modifiedTime) {
        this.title = title;
        this.secret = secret;
        this.favorite = favorite;
        this.groupId = groupId;
        this.modifiedTime = modifiedTime;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The only field that can change; all the others are fixed at construction.
     */
    public void setFavorite(boolean favorite){this.favorite = favorite;}

    public String getSecret() {
        return secret;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public long getGroupId() {
        return groupId;
    }

    /**
     * DateComparator orders entries by this value.
     */
    public long getModifiedTime(){
        return modifiedTime;
    }
}
