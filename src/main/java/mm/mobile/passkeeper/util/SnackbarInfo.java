/*
 * Holds three final values set once in the constructor. Being Serializable lets it be put into an
 * Intent as an extra.
 */
package mm.mobile.passkeeper.util;

import java.io.Serializable;

/**
 * A snackbar handed to MainActivity in an intent extra: its text, its Snackbar duration and the
 * delay in ms before it shows.
 */
public class SnackbarInfo implements Serializable {

    public final String message;
    public final int duration;
    public final int delay;

    public SnackbarInfo(String message, int duration, int delay) {
        this.message = message;
        this.duration = duration;
        this.delay = delay;
    }
}
