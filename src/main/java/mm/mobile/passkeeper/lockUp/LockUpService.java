/*
 * Runs as a foreground service that counts the lock-up time down once a second and shows the time
 * left in an ongoing notification. Each Timer tick lowers LockUpManager.remainingTime and
 * refreshes the notification. In the last five seconds it opens AutoLockActivity if the app is in
 * the foreground. At zero it triggers the lock through LockUpManager.onEnterBackground, stops
 * itself and clears the clipboard a second later. LockUpManager reaches this service through the
 * ServiceStopListener registration to stop the countdown and drop the notification, and the
 * running flag set here is what LockUpManager.canLock reads.
 */
package mm.mobile.passkeeper.lockUp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

import mm.mobile.passkeeper.NotificationResultActivity;
import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.util.ClipboardHelper;
import mm.mobile.passkeeper.util.MathUtils;
import mm.mobile.passkeeper.util.ProcessUtils;

public final class LockUpService extends Service implements ServiceStopListener {

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private NotificationCompat.Builder compatBuilder;
    private Intent activityIntent;
    private PendingIntent pendingIntent;

    private Timer timer;
    /**
     * Makes AutoLockActivity open once per approach to zero. It is cleared when the time rises
     * above five seconds again after a reset.
     */
    private boolean autoLockLaunched;
    private Handler handler = new Handler(Looper.getMainLooper());

    private void startLockUp() {
        // Cancels any earlier timer first, so a repeated start command doesn't leave two timers
        // lowering the same value.
        if (timer != null) {
            this.timer.cancel();
        }
        LockUpManager.getInstance().setServiceRunning(true);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        startForegroundNotification();
        startCountdown();
        LockUpManager.getInstance().setServiceStopListener(LockUpService.this);
    }

    private void stopLockUp() {
        if (timer != null) {
            timer.cancel();
        }
        stopForegroundNotification();
        LockUpManager.getInstance().setServiceRunning(false);
    }

    private void startForegroundNotification() {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = buildCompatNotification();
        } else {
            notification = buildNotification();
        }
        // Id 400 is shared with updateNotification, so each update replaces this foreground
        // notification.
        startForeground(400, notification);
    }

    private void stopForegroundNotification() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    private void updateNotification() {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = buildCompatNotification();
        } else {
            notification = buildNotification();
        }
        notificationManager.notify(400, notification);
    }

    private Notification buildCompatNotification() {
        createNotificationChannel();

        // The first call builds a plain "Locked" notification, and later calls only refresh the
        // title and progress on the same builder.
        if (compatBuilder == null) {
            this.compatBuilder = new NotificationCompat.Builder(this, "PassKChannel")
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.lock)
                    .setContentTitle("Locked")
                    .setTicker("PassKeeper")
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            this.compatBuilder.setContentTitle(getNotificationText())
                    .setProgress(100, (int) getNotificationProgress(), false);
        }

        if (activityIntent == null) {
            activityIntent = new Intent(this, NotificationResultActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (pendingIntent == null) {
            // The request code is the current time in milliseconds cast to int. The content intent
            // is attached only here, when the PendingIntent is first created.
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            this.compatBuilder.setContentIntent(pendingIntent);
        }

        return this.compatBuilder.build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "PassKChannel",
                    "PassK",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("PassK notification channel");
            channel.setLightColor(getColor(R.color.colorPrimary));
            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildNotification() {
        // Same first-call and update pattern as buildCompatNotification, used below Android O.
        if (notificationBuilder == null) {
            this.notificationBuilder = new Notification.Builder(this);
            this.notificationBuilder
                    .setSmallIcon(R.drawable.lock)
                    .setContentTitle("Locked")
                    .setTicker("PassKeeper")
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            this.notificationBuilder.setContentTitle(getNotificationText())
                    .setProgress(100, (int) getNotificationProgress(), false);
        }

        if (activityIntent == null) {
            activityIntent = new Intent(this, NotificationResultActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            this.notificationBuilder.setContentIntent(pendingIntent);
        }

        return notificationBuilder.build();
    }

    private String getNotificationText() {
        // Integer division drops partial seconds, e.g. 12500 ms shows as 12 seconds.
        return getString(R.string.auto_lock_at) + " " + LockUpManager.getInstance().remainingTime / 1000 + " seconds";
    }

    // Percentage of the lock-up time that has already elapsed
    private float getNotificationProgress() {
        // E.g. a lock time of 30000 with 12000 left gives 100 - 40 = 60.
        return 100f - ((float) LockUpManager.getInstance().remainingTime / (float) LockUpManager.getInstance().getLockUpTime()) * 100;
    }

    /**
     * The first tick comes after one second and then one follows every second. With a 30000 ms
     * lock time, 5000 remains after 25 ticks and AutoLockActivity is requested, and after 30 ticks
     * the lock runs. A touch that resets the value to 30000 makes the next tick 29000, which
     * clears autoLockLaunched.
     */
    private synchronized void startCountdown() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Locked like resetRemainingTime, so a reset from the main thread is not lost.
                synchronized (LockUpManager.getInstance()) {
                    LockUpManager.getInstance().remainingTime -= 1000;
                    LockUpManager.getInstance().remainingTime =
                            MathUtils.clamp(LockUpManager.getInstance().remainingTime, 0, Integer.MAX_VALUE);
                }
                updateNotification();
                if (LockUpManager.getInstance().remainingTime <= 0) {
                    stopAndLock();
                } else if (!autoLockLaunched && LockUpManager.getInstance().remainingTime <= 5000) {
                    showAutoLockIfAllowed();
                } else if (LockUpManager.getInstance().remainingTime > 5000 && autoLockLaunched) {
                    autoLockLaunched = false;
                }
            }
        }, 1000, 1000);
    }

    private void showAutoLockIfAllowed() {
        if (!ProcessUtils.isAppInForeground(this)) {
            return;
        }

        // The launch is posted to the main thread, and the flag is set there only after
        // startActivity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                launchAutoLockActivity();
            }
        });
    }

    private void launchAutoLockActivity() {
        Intent intent = new Intent(this, AutoLockActivity.class);
        // NEW_TASK is required to start an activity from a service context. EXCLUDE_FROM_RECENTS
        // keeps the warning screen out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        autoLockLaunched = true;
    }

    private void stopAndLock() {
        // Stops ticking, then dismisses any warning screen and schedules the lock through
        // LockUpManager. It queues the clipboard clear on the main thread one second later and
        // stops the service, which leads to onDestroy.
        if (timer != null) {
            timer.cancel();
        }
        LockUpManager.getInstance().onEnterBackground(LockUpService.this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearClipboard();
            }
        }, 1000);
        stopSelf();
    }

    private void clearClipboard() {
        ClipboardHelper.clearClipboard(LockUpService.this);
    }

    @Override
    public void onServiceStop() {
        // Called from LockUpManager.stopLockUpService. It stops the countdown and the foreground
        // notification, while stopService ends the service itself.
        stopLockUp();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the service under START_STICKY, and no
        // countdown is started then.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        startLockUp();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopLockUp();
        // Clears the stop listener so LockUpManager no longer calls into a destroyed service.
        LockUpManager.getInstance().setServiceStopListener(null);
    }
}
