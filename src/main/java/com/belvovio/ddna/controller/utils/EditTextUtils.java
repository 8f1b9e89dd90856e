/*
 * Stops the given fields from offering copy, cut or paste by turning off long-press and selection
 * and handing them an action-mode callback that refuses to start.
 */
package com.belvovio.ddna.controller.utils;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Helpers for input fields.
 */
public final class EditTextUtils {

    private EditTextUtils() {
    }

    /** No copy/cut/paste menu and no long-press selection on these fields. */
    public static void disablePasteAndCopy(EditText... fields) {
        ActionMode.Callback none = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false cancels the action mode before any menu is shown.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        for (EditText field : fields) {
            field.setLongClickable(false);
            field.setTextIsSelectable(false);
            field.setCustomSelectionActionModeCallback(none);
            // The insertion callback covers the paste popup over the cursor, which the selection
            // callback alone would not block.
            field.setCustomInsertionActionModeCallback(none);
        }
    }
}
