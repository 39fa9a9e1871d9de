/*
 * Shows one note as a row with its title, a secret preview and a pin button, and reports row
 * clicks and pin taps to a NoteListener. The constructor posts attachView, which inflates the row
 * hidden, binds views and then data, and then either applies the current group filter or shows the
 * row directly before sliding it in. Note data is read from EntryStore.unpinnedNotes or
 * EntryStore.pinnedNotes at position on every bind and filter check. Those lists must keep that
 * index valid for as long as the row exists.
 */
package mm.mobile.passkeeper.items;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.group.GroupSelector;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.notes.NoteType;
import mm.mobile.passkeeper.util.UiUtils;

/**
 * A note row. position indexes EntryStore.unpinnedNotes for NOTE_TYPE_NORMAL and
 * EntryStore.pinnedNotes for NOTE_TYPE_PINNED.
 */
public final class NoteItemView extends ItemView {
    /**
     * Supplies the current group id when the row is created with animate; it may be null, in which
     * case the row is simply shown.
     */
    private GroupSelector groupSelector;
    private TextView titleView;
    private TextView subtitleView;
    private ImageButton pinButton;

    private NoteType noteType;
    /**
     * Index into the list chosen by noteType: pinnedNotes for pinned notes, unpinnedNotes
     * otherwise.
     */
    private int position;
    private NoteListener listener;

    public NoteItemView(Context context, final ViewGroup parent, GroupSelector groupSelector, int position, NoteType noteType, boolean animate) {
        super(context, parent);
        this.groupSelector = groupSelector;
        this.noteType = noteType;
        this.position = position;
        this.animate = animate;

        handler.post(new Runnable() {
            @Override
            public void run() {
                attachView(parent);
            }
        });
    }

    private void animateIn(View itemView){
        // Starts 200 px below its place and transparent, then slides up and fades in over 400 ms.
        itemView.setTranslationY(200);
        itemView.setAlpha(0);
        itemView.animate().setDuration(400).translationY(0).alpha(1).start();
    }

    private void notifyPinToggled(){
        if(listener != null){
            // Only the type and index are passed, so the listener decides which list to change.
            listener.onPinToggled(noteType, position);
        }
    }

    @Override
    public void detach(){
        if (itemView == null) return;
        final ViewGroup parent = (ViewGroup) itemView.getParent();
        if(null != parent) { // *** Have the parent remove its child
            parent.removeView(itemView); // *** instead of removing the child from its parent
        }
    }

    @Override
    public void setFilterId(long filterId) {
        this.filterId = filterId;
        refresh();
        // Closes the soft keyboard on every group-filter change.
        UiUtils.hideKeyboard(context, itemView);
    }

    @Override
    protected void attachView(ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = inflater.inflate(R.layout.note_view, parent, false);
        // Starts GONE so nothing shows before the filter decides; the final visibility arrives
        // through a posted showView or hideView.
        itemView.setVisibility(View.GONE);
        parent.addView(itemView);

        bindViews();
        bindData();

        // With animate and a selector, the current group id goes through refresh, so the row
        // appears only if it matches; otherwise it is shown unconditionally.
        if(animate && groupSelector != null) {
            setFilterId(groupSelector.getGroupId());
        }else{
            showView();
        }
        animateIn(itemView);
    }

    @Override
    public void setFilterText(String filterText) {
        this.filterText = filterText;
        refresh();
    }

    @Override
    public void onOtherItemChanged(ItemView other) {
        // Not for Note type items.
    }

    public void setListener(NoteListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bindViews() {
        titleView = itemView.findViewById(R.id.name);
        subtitleView = itemView.findViewById(R.id.note);
        pinButton = itemView.findViewById(R.id.pin_note);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClicked();
            }
        });
    }

    @Override
    protected void bindData() {
        String secret;
        String title;

        if (noteType == NoteType.NOTE_TYPE_NORMAL) {
            // An out-of-range position returns before the pin listener and texts are set, leaving
            // a blank row whose groupId stays 0.
            if(position >= EntryStore.unpinnedNotes.size()){
                return;
            }
            secret = EntryStore.unpinnedNotes.get(position).getSecret();
            title = EntryStore.unpinnedNotes.get(position).getTitle();
            groupId = EntryStore.unpinnedNotes.get(position).getGroupId();
        } else if (noteType == NoteType.NOTE_TYPE_PINNED) {
            if(position >= EntryStore.pinnedNotes.size()){
                return;
            }
            secret = EntryStore.pinnedNotes.get(position).getSecret();
            title = EntryStore.pinnedNotes.get(position).getTitle();
            // mutate gives this drawable its own state, so the primary-colour tint that marks a
            // pinned note does not spread to other drawables loaded from the same resource.
            pinButton.getDrawable().mutate().setTint(ContextCompat.getColor(context, R.color.colorPrimary));
            groupId = EntryStore.pinnedNotes.get(position).getGroupId();
        } else {
            // Any other note type gets an empty title and subtitle.
            secret = null;
            title = null;
        }

        if(secret != null && secret.contentEquals("---empty---")){
            // set this to null when it's empty
            secret = null;
        }

        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyPinToggled();
            }
        });

        titleView.setText(title);
        subtitleView.setText(secret);

    }

    @Override
    protected void showView() {
        super.showView();
    }

    @Override
    protected void hideView() {
        super.hideView();
    }

    @Override
    protected String getFilterKey() {
        // Any type other than pinned reads unpinnedNotes; the title is lower-cased to form the
        // filter key and must not be null.
        return (noteType == NoteType.NOTE_TYPE_PINNED
                ? EntryStore.pinnedNotes
                : EntryStore.unpinnedNotes)
                .get(position).getTitle().toLowerCase();
    }

    /**
     * Forwards the row's view together with type and index, so the listener knows which note was
     * tapped.
     */
    public void onItemClicked() {
        if (listener != null) {
            listener.onNoteClicked(itemView, noteType, position);
        }
    }
}
