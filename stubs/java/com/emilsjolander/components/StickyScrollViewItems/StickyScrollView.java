package com.emilsjolander.components.StickyScrollViewItems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Stand-in for the StickyScrollViewItems widget: a ScrollView, inflated from layouts.
 */
public class StickyScrollView extends ScrollView {

    /**
     * Only a plain ScrollView; unlike the real widget, no child tagged sticky stays pinned.
     */
    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
