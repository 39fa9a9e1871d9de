/*
 * Shows a small fixed-size dialog for one stored field, chosen by the POSITION and TEXT_TYPE
 * extras, with two actions. One opens the label editor through the activity held in
 * NewPasswordActivity.activeInstance; the other starts PasswordGeneratorActivity for the same
 * position in editing mode. Both actions finish this dialog right after handing off, so it never
 * stays open behind the next screen. While being created, it sets the label row's icon and caption
 * from the label currently stored in PasswordStore.
 */
package mm.mobile.passkeeper.passwords;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import mm.mobile.passkeeper.PasswordGeneratorActivity;
import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;

public class PasswordOptionsActivity extends DrawerBaseActivity {

    /**
     * Index into PasswordStore's lists, taken from the POSITION extra; getIntExtra gives 0 when it
     * is missing.
     */
    private int position;
    /**
     * Selects the list in the label screen: 0 is text fields, 1 is password fields. It is
     * forwarded to the label screen but not to the generator.
     */
    private int textType;

    private ImageView labelIcon;
    private TextView labelText;

    private void openLabelScreen(){

        // Relies on NewPasswordActivity having set its activeInstance before this dialog was
        // opened.
        NewPasswordActivity.activeInstance.openLabelScreen(this.position, this.textType);

        finish();
    }

    private void openGenerator() {
        // The generator's static generatedOnce flag is cleared before each launch from here. The
        // intent carries the position and IS_EDITING true, but no text type.
        PasswordGeneratorActivity.generatedOnce = false;

        Intent intent = new Intent(this, PasswordGeneratorActivity.class);
        intent.putExtra("POSITION", this.position);
        intent.putExtra("IS_EDITING", true);
        startActivity(intent);

        finish();
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_password_options);

        Intent intent = getIntent();
        this.position = intent.getIntExtra("POSITION", 0);
        this.textType = intent.getIntExtra("TEXT_TYPE", 0);

        // Initiating dialog size
        getWindow().setLayout((int) (290 * getResources().getDisplayMetrics().density), (int) (141 * getResources().getDisplayMetrics().density));

        FrameLayout labelButton = findViewById(R.id.passOption_Label);
        labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLabelScreen();
            }
        });

        FrameLayout generateButton = findViewById(R.id.passOption_Generate);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGenerator();
            }
        });

        labelIcon = findViewById(R.id.passOptionLabelIcon);
        labelText = findViewById(R.id.passOptionLabelText);

        String finalText;

        // The choice reads the password entry at this position whatever the text type. A non-empty
        // label gives the filled icon and edit text, otherwise the outline icon and add text. The
        // tint is the same in both cases.
        if (PasswordStore.getPassword(this.position).label != null && !PasswordStore.getPassword(this.position).label.isEmpty()) {
            labelIcon.setBackgroundResource(R.drawable.ic_label_black_24dp);
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other uses of the same resource.
            labelIcon.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.colorAccentDark));
            finalText = getResources().getString(R.string.edit_label);
        } else {
            labelIcon.setBackgroundResource(R.drawable.ic_label_outline_black_24dp);
            labelIcon.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.colorAccentDark));
            finalText = getResources().getString(R.string.add_label);
        }

        labelText.setText(finalText);
    }
}
