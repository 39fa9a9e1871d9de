/*
 * Exercises backup export, backup import and KeePass CSV import end to end. Each test builds an
 * unlocked vault with one Mail entry and opens an operation screen from BackupActivity. It answers
 * that screen's file picker with a local file, then starts ImportExportService directly and waits
 * for the screen to finish. The service is created by hand and its binder registered with
 * Robolectric, so the screen's bind reaches that instance. Progress is read from the notification
 * with id 300, and outcomes from the newest notification under the backup tag.
 */
package mm.mobile.passkeeper.dataBase.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mm.mobile.passkeeper.AppTestBase;
import mm.mobile.passkeeper.LoginActivity;
import mm.mobile.passkeeper.MainActivity;
import mm.mobile.passkeeper.NotificationResultActivity;
import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.dataBase.EntryStore;

public class BackupTest extends AppTestBase {

    /**
     * The service built by the latest open call; runService starts the requested operation on it.
     */
    private ServiceController<ImportExportService> service;
    /**
     * Titles of the progress notification seen while polling, collected across every runService
     * call in one test.
     */
    private final List<String> progressTitles = new ArrayList<>();

    private MainActivity vaultWithMail() throws Exception {
        // Storage permissions are granted before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        inForeground();
        firstRun(PIN);
        seedEntry("Mail", "me@mail.com", "secret", "---empty---");
        resetProcess();
        // After a process reset the vault is unlocked with the PIN, which returns the main screen.
        return unlock(PIN);
    }

