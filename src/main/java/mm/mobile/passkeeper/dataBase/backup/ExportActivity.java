/*
 * Runs a two-stage export on top of BackupActivityBase. Stage one takes a backup password of at
 * least four characters, and its next button calls advanceState. Stage two stops the lock service
 * and requests file access, which leads to a create-document picker. onUriSelected then locks
 * orientation and starts and binds ImportExportService with the export action, the chosen location
 * and the password. password and stage are kept in saved instance state and restored before
 * updateState builds the screen, so a recreated activity returns to the same stage.
 */
package mm.mobile.passkeeper.dataBase.backup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import mm.mobile.passkeeper.R;

public class ExportActivity extends BackupActivityBase {
    /**
     * One key names both the service extra and the saved-state entry for the password.
     */
    private final String passwordKeyName = "PROVIDED_PASSWORD_KEY";

    private void startExportService(Uri treeUri) {
        Intent exportIntent = new Intent(this, ImportExportService.class);
        exportIntent.putExtra("ACTION_TYPE_KEY", ImportExportService.ActionType.ACTION_TYPE_EXPORT);
        exportIntent.putExtra("TREE_URI_KEY", treeUri.toString());
        exportIntent.putExtra(passwordKeyName, password);
        // Started before binding, so the service keeps running after it is unbound, not only while
        // this activity is bound.
        startService(exportIntent);
        bindExportService(exportIntent);
    }

    @Override
    protected void onUriSelected(Uri treeUri) {
        lockOrientation();
        startExportService(treeUri);
    }

    @Override
    protected void onCreateContent(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_export);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.export_button);
        }
        setupActionBar();

        // Restored before updateState so it sees the saved stage; on a first launch the fields
        // keep their defaults.
        onRestoreState(savedInstanceState);
        updateState();
    }

    @Override
    protected void onRestoreState(@Nullable Bundle savedInstanceState) {

        if (savedInstanceState == null) return;

        if (savedInstanceState.containsKey(passwordKeyName))
            password = savedInstanceState.getCharArray(passwordKeyName);
        if (savedInstanceState.containsKey(stateKey))
            stage = savedInstanceState.getInt(stateKey);
    }

    @Override
    protected void setupFirstStage() {
        firstStateCard.setVisibility(View.VISIBLE);

        actionButton = findViewById(R.id.next_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceState();
            }
        });

        final EditText passwordView = findViewById(R.id.password_view);
        // Refilled before the watcher is added, so setText here does not trigger afterTextChanged.
        if (password != null && password.length > 0)
            passwordView.setText(String.valueOf(password));

        // Enabled only from four characters, e.g. "abc" keeps the button off and "abcd" turns it
        // on.
        setButtonEnabled(password != null && password.length >= 4);
        passwordView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit replaces password with a new array of the whole text and resets the
                // lock timer.
                password = s.toString().toCharArray();
                setButtonEnabled(password.length >= 4);
                resetLockTimer();
            }
        });
    }

    @Override
    protected void setupSecondStage() {
        animateToSecondState();
        final Button secondNextButton = findViewById(R.id.set_backup_file_button);
        secondNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock service is stopped before file access is requested.
                stopLockService();
                requestFileAccess();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty password is not saved, so restoring leaves password untouched.
        if (password != null && password.length != 0)
            outState.putCharArray(passwordKeyName, password);

        outState.putInt(stateKey, stage);
    }

    @Override
    protected void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        Calendar c = Calendar.getInstance();
        // Uses the default locale and time zone, giving names of the form PassKeeperBackup, then
        // year-month-day_hour-minute-second, then ".db".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String formattedDate = df.format(c.getTime());
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TITLE, "PassKeeperBackup" + formattedDate + ".db");
        // createRequestCode marks an export request. Import uses openRequestCode.
        startActivityForResult(intent, createRequestCode);
    }

    @Override
    protected void onFileCancelled() {
        // Backing out of the picker aborts the operation.
        abortOperation();
    }

    @Override
    protected void createProgressDialog() {
        super.createProgressDialog();
        // The title is set after super.createProgressDialog so the base dialog setup comes first.
        progressDialog.setTitle(getString(R.string.exporting));
    }
}
