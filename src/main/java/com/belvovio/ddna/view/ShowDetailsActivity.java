/*
 * Takes the CryptokiCertificate passed under Constants.CERTIFICATE, uses its label as the title,
 * and builds one text block from its X.509 certificate. The block holds the subject, the issuer,
 * the validity range and a line for each key usage bit that is set, named from a string array.
 */
package com.belvovio.ddna.view;

import android.os.Bundle;
import android.widget.TextView;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;

import java.security.cert.X509Certificate;
import java.text.DateFormat;

/**
 * A certificate's details: subject, issuer, validity and key usages.
 */
public class ShowDetailsActivity extends TaskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_details);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);
        // The caller must pass this extra, because getLabel is called on it straight away.
        CryptokiCertificate cryptokiCertificate = (CryptokiCertificate) getIntent().getSerializableExtra(Constants.CERTIFICATE);
        setupHeaderTitle(cryptokiCertificate.getLabel());
        X509Certificate certificate = cryptokiCertificate.getX509Certificate();
        // Both validity dates use the default locale's date-time format.
        DateFormat format = DateFormat.getDateTimeInstance();
        StringBuilder text = new StringBuilder()
                .append(getString(R.string.certificate_subject)).append('\n').append(certificate.getSubjectX500Principal()).append("\n\n")
                .append(getString(R.string.certificate_issuer)).append('\n').append(certificate.getIssuerX500Principal()).append("\n\n")
                .append(getString(R.string.certificate_validity, format.format(certificate.getNotBefore()), format.format(certificate.getNotAfter())))
                .append("\n\n").append(getString(R.string.certificate_usages));
        // getKeyUsage returns null when the certificate has no key usage extension, and then only
        // the heading is shown. The loop stops at the shorter of the two arrays; for example, bits
        // [true, false, true] add names[0] and names[2].
        boolean[] usages = certificate.getKeyUsage();
        String[] names = getResources().getStringArray(R.array.certificate_key_usage_names);
        for (int i = 0; usages != null && i < usages.length && i < names.length; i++) {
            if (usages[i]) text.append('\n').append(names[i]);
        }
        ((TextView) findViewById(R.id.detailsText)).setText(text);
    }
}
