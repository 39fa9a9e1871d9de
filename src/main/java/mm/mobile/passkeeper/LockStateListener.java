package mm.mobile.passkeeper;

interface LockStateListener {
    /**
     * Receives the visible flag passed by whoever reports the state.
     */
    void onStateChanged(boolean visible);
}
