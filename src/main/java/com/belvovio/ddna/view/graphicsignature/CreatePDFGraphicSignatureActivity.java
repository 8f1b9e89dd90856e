/*
 * Loads the Profile passed under Constants.SELECTED_PROFILE and copies its GraphicSignatureModel
 * into a logo switch, a reason switch with its text, and location and date switches. Save writes
 * the controls back into that model, stores the profile with PrefUtils.saveProfile and returns it
 * under "profile" before finishing. Leaving without Save calls no setter and sets no result.
 */
package com.belvovio.ddna.view.graphicsignature;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.GraphicSignatureModel;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.view.TaskActivity;

/**
 * Edits a profile's graphic signature: the logo and the reason, location and date lines. Save
 * stores the profile and hands it back as "profile".
 */
public class CreatePDFGraphicSignatureActivity extends TaskActivity {

    private Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_graphic_signature);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);
        setupHeaderTitle(R.string.create_graphic_signature);
        // There is no null check, so a missing extra fails on the next line.
        profile = (Profile) getIntent().getSerializableExtra(Constants.SELECTED_PROFILE);
        final GraphicSignatureModel config = profile.getGraphicSignatureConfig();
        final CompoundButton logo = findViewById(R.id.graphicSignLogo);
        final CompoundButton reason = findViewById(R.id.graphicSignReason);
        final EditText reasonText = findViewById(R.id.graphicSignReasonText);
        final CompoundButton location = findViewById(R.id.graphicSignLocation);
        final CompoundButton date = findViewById(R.id.graphicSignDate);
        // Only LOGO shows as checked; saving then writes LOGO or NONE, so any other image type
        // becomes NONE after a save.
        logo.setChecked(config.getSignatureImageType() == SignatureImageType.LOGO);
        reason.setChecked(config.getShowSignatureReason());
        reasonText.setText(config.getSignatureReason());
        location.setChecked(config.getShowLocation());
        date.setChecked(config.getGraphicSignatureShowDate());
        findViewById(R.id.graphicSignSave).setOnClickListener(v -> {
            // All setters run before saveProfile, so the stored and returned profile carry the
            // edited values.
            config.setSignatureImageType(logo.isChecked() ? SignatureImageType.LOGO : SignatureImageType.NONE);
            config.setShowSignatureReason(reason.isChecked());
            config.setSignatureReason(reasonText.getText().toString());
            config.setShowLocation(location.isChecked());
            config.setGraphicSignatureShowDate(date.isChecked());
            PrefUtils.saveProfile(profile);
            // The caller receives the profile under "profile" together with RESULT_OK.
            setResult(RESULT_OK, new Intent().putExtra("profile", profile));
            finish();
        });
    }
}
