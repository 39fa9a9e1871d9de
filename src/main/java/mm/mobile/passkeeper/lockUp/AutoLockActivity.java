/*
 * Shows a short warning screen before the app locks, counting down a five-second window in whole
 * seconds. A Timer thread lowers the remaining time once a second and posts the label update to
 * the main thread through the handler. A tap on the main frame or the back key resets the shared
 * lock-up countdown in LockUpManager and closes the screen. The settings button does the same and
 * then asks LockUpManager's current listener to open settings.
 */
package mm.mobile.passkeeper.lockUp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import mm.mobile.passkeeper.R;

public class AutoLockActivity extends AppCompatActivity implements LockUpManager.LockScreen {

    private TextView timeLeftView;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Timer timer;
    private int remainingMillis;

    private void resetCountdown() {
        // Five seconds, matching the point where LockUpService launches this screen, which is when
        // the remaining time is at or below 5000 ms.
        remainingMillis = 5000;
    }

    private void resetAndClose() {
        LockUpManager.getInstance().resetRemainingTime();
        dismiss();
    }

    private void openSettings() {
        resetAndClose();
        // Posted rather than called directly, so settings are requested only after finish() has
        // been issued and this click handler has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LockUpManager.getInstance().requestSettings();
            }
        });
    }

    /**
     * Truncates to whole seconds, e.g. 4000 gives "4s" and 3500 gives "3s".
     */
    public void updateCountdownText(float millis) {
        timeLeftView.setText(((int) (millis / 1000.0f)) + "s");
    }

    /**
     * The initial delay is zero and the decrement comes before the update, so the first label is
     * 4s (5000 - 1000 = 4000). remainingMillis is written on the timer thread and read in the
     * posted runnable, which shows whatever value it holds when it runs.
     */
    void startCountdown() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                remainingMillis = remainingMillis - 1000;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCountdownText(remainingMillis);
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public void dismiss() {
        // Finishes with no exit animation.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        resetAndClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate to suppress the enter animation, since the frame's own
        // slide-in replaces it.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_lock);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Sizes the window to the display's full pixel size so the layout covers the screen.
        getWindow().setLayout(width, height);

        timeLeftView = findViewById(R.id.timeLeft);
        ImageButton settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        FrameLayout frameLayout = findViewById(R.id.main_frame);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAndClose();
            }
        });

        // Starts 500 px below its place and slides up over 500 ms.
        frameLayout.setTranslationY(500);
        frameLayout.animate()
                .setDuration(500)
                .translationY(0)
                .start();

        // Lets LockUpManager.onEnterBackground dismiss this screen when the lock fires.
        LockUpManager.getInstance().setLockScreen(this);

        resetCountdown();
        startCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is assigned only in startCountdown. Cancelling it stops the per-second updates
        // from posting to a finished activity.
        if (timer != null) {
            timer.cancel();
        }
    }
}
