/*
 * Base for list rows that show or hide themselves according to a group filter and a text filter.
 * Subclasses inflate and bind the row through attachView, bindViews and bindData and supply the
 * lower-case key the text filter searches. refresh combines both filters and posts the resulting
 * visibility change through the row's handler.
 */
package mm.mobile.passkeeper.items;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

public abstract class ItemView implements ItemActions {
    protected Context context;
    protected View itemView;
    protected long groupId;
    /**
     * Created on the constructing thread, so every show or hide runs later on that thread's
     * looper.
     */
    protected Handler handler = new Handler();

    long filterId;
    String filterText;
    boolean animate;

    ItemView(Context context, ViewGroup parent) {
        this.context = context;
    }

    private boolean matchesId() {
        // 0 and -1 match every item
        return groupId == filterId || filterId == 0 || filterId == -1;
    }

    private boolean matchesFilter() {
        // A null or empty filter matches; otherwise this is a case-sensitive substring search in
        // the lower-cased key, so the filter text needs to be lower-case to match.
        return filterText == null || filterText.isEmpty() || getFilterKey().contains(filterText);
    }

    protected abstract void attachView(ViewGroup parent);

    protected abstract void bindViews();

    protected abstract void bindData();

    protected void showView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                itemView.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void hideView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                itemView.setVisibility(View.GONE);
            }
        });
    }

    void refresh() {
        // Rows built with animate false keep whatever visibility they already have; filter values
        // are still stored but have no effect here.
        if (!animate) return;
        if (matchesId() && matchesFilter())
            showView();
        else
            hideView();
    }

    protected abstract String getFilterKey();
}
