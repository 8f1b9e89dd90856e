/*
 * Runs Profile.unlockPin on the background thread with the PUK and new PIN, and hands its Boolean
 * answer to the listener. Any exception from the casts, the indexing or the unlock is handed over
 * instead.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ddna.model.Profile;

/**
 * Unlocks a profile's PIN; parameters: the profile, the PUK, the new PIN.
 */
public class UnlockPinTask extends CryptokiAsyncTask<Object, Boolean> {

    public UnlockPinTask(Activity caller, String message) {
        super(caller, message);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Object... params) {
        try {
            return new AsyncTaskResult<>(((Profile) params[0]).unlockPin((String) params[1], (String) params[2]));
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }
}
