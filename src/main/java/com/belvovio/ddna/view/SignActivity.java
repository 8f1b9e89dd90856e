/*
 * onCreate reads the file's URI and type, enables only the formats the file allows, sets up the
 * graphic signature settings from the base class and picks a timestamp provider. startSigner packs
 * the choices into an intent for FileSignerActivity. signatureConfiguration and the graphic
 * signature and geocoding state come from GraphSignSettingBaseActivity, and the format radio group
 * decides which graphic controls are shown.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl;

/**
 * The signature settings of a picked file: the format (PAdES for PDFs, CAdES, XAdES for XML), the
 * visible signature with the place, and a timestamp; then the file goes to FileSignerActivity.
 */
public class SignActivity extends GraphSignSettingBaseActivity {

    /**
     * The picked file's URI, passed on to the signer unchanged.
     */
    private Uri stream;
    private RadioGroup formatGroup;
    private SwitchCompat timestampSwitch;
    /**
     * Stays null when timestamps are unsupported or no provider is stored, and the switch is then
     * left hidden.
     */
    private TimestampProviderModel timestampProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        setupHeader(true);
        injectTabBar(R.id.bottom_navigation, true);

        stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // String.valueOf turns a missing extra into "null", so the equals and contains calls below
        // never meet a null.
        String mimeType = String.valueOf(getIntent().getStringExtra("mime_type"));
        String name = FileUtils.getFileName(this, stream);
        ((TextView) findViewById(R.id.fileNameView)).setText(name);

        // Either the MIME type or the file extension qualifies; "report.PDF" with a generic type
        // still counts, because the name is lower-cased first.
        boolean pdf = mimeType.equals(FileUtils.PDF_MIMETYPE) || name.toLowerCase().endsWith(".pdf");
        boolean xml = mimeType.contains("xml") || name.toLowerCase().endsWith(".xml");
        formatGroup = findViewById(R.id.formatGroup);
        findViewById(R.id.radioPades).setEnabled(pdf);
        findViewById(R.id.radioXades).setEnabled(xml);
        // The default format is PAdES for PDFs, then XAdES for XML, and CAdES for any other file.
        formatGroup.check(pdf ? R.id.radioPades : xml ? R.id.radioXades : R.id.radioCades);

        signatureConfiguration = new SignatureConfiguration();
        // The graphic signature settings read the current profile: until one is chosen at
        // authentication, it is the first stored one, the one FileSignerActivity previews with.
        if (PrefUtils.getCurrentProfile() == null && PrefUtils.hasProfiles())
            PrefUtils.setCurrentProfile(PrefUtils.loadProfiles().get(0));
        setupGraphicSignatureRequest(savedInstanceState);
        formatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showGraphicSignatureSwitch();
            }
        });
        // Called once here because the listener only fires on later changes.
        showGraphicSignatureSwitch();

        if (ConfigurationManager.isTimestampSupported(this)) {
            TimestampProviderRepository repository = new TimestampProviderRepositoryImpl(new TimestampProviderDataSourceImpl(this));
            timestampProvider = repository.getLastUsedProvider();
            // The last used provider comes first; otherwise the first stored one is taken; with
            // none stored, it stays null.
            if (timestampProvider == null && repository.count() > 0)
                timestampProvider = repository.getAll().get(0);
        }
        timestampSwitch = findViewById(R.id.timestamp_switch);
        if (timestampProvider != null) {
            timestampSwitch.setText(getString(R.string.timestamp_with, timestampProvider.getName()));
            timestampSwitch.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSigner();
            }
        });
    }

    private boolean isPades() {
        return formatGroup.getCheckedRadioButtonId() == R.id.radioPades;
    }

    /** The visible signature and the place only apply to PAdES. */
    private void showGraphicSignatureSwitch() {
        findViewById(R.id.pades_switch).setVisibility(isPades() ? View.VISIBLE : View.GONE);
        // The place settings need both PAdES and a requested visible signature.
        findViewById(R.id.geocodinglayout).setVisibility(isPades() && isGraphicSignatureRequested() ? View.VISIBLE : View.GONE);
    }

    private void startSigner() {
        // Any checked button other than PAdES or XAdES gives "cades".
        String type = isPades() ? "pades" : formatGroup.getCheckedRadioButtonId() == R.id.radioXades ? "xades" : "cades";
        boolean graphic = isPades() && isGraphicSignatureRequested();
        // Clears the graphic info on the shared configuration whenever the signature won't be
        // visible, so none is sent along.
        if (!graphic)
            signatureConfiguration.setGraphicSignatureInfo(null);
        Intent intent = new Intent(this, FileSignerActivity.class)
                .putExtra(Intent.EXTRA_STREAM, stream)
                .putExtra(FileSignerActivity.EXTRA_SIGNATURE_TYPE, type)
                .putExtra(FileSignerActivity.EXTRA_GRAPHIC_SIGNATURE, graphic)
                .putExtra("backtohome", getIntent().getBooleanExtra("backtohome", false));
        // The location is sent only for a visible signature with automatic geocoding; a missing
        // location becomes an empty string.
        if (graphic && isAutomaticGeocodingRequested())
            intent.putExtra("LOCATION", getLocationInfo() != null ? getLocationInfo() : "");
        // The provider goes both into the configuration and into its own extra; an unchecked
        // switch clears it from the configuration.
        signatureConfiguration.setTimestampProvider(timestampSwitch.isChecked() ? timestampProvider : null);
        if (timestampSwitch.isChecked())
            intent.putExtra(FileSignerActivity.EXTRA_TIMESTAMP_PROVIDER, timestampProvider);
        intent.putExtra("signature_configuration", signatureConfiguration);
        startActivity(intent);
    }

    @Override
    public void onGraphicSignatureChanged(boolean isChecked) {
        // Stores the choice, then updates which PAdES controls are visible.
        PrefUtils.setGraphicSignatureRequested(isChecked);
        showGraphicSignatureSwitch();
    }

    @Override
    public void onAutomaticGeocodingChanged(boolean isChecked) {
    }
}
