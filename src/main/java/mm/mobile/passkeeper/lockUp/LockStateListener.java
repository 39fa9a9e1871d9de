/*
 * Callbacks LockUpManager uses to ask the current screen to lock or open settings.
 */
package mm.mobile.passkeeper.lockUp;

public interface LockStateListener {
    void onLockRequired();

    void onSettingsRequested();
}
