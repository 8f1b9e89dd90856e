/*
 * Adapter turning an array of string resource ids into single-line text rows; each row's click
 * handler reports its view and id to the one listener.
 */
package com.belvovio.ddna.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a bottom-sheet menu: one per string id; a tap reports that id.
 */
public class MenuOptionsAdapter extends BaseAdapter {

    public interface OnOptionClickedListener {
        void onOptionClicked(View view, int resId);
    }

    private final int[] items;
    private final OnOptionClickedListener listener;

    public MenuOptionsAdapter(int[] items, OnOptionClickedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The resource id doubles as the row id, so ids are stable and unique as long as the array
        // holds no duplicates.
        return items[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because the root of simple_list_item_1 is a TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
        final int resId = items[position];
        row.setText(resId);
        // The handler is reset on every bind, so a recycled row reports the id it shows now, not
        // the one it first showed.
        row.setOnClickListener(v -> listener.onOptionClicked(v, resId));
        return row;
    }
}
