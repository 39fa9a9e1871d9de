package mm.mobile.passkeeper;

interface PasswordCheckListener {
    /**
     * Receives a single boolean result chosen by the caller.
     */
    void onResult(boolean correct);
}
