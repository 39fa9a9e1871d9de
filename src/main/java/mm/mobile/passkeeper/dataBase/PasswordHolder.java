package mm.mobile.passkeeper.dataBase;

/**
 * Hold the current user master password.
 */

public final class PasswordHolder{

    public static void setPassword(char[] password){
        // Keeps the caller's array itself, not a copy; the field is null until first set.
        PasswordHolder.password = password;
    }

    /**
     * Return the user master password.
     */
    public static char[] getPassword(){
        return password;
    }

    private static char[] password;
}
