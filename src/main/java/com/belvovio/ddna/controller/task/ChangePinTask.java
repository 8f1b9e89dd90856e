package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ddna.model.Profile;

/**
 * Changes a profile's PIN; parameters: the profile, the current PIN, the new PIN.
 */
public class ChangePinTask extends CryptokiAsyncTask<Object, Boolean> {

    public ChangePinTask(Activity caller, String message) {
        super(caller, message);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Object... params) {
        try {
            // Parameters must come in the order profile, current PIN, new PIN. A wrong type
            // becomes the result's exception.
            return new AsyncTaskResult<>(((Profile) params[0]).changePin((String) params[1], (String) params[2]));
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }
}
