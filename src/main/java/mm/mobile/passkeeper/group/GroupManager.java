/*
 * Builds and shows a dialog for editing groups and picking one. Each stored group gets a row with
 * a name field, icon and radio button, plus a remove button for ids above 2; an optional "none"
 * row goes at the top. groups and radioButtons are parallel lists, and the none row's radio is
 * appended after the group radios, an order that selectGroup, removeGroup and checkSelected depend
 * on. Edits change the in-memory group objects: Done saves them through GroupHelper and reports
 * selectedId to the listener, while Cancel only dismisses. Any touch inside the dialog resets the
 * lock timer of a DrawerBaseActivity host.
 */
package mm.mobile.passkeeper.group;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.lockUp.DrawerBaseActivity;

public class GroupManager {

    private Context context;
    private LayoutInflater inflater;
    private GroupListener listener;
    /**
     * Becomes 0 when the selection falls back to the last row.
     */
    private long selectedId;
    private List<GroupHelper.Group> groups = new ArrayList<>();
    private List<RadioButton> radioButtons = new ArrayList<>();
    private ViewGroup entryContainer;
    private ScrollView scrollView;
    private TouchDialog dialog;
    private boolean showNoneEntry;
    /**
     * Null unless the context is a DrawerBaseActivity, in which case touches do not reset any
     * timer.
     */
    private DrawerBaseActivity activity;

    /**
     * The dialog must exist and have its content view before setupViews looks up views in it.
     * selectedId is set before setupViews, so checkSelected can highlight the passed group.
     */
    public GroupManager(Context context, long groupId, boolean showNone) {
        this.context = context;
        showNoneEntry = showNone;
        findActivity();
        showDialog();
        selectedId = groupId;
        setupViews();
    }

