/*
 * Runs a two-stage import in the reverse order of export. Stage one stops the lock service and
 * asks for file access through an open-document picker. Stage two takes the backup password, and
 * its next button starts and binds ImportExportService with the import action, the chosen file and
 * the password. onUriSelected stores the file and, half a second later on the main thread, calls
 * abortOperation and then advanceState. uri, password and stage are kept in saved instance state
 * and restored before updateState builds the screen.
 */
package mm.mobile.passkeeper.dataBase.backup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import mm.mobile.passkeeper.R;

public class ImportActivity extends BackupActivityBase {
    private final String uriKeyName = "PROVIDED_URI_KEY";
    /**
     * Same key string as in ExportActivity, used for both the service extra and saved state.
     */
    private final String passwordKeyName = "PROVIDED_PASSWORD_KEY";
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private void startImport() {
        stopLockService();
        Intent importIntent = new Intent(this, ImportExportService.class);
        importIntent.putExtra("ACTION_TYPE_KEY", ImportExportService.ActionType.ACTION_TYPE_IMPORT);
        // uri is set in stage one; reaching here without it makes toString throw.
        importIntent.putExtra("TREE_URI_KEY", uri.toString());
        importIntent.putExtra(passwordKeyName, password);
        // Started before binding, so the service outlives the binding.
        startService(importIntent);
        bindExportService(importIntent);
    }

    @Override
    protected void onUriSelected(final Uri treeUri) {
        uri = treeUri;
        // 500 ms later abortOperation runs first and then advanceState moves to stage two; uri is
        // already set by then.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                abortOperation();
                advanceState();
            }
        }, 500);
    }

    @Override
    protected void onCreateContent(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_import);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.import_database);
        }
        setupActionBar();

        onRestoreState(savedInstanceState);
        updateState();
    }

    @Override
    protected void onRestoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        if (savedInstanceState.containsKey(uriKeyName))
            uri = Uri.parse(savedInstanceState.getString(uriKeyName));
        if (savedInstanceState.containsKey(passwordKeyName))
            password = savedInstanceState.getCharArray(passwordKeyName);
        if (savedInstanceState.containsKey(stateKey))
            stage = savedInstanceState.getInt(stateKey);
    }

    @Override
    protected void setupFirstStage() {
        firstStateCard.setVisibility(View.VISIBLE);
        final Button secondNextButton = findViewById(R.id.set_backup_file_button);
        secondNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopLockService();
                requestFileAccess();
            }
        });
    }

    @Override
    protected void setupSecondStage() {
        animateToSecondState();
        // Here the action button belongs to stage two, unlike export, where stage one owns it.
        actionButton = findViewById(R.id.next_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImport();
            }
        });

        final EditText passwordView = findViewById(R.id.password_view);
        if (password != null && password.length > 0) {
            // Filled before the watcher is added, so this setText does not fire afterTextChanged.
            passwordView.setText(String.valueOf(password));
        }

        // Needs four or more characters, e.g. "abcd" enables the button and "abc" does not.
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
                // Each edit rebuilds password from the whole text and resets the lock timer.
                password = s.toString().toCharArray();
                setButtonEnabled(password.length >= 4);
                resetLockTimer();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // uri and a non-empty password are saved only when present; stage always is.
        if (uri != null) outState.putString(uriKeyName, uri.toString());
        if (password != null && password.length != 0)
            outState.putCharArray(passwordKeyName, password);
        outState.putInt(stateKey, stage);
    }

    @Override
    protected void openFilePicker() {
        // Any file type may be opened. openRequestCode marks an import request, and export uses
        // createRequestCode.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, openRequestCode);
    }

    @Override
    protected void onFileCancelled() {
        // A cancelled picker aborts the operation.
        abortOperation();
    }

    @Override
    protected void createProgressDialog() {
        super.createProgressDialog();
        // The title is set after the base dialog setup.
        progressDialog.setTitle(getString(R.string.importing));
    }
}
