package mm.mobile.passkeeper;

public interface ToggleListener {

    /**
     * Receives whether the login succeeded.
     */
    void onLoginResult(boolean success);
}