    private int indexOfRadio(View check) {
        for (int i = 0; i < radioButtons.size(); i++) {
            if (radioButtons.get(i).equals(check)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example with groups [1, 2, 7] and the none row shown, so radios are [r1, r2, r7, rNone]:
     * selecting 7 finds index 2 and unchecks r1, r2 and rNone, while r7 is already checked by the
     * tap. An unknown id unchecks every radio, checks the last one and sets selectedId to 0.
     */
    private void selectGroup(long groupId) {
        selectedId = groupId;
        int index = GroupHelper.indexOfGroup(selectedId, groups);
        // we want to make sure only one is selected so turn all button off except for selected
        for (int i = 0; i < radioButtons.size(); i++) {
            if (index != i) {
                radioButtons.get(i).setChecked(false);
            }
        }
        if (index == -1) {
            radioButtons.get(radioButtons.size() - 1).setChecked(true);
            View root = (View) radioButtons.get(radioButtons.size() - 1).getParent();
            root.requestFocus();
            selectedId = 0L;
        } else {
            View root = (View) radioButtons.get(index).getParent();
            root.requestFocus();
        }
    }

    /**
     * Removing the group and its radio at the same index keeps the two lists aligned. Nothing is
     * stored until Done or addGroup saves.
     */
    private void removeGroup(long id, View rootView) {
        ViewGroup vg = (ViewGroup) rootView.getParent();
        vg.removeView(rootView);
        for (int i = 0; i < groups.size(); i++) {
            if (id == groups.get(i).id) {
                groups.remove(i);
                radioButtons.remove(i);
                break;
            }
        }
        // A removed group can no longer be the selection.
        if (id == selectedId) {
            selectGroup(-1L);
        }
    }

    /**
     * Every text change goes into the group object; it reaches storage only when the groups are
     * saved.
     */
    private void bindNameWatcher(EditText editText, final GroupHelper.Group group) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                group.name = s.toString();
            }
        });
    }

    private void showDialog() {
        dialog = new TouchDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.group_manager_dialog);
        // Fires on each touch event, not only when the dialog is dismissed.
        dialog.setTouchListener(new TouchListener() {
            @Override
            public void onTouch() {
                onDialogDismissed();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
        dialog.show();
    }

    /**
     * Groups are reloaded from storage; group rows are added first, then the optional none row,
     * and only then is the selection applied.
     */
    private void setupViews() {
        final TouchDialog dialog = this.dialog;

        groups = GroupHelper.loadGroups(context);

        TextView cancelButton = dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        entryContainer = dialog.findViewById(R.id.dialog_entry_layout);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView doneButton = dialog.findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndClose();
            }
        });
        FrameLayout addButton = dialog.findViewById(R.id.add_group);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGroup();
            }
        });
        scrollView = dialog.findViewById(R.id.group_scroll_view);
        addGroupEntries();
        if (showNoneEntry) {
            addNoneEntry();
        }
        checkSelected();
    }

    /**
     * Callers must rebuild the rows afterwards, since this leaves the container and radio list
     * empty.
     */
    private void resetEntries() {
        groups = GroupHelper.loadGroups(context);
        radioButtons.clear();
        entryContainer.removeAllViews();
    }

    // onGroupSelected callback will be triggered here
    private void saveAndClose() {
        // Requires setOnGroupSelectedListener to have been called, since the listener is used
        // unconditionally.
        saveGroups();
        // set group here
        listener.onGroupSelected(selectedId);
        dialog.dismiss();
    }

    private void saveGroups() {
        GroupHelper.saveGroups(context, groups);
    }

    private void addGroup() {
        // Saves first, because resetEntries reloads from storage and would drop a group or a name
        // that was added but not yet saved.
        saveGroups();
        resetEntries();
        // The id is the current time in whole seconds, narrowed to int and widened back to long.
        // It is above 2, so the new row gets a working remove button.
        long newGroupId = (int) (System.currentTimeMillis() / 1000);
        groups.add(new GroupHelper.Group(newGroupId, null));
        // The new group becomes the selection, so checkSelected checks its radio and scrolls to
        // it.
        selectedId = newGroupId;
        addGroupEntries();
        if (showNoneEntry) {
            addNoneEntry();
        }
        checkSelected();
    }

    /**
     * The view goes to the top of the container, but its radio is appended last in radioButtons.
     * TYPE_NULL keeps the name from being edited, and the icon is the one for id -1.
     */
    private void addNoneEntry() {
        View root = inflater.inflate(R.layout.group_dialog_entry, entryContainer, false);
        entryContainer.addView(root, 0);
        EditText nameField = root.findViewById(R.id.editText);
        nameField.setText(context.getString(R.string.none));
        nameField.setInputType(InputType.TYPE_NULL);
        ImageButton removeButton = root.findViewById(R.id.group_remove_button);
        removeButton.setVisibility(View.GONE);
        ImageView iconView = root.findViewById(R.id.icon);
        iconView.setImageDrawable(GroupHelper.getGroupIcon(context, -1L));
        RadioButton radioButton = root.findViewById(R.id.radioButton);
        radioButtons.add(radioButton);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    selectGroup(-1L);
                }
            }
        });
    }

    private void addGroupEntries() {
        for (final GroupHelper.Group entry : groups) {
            final View root = inflater.inflate(R.layout.group_dialog_entry, entryContainer, false);
            entryContainer.addView(root);
            EditText nameField = root.findViewById(R.id.editText);
            nameField.setText(entry.name);
            // The watcher keeps this row's group, so renames reach it even after rows are removed.
            bindNameWatcher(nameField, entry);
            ImageButton removeButton = root.findViewById(R.id.group_remove_button);
            ImageView iconView = root.findViewById(R.id.icon);
            // Ids above 2 get a working remove button; ids 1 and 2 have the button taken out of
            // the layout. Any other id keeps a button with no click action.
            if (entry.id > 2L) {
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeGroup(entry.id, root);
                    }
                });
            } else if (entry.id == 1L || entry.id == 2L) {
                ViewGroup vg = (ViewGroup) removeButton.getParent();
                vg.removeView(removeButton);
            }
            iconView.setImageDrawable(GroupHelper.getGroupIcon(context, entry.id));
            final RadioButton radioButton = root.findViewById(R.id.radioButton);
            radioButtons.add(radioButton);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        // Maps the radio back to its group through the shared index, which holds
                        // only while both lists stay aligned.
                        long id = groups.get(indexOfRadio(radioButton)).id;
                        selectGroup(id);
                    }
                }
            });
        }
    }

    /**
     * Unlike selectGroup, this checks the selected radio itself and scrolls to it. An id not found
     * falls back to the last radio, the none row when shown, without changing selectedId.
     */
    private void checkSelected() {
        int index = GroupHelper.indexOfGroup(selectedId, groups);
        if (index == -1) {
            radioButtons.get(radioButtons.size() - 1).setChecked(true);
            View root = (View) radioButtons.get(radioButtons.size() - 1).getParent();
            root.requestFocus();
        } else {
            radioButtons.get(index).setChecked(true);
            View root = (View) radioButtons.get(index).getParent();
            root.requestFocus();
            scrollView.scrollTo(0, (int) radioButtons.get(index).getY());
        }
    }

    private void findActivity() {
        if (context instanceof DrawerBaseActivity) {
            activity = (DrawerBaseActivity) context;
        }
    }

    /**
     * Called on every touch, despite its name; it keeps the app's lock timer from expiring while
     * the dialog is in use.
     */
    private void onDialogDismissed() {
        if (activity != null) {
            activity.resetLockTimer();
        }
    }

    public TouchDialog getDialog() {
        return dialog;
    }

    public void setOnGroupSelectedListener(GroupListener listener) {
        this.listener = listener;
    }
}
