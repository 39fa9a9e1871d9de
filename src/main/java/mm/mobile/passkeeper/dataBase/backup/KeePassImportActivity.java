/*
 * Imports a KeePass CSV export through ImportExportService in a single stage. The first card's
 * button calls stopLockService, asks for storage access and opens a picker for text files. The
 * picked Uri is sent to the service without a password, and the activity binds to follow progress
 * in a dialog titled for the CSV import. A cancelled picker aborts the operation.
 */
package mm.mobile.passkeeper.dataBase.backup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import mm.mobile.passkeeper.R;

public class KeePassImportActivity extends BackupActivityBase {

  private Handler mainHandler = new Handler(Looper.getMainLooper());

  private void startImportService() {
    stopLockService();

    Intent backGroundServiceIntent =
        new Intent(KeePassImportActivity.this, ImportExportService.class);
    // The password extra is left out; startTask's KeePass branch is the only one that runs without
    // it.
    backGroundServiceIntent.putExtra(
        "ACTION_TYPE_KEY", ImportExportService.ActionType.ACTION_TYPE_IMPORT_KEE_PASS);
    backGroundServiceIntent.putExtra("TREE_URI_KEY", uri.toString());
    startService(backGroundServiceIntent);
    bindExportService(backGroundServiceIntent);
  }

  @Override
  protected void onUriSelected(Uri filePickerUri) {
    this.uri = filePickerUri;

    // Posted to the main looper, so the service starts 500 ms after onActivityResult has returned.
    mainHandler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            startImportService();
          }
        },
        500);
  }

  @Override
  protected void onCreateContent(Bundle savedInstanceState) {
    setContentView(R.layout.activity_kee_pass_import);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setTitle(R.string.import_kee_database);
    }
    setupActionBar();

    onRestoreState(savedInstanceState);
    updateState();
  }

  /**
   * Nothing is saved, so each creation starts at stage 0 and shows the first card.
   */
  @Override
  protected void onRestoreState(Bundle savedInstanceState) {}

  @Override
  protected void setupFirstStage() {
    firstStateCard.setVisibility(View.VISIBLE);
    Button setFileButton = findViewById(R.id.set_backup_file_button);
    setFileButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            stopLockService();
            requestFileAccess();
          }
        });
  }

  /**
   * No second stage: the flow goes from the file pick straight to the service.
   */
  @Override
  protected void setupSecondStage() {}

  @Override
  protected void openFilePicker() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.setType("text/*");
    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivityForResult(intent, openRequestCode);
  }

  @Override
  protected void onFileCancelled() {
    abortOperation();
  }

  @Override
  protected void createProgressDialog() {
    super.createProgressDialog();
    // setTitle is posted after the dialog's queued creation, so the title lands on the shown
    // dialog.
    progressDialog.setTitle(getString(R.string.importing_kee_pass_csv));
  }
}
