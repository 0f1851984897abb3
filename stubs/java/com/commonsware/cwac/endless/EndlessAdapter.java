/*
 * Stand-in for the cwac-endless library (not served by any registry): an adapter that wraps a
 * ListAdapter and shows one pending row at the end while appending is on. Showing that row asks
 * the subclass for more data; the subclass calls onDataReady when it has arrived.
 */
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {
    private final ListAdapter wrapped;
    private boolean keepOnAppending = true;
    private View pendingView = null;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Asks for more data; false means there is no more. Runs on the calling (UI) thread.
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Used by background loading only, which this stand-in does not offer.
     */
    protected abstract void appendCachedData();

    protected abstract View getPendingView(ViewGroup parent);

    /**
     * The app loads on the UI thread only (its requests are asynchronous themselves), and so does
     * this stand-in.
     */
    public void setRunInBackground(boolean runInBackground) {
    }

    public void stopAppending() {
        keepOnAppending = false;
    }

    public void restartAppending() {
        keepOnAppending = true;
    }

    /**
     * The data asked for has arrived: the pending row goes, and showing it again asks for more.
     */
    public void onDataReady() {
        pendingView = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    private boolean isPending(int position) {
        return position >= wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        View pending = pendingView;
        if (pending == null) {
            pending = pendingView = getPendingView(parent);
            // Only a false answer stops appending: the subclass may already have stopped or
            // restarted it, and that must stand.
            try {
                if (!cacheInBackground()) {
                    stopAppending();
                }
            } catch (Exception e) {
                stopAppending();
            }
        }
        return pending;
    }
}
