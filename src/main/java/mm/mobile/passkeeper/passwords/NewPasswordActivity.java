/*
 * Builds the screen for creating or editing one password entry: a title of at most 20 characters,
 * up to five text rows with labels, up to three masked password rows, a description, a favorite
 * flag and a group. Title, description, row text and favorite changes are written into the static
 * PasswordStore as they happen, and savePassword reads the entry from there rather than from the
 * views. Rows are tracked by position, so index z in a frame list, its FieldHolder list and the
 * matching PasswordStore list must describe the same row. Saving checks the title, fades in an
 * overlay, pads the rows with placeholders and hands the entry to an insert or save task on a new
 * thread. That task's callback clears the store and returns to MainActivity with a snackbar
 * message.
 */
package mm.mobile.passkeeper.passwords;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import mm.mobile.passkeeper.MainActivity;
import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.group.GroupHelper;
import mm.mobile.passkeeper.group.GroupListener;
import mm.mobile.passkeeper.group.GroupManager;
import mm.mobile.passkeeper.util.MathUtils;
import mm.mobile.passkeeper.util.NewPasswordStatus;
import mm.mobile.passkeeper.util.SnackbarInfo;
import mm.mobile.passkeeper.util.UiUtils;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.dataBase.EntryType;
import mm.mobile.passkeeper.dataBase.EntryInsertTask;
import mm.mobile.passkeeper.dataBase.EntrySaveTask;
import mm.mobile.passkeeper.dataBase.ResultCallback;
import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;

public class NewPasswordActivity extends DrawerBaseActivity {

    /**
     * Groups the views of one dynamic row so they can be found again by position. labelIcon is set
     * for text rows and is null for password rows, so code that reads it must only walk
     * textFieldEntries.
     */
    class FieldHolder {
        FrameLayout frame;
        ImageView labelIcon;
        EditText textField;

        FieldHolder(FrameLayout frame, ImageView labelIcon, EditText textField) {
            this.frame = frame;
            this.labelIcon = labelIcon;
            this.textField = textField;
        }
    }

    /**
     * Static handle to this screen, assigned in onCreateContent so code outside the activity can
     * call its public methods such as updateLabel and updateLabelIcons.
     */
    public static NewPasswordActivity activeInstance;

    // Menu Items
    private MenuItem favoriteItem, groupItem;

    private GoogleApiClient apiClient; // Google Api Client for App Indexing

    private TextView firstLetterText, titleCounterText;

    private ImageView firstLetterCircle;

    private EditText descriptionField, titleField;

    private FrameLayout addTextButton, addPasswordButton;

    private LinearLayout textContainer, passwordContainer;

    /**
     * Frames of the dynamic text and password rows in display order. A frame's position in its
     * list is the index used for PasswordStore and for the matching FieldHolder list.
     */
    private List<FrameLayout> textFrames, passwordFrames;

    /**
     * Parallel to textFrames and passwordFrames: an entry is appended when a row is added and
     * removed at the same index when the row is deleted.
     */
    private List<FieldHolder> textFieldEntries, passwordEntries;

    /**
     * restoring and isUpdate come from the launching intent and together choose between update and
     * insert in savePassword. saving blocks repeated taps on the save button and is set back to
     * false only when the title check fails.
     */
    private boolean restoring, saving, isUpdate;

    /**
     * Group chosen for the entry, -1 until the group dialog or restoreEntries sets it. It is
     * passed to GroupManager and GroupHelper and stored in the saved entry.
     */
    private long groupId = -1;

    private AppBarLayout appBar;

    /**
     * Kept so onPause can dismiss it; it is replaced each time showGroupDialog runs.
     */
    private Dialog groupDialog;

    /**
     * Shows the saving overlay. The keyboard is hidden first so it does not cover the overlay,
     * then the view is made visible and its alpha animated up to 1 over 250 ms. validateAndSave
     * starts the save 300 ms later, after this fade has run.
     */
    private void showSaveAnimation() {
        FrameLayout layout = findViewById(R.id.save_password_view);
        UiUtils.hideKeyboard(this, layout);
        layout.setVisibility(View.VISIBLE);
        layout.animate().alpha(1).setDuration(250).start();
    }

    /**
     * Ends the screen without saving; finishWithStatus clears PasswordStore, so the draft is
     * dropped.
     */
    private void rejectAndExit() {
        finishWithStatus(NewPasswordStatus.NEW_PASSWORD_STATUS_REJECTED);
    }

    /**
     * With dontUpdateState set, the icon only mirrors PasswordStore.favorite; otherwise the flag
     * is toggled first. The flag serves as the favorite state saved in savePassword.
     */
    private void updateFavoriteIcon(MenuItem item, boolean dontUpdateState) {
        if (!dontUpdateState)
            PasswordStore.favorite = !PasswordStore.favorite;
        item.setIcon(PasswordStore.favorite ? R.drawable.ic_star_black_24dp
                : R.drawable.ic_star_border_black_24dp);
        item.getIcon().mutate().setTint(ContextCompat.getColor(this, R.color.whiteColor));
    }

