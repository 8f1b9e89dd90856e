/*
 * Abstract base activity that drives two switches on a signing settings screen: one adds or
 * removes a graphic signature in the subclass's signatureConfiguration, the other asks for the
 * device's current address. Turning the address switch on requests fine location permission if
 * needed, reads the last known location, and starts FetchAddressIntentService, whose answer
 * returns through AddressResultReceiver to the location label. mAddressRequested links these
 * asynchronous steps and survives recreation through the saved bundle. Subclasses react through
 * the two abstract callbacks and read the final choices through the protected getters.
 */
package com.belvovio.ddna.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FetchAddressIntentService;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;

public abstract class GraphSignSettingBaseActivity extends TaskActivity {

    public static final String LOG_TAG = GraphSignSettingBaseActivity.class.getSimpleName();
    private static final String ADDRESS_REQUESTED_KEY = "address-request-pending";
    private static final String LOCATION_ADDRESS_KEY = "location-address";
    /**
     * Tags this class's permission request so onRequestPermissionsResult ignores results of other
     * requests.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private SwitchCompat padesCheckBox;
    private SwitchCompat geoCodingCheckBox;

    private AddressResultReceiver mResultReceiver;
    private Location mLastLocation;
    private String mAddressOutput;
    private boolean mAddressRequested;
    private FusedLocationProviderClient mFusedLocationClient;
    private TextView locationLabel;

    private LinearLayout containerLocation;
    private LinearLayout geocodingLayout;

    /**
     * Must be assigned by the subclass before setupGraphicSignatureRequest: the graphic switch's
     * listener writes into it and can fire during that call when the initial graphic value is
     * true.
     */
    protected SignatureConfiguration signatureConfiguration;
    /**
     * Attached to signatureConfiguration while the graphic switch is on and replaced by null while
     * it is off.
     */
    protected SignatureConfiguration.GraphicSignatureInfo graphicSignatureInfo = new SignatureConfiguration.GraphicSignatureInfo();

    /**
     * Needs the content view set first, since every view is found by id here.
     */
    public void setupGraphicSignatureRequest(Bundle savedInstanceState) {

        startIntentService();
        locationLabel = findViewById(R.id.LocationLabel);
        containerLocation = findViewById(R.id.containerLocation);
        mResultReceiver = new AddressResultReceiver(new Handler());
        geocodingLayout = findViewById(R.id.geocodinglayout);

        padesCheckBox = findViewById(R.id.pades_switch);
        geoCodingCheckBox = findViewById(R.id.geocoding_switch);


        mAddressRequested = false;
        mAddressOutput = "";
        // Runs after the defaults above so a restored bundle overrides them; it may also show a
        // restored address, which needs locationLabel already found.
        updateValuesFromBundle(savedInstanceState);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Listeners are attached before loadInitialValues, so applying the initial state can
        // trigger them. setChecked only fires a listener when the state actually changes.
        padesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                onGraphicSignatureChanged(checked);
                if (checked)
                    signatureConfiguration.setGraphicSignatureInfo(graphicSignatureInfo);
                else
                    signatureConfiguration.setGraphicSignatureInfo(null);
                // Only when profile-editable graphic signing is off does this switch govern the
                // geocoding controls; unchecking also unchecks geocoding, whose listener then
                // stores false.
                if (!ConfigurationManager.isPdfGraphicSignEditableEnabled(GraphSignSettingBaseActivity.this)) {
                    if (checked) {
                        geocodingLayout.setVisibility(View.VISIBLE);
                        geoCodingCheckBox.setVisibility(View.VISIBLE);
                    } else {
                        geoCodingCheckBox.setChecked(false);
                        containerLocation.setVisibility(View.GONE);
                        geoCodingCheckBox.setVisibility(View.GONE);
                        geocodingLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        geoCodingCheckBox.setOnCheckedChangeListener(geocodingCheckedChangeListener);
        // The location flag comes from the current profile's graphic signature config in editable
        // mode, otherwise from the stored preference; the graphic flag comes from PrefUtils in
        // both cases.
        if (ConfigurationManager.isPdfGraphicSignEditableEnabled(this) && PrefUtils.getCurrentProfile()!=null)
            loadInitialValues(PrefUtils.isGraphicSignatureRequested(), PrefUtils.getCurrentProfile().getGraphicSignatureConfig().getShowLocation());
        else
            loadInitialValues(PrefUtils.isGraphicSignatureRequested(), PreferencesManager.getGraphicSignatureShowLocation());
    }

    private CompoundButton.OnCheckedChangeListener geocodingCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onAutomaticGeocodingChanged(isChecked);
            if (ConfigurationManager.isPdfGraphicSignEditableEnabled(GraphSignSettingBaseActivity.this) && PrefUtils.getCurrentProfile() != null) {
                // In editable mode with a current profile the stored preference mirrors the
                // profile setting, not the switch state.
                PreferencesManager.setGraphicSignatureShowLocation(PrefUtils.getCurrentProfile().getGraphicSignatureConfig().getShowLocation());
            } else {
                PreferencesManager.setGraphicSignatureShowLocation(isChecked);
            }
            if (isChecked) {
                containerLocation.setVisibility(View.VISIBLE);
                // Without permission a request is made, and the result handler calls getAddress
                // once it is granted; with permission the last location is fetched now.
                if (!checkLocationPermissions()) {
                    requestLocationPermissions();
                } else {
                    getAddress();
                }
                // getAddress completes asynchronously, so this check sees only a location cached
                // by an earlier fetch; when there is none, the flag makes getAddress's success
                // callback start the service once a location arrives.
                if (mLastLocation != null) {
                    startIntentService();
                } else {
                    mAddressRequested = true;
                }
            } else {
                containerLocation.setVisibility(View.GONE);
            }
        }
    };

