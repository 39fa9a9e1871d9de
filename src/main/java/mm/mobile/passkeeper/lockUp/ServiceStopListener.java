/*
 * Callback that LockUpManager invokes when the lock-up service is stopped.
 */
package mm.mobile.passkeeper.lockUp;

interface ServiceStopListener {
    void onServiceStop();
}
