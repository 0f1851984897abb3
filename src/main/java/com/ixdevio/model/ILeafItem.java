package com.ixdevio.model;

/**
 * An item shown as a leaf of a list: a title, a summary and a thumbnail.
 */
public interface ILeafItem {
    String getTitle();
    String getSummary();
    String getUuid();
    String getThumbURL();
}
