/*
 * Holds the shared state of the lock-up feature in one eagerly created instance. Activities set
 * the lock time, reset the countdown on user activity and register as the listener. LockUpService
 * lowers remainingTime each second and, at zero, calls onEnterBackground, which dismisses any lock
 * screen and asks the listener to lock. Starting the service needs a prior allowService call and a
 * positive time, and stopLockUpService withdraws that permission again. Writes to remainingTime
 * from both sides are synchronized on this instance so resets and decrements don't interleave.
 */
package mm.mobile.passkeeper.lockUp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import mm.mobile.passkeeper.util.ProcessUtils;

public final class LockUpManager {
    private static final LockUpManager instance = new LockUpManager();
    /**
     * Milliseconds left before locking. It is package-private so LockUpService can lower it while
     * holding this instance's lock.
     */
    int remainingTime;
    public LockStateListener listener;
    public boolean inBackground;
    private LockScreen lockScreen;
    private int lockUpTime;
    private ServiceStopListener serviceStopListener;
    private Intent serviceIntent;
    private boolean serviceRunning;
    /**
     * Starts true and is set true again by every onEnterBackground call. Only disable() turns it
     * off.
     */
    private boolean enabled = true;
    /**
     * Gate for starting the service. It is set by allowService and cleared by stopLockUpService.
     */
    private boolean lockUpActive = false;

    private LockUpManager() {
        resetRemainingTime();
    }

    public static synchronized LockUpManager getInstance() {
        return instance;
    }

    private boolean hasLockTime() {
        return lockUpTime > 0;
    }

    /**
     * Returns null without starting anything when lock-up is inactive or the time is zero or less.
     * The intent is built once from the first context and reused, and each call replaces the
     * listener.
     */
    Intent startLockUpService(Context context, LockStateListener lockStateListener) {
        if (!lockUpActive || !hasLockTime()) {
            return null;
        }
        if (serviceIntent == null) {
            this.serviceIntent = new Intent(context, LockUpService.class);
        }
        this.listener = lockStateListener;
        context.startService(this.serviceIntent);
        return this.serviceIntent;

    }

    public synchronized void setLockUpTime(int lockUpTime) {
        this.lockUpTime = lockUpTime;
        this.remainingTime = lockUpTime;
    }

    /**
     * Called when the countdown reaches zero. The 300 ms delay lets the lock screen close first.
     * The listener is read only when the delay ends, and the lock request goes out only if the app
     * is still in the foreground.
     */
    public void onEnterBackground(final Context context) {
        inBackground = true;
        enabled = true;
        if (lockScreen != null) {
            lockScreen.dismiss();
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null && ProcessUtils.isAppInForeground(context)) {
                    listener.onLockRequired();
                }
            }
        }, 300);
    }

    void setServiceStopListener(ServiceStopListener serviceStopListener) {
        this.serviceStopListener = serviceStopListener;
    }

    void setLockScreen(LockScreen lockScreen) {
        this.lockScreen = lockScreen;
    }

    void setServiceRunning(boolean serviceRunning) {
        this.serviceRunning = serviceRunning;
    }

    /**
     * Exceptions from stopService are printed and passed over, so the stop listener and the
     * inactive flag are still updated.
     */
    public void stopLockUpService(Context context) {
        if (serviceIntent != null && context != null) {
            try {
                context.stopService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (serviceStopListener != null) {
            serviceStopListener.onServiceStop();
        }
        lockUpActive = false;
    }

    public boolean isLockUpEnabled() {
        return enabled && hasLockTime();
    }

    /**
     * listener is nulled right after this call, so the delayed check in onEnterBackground finds no
     * listener unless one registers again within 300 ms.
     */
    public void releaseListener(Context context) {
        onEnterBackground(context);
        listener = null;
    }

    boolean canLock() {
        // True only when the service isn't running and the app isn't marked as in background.
        return !serviceRunning && !inBackground;
    }

    public void disable() {
        enabled = false;
    }

    public synchronized void resetRemainingTime() {
        this.remainingTime = lockUpTime;
    }

    public void allowService() {
        lockUpActive = true;
    }

    int getLockUpTime() {
        return lockUpTime;
    }

    void requestSettings() {
        if (listener != null) {
            listener.onSettingsRequested();
        }
    }

    public Intent getServiceIntent() {
        return serviceIntent;
    }

    interface LockScreen {
        void dismiss();
    }

}
