package com.belvovio.ddna.view;

/**
 * Base of the PIN screens (change, unlock, reset): the inputs are disabled while a task runs, and
 * the form is checked again whenever the keyboard is hidden.
 */
public abstract class TaskPinActivity extends TaskActivity {

    public interface OnShowHideKeyboardListener {
        void onHideKeyboard();
    }

    /**
     * Hiding the keyboard validates the form again.
     */
    protected OnShowHideKeyboardListener showHideKeyboardListener = new OnShowHideKeyboardListener() {
        @Override
        public void onHideKeyboard() {
            checkData();
        }
    };

    protected abstract void checkData();

    protected abstract void enableControls(boolean enable);

    @Override
    protected void enableActivity(boolean enable) {
        // The base screen is toggled first, then the subclass's PIN inputs.
        super.enableActivity(enable);
        enableControls(enable);
    }
}
