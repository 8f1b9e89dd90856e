package com.belvovio.ddna.view;

import android.content.Intent;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter;
import com.belvovio.ddna.listeners.OnKeyboardToggleListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Base of the app's screens: the header (back button and title), the full-screen mode, the soft
 * keyboard watch, the bottom-sheet menus and the message screen.
 */
public class BaseActivity extends AppCompatActivity {

    /** Shows the header's back button or not; the title is the app's name until set. */
    public void setupHeader(boolean backVisible) {
        View back = findViewById(R.id.headerBack);
        // Layouts without a header have no back view, and then this does nothing; the title setter
        // below behaves the same way.
        if (back != null) back.setVisibility(backVisible ? View.VISIBLE : View.GONE);
    }

    public void setupHeaderTitle(String title) {
        TextView view = findViewById(R.id.headerTitle);
        if (view != null) view.setText(title);
    }

    public void setupHeaderTitle(int titleRes) {
        setupHeaderTitle(getString(titleRes));
    }

    /** Hides the system navigation bar until the user swipes it back. */
    public void hideNavigationBar() {
        // IMMERSIVE_STICKY lets a swipe show the bar for a moment before it hides again.
        // LAYOUT_STABLE keeps the content from resizing as the bar comes and goes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Tells the listener when the soft keyboard opens or closes: the window's visible part shrinks
     * by more than 150 dp while it is open.
     */
    public void addKeyboardToggleListener(final OnKeyboardToggleListener listener) {
        final View root = findViewById(android.R.id.content);
        // 150 dp in pixels, e.g. 450 px at a density of 3.
        final float threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        root.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean shown;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // For example, a 2400 px root with 1500 px visible gives 900 px hidden, which is
                // over a 450 px threshold.
                int hidden = root.getRootView().getHeight() - visible.height();
                // A zero-height frame, before the window is laid out, never counts as shown.
                boolean nowShown = visible.height() > 0 && hidden > threshold;
                // The listener hears only changes, not every layout pass. The state starts as
                // hidden, so nothing is reported until the keyboard first opens.
                if (nowShown != shown) {
                    shown = nowShown;
                    if (shown) listener.onKeyboardShown(hidden);
                    else listener.onKeyboardHidden();
                }
            }
        });
    }

    /**
     * A bottom sheet listing the items (string ids) under the title; a tap reports the item's
     * string id to the listener. The message, when given, is shown under the title.
     */
    public BottomSheetDialog showModalDialog(String title, int[] items, String message,
                                             MenuOptionsAdapter.OnOptionClickedListener listener) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.modal_dialog, null);
        ((TextView) view.findViewById(R.id.modalTitle)).setText(title);
        TextView messageView = view.findViewById(R.id.modalMessage);
        messageView.setText(message);
        // A null message hides the view instead of leaving an empty line.
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        ((ListView) view.findViewById(R.id.modalOptions)).setAdapter(new MenuOptionsAdapter(items, listener));
        dialog.setContentView(view);
        // Returned without being shown; the caller calls show().
        return dialog;
    }

    /** Opens the message screen over this one. */
    public void showMessage(String message, boolean error) {
        Intent intent = new Intent(this, ShowMessageActivity.class);
        intent.putExtra("ERROR", error);
        intent.putExtra("MESSAGE", message);
        startActivityForResult(intent, 0);
    }

    /** Moves on to the screen that follows this one; true when there is one. */
    public boolean navigateToActivity() {
        // Base screens have none; screens that have one override this.
        return false;
    }

    /** The header's back button. */
    public void onBackPressed(View v) {
        onBackPressed();
    }
}
