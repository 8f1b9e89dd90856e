/*
 * A fragment that inflates the bottom bar and wires each of its four buttons to a screen. Home
 * goes through the hosting TaskActivity's own home handling when there is one; otherwise it opens
 * the home screen directly. The profile button reads the stored profiles on each tap, so it
 * follows profile changes without the bar being rebuilt.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampActivity;

import java.util.List;

/**
 * The bottom bar of the task screens: home, the current profile's actions (or adding a profile
 * when there is none), the history and the timestamp providers.
 */
public class CustomBottomNavigationBar extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View bar = inflater.inflate(R.layout.bottom_navigation_bar, container, false);
        bar.findViewById(R.id.navHome).setOnClickListener(this::goHome);
        bar.findViewById(R.id.navProfile).setOnClickListener(v -> openProfile());
        bar.findViewById(R.id.navHistory).setOnClickListener(v -> open(HistoryActivity.class));
        bar.findViewById(R.id.navTimestamps).setOnClickListener(v -> open(SettingsTimestampActivity.class));
        return bar;
    }

    private void goHome(View v) {
        Activity activity = getActivity();
        // Hosts that are not a TaskActivity have no goToHomeFromButton, so they get a plain start
        // of the home screen.
        if (activity instanceof TaskActivity) {
            ((TaskActivity) activity).goToHomeFromButton(v);
        } else {
            open(HomeActivity.class);
        }
    }

    private void openProfile() {
        Profile profile = PrefUtils.getCurrentProfile();
        List<Profile> profiles = PrefUtils.loadProfiles();
        // Falls back to the first stored profile when none is marked current. For example, with no
        // current profile and stored profiles [P1, P2], P1's actions open.
        if (profile == null && !profiles.isEmpty()) profile = profiles.get(0);
        if (profile == null) {
            // Reached only when there is no current profile and no stored one.
            startActivity(ProfileTypeSelection.newIntentForFirstConfiguration(getActivity(), false));
        } else {
            startActivity(new Intent(getActivity(), ProfileActionsActivity.class).putExtra(Constants.SELECTED_PROFILE, profile));
        }
    }

    private void open(Class<? extends Activity> screen) {
        startActivity(new Intent(getActivity(), screen));
    }
}
