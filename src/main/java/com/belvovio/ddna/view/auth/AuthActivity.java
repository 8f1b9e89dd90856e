/*
 * Lets the user pick a stored profile, or a profile and certificate pair, and confirm it with a
 * PIN, optionally backed by a fingerprint check, then returns that profile to the caller as the
 * activity result. onCreate fills the spinner from a single profile passed in the intent or from
 * the stored list, and builds three tabs tagged "pin", "touch_pin" and "touch"; the current tag is
 * saved under SIGNAUTHMETHOD. The authenticated flag decides whether the submit button submits
 * directly or first opens the fingerprint dialog, whose success reaches onAuthenticated and then
 * submitPIN. For profiles that need an OTP, submitPIN first fetches one on a background thread,
 * and the OTP dialog calls submitPIN again once a code is typed. When Bluetooth support is
 * configured, discovery results enable or disable device profiles and refresh the submit button.
 */
package com.belvovio.ddna.view.auth;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.ProfileComparator;
import com.belvovio.ddna.controller.adapter.CustomBaseAdapter;
import com.belvovio.ddna.controller.adapter.ProfileAdapter;
import com.belvovio.ddna.controller.adapter.ProfileCertificateAdapter;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessage;
import com.belvovio.ddna.controller.extensions.ModelsUtils;
import com.belvovio.ddna.controller.networking.models.GenerateOtpModel;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.EditTextUtils;
import com.belvovio.ddna.controller.utils.FingerprintUiHelper;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.utils.SignCloudServerUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.listeners.OnKeyboardToggleListener;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.CustomProgressDialog;
import com.belvovio.ddna.view.TaskActivity;
import com.belvovio.ddna.view.auth.adapters.KeyboardActionAdapter;
import com.google.android.material.textfield.TextInputEditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives fingerprint results, Bluetooth discovery events, soft-keyboard show and hide events,
 * and clicks on the shortcut strip of profiles shown above the keyboard.
 */
public class AuthActivity extends TaskActivity implements FingerprintUiHelper.Callback, BluetoothScanner.BluetoothScannerObserver, OnKeyboardToggleListener, KeyboardActionAdapter.OnProfileClickedListener {

    private final String LOG_TAG = AuthActivity.class.getSimpleName();
    /**
     * Replaced in onCreate by either the one profile from the DDNA_KEY extra or the stored list;
     * onDeviceDiscovered changes the enabled flag of its entries and reloads the spinner from it.
     */
    private List<Profile> profiles = new ArrayList<>();
    // fingerprint
    private FingerprintUiHelper mFingerprintUiHelper;
    private TextView issuerTextSelected;
    private TextView subjectTextSelected;
    private AlertDialog fpdialog;
    /**
     * Gates the submit button: true when the "pin" tab is current or after a fingerprint success;
     * on the two fingerprint tabs it is false until onAuthenticated runs.
     */
    private Boolean authenticated = false;
    /**
     * Set whenever the fingerprint dialog is opened by the submit button, a profile selection or a
     * shortcut click, so that onAuthenticated submits even when the "touch_pin" tab is current.
     */
    private Boolean showDialogFromOK = false;
    private TabHost tabhost = null;
    private TextView submit = null;
    /**
     * Becomes true only on API 23 or later with the fingerprint permission, a manager, detected
     * hardware and enrolled fingerprints; otherwise the two fingerprint tabs are disabled and the
     * stored method is forced to "pin".
     */
    private Boolean canusefingerprint = false;
    private Spinner profilesSpinner;
    private CustomBaseAdapter spinnerAdapter;

    public static final String PROFILE = "profile";
    /**
     * Preference key holding the tag of the current tab; submitPIN reads it back and returns it as
     * "current_method".
     */
    public static final String SIGNAUTHMETHOD = "signauthmethod";
    private SharedPreferences prefs;

    /**
     * Intent extra key under which the caller passes a serializable OnRequestPinListener.
     */
    public static final String PINLISTENER = "PINLISTENER";

