package com.ixdevio.stuff_from_passport_lib.model;

/**
 * An item of a Store with the time it was added.
 */
public class StoreItem<T> {
    private final T item;
    private final long timeAdded;

    public StoreItem(T item) {
        this.item = item;
        this.timeAdded = System.currentTimeMillis();
    }

    public T getItem() {
        return item;
    }

    public long getTimeAdded() {
        return timeAdded;
    }
}
