/*
 * Puts full-width header rows above the items of a wrapped adapter in a grid. addHeaderView wraps
 * each header in a FullWidthRow and records whether it can be selected. setAdapter wraps the given
 * adapter in a HeaderAdapter only when at least one header exists, so headers must be added before
 * it is called. The HeaderAdapter reserves one whole grid row per header by filling the rest of
 * that row with blank cells. onMeasure keeps that filling in step with the column count the grid
 * settles on, and notifies the adapter when the count changes.
 */
package com.ixdevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views above its items, each spanning the whole width. Headers are added
 * before setAdapter.
 */
public class HeaderGridView extends GridView {
    /**
     * Wrapped header rows in the order they were added; a header's index in this list is its row
     * index in the grid.
     */
    private final List<View> headers = new ArrayList<View>();
    /**
     * Runs parallel to headers: entry i says whether header i can be tapped.
     */
    private final List<Boolean> selectable = new ArrayList<Boolean>();
    /**
     * Stays null until setAdapter runs with headers present; onMeasure only adjusts columns when
     * it is set.
     */
    private HeaderAdapter headerAdapter = null;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View v, Object data, boolean isSelectable) {
        // The wrapper lets the header measure to the grid's full width instead of the width of one
        // column.
        FrameLayout row = new FullWidthRow(getContext());
        row.addView(v);
        headers.add(row);
        selectable.add(isSelectable);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With no headers the given adapter is passed straight through, so no blank cells are
        // added.
        headerAdapter = headers.isEmpty() ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter == null ? adapter : headerAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The header rows take a whole row each, so their count of cells follows the columns.
        if (headerAdapter != null && headerAdapter.columns != Math.max(1, getNumColumns())) {
            // Math.max keeps columns at least 1 when getNumColumns reports zero or a negative
            // value; otherwise headerCells would be zero and the modulo in isEnabled and getView
            // would divide by zero.
            headerAdapter.columns = Math.max(1, getNumColumns());
            // Every item position shifts when headerCells changes, so the grid must query counts
            // and views again.
            headerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds a header and measures as wide as the grid, although the grid gives it one column.
     */
    private class FullWidthRow extends FrameLayout {
        FullWidthRow(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the grid's measured width less its left and right padding, and ignores the
            // single-column width the grid passes in.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Each header takes the first cell of a row of its own; the other cells of that row stay empty.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter wrapped;
        /**
         * Cells per grid row; it starts at 1 and is updated by HeaderGridView.onMeasure.
         */
        int columns = 1;

        HeaderAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
            wrapped.registerDataSetObserver(new android.database.DataSetObserver() {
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

        private int headerCells() {
            // Each header fills a whole row, so with 2 headers and 3 columns the first 6 positions
            // are header cells and item 0 of the wrapped adapter sits at position 6.
            return headers.size() * columns;
        }

        @Override
        public int getCount() {
            return headerCells() + wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Header cells have no data item.
            return position < headerCells() ? null : wrapped.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            // Header cells report -1 as their id.
            return position < headerCells() ? -1 : wrapped.getItemId(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // IGNORE_ITEM_VIEW_TYPE keeps the grid from recycling header rows or their blank
            // fillers into item slots.
            return position < headerCells() ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            // This is false because the blank filler cells are never enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                // Only the first cell of a header row can be enabled, and only if its header was
                // added as selectable; with 3 columns, position 3 is header 1's cell and position
                // 4 is filler.
                return position % columns == 0 && selectable.get(position / columns);
            }
            return wrapped.isEnabled(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                // Item positions are shifted back by the header cells before the call is passed to
                // the wrapped adapter.
                return wrapped.getView(position - headerCells(), convertView, parent);
            }
            if (position % columns == 0) {
                // The stored row itself is returned each time, so each header view occupies a
                // single grid position.
                return headers.get(position / columns);
            }
            // A new empty view fills each remaining cell of a header row.
            return new View(getContext());
        }
    }
}
