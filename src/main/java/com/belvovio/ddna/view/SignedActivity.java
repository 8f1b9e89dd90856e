/*
 * Shows the name of the signed file passed as a File extra and offers two actions: opening it in a
 * viewer through a FileProvider content URI, or sharing it by path through ShareActivityHelper.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;

import java.io.File;

/** The signed file: its name, open it in a viewer, or share it. */
public class SignedActivity extends TaskActivity {

    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signed);
        setupHeader(true);
        // The tab bar is added unless the caller sets "tab_bar" to true.
        if (!getIntent().getBooleanExtra("tab_bar", false))
            injectTabBar(R.id.bottom_navigation, true);

        // The caller must pass this extra, because getName is called on it straight away.
        file = (File) getIntent().getSerializableExtra("file");
        ((TextView) findViewById(R.id.signedFileName)).setText(file.getName());
        findViewById(R.id.buttonOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The authority must match a FileProvider declared for this package; getUriForFile
                // throws IllegalArgumentException for a file outside that provider's configured
                // paths. The read flag lets the viewer open the URI.
                Intent open = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(SignedActivity.this, getPackageName() + ".fileprovider", file),
                                FileUtils.getMimeType(file))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(open, file.getName()));
            }
        });
        findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares by file path, not by the content URI used for opening.
                ShareActivityHelper.share(SignedActivity.this, file.getPath());
            }
        });
    }
}
