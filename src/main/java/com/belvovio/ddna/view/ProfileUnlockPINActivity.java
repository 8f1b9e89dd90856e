/*
 * Screen for unlocking a blocked PIN of one profile with its PUK while setting a new PIN. It reads
 * the profile from the launching intent, shows its details and PIN rules, and enables the unlock
 * button only while checkData accepts the PUK, the new PIN and its repeat. A click anywhere on the
 * content view compares the window's visible height with the root height to detect an open
 * keyboard and close it. UnlockPIN disables the screen and runs UnlockPinTask with the profile,
 * the PUK and the new PIN. Its callback logs analytics, reports errors or the result, and enables
 * the screen again.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.graphics.Rect;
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
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.UnlockPinTask;
import com.belvovio.ddna.controller.utils.EditTextUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.GAnalyticsEvent;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Fills in TaskPinActivity's checkData and enableControls hooks for the PUK, new-PIN and repeat
 * fields.
 */
public class ProfileUnlockPINActivity extends TaskPinActivity {

    /**
     * Holds the PUK; it only needs to be non-empty here, and its correctness is decided by the
     * task.
     */
    private TextInputEditText _pukText;
    private TextInputEditText _newPinText;
    private TextInputEditText _reNewPinText;

    private Button _unlockPinButton;

    /**
     * Read from the SELECTED_PROFILE extra in onCreate, then used for PIN validation, the
     * analytics label and the task call.
     */
    private Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_unlock_pin);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        _pukText = findViewById(R.id.puk_input);
        _newPinText = findViewById(R.id.new_pin);
        _reNewPinText = findViewById(R.id.renew_pin);

        _unlockPinButton = findViewById(com.belvovio.firmafacil.ecuador.R.id.unlockPIN);

        EditTextUtils.disablePasteAndCopy(_pukText, _newPinText, _reNewPinText);

        // Requires a Profile under Constants.SELECTED_PROFILE; an intent without extras leaves b
        // null and the next line throws.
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

        // A single watcher is shared by all three fields, and each change reruns checkData so the
        // button always reflects the current input.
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

        _pukText.addTextChangedListener(textWatcher);
        _newPinText.addTextChangedListener(textWatcher);
        _reNewPinText.addTextChangedListener(textWatcher);

        // Tapping outside the inputs closes the keyboard only when it appears to be open, judged
        // by how much of the root view the visible frame leaves uncovered.
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int heightDiff = 0;
                Rect r = new Rect();
                View view = findViewById(R.id.fullscreen_content_controls);

                view.getWindowVisibleDisplayFrame(r);

                // Hidden height is the root height minus the visible frame height minus the status
                // bar. For example, root 2000, visible 1200 and status bar 60 give 740.
                heightDiff = view.getRootView().getHeight() -
                        (r.bottom - r.top) -
                        GraphicUtils.statusBarHeight(getResources());

                // Exclude the soft navigation bar from the hidden area
                if(GraphicUtils.hasSoftNavigationBar(getResources())) {
                    heightDiff -= GraphicUtils.getNavigationBarHeight(getResources());
                }

                // Continuing the example, a 120-pixel soft navigation bar leaves 620, which is
                // above 100, so the keyboard is hidden and the listener told. With the keyboard
                // closed the result stays small, and nothing happens.
                if (heightDiff > 100) {
                    hideKeyboard();
                    showHideKeyboardListener.onHideKeyboard();
                }
            }
        });

        // Sets the initial button state; all fields are empty, so the button starts disabled.
        checkData();

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());

    }

    @Override
    public void setupHeader(boolean show) {
        super.setupHeader(show);
    }

    @Override
    protected void checkData() {
        // First stage: a non-empty PUK, both new-PIN fields filled, and a new PIN the profile
        // accepts under its PIN rules.
        Boolean b = _pukText.length() > 0 &&
                !_newPinText.getText().toString().equals("") &&
                !_reNewPinText.getText().toString().equals("") &&
                profile.validatePin(_newPinText.getText().toString());

        // Only after the first stage passes must the two new-PIN entries match exactly; "1234" and
        // "1243" keep the button off.
        if (b) {
            b = _newPinText.getText().toString().equals(_reNewPinText.getText().toString()) &&
                    _newPinText.length() > 0 && _reNewPinText.length() > 0;
        }

        // Valid input gives an enabled, opaque button; anything else disables it at 30% opacity.
        if (b) {
            _unlockPinButton.setEnabled(true);
            _unlockPinButton.setAlpha(1);
        } else {
            _unlockPinButton.setEnabled(false);
            _unlockPinButton.setAlpha((float).3);
        }
    }

    /**
     * Locks or unlocks just the three inputs; the button stays under checkData's control.
     */
    @Override
    protected void enableControls(boolean b) {
        _pukText.setEnabled(b);
        _newPinText.setEnabled(b);
        _reNewPinText.setEnabled(b);
    }

    /**
     * Called by the unlock button (android:onClick in the layout).
     */
    public void UnlockPIN(View view) {
        // Hides the keyboard and clears the active flag before the task starts; every callback
        // branch ends by calling enableActivity(true).
        enableActivity(false);
        UnlockPinTask task = new UnlockPinTask(this, getString(R.string.waiting));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult result) {
                // Success for analytics needs no exception and a true value; remote profiles are
                // logged under one provider label rather than their names.
                Bit4Application.log(GAnalyticsEvent.unlockPIN(BuildConfig.APPLICATION_ID,
                        profile instanceof RemoteProfile ? getString(R.string.analitics_remote_provider) : profile.getName(),
                        result.getException() == null && result.getValue() != null && (Boolean) result.getValue()));

                // A parser error shows its error code, a token error its localized message, and
                // any other exception the generic cloud error.
                if (result.getException() != null) {
                    if (result.getException() instanceof JSONParser.JSONParserException) {
                        JSONParser.JSONParserException ex = (JSONParser.JSONParserException) result.getException();
                        ErrorMessage.showError(ProfileUnlockPINActivity.this, ex.getCode());
                    } else if (result.getException() instanceof CryptokiException) {
                        ErrorMessage.showErrorMessage(ProfileUnlockPINActivity.this, result.getException().getLocalizedMessage());
                    } else {
                        ErrorMessage.showError(ProfileUnlockPINActivity.this, ErrorMessage.CLOUD_GENERIC_ERROR);
                    }
                } else if ((Boolean) result.getValue()) {
                    // Success shows the confirmation and closes this screen; failure below keeps
                    // it open for another attempt.
                    showMessage(getString(R.string.unlock_pin_ok), false);
                    finish();
                } else {
                    showMessage(getString(R.string.unlock_pin_error), true);
                }
                enableActivity(true);
            }
        });
        // Sent as profile, PUK, new PIN; the repeat entry is omitted because checkData already
        // required it to equal the new PIN.
        task.execute(profile,
                _pukText.getText().toString(),
                _newPinText.getText().toString());
    }
}
