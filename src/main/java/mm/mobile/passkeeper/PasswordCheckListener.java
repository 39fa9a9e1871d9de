package mm.mobile.passkeeper;

interface PasswordCheckListener {
    /**
     * Receives whether the edit overlay is now shown.
     */
    void onResult(boolean visible);
}