    /**
     * Null until a code is typed in the OTP dialog; while it is null, submitPIN requests an OTP
     * instead of submitting for profiles that ModelsUtils.needOtp selects.
     */
    private String otp = null;

    /**
     * Serializable so it can be passed as an intent extra; onAccept gets the PIN after a
     * successful submit, onCancel runs on back press or when the fingerprint dialog is dismissed
     * unauthenticated on the "touch_pin" tab.
     */
    public interface OnRequestPinListener extends Serializable {
        void onAccept(String pin);
        void onCancel();
    }

    /**
     * OPTIONAL
     * Serializable object passed as intent extra to this pin activity.
     * - onAccept: callback executed onAccept user action
     * - onCancel: callback executed onCancel user action
     */
    private OnRequestPinListener requestPinListener = null;

    private TextInputEditText pin = null;

    private CustomProgressDialog progressDialog = null;

    private RecyclerView keyboardActions;
    private KeyboardActionAdapter keyboardActionAdapter;

    /**
     * Decides which certificates count: client-authentication ones in this mode, digital-signature
     * ones otherwise, both in loadCertificates and in submitPIN.
     */
    boolean isClientAuthenticationRequested;
    private final Intent bleScanner = new Intent();
    /**
     * True when at least one profile has an authentication method other than "pin", so the
     * shortcut strip is worth showing with the keyboard.
     */
    private boolean mustShowKeyboardActions = false;

    @Override
    public void setupHeader(boolean backVisible) {
        super.setupHeader(backVisible);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signauth);

        setupHeader(true);

        // Horizontal strip of profile shortcuts; tapping one calls onProfileClicked on this
        // activity.
        keyboardActions = findViewById(R.id.keyboardActions);
        keyboardActions.setHasFixedSize(true);
        keyboardActions.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        keyboardActionAdapter = new KeyboardActionAdapter();
        keyboardActionAdapter.setListener(this);
        keyboardActions.setAdapter(keyboardActionAdapter);

        otp = null;

        addKeyboardToggleListener(this);

        Intent intent = getIntent();
        //noinspection ConstantConditions
        if (!intent.getBooleanExtra("tab_bar", false)) {
            injectTabBar(R.id.bottom_navigation, true);
        }

        // Started without a result request, the activity serves client authentication; started for
        // a result, it serves signing.
        isClientAuthenticationRequested = getCallingActivity() == null;

        // Null when the caller passed no listener; onAccept and onCancel then only log or do
        // nothing.
        requestPinListener = (OnRequestPinListener) intent.getSerializableExtra(PINLISTENER);
        if (requestPinListener == null) {
            Logger.debug(LOG_TAG, "Error PINLISTENER not instance of OnRequestPinListener");
        }

        prefs = getSharedPreferences(Constants.DDNA_PREFERENCES, MODE_PRIVATE);

        pin = findViewById(R.id.pin);