    public abstract void onGraphicSignatureChanged(boolean isChecked);

    public abstract void onAutomaticGeocodingChanged(boolean isChecked);

    /**
     * setChecked fires a switch's listener only when its state changes, so passing the current
     * values has no side effects; the null checks make this a no-op before setup has found the
     * switches.
     */
    public void loadInitialValues(boolean graphic, boolean automaticLocation) {
        if (padesCheckBox != null)
            padesCheckBox.setChecked(graphic);
        if (geoCodingCheckBox != null)
            geoCodingCheckBox.setChecked(automaticLocation);

    }

    /**
     * Stores activity data in the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Both values are read back by updateValuesFromBundle when the activity is recreated.
        savedInstanceState.putBoolean(ADDRESS_REQUESTED_KEY, mAddressRequested);
        savedInstanceState.putString(LOCATION_ADDRESS_KEY, mAddressOutput);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debug(LOG_TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Logger.debug(LOG_TAG, "User interaction was cancelled.");
            } else {
                // Walks permissions and grantResults in parallel, acting only on the fine location
                // entry.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            getAddress();
                        } else {
                            // Unchecking fires the geocoding listener, which hides the location
                            // container and updates the stored preference.
                            geoCodingCheckBox.setChecked(false);
                            // Permission denied: offer a shortcut to the app settings screen.
                            showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Build intent that displays the App settings screen.
                                            Intent intent = new Intent();
                                            intent.setAction(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package",
                                                    BuildConfig.APPLICATION_ID, null);
                                            intent.setData(uri);
                                            // Lets the settings screen be started as its own task
                                            // from this activity context.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    });
                        }
                    }
                }
            }
        }
    }

    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives data sent from FetchAddressIntentService and updates the location label.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Display the address string or an error message sent from the intent service.
            mAddressOutput = resultData.getString(Constants.RESULT_DATA_KEY);
            // Runs for any result code, so an error message from the service fills the label just
            // like an address.
            displayAddressOutput();

            // Log if an address was found.
            if (resultCode == Constants.SUCCESS_RESULT) {
                Logger.error("Receive", "success");
            }
            // Cleared on every result, so a later location fix in getAddress will not start the
            // service again until geocoding is switched on anew.
            mAddressRequested = false;

        }
    }

    private void setLocationLabel(String input) {
        locationLabel.setText(getString(R.string.location_string) + " " + input);
    }

    private void showSnackbar(final int mainTextStringId, final int actionStringId, View.OnClickListener listener) {
        // Anchored to the activity's content view and shown for LENGTH_LONG, with the given
        // listener on its action.
        Snackbar snackbar = Snackbar.make(this.findViewById(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_LONG).setAction(getString(actionStringId), listener);
        snackbar.setActionTextColor(Color.WHITE);
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(getResources().getColor(R.color.colorAccentDark));
        snackbar.show();
    }

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Check savedInstanceState to see if the address was previously requested.
            if (savedInstanceState.keySet().contains(ADDRESS_REQUESTED_KEY)) {
                mAddressRequested = savedInstanceState.getBoolean(ADDRESS_REQUESTED_KEY);
            }
            // Check savedInstanceState to see if the location address string was previously found
            // and stored in the Bundle. If it was found, display the address string in the UI.
            if (savedInstanceState.keySet().contains(LOCATION_ADDRESS_KEY)) {
                mAddressOutput = savedInstanceState.getString(LOCATION_ADDRESS_KEY);
                displayAddressOutput();
            }
        }
    }

    /**
     * Returns whether the fine location permission has been granted.
     */
    private boolean checkLocationPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissions() {
        Logger.debug(LOG_TAG, "Requesting permission");
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    private void startIntentService() {
        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra(Constants.RECEIVER, mResultReceiver);

        // Pass the location data as an extra to the service.
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, mLastLocation);

        // Start the service. If the service isn't already running, it is instantiated and started
        // (creating a process for it if needed); if it is running then it remains running. The
        // service kills itself automatically once all intents are processed.
        startService(intent);
    }


