package com.ixdevio.adapters;

/**
 * The rows an adapter shows, read at each call.
 */
public interface DataSupplier {
    int getCount();
    Object getItem(int index);
}
