package com.belvovio.ddna.controller.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.view.CustomProgressDialog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL (first parameter) into a file (second parameter) while a progress dialog shows
 * the message; the result is 0 when the file was saved, -1 otherwise.
 */
public class HttpDownloadTask extends AsyncTask<String, Void, AsyncTaskResult<Long>> {

    /**
     * Twelve seconds each for connecting and for reading.
     */
    private static final int TIMEOUT = 12000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String message;
    private CustomProgressDialog dialog;

    public HttpDownloadTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    /** The task may be started off the UI thread (a bookmark's icon); its dialog lives on the UI thread. */
    @Override
    protected void onPreExecute() {
        // This runnable and onPostExecute are both delivered through the main looper in posting
        // order, so the dialog exists before it is dismissed.
        main.post(() -> {
            dialog = new CustomProgressDialog(context);
            dialog.setMessage(message);
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    @Override
    protected AsyncTaskResult<Long> doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 gives -1, and no file is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new AsyncTaskResult<>(-1L);
            }
            // Both streams are closed even if the copy fails, but a partly written file stays
            // behind.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(params[1])) {
                FileUtils.copy(in, out);
            }
            return new AsyncTaskResult<>(0L);
        } catch (Exception e) {
            Logger.error("HttpDownloadTask", e.getMessage());
            // Failures are never passed on as exceptions; only -1 reports them.
            return new AsyncTaskResult<>(-1L);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Long> result) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
