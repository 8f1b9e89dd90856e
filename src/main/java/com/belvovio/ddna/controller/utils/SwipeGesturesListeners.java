package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** A touch listener that reports horizontal flings as swipes; subclasses act on them. */
public class SwipeGesturesListeners implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector detector;

    public SwipeGesturesListeners(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start == null)
                    return false;
                float dx = end.getX() - start.getX();
                if (Math.abs(dx) <= Math.abs(end.getY() - start.getY()) || Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY)
                    return false;
                if (dx < 0)
                    onSwipeLeft();
                else
                    onSwipeRight();
                return true;
            }
        });
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The view keeps its own handling too (TouchImageView's zoom and pan).
        detector.onTouchEvent(event);
        return v.onTouchEvent(event);
    }
}
