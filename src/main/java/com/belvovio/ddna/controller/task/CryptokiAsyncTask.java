/*
 * Base for the app's background tasks: a subclass builds an AsyncTaskResult in doInBackground and
 * catches its own exceptions. This class shows a non-cancelable progress dialog before the work.
 * Afterwards, on the UI thread, it dismisses the dialog and passes the result to the listener from
 * setTaskCompletedListener, which must be set before the task finishes to be called.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.belvovio.ddna.view.CustomProgressDialog;

/**
 * Background work (token, cloud, files) with a progress dialog showing the given message; the
 * listener gets the result on the UI thread.
 */
public abstract class CryptokiAsyncTask<Params, Result> extends AsyncTask<Params, String, AsyncTaskResult<Result>> {

    public interface OnTaskCompletedListener {
        void taskCompleted(AsyncTaskResult result);
    }

    private final Activity caller;
    private final String message;
    private CustomProgressDialog progressDialog;
    private OnTaskCompletedListener listener;

    public CryptokiAsyncTask(Activity caller, String message) {
        this.caller = caller;
        this.message = message;
    }

    public Context getContext() {
        return caller;
    }

    public void setTaskCompletedListener(OnTaskCompletedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // A null message means the task runs without a dialog, and no dialog is attached to an
        // activity that is already finishing.
        if (message != null && !caller.isFinishing()) {
            progressDialog = new CustomProgressDialog(caller);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Result> result) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (listener != null) listener.taskCompleted(result);
    }
}
