/*
 * Shows a non-cancelable progress dialog from any thread by posting every UI step to the main
 * looper. The constructor queues the dialog's creation, so the dialog and its views exist only
 * once that runs. Progress, title and dismiss posted later run after it, in queue order.
 */
package mm.mobile.passkeeper.dataBase.backup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import mm.mobile.passkeeper.R;

class BackupProgressDialog {

  /**
   * The FIFO queue of this main-looper handler is what orders creation before every later update.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  private Context context;
  private Dialog dialog;
  private ProgressBar progressBar;
  private TextView progressText;
  private TextView titleText;
  private TextView operationText;

  /**
   * The dialog is created later on the main looper; progress updates and dismiss are posted after
   * it.
   */
  BackupProgressDialog(Context context) {
    this.context = context;
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            showDialog();
          }
        });
  }

  private void showDialog() {
    dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.backup_progress_dialog);

    dialog.setOnDismissListener(
        new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {}
        });
    // Not cancelable, so back or an outside touch cannot close it; only dismiss does.
    dialog.setCancelable(false);
    dialog.show();
    bindViews();
  }

  private void updateProgressView(float progress, String operation) {
    // Stays null only if the layout lacks R.id.progress_bar.
    if (progressBar == null) {
      return;
    }
    // Progress is a fraction scaled to a percent and truncated, e.g. 0.427 gives 42.
    int progressInt = (int) (progress * 100);
    // The animated overload exists from API 24.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      progressBar.setProgress(progressInt, true);
    } else {
      progressBar.setProgress(progressInt);
    }
    progressText.setText(String.valueOf(progressInt) + "%");
    operationText.setText(operation);
  }

  private void bindViews() {
    progressBar = dialog.findViewById(R.id.progress_bar);
    progressText = dialog.findViewById(R.id.progress);
    operationText = dialog.findViewById(R.id.operation);
    titleText = dialog.findViewById(R.id.title);
  }

  /**
   * Posted like showDialog, so a dismiss called before the dialog is shown still closes it.
   */
  void dismiss() {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            if (dialog != null) {
              dialog.dismiss();
            }
          }
        });
  }

  /**
   * Synchronized and posted, so worker threads may call it; each call becomes one UI update on the
   * main thread.
   */
  public synchronized void postProgress(final float progress, final String operation) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            Log.d("UPDATE", "Update progress" + progress);
            updateProgressView(progress, operation);
          }
        });
  }

  /**
   * titleText is bound by the time this runs because the constructor's post was queued first.
   */
  void setTitle(final String title) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            titleText.setText(title);
          }
        });
  }
}
