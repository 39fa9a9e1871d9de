/*
 * Drives a backup screen that picks a file, runs an import or export in ImportExportService and
 * reports the outcome. Subclasses supply the stage views, the file picker and what to do with the
 * chosen Uri. This base handles the storage permission request, the picker result, binding to the
 * service and the progress dialog. Once bound, the service's callback opens the dialog on start,
 * forwards progress to it, and on finish dismisses it, posts a result notification and leaves the
 * screen. The stage counter selects which of the two cards is set up, and advanceState moves it
 * forward.
 */
package mm.mobile.passkeeper.dataBase.backup;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import mm.mobile.passkeeper.MainActivity;
import mm.mobile.passkeeper.NotificationResultActivity;
import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;
import mm.mobile.passkeeper.lockUp.LockUpManager;
import mm.mobile.passkeeper.util.ProcessUtils;
import mm.mobile.passkeeper.util.UiUtils;

abstract class BackupActivityBase extends DrawerBaseActivity {

  /**
   * Request codes for the document picker; onActivityResult accepts a picked Uri only for these
   * two, and any other code falls through to onFileCancelled.
   */
  protected final int openRequestCode = 111;
  protected final int createRequestCode = 112;
  protected final String stateKey = "STATE_KEY";
  private final String[] permissions =
      new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
      };

  /**
   * 0 sets up the first card and 1 the second in updateState; any other value sets up neither.
   */
  protected int stage;
  protected CardView firstStateCard;
  protected CardView secondStateCard;

  protected Button actionButton;
  protected Uri uri;
  protected char[] password;
  protected BackupProgressDialog progressDialog;

  private final int permissionRequestCode = 1;
  /**
   * Base id for result notifications; from API 23 it is raised past the highest id already shown
   * with notificationTag, so results stack instead of replacing each other.
   */
  private int notificationId = 10;
  private final String notificationTag = "BACKUP_OPERATION_TAG";

  private ImportExportService exportService;
  /**
   * True between bindExportService and unbindExportService, so onDestroy unbinds only when a bind
   * was made.
   */
  private boolean serviceBound;
  private void navigateToMain() {
    Intent mainActivityIntent = new Intent(BackupActivityBase.this, MainActivity.class);
    startActivity(mainActivityIntent);
    overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
    finish();
  }

  /**
   * Relies on the service's onStarted callback having created progressDialog before the first
   * progress report arrives.
   */
  private void updateProgress(float progress, String message) {
    progressDialog.postProgress(progress, message);
  }

  /**
   * Only WRITE_EXTERNAL_STORAGE is checked, but both storage permissions are requested together;
   * the answer comes back in onRequestPermissionsResult under permissionRequestCode.
   */
  private void requestStoragePermission(Activity context) {
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
      // We do not have permission yet.
      ActivityCompat.requestPermissions(context, permissions, permissionRequestCode);
    } else {

      // We have permission. Do the task.
      openFilePicker();
    }
  }

  /**
   * Runs when the service reports the end of the task. The dialog's dismiss is posted to the main
   * looper with no delay, ahead of the delayed navigation, so it runs first. Navigation is posted
   * to the main looper so it happens on the UI thread whichever thread delivered the callback.
   * Success opens MainActivity; failure goes through navigateHome.
   */
  private void onTaskFinished(final boolean success) {

    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    showResultNotification(success);

    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            if (!success) {
              navigateHome();
            } else {
              navigateToMain();
            }
          }
        },
        100);
  }

  private void showResultNotification(boolean isSuccess) {
    String successText =
        getString((isSuccess) ? R.string.success_exported : R.string.failed_exported);
    Notification.Builder builder = new Notification.Builder(this);
    builder
        .setSmallIcon(R.drawable.lock)
        .setContentTitle(successText)
        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
        .setTicker("PassKeeper");

    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    Intent intent = new Intent(BackupActivityBase.this, NotificationResultActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // Casting the clock to int gives a request code that differs between calls, so each
    // notification gets its own PendingIntent.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(
            this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(pendingIntent);

    // Example on API 23+: with tagged notifications 10 and 12 active and notificationId at 10, the
    // loop lifts it to 12 and the increment gives 13. Below API 23 the id stays 10, so each result
    // replaces the last one with the same tag and id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      StatusBarNotification[] notifications = manager.getActiveNotifications();

      for (StatusBarNotification statusBarNotification : notifications) {
        if (statusBarNotification.getTag() != null
            && statusBarNotification.getTag().contentEquals(notificationTag)) {
          if (statusBarNotification.getId() > notificationId) {
            notificationId = statusBarNotification.getId();
          }
        }
      }
      notificationId++;
    }
    manager.notify(notificationTag, notificationId, builder.build());
  }

  protected abstract void onUriSelected(Uri filePickerUri);

  /**
   * Returns early so it can be called before a subclass has bound actionButton; the text color
   * changes along with the enabled state.
   */
  protected void setButtonEnabled(boolean isEnabled) {
    if (actionButton == null) {
      return;
    }
    actionButton.setEnabled(isEnabled);
    int resourceId = (isEnabled) ? R.color.colorPrimaryDark : R.color.colorAccent;
    actionButton.setTextColor(ContextCompat.getColor(this, resourceId));
  }

  protected abstract void onRestoreState(Bundle savedInstanceState);

  /**
   * The progress callback is installed only later, once serviceConnection reports the connection.
   */
  void bindExportService(Intent serviceIntent) {
    bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    serviceBound = true;
  }

  /**
   * When the app is in the background nothing is started, and the screen only releases its
   * LockUpManager listener. Otherwise it restarts BackupActivity and finishes this one.
   */
  @Override
  protected void navigateHome() {
    if (!ProcessUtils.isAppInForeground(this)) {
      LockUpManager.getInstance().releaseListener(this);
      return;
    }

    Intent screenIntent = new Intent(BackupActivityBase.this, BackupActivity.class);
    startActivity(screenIntent);
    overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
    finish();
  }

  protected abstract void setupFirstStage();

  protected abstract void setupSecondStage();

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    Uri filePickerUri = null;

    // Only an OK result for one of the two picker codes yields a Uri. The grant flags the picker
    // returned are masked to read and write and persisted, so the Uri stays usable later. Every
    // other outcome, including a cancelled picker, calls onFileCancelled.
    if (resultCode == RESULT_OK
        && (requestCode == createRequestCode || requestCode == openRequestCode)) {
      filePickerUri = resultData.getData();
      int takeFlags =
          resultData.getFlags()
              & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      getContentResolver().takePersistableUriPermission(filePickerUri, takeFlags);
    }

    if (filePickerUri != null) {
      onUriSelected(filePickerUri);
    } else {
      onFileCancelled();
    }
  }

  @Override
  public void onBackPressed() {
    // navigateHome finishes this activity first; super then runs the default back handling.
    navigateHome();
    super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // dismiss is posted to the main looper, so it also closes a dialog whose creation is still
    // queued.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Unbinding is a no-op when no bind was made.
    LockUpManager.getInstance().resetRemainingTime();
    unbindExportService();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == android.R.id.home) {
      navigateHome();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // An empty grantResults from a cancelled request counts as denial; only the first entry is
      // checked.
      case permissionRequestCode:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFilePicker();

          } else {
            // Permission denied, Disable the
            // functionality that depends on this permission.
            Toast.makeText(
                    this,
                    "WRITE_EXTERNAL_STORAGE or READ_EXTERNAL_STORAGE permissions denied.",
                    Toast.LENGTH_SHORT)
                .show();
            // Denial ends the flow the same way as a cancelled picker in KeePassImportActivity.
            abortOperation();
          }
          break;
        }

      default:
        {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
  }

  protected abstract void openFilePicker();

  protected abstract void onFileCancelled();

  protected void createProgressDialog() {
    progressDialog = new BackupProgressDialog(this);
  }

  /**
   * The first card must exist in the layout and is hidden on first lookup; the second is optional
   * and stays null when absent. Each card is looked up once, and later calls only rerun the stage
   * setup.
   */
  protected void updateState() {
    if (firstStateCard == null) {
      firstStateCard = findViewById(R.id.first_state);
      firstStateCard.setVisibility(View.INVISIBLE);
    }

    if (secondStateCard == null) {
      secondStateCard = findViewById(R.id.second_state);
      if (secondStateCard != null) {
        secondStateCard.setVisibility(View.INVISIBLE);
      }
    }

    if (stage == 0) {
      setupFirstStage();
    } else if (stage == 1) {
      setupSecondStage();
    }
  }

  /**
   * Moves from stage 0 to 1 and hides the soft keyboard, using actionButton as the anchor view.
   */
  protected void advanceState() {
    stage = stage + 1;
    updateState();
    UiUtils.hideKeyboard(this, actionButton);
  }

  /**
   * Both cards must already have been looked up by updateState. The first slides 500 px left and
   * fades out over 400 ms, and is hidden at 300 ms. The second starts 500 px to the right and
   * transparent, is made visible at once, and slides to 0 while fading in over 400 ms.
   */
  protected void animateToSecondState() {
    firstStateCard
        .animate()
        .translationXBy(-500)
        .setDuration(400)
        .alpha(0)
        .start();

    firstStateCard.postDelayed(new Runnable() {
      @Override
      public void run() {
        firstStateCard.setVisibility(View.INVISIBLE);
      }
    },300);

    secondStateCard.setTranslationX(500);
    secondStateCard.setAlpha(0);

    secondStateCard.animate()
            .alpha(1)
            .translationX(0)
            .setDuration(400)
            .start();

    secondStateCard.setVisibility(View.VISIBLE);
  }

  /**
   * Runtime permission requests exist from API 23; below that the manifest grant applies and the
   * picker opens directly.
   */
  protected void requestFileAccess() {
    // Check SDK version. If equal or above API 23, request permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestStoragePermission(this);

    } else {
      // Do the task.
      openFilePicker();
    }
  }

  /**
   * Pins the current orientation; the sensor variants still allow the 180-degree flip within the
   * same orientation.
   */
  protected void lockOrientation() {
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
  }

  // Service connection callback.
  private ServiceConnection serviceConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          // The cast works because LocalBinder hands back the service object itself, which only
          // holds within the same process.
          exportService = ((ImportExportService.LocalBinder) service).getService();
          // Maps the task lifecycle onto the screen: start creates the dialog, progress feeds it,
          // and finish ends the screen.
          exportService.setCallback(
              new BackupCallback() {
                @Override
                public void onStarted() {
                  createProgressDialog();
                }

                @Override
                public void onProgress(float progress, String operation) {
                  updateProgress(progress, operation);
                }

                @Override
                public void onFinished(boolean result) {
                  onTaskFinished(result);
                }
              });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
          exportService = null;
        }
      };

  void unbindExportService() {
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
    }
  }

  /**
   * Used on permission denial and by subclasses on cancellation; it hands control back to
   * LockUpManager through allowService and reapplies the lock-up settings.
   */
  protected void abortOperation() {
    LockUpManager.getInstance().allowService();
    applyLockUpSettings();
  }
}
