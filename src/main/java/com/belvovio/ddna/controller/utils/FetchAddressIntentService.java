package com.belvovio.ddna.controller.utils;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.core.Logger;

import java.util.List;
import java.util.Locale;

/**
 * Turns a location into a street address with the Geocoder and sends it to the caller's
 * ResultReceiver: SUCCESS_RESULT with the address, or FAILURE_RESULT with an empty one (the callers
 * then leave their text as it is).
 */
public class FetchAddressIntentService extends IntentService {

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no receiver there is nobody to answer, so no lookup is made.
        ResultReceiver receiver = intent != null ? intent.getParcelableExtra(Constants.RECEIVER) : null;
        if (receiver == null)
            return;
        Location location = intent.getParcelableExtra(Constants.LOCATION_DATA_EXTRA);
        StringBuilder text = new StringBuilder();
        try {
            // A missing location skips the Geocoder and ends in FAILURE_RESULT.
            List<Address> addresses = location == null ? null
                    : new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                // getMaxAddressLineIndex is -1 for an address with no lines, so nothing is added.
                // Lines are joined as "line0, line1".
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                    text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
            }
        } catch (Exception e) {
            // String.valueOf keeps a null message from reaching the logger. The result is still
            // sent below, as FAILURE_RESULT when no text was built.
            Logger.error("FetchAddressIntentService", String.valueOf(e.getMessage()));
        }
        Bundle bundle = new Bundle();
        bundle.putString(Constants.RESULT_DATA_KEY, text.toString());
        // Only non-empty text counts as success. The bundle is sent either way, with "" on
        // failure.
        receiver.send(text.length() > 0 ? Constants.SUCCESS_RESULT : Constants.FAILURE_RESULT, bundle);
    }
}
