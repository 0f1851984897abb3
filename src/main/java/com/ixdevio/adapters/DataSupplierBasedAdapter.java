/*
 * Count and items are read from the supplier on every call, so notifyDataSetChanged shows whatever
 * the supplier holds at that moment. Every row view, with the recycled one, comes from the view
 * creator.
 */
package com.ixdevio.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixdevio.view_creators.ViewCreatorForRss;

/**
 * A list adapter whose rows come from a DataSupplier and whose views come from a view creator.
 */
public class DataSupplierBasedAdapter extends BaseAdapter {
    private final DataSupplier supplier;
    private final ViewCreatorForRss viewCreator;

    public DataSupplierBasedAdapter(DataSupplier supplier, ViewCreatorForRss viewCreator) {
        this.supplier = supplier;
        this.viewCreator = viewCreator;
    }

    @Override
    public int getCount() {
        return supplier.getCount();
    }

    @Override
    public Object getItem(int position) {
        return supplier.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row's id changes when rows before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return viewCreator.makeView(position, convertView, parent);
    }
}
