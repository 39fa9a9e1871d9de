/*
 * Shared base for backup steps. It holds the context, target Uri and password, passes progress to
 * an optional BackupCallback, and ends with a success, failure or cancel report. Progress is a
 * running sum of step sizes divided by total, which callers must set first. Failure and cancel
 * both report false and remove the partial backup database. Success waits briefly, reports true,
 * then resets the lock timer on the main thread.
 */
package mm.mobile.passkeeper.dataBase;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import mm.mobile.passkeeper.dataBase.backup.BackupCallback;
import mm.mobile.passkeeper.lockUp.LockUpManager;

public class BackupOperation {
    final Handler workerHandler;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected Context context;
    protected char[] password;
    Uri backupUri;

    BackupCallback listener;
    boolean cancelled;

    private int done;
    int total;

    BackupOperation(Context context, Uri backupUri, char[] password) {
        // Bound to the looper of the thread that builds the operation, so that thread must have a
        // looper.
        workerHandler = new Handler(Looper.myLooper());
        this.context = context;
        this.backupUri = backupUri;
        this.password = password;
    }

    void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    void reportStatus(final String message) {
        if (listener == null)
            return;
        listener.onProgress(0.f, message);
    }

    void advanceProgress(final String message, final int progress) {
        if (listener == null)
            return;
        done += progress;
        // This is float division. With total 200 and two steps of 50, done is 100 and the fraction
        // is 100/200 = 0.5. A total of zero yields infinity or NaN, not an exception.
        final float fraction = (float) done / total;
        listener.onProgress(fraction, message);
        Log.d("OP", "OPERATION " + done + "/" + total);
        Log.d("OP", "OPERATION UPDATE " + fraction + " " + message);
    }

    public void setListener(BackupCallback listener) {
        this.listener = listener;
    }

    void onSuccess() {
        pause();
        listener.onFinished(true);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LockUpManager.getInstance().resetRemainingTime();
            }
        });
    }

    void onFailure() {
        listener.onFinished(false);
        deleteBackupDatabase();
    }

    void onCancel() {
        listener.onFinished(false);
        deleteBackupDatabase();
    }

    void deleteBackupDatabase() {
        if (context != null && context.getDatabasePath("myPasswordsBackup").exists()) {
            context.deleteDatabase("myPasswordsBackup");
        }
    }


    static class ProgressCounts {
        static int entries, unpinnedNotes, pinnedNotes;
    }
}
