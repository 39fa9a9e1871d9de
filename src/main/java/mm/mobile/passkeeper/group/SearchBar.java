/*
 * Wires the search field and button found in the given layout. Every text change sends the
 * lowercased query to the dispatcher's setFilterText and swaps the button between search and clear
 * icons. It then tells the optional SearchListener onClearStateChanged, followed by
 * onQueryChanged. The button clears any text, which runs the same path with an empty query, then
 * moves focus off the field and hides the keyboard.
 */
package mm.mobile.passkeeper.group;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.util.UiUtils;

/**
 * A search bar that filters items immediately as a user starts typing.
 */
public class SearchBar extends GroupDialogBase {

    private EditText searchText;
    private ImageButton searchButton;
    private ImageButton hamburgerButton;

    private SearchListener searchListener;

    public SearchBar(Context context, ListenerDispatcher listener, CoordinatorLayout layout) {
        // context and listener are fields of GroupDialogBase. Both must be set before bindViews,
        // because its callbacks use them.
        this.context = context;
        this.listener = listener;
        bindViews(layout);
    }

    private void bindViews(CoordinatorLayout layout) {
        searchButton = layout.findViewById(R.id.searchButton);
        hamburgerButton = layout.findViewById(R.id.main_hamburgerButton);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchText.getText().length() > 0) {
                    // Setting empty text fires onTextChanged, so the filter resets and the search
                    // icon returns through the normal path.
                    searchText.setText("");
                }

                // to blur on search text field and hide keyboard
                hamburgerButton.requestFocus();
                UiUtils.hideKeyboard(context, searchButton);
            }
        });

        searchText = layout.findViewById(R.id.searchText);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dispatchQuery(s);

                // searchListener is optional and may stay null.
                if (searchListener != null){
                    searchListener.onQueryChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void dispatchQuery(CharSequence query) {
        filter(query);
    }

    private void filter(CharSequence query) {
        // "Bank" is sent as "bank"; lowercasing uses the device's default locale.
        listener.setFilterText(String.valueOf(query).toLowerCase());
        updateClearIcon(query);
    }

    /**
     * The clear icon shows whenever text is present and the search icon when empty;
     * searchListener is notified on every call, not only when the state flips.
     */
    private void updateClearIcon(CharSequence text) {
        if (text.length() > 0) {
            searchButton.setBackgroundResource(R.drawable.ic_highlight_off_black_24dp);
        } else {
            searchButton.setBackgroundResource(R.drawable.ic_search_black_24dp);
        }

        if (searchListener != null){
            searchListener.onClearStateChanged();
        }
    }

    void requestSearchFocus() {
        // Focus moves to the hamburger button, taking it away from the search field.
        hamburgerButton.requestFocus();
    }

    public void setListener(SearchListener listener) {
        // Replaces any earlier listener; passing null stops the notifications.
        this.searchListener = listener;
    }
}
