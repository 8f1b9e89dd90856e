/*
 * Walks a view tree depth-first and gives each TextView, including subclasses such as Button and
 * EditText, a sans-serif typeface that keeps its old typeface's style, or NORMAL when it had none.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every text of a view tree the app's sans-serif face, keeping each text's own style.
 */
public final class FontUtils {

    private FontUtils() {
    }

    public static void setAllTextView(View view, Context context) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            int style = text.getTypeface() != null ? text.getTypeface().getStyle() : Typeface.NORMAL;
            text.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setAllTextView(group.getChildAt(i), context);
            }
        }
    }
}
