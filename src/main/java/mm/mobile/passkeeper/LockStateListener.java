package mm.mobile.passkeeper;

interface LockStateListener {
    /**
     * Receives whether a scanned finger was recognized.
     */
    void onStateChanged(boolean recognized);
}
