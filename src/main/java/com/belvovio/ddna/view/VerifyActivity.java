/*
 * Reads the document passed as EXTRA_STREAM on a background thread, takes its SHA-256 digest and
 * sends the bytes and file name to VOLVerifier, then hands the outcome back to the UI thread
 * through runOnUiThread into verified. verified renders the outcome with VerifyPDFRenderer, writes
 * the PdfDocument into a "reports" folder under the app's files directory and keeps that File in
 * report. openReport shares report through the FileProvider, so it needs a successful write first.
 * An exception from reading, hashing, verifying, rendering or writing ends in showMessage instead
 * of a result.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.VerifyPDFRenderer;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.verifiers.VOLVerifier;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Verifies the picked signed file with the VOL service, writes the report PDF, opens it and says
 * whether every signature is valid.
 */
public class VerifyActivity extends TaskActivity {

    private TextView result;
    /**
     * Made visible only after verified has written a report, so a click always finds report set.
     */
    private View openReport;
    /**
     * Stays null until a report is written; openReport passes it to getUriForFile.
     */
    private File report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        result = findViewById(R.id.verify_result);
        openReport = findViewById(R.id.verify_open_report);
        openReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReport();
            }
        });
        final Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // Worked out on the UI thread before the worker starts; the same name goes to the
        // verifier, the renderer and the report's file name.
        final String name = FileUtils.getFileName(this, uri);
        // Reading and verifying run off the UI thread; the three locals collect whatever was
        // reached, so digest can be set while error is also set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                QDigitSign verified = null;
                String digest = null;
                Exception error = null;
                try {
                    byte[] data = read(uri);
                    // Digest of exactly the bytes sent to the verifier, as 64 lowercase hex
                    // characters.
                    digest = hex(MessageDigest.getInstance("SHA-256").digest(data));
                    verified = new VOLVerifier().verify(VerifyActivity.this, data, name);
                } catch (Exception e) {
                    error = e;
                }
                // Copied into final locals because the anonymous Runnable may capture only
                // effectively final variables, and the originals are reassigned inside the try.
                final QDigitSign qDigitSign = verified;
                final String fileDigest = digest;
                final Exception failure = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        verified(name, fileDigest, qDigitSign, failure);
                    }
                });
            }
        }).start();
    }

    /**
     * A failure from the worker and a failure while writing the report share one error path below.
     */
    private void verified(String name, String digest, QDigitSign qDigitSign, Exception error) {
        if (error == null) {
            try {
                PdfDocument document = new VerifyPDFRenderer(this, name, digest).render(qDigitSign);
                // For a name of "contract.pdf" the report is reports/contract.pdf.report.pdf;
                // verifying a file of the same name again overwrites it.
                File file = new File(new File(getFilesDir(), "reports"), name + ".report.pdf");
                // The result of mkdirs is not checked; if the folder is missing, FileOutputStream
                // throws and the catch turns it into the error.
                file.getParentFile().mkdirs();
                // The stream is closed by try-with-resources and the document in finally, even
                // when writeTo throws; the exception still reaches the catch.
                try (OutputStream out = new FileOutputStream(file)) {
                    document.writeTo(out);
                } finally {
                    document.close();
                }
                // Set only after the write succeeds.
                report = file;
            } catch (Exception e) {
                error = e;
            }
        }
        if (error != null) {
            // When the exception has no message, the vol_error string formatted with 0 is shown
            // instead.
            showMessage(error.getMessage() != null ? error.getMessage() : getString(R.string.vol_error, 0), true, true);
            return;
        }
        result.setText(qDigitSign.isValid() ? R.string.verify_all_valid : R.string.verify_not_all_valid);
        openReport.setVisibility(View.VISIBLE);
        // The report opens at once; the button reopens it later.
        openReport();
    }

    private void openReport() {
        // getUriForFile throws IllegalArgumentException when the file is not under a path
        // configured for this authority.
        Uri uri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".fileprovider", report);
        // The read grant lets the viewer open the content URI; with no app able to view PDFs,
        // startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private byte[] read(Uri uri) throws IOException {
        // openInputStream can return null when the provider fails, which becomes an IOException
        // with the verify_unreadable text.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null)
                throw new IOException(getString(R.string.verify_unreadable));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            FileUtils.copy(in, data);
            // The whole document is held in memory, both for hashing and for sending.
            return data.toByteArray();
        }
    }

    /**
     * %02x on a byte gives its unsigned value in two digits, so -1 becomes "ff" and 10 becomes
     * "0a".
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b));
        return text.toString();
    }
}
