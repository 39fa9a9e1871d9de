/*
 * Runs an import or export as a started foreground service. onStartCommand reads the action type,
 * password and tree Uri from the intent extras, shows an ongoing notification under id 300, and
 * after 200 ms starts the matching task on a new thread. Each task's listener relays start,
 * progress and finish to the callback that a bound activity set through LocalBinder, and progress
 * also refreshes notification 300. On finish the service lets LockUpManager resume and stops
 * itself 200 ms later.
 */
package mm.mobile.passkeeper.dataBase.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import mm.mobile.passkeeper.NotificationResultActivity;
import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.dataBase.CsvImportTask;
import mm.mobile.passkeeper.dataBase.ExportTask;
import mm.mobile.passkeeper.dataBase.ImportTask;
import mm.mobile.passkeeper.lockUp.LockUpManager;

public final class ImportExportService extends Service {

    /**
     * Hands out the service object directly, so binding works only within the app's process.
     */
    private final IBinder binder = new LocalBinder();
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private PendingIntent pendingIntent;
    private Intent notificationIntent;
    /**
     * Created when the service is constructed on the main thread, so its posts run there.
     */
    private Handler handler = new Handler();
    /**
     * Set by a bound activity; it stays null when none has bound, and every use is null-checked.
     */
    private BackupCallback callback;
    private String operationLabel;
    private int progressPercent;
    private char[] backupPassword;
    private ActionType actionType;
    private Uri treeUri;

    /**
     * Returns null for missing extras or a missing key, which makes startTask return without
     * running anything.
     */
    private ActionType getActionType(Bundle bundle) {

        if (bundle == null) {
            return null;
        }

        if (bundle.containsKey("ACTION_TYPE_KEY")) {
            // The enum travels as a Serializable extra, so it comes back through get and a cast.
            return (ActionType) bundle.get("ACTION_TYPE_KEY");
        }

        return null;
    }

    private void startTask() {
        // Nothing starts without a Uri and an action type; export and import also return here
        // without a password.
        if (treeUri == null || actionType == null) {
            return;
        }

        if (actionType == ActionType.ACTION_TYPE_EXPORT) {
            if (backupPassword == null) {
                return;
            }
            ExportTask task = new ExportTask(ImportExportService.this, treeUri, backupPassword);
            task.setListener(new BackupCallback() {
                @Override
                public void onStarted() {
                    if (callback != null) callback.onStarted();
                }

                @Override
                public void onProgress(float progress, String operation) {
                    updateProgress(progress, operation);
                }

                @Override
                public void onFinished(boolean result) {
                    finishOperation(result);
                }
            });
            // Each task is a Runnable on its own thread, keeping the file work off the main
            // thread.
            Thread backGroundThread = new Thread(task);
            backGroundThread.start();
        } else if (actionType == ActionType.ACTION_TYPE_IMPORT) {
            if (backupPassword == null) {
                return;
            }
            ImportTask task = new ImportTask(ImportExportService.this, treeUri, backupPassword);
            task.setListener(new BackupCallback() {
                @Override
                public void onStarted() {
                    if (callback != null) callback.onStarted();
                }

                @Override
                public void onProgress(float progress, String operation) {
                    updateProgress(progress, operation);
                }

                @Override
                public void onFinished(boolean result) {
                    finishOperation(result);
                }
            });
            Thread backGroundThread = new Thread(task);
            backGroundThread.start();
        } else if (actionType == ActionType.ACTION_TYPE_IMPORT_KEE_PASS) {
            // This branch has no password check; KeePassImportActivity sends no password extra, so
            // backupPassword is null here.
            CsvImportTask task = new CsvImportTask(ImportExportService.this, treeUri, backupPassword);
            task.setListener(new BackupCallback() {
                @Override
                public void onStarted() {
                    if (callback != null) callback.onStarted();
                }

                @Override
                public void onProgress(float progress, String operation) {
                    updateProgress(progress, operation);
                }

                @Override
                public void onFinished(boolean result) {
                    finishOperation(result);
                }
            });
            Thread backgroundThread = new Thread(task);
            backgroundThread.start();
        }
    }

