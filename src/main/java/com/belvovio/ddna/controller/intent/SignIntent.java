package com.belvovio.ddna.controller.intent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belvovio.bit4signtool.models.FileInfo;
import com.belvovio.bit4signtool.sign.ExternalSigner;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.task.SignFileTask;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * A signature asked by a web page or another app: the request's data is signed off the main
 * thread with the profile chosen in AuthActivity, and the listener hears the outcome on the main
 * thread.
 */
public abstract class SignIntent {

    /**
     * On success errorMessage is null and infos holds the result. On failure infos is null.
     */
    public interface OnIntentCompleteListener {
        void onComplete(String errorMessage, String infos);
    }

    public abstract void signDocument(Context context, String inputData, String pin, OnIntentCompleteListener listener);

    /**
     * Signs data as CAdES (.p7m with the content), PAdES or XAdES with the current profile and pin.
     * The engine signs SHA256withRSA only; another algorithm asked for is refused.
     */
    protected byte[] sign(Context context, byte[] data, String format, String algorithm, String pin) throws Exception {
        // Null means no algorithm was asked for. Any value other than SHA256withRSA, compared
        // case-insensitively, fails before the profile is read.
        if (algorithm != null && !algorithm.equalsIgnoreCase("SHA256withRSA"))
            throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
        final Profile profile = PrefUtils.getCurrentProfile();
        if (profile == null)
            throw new IllegalStateException(context.getString(R.string.no_profile_found));
        // The pin is set on the profile before signing, so the profile carries this request's pin.
        profile.setPin(pin);
        // The format is matched by prefix, ignoring case: "pades-b" gives PAdES, while null or an
        // unknown value gives CAdES.
        String kind = format == null ? "" : format.toUpperCase();
        SignatureConfiguration configuration = new SignatureConfiguration();
        configuration.setType(kind.startsWith("PADES") ? SignatureConfiguration.SignatureType.PADES
                : kind.startsWith("XADES") ? SignatureConfiguration.SignatureType.XADES : SignatureConfiguration.SignatureType.CADES);
        // The input gets a unique name in the cache directory. The output adds ".signed" to that
        // name, so parallel requests do not share files.
        File input = File.createTempFile("intent", ".dat", context.getCacheDir());
        File output = new File(input.getPath() + ".signed");
        try {
            Files.write(input.toPath(), data);
            configuration.setFileToSignPath(new FileInfo(input.getPath(), input.getName(), null, data.length));
            configuration.setSignedFilePath(output.getPath());
            SignFileTask.sign(context, configuration, profile);
            // The result is read before the finally block deletes both files.
            return Files.readAllBytes(output.toPath());
        } catch (ExternalSigner.SignerException e) {
            // The token's code becomes the user-facing text, and the original exception is kept as
            // the cause.
            throw new Exception(ErrorMessage.getErrorMessage(e.getCode()), e);
        } finally {
            // Both files are deleted on every path; a file that was never written is simply not
            // found.
            input.delete();
            output.delete();
        }
    }

    /** Runs work on its own thread; the listener gets its answer, or the failure's message. */
    static void runInBackground(final Callable<String> work, final OnIntentCompleteListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                String infos = null;
                try {
                    // Throwable is caught so that errors, not only exceptions, reach the listener.
                    infos = work.call();
                } catch (Throwable e) {
                    // When there is no message, the exception's toString is used, so the error
                    // text is never null.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final String err = error;
                final String result = infos;
                // The listener is always called on the main thread, whether the work succeeded or
                // failed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(err, result);
                    }
                });
            }
        }).start();
    }
}
