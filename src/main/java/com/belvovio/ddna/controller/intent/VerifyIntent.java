package com.belvovio.ddna.controller.intent;

import android.content.Context;

/** A verification asked by a web page: the listener hears the verdict on the main thread. */
public abstract class VerifyIntent {

    /**
     * This is the same callback as SignIntent's, so one background runner serves signing and
     * verifying.
     */
    public interface OnIntentCompleteListener extends SignIntent.OnIntentCompleteListener {
    }

    public abstract void verifyDocument(Context context, String inputJson, OnIntentCompleteListener listener);
}