    private void updateProgress(float progress, String operation) {
        // No screen may be bound, for example after the system redelivered the intent.
        if (callback != null) callback.onProgress(progress, operation);
        // Example: 0.425 gives 42, shown in the notification title as the operation label followed
        // by 42%.
        progressPercent = (int) (progress * 100);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        // Uses the same id as startForeground, so the foreground notification is updated in place
        // rather than a second one being added.
        notificationManager.notify(300, buildNotification());
    }

    private void finishOperation(boolean result) {
        if (callback != null) callback.onFinished(result);

        // Runs for success and failure alike.
        LockUpManager.getInstance().allowService();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passing true removes notification 300 together with the foreground state.
                stopForeground(true);
                stopSelf();
            }
        }, 200);
    }

    private void startForegroundNotification() {
        Notification notification;

        // From API 26 a foreground notification needs a channel, so the channel is created before
        // the notification that names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            notification = buildChannelNotification();
        } else {
            notification = buildNotification();
        }
        startForeground(300, notification);
    }

    private char[] getPassword(Bundle bundle) {

        if (bundle == null) {
            return null;
        }

        if (bundle.containsKey("PROVIDED_PASSWORD_KEY")) {
            return bundle.getCharArray("PROVIDED_PASSWORD_KEY");
        } else {
            return null;
        }
    }

    private Notification buildChannelNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "PassKChannel");

        // This notification has no progress bar; one appears once updateProgress replaces it with
        // buildNotification under the same id.
        builder.setOngoing(true)
                .setSmallIcon(R.drawable.lock)
                .setContentTitle("Locked")
                .setTicker("PassKeeper")
                .setColor(ContextCompat.getColor(ImportExportService.this, R.color.colorPrimary));

        return builder.build();
    }

    private Uri getTreeUri(Bundle bundle) {

        if (bundle == null) {
            return null;
        }

        if (bundle.containsKey("TREE_URI_KEY")) {
            String uriString = bundle.getString("TREE_URI_KEY");

            // The sender stores the Uri as a string, and it is parsed back here.
            return Uri.parse(uriString);
        } else {
            return null;
        }
    }

    public void setCallback(BackupCallback callback) {
        this.callback = callback;
    }

    private Notification buildNotification() {
        // The builder, intent and PendingIntent are created once and reused, so each progress
        // update changes only the title and the bar.
        if (notificationBuilder == null) {
            notificationBuilder = new Notification.Builder(ImportExportService.this);
        }
        // A determinate bar with a maximum of 100 matches the range of progressPercent.
        notificationBuilder.setSmallIcon(R.drawable.lock)
                .setContentTitle(getNotificationText())
                .setTicker("PassKeeper")
                .setColor(ContextCompat.getColor(ImportExportService.this, R.color.colorPrimary))
                .setProgress(100, progressPercent, false);

        if (notificationIntent == null) {
            notificationIntent = new Intent(ImportExportService.this, NotificationResultActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(pendingIntent);

        return notificationBuilder.build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every start.
        CharSequence name = "PassK";
        String description = "PassK notification channel";
        // Low importance posts without sound, and private visibility hides the content on a secure
        // lock screen.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel =
                new NotificationChannel("PassKChannel", name, importance);
        channel.setDescription(description);
        channel.setLightColor(getColor(R.color.colorPrimary));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private String getNotificationText() {
        // No separator is added between the label and the number.
        return operationLabel + progressPercent + "%";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();

        actionType = getActionType(extras);
        // Anything other than export, including the KeePass import and a missing type, gets the
        // importing label.
        operationLabel =
                getString(
                        (actionType == ActionType.ACTION_TYPE_EXPORT)
                                ? R.string.exporting
                                : R.string.importing);
        backupPassword = getPassword(extras);
        treeUri = getTreeUri(extras);
        startForegroundNotification();

        // The 200 ms delay gives the starting activity time to bind and set the callback; without
        // one the task runs and only the notification shows its progress.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        startTask();
                    }
                },
                200);

        // If the process is killed, the system restarts the service with the same intent, so the
        // task runs again from its extras.
        return START_REDELIVER_INTENT;
    }

    /**
     * Sent as the ACTION_TYPE_KEY extra; it chooses which task startTask runs.
     */
    enum ActionType {
        ACTION_TYPE_IMPORT,
        ACTION_TYPE_EXPORT,
        ACTION_TYPE_IMPORT_KEE_PASS
    }

    class LocalBinder extends Binder {

        ImportExportService getService() {
            return ImportExportService.this;
        }
    }
}
