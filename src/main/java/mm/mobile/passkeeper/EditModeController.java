/*
 * Runs a temporary edit mode over one stored entry. open records the position, reports true to the
 * listener, locks paging and collapses the app bar, and then inflates an edit bar into the root
 * layout. The bar has back, delete, edit and favorite buttons. Back, delete and favorite end in
 * hideEditView, which removes the bar, reports false and restores the app bar, paging and status
 * bar color. Edit copies the entry into PasswordStore and starts the password activity through
 * MainActivity instead. The position and the inflated editView are the state shared between these
 * calls.
 */
package mm.mobile.passkeeper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import mm.mobile.passkeeper.dataBase.DeleteEntryTask;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.dataBase.PasswordUpdateTask;
import mm.mobile.passkeeper.passwords.PasswordStore;

/**
 * Swaps the main app bar for an edit bar over one entry of EntryStore.entries, chosen
 * by position. setListener must be called before open or close, because both paths call the
 * listener.
 */
class EditModeController
{

    private Context context;
    private Activity activity;
    private CoordinatorLayout rootLayout;
    private LockedViewPager viewPager;
    private AppBarLayout appBarLayout;
    private View editView;
    private int position;
    private PasswordCheckListener listener;

    EditModeController(Context context, CoordinatorLayout rootLayout)
    {
        this.context = context;
        this.rootLayout = rootLayout;
        // The context is cast to Activity because the window is needed later for the status bar
        // color, so the controller must be built with an Activity.
        activity = (Activity) context;
        viewPager = rootLayout.findViewById(R.id.viewpager);
        appBarLayout = rootLayout.findViewById(R.id.mainNormalView);
    }

    /**
     * Detaches the bar from the parent that inflateEditView added it to, then reports false so the
     * listener knows edit mode has ended.
     */
    private void removeEditView(View view)
    {
        ((ViewGroup) view.getParent()).removeView(view);
        listener.onResult(false);
    }

    private void showEditView()
    {
        // The edit bar takes the app bar's place while it is shown, and hideEditView makes the app
        // bar visible again.
        appBarLayout.setVisibility(View.GONE);
        editView = inflateEditView();

        // Setting the status bar color needs Lollipop or later; on older versions the status bar
        // keeps its color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorAccentDarkStatusBar));
        }

