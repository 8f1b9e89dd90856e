package com.belvovio.ddna.listeners;

/**
 * Told when the soft keyboard opens (with its height in pixels) or closes.
 */
public interface OnKeyboardToggleListener {

    /**
     * keyboardSize is the keyboard's height in pixels.
     */
    void onKeyboardShown(int keyboardSize);

    /**
     * Takes no size, since the keyboard is gone.
     */
    void onKeyboardHidden();
}
