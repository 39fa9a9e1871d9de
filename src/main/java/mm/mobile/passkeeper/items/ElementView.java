/*
 * Builds one detail row inside an expanded password item: a plain text field, a password field or
 * a description, each inflated from its own layout. Both constructors defer inflation and binding
 * to a Handler post on the constructing thread's looper, so the row appears only after the current
 * message has been handled. attachElement must run before setText or bindEntry, because it is what
 * looks up textView and labelView. The copy and visibility buttons are wired only when the
 * inflated layout contains them, and removeView detaches the row from whatever parent holds it.
 */
package mm.mobile.passkeeper.items;

import android.content.Context;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.util.ClipboardHelper;

final class ElementView {
    /**
     * Holds the field value, while labelView holds the field key; both stay null until bindButtons
     * runs, and either stays null when the inflated layout lacks that id.
     */
    private TextView textView;
    private TextView labelView;

    protected View elementView;
    protected Context context;

    /**
     * Selects which layout attachElement inflates; every type is then bound the same way.
     */
    enum ElementType {
        ELEMENT_TYPE_TEXT,
        ELEMENT_TYPE_PASSWORD,
        ELEMENT_TYPE_DESCRIPTION
    }

    private ElementType elementType;

    ElementView(Context context, final ViewGroup parent, final String text, ElementType elementType) {
        this.context = context;
        this.elementType = elementType;

        // Posting queues inflation behind the current message on this thread's looper. Several
        // elements created in one loop are therefore inflated and appended in creation order,
        // since posts to one looper at the same time run first-in first-out.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                attachElement(parent);
                // setText uses textView without a null check, so this constructor relies on the
                // chosen layout containing R.id.textView.
                setText(text);
            }
        });
    }

    ElementView(Context context, final ViewGroup parent, final EntryStore.PasswordEntry.EntryField entry,
                ElementType elementType) {
        this.context = context;
        this.elementType = elementType;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                attachElement(parent);
                bindEntry(entry);
            }
        });
    }

    private void attachElement(ViewGroup parent) {
        switch (elementType) {
            case ELEMENT_TYPE_TEXT:
                inflateText(parent);
                break;
            case ELEMENT_TYPE_PASSWORD:
                inflatePassword(parent);
                break;
            case ELEMENT_TYPE_DESCRIPTION:
                inflateDescription(parent);
                break;
            default:
                break;
        }
        // Must follow inflation, because bindButtons searches elementView for its children.
        bindButtons();
    }

    private void setText(String text) {
        textView.setText(text);
    }

    private void bindEntry(EntryStore.PasswordEntry.EntryField entry) {
        if (entry == null) return;
        if (textView != null) {
            textView.setText(entry.value);
        }
        // A key equal to the placeholder "---empty---" marks an unnamed field, so the label is
        // cleared rather than showing the placeholder.
        if (labelView != null && !entry.key.contentEquals("---empty---")) {
            labelView.setText(entry.key);
        } else if (labelView != null) {
            labelView.setText(null);
        }
    }

    private void bindButtons() {
        textView = elementView.findViewById(R.id.textView);
        labelView = elementView.findViewById(R.id.labelView);
        final ImageButton copyButton = elementView.findViewById(R.id.copy_button);
        if (copyButton != null) {
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyText();
                }
            });
        }
        final ImageButton visibilityButton = elementView.findViewById(R.id.visibility_button);
        if (visibilityButton != null) {
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleVisibility();
                }
            });
        }
    }

    private void inflateText(ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        elementView = inflater.inflate(R.layout.password_view_text, parent, false);
        parent.addView(elementView);
    }

    private void copyText() {
        // getText returns the underlying value even while it is masked, because a transformation
        // method changes only what is drawn.
        ClipboardHelper.copyToClipboard(textView.getText(), context);
    }

    private void inflatePassword(ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        elementView = inflater.inflate(R.layout.password_view_password, parent, false);
        parent.addView(elementView);
    }

    private void toggleVisibility() {
        // Compares by identity with the shared PasswordTransformationMethod instance: text shown
        // any other way becomes masked, and masked text is switched to
        // HideReturnsTransformationMethod, which displays it in clear.
        if (textView.getTransformationMethod() != PasswordTransformationMethod.getInstance()) {
            textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            textView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    private void inflateDescription(ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        elementView = inflater.inflate(R.layout.password_view_description, parent, false);
        parent.addView(elementView);
    }

    /**
     * Returns quietly when the row was never inflated or is already detached; removal goes through
     * the parent, which owns the child list.
     */
    void removeView() {
        if (elementView == null) return;
        final ViewGroup parent = (ViewGroup) elementView.getParent();
        if (parent == null) return;
        parent.removeView(elementView);
    }

}