    /**
     * Updates the address in the UI.
     */
    private void displayAddressOutput() {
        // An empty string leaves the label unchanged, which is why setup starts mAddressOutput at
        // "" rather than null.
        if (!mAddressOutput.equals(""))
            locationLabel.setText(getString(R.string.location_compass) + " " + getString(R.string.location_string) + " " + mAddressOutput);
    }

    /**
     * Both callers check the fine location permission first: the geocoding listener before
     * calling, and the permission result handler only on grant.
     */
    @SuppressWarnings("MissingPermission")
    private void getAddress() {
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A null last location means the fused provider has no fix; the dialog
                        // shown here unchecks geocoding when confirmed.
                        if (location == null) {
                            showGPSErrorMessage();
                            Logger.error(LOG_TAG, "onSuccess:null");
                            return;
                        }
                        // Stored before the Geocoder check so a later toggle can start the service
                        // at once; the service runs here only when an address is still pending.
                        mLastLocation = location;

                        // Determine whether a Geocoder is available.
                        if (!Geocoder.isPresent()) {
                            Logger.error("Geocoder", "Non sono disponibili Geocoder");
                            return;
                        }
                        if (mAddressRequested) {
                            startIntentService();
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Logger.error(LOG_TAG, "getLastLocation:onFailure");
                        Logger.error(e);
                        showGPSErrorMessage();
                    }
                });
    }

    private void showGPSErrorMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.location_undetected_explanation));
        // Not cancelable, so the only way out is confirm, which unchecks the geocoding switch and
        // through its listener hides the location section.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                geoCodingCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    protected boolean isGraphicSignatureRequested() {
        // False before setup has found the switch, or whenever it is off.
        return padesCheckBox != null && padesCheckBox.isChecked();

    }

    protected String getLocationInfo() {
        // Returns the trimmed label text after its first colon, so "Location: Main St 5" gives
        // "Main St 5"; null when the label has no colon or geocoding is off.
        if (locationLabel.getText().toString().indexOf(':') != -1 && geoCodingCheckBox.isChecked())
            return locationLabel.getText().toString().substring(locationLabel.getText().toString().indexOf(':') + 1).trim();
        else return null;
    }

    protected boolean isAutomaticGeocodingRequested() {
        // False before setup has found the switch, mirroring isGraphicSignatureRequested.
        return geoCodingCheckBox != null && geoCodingCheckBox.isChecked();
    }
}
