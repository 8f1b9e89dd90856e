package com.belvovio.ddna.controller.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * View animations.
 */
public class UIAnimations {

    /**
     * Slides the view from where it is now to the place the next layout gives it (higher up once
     * the views above it are gone).
     */
    public void MoveViewToTop(Context context, Activity activity, int viewId) {
        final View view = activity.findViewById(viewId);
        if (view == null) return;
        final int oldTop = view.getTop();
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                view.setTranslationY(oldTop - view.getTop());
                view.animate().translationY(0).setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
                return true;
            }
        });
    }
}
