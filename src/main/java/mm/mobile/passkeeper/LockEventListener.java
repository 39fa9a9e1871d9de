/*
 * Callbacks reporting a fingerprint setup's outcome: saved, password chosen, or declined.
 */
package mm.mobile.passkeeper;

public interface LockEventListener {

    void onFingerprintSaved();

    void onUsePassword();

    void onFingerprintDeclined();
}
