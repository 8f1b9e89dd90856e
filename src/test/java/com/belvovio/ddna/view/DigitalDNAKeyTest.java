/*
 * Exercises the key's action screen and its settings screens on Robolectric's shadow Bluetooth
 * adapter. Before each test the key's profile is saved, the Bluetooth and location permissions are
 * granted, and a remote device with the key's address and name is set up. bond() adds that device
 * to the bonded set only in tests that need the key present. A click starts an intent, which
 * child() takes to set up the next screen. Touch and switch helpers drive list rows, and
 * Token.await idles the main looper until background work shows its result.
 */
package com.belvovio.ddna.view;

import static com.belvovio.ddna.testsupport.Token.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.belvovio.ble.DigitalDNAKey;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.DeviceConfiguration;
import com.belvovio.ddna.model.EnergyProfile;
import com.belvovio.ddna.view.map.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/** Find-me with and without the bonded key, locate, the key's settings screens. */
@RunWith(RobolectricTestRunner.class)
public class DigitalDNAKeyTest {

    /**
     * Shared by the saved profile and the remote device, so both name the same key.
     */
    private static final String ADDRESS = "00:11:22:33:44:66";
    private DDNAKeyBit4idProfile profile;
    private BluetoothDevice key;

    @Before
    public void keyProfile() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        profile = new DDNAKeyBit4idProfile("DigitalDNA-0001", ADDRESS);
        PrefUtils.saveProfile(profile);
        // Starts on, so the first switch click in changesEachSettingOfTheKey must turn it off.
        PrefUtils.setToggleStatusFindMeYourSmartphone(true);
        key = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(key).setName("DigitalDNA-0001");
    }

    private void bond() {
        // Only tests that call this make the key bonded; findMeWithoutTheKeyTimesOut relies on it
        // being absent.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(key));
    }

    private ProfileActionsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActionsActivity.class)
                .putExtra("SELECTED_PROFILE", profile);
        return Robolectric.buildActivity(ProfileActionsActivity.class, intent).setup().get();
    }

    private static <T extends Activity> T child(Activity parent, Class<T> screen) {
        // Consumes the started intent, so every call needs a new start.
        Intent intent = shadowOf(parent).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static View row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // Builds a fresh row from the adapter with no recycled view, so it isn't the row on
        // screen; clickShownSwitch is used where the shown row matters.
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks a row's switch as the screen lays it out: it has a size, and its two states draw differently. */
    private static void clickShownSwitch(Activity screen, int listId, int position) {
        // A second of main-looper time lets the list lay out and attach its rows before the shown
        // row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getChildAt indexes the visible children, so this position is the on-screen row, which
        // matches the adapter position while the list is at its top.
        SwitchCompat toggle = ((ListView) screen.findViewById(listId)).getChildAt(position).findViewById(R.id.cellSwitch);
        // A zero size would mean the switch was never laid out.
        assertTrue(toggle.getWidth() > 0 && toggle.getHeight() > 0);
        Drawable before = toggle.getThumbDrawable().getCurrent();
        toggle.performClick();
        // The thumb's current drawable must change, so the click has to reach the switch's own
        // checked state, not only a listener.
        assertNotSame(before, toggle.getThumbDrawable().getCurrent());
    }

    /** A finger on the row: a tap (down, up), or a scroll that starts on it (down, move, then the list's cancel). */
    private static void touch(View view, int... actions) {
        for (int action : actions)
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    private static final int[] TAP = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
    /**
     * A scroll ends in ACTION_CANCEL, which a list sends to a row once it takes the gesture over;
     * the row must not then act as tapped.
     */
    private static final int[] SCROLL = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL};

    private static int color(ImageView image) {
        // The find-me icon's fill colour marks its state, so its drawable must be a
        // GradientDrawable.
        return ((GradientDrawable) image.getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void findMeRingsTheBondedKey() throws Exception {
        bond();
        // The ring count is read before the press, so the test checks for exactly one more ring.
        int rings = DigitalDNAKey.connect(ADDRESS).getRings();
        ProfileActionsActivity activity = open();
        ImageView image = activity.findViewById(R.id.findMeImage);
        activity.findViewById(R.id.findMe).performClick();
        // A ScaleAnimation on the icon marks the found state.
        await(() -> image.getAnimation() instanceof ScaleAnimation);
        assertEquals(activity.getColor(R.color.colorFindMeFound), color(image));
        assertEquals(rings + 1, DigitalDNAKey.connect(ADDRESS).getRings());
    }

    @Test
    public void findMeWithoutTheKeyTimesOut() throws Exception {
        ProfileActionsActivity activity = open();
        ImageView image = activity.findViewById(R.id.findMeImage);
        activity.findViewById(R.id.findMe).performClick();
        // While searching, the icon spins with a RotateAnimation. With no bonded key the search
        // ends with the animation cleared and the idle colour set.
        assertTrue(image.getAnimation() instanceof RotateAnimation);
        await(() -> image.getAnimation() == null);
        assertEquals(activity.getColor(R.color.colorFindMeIdle), color(image));
    }

    @Test
    public void locatesTheKeyWhereItWasLastSeen() throws Exception {
        ProfileActionsActivity activity = open();
        activity.findViewById(R.id.locateDevice).performClick();
        // With no stored position, locating shows an alert instead of opening the map.
        assertEquals(activity.getString(R.string.no_last_position_available_message),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-0.180653);
        here.setLongitude(-78.467838);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given a last known location for the scanner to read.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // A started scanner receives the key's disconnect broadcast below; the wait that follows
        // needs a stored last location.
        Robolectric.buildService(BluetoothScanner.class).create().get().startService();
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, key));
        await(() -> PrefUtils.getLastLocation() != null);

        activity.findViewById(R.id.locateDevice).performClick();
        String text = ((TextView) child(activity, MapActivity.class).findViewById(R.id.detailsText)).getText().toString();
        // The map's details must show both coordinates as given; the text itself is the failure
        // message.
        assertTrue(text, text.contains("-0.180653") && text.contains("-78.467838"));
    }

    @Test
    public void changesEachSettingOfTheKey() throws Exception {
        bond();
        ProfileActionsActivity activity = open();
        activity.findViewById(R.id.ConfigureDevice).performClick();
        DeviceConfigurationActivity settings = child(activity, DeviceConfigurationActivity.class);
        // Kept as first drawn, before any interval exists, so it can be passed back as a recycled
        // view at the end.
        View intervalsRow = row(settings, R.id.settingsList, 0);

        clickShownSwitch(settings, R.id.settingsList2, 0);
        assertFalse(PrefUtils.getToggleStatusFindMeYourSmartphone());

        row(settings, R.id.settingsList, 2).performClick();
        AudioOptionsActivity audio = child(settings, AudioOptionsActivity.class);
        clickShownSwitch(audio, R.id.settingsList, 0);
        // Read back from the stored configuration, not from the screen.
        assertFalse(BluetoothServiceManager.getInstance().readConfiguration().getAudioOptions().isTurnOnEnabled());

        row(settings, R.id.settingsList, 1).performClick();
        EnergyProfileActivity energy = child(settings, EnergyProfileActivity.class);
        // A tap on the first energy row opens the type dialog; the CUSTOM ordinal serves as the
        // item index, so the dialog must list types in enum order.
        touch(row(energy, R.id.settingsList, 0), TAP);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(EnergyProfile.Type.CUSTOM.ordinal());
        // One press of the step-up control on the custom row; the stored minutes must then be 481.
        row(energy, R.id.settingsList2, 0).findViewById(R.id.cellStepperUp).performClick();
        EnergyProfile energyProfile = BluetoothServiceManager.getInstance().readConfiguration().getEnergyProfile();
        assertEquals(EnergyProfile.Type.CUSTOM, energyProfile.getType());
        assertEquals(481, energyProfile.getMinutes());

        row(settings, R.id.settingsList, 0).performClick();
        // peek leaves the intent queued for child() and keeps it, so the configuration can be
        // answered to it later.
        Intent intervalsRequest = shadowOf(settings).peekNextStartedActivity();
        PowerOnSchedulingListActivity intervals = child(settings, PowerOnSchedulingListActivity.class);
        intervals.findViewById(R.id.settingsButton).performClick();
        Intent add = shadowOf(intervals).peekNextStartedActivity();
        PowerOnSchedulingActivity interval = child(intervals, PowerOnSchedulingActivity.class);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A scroll over the start-time row must not open the time picker, so the count of shown
        // dialogs stays the same.
        touch(row(interval, R.id.settingsList, 0), SCROLL);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        touch(row(interval, R.id.settingsList, 0), TAP);
        // A tap opens exactly one new dialog, the TimePickerDialog.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The interval screen's result intent is delivered to the list screen by hand.
        shadowOf(intervals).receiveResult(add, Activity.RESULT_OK, shadowOf(interval).getResultIntent());
        DeviceConfiguration stored = BluetoothServiceManager.getInstance().readConfiguration();
        assertEquals(1, stored.getDeviceAlarms().size());
        // 7:30 was picked for the start; the end time was never touched.
        assertEquals("07:30 - 18:00", stored.getDeviceAlarms().get(0).getStartTime() + " - " + stored.getDeviceAlarms().get(0).getEndTime());

        touch(row(intervals, R.id.settingsList, 0), SCROLL);
        // Scrolling over the stored interval opens nothing, while a tap opens its editor once and
        // queues no other screen.
        assertEquals(null, shadowOf(intervals).peekNextStartedActivity());
        touch(row(intervals, R.id.settingsList, 0), TAP);
        child(intervals, PowerOnSchedulingActivity.class);
        assertEquals(null, shadowOf(intervals).peekNextStartedActivity());

        // the row drawn before any interval, drawn again for the new one
        shadowOf(settings).receiveResult(intervalsRequest, Activity.RESULT_OK, new Intent().putExtra(Constants.DEVICE_CONFIGURATION_PARAM, stored));
        ListView list = settings.findViewById(R.id.settingsList);
        // Passing the first-drawn row as convertView checks that the adapter updates a recycled
        // row: its detail view becomes visible once an interval exists.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, intervalsRow, list).findViewById(R.id.cellDetail).getVisibility());
    }
}
