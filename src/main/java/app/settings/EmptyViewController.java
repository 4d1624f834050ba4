/*
 * Keeps a list and its empty view in step. attach stores both views, registers the observer on the
 * list's current adapter and runs update once. Every later count change then reruns update, which
 * shows exactly one of the two views.
 */
package app.settings;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the empty view in place of a list while the list's adapter holds no items.
 */
public class EmptyViewController {

    private RecyclerView recyclerView;
    private View emptyView;

    /**
     * Only the callbacks that can change the item count or signal a full refresh are overridden,
     * because range updates and moves leave the count unchanged.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            update();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            update();
        }
    };

    public EmptyViewController(Context context) {
    }

    /**
     * The list's adapter must be set before attaching.
     */
    public void attach(RecyclerView recyclerView, View emptyView) {
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        // Without an adapter, nothing is registered, and update shows the empty view.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().registerAdapterDataObserver(observer);
        }
        update();
    }

    private void update() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        // A null empty view is allowed; then only the list's visibility changes, so an empty list
        // simply disappears.
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