        submit = findViewById(R.id.submit_pin);
        // Below API 23 this is the only listener and submits only when authenticated; on API 23
        // and later it is replaced further down.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (authenticated) {
                    submitPIN();
                }
            }
        });
        EditTextUtils.disablePasteAndCopy(pin);

        profilesSpinner = findViewById(R.id.spinner);

        // The adapter type follows the multiple-certificates setting and must exist before
        // loadCertificates, which casts it to that same type.
        spinnerAdapter = createCertificatesAdapter();
        profilesSpinner.setAdapter(spinnerAdapter);

        // A profile passed in the DDNA_KEY extra replaces the stored list, so only that one
        // profile is offered.
        if (intent.getExtras() != null && intent.hasExtra(Constants.DDNA_KEY)) {
            profiles.add((Profile) intent.getExtras().get(Constants.DDNA_KEY));
        } else {
            profiles = PrefUtils.loadProfiles();
        }

        loadCertificates(profiles);

        if (isClientAuthenticationRequested) {
            if (!PrefUtils.hasProfilesWithAuthCertificate()) {
                finish();
                showMessage(getString(R.string.no_profile_found), true);
            }
        } else {
            // In signing mode a profile passed in the intent skips the check for stored profiles
            // with a signing certificate.
            if (!getIntent().hasExtra(Constants.DDNA_KEY) && !PrefUtils.hasProfilesWithSignCertificate()) {
                finish();
                showMessage(getString(R.string.no_profile_found), true);
            }
        }

        // Profiles with a non-"pin" method become shortcuts; when there are any, the PIN field
        // takes focus so the keyboard and the strip appear.
        List<Profile> keyboardActions = loadKeyboardActions(profiles);
        keyboardActionAdapter.setProfiles(keyboardActions);
        mustShowKeyboardActions = keyboardActions.size() > 0;
        if (mustShowKeyboardActions) {
            this.keyboardActions.setVisibility(View.VISIBLE);
            pin.requestFocus();
        } else {
            this.keyboardActions.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager mFingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            View v = getLayoutInflater().inflate(R.layout.dialog_fingerprint, null);
            mFingerprintUiHelper = new FingerprintUiHelper(mFingerprintManager, mVibrator, v.findViewById(R.id.fingerprint_icon), v.findViewById(R.id.fingerprint_status), this);
            // Replaces the listener set above: an unauthenticated click opens the fingerprint
            // dialog instead of doing nothing. fpdialog is created later in onCreate, so it exists
            // by the time a click can arrive.
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (authenticated) {
                        submitPIN();
                    } else {
                        showDialogFromOK = true;
                        fpdialog.show();
                    }
                }
            });

            // The checks run in order and each failure shows its own notice view; without the
            // permission no notice is shown and fingerprint stays unusable.
            if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)) {
                if (mFingerprintManager == null) {
                    findViewById(R.id.nofingerprintmanager).setVisibility(View.VISIBLE);
                } else if (!mFingerprintManager.isHardwareDetected()) {
                    findViewById(R.id.nofingerprinthardware).setVisibility(View.VISIBLE);
                } else if (!mFingerprintManager.hasEnrolledFingerprints()) {
                    findViewById(R.id.nofingerprints).setVisibility(View.VISIBLE);
                } else {
                    canusefingerprint = true;
                }
            }
        }

        // Without fingerprint support the saved method is reset to "pin", so submitPIN never
        // reports a fingerprint method in that case.
        if (!canusefingerprint) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SIGNAUTHMETHOD, "pin");
            editor.apply();
        }

        Profile current = getCurrentSelectedProfile();

        // Falls back to "pin" when no profile is selected or the selected one has no method; this
        // value picks the starting tab below.
        String method = "pin";
        if (current != null && current.getAuthMethod() != null) {
            method = current.getAuthMethod();
        }

        // Build certificate informations
        try {
            // Profile selected
            @SuppressWarnings("unchecked")
            CryptokiCertificate cert = ((Pair<Profile, CryptokiCertificate>)
                    profilesSpinner.getItemAtPosition(0)).second;

            // Subject field
            subjectTextSelected = findViewById(R.id.subject_text);
            subjectTextSelected.setText(cert.getSubjectName());

            // Issuer field
            issuerTextSelected = findViewById(R.id.issuer_text);
            issuerTextSelected.setText(cert.getIssuerName());
        } catch (Exception ignored) {
        }

        // An empty field disables and dims the submit button; any text re-enables it only if the
        // selected profile is enabled.
        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().equals("")) {
                    submit.setEnabled(false);
                    submit.setAlpha(0.5f);
                    submit.setTextColor(getResources().getColor(R.color.colorDarkAccent));
                } else {
                    changeHighlightSubmitButton();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        profilesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!pin.getText().toString().equals("")) {
                    changeHighlightSubmitButton();
                }

                Profile current = getCurrentSelectedProfile();
                // Switching the tab to the profile's method fires onTabChanged, which clears the
                // PIN field unless the new tab is "touch" and resets the authenticated flag.
                updateCurrentProfileSelection(current);

                try {
                    // Profile selected
                    @SuppressWarnings("unchecked")
                    CryptokiCertificate cert = ((Pair<Profile, CryptokiCertificate>)
                            profilesSpinner.getSelectedItem()).second;

                    // Subject field
                    subjectTextSelected = findViewById(R.id.subject_text);
                    subjectTextSelected.setText(cert.getSubjectName());

                    // Issuer field
                    issuerTextSelected = findViewById(R.id.issuer_text);
                    issuerTextSelected.setText(cert.getIssuerName());
                } catch (Exception ignored) {
                }

                // A profile whose method is set and is not "pin" opens the fingerprint dialog as
                // soon as it is selected.
                if (current != null && current.getAuthMethod() != null && !current.getAuthMethod().equalsIgnoreCase("pin") && fpdialog != null) {
                    showDialogFromOK = true;
                    fpdialog.show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Tabs are added at indexes 0 "pin", 1 "touch_pin" and 2 "touch"; the disable and styling
        // code below relies on those indexes.
        tabhost = findViewById(R.id.authTabHost);

        tabhost.setup();
        TabHost.TabSpec spec = tabhost.newTabSpec("pin");
        spec.setContent(R.id.authtab1);
        spec.setIndicator(getString(R.string.pin));

        tabhost.addTab(spec);
        if (method.equals("pin")) {
            tabhost.setCurrentTab(0);
        }

        spec = tabhost.newTabSpec("touch_pin");
        spec.setContent(R.id.authtab2);
        spec.setIndicator(getString(R.string.touchid_and_pin));

        tabhost.addTab(spec);
        if (!canusefingerprint) {
            tabhost.getTabWidget().getChildAt(1).setEnabled(false);
        }
        if (method.equals("touch_pin")) {
            tabhost.setCurrentTab(1);
        }

        spec = tabhost.newTabSpec("touch");
        spec.setContent(R.id.authtab3);
        spec.setIndicator(getString(R.string.touchid));

        tabhost.addTab(spec);
        if (!canusefingerprint) {
            tabhost.getTabWidget().getChildAt(2).setEnabled(false);
        }

        // Decrypted PIN saved by an earlier submit; the "touch" tab is only chosen at start when
        // such a PIN exists.
        final String storedPin = PrefUtils.getStoredAndDecrypted("pin", "", AuthActivity.this);

        if (method.equals("touch") && !storedPin.equals("")) {
            tabhost.setCurrentTab(2);
        }

        GraphicUtils.setTabhostGraphics(this, tabhost);
        if (!canusefingerprint) {
            tabhost.getTabWidget().getChildAt(1).setBackground(getDrawable(R.drawable.segmented_control_disabled));
            tabhost.getTabWidget().getChildAt(2).setBackground(getDrawable(R.drawable.segmented_control_disabled));
            ((TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.colorDarkAccent));
            ((TextView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.colorDarkAccent));
            tabhost.getTabWidget().getChildAt(1).setAlpha(0.5f);
            tabhost.getTabWidget().getChildAt(2).setAlpha(0.5f);
        }

        // On the "touch" tab the saved PIN is pre-filled, so a fingerprint alone can submit it.
        if (tabhost.getCurrentTabTag() != null) {
            if (tabhost.getCurrentTabTag().equals("touch")) {
                pin.setText(storedPin);
            }
        }
        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
        // Each tab change saves the new tag, clears the PIN field except on "touch", and sets
        // authenticated only for "pin", so the fingerprint tabs require a new fingerprint check.
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                GraphicUtils.setTabhostGraphics(AuthActivity.this, tabhost);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SIGNAUTHMETHOD, tabhost.getCurrentTabTag());
                if (!tabhost.getCurrentTabTag().equals("touch")) {
                    pin.setText("");
                }
                authenticated = tabhost.getCurrentTabTag().equals("pin");
                editor.apply();

            }
        });
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // fpdialog stays null below API 23; the listeners attached here require the fingerprint
        // helper built earlier under the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alertDialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_fingerprint, null))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            pin.setText("");
                        }
                    });
            fpdialog = alertDialogBuilder.create();
            fpdialog.setCancelable(false);
            // Fingerprint listening runs only while the dialog is visible: started on show,
            // stopped on dismiss.
            fpdialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    mFingerprintUiHelper.startListening(AuthActivity.this);
                }
            });

            fpdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    pin.setText("");
                    mFingerprintUiHelper.stopListening();
                    // onAuthenticated sets authenticated before dismissing, so only a dismissal
                    // without a fingerprint success on "touch_pin" counts as a cancel.
                    if (tabhost.getCurrentTabTag().equals("touch_pin") && !authenticated) {
                        onCancel();
                    }
                }
            });
        }

        // Starting on a fingerprint tab leaves authenticated false; starting on "pin", or with no
        // current tab, allows direct submission.
        if (tabhost.getCurrentTabTag() != null && !tabhost.getCurrentTabTag().equals("pin")) {
            showDialogFromOK = false;
        } else {
            authenticated = true;
        }

        // The submit button starts disabled unless the "touch" tab pre-filled the saved PIN.
        if (pin.getText().toString().equals("")) {
            submit.setEnabled(false);
            submit.setAlpha(0.5f);
            submit.setTextColor(getResources().getColor(R.color.colorDarkAccent));
        } else {
            pin.setEnabled(true);
        }

        pin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard Done action submits only when the button itself would be clickable.
                if (i == EditorInfo.IME_ACTION_DONE && submit.isEnabled()) {
                    submitPIN();
                    return true;
                }
                return false;
            }
        });

        // Discovery events arrive through the BluetoothScanner observer registered here and
        // removed in onDestroy.
        boolean useBluetooth = ConfigurationManager.getBluetoothSupport(this);
        if (useBluetooth) {
            bleScanner.setPackage(getPackageName());
            enableBluetooth();
            BluetoothScanner.addObserver(AuthActivity.this);
            startScanner();
        }
    }

    /**
     * Clears any previous OTP and shows a non-cancelable progress dialog, replacing one already
     * showing, while the OTP is requested off the UI thread.
     */
    private void requestOtp() {
        otp = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = new CustomProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.requesting_otp));
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread requestOtpAndSaveItThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Falls back to the first stored profile when none is selected. Both paths assume
                // the profile is a RemoteProfile, and the fallback assumes the list is not empty.
                RemoteProfile profile = (RemoteProfile) getCurrentSelectedProfile();

                if (profile == null) {
                    List<Profile> list = PrefUtils.loadProfiles();
                    profile = (RemoteProfile)list.get(0);
                }

                try {
                    // Sends the profile name and password; a non-null result opens the code entry
                    // dialog on the UI thread, a parser error shows the message for its code, and
                    // the progress dialog is dismissed in every case.
                    final GenerateOtpModel model = SignCloudServerUtils.generateOtp(AuthActivity.this, profile.getName(), profile.getPassword());
                    if (model != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showRequestingOtpDialog(model);
                            }
                        });
                    }
                } catch (JSONParser.JSONParserException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> ErrorMessage.showError(AuthActivity.this, e.getCode()));
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }
        });

        requestOtpAndSaveItThread.start();
    }

    /**
     * Shows the phone number from the server response; OK with a non-empty code stores it in otp
     * and calls submitPIN again, which now skips the OTP request, while an empty code or Cancel
     * just closes the dialog.
     */
    private void showRequestingOtpDialog(GenerateOtpModel model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customView = LayoutInflater.from(this).inflate(R.layout.request_otp_dialog, null, false);
        final EditText editTextEnterOtp = customView.findViewById(R.id.editTextEnterOtp);
        TextView textViewMessage = customView.findViewById(R.id.textViewMessage);
        textViewMessage.setText(String.format(getString(R.string.an_sms_with_the_code_otp_has_been_sent_to_the_number), model.getAdditionalData().getNumber()));
        EditTextUtils.disablePasteAndCopy(editTextEnterOtp);
        builder.setView(customView).setCancelable(false).setTitle(R.string.enter_otp).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editTextEnterOtp.length() > 0) {
                    otp = editTextEnterOtp.getText().toString();
                    submitPIN();
                }
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Keeps profiles whose method is set and is not "pin"; for methods null, "pin" and "touch"
     * only the third profile is kept.
     */
    private List<Profile> loadKeyboardActions(List<Profile> profiles) {
        List<Profile> profilesToShow = new ArrayList<>();
        for (Profile profile : profiles) {
            String authMethod = profile.getAuthMethod();

            if (authMethod != null && !"pin".equals(authMethod)) {
                profilesToShow.add(profile);
            }
        }

        return profilesToShow;
    }

    /**
     * In multiple-certificates mode the loop keeps the last pair whose profile name matches, so a
     * profile listed at positions 2 and 3 selects 3; a profile not found leaves position at -1 and
     * nothing happens.
     */
    @Override
    public void onProfileClicked(Profile profile) {
        int position = -1;

        if (ConfigurationManager.isMultipleCertsSupported(this)) {
            for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                ProfileCertificateAdapter adapter = (ProfileCertificateAdapter)spinnerAdapter;

                if (adapter.getPairs().get(i).first.getName().equals(profile.getName()))
                    position = i;
            }
        } else {
            position = spinnerAdapter.getItemPosition(profile);
        }

        if (position >= 0) {
            // Selects the profile, switches to its method's tab and opens the fingerprint dialog
            // marked as opened from OK, so a fingerprint success submits at once.
            profilesSpinner.setSelection(position, true);

            updateCurrentProfileSelection(profile);
            showDialogFromOK = true;
            fpdialog.show();
        }
    }

    /**
     * A null profile falls back to the "pin" tab.
     */
    private void updateCurrentProfileSelection(Profile current) {
        if (current != null)
            tabhost.setCurrentTabByTag(current.getAuthMethod());
        else
            tabhost.setCurrentTabByTag("pin");
    }

    /**
     * Returns the profile part of the selected pair, or the selected Profile in single-profile
     * mode; null when nothing is selected.
     */
    private Profile getCurrentSelectedProfile() {
        Profile profile;
        if (ConfigurationManager.isMultipleCertsSupported(this)) {
            @SuppressWarnings("unchecked") Pair<Profile, CryptokiCertificate> pair = (Pair<Profile, CryptokiCertificate>) profilesSpinner.getSelectedItem();
            if (pair == null) return null;
            profile = pair.first;
        } else {
            profile = (Profile) profilesSpinner.getSelectedItem();
        }

        return profile;
    }

    /**
     * Returns null in single-profile mode, where the item is not a pair, and when nothing is
     * selected.
     */
    private CryptokiCertificate getCurrentSelectedCertificate() {
        try {
            // Certificate of the selected item
            @SuppressWarnings("unchecked")
            CryptokiCertificate cert = ((Pair<Profile, CryptokiCertificate>)
                    profilesSpinner.getSelectedItem()).second;

            return cert;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Selects the first item when none is selected, then enables the button only for an enabled
     * profile; an empty spinner leaves the button as it is.
     */
    private void changeHighlightSubmitButton() {
        if (profilesSpinner.getCount() > 0) {
            if (profilesSpinner.getSelectedItemPosition() == -1) {
                profilesSpinner.setSelection(0);
            }

            Profile current = getCurrentSelectedProfile();

            if (current.getEnabled()) {
                submit.setEnabled(true);
                submit.setAlpha(1.0f);
                submit.setTextColor(getResources().getColor(R.color.colorSecondary));
            } else {
                submit.setEnabled(false);
                submit.setAlpha(0.5f);
                submit.setTextColor(getResources().getColor(R.color.colorDarkAccent));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reads the same setting as onCreate, so the observer and scanner are torn down only when
        // they were set up.
        if (ConfigurationManager.getBluetoothSupport(this)) {
            BluetoothScanner.removeObserver(this);
            stopScanner();
            unbindCurrentService();
        }
    }

    private CustomBaseAdapter createCertificatesAdapter() {
        CustomBaseAdapter adapter;

        if (ConfigurationManager.isMultipleCertsSupported(this)) {
            adapter = new ProfileCertificateAdapter(this);
        } else {
            adapter = new ProfileAdapter(this, new ProfileComparator(true));
        }

        return adapter;
    }

    /**
     * An empty list returns early and leaves the adapter's previous contents. In
     * multiple-certificates mode each profile yields one pair per matching certificate: a profile
     * with a client-authentication certificate A and a signature certificate B gives only
     * (profile, B) in signing mode.
     */
    private void loadCertificates(List<Profile> profiles) {
        if (profiles.size() <= 0) return;
        if (ConfigurationManager.isMultipleCertsSupported(this)) {
            List<Pair<Profile, CryptokiCertificate>> pairs = new ArrayList<>();
            for (Profile profile : profiles) {
                for (CryptokiCertificate cert : profile.getCertificates()) {
                    if ((isClientAuthenticationRequested && cert.isForClientAuthentication())
                            || (!isClientAuthenticationRequested && cert.isForDigitalSignature())) {
                        pairs.add(new Pair<>(profile, cert));
                    }
                }
            }
            ProfileCertificateAdapter adapter = (ProfileCertificateAdapter) spinnerAdapter;
            adapter.setPairs(pairs);
        } else {
            ProfileAdapter adapter = (ProfileAdapter) spinnerAdapter;
            adapter.setProfiles(profiles);
        }
    }

    /**
     * Sets authenticated before dismissing the dialog so the dismiss listener does not report a
     * cancel; on the "touch" tab, or when opened from OK, the field text is saved encrypted and
     * submitted.
     */
    @Override
    public void onAuthenticated() {
        authenticated = true;
        if (fpdialog != null) {
            fpdialog.dismiss();
        }
        if (tabhost.getCurrentTabTag().equals("touch") || showDialogFromOK) {
            PrefUtils.storeEncrypted("pin", pin.getText().toString(), AuthActivity.this);
            submitPIN();
        }
    }

    @Override
    public void onError() {
        Logger.error("Fingerprint", "error");
    }

    /**
     * Takes the PIN from the field, or from the profile when the field is empty, stores it
     * encrypted, fills in the profile's PIN, method, OTP and certificate, and finishes with the
     * profile as result if a suitable certificate exists.
     */
    public void submitPIN() {
        Profile current = getCurrentSelectedProfile();

        // A profile needing an OTP returns here on the first call; the OTP dialog calls this
        // method again once otp is set.
        boolean isRequestOtpRequired = ModelsUtils.needOtp(current) && otp == null;

        if (isRequestOtpRequired) {
            requestOtp();
            return;
        }

        Bundle bundle = getIntent().getExtras();

        // With an empty field and a profile PIN of "1234", "1234" is used; when both are empty a
        // PIN-required message is shown instead.
        String pin = this.pin.getText().toString().equals("")
                ? current.getPin()
                : this.pin.getText().toString();

        Intent r = new Intent();
        if (pin == null || pin.isEmpty()) {
            showMessage(getString(R.string.pin_required), true);
        } else {
            // Read back from preferences, where onTabChanged or the forced "pin" in onCreate wrote
            // it.
            String currentMethod = getSharedPreferences(Constants.DDNA_PREFERENCES, Context.MODE_PRIVATE)
                    .getString(SIGNAUTHMETHOD, "pin");
            hideKeyboard();
            PrefUtils.storeEncrypted("pin", pin, AuthActivity.this);
            // PIN_SUBMITTED is set on the empty Intent r before extras are added to r below.
            setResult(Constants.PIN_SUBMITTED, r);
            if (ConfigurationManager.isMultipleCertsSupported(this))
                current.setSelectedCertificate(getCurrentSelectedCertificate());
            current.setPin(pin);
            current.setAuthMethod(currentMethod);
            current.setCurrentOtp(otp);

            boolean canSign = false;

            // A certificate chosen in the spinner is enough; otherwise the profile must have an
            // authentication or signing certificate, depending on the mode, and a
            // CryptokiException leaves canSign false.
            if (current.getSelectedCertificate() == null) {
                if (isClientAuthenticationRequested) {
                    try {
                        canSign = current.getAuthCertificate() != null;
                    } catch (CryptokiException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        canSign = current.getSignCertificate() != null;
                    } catch (CryptokiException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                canSign = true;
            }

            if (canSign) {
                PrefUtils.setCurrentProfile(current);

                // Only a profile already in the stored list is saved back; a profile passed in the
                // intent and not stored stays unsaved.
                if (PrefUtils.isProfileAlreadyPresentInList(current)) {
                    PrefUtils.saveProfile(current);
                }

                r.putExtra("current_method", currentMethod);
                r.putExtra(PROFILE, current);
                // The caller's original extras are copied after the two values above, so a caller
                // extra with the same key replaces them.
                if (bundle != null) {
                    r.putExtras(bundle);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                // The listener receives the PIN used, the profile's stored one when the field is empty.
                onAccept(pin);
            } else {
                showMessage(getString(R.string.DigitalSignatureCertificateNotFound), true);
            }
        }

        // Reached on every path except the OTP request, so the fingerprint dialog never stays open
        // after an attempt.
        if (fpdialog != null) {
            fpdialog.dismiss();
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onBackPressed(View v) {
        // Delegates to the no-argument handler so the listener's onCancel also runs.
        onBackPressed();
    }

    public void setRequestPinListener(OnRequestPinListener listener) {
        this.requestPinListener = listener;
    }

    public void onAccept(String pin) {
        Logger.debug(LOG_TAG, "onAccept");
        if (this.requestPinListener != null) {
            this.requestPinListener.onAccept(pin);
        }
    }

    public void onCancel() {
        if (this.requestPinListener != null) {
            this.requestPinListener.onCancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Notifies the listener of the cancel before the default back handling finishes the
        // activity.
        onCancel();
        super.onBackPressed();
    }

    @Override
    public void onDeviceDiscovered(Boolean isFound, BluetoothScanner.BluetoothDeviceInfo info) {
        for (Profile profile : profiles) {
            // Matches a device profile by both name and address; only the first match is updated
            // because of the break below.
            if (DeviceProfile.class.isInstance(profile) && profile.getName().equals(info.getName()) && ((DeviceProfile) profile).getAddress().equals(info.getAddress())) {
                profile.setEnabled(isFound);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread: reloads the spinner with the new enabled flag and
                        // enables submit only when the field has text and the selected profile is
                        // enabled.
                        loadCertificates(profiles);

                        Profile current = getCurrentSelectedProfile();

                        if (pin.getText().toString().equals("") || !current.getEnabled()) {
                            submit.setEnabled(false);
                            submit.setAlpha(0.5f);
                            submit.setTextColor(getResources().getColor(R.color.colorDarkAccent));
                        } else {
                            if (current.getEnabled()) {
                                submit.setEnabled(true);
                                submit.setAlpha(1.0f);
                                submit.setTextColor(getResources().getColor(R.color.colorSecondary));
                            }
                        }
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onStartDiscover() {
        Logger.error(LOG_TAG, "START DISCOVER");
    }

    @Override
    public void onStopDiscover() {
        Logger.error(LOG_TAG, "STOP DISCOVER");
    }

    @Override
    public int compareTo(Object o) {
        // Every AuthActivity instance compares as equal to any other; any other object compares as
        // greater.
        return AuthActivity.class.isInstance(o) ? 0 : 1;
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        if (mustShowKeyboardActions) {
            keyboardActions.setVisibility(View.VISIBLE);
            // Lifts the strip by the keyboard height, 800 pixels giving a translation of -800, and
            // fades it in over 100 ms.
            keyboardActions.setTranslationY(-1 * (float)keyboardHeight);
            keyboardActions.animate().setDuration(100).alpha(1).start();
        }
    }

    @Override
    public void onKeyboardHidden() {
        // Resets alpha and translation, so the next fade-in starts from transparent at the
        // original position.
        this.hideNavigationBar();

        if (mustShowKeyboardActions) {
            keyboardActions.setAlpha(0.0f);
            keyboardActions.setTranslationY(0);
            keyboardActions.setVisibility(View.GONE);
        }
    }
}
