package mm.mobile.passkeeper.passwords;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;

public class LabelActivity extends DrawerBaseActivity {

    private EditText labelInput;
    private int position;
    private int textType;

    private TextView okButton;

    private TextView understandButton;

    /**
     * Saves the edited label into the text list for text type 0 or the password list for type
     * 1. The text argument is null, so the stored text is kept when it is non-empty. An emptied
     * input saves an empty label.
     */
    private void saveLabel(){

        if (textType == 0) {
            PasswordStore.updateText(this.position, labelInput.getText().toString(), null);
        } else if (textType == 1) {
            PasswordStore.updatePassword(this.position, labelInput.getText().toString(), null);
        }

        finish();
    }

    /**
     * Returns the stored label of the entry being edited, or null for any text type other than 0
     * or 1.
     */
    private String getStoredLabel(){

        switch (this.textType) {
            case 0:
                return PasswordStore.getText(this.position).label;
            case 1:
                return PasswordStore.getPassword(this.position).label;
            default:
                return null;
        }
    }

    private void closeWarning() {

        finish();
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_label);

        // Extras are read on every start, as the intent keeps them across recreation. Missing
        // extras default to 0, meaning the first entry of the text list.
        Intent intent = getIntent();
        this.position = intent.getIntExtra("POSITION", 0);
        this.textType = intent.getIntExtra("TEXT_TYPE", 0);

        // Initiating dialog position and size
        WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        w.getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Dialog is the screen width minus 56dp and 222dp tall. With density 2.0 on a 1080px
        // screen, that is 968 by 444 pixels.
        getWindow().setLayout(width - (int) (56 * getResources().getDisplayMetrics().density), (int) (222 * getResources().getDisplayMetrics().density));

        // Keyboard appearance
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        labelInput = findViewById(R.id.labelEditText);

        labelInput.setText(getStoredLabel());

        // Runs after setText so the cursor lands after the loaded label.
        labelInput.setSelection(labelInput.getText().length());

        labelInput.requestFocus();

        // Set after requestFocus so the keyboard opens for the focused input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        okButton = findViewById(R.id.label_OK_Button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLabel();
            }
        });

        understandButton = findViewById(R.id.warning_Understand);
        // Closes without saving.
        understandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWarning();
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Runs on every destroy, whether the label was saved or not, and needs activeInstance to
        // be set.
        NewPasswordActivity.activeInstance.updateLabelIcons();
    }
}
