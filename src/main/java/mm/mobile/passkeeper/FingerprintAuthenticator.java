/*
 * Runs fingerprint unlock for the login screen. On construction it reads the stored choice and
 * checks the hardware, the enrolled fingerprints and the secure lock screen. If all pass, it loads
 * or creates an AES/CBC/PKCS7 keystore key that needs user authentication, sets up a cipher and
 * starts a scan behind a dialog. In encrypt mode a good scan encrypts the password from
 * setPassword and stores it as Base64 with its IV in shared preferences. In decrypt mode it reads
 * both back and passes the plain password to LoginActivity.completeLogin. The cipher, key alias,
 * mode and dialog are shared fields, so setPassword must run before an encrypting scan succeeds.
 */
package mm.mobile.passkeeper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import mm.mobile.passkeeper.util.FingerprintHelper;
import mm.mobile.passkeeper.util.UiUtils;

/**
 * This is a class that handles the fingerprint interaction, from checking for permissions to showing a sign saying that the fingerprint is or is not recognized
 */
class FingerprintAuthenticator implements ToggleListener {

    private final String tag = "TestTag";
    /**
     * Alias of the keystore key. Deleting it, in createKey(true) or clearFingerprintKey, leaves
     * any stored encrypted password unreadable.
     */
    private final String keyName = "`t$TD?GO?zM?E.Pq";
    /**
     * Preference key for the user's on or off choice. It is read only after FINGERPRINT_CHOSEN_KEY
     * is true.
     */
    private final String FINGERPRINT_ENABLED_KEY = "`b$TD?GO?xM?E.Pq";
    private final String FINGERPRINT_CHOSEN_KEY = "`b$TW?GN?xB?E.Lq";
    /**
     * Preference keys for the Base64 ciphertext and the Base64 IV. Decryption needs both, so they
     * are always written by the same encrypting scan.
     */
    private final String VALUE_HOLDER_PASSWORD = "`t$MG?GO?zM?E.Pl";
    private final String VALUE_HOLDER_IV = "`t$TU?GO?zM?E.Pl";
    private FingerprintManager.CryptoObject cryptoObject;
    private char[] password;
    private Context context;
    /**
     * Starts as decrypt. isFingerprintEnabled switches it to encrypt when no choice is stored yet
     * and fingerprint is available, so the next scan saves the password instead of reading it.
     */
    private FingerprintMode mode = FingerprintMode.FINGERPRINT_MODE_DECRYPT;
    /**
     * Set only by isFingerprintEnabled. showFingerprintPrompt does nothing while this is false.
     */
    boolean canOfferFingerprint;
    private FingerprintManager fingerprintManager;
    /**
     * First set up by initCipher and initCipherMode, then replaced in onAuthSucceeded by the
     * cipher the scan authorised.
     */
    private Cipher cipher;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private KeyguardManager keyguardManager;
    private View rootView;
    /**
     * Used only in encrypt mode. When true, success opens the tutorial; otherwise it notifies the
     * fallback listener.
     */
    private boolean finishOnSuccess;
    private Dialog fingerprintDialog;
    private FingerprintCallback authCallback;
    private LockStateListener stateListener;
    private LockEventListener fallbackListener;
    /**
     * Told when the user turns fingerprint off. It stays null unless some other code assigns it.
     */
    SetFingerprintActivity settingsActivity;

    /**
     * The fields are assigned first because checkFingerprintSupport can start a scan and show a
     * dialog at once. registerWithLogin then lets LoginActivity cancel that scan after a
     * successful login.
     */
    FingerprintAuthenticator(Context context, View rootView, boolean finishOnSuccess) {
        this.context = context;
        this.rootView = rootView;
        this.finishOnSuccess = finishOnSuccess;
        checkFingerprintSupport();
        registerWithLogin();
    }

