/*
 * Shows one password entry from EntryStore.entries as a collapsible row: a coloured circle with
 * the name's first letter, the name, and the first primary field as subtitle. A tap toggles
 * expansion. Expanding flips and recolours the circle, highlights the row, tells the activity's
 * dispatcher so other expanded rows collapse, reveals the content area and fills it with
 * ElementView rows; collapsing reverses these steps and removes those rows. A long press opens the
 * activity's overlay and the window button opens a floating window, and all three actions are
 * refused with a toast while the overlay is showing. Changing either filter collapses the row
 * first.
 */
package mm.mobile.passkeeper.items;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mm.mobile.passkeeper.MainActivity;
import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.RecentItems;
import mm.mobile.passkeeper.dataBase.EntryStore;
import mm.mobile.passkeeper.util.UiUtils;

public final class PasswordItemView extends ItemView {
    private TextView titleView;
    private TextView subtitleView;
    private TextView letterView;

    private FrameLayout circleView;
    private View separatorStart;
    private View separatorEnd;
    private ViewGroup contentLayout;

    /**
     * Index into EntryStore.entries, read afresh on every use.
     */
    private int position;
    /**
     * Drives colours, flip direction and content visibility; the delayed runnables check it again
     * when they run.
     */
    private boolean expanded;

    private MainActivity mainActivity;

    /**
     * ElementView rows added on expansion; collapse removes their views and empties the list.
     */
    private List<ElementView> elements = new ArrayList<>();

    /**
     * Passed to ContextCompat.getColor, so it must be a colour resource id rather than a colour
     * value.
     */
    private int colorIndex;

