package com.belvovio.ddna.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's "please wait" dialog: a spinning wheel with a message.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
        // No percentage is shown, so no progress ever needs setting.
        setIndeterminate(true);
    }
}
