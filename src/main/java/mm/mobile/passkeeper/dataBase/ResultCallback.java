/*
 * Reports whether an asynchronous step, such as a backup or load, succeeded.
 */
package mm.mobile.passkeeper.dataBase;

public interface ResultCallback {
    void onResult(boolean success);
}
