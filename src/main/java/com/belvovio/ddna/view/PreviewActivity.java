/*
 * Reads the file's URI and MIME type from the intent, shows its name and type, and shows the
 * picture inline only for image types. The open button hands the same URI and type to another app
 * through a chooser.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FileUtils;

/**
 * Shows a downloaded file (extras EXTRA_STREAM and "mime_type"): its name and type, the picture
 * itself for images, and a button that opens it in another app.
 */
public class PreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        setupHeader(true);
        setupHeaderTitle(R.string.preview_title);

        final Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        final String mimeType = getIntent().getStringExtra("mime_type");
        ((TextView) findViewById(R.id.previewName)).setText(FileUtils.getFileName(this, uri));
        ((TextView) findViewById(R.id.previewType)).setText(mimeType);
        // The null check covers a missing "mime_type" extra; the image view is made visible only
        // for "image/" types.
        if (mimeType != null && mimeType.startsWith("image/")) {
            ImageView image = findViewById(R.id.previewImage);
            image.setImageURI(uri);
            image.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.previewOpen).setOnClickListener(v -> {
            // The read-permission flag lets the chosen app read the content URI, and the chooser
            // asks the user to pick an app each time.
            Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(open, getString(R.string.preview_open)));
        });
    }
}
