/*
 * Gates entry to the app behind a master password. The presence of one preference decides the path
 * onCreate takes: without it a form for creating the password is revealed, with it a PIN keypad is
 * revealed, and a fingerprint authenticator is started shortly after each resume.
 * submitNewPassword writes the password encrypted with itself, and checkPassword later decrypts it
 * with the typed text to verify it. A successful completeLogin keeps the password in
 * PasswordHolder and disables the lock. After a 100 ms fade it either opens MainActivity or
 * finishes back to whatever registered a LockUpManager listener.
 */
package mm.mobile.passkeeper;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import mm.mobile.passkeeper.dataBase.EntryCodec;
import mm.mobile.passkeeper.dataBase.PasswordHolder;
import mm.mobile.passkeeper.lockUp.LockUpManager;
import mm.mobile.passkeeper.util.KeyHasher;
import mm.mobile.passkeeper.util.UiUtils;

public class LoginActivity extends AppCompatActivity {

    /**
     * Keypad controller, created only when the dialer layout exists; it receives authenticator
     * state and is told about failed logins.
     */
    private PinKeypad dialerController;
    /**
     * Recreated on each resume and released on pause, and null until the first delayed start has
     * run. submitNewPassword uses it without a null check, so it expects that start to have
     * happened.
     */
    private FingerprintAuthenticator authenticator;
    private EditText firstPass;
    private EditText secondPass;
    private FrameLayout dialerContainer;
    private FrameLayout dialer;
    /**
     * Origin of the circular reveal, taken from the launching intent; null means the centre of the
     * view.
     */
    private Float touchX;
    private Float touchY;
    /**
     * Set through setLoginCallback. completeLogin calls it on every attempt, so it must be set
     * before a login completes.
     */
    private ToggleListener loginCallback;
    /**
     * Used only for the delayed authenticator start, so onPause can cancel everything queued on it
     * with one call.
     */
    private final Handler dialerHandler = new Handler(Looper.getMainLooper());

