/*
 * Screen for replacing the PIN of one profile. It takes the profile from the launching intent and
 * shows its description, icon and PIN rules, then keeps the confirm button enabled only while
 * checkData accepts the three fields. One shared TextWatcher reruns checkData on every edit.
 * changePIN disables the screen and runs ChangePinTask with the profile, the old PIN and the new
 * PIN. When the task completes, it logs an analytics event, reports the outcome and enables the
 * screen again.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.ChangePinTask;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.utils.EditTextUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.model.GAnalyticsEvent;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Supplies the checkData and enableControls hooks declared by TaskPinActivity, using the old-PIN,
 * new-PIN and repeat fields.
 */
public class ProfileChangePINActivity extends TaskPinActivity {

    /**
     * Set once in onCreate from the SELECTED_PROFILE extra and read again by checkData, the
     * analytics call and the task, so it must be set before any watcher fires.
     */
    private Profile profile;
    private TextInputEditText _oldPinText;
    private TextInputEditText _newPinText;
    private TextInputEditText _reNewPinText;

    private Button _changePinButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_change_pin);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        _oldPinText = findViewById(R.id.old_pin);
        _newPinText = findViewById(R.id.new_pin);
        _reNewPinText = findViewById(R.id.renew_pin);

        _changePinButton = findViewById(com.belvovio.firmafacil.ecuador.R.id.unlockPIN);

        EditTextUtils.disablePasteAndCopy(_oldPinText, _newPinText, _reNewPinText);

        // The launching intent must carry a Profile under Constants.SELECTED_PROFILE; with no
        // extras at all, b is null and the lookup below throws.
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        profile = (Profile) b.get(Constants.SELECTED_PROFILE);

        findViewById(com.belvovio.firmafacil.ecuador.R.id.profile_layout).setVisibility(View.VISIBLE);
        TextView profileDescription = findViewById(com.belvovio.firmafacil.ecuador.R.id.profile_description_textView);
        profileDescription.setText(profile.toString());
        ImageView profileIcon = findViewById(com.belvovio.firmafacil.ecuador.R.id.profile_image);
        profileIcon.setImageDrawable(profile.getIcon());

        TextView pinConstraintsTextView = findViewById(com.belvovio.firmafacil.ecuador.R.id.pinConstraints);
        pinConstraintsTextView.setText(profile.pinConstraintsDescription());

        // One watcher serves all three fields, and only onTextChanged acts, so the button state
        // follows every keystroke in any field.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkData();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        _oldPinText.addTextChangedListener(textWatcher);
        _newPinText.addTextChangedListener(textWatcher);
        _reNewPinText.addTextChangedListener(textWatcher);
        // Sets the button state before any typing; with all fields empty it starts disabled and
        // dimmed.
        checkData();


        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    @Override
    public void setupHeader(boolean show) {
        super.setupHeader(show);
    }

    @Override
    protected void checkData() {
        // First stage: the old PIN is non-empty, both new fields are non-empty and the profile
        // accepts the new PIN. For example, old "1234", new "5678" and repeat "5679" pass here if
        // validatePin accepts "5678", but fail the equality check below.
        Boolean b = _oldPinText.length() > 0 &&
                !_newPinText.getText().toString().equals("") &&
                !_reNewPinText.getText().toString().equals("") &&
                profile.validatePin(_newPinText.getText().toString());

        // Second stage runs only when the first passed and requires the new PIN and its repeat to
        // match exactly.
        if (b) {
            b = _newPinText.getText().toString().equals(_reNewPinText.getText().toString()) &&
                    _newPinText.length() > 0 && _reNewPinText.length() > 0;
        }

        // A valid state shows the button fully opaque; otherwise it is disabled and drawn at 30%
        // opacity.
        if (b) {
            _changePinButton.setEnabled(true);
            _changePinButton.setAlpha(1);
        } else {
            _changePinButton.setEnabled(false);
            _changePinButton.setAlpha((float).3);
        }
    }

    /**
     * Toggles only the input fields; the button is governed by checkData.
     */
    @Override
    protected void enableControls(boolean b) {
        _oldPinText.setEnabled(b);
        _newPinText.setEnabled(b);
        _reNewPinText.setEnabled(b);
    }

    public void changePIN(View view) {
        enableActivity(false);
        ChangePinTask task = new ChangePinTask(this, getString(R.string.waiting));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult result) {
                // The reported success flag is true only with no exception and a value of Boolean
                // true; the null test stops the cast from unboxing null. Remote profiles report a
                // fixed provider label instead of their own name.
                Bit4Application.log(GAnalyticsEvent.changePIN(BuildConfig.APPLICATION_ID,
                        profile instanceof RemoteProfile ? getString(R.string.analitics_remote_provider) : profile.getName(),
                        result.getException() == null && result.getValue() != null && (Boolean) result.getValue()));
                // Errors are sorted in this order: a parser error shows its code, a token error
                // shows its own localized text, and anything else shows the generic cloud error.
                if (result.getException() != null) {
                    if (result.getException() instanceof JSONParser.JSONParserException) {
                        JSONParser.JSONParserException ex = (JSONParser.JSONParserException) result.getException();
                        ErrorMessage.showError(ProfileChangePINActivity.this, ex.getCode());
                    } else if (result.getException() instanceof CryptokiException) {
                        ErrorMessage.showErrorMessage(ProfileChangePINActivity.this, result.getException().getLocalizedMessage());
                    } else {
                        ErrorMessage.showError(ProfileChangePINActivity.this, ErrorMessage.CLOUD_GENERIC_ERROR);
                    }
                } else if ((Boolean) result.getValue()) {
                    // The success message opens ShowMessageActivity, and finish then closes this
                    // screen so it is not shown again afterwards.
                    showMessage(getString(R.string.change_pin_ok), false);
                    finish();
                } else {
                    // A false result shows an error and leaves the screen open, so the user can
                    // correct the PINs and retry.
                    showMessage(getString(R.string.change_pin_error), true);
                }
                enableActivity(true);
            }
        });
        // Parameters are passed as profile, old PIN, new PIN; the repeat field is not sent because
        // checkData has already required it to match.
        task.execute(profile,
                _oldPinText.getText().toString(),
                _newPinText.getText().toString());
    }
}