    /**
     * Flips a password field between masked and plain text. If the current method is anything
     * other than the shared PasswordTransformationMethod instance, masking is applied; otherwise
     * HideReturnsTransformationMethod shows the text. A row from addPasswordField starts masked,
     * so its first tap reveals it.
     */
    private void togglePasswordMask(EditText field) {
        field.setTransformationMethod(field.getTransformationMethod() != PasswordTransformationMethod.getInstance() ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
        // Puts the cursor after the last character once the display has changed; for a 6-character
        // password the selection becomes 6.
        field.setSelection(field.getText().length());
    }

    //==============================================================================================
    //Text Fields
    //==============================================================================================

    //Remove Text Field
    private void removeTextField(FrameLayout frame) {
        // Both removals look up the index while the frame is still in textFrames, so this order
        // must stay. The same position indexes textFrames, textFieldEntries and the PasswordStore
        // text list, and all three must shrink together.
        PasswordStore.removeText(textFrames.indexOf(frame));
        textFieldEntries.remove(textFrames.indexOf(frame));
        textFrames.remove(frame);
        textContainer.removeView(frame);
        updateTextLimit();
    }

    //Title Field Length Manage
    private void onTitleChanged(String text, EditText field) {
        // Shows how many of the 20 characters are left: a 3-character title gives 17/20. The
        // counter is written before truncation, so a pasted 22-character title briefly reads
        // -2/20.
        titleCounterText.setText(20 - text.length() + "/20");
        // Truncating with setText re-enters the title watcher with 20 characters, so the nested
        // call sets the counter to 0/20 and stores the title. The outer call then writes the same
        // 20 characters to PasswordStore.title again. setSelection(20) keeps the cursor at the end
        // after the text is replaced.
        if (text.length() > 20) {
            field.setText(text.substring(0, 20));
            field.setSelection(20);
        }
        PasswordStore.title = field.getText().toString();
    }

    //Add Text Field
    private void addTextField(String hint, String content, boolean focus, boolean recovering) {
        // Builds one removable text row in code: a single-line field with a 70 dp left and 40 dp
        // right margin, a label button and icon on the left, and a remove button and icon on the
        // right. content pre-fills the field. recovering means PasswordStore already holds this
        // row, so no slot is appended. Each dp size is multiplied by the display density, so 70 dp
        // becomes 140 px at density 2.
        FrameLayout frame = new FrameLayout(this);
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frame.setId(View.generateViewId());
        EditText textField = new EditText(new ContextThemeWrapper(this, R.style.TextColorAccent));
        textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        //Set properties
        textField.setHint(hint);
        textField.setSingleLine(true);
        // The text is set before the watcher is attached below, so a pre-filled value neither
        // writes back into PasswordStore nor resets the lock timer.
        if (content != null)
            textField.setText(content);
        textField.setTextColor(ContextCompat.getColor(this, R.color.colorAccentDark));
        textField.setHintTextColor(ContextCompat.getColor(this, R.color.colorAccent));

        textField.setId(View.generateViewId());
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        textParams.setMargins((int) (70 * this.getResources().getDisplayMetrics().density), 0, (int) (40 * this.getResources().getDisplayMetrics().density), 0);
        textField.setLayoutParams(textParams);

        ImageView removeBtIcon = new ImageView(this);
        removeBtIcon.setBackgroundResource(R.drawable.ic_highlight_off_black_24dp);
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // users of the same icon resource.
        removeBtIcon.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.colorAccentDark));
        FrameLayout.LayoutParams removeIconParams = new FrameLayout.LayoutParams(
                (int) (22 * this.getResources().getDisplayMetrics().density), (int) (22 * this.getResources().getDisplayMetrics().density));
        removeIconParams.setMargins(0, 0, (int) (15 * this.getResources().getDisplayMetrics().density), 0);
        removeIconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        removeBtIcon.setLayoutParams(removeIconParams);

        ImageButton removeBt = new ImageButton(this);
        // The remove button is fully transparent. The 22 dp icon added after it is drawn over it
        // and is what the user sees, while the 40 dp button gives a wider tap area around it.
        removeBt.setAlpha(0);
        removeBt.setId(View.generateViewId());
        FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(
                (int) (40 * this.getResources().getDisplayMetrics().density), (int) (40 * this.getResources().getDisplayMetrics().density));
        removeParams.setMargins(0, 0, (int) (10 * this.getResources().getDisplayMetrics().density), 0);
        removeParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        removeBt.setLayoutParams(removeParams);

