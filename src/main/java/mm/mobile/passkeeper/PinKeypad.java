/*
 * Drives an on-screen PIN keypad whose context must be a LoginActivity. bindViews must run before
 * anything else: it wires the digit, backspace, enter, optional visibility and auto-login views
 * found under rootView, loads the stored auto-login choice and draws the display. Every change to
 * the typed password passes through updateDisplay. With auto-login on, updateDisplay hands the
 * password to completeLogin as soon as it reaches four digits. Enter submits manually, and
 * fingerprint results and failed logins come back through onStateChanged and onLoginFailed, which
 * may clear the digits.
 */
package mm.mobile.passkeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.Snackbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import mm.mobile.passkeeper.util.UiUtils;

class PinKeypad implements LockStateListener {

    private TextView display;
    private CheckBox autoLoginCheck;
    private Button visibilityButton;
    /**
     * Array position equals the digit a button types, so the view at index 7 enters "7".
     */
    private FrameLayout[] digitViews = new FrameLayout[10];
    private View rootView;
    /**
     * Cast to LoginActivity on every login attempt.
     */
    private Context context;
    private String password = "";
    /**
     * Copy of the checkbox and of the stored preference, refreshed on load and on each checkbox
     * click.
     */
    private boolean autoLogin;

    PinKeypad(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
    }

    /**
     * Returns the button's position, which is its digit, or -1 if the view is not one of the ten.
     */
    private int indexOfDigit(FrameLayout check) {
        for (int i = 0, len = digitViews.length; i < len; i++) {
            if (digitViews[i].equals(check)) {
                return i;
            }
        }
        return -1;
    }

    private void appendDigit(int digit) {
        // -1 means an unknown view, and nothing is typed.
        if (digit == -1) {
            return;
        }
        // Appends the digit as text, e.g. "12" plus 3 becomes "123".
        password += String.valueOf(digit);
        updateDisplay();
        vibrate();
    }

    private void clearPassword() {
        password = "";
        updateDisplay();
    }

    private void vibrate() {
        UiUtils.vibrate(context, 25L);
    }

    private void deleteDigit() {
        // Backspace on an empty password does nothing.
        if (password.length() <= 0) {
            return;
        }
        password = password.substring(0, password.length() - 1);
        updateDisplay();
    }

    private void updateDisplay() {
        display.setText(password);
        if (visibilityButton != null) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift as
            // digits come and go.
            if (password.length() == 0) {
                visibilityButton.setVisibility(View.INVISIBLE);
            } else {
                visibilityButton.setVisibility(View.VISIBLE);
            }
        }
        if (!autoLogin) {
            return;
        }
        // Example with auto-login on: "1", "12" and "123" do nothing, "1234" calls
        // completeLogin("1234", true), and a fifth digit tries again with "12345".
        if (password.length() >= 4) {
            ((LoginActivity) context).completeLogin(password, true);
        }
    }

    /**
     * The false flag marks a manual attempt, so a failure always clears and reports.
     */
    private void submit() {
        ((LoginActivity) context).completeLogin(password, false);
    }

    private void toggleVisibility() {
        // Any transformation other than the password singleton, including none, switches to
        // masked; masked switches to plain text.
        if (display.getTransformationMethod() != PasswordTransformationMethod.getInstance()) {
            display.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            display.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    private void saveAutoLogin() {
        autoLogin = autoLoginCheck.isChecked();
        SharedPreferences.Editor editor = UiUtils.getPreferences(context).edit();
        // Written on every checkbox click and applied asynchronously.
        editor.putBoolean("`b$Tc?GN%xM?E.Po", autoLogin);
        editor.apply();
    }

    private void loadAutoLogin() {
        // Defaults to true when nothing has been saved yet.
        boolean autoLogin = UiUtils.getPreferences(context).getBoolean("`b$Tc?GN%xM?E.Po", true);
        autoLoginCheck.setChecked(autoLogin);
        this.autoLogin = autoLogin;
    }

	/**
	 * display must be looked up before loadAutoLogin and updateDisplay at the end, since both rely
	 * on it or on autoLogin.
	 */
	void bindViews() {
        rootView.findViewById(R.id.backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        });
        rootView.findViewById(R.id.enterDialogButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        visibilityButton = rootView.findViewById(R.id.visibilityButton);
        if (visibilityButton != null) {
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleVisibility();
                }
            });
        }
        digitViews[0] = rootView.findViewById(R.id.num_0);
        digitViews[1] = rootView.findViewById(R.id.num_1);
        digitViews[2] = rootView.findViewById(R.id.num_2);
        digitViews[3] = rootView.findViewById(R.id.num_3);
        digitViews[4] = rootView.findViewById(R.id.num_4);
        digitViews[5] = rootView.findViewById(R.id.num_5);
        digitViews[6] = rootView.findViewById(R.id.num_6);
        digitViews[7] = rootView.findViewById(R.id.num_7);
        digitViews[8] = rootView.findViewById(R.id.num_8);
        digitViews[9] = rootView.findViewById(R.id.num_9);
        // Each listener captures its own final button and finds its digit through indexOfDigit at
        // click time.
        for (final FrameLayout digit : digitViews) {
            digit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(indexOfDigit(digit));
                }
            });
        }
        display = rootView.findViewById(R.id.textPassword);
        autoLoginCheck = rootView.findViewById(R.id.autoLogIn);
        autoLoginCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAutoLogin();
            }
        });
        // Loading first gives updateDisplay the right flag; with an empty password it makes no
        // login attempt.
        loadAutoLogin();
        updateDisplay();
    }

    /**
     * Fingerprint results: a recognized finger (true) clears the typed digits, since the
     * fingerprint unlocks instead of them; a rejected one leaves them for the PIN.
     */
    @Override
    public void onStateChanged(boolean recognized) {
        if (recognized) {
            clearPassword();
        }
    }

    /**
     * A failed automatic attempt while auto-login is on keeps the digits and shows nothing, so the
     * user can keep typing a longer PIN, e.g. "1234" fails and "12345" is tried next. Any other
     * failure clears the digits and shows the wrong-password snackbar.
     */
    void onLoginFailed(boolean wasAutoLogin) {
        if (autoLogin && wasAutoLogin) {
            return;
        }
        clearPassword();
        Snackbar.make(rootView, context.getResources().getString(R.string.wrong_password), Snackbar.LENGTH_LONG).show();
    }
}
