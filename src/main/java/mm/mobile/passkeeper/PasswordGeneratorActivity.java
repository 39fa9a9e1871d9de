/*
 * Builds random passwords from the character classes picked with four checkboxes and a length
 * slider, then hands the result to the entry editor. The options are stored in SharedPreferences:
 * onCreateContent restores them after the slider and checkboxes are bound, and savePreferences
 * runs after each successful generation. The generated characters live in the static lastPassword,
 * so a recreated activity shows them again, and the static generatedOnce limits the automatic
 * delayed generation to its first onCreateContent while the flag is false. The use button either
 * passes the password to the open NewPasswordActivity at the given position when editing, or
 * stores it in PasswordStore and opens NewPasswordActivity to create an entry; both paths clear
 * lastPassword and finish.
 */
package mm.mobile.passkeeper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.SecureRandom;

import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;
import mm.mobile.passkeeper.passwords.NewPasswordActivity;
import mm.mobile.passkeeper.passwords.PasswordStore;
import mm.mobile.passkeeper.util.ClipboardHelper;
import mm.mobile.passkeeper.util.SnackbarHelper;

public class PasswordGeneratorActivity extends DrawerBaseActivity {

    private SeekBar lengthSeekBar;
    private CheckBox lowerCaseCheckBox;
    private CheckBox upperCaseCheckBox;
    private CheckBox numbersCheckBox;
    private CheckBox symbolsCheckBox;
    private TextView lengthLabel;
    private TextView passwordView;
    /**
     * Static, so the last result outlives this activity instance and is redisplayed by
     * onCreateContent; reset to null once the password is used.
     */
    private static char[] lastPassword = null;
    /**
     * Set true on the first onCreateContent; the delayed automatic generation runs only while it
     * is still false.
     */
    public static boolean generatedOnce = false;
    private boolean isEditing = false;
    /**
     * Entry position read from the POSITION extra, defaulting to 0; it matters only when isEditing
     * is true.
     */
    private int position;
    private FloatingActionButton fab;

    private void updateLengthLabel(int progress) {
        // The slider progress is offset by 4, so progress 0 to 28 shows lengths 4 to 32; for
        // example progress 4 shows "Length: 8".
        lengthLabel.setText(getString(R.string.length) + ": " + (progress + 4));
    }

    private void setupLengthSeekBar() {
        lengthSeekBar = findViewById(R.id.seekBar3);
        lengthSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        updateLengthLabel(progress);

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

        // A maximum of 28 plus the offset of 4 caps generated passwords at 32 characters.
        lengthSeekBar.setMax(28);
    }

    private void bindCheckBoxes() {
        upperCaseCheckBox = findViewById(R.id.charsCapsCheckbox);
        lowerCaseCheckBox = findViewById(R.id.charsCheckbox);
        numbersCheckBox = findViewById(R.id.numCheckbox);
        symbolsCheckBox = findViewById(R.id.symbolsCheckbox);
    }

    private void restorePreferences() {
        SharedPreferences preferences = getSharedPreferences("PassKeeper_PREFERENCES", MODE_PRIVATE);

        // The keys are opaque strings and each must match its twin in savePreferences exactly, or
        // the setting reads back as its default; the defaults are lower, upper and digits on,
        // symbols off, and progress 4, which is length 8.
        lowerCaseCheckBox.setChecked(preferences.getBoolean("`b$+3-GU?p,?E.$q", true));
        upperCaseCheckBox.setChecked(preferences.getBoolean("`t$+3-GU(p,?E.$q", true));
        numbersCheckBox.setChecked(preferences.getBoolean("`o$+3-TU?p,?E.$l", true));
        symbolsCheckBox.setChecked(preferences.getBoolean("`l$+5-CU?a,?F.$q", false));
        // setProgress can fire the listener from setupLengthSeekBar, which writes lengthLabel, so
        // the label must be bound before this runs, as onCreateContent does.
        lengthSeekBar.setProgress(preferences.getInt("`u$+9+CU?a,?l.$q", 4));
    }

    private void savePreferences() {
        SharedPreferences.Editor edit = getSharedPreferences("PassKeeper_PREFERENCES", MODE_PRIVATE).edit();

        edit.putBoolean("`b$+3-GU?p,?E.$q", lowerCaseCheckBox.isChecked());
        edit.putBoolean("`t$+3-GU(p,?E.$q", upperCaseCheckBox.isChecked());
        edit.putBoolean("`o$+3-TU?p,?E.$l", numbersCheckBox.isChecked());
        edit.putBoolean("`l$+5-CU?a,?F.$q", symbolsCheckBox.isChecked());
        edit.putInt("`u$+9+CU?a,?l.$q", lengthSeekBar.getProgress());

        // apply commits in memory at once and writes to disk in the background.
        edit.apply();
    }

    private void copyPassword() {
        // Copies the text currently shown, which is empty before the first generation and after a
        // fresh start with no stored result.
        ClipboardHelper.copyToClipboardWithSnackbar(passwordView.getText(), this, fab);
    }

    private void onGenerateClicked() {
        generatePassword();
    }

