package mm.mobile.passkeeper;

public interface ToggleListener {

    /**
     * Receives the on flag passed by the caller.
     */
    void onToggled(boolean on);
}