        ImageButton backButton = editView.findViewById(R.id.mainEditViewBackButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideEditView();
            }
        });
        ImageButton deleteButton = editView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deleteEntry();
            }
        });
        ImageButton editButton = editView.findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                editEntry();
            }
        });
        ImageButton favButton = editView.findViewById(R.id.favButton);
        favButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleFavorite();
            }
        });

        ImageView favIcon = editView.findViewById(R.id.favButtonIcon);
        // A favorite gets a filled star and any other entry an outlined one. Because the two
        // checks are opposite, exactly one icon is set.
        if(EntryStore.entries.get(position).favorite)
        {
            favIcon.setBackgroundResource(R.drawable.ic_star_black_24dp);
        }
        if(!EntryStore.entries.get(position).favorite)
        {
            favIcon.setBackgroundResource(R.drawable.ic_star_border_black_24dp);
        }

        TextView title = editView.findViewById(R.id.editModeTitle);
        TextView text = editView.findViewById(R.id.editModeText);
        title.setText(EntryStore.entries.get(position).name);
        // The subtitle is the value of the first primary field. It becomes empty text when the
        // list is null or empty, or when the first field or its value is null or empty.
        String txt = EntryStore.entries.get(position).primaryFields != null && EntryStore.entries.get(position).primaryFields.size() > 0 && EntryStore.entries.get(position).primaryFields.get(0) != null && EntryStore.entries.get(position).primaryFields.get(0).value != null && !EntryStore.entries.get(position).primaryFields.get(0).value.isEmpty() ? EntryStore.entries.get(position).primaryFields.get(0).value : "";
        text.setText(txt);
        // On Nougat and later the subtitle is hidden in multi-window mode; on older versions it
        // keeps the visibility from the layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if(activity.isInMultiWindowMode())
            {
                text.setVisibility(View.GONE);
            }
            else
            {
                text.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reverses open and showEditView. It needs editView to still be attached from a prior
     * showEditView, because removeEditView reads its parent.
     */
    private void hideEditView()
    {
        removeEditView(editView);
        // The app bar is collapsed before it is made visible so that the following expand starts
        // from the collapsed state.
        appBarLayout.setExpanded(false);
        appBarLayout.setVisibility(View.VISIBLE);
        appBarLayout.setExpanded(true);
        viewPager.setPagingEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Puts back a transparent status bar, the counterpart of the accent color set in
            // showEditView.
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.TransparentColor));
        }
        rootLayout.findViewById(R.id.main_hamburgerButton).requestFocus();
    }

    private View inflateEditView()
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The bar is inflated against rootLayout for its layout params but not attached, then
        // added explicitly. This way the returned view is the bar itself, not the root.
        View newEditView = inflater.inflate(R.layout.main_edit_view, rootLayout, false);
        rootLayout.addView(newEditView);
        return newEditView;
    }

    private void deleteEntry()
    {
        DeleteEntryTask task = new DeleteEntryTask();
        task.setContext(context);
        // The delete task is given the entry's modified value, not the entry or its position.
        task.execute(EntryStore.entries.get(position).modified);
        hideEditView();
    }

    private void toggleFavorite()
    {
        PasswordUpdateTask task = new PasswordUpdateTask();
        EntryStore.PasswordEntry pe = EntryStore.entries.get(position);
        // The entry inside EntryStore.entries is changed in place, with its favorite flag flipped
        // and the context attached, and then handed to the update task.
        pe.context = context;
        pe.favorite = !pe.favorite;
        task.execute(pe);
        hideEditView();
    }

    /**
     * Copies the entry into PasswordStore slots by index. addText and addPassword come first so
     * that slot i exists before it is updated. Both field lists and every field name must be
     * non-null.
     */
    private void editEntry()
    {
        // Fields stored with the name "---empty---" are passed on without a name
        for(int i = 0; i < EntryStore.entries.get(position).primaryFields.size(); i++)
        {
            PasswordStore.addText();
            String name = EntryStore.entries.get(position).primaryFields.get(i).key;
            if(name.contentEquals("---empty---"))
            {
                name = null;
            }
            PasswordStore.updateText(i, name, EntryStore.entries.get(position).primaryFields.get(i).value);
        }
        for(int i = 0; i < EntryStore.entries.get(position).secondaryFields.size(); i++)
        {
            PasswordStore.addPassword();
            String name = EntryStore.entries.get(position).secondaryFields.get(i).key;
            if(name.contentEquals("---empty---"))
            {
                name = null;
            }
            PasswordStore.updatePassword(i, name, EntryStore.entries.get(position).secondaryFields.get(i).value);
        }
        EntryStore.PasswordEntry pe = EntryStore.entries.get(position);
        // These static fields, together with the field slots filled above, carry the entry to the
        // activity that is started next in edit mode.
        PasswordStore.title = pe.name;
        PasswordStore.favorite = pe.favorite;
        PasswordStore.description = pe.extra;
        PasswordStore.modified = pe.modified;
        PasswordStore.groupId = pe.groupId;
        ((MainActivity) context).startNewPasswordActivity(true);
    }

    void close()
    {
        hideEditView();
    }

    void open(int position)
    {
        this.position = position;
        // The listener hears true at once, before the edit bar appears.
        listener.onResult(true);
        viewPager.setPagingEnabled(false);
        appBarLayout.setExpanded(false);
        // Show the edit bar once the app bar has started collapsing
        appBarLayout.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showEditView();
            }
        }, 100);
    }

    void setListener(PasswordCheckListener listener)
    {
        this.listener = listener;
    }
}