        ImageView labelImage = new ImageView(this);
        labelImage.setBackgroundResource(R.drawable.ic_label_outline_black_24dp);
        labelImage.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.colorAccentDark));
        FrameLayout.LayoutParams labelIconParams = new FrameLayout.LayoutParams(
                (int) (26 * this.getResources().getDisplayMetrics().density), (int) (26 * this.getResources().getDisplayMetrics().density));
        labelIconParams.setMargins((int) (30 * this.getResources().getDisplayMetrics().density), 0, 0, 0);
        labelIconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        labelImage.setLayoutParams(labelIconParams);

        ImageButton labelBt = new ImageButton(this);
        TypedValue buttonColor = new TypedValue();
        // Resolves the theme's borderless selectable background so the label button shows touch
        // feedback without a visible box.
        this.getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, buttonColor, true);
        labelBt.setBackgroundResource(buttonColor.resourceId);
        labelBt.setId(View.generateViewId());
        FrameLayout.LayoutParams labelIconBtParams = new FrameLayout.LayoutParams(
                (int) (44 * this.getResources().getDisplayMetrics().density), (int) (44 * this.getResources().getDisplayMetrics().density));
        labelIconBtParams.setMargins((int) (21 * this.getResources().getDisplayMetrics().density), 0, 0, 0);
        labelIconBtParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        labelBt.setLayoutParams(labelIconBtParams);

        //Add Components to Stuff
        frame.addView(textField);
        // Children are stacked in the order they are added. The field comes first, so the buttons
        // and icons lie over its left and right margins.
        frame.addView(removeBt);
        frame.addView(removeBtIcon);
        frame.addView(labelBt);
        frame.addView(labelImage);

        //Add to Layout
        textContainer.addView(frame);

        //Add Frame to Records
        textFrames.add(frame);

        //Add This Field to Our Collection of Fields
        textFieldEntries.add(new FieldHolder(frame, labelImage, textField));

        //Layouts Manage for Add Text LIMITS
        updateTextLimit();

        //Save Fields to SESSION
        if (!recovering) {
            // A new empty slot is appended to match the frame just appended to textFrames, so both
            // lists keep the same index for this row.
            PasswordStore.addText();
        }

        //Focus if Should Request
        if (focus)
            textField.requestFocus();

        //Manage Fields: Save Data
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The row's position is looked up on each change rather than captured once,
                // because removing an earlier row shifts later positions down. Only the text is
                // passed; the label argument is null.
                PasswordStore.updateText(textFrames.indexOf(frame), null, s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing counts as activity for the inherited lock timer.
                resetLockTimer();
            }
        });

        //Manage Buttons
        removeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTextField(frame);
            }
        });
        labelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the label screen for this row's current position with type 0, the value
                // this class uses for text rows.
                openLabelScreen(textFrames.indexOf(frame), 0);
            }
        });
    }

    /**
     * Starts LabelActivity with the row position and field type as extras and turns off the
     * transition animation. Because it is public and takes the position as an argument, callers
     * must pass an index that is valid in PasswordStore's list for that type.
     */
    public void openLabelScreen(int position, int type) {
        Intent i = new Intent(NewPasswordActivity.this, LabelActivity.class);
        i.putExtra("POSITION", position);
        i.putExtra("TEXT_TYPE", type);
        startActivity(i);
        NewPasswordActivity.this.overridePendingTransition(0, 0);
    }

    public static void setActiveInstance(NewPasswordActivity instance) {
        activeInstance = instance;
    }

    /**
     * Takes the same extras as openLabelScreen but starts PasswordOptionsActivity; this class
     * calls it with type 1 for password rows.
     */
    private void openPasswordOptions(int position, int type) {
        Intent i = new Intent(NewPasswordActivity.this, PasswordOptionsActivity.class);
        i.putExtra("POSITION", position);
        i.putExtra("TEXT_TYPE", type);
        startActivity(i);
        NewPasswordActivity.this.overridePendingTransition(0, 0);
    }

    private void removePasswordField(FrameLayout frame) {
        // As with text fields, the index is read before the frame leaves passwordFrames. Position
        // z in passwordFrames, passwordEntries and the PasswordStore password list always refers
        // to the same field.
        PasswordStore.removePassword(passwordFrames.indexOf(frame));
        passwordEntries.remove(passwordFrames.indexOf(frame));
        passwordFrames.remove(frame);
        passwordContainer.removeView(frame);
        updatePasswordLimit();
    }

    /**
     * Builds one password row. The field has a 70 dp left and 75 dp right margin, leaving room for
     * the visibility toggle on the left and the remove and options buttons on the right. content
     * and recovering work as in addTextField. No label icon is kept, so this row's FieldHolder
     * holds null there.
     */
    private void addPasswordField(String hint, String content,
                                  boolean focus, boolean recovering) {
        FrameLayout frame = new FrameLayout(this);
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frame.setId(View.generateViewId());
        EditText textField = new EditText(new ContextThemeWrapper(this, R.style.TextColorAccent));
        textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        //Set Properties
        textField.setHint(hint);
        if (content != null)
            textField.setText(content);
        textField.setSingleLine(true);
        // The password input type and the transformation method together keep the field masked
        // from the start; togglePasswordMask later switches only the transformation method.
        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        textField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        textField.setTextColor(ContextCompat.getColor(this, R.color.colorAccentDark));
        textField.setHintTextColor(ContextCompat.getColor(this, R.color.colorAccent));

        textField.setId(View.generateViewId());
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        textParams.setMargins((int) (70 * this.getResources().getDisplayMetrics().density), 0, (int) (75 * this.getResources().getDisplayMetrics().density), 0);
        textField.setLayoutParams(textParams);

        ImageView visibleBtIcon = new ImageView(this);
        visibleBtIcon.setBackgroundResource(R.drawable.ic_visibility_black_24dp);
        visibleBtIcon.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.colorAccentDark));
        FrameLayout.LayoutParams visibleIconParams = new FrameLayout.LayoutParams(
                (int) (26 * this.getResources().getDisplayMetrics().density), (int) (26 * this.getResources().getDisplayMetrics().density));
        visibleIconParams.setMargins((int) (30 * this.getResources().getDisplayMetrics().density), 0, 0, 0);
        visibleIconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        visibleBtIcon.setLayoutParams(visibleIconParams);

        ImageButton visibleBt = new ImageButton(this);
        TypedValue buttonColor = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, buttonColor, true);
        visibleBt.setBackgroundResource(buttonColor.resourceId);
        visibleBt.setId(View.generateViewId());
        FrameLayout.LayoutParams visibleParams = new FrameLayout.LayoutParams(
                (int) (40 * this.getResources().getDisplayMetrics().density), (int) (40 * this.getResources().getDisplayMetrics().density));
        visibleParams.setMargins((int) (22 * this.getResources().getDisplayMetrics().density), 0, 0, 0);
        visibleParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        visibleBt.setLayoutParams(visibleParams);

        ImageView removeBtIcon = new ImageView(this);
        removeBtIcon.setBackgroundResource(R.drawable.ic_highlight_off_black_24dp);
        removeBtIcon.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.colorAccentDark));
        FrameLayout.LayoutParams removeIconParams = new FrameLayout.LayoutParams(
                (int) (22 * this.getResources().getDisplayMetrics().density), (int) (22 * this.getResources().getDisplayMetrics().density));
        removeIconParams.setMargins(0, 0, (int) (15 * this.getResources().getDisplayMetrics().density), 0);
        removeIconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        removeBtIcon.setLayoutParams(removeIconParams);

        ImageButton removeBt = new ImageButton(this);
        removeBt.setAlpha(0);
        removeBt.setId(View.generateViewId());
        FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(
                (int) (40 * this.getResources().getDisplayMetrics().density), (int) (40 * this.getResources().getDisplayMetrics().density));
        removeParams.setMargins(0, 0, (int) (10 * this.getResources().getDisplayMetrics().density), 0);
        removeParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        removeBt.setLayoutParams(removeParams);

        ImageView optionsBtIcon = new ImageView(this);
        optionsBtIcon.setBackgroundResource(R.drawable.ic_more_vert_black_24dp);
        optionsBtIcon.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.colorAccentDark));
        FrameLayout.LayoutParams optionsIconParams = new FrameLayout.LayoutParams(
                (int) (26 * this.getResources().getDisplayMetrics().density), (int) (26 * this.getResources().getDisplayMetrics().density));
        // The options icon sits 50 dp from the right edge. That is inside the field's 75 dp right
        // margin and to the left of the remove icon at 15 dp.
        optionsIconParams.setMargins(0, 0, (int) (50 * this.getResources().getDisplayMetrics().density), 0);
        optionsIconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        optionsBtIcon.setLayoutParams(optionsIconParams);

        ImageButton optionsBt = new ImageButton(this);
        TypedValue optionsBackground = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, optionsBackground, true);
        optionsBt.setBackgroundResource(optionsBackground.resourceId);
        optionsBt.setId(View.generateViewId());
        FrameLayout.LayoutParams optionsParams = new FrameLayout.LayoutParams(
                (int) (44 * this.getResources().getDisplayMetrics().density), (int) (44 * this.getResources().getDisplayMetrics().density));
        optionsParams.setMargins(0, 0, (int) (42 * this.getResources().getDisplayMetrics().density), 0);
        optionsParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        optionsBt.setLayoutParams(optionsParams);

        //Add Components to Stuff
        frame.addView(textField);
        // Unlike in the text row, each icon here is added before its button, so the buttons lie on
        // top. The remove button is transparent, and the other two draw a borderless ripple over
        // their icons.
        frame.addView(visibleBtIcon);
        frame.addView(visibleBt);
        frame.addView(removeBtIcon);
        frame.addView(removeBt);
        frame.addView(optionsBtIcon);
        frame.addView(optionsBt);

        //Add to Layout
        passwordContainer.addView(frame);

        //Add to Records
        passwordFrames.add(frame);

        //Layouts Manage for Add Text LIMITS
        updatePasswordLimit();

        //Save Password Field
        passwordEntries.add(new FieldHolder(frame, null, textField));

        //Saving Field to PasswordStore
        if (!recovering)
            PasswordStore.addPassword();

        //Focus if Should Request
        if (focus)
            textField.requestFocus();

        //Save Field
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The guard skips updates once the row has left passwordFrames, where indexOf
                // would return -1. Otherwise the current position is looked up so that earlier
                // removals are taken into account.
                if (passwordFrames.contains(frame)) {
                    PasswordStore.updatePassword(passwordFrames.indexOf(frame), null, s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetLockTimer();
            }
        });

        //Button Manage
        removeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePasswordField(frame);
            }
        });
        optionsBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 marks a password row for PasswordOptionsActivity.
                openPasswordOptions(passwordFrames.indexOf(frame), 1);
            }
        });
        visibleBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePasswordMask(textField);
            }
        });
    }

    /**
     * Creates a new GroupManager on each tap, seeded with the current groupId. The selection
     * callback stores the chosen id and redraws the toolbar icon. The id is kept only in this
     * field until savePassword puts it into the entry.
     */
    private void showGroupDialog() {
        GroupManager manager = new GroupManager(this, groupId, true);
        groupDialog = manager.getDialog();
        manager.setOnGroupSelectedListener(new GroupListener() {
            @Override
            public void onGroupSelected(long selectedGroupId) {
                groupId = selectedGroupId;
                updateGroupIcon();
            }
        });
    }

    /**
     * Needs groupItem from onCreateOptionsMenu. The icon for groupId comes from GroupHelper and is
     * tinted white on a mutated copy, like the other toolbar icons.
     */
    private void updateGroupIcon() {
        groupItem.setIcon(GroupHelper.getGroupIcon(this, groupId));
        groupItem.getIcon().mutate().setTint(ContextCompat.getColor(this, R.color.whiteColor));
    }

    /**
     * Rebuilds the screen from PasswordStore after recreation or when the intent asks for it. The
     * work is posted 50 ms later on the title field instead of running inside onCreateContent. It
     * touches favoriteItem and groupItem, which are assigned only in onCreateOptionsMenu.
     */
    private void restoreEntries() {
        final String empty = getResources().getString(R.string.empty);
        titleField.postDelayed(new Runnable() {
            @Override
            public void run() {
                // recovering is true, so addTextField does not append to PasswordStore and the
                // loop bound stays fixed; each row is rebuilt at the index it holds in the store.
                for (int z = 0; z < PasswordStore.getTextCount(); z++) {
                    addTextField(empty, PasswordStore.getText(z).text, false, true);
                }
                for (int z = 0; z < PasswordStore.getPasswordCount(); z++) {
                    addPasswordField(empty, PasswordStore.getPassword(z).text, false, true);
                }
                descriptionField.setText(PasswordStore.description);
                // This setText fires the title watcher, which refreshes the first letter and
                // counter and writes title back.
                titleField.setText(PasswordStore.title);
                // The group stored in PasswordStore.groupId is restored.
                groupId = PasswordStore.groupId;
                updateGroupIcon();
                // true leaves PasswordStore.favorite unchanged and only redraws the star.
                updateFavoriteIcon(favoriteItem, true);
                // Label icons are refreshed last, once every text row and its FieldHolder exist.
                updateLabelIcons();
            }
        }, 50);
    }


    /**
     * Hides the add-text button at exactly 5 rows and shows it below 5, matching the 5 text slots
     * savePassword writes. A count above 5 leaves the visibility as it was.
     */
    private void updateTextLimit() {
        if (textFrames.size() == 5) {
            addTextButton.setVisibility(View.GONE);
        } else if (textFrames.size() < 5)
            addTextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Same rule with a limit of 3 password rows, matching the 3 password slots in savePassword.
     */
    private void updatePasswordLimit() {
        if (passwordFrames.size() == 3) {
            addPasswordButton.setVisibility(View.GONE);
        } else if (passwordFrames.size() < 3)
            addPasswordButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the upper-cased first character of the title in the circle; a title of bank shows B.
     * With an empty title the letter is left as it was.
     */
    private void updateFirstLetter() {
        char firstChar;
        String text = titleField.getText().toString();
        if (!text.isEmpty() && text.length() != 0) {
            firstLetterText.setText("A");
            firstChar = text.charAt(0);
            firstLetterText.setText(String.valueOf(firstChar).toUpperCase());
        }
    }

    /**
     * Picks a circle tint from MathUtils.randomInRange(0, 2). Each case maps a number to one color
     * resource, and a number with no case leaves the tint the drawable already had. The color is
     * picked again on every creation, including recreation.
     */
    private void applyCircleColor() {
        int rnd = MathUtils.randomInRange(0, 2);
        Drawable background = firstLetterCircle.getBackground().mutate();
        switch (rnd) {
            case 0:
                background.setTint(ContextCompat.getColor(this, R.color.CircleColor_0a));
                break;
            case 1:
                background.setTint(ContextCompat.getColor(this, R.color.CircleColor_1a));
                break;
            case 2:
                background.setTint(ContextCompat.getColor(this, R.color.CircleColor_2a));
                break;
            case 3:
                background.setTint(ContextCompat.getColor(this, R.color.CircleColor_3a));
                break;
            case 4:
                background.setTint(ContextCompat.getColor(this, R.color.CircleColor_4a));
                break;
            case 5:
                background.setTint(ContextCompat.getColor(this, R.color.CircleColor_5a));
                break;
            case 6:
                background.setTint(ContextCompat.getColor(this, R.color.CircleColor_6a));
                break;
        }
    }

    /**
     * Runs only after the save button has just set saving. An empty title gets an error and focus,
     * and saving is cleared so the button works again. Otherwise any earlier error is removed, the
     * overlay fades in, and savePassword runs 300 ms later through the app bar's message queue,
     * after the 250 ms fade. saving stays true, so further taps are ignored while the entry is
     * written.
     */
    private boolean validateAndSave() {
        if (titleField.getText().toString().isEmpty()) {
            titleField.requestFocus();
            titleField.setError(Html.fromHtml("<font color='red'>No title!</font>"));
            saving = false;
            return false;
        } else titleField.setError(null);
        showSaveAnimation();
        appBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                savePassword();
            }
        }, 300);
        return false;
    }

    private boolean savePassword() {
        // The title comes from PasswordStore.title, which the title watcher keeps equal to
        // the truncated field text.
        String title = PasswordStore.title;
        List<EntryStore.PasswordEntry.EntryField> textFields = new ArrayList<>();
        List<EntryStore.PasswordEntry.EntryField> passwordFields = new ArrayList<>();

        //Passwords
        int count = 0;
        for (int z = 0; z < PasswordStore.getTextCount(); z++) {
            // Each stored text entry becomes one EntryField of label and text. A null entry, null
            // or empty text, or null or empty label is written as the placeholder ---empty---.
            String text = (PasswordStore.getText(z) != null && PasswordStore.getText(z).text != null && !PasswordStore.getText(z).text.isEmpty() ? PasswordStore.getText(z).text : "---empty---");
            String label = (PasswordStore.getText(z) != null && PasswordStore.getText(z).label != null && !PasswordStore.getText(z).label.isEmpty() ? PasswordStore.getText(z).label : "---empty---");
            textFields.add(new EntryStore.PasswordEntry.EntryField(label, text));
            count++;
        }
        // The text list is padded to 5 entries, the most that updateTextLimit allows; with 2 text
        // rows, 3 placeholder fields follow them.
        int missing = 5 - count;
        if (missing > 0) {
            for (int z = 0; z < missing; z++) {
                textFields.add(new EntryStore.PasswordEntry.EntryField("---empty---", "---empty---"));
            }
        }

        //Fields
        int count2 = 0;
        for (int z = 0; z < PasswordStore.getPasswordCount(); z++) {
            String text = (PasswordStore.getPassword(z) != null && PasswordStore.getPassword(z).text != null && !PasswordStore.getPassword(z).text.isEmpty() ? PasswordStore.getPassword(z).text : "---empty---");
            String label = (PasswordStore.getPassword(z) != null && PasswordStore.getPassword(z).label != null && !PasswordStore.getPassword(z).label.isEmpty() ? PasswordStore.getPassword(z).label : "---empty---");
            passwordFields.add(new EntryStore.PasswordEntry.EntryField(label, text));
            count2++;
        }
        // The password fields list is padded to 3 entries the same way. With 1 password
        // field, 2 placeholders are added.
        int missing2 = 3 - count2;
        if (missing2 > 0) {
            for (int z = 0; z < missing2; z++) {
                passwordFields.add(new EntryStore.PasswordEntry.EntryField("---empty---", "---empty---"));
            }
        }

        // A null or empty description is saved as the same placeholder.
        String description = (PasswordStore.description != null && !PasswordStore.description.isEmpty() ? PasswordStore.description : "---empty---");
        Boolean favorite = PasswordStore.favorite;
        long modified = PasswordStore.modified;

        // groupId comes from this activity's field, while title, favorite, description and the
        // modified time come from PasswordStore.
        EntryStore.PasswordEntry entry = new EntryStore.PasswordEntry(this, title, favorite, textFields, passwordFields, description, groupId, modified);
        Thread thread;

        // Only an edit launched with shouldRestore set writes through EntrySaveTask and reports
        // NONE, shown as the updated message. Every other case, including a recreation whose
        // intent lacks those extras, inserts a new entry and reports CREATED.
        if (restoring && isUpdate) {
            EntrySaveTask save = new EntrySaveTask(this, entry, EntryType.ENTRY_TYPE_PASSWORD);
            save.setCallback(new ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    finishWithStatus(NewPasswordStatus.NEW_PASSWORD_STATUS_NONE);
                }
            });
            thread = new Thread(save);
        } else {
            EntryInsertTask insert = new EntryInsertTask(this, entry);
            insert.setCallback(new ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    finishWithStatus(NewPasswordStatus.NEW_PASSWORD_STATUS_CREATED);
                }
            });
            thread = new Thread(insert);
        }

        // The task runs on its own thread; its callback calls finishWithStatus, which ends the
        // activity.
        thread.start();
        return true;
    }

    //==============================================================================================
    //Text Fields End
    //==============================================================================================

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        // Screenshots are blocked before any content is shown.
        preventScreenshots();
        setContentView(R.layout.activity_new_password);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.new_password));

        // Publishes this instance before its views and lists exist; public methods such as
        // updateLabel depend on lists that are created further down.
        setActiveInstance(this);

        //Action Bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        //Collections
        textFrames = new ArrayList<>();
        // The four row lists are created before the add buttons and restoreEntries can run,
        // because addTextField and addPasswordField append to them.
        textFieldEntries = new ArrayList<>();
        passwordEntries = new ArrayList<>();
        passwordFrames = new ArrayList<>();

        //Save Button
        FloatingActionButton save = findViewById(R.id.fab2);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saving turns a second tap into a no-op until validateAndSave clears it after a
                // failed title check.
                if (!saving) {
                    saving = true;
                    validateAndSave();
                }
            }
        });

        //Add Text Buttons
        addTextButton = findViewById(R.id.newPassNewTextField);
        final String empty = getResources().getString(R.string.empty);
        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row added by the user gets focus and a new PasswordStore slot.
                addTextField(empty, null, true, false);
            }
        });
        addPasswordButton = findViewById(R.id.newPassNewPasswordField);
        final String passwordHint = getResources().getString(R.string.password_hint);
        addPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPasswordField(passwordHint, null, true, false);
            }
        });

        //LinearLayouts
        textContainer = findViewById(R.id.newPassTextLayout);
        passwordContainer = findViewById(R.id.newPassPasswordLayout);

        //Password Title
        titleField = findViewById(R.id.newPassTitle);
        // Each change resets the lock timer. Afterwards the first letter is redrawn, and
        // onTitleChanged enforces the 20-character limit and copies the text into
        // PasswordStore.title.
        titleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetLockTimer();

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFirstLetter();
                onTitleChanged(s.toString(), titleField);
            }
        });

        descriptionField = findViewById(R.id.descriptionEditText);
        descriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetLockTimer();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The description is copied into PasswordStore on every change; restoreEntries and
                // savePassword read it from there.
                PasswordStore.description = s.toString();
            }
        });

        //TextViews
        firstLetterText = findViewById(R.id.newPassFirstLetter);
        titleCounterText = findViewById(R.id.newPassTitleMaxLenght);
        firstLetterCircle = findViewById(R.id.newPassFirstLetterCircle);
        applyCircleColor();

        //Update Or No
        boolean restore = false;
        // Extras are read on every creation, as the intent keeps them. When recreated from saved
        // state, the fields are rebuilt from PasswordStore, which still holds them.
        Bundle extras = getIntent().getExtras();
        // shouldRestore sets both restoring and the local restore flag, and a CreateOrUpdate value
        // of Update marks an edit. Without extras both stay false and the save inserts a new
        // entry.
        if (extras != null) {
            restoring = extras.getBoolean("shouldRestore");
            restore = restoring;
            String val = extras.getString("CreateOrUpdate");
            // A missing CreateOrUpdate value counts as a new entry, not an update.
            isUpdate = val != null && val.contentEquals("Update");
        }
        if (savedInstanceState != null) {
            restore = true;
        }

        //Restoring Entries (or Not)
        if (restore)
            restoreEntries();
        else {
            // A fresh screen starts from an empty store. The count checks then add one text row
            // with an example hint and one password row only if the store holds none of that kind.
            // recovering is false, so each row also appends its PasswordStore slot.
            PasswordStore.clear();
            String text = getResources().getString(R.string.eg);
            if (PasswordStore.getTextCount() == 0)
                addTextField(text, null, false, false);
            if (PasswordStore.getPasswordCount() == 0)
                addPasswordField(passwordHint, null, false, false);
        }

        // appBar is looked up last; validateAndSave and getAppBarBottom use it.
        appBar = findViewById(R.id.app_bar);
    }

    /**
     * Writes content as the text of the password entry at position in PasswordStore, then into the
     * matching field. That setText fires the row's watcher, which stores the same text again.
     * position must be a valid index into passwordEntries.
     */
    public void updateLabel(String content, int position) {
        PasswordStore.updatePassword(position, null, content);
        passwordEntries.get(position).textField.setText(content);
    }

    /**
     * Clears PasswordStore so the next screen starts empty, then returns to MainActivity with a
     * snackbar message. The message is new_password_added for CREATED or any other status, updated
     * for NONE and rejected for REJECTED.
     */
    public void finishWithStatus(NewPasswordStatus status) {
        PasswordStore.clear();
        String text = getResources().getString(R.string.new_password_added);
        if (status == NewPasswordStatus.NEW_PASSWORD_STATUS_NONE)
            text = getResources().getString(R.string.updated);
        if (status == NewPasswordStatus.NEW_PASSWORD_STATUS_REJECTED)
            text = getResources().getString(R.string.rejected);

        SnackbarInfo info = new SnackbarInfo(text, -1, 700);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("snackbarInfo", info);
        startActivity(intent);

        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
        // The custom transition is set before finish closes this activity.
        finish();
    }

    /**
     * Converts dp to pixels with the screen density; 16 dp at density 3 gives 48.0.
     */
    public float dpToPixels(int dp) {
        return (dp * this.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBeforeCreate() {
        super.onBeforeCreate();
        // The App Indexing client is built before creation so that it exists when onStart connects
        // it.
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Looks the save button up again on each call instead of keeping a field.
     */
    public FloatingActionButton getSaveButton() {
        return findViewById(R.id.fab2);
    }

    /**
     * Walks textFieldEntries by index and reads the label at the same index in PasswordStore. A
     * null or empty label shows the outline icon and any other label the filled icon, both tinted
     * with the accent color. The store must hold at least as many text entries as there are rows.
     */
    public void updateLabelIcons() {
        for (int z = 0; z < textFieldEntries.size(); z++) {
            if (PasswordStore.getText(z).label == null || PasswordStore.getText(z).label.isEmpty()) {
                textFieldEntries.get(z).labelIcon.setBackgroundResource(R.drawable.ic_label_outline_black_24dp);
                textFieldEntries.get(z).labelIcon.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.colorAccent));
            } else {
                textFieldEntries.get(z).labelIcon.setBackgroundResource(R.drawable.ic_label_black_24dp);
                textFieldEntries.get(z).labelIcon.getBackground().mutate().setTint(ContextCompat.getColor(this, R.color.colorAccent));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The draft is dropped and MainActivity is started before the default back handling runs.
        rejectAndExit();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_password, menu);
        // Color Icons
        for (int z = 0; z < menu.size(); z++)
            if (menu.getItem(z) != null)
                menu.getItem(z).getIcon().mutate().setTint(ContextCompat.getColor(this, R.color.whiteColor));

        // groupItem and favoriteItem are taken by position, so the menu resource must list the
        // group action first and the favorite action second.
        groupItem = menu.getItem(0);
        favoriteItem = menu.getItem(1);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home discards the draft, the star flips PasswordStore.favorite and redraws it, and the
        // group action opens the dialog; any other item goes to the base class.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            rejectAndExit();
            return true;
        }
        if (id == R.id.action_favorites) {
            updateFavoriteIcon(item, false);
            return true;
        }
        if (id == R.id.action_group) {
            showGroupDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The group dialog is dismissed on pause so it is not left showing over a screen that has
        // left the foreground.
        if (groupDialog != null)
            groupDialog.dismiss();
    }

    //Google App Indexing
    //==============================================================================================
    //==============================================================================================
    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the view action is started on it.
        apiClient.connect();
        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "NewPassword Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://mm.mobile.passkeeper/http/host/path")
        );
        AppIndex.AppIndexApi.start(apiClient, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "NewPassword Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://mm.mobile.passkeeper/http/host/path")
        );
        // end is called while the client is still connected, and only then is the client
        // disconnected. The action built here matches the one started in onStart.
        AppIndex.AppIndexApi.end(apiClient, viewAction);
        apiClient.disconnect();
    }

    //==============================================================================================
    //==============================================================================================

    public int getAppBarBottom() {
        // Bottom edge of the app bar in its parent's coordinates, in pixels; it is 0 until the
        // first layout pass.
        return appBar.getBottom();
    }
}