    public PasswordItemView(Context context, MainActivity mainActivity, final ViewGroup parent, int position, int colorIndex, boolean animate) {
        super(context, parent);
        this.position = position;
        this.colorIndex = colorIndex;
        this.mainActivity = mainActivity;
        this.animate = animate;

        // Defers inflation to a later message on this thread's looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                attachView(parent);
            }
        });
    }

    private char letterOf(EntryStore.PasswordEntry entry) {
        // A null or empty name gives '_'; otherwise the first character is used, and bindData
        // upper-cases it, so "mail" shows 'M'.
        if (entry.name == null || entry.name.isEmpty()) {
            return '_';
        } else {
            return entry.name.charAt(0);
        }
    }

    private void tintBackground(int color) {
        // Tints the circle's background drawable; mutate keeps the tint off other drawables that
        // share its state, and MULTIPLY combines the tint with the drawable's own colours.
        Drawable envelope = circleView.getBackground();
        // On API 21 the tint is applied through a wrapped drawable
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapped = DrawableCompat.wrap(envelope);
            DrawableCompat.setTint(wrapped.mutate(), ContextCompat.getColor(context, color));
        } else {
            envelope.mutate().setTint(ContextCompat.getColor(context, color));
            envelope.setTintMode(PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Position of the id in RecentItems.recentIds, or 0 when absent so unknown entries go first;
     * for ids [7, 3, 9] and id 9 it returns 2.
     */
    private int indexOfId(long id) {
        for (int i = 0; i < RecentItems.recentIds.size(); i++) {
            if (RecentItems.recentIds.get(i) == id)
                return i;
        }
        return 0;
    }

    private boolean isEditing() {
        return mainActivity.isOverlayShowing();
    }

    private void onLongClickAction() {
        UiUtils.hideKeyboard(context, itemView);
        // The entry's modified value serves as its recent-items key and is recorded before the
        // edit check, so a refused press still counts as recent.
        RecentItems.recordRecent(context, EntryStore.entries.get(position).modified);

        if (blockIfEditing()) return;

        if (mainActivity != null) {
            mainActivity.showOverlayFromFragment(context, itemView, position);
        }
        enterExpanded();
    }

    private boolean blockIfEditing() {
        if (isEditing()) {
            Toast.makeText(context, context.getString(R.string.in_edit_mode), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void openFloatingWindow() {
        UiUtils.hideKeyboard(context, itemView);
        RecentItems.recordRecent(context, EntryStore.entries.get(position).modified);
        if (blockIfEditing()) return;
        mainActivity.openFloatingWindow(position);
    }

    private void enterExpanded() {
        if (expanded) {
            return;
        }

        expanded = true;
        // expanded is set before this call, and onOtherItemChanged ignores a row whose source is
        // itself, so only other rows reached by the dispatcher collapse.
        mainActivity.dispatcher.onOtherItemChanged(this);
        updateTitleColors();
        updateBackgroundColor();
        animateExpansion();
        updateContentVisibility();
        // The element rows come last, after the content layout has been scheduled to appear.
        addElements();
    }

    private void addElements() {
        // Each category is added only when it has content, and the extra text also skips the
        // "---empty---" placeholder. Rows land in the order text, password, description, because
        // each ElementView posts its inflation to the same looper.
        if (EntryStore.entries.get(position).primaryFields != null
                && EntryStore.entries.get(position).primaryFields.size() > 0) {
            addTextElements();
        }
        if (EntryStore.entries.get(position).secondaryFields != null
                && EntryStore.entries.get(position).secondaryFields.size() > 0) {
            addPasswordElements();
        }
        if (EntryStore.entries.get(position).extra != null
                && !EntryStore.entries.get(position).extra.isEmpty()
                && !EntryStore.entries.get(position).extra.contentEquals("---empty---")) {
            addDescriptionElement();
        }
    }

    private void addTextElements() {
        int count = EntryStore.entries.get(position).primaryFields.size();
        for (int i = 0; i < count; i++) {
            ElementView elem = new ElementView(context, contentLayout,
                    EntryStore.entries.get(position).primaryFields.get(i),
                    ElementView.ElementType.ELEMENT_TYPE_TEXT);
            elements.add(elem);
        }
    }

    private void addPasswordElements() {
        int count = EntryStore.entries.get(position).secondaryFields.size();
        for (int i = 0; i < count; i++) {
            ElementView elem = new ElementView(context, contentLayout,
                    EntryStore.entries.get(position).secondaryFields.get(i),
                    ElementView.ElementType.ELEMENT_TYPE_PASSWORD);
            elements.add(elem);
        }
    }

    private void addDescriptionElement() {
        ElementView elem = new ElementView(context, contentLayout,
                EntryStore.entries.get(position).extra,
                ElementView.ElementType.ELEMENT_TYPE_DESCRIPTION);
        elements.add(elem);
    }

    private void detachElements() {
        int count = elements.size();
        for (int i = 0; i < count; i++) {
            elements.get(i).removeView();
        }
        elements.clear();
    }

    private void collapse() {
        expanded = false;
        updateTitleColors();
        updateBackgroundColor();
        animateExpansion();
        updateContentVisibility();
        // The element rows are removed last, once the content area has been hidden.
        detachElements();
    }

    private void updateContentVisibility() {
        if (expanded) {
            // After 100 ms the separators are shown and the content is made INVISIBLE, so it takes
            // layout space and has a size the reveal can use. If the row collapsed during the
            // wait, the same ternaries yield the collapsed values instead.
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int vis = expanded ? View.VISIBLE : View.INVISIBLE;
                    separatorStart.setVisibility(vis);
                    separatorEnd.setVisibility(vis);
                    vis = expanded ? View.INVISIBLE : View.GONE;
                    contentLayout.setVisibility(vis);
                    if (expanded) {
                        revealContent();
                    }
                }
            }, 100);
        } else {
            // Collapsing hides everything at once, and GONE frees the content's space in the list.
            separatorStart.setVisibility(View.INVISIBLE);
            separatorEnd.setVisibility(View.INVISIBLE);
            int vis = expanded ? View.INVISIBLE : View.GONE;
            contentLayout.setVisibility(vis);
        }
    }

    private void updateTitleColors() {
        int color = expanded
                ? ContextCompat.getColor(context, R.color.colorPrimary)
                : ContextCompat.getColor(context, R.color.colorAccentDark);
        titleView.setTextColor(color);
        subtitleView.setTextColor(color);
    }

    private void updateBackgroundColor() {
        int color = expanded
                ? ContextCompat.getColor(context, R.color.PasswordSelectedColor)
                : ContextCompat.getColor(context, R.color.whiteColor);
        itemView.setBackgroundColor(color);
    }

    private void revealContent() {
        itemView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // get the center for the clipping circle; a row collapsed meanwhile stays hidden
                if (expanded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // A 600 x 300 content area gives centre (300, 150) and radius hypot(300, 150)
                    // ≈ 335.4, the distance to a corner, so the growing circle covers the whole
                    // area. Below API 21 this block is skipped and the content keeps the INVISIBLE
                    // state set earlier.
                    int cx = contentLayout.getWidth() / 2;
                    int cy = contentLayout.getHeight() / 2;
                    // get the final radius for the clipping circle
                    float finalRadius = (float) Math.hypot(cx, cy);
                    // create the animator for this view (the start radius is zero)
                    Animator anim = ViewAnimationUtils.createCircularReveal(
                            contentLayout, cx, cy, 0, finalRadius);
                    contentLayout.setVisibility(View.VISIBLE);
                    anim.start();
                }
            }
        }, 100);
    }

    private void animateExpansion() {
        if (expanded) { // If it was just expanded (aka it's true).
            // Expanding turns the circle 180° about its vertical axis over 300 ms; the letter
            // fades and turns with it.
            circleView.animate().rotationY(180f).setDuration(300).start();
            letterView.animate().alpha(0).setDuration(100);
            letterView.animate().setStartDelay(125).rotationY(180f);
            letterView.animate().alpha(1).setDuration(150).setStartDelay(100);
            // The colour changes 250 ms into the 300 ms flip, while the circle is still turning
            // rather than at rest; collapsing turns it back to 0° and restores colorIndex.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tintBackground(R.color.colorPrimary);
                }
            }, 250);
        } else {
            circleView.animate().rotationY(0f).setDuration(300).start();
            letterView.animate().alpha(0).setDuration(100);
            letterView.animate().setStartDelay(125).rotationY(0f);
            letterView.animate().alpha(1).setDuration(150).setStartDelay(100);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tintBackground(colorIndex);
                }
            }, 250);
        }
    }

    @Override
    public void detach() {
        if (itemView == null) return;

        final ViewGroup parent = (ViewGroup) itemView.getParent();
        if (parent == null) return;
        // The parent is captured now, but the removal runs as a later message on the row's view.
        itemView.post(new Runnable() {
            @Override
            public void run() {
                parent.removeView(itemView);
            }
        });
    }

    @Override
    public void setFilterId(long filterId) {
        // Collapsing first ensures that a row hidden by the filter does not keep its highlight and
        // element rows.
        if (expanded) {
            collapse();
        }
        this.filterId = filterId;
        refresh();
        UiUtils.hideKeyboard(context, itemView);
    }

    @Override
    protected void attachView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = inflater.inflate(R.layout.password_view, parent, false);
        itemView.setVisibility(View.GONE);
        // An out-of-range position returns before the row is added or bound, so it never appears
        // and gets no listeners.
        if (EntryStore.entries.size() <= position) {
            return;
        }
        if (parent.getId() == R.id.recent_mainSpawnView) {
            int index = indexOfId(EntryStore.entries.get(position).modified);
            // The recents list keeps RecentItems order by inserting at the entry's index; an index
            // past the current child count would make addView throw, so the row is appended
            // instead, e.g. index 4 with 2 children.
            if (index < parent.getChildCount()) {
                parent.addView(itemView, index);
            } else {
                parent.addView(itemView);
            }
        } else {
            parent.addView(itemView);
        }

        bindViews();
        bindData();

        // With animate, the row shows only if it matches the activity's current group; otherwise
        // it is shown unconditionally.
        if(animate && mainActivity != null) {
            setFilterId(mainActivity.groupSelector.getGroupId());
        }else{
            showView();
        }
    }

    @Override
    public void setFilterText(String filterText) {
        if (expanded) {
            collapse();
        }
        this.filterText = filterText;
        refresh();
    }

    @Override
    public void onOtherItemChanged(ItemView other) {
        // Collapses when another row reports a change; its own notification from enterExpanded is
        // ignored.
        if (expanded && other != this) {
            collapse();
        }
    }

    @Override
    protected void bindViews() {
        RelativeLayout clickableLayout = itemView.findViewById(R.id.clickable_layout);
        clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClicked();
            }
        });
        clickableLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickAction();
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        titleView = itemView.findViewById(R.id.title);
        subtitleView = itemView.findViewById(R.id.subtitle);
        letterView = itemView.findViewById(R.id.letter);

        circleView = itemView.findViewById(R.id.view_circle);
        separatorStart = itemView.findViewById(R.id.separator_start);
        separatorEnd = itemView.findViewById(R.id.separator_end);

        contentLayout = itemView.findViewById(R.id.content_layout);
        // Content stays hidden until expansion makes it appear.
        contentLayout.setVisibility(View.GONE);

        ImageButton openFloatingWindowButton = itemView.findViewById(R.id.open_floating_window);
        openFloatingWindowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFloatingWindow();
            }
        });

    }

    @Override
    protected void bindData() {

        EntryStore.PasswordEntry entry = EntryStore.entries.get(position);

        titleView.setText(entry.name);
        if (entry.primaryFields != null && entry.primaryFields.size() > 0) {
            // The subtitle shows the first primary field's value, or is cleared when there are
            // none.
            subtitleView.setText(entry.primaryFields.get(0).value);
        } else {
            subtitleView.setText(null);
        }
        letterView.setText(String.valueOf(letterOf(entry)).toUpperCase());
        tintBackground(colorIndex);
        // Copied for the group-filter check in ItemView.
        this.groupId = entry.groupId;
    }

    @Override
    protected void showView() {
        super.showView();
    }

    @Override
    protected void hideView() {
        super.hideView();
    }

    public void onItemClicked() {
        UiUtils.hideKeyboard(context, itemView);
        // Every tap is recorded as recent, even one that is then refused during editing.
        RecentItems.recordRecent(context, EntryStore.entries.get(position).modified);
        if (blockIfEditing()) return;

        if (!expanded) {
            enterExpanded();
        } else {
            collapse();
        }
    }

    @Override
    protected String getFilterKey() {
        // The name is lower-cased to form the filter key; unlike letterOf, this assumes the name
        // is not null.
        return EntryStore.entries.get(position).name.toLowerCase();
    }
}
