package com.belvovio.ddna.controller.adapter;

import android.widget.BaseAdapter;

/**
 * Spinner adapter of the profile lists, able to say where an item is.
 */
public abstract class CustomBaseAdapter<T> extends BaseAdapter {

    /**
     * Lets a spinner be set to a given item rather than an index.
     */
    public abstract int getItemPosition(T item);
}