    private <T extends Activity> T open(Activity screen, int button, Class<T> type) {
        BackupActivity backup;
        // A BackupActivity already on screen is reused; from any other screen the drawer item
        // opens it first.
        if (screen instanceof BackupActivity) {
            backup = (BackupActivity) screen;
        } else {
            drawer(screen, R.id.backup);
            backup = nextOf(BackupActivity.class);
        }
        click(backup, button);
        T activity = nextOf(type);
        // A fresh service is built after each open and its binder registered for the component, so
        // a bindService call for ImportExportService receives this instance.
        service = Robolectric.buildService(ImportExportService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImportExportService.class),
                service.get().onBind(null));
        return activity;
    }

    /** Answers the file picker as it would answer: with the chosen file's uri. */
    private void pick(Activity screen, File file) {
        click(screen, R.id.set_backup_file_button);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idles so the screen can handle the returned uri before the next step.
        idle(600);
    }

    /** Runs the operation the screen asked the service for, until the screen leaves. */
    private void runService(Activity screen) {
        // Flags 0 and start id 1 make this a first delivery, unlike the redelivered start in the
        // restart case.
        service.get().onStartCommand(serviceIntent(ImportExportService.class), 0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> {
            // Each poll records the current title of the progress notification, id 300, so the
            // percentages shown can be checked later.
            Notification progress = shadowOf(manager).getNotification(300);
            if (progress != null) {
                progressTitles.add(title(progress));
            }
            // Polling stops once the operation screen is finishing.
            return screen.isFinishing();
        });
        idle(300);
    }

    /** The newest result notification, the one with the highest id under the backup tag. */
    private Notification result() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification newest = null;
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            // Among notifications tagged BACKUP_OPERATION_TAG the highest id wins. Callers use
            // this only after an operation has posted its result.
            if ("BACKUP_OPERATION_TAG".equals(shown.getTag()) && (newest == null || shown.getId() > newest.getId())) {
                newest = shown;
            }
        }
        return newest.getNotification();
    }

    private String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private File export(Activity from, String password) throws Exception {
        // Exports to backup.db in the app's files directory.
        return export(from, password, new File(app.getFilesDir(), "backup.db"));
    }

    private File export(Activity from, String password, File file) throws Exception {
        ExportActivity export = open(from, R.id.export_button, ExportActivity.class);
        setText(export, R.id.password_view, "abc");
        // A three-character password keeps Next disabled; the real password is typed afterwards.
        assertFalse(export.findViewById(R.id.next_button).isEnabled());
        setText(export, R.id.password_view, password);
        click(export, R.id.next_button);
        // The picked target must exist. A directory is passed on as it is, and the failure case
        // relies on that to make the write fail.
        if (!file.isDirectory()) {
            file.createNewFile();
        }
        pick(export, file);
        runService(export);
        return file;
    }

    @Test
    public void exportWritesTheEncryptedBackupAndReportsSuccessOnce() throws Exception {
        MainActivity main = vaultWithMail();
        File file = export(main, "backup-pass");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The file starts with the SQLite header yet does not contain the stored password in plain
        // text.
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("secret"));
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.progress);
        // The progress dialog ends at 100% under the exporting title.
        assertEquals("100%", progress.getText().toString());
        assertEquals(app.getString(R.string.exporting), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is active, the success result, and the progress notification's
        // last title was exporting followed by 100%.
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals(app.getString(R.string.success_exported), title(result()));
        assertTrue(progressTitles.contains(app.getString(R.string.exporting) + "100%"));
        // After the export the main screen is started again.
        assertNotNull(nextOf(MainActivity.class));
    }

    @Test
    public void anExportRedeliveredToANewServiceWithNoScreenBoundStillFinishes() throws Exception {
        ExportActivity screen = open(vaultWithMail(), R.id.export_button, ExportActivity.class);
        setText(screen, R.id.password_view, "backup-pass");
        click(screen, R.id.next_button);
        File file = new File(app.getFilesDir(), "backup.db");
        file.createNewFile();
        pick(screen, file);
        ServiceController<ImportExportService> restarted = Robolectric.buildService(ImportExportService.class).create();
        // A second service instance, bound by no screen, gets the same request flagged as
        // redelivered with start id 2. It must write a non-empty file and stop itself.
        restarted.get().onStartCommand(serviceIntent(ImportExportService.class), Service.START_FLAG_REDELIVERY, 2);
        waitUntil(() -> shadowOf(restarted.get()).isStoppedBySelf());
        assertTrue(file.length() > 0);
    }

    @Test
    public void anExportThatCannotWriteItsFileReportsFailureOnly() throws Exception {
        MainActivity main = vaultWithMail();
        // Passing the files directory itself as the target makes the write fail, and only the
        // failure notification is left.
        export(main, "backup-pass", app.getFilesDir());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals(app.getString(R.string.failed_exported), title(result()));
    }

    /**
     * Unlike export, the file is picked before the password is typed.
     */
    private void importFile(Activity from, File file, String password) {
        ImportActivity screen = open(from, R.id.import_button, ImportActivity.class);
        pick(screen, file);
        setText(screen, R.id.password_view, password);
        click(screen, R.id.next_button);
        runService(screen);
    }

    @Test
    public void importReplacesTheVaultWithTheBackupAndRefusesAWrongPassword() throws Exception {
        MainActivity main = vaultWithMail();
        File file = export(main, "backup-pass");
        seedEntry("Bank", "42", "0000", "---empty---");
        main = nextOf(MainActivity.class);

        importFile(main, file, "wrong-pass");
        // A wrong password shows the wrong-file toast and the failure notification title, and
        // returns to BackupActivity.
        assertEquals(app.getString(R.string.wrong_file), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.failed_exported), title(result()));
        BackupActivity backup = nextOf(BackupActivity.class);
        // Reloading still finds both Mail and Bank, so the failed import left the vault unchanged.
        EntryStore.load(app);
        waitUntil(() -> storeLoaded() && EntryStore.entries.size() == 2);

        importFile(backup, file, "backup-pass");
        assertEquals(app.getString(R.string.success_exported), title(result()));
        // After the correct import and a restart only Mail is left. The import replaced the vault
        // and dropped Bank, which was seeded after the export.
        resetProcess();
        unlock(PIN);
        assertEquals(1, EntryStore.entries.size());
        assertEquals("Mail", EntryStore.entries.get(0).name);
        assertEquals("secret", EntryStore.entries.get(0).secondaryFields.get(0).value);
    }

    @Test
    public void aKeePassCsvBecomesEntriesAndAnotherFileIsRefused() throws Exception {
        MainActivity main = vaultWithMail();
        KeePassImportActivity screen = open(main, R.id.import_kee_button, KeePassImportActivity.class);
        // A file that does not exist is refused with the wrong KeePass file toast.
        pick(screen, new File(app.getFilesDir(), "gone.csv"));
        runService(screen);
        assertEquals(app.getString(R.string.wrong_kee_file), ShadowToast.getTextOfLatestToast());

        File wrong = new File(app.getFilesDir(), "other.csv");
        // A CSV whose header lacks the KeePass columns is refused the same way.
        Files.write(wrong.toPath(), "Name,Value\nx,y\n".getBytes(StandardCharsets.UTF_8));
        screen = open(nextOf(BackupActivity.class), R.id.import_kee_button, KeePassImportActivity.class);
        pick(screen, wrong);
        runService(screen);
        assertEquals(app.getString(R.string.wrong_kee_file), ShadowToast.getTextOfLatestToast());

        File csv = new File(app.getFilesDir(), "keepass.csv");
        // Columns map as follows: Account to name, Web Site to the first primary field, Login Name
        // to the second, Password to the first secondary field, and Comments to extra.
        Files.write(csv.toPath(), ("Account,Login Name,Password,Web Site,Comments\n"
                + "Forum,nick,pa55,https://forum.example,old account\n"
                + "Router,admin,r0uter\n").getBytes(StandardCharsets.UTF_8));
        screen = open(nextOf(BackupActivity.class), R.id.import_kee_button, KeePassImportActivity.class);
        pick(screen, csv);
        runService(screen);
        assertEquals(app.getString(R.string.success_exported), title(result()));
        MainActivity after = nextOf(MainActivity.class);
        // Mail is gone after the CSV import: the two CSV rows become the only entries, with Forum
        // first.
        waitUntil(() -> storeLoaded() && EntryStore.entries.size() == 2);
        EntryStore.PasswordEntry forum = EntryStore.entries.get(0);
        assertEquals("Forum", forum.name);
        assertEquals("https://forum.example", forum.primaryFields.get(0).value);
        assertEquals("nick", forum.primaryFields.get(1).value);
        assertEquals("pa55", forum.secondaryFields.get(0).value);
        assertEquals("old account", forum.extra);
        assertEquals("Router", EntryStore.entries.get(1).name);
        assertEquals(1, EntryStore.entries.get(1).primaryFields.size());
        assertEquals("---empty---", EntryStore.entries.get(1).extra);
        assertNotNull(after);
    }

    @Test
    public void aTapOnTheResultNotificationGoesThroughNotificationResultActivity() throws Exception {
        MainActivity main = vaultWithMail();
        export(main, "backup-pass");
        // The tap opens NotificationResultActivity rather than a screen directly. After a process
        // reset, starting that intent leads to LoginActivity.
        Intent tap = shadowOf(result().contentIntent).getSavedIntent();
        assertEquals(NotificationResultActivity.class.getName(), tap.getComponent().getClassName());
        resetProcess();
        start(tap);
        assertNotNull(nextOf(LoginActivity.class));
    }
}
