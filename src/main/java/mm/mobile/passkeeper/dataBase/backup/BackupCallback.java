/*
 * Reports a backup task's start, progress and success or failure.
 */
package mm.mobile.passkeeper.dataBase.backup;

public interface BackupCallback {

    void onStarted();

    void onProgress(float progress, String operation);

    void onFinished(boolean result);
  }