    private void onUseClicked() {
        // Nothing to hand on before a generation, or after a previous use has cleared the static.
        if (lastPassword == null) {
            return;
        }
        if (isEditing) {
            // When editing, the value goes straight into the NewPasswordActivity held in
            // activeInstance at the position from the extras; no new entry is made.
            NewPasswordActivity.activeInstance.updateLabel(new String(lastPassword), position);
        } else {
            // When creating, PasswordStore gets one addText and one addPassword call before the
            // value is written, and NewPasswordActivity then opens with the shouldRestore and
            // Create extras.
            for (int i = 0; i < 1; i++) {
                PasswordStore.addText();
            }
            String name;
            for (int i = 0; i < 1; i++) {
                PasswordStore.addPassword();
                // the placeholder name is always replaced by null
                name = "---empty---";
                if (name.contentEquals("---empty---")) {
                    name = null;
                }
                // Writes the password into password index 0 right after addPassword, with a null
                // name.
                PasswordStore.updatePassword(0, name, new String(lastPassword));
            }
            Intent intent = new Intent(this, NewPasswordActivity.class);
            intent.putExtra("shouldRestore", true);
            intent.putExtra("CreateOrUpdate", "Create");
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
        // Clearing the static means a reopened generator starts with an empty view, and finish
        // closes the generator after either branch.
        lastPassword = null;
        finish();
    }

    private void generatePassword() {
        // With no class selected, allowedChars would be empty and nextInt(0) would throw
        // IllegalArgumentException, so this check keeps the pool non-empty.
        if (!upperCaseCheckBox.isChecked()
                && !lowerCaseCheckBox.isChecked()
                && !numbersCheckBox.isChecked()
                && !symbolsCheckBox.isChecked()) {

            showCannotGenerate();

            return;
        }

        // Same offset as the label: progress 0 to 28 gives 4 to 32 characters.
        int length = lengthSeekBar.getProgress() + 4;
        String allowedChars = "";

        if (upperCaseCheckBox.isChecked()) {
            allowedChars += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        }

        if (lowerCaseCheckBox.isChecked()) {
            allowedChars += "abcdefghijklmnopqrstuvwxyz";
        }

        if (numbersCheckBox.isChecked()) {
            allowedChars += "0123456789";
        }

        if (symbolsCheckBox.isChecked()) {
            // The symbol set has 19 characters, so with every box ticked the pool holds 26 + 26 +
            // 10 + 19 = 81 characters, and with symbols off it holds 62.
            allowedChars += "!@#$%^&*_=+-/\u20ac.?<>)";
        }

        // Each position is drawn on its own, uniformly from the whole pool, so a ticked class is
        // not guaranteed to appear in the result.
        SecureRandom rand = new SecureRandom();
        char[] result =  new char[length];
        for (int index = 0; index < length; ++index) {
            result[index] =  allowedChars.charAt(rand.nextInt(allowedChars.length()));
        }

        passwordView.setText(new String(result));
        lastPassword = result;
        // The length is progress plus 4, at least 4, so this check passes after every generation
        // that reaches here.
        if (lastPassword.length > 0) {
            showGenerated();
        }
        // Options are stored only after a successful generation, so the cannot-generate path
        // leaves the saved choices untouched.
        savePreferences();
    }

    private void showCannotGenerate() {
        SnackbarHelper.showSnackbar(this, fab, getString(R.string.cannot_generate), Snackbar.LENGTH_SHORT);
    }

    private void showGenerated() {
        SnackbarHelper.showSnackbar(this, fab, getString(R.string.generated), Snackbar.LENGTH_SHORT);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setupDrawer(R.layout.activity_password_generator);
        setCheckedMenuItem(R.id.nav_generate);

        // The intent keeps its extras across recreation, so position and isEditing are read on
        // every start.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            position = extras.getInt("POSITION", 0);
            isEditing = extras.getBoolean("IS_EDITING", false);
        }

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.password_generator));
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        fab = findViewById(R.id.floatingActionButton2);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyPassword();
            }
        });


        Button generateButton = findViewById(R.id.generateButton);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGenerateClicked();
            }
        });

        TextView symbols = findViewById(R.id.symbolsTextView);
        // Shows the same symbol string that generatePassword draws from; the two literals must be
        // kept identical.
        symbols.setText("!@#$%^&*_=+-/\u20ac.?<>)");

        passwordView = findViewById(R.id.generatedPassword);
        // After recreation, the result kept in the static is shown again instead of an empty
        // field.
        if (lastPassword != null && lastPassword.length > 0) {
            passwordView.setText(new String(lastPassword));
        } else {
            passwordView.setText("");
        }

        lengthLabel = findViewById(R.id.generateLengthCount);

        ImageView useButton = findViewById(R.id.useGeneratedPassword);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUseClicked();
            }
        });

        TextView useButtonText = findViewById(R.id.useGeneratedPassText);
        ImageView useButtonIcon = findViewById(R.id.useGeneratedPassIcon);
        // The use button's label and icon say whether the password goes into the entry being
        // edited or starts a new entry.
        if (isEditing) {
            useButtonText.setText(getString(R.string.use_in_entry));
            useButtonIcon.setImageDrawable(getDrawable(R.drawable.ic_arrow_forward_black_24dp));
        } else {
            useButtonText.setText(getString(R.string.create_entry));
            useButtonIcon.setImageDrawable(getDrawable(R.drawable.ic_mode_edit_black_24dp));
        }
        useButtonIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorAccentDark));
        // The order matters: the slider and checkboxes must be bound before restorePreferences
        // writes their states.
        setupLengthSeekBar();
        bindCheckBoxes();
        restorePreferences();
        if (!generatedOnce) {
            generatedOnce = true;
            // The first generation is posted 600 ms later on the UI thread through lengthLabel,
            // after the restored options are in place.
            lengthLabel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    generatePassword();
                }
            }, 600);
        }
    }

    @Override
    protected void navigateHome() {
        // When editing, finishing alone returns to the editor underneath; otherwise MainActivity
        // is started first.
        if (!isEditing) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        navigateHome();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_password_generator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow takes the same route as the back button.
        if (id == android.R.id.home) {
            navigateHome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