    /**
     * Called when authentication succeeds
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void onAuthSucceeded(FingerprintManager.AuthenticationResult result) {
        // Switches the dialog's icon and text to the recognised state. The dialog stays visible
        // until the delayed dismiss below.
        if (fingerprintDialog != null) {
            ImageView authImage = fingerprintDialog.findViewById(R.id.fingerprintImage);
            authImage.setImageDrawable(context.getDrawable(R.drawable.ic_done_black_24dp));
            authImage.setColorFilter(ContextCompat.getColor(context, R.color.whiteColor));
            TextView authText = fingerprintDialog.findViewById(R.id.fingerpringText);
            authText.setText(context.getString(R.string.fingerprint_recognized));
            authText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        // The key needs user authentication, so only the cipher from the result is cleared for
        // doFinal. It replaces the one set up before the scan.
        cipher = result.getCryptoObject().getCipher();

        // Encrypt mode stores the password given to setPassword. Decrypt mode reads the stored
        // ciphertext and finishes the login with it.
        if (mode == FingerprintMode.FINGERPRINT_MODE_ENCRYPT) {
            savePassword(new String(password));
            if (finishOnSuccess) {
                openTutorial();
            } else {
                notifyFingerprintSaved();
            }
        } else {
            String encryptedPassword = context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE).getString(VALUE_HOLDER_PASSWORD, "");
            String decryptedPw = decryptPassword(encryptedPassword);
            returnPassword(decryptedPw);
        }

        // Told true only after the password has been saved or handed on.
        if (stateListener != null) {
            stateListener.onStateChanged(true);
        }

    }

    /**
     * Saves the user password by encrypting it with the cypher generated from the fingerprint scan
     */
    private void savePassword(String password) {
        try {
            // getBytes uses the platform default charset, and decryptPassword rebuilds the string
            // with the same default, so the round trip matches. On any failure the stack trace is
            // printed and nothing is stored.
            byte[] passwordBytes = cipher.doFinal(password.getBytes());
            String base64Password = Base64.encodeToString(passwordBytes, Base64.NO_WRAP);
            SharedPreferences prefs = context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(VALUE_HOLDER_PASSWORD, base64Password);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the cypher in either encryption or decryption mode
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipherMode(int encryptionMode) {
        try {
            // The keystore is reloaded before the key is read, so a key made by createKey just
            // before is seen.
            keyStore.load(null);
            SecretKey key = loadSecretKey();

            if (key == null) {
                key = loadSecretKey();
                if (key == null) {
                    Log.d("A", "no Secret Key");
                    return false;
                }
            }
            SharedPreferences pref = context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
            // When encrypting, the keystore picks the IV. It is saved so a later decrypt can pass
            // the same IV back through IvParameterSpec.
            if (encryptionMode == Cipher.ENCRYPT_MODE) {
                cipher.init(encryptionMode, key);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(VALUE_HOLDER_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
                editor.apply();
            } else {
                byte[] iv = Base64.decode(pref.getString(VALUE_HOLDER_IV, ""), Base64.NO_WRAP);
                IvParameterSpec spec = new IvParameterSpec(iv);
                cipher.init(encryptionMode, key, spec);
            }

            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            e.printStackTrace();
            createKey(true);
        } catch (Exception e) {
            Log.d(tag, "should force create key 2");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Decrypts the user password by using the cypher generated from the fingerprint scan
     *
     * @return If successful, this method returns the user password from its encoded format. Otherwise, it returns an empty string
     */
    private String decryptPassword(String encryptedPassword) {
        // Stays empty when decoding or decryption fails. The failure is shown through
        // showKeyChangedDialog instead.
        String finalPassword = "";
        try {
            byte[] encryptedPasswordBytes = Base64.decode(encryptedPassword, Base64.NO_WRAP);
            byte[] decryptedPasswordBytes = cipher.doFinal(encryptedPasswordBytes);
            finalPassword = new String(decryptedPasswordBytes);
        } catch (Exception e) {
            showKeyChangedDialog();
            e.printStackTrace();
        }

        return finalPassword;
    }

    /**
     * Saves the user fingerprint setting - disabled or not
     */
    private void saveFingerprintSetting(boolean isEnabled) {
        SharedPreferences prefs = context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // FINGERPRINT_CHOSEN_KEY records that a choice was made, so from now on
        // isFingerprintEnabled trusts FINGERPRINT_ENABLED_KEY.
        prefEditor.putBoolean(FINGERPRINT_ENABLED_KEY, isEnabled);
        prefEditor.putBoolean(FINGERPRINT_CHOSEN_KEY, true);
        prefEditor.apply();

        // Enabling re-runs the support check, which can start a scan straight away. Disabling
        // opens the tutorial and tells the settings screen, if one is attached.
        if (isEnabled) {
            this.checkFingerprintSupport();
        } else {
            openTutorial();

            if (settingsActivity != null) {
                settingsActivity.onFingerprintTurnedOff();
            }
        }
    }

    /**
     * Returns the user password, done decrypting with the cypher generated by the fingerprint scan
     */
    private void returnPassword(final String password) {
        // Without a root view there is nothing to post on, so the login completes at once and the
        // dialog is left as it is.
        if (rootView == null) {
            ((LoginActivity) context).completeLogin(password, true);
            return;
        }

        // The dismiss waits 200 ms while completeLogin below waits 50 ms. Login therefore finishes
        // first, and the recognised icon stays on screen a little longer.
        if (fingerprintDialog != null) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fingerprintDialog.dismiss();
                }
            }, 200);
        }

        rootView.postDelayed(new Runnable() {

            @Override
            public void run() {
                ((LoginActivity) context).completeLogin(password, true);
            }
        }, 50);
    }

    /**
     * Creates a key for the fingerprint encryption
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean createKey(boolean forceCreate) {
        try {
            if (forceCreate) {
                // Deleting the key makes any stored encrypted password unreadable, so the
                // fingerprint setting is switched off too. That call also runs openTutorial,
                // which needs rootView.
                keyStore.deleteEntry(keyName);
                this.saveFingerprintSetting(false);
                Log.d("A", "forceCreate! reset fingerprint");
            }

            // Only used for the log line below. It tells whether the key was reused or newly made.
            String testStr = "Key exists.";

            // A key is made only when the alias is missing, so repeated scans reuse the same key
            // and the stored ciphertext stays readable.
            if (!keyStore.containsAlias(keyName)) {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // Block mode and padding must match the transformation in initCipher. Requiring
                // user authentication ties each use of the key to a fingerprint scan.
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .build());
                keyGenerator.generateKey();

                testStr = "Key created.";
            }

            Log.d("A", testStr);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Registers to the login class to enable listening to login results
     */
    private void registerWithLogin() {
        // With any other context nothing registers, and onLoginResult is never called.
        if (this.context instanceof LoginActivity) {
            LoginActivity loginActivity = (LoginActivity) this.context;
            loginActivity.setLoginCallback(this);
        }
    }

    /**
     * Checks if the device supports fingerprint, and takes the appropriate action if it does not
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkFingerprintSupport() {
        // FingerprintManager and KeyGenParameterSpec need API 23. Older devices simply get no
        // fingerprint handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        try {
            // The result is ignored here. FingerprintCallback.startListening checks the permission
            // again before scanning.
            ActivityCompat.checkSelfPermission(this.context, Manifest.permission.USE_FINGERPRINT);
            keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) this.context.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The managers are fetched first because isFingerprintEnabled uses them to decide whether
        // fingerprint can be offered.
        if (!this.isFingerprintEnabled()) {
            return;
        }

        if (fingerprintManager == null || keyguardManager == null) {
            return;
        }

        if (!fingerprintManager.isHardwareDetected()) {
            return;
        }

        // Hardware without enrolled fingerprints, or without a secure lock screen, gets a toast
        // and no scan.
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(context, context.getString(R.string.register_fingerprint), Toast.LENGTH_LONG).show();
            return;
        }

        if (!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(context, context.getString(R.string.enable_lock_screen), Toast.LENGTH_LONG).show();
            return;
        }

        startAuthentication();
    }

    /**
     * Starts the user authentication process through the OS APIs
     */
    private void startAuthentication() {
        // The order matters: the keystore must be loaded before the key is created, and the cipher
        // must exist before initCipherMode. If the cipher cannot be set up, no listening starts
        // and no dialog is shown.
        initKeyStore();

        createKey(false);

        initCipher();

        if (!initCipherMode(getCipherMode())) {
            return;
        }

        createCryptoObject();

        // Wraps the prepared cipher so the system can authorise it during the scan.
        cryptoObject = new FingerprintManager.CryptoObject(cipher);

        authCallback = new FingerprintCallback(context);
        authCallback.startListening(fingerprintManager, cryptoObject);

        // Shown after listening starts. In encrypt mode the dialog cannot be cancelled and has no
        // password button.
        showAuthDialog();
    }

    /**
     * Maps the mode to the Cipher constant used by initCipherMode.
     */
    private int getCipherMode() {
        return mode == FingerprintMode.FINGERPRINT_MODE_ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
    }

    /**
     * Checks if the user enabled the fingerprint on the device
     */
    private boolean isFingerprintEnabled() {
        // Once a choice is stored, that choice decides. With no choice and a missing manager,
        // fingerprint cannot be offered. With no choice but fingerprint available, it marks the
        // feature as offerable and switches to encrypt mode, yet still returns false. No scan
        // starts until showFingerprintPrompt stores true and checkFingerprintSupport runs again.
        SharedPreferences pref = context.getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        if (pref.getBoolean(FINGERPRINT_CHOSEN_KEY, false)) {
            return pref.getBoolean(FINGERPRINT_ENABLED_KEY, false);
        } else if (fingerprintManager == null || keyguardManager == null) {
            canOfferFingerprint = false;
            return false;
        } else if (FingerprintHelper.isFingerprintAvailable(context)) {
            canOfferFingerprint = true;
            mode = FingerprintMode.FINGERPRINT_MODE_ENCRYPT;
        }
        return false;
    }

    /**
     * Shows a custom fingerprint scanning dialog
     */
    private void showAuthDialog() {
        fingerprintDialog = new Dialog(context);
        fingerprintDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fingerprintDialog.setContentView(R.layout.fingerprint_dialog);
        fingerprintDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        // The fallback button closes the scan dialog and hands control to the listener so the user
        // can type the password instead.
        Button primaryButton = fingerprintDialog.findViewById(R.id.usePassword);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerprintDialog.dismiss();
                if (fallbackListener != null) {
                    fallbackListener.onUsePassword();
                }
            }
        });

        // During setup the user cannot leave by the back key or the password button. Only a scan
        // outcome or release closes the dialog.
        if (mode == FingerprintMode.FINGERPRINT_MODE_ENCRYPT) {
            primaryButton.setVisibility(View.GONE);
            fingerprintDialog.setCancelable(false);
        }

        fingerprintDialog.show();
    }

    /**
     * Dismisses the scanning dialog and launches the tutorial
     */
    private void openTutorial() {
        // As in returnPassword, the dismiss waits 200 ms and the tutorial call waits 50 ms. The
        // cast failure is caught, so a context that is not a LoginActivity just skips the
        // tutorial.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fingerprintDialog != null) {
                    fingerprintDialog.dismiss();
                }
            }
        }, 200);

        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoginActivity loginActivity;
                try {
                    loginActivity = (LoginActivity) context;
                } catch (Exception e) {
                    e.printStackTrace();
                    loginActivity = null;
                }
                if (loginActivity != null) {
                    loginActivity.openTutorial();
                }

            }
        }, 50);
    }

    /**
     * Dismisses the scanning dialog and notifies the fallback listener
     */
    private void notifyFingerprintSaved() {
        // Same timing as openTutorial. The listener hears about the saved fingerprint before the
        // dialog closes.
        try {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fingerprintDialog != null) {
                        fingerprintDialog.dismiss();
                    }
                }
            }, 200);

            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fallbackListener != null) {
                        fallbackListener.onFingerprintSaved();
                    }
                }
            }, 50);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called when the authentication fails at any time; changes the scan image to denote a failure and vibrates the device
     */
    private void onAuthFailed() {
        // The vibration and error icon appear only while a dialog exists. The state listener is
        // told false in every case.
        if (fingerprintDialog != null) {
            UiUtils.vibrateBriefly(context);

            ImageView authImage = fingerprintDialog.findViewById(R.id.fingerprintImage);
            authImage.setImageDrawable(context.getDrawable(R.drawable.ic_error_outline_black_24dp));
            authImage.setColorFilter(ContextCompat.getColor(context, R.color.whiteColor));
            TextView authText = fingerprintDialog.findViewById(R.id.fingerpringText);
            authText.setText(context.getString(R.string.fingerprint_not_recognized));
            authText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        if (stateListener != null) {
            stateListener.onStateChanged(false);
        }
    }

    /**
     * Notifies the user that the encryption key has changed
     */
    private void showKeyChangedDialog() {
        // Both the message and the builder use the scan dialog's context.
        Context dialogContext = fingerprintDialog.getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(fingerprintDialog.getContext());
        builder.setMessage(dialogContext.getString(R.string.fingerptint_changed));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming deletes and recreates the key, which also stores the setting as off.
                createKey(true);
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Initializes the keystore
     */
    private void initKeyStore() {

        try {
            // AndroidKeyStore needs load(null) before any use. A failure here leaves keyStore
            // unset or unloaded.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Instantiates the instance to be the cypher object used for encryption and decryption
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher() {
        try {
            // This must match the block mode and padding of the key made in createKey, or
            // cipher.init fails.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            return true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Loads the encryption key from the keysotre
     */
    private SecretKey loadSecretKey() {
        SecretKey key = null;
        try {
            // Keystore keys have no password, hence null. Only an invalid or unrecoverable key
            // leads to deletion and the setting being turned off. Other errors just return null.
            key = (SecretKey) keyStore.getKey(keyName, null);
        } catch (Exception e) {
            Log.d(tag, "should force create key 0");
            e.printStackTrace();
            if (e instanceof InvalidKeyException || e instanceof UnrecoverableKeyException) {
                Log.d(tag, "should force create key 1");
                createKey(true);
            }
        }

        return key;
    }

    /**
     * Creates the crypto object
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean createCryptoObject() {
        try {
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Cancels any running scan, closes the dialog and drops both listeners, so no more outcomes
     * are reported to them.
     */
    void release() {
        if (authCallback != null) {
            authCallback.cancelAuth();
        }

        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }

        stateListener = null;
        fallbackListener = null;
    }

    void setStateListener(LockStateListener listener) {
        stateListener = listener;
    }

    void setFallbackListener(LockEventListener listener) {
        fallbackListener = listener;
    }

    @Override
    public void onLoginResult(boolean success) {
        // Only a successful login cancels the scan. A failed one leaves it running.
        if (authCallback != null && success) {
            authCallback.cancelAuth();
        }
    }

    /**
     * Keeps the caller's array rather than a copy. It is read only when an encrypting scan
     * succeeds.
     */
    void setPassword(char[] pw) {
        password = pw;
    }

    /**
     * Offered only when isFingerprintEnabled found fingerprint available and no choice stored.
     */
    void showFingerprintPrompt() {
        if (!canOfferFingerprint)
            return;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fingerprint_ask_dialog);

        TextView useFingerprint = dialog.findViewById(R.id.useFingerprint);
        useFingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting stores true and re-runs checkFingerprintSupport. Since the mode is now
                // encrypt, that starts the scan that saves the password.
                saveFingerprintSetting(true);
                dialog.dismiss();
            }
        });

        TextView doNotUseFingerprint = dialog.findViewById(R.id.doNotUseFingerprint);
        doNotUseFingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining stores false, which also runs openTutorial before the declined
                // callback.
                saveFingerprintSetting(false);
                if (fallbackListener != null) {
                    fallbackListener.onFingerprintDeclined();
                }

                dialog.dismiss();
            }
        });

        // Not cancellable, so the user has to pick one of the two options.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Works on its own keystore instance and deletes the key alias. The stored preferences and
     * ciphertext are left untouched.
     */
    void clearFingerprintKey() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        if (keyStore != null)
            try {
                keyStore.load(null);
            } catch (CertificateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            }
        if (keyStore != null) {
            try {
                keyStore.deleteEntry(keyName);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This class handles all the callback from the fingerprint scan
     */
    @TargetApi(Build.VERSION_CODES.M)
    private class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
        /**
         * Created in startListening. cancelAuth relies on startListening having run first.
         */
        private CancellationSignal cancellationSignal;
        private Context context;

        FingerprintCallback(Context context) {
            this.context = context;
        }

        void cancelAuth() {
            if (!cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
        }

        void startListening(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
            cancellationSignal = new CancellationSignal();

            // Without the permission, no scan starts. The signal is still created, so cancelAuth
            // stays usable.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // No flags and no handler are passed, so callbacks arrive on the main thread, where
            // the dialog updates run.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // Errors, including a scan cancelled through the signal, show the failed state and
            // tell the state listener false.
            onAuthFailed();
        }

        @Override
        public void onAuthenticationFailed() {
            // A fingerprint that did not match shows a toast and the failed state.
            Toast.makeText(context, "Authentication failed.", Toast.LENGTH_LONG).show();
            onAuthFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            // Help messages only show a toast. The dialog and listeners are not touched.
            Toast.makeText(context, "Authentication help\n" + helpString, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            onAuthSucceeded(result);
        }
    }

}