    /**
     * Hides one view at once and shows the other, with a circular reveal on Lollipop and later and
     * a plain show before that. The work is posted so the target has been laid out and its width
     * and height are real sizes. The target is set INVISIBLE rather than GONE so it still takes
     * part in that layout.
     */
    private void revealTransition(final View hidden, final View reveal) {
        hidden.setVisibility(View.GONE);
        reveal.setVisibility(View.INVISIBLE);
        reveal.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int cx = touchX != null ? touchX.intValue() : reveal.getWidth() / 2;
                    int cy = touchY != null ? touchY.intValue() : reveal.getHeight() / 2;
                    // The radius is the distance from (cx, cy) to the view's farthest corner. For
                    // example, 300 and 400 in a 600 by 800 view give 500.
                    float finalRadius = (float) Math.hypot(Math.max(cx, reveal.getWidth() - cx),
                            Math.max(cy, reveal.getHeight() - cy));

                    // If building the animator throws, for example because the view is not
                    // attached, the view is still made visible, so this path cannot leave the
                    // screen blank.
                    try {
                        Animator anim = ViewAnimationUtils.createCircularReveal(reveal, cx, cy, 0, finalRadius);
                        reveal.setVisibility(View.VISIBLE);
                        anim.start();
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                        reveal.setVisibility(View.VISIBLE);
                    }
                } else {
                    reveal.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Compares with the shared PasswordTransformationMethod instance: masked text becomes plain,
     * and any other state, including no transformation, becomes masked.
     */
    private void togglePasswordVisibility(EditText editText) {
        editText.setTransformationMethod(editText.getTransformationMethod() != PasswordTransformationMethod.getInstance() ?
                PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
    }

    /**
     * Returns true only when the stored preference exists and decrypting it with the candidate
     * gives back the candidate itself. A wrong password either makes decrypt throw or yields
     * different text, and both count as failure, as does a missing preference. On success the
     * password is placed in PasswordHolder.
     */
    private boolean checkPassword(String password) {
        String encryptedPassword = "";
        SharedPreferences sharedPreferences = this.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("`b$TW?GN?xM?E.Pq")) {
            encryptedPassword = sharedPreferences.getString("`b$TW?GN?xM?E.Pq", "0000");
            // The stored value is the password encrypted with itself as key
            String decrypted;
            try {
                decrypted = EntryCodec.decrypt(encryptedPassword, password);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (password.contentEquals(decrypted)) {
                PasswordHolder.setPassword(password.toCharArray());
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the lock state while the login screen is shown: it allows the service again, stops
     * the lock service if an intent for it was recorded, and marks the app as no longer in the
     * background.
     */
    private void stopLockService() {
        LockUpManager.getInstance().allowService();
        if (LockUpManager.getInstance().getServiceIntent() != null) {
            stopService(LockUpManager.getInstance().getServiceIntent());
        }
        LockUpManager.getInstance().inBackground = false;
    }

    /**
     * Releases any previous instance before creating a new one, so two authenticators are not
     * active at once. The keypad controller is registered for its state changes.
     */
    private void startAuthenticator() {
        if (authenticator != null) {
            authenticator.release();
        }
        authenticator = new FingerprintAuthenticator(this, dialerContainer, true);
        authenticator.setStateListener(dialerController);
    }

    private void stopAuthenticator() {
        if (authenticator != null) {
            authenticator.release();
        }
    }

    /**
     * Fades the keypad out and slides it 50 px left over 100 ms, then after the same 100 ms picks
     * the destination. With no LockUpManager listener it opens MainActivity; otherwise it only
     * finishes, so the activity underneath comes back.
     */
    private void transitionToMain() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialer.animate().alpha(0).setDuration(100).translationXBy(-50).start();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (LockUpManager.getInstance().listener == null) {
                    openMainActivity();
                } else {
                    finishWithTransition();
                }
            }

        }, 100L);
    }

    private void finishWithTransition() {
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void resetLock() {
        LockUpManager.getInstance().disable();
    }

    /**
     * A first run is one where the stored password preference is absent; submitNewPassword is what
     * creates it.
     */
    private boolean isFirstRun() {
        SharedPreferences sharedPreferences = UiUtils.getPreferences(this);
        return !sharedPreferences.contains("`b$TW?GN?xM?E.Pq");
    }

    /**
     * Length is checked before equality, so a short first entry reports its error on the first
     * field even when the two fields differ. The password is encrypted with itself and saved,
     * together with a new cipher header, in a single apply. If encryption throws, nothing is saved
     * and the form stays open. The tutorial opens next when fingerprint cannot be offered;
     * otherwise the fingerprint prompt is shown.
     */
    private void submitNewPassword() {
        if (passwordLongEnough()) {
            if (passwordsMatch()) {
                String enteredPassword = firstPass.getText().toString();
                PasswordHolder.setPassword(enteredPassword.toCharArray());
                String passwordToStore;
                authenticator.setPassword(enteredPassword.toCharArray());
                try {
                    passwordToStore = EntryCodec.encrypt(enteredPassword, enteredPassword);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                SharedPreferences.Editor editor = UiUtils.getEditor(this);
                editor.putString("`b$TW?GN?xM?E.Pq", passwordToStore);
                editor.putString("`b$TW?AN?xC4E.Pq", EntryCodec.newCipherHeader());
                editor.apply();
                if (!authenticator.canOfferFingerprint) {
                    openTutorial();
                } else {
                    authenticator.showFingerprintPrompt();
                }
            } else {
                secondPass.setError(getResources().getString(R.string.error_passwords_not_equal));
            }
        } else {
            firstPass.setError(getResources().getString(R.string.error_passwords_not_long_enough));
        }
    }

    /**
     * Returns false when either field is empty, so two blank fields never count as a match.
     */
    private boolean passwordsMatch() {
        if (firstPass.getText() != null && !firstPass.getText().toString().isEmpty() &&
                secondPass.getText() != null && !secondPass.getText().toString().isEmpty()) {
            return firstPass.getText().toString().contentEquals(secondPass.getText().toString());
        }
        return false;
    }

    /**
     * True only for a non-empty first field of at least 4 characters: "abc" fails, "abcd" passes,
     * and an empty field fails.
     */
    private boolean passwordLongEnough() {
        if (firstPass.getText() != null && !firstPass.getText().toString().isEmpty() &&
                firstPass.getText().toString().length() < 4) {
            return false;
        } else if (firstPass.getText() != null && !firstPass.getText().toString().isEmpty() &&
                firstPass.getText().toString().length() >= 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs after each edit of the first field, so an error set by submitNewPassword disappears as
     * soon as the user types there again.
     */
    private void clearErrors() {
        if (firstPass.getError() != null) {
            firstPass.setError(null);
        }
        if (secondPass.getError() != null) {
            secondPass.setError(null);
        }
    }

    /**
     * On failure the keypad is told, the callback gets false, and this method adds a brief
     * vibration itself only when shouldVibrate is false. On success it records whether the
     * password is weak and starts the delayed transition. It then disables the lock, vibrates for
     * 100 ms and reports true.
     */
    void completeLogin(String password, boolean shouldVibrate) {
        boolean success = checkPassword(password);
        if (!success) {
            dialerController.onLoginFailed(shouldVibrate);
            loginCallback.onLoginResult(false);
            if (!shouldVibrate) UiUtils.vibrateBriefly(this);
        } else {
            EntryCodec.weakPassword = KeyHasher.isWeak(password);
            transitionToMain();
            resetLock();
            UiUtils.vibrate(this, 100L);
            loginCallback.onLoginResult(true);
        }
    }

    public void setLoginCallback(ToggleListener callback) {
        this.loginCallback = callback;
    }

    /**
     * Disables the lock and finishes this screen, so backing out of the tutorial does not return
     * to the login form.
     */
    void openTutorial() {
        Intent tourIntent = new Intent(this, TutorialActivity.class);
        startActivity(tourIntent);
        resetLock();
        finish();
    }

    /**
     * Back does not return to a previous screen. It finishes this activity, starts the home screen
     * in a new task and finishes every activity in this task, so nothing behind the login is
     * shown.
     */
    @Override
    public void onBackPressed() {
        this.finish();

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // On Marshmallow and later the status bar is switched to dark icons for a light
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // A lock service that is still running is stopped as soon as the login screen is created.
        stopLockService();
        // A start from the launcher counts as a launch; FavoritesFragment reads the count.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            SharedPreferences prefs = UiUtils.getPreferences(this);
            // A missing count reads as 0, so the first launcher start stores 1 and the next stores
            // 2.
            prefs.edit().putInt("`b$+W?GK?xM?E.$q", prefs.getInt("`b$+W?GK?xM?E.$q", 0) + 1).apply();
        }
        RelativeLayout firstRunLayout = findViewById(R.id.firstRunLayout);
        dialerContainer = findViewById(R.id.dialerLayout);
        // Without the dialer layout the keypad controller stays null.
        if (dialerContainer != null) {
            dialerController = new PinKeypad(this, dialerContainer);
            dialerController.bindViews();
        }
        dialer = findViewById(R.id.dialer);
        // The form fields are looked up only on this branch, so firstPass and secondPass stay null
        // when a password already exists.
        if (isFirstRun()) {
            revealTransition(dialerContainer, firstRunLayout);
            Button setPassword = findViewById(R.id.setPasswordButton);
            firstPass = findViewById(R.id.firstPass);
            secondPass = findViewById(R.id.secondPass);
            firstPass.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    clearErrors();
                }
            });
            setPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitNewPassword();
                }
            });

            ImageButton firstPassVisibility = findViewById(R.id.first_pass_visibility);
            firstPassVisibility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePasswordVisibility(firstPass);
                }
            });
            ImageButton secondPassVisibility = findViewById(R.id.second_pass_visibility);
            secondPassVisibility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePasswordVisibility(secondPass);
                }
            });

        } else {
            if (dialerContainer != null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null && extras.containsKey("X_POSITION_KEY")) {
                    // An extras bundle without these keys leaves them null, so the reveal grows
                    // from the centre.
                    touchX = extras.getFloat("X_POSITION_KEY");
                    touchY = extras.getFloat("Y_POSITION_KEY");
                    Log.d("TEST", String.valueOf(touchX));
                }
                revealTransition(firstRunLayout, dialerContainer);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both steps are needed: removing callbacks alone would leave an already started
        // authenticator active, and releasing alone would let a start still queued from onResume
        // create a new one while paused.
        dialerHandler.removeCallbacksAndMessages(null);
        stopAuthenticator();
    }

    /**
     * The authenticator starts 200 ms after resume. onPause cancels a pending start and releases it.
     */
    @Override
    public void onResume() {
        dialerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAuthenticator();
            }
        }, 200);
        super.onResume();
    }
}
