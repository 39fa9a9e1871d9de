package mm.mobile.passkeeper.dataBase;

/**
 * Each backup task calls onProgress once, at the start of run, through workerHandler.
 */
public interface ProgressListener {

    /**
     * Advance the current progress.
     */
    void onProgress();
}
