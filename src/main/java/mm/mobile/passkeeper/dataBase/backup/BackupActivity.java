/*
 * Drawer screen that offers import, export and KeePass import. Each button starts the matching
 * activity, finishes this one and plays a slide transition. Back and the toolbar home button both
 * go through navigateHome.
 */
package mm.mobile.passkeeper.dataBase.backup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;

public class BackupActivity extends DrawerBaseActivity {

    /**
     * type 1 opens ImportActivity; any other value, such as the 2 the export button passes, opens
     * ExportActivity.
     */
    private void launchBackupScreen(int type) {
        Intent intent;
        if (type == 1) {
            intent = new Intent(this, ImportActivity.class);
        } else {
            intent = new Intent(this, ExportActivity.class);
        }
        startActivity(intent);
        finish();
        // Called right after startActivity and finish so the animation applies to this switch.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void bindListeners() {
        findViewById(R.id.import_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBackupScreen(1);
            }
        });
        findViewById(R.id.export_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBackupScreen(2);
            }
        });
        findViewById(R.id.import_kee_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchKeePassImport();
            }
        });
    }

    private void launchKeePassImport() {
        startActivity(new Intent(this, KeePassImportActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    protected void onCreateContent(@Nullable Bundle savedInstanceState) {
        setupDrawer(R.layout.activity_backup);
        setCheckedMenuItem(R.id.backup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Clears the toolbar title.
            actionBar.setTitle(null);
        }
        setupActionBar();

        // Listeners are bound last, after setupDrawer has been given the layout that holds the
        // three buttons.
        bindListeners();
    }

    @Override
    public void onBackPressed() {
        // navigateHome runs first, and the default back handling still runs after it.
        navigateHome();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateHome();
            // Returns true to mark the home press as handled.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
