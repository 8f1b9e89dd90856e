package com.belvovio.ddna.view.map;

import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.view.TaskActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Where the DigitalDNA key was last seen: the phone's position when the key disconnected, shown
 * as its coordinates and time.
 */
public class MapActivity extends TaskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_details);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);
        setupHeaderTitle(R.string.last_position);
        // A last location must be stored before this screen opens; it is used without a null
        // check.
        Location location = PrefUtils.getLastLocation();
        ((TextView) findViewById(R.id.detailsText)).setText(getString(R.string.last_position_value,
                location.getLatitude(), location.getLongitude(), DateFormat.getDateTimeInstance().format(new Date(location.getTime()))));
    }
}
