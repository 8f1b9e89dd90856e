/*
 * Tests ProfileTypeSelection for its two ways of adding a profile. One is a device profile from a
 * Bluetooth reader found by the scan; the other is a remote account from a name and a password.
 * Service starts are not run automatically here, so runStartedServices passes each queued
 * BluetoothScanner start to the application's scanner. findReader sends the broadcast a discovery
 * would send. Each test starts with the local server up and no stored profiles.
 */
package com.belvovio.ddna.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.testsupport.TestBit4Application;
import com.belvovio.ddna.testsupport.Token;
import com.belvovio.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;

/** Adding a token reader and a cloud account, as HomeActivity's no-profile dialog starts it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTypeSelectionTest {

    /**
     * The test application, which also holds the scanner that runStartedServices drives.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Clearing profiles lets the tests rely on list positions 0 and 1 and on an empty list
        // after a refusal.
        PrefUtils.removeAllProfiles();
    }

    /**
     * Opens the add-remote-account screen, fills the name and password, presses add and returns
     * the screen so its outcome can be checked.
     */
    private ProfileTypeSelection remote(String name, String password) {
        ProfileTypeSelection screen = Robolectric.buildActivity(ProfileTypeSelection.class,
                ProfileTypeSelection.newIntentAddRemoteAccount(app)).setup().get();
        ((EditText) screen.findViewById(R.id.remoteName)).setText(name);
        ((EditText) screen.findViewById(R.id.remotePassword)).setText(password);
        screen.findViewById(R.id.buttonAddRemote).performClick();
        return screen;
    }

    /** The scan finds the token's reader. */
    private void findReader() throws InterruptedException {
        // This address is later expected as the DeviceProfile's address.
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The reader is named Token.READER, the name later checked both in the discovered list and
        // in the saved device name.
        shadowOf(reader).setName(Token.READER);
        // The ACTION_FOUND broadcast with the device extra is what the screen's discovery path
        // receives.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        Token.await(() -> true);
    }

    /** Hands the services the app started to the scanner, as Android does. */
    private void runStartedServices() {
        // The scanner instance the test application exposes; service starts are delivered to it
        // directly.
        BluetoothScanner scanner = ((TestBit4Application) app).scanner;
        // getNextStartedService removes each start it returns, so repeated calls deliver only new
        // starts, and starts of other services are dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            if (started.getComponent().getClassName().equals(BluetoothScanner.class.getName()))
                scanner.onStartCommand(started, 0, 0);
    }

    @Test
    public void boundScannerListsTheReaderAndStopsAtOnceWhenTheScreenCloses() throws Exception {
        // The permission and the enabled adapter are set before the screen is built, so its
        // start-up can begin scanning.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<ProfileTypeSelection> controller = Robolectric.buildActivity(ProfileTypeSelection.class,
                ProfileTypeSelection.newIntentForFirstConfiguration(app, false)).setup();
        // setup() queued the scanner's start; delivering it is what begins discovery.
        runStartedServices();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        findReader();
        // The reader reaches the screen through its connection to the scanner.
        assertEquals(Token.READER, controller.get().getDiscoveredDevices().get(0).getName());

        long start = System.currentTimeMillis();
        // Destroying the screen must return within a second rather than wait on the scanner.
        controller.destroy();
        assertTrue(System.currentTimeMillis() - start < 1000);
        // Any start queued during destroy is delivered before checking that discovery has stopped.
        runStartedServices();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void aQueryOnTheUiThreadBeforeTheConnectionDoesNotWait() {
        // Only create() runs, so the screen has not reached the scanner when it is queried.
        ProfileTypeSelection screen = Robolectric.buildActivity(ProfileTypeSelection.class,
                ProfileTypeSelection.newIntentForFirstConfiguration(app, false)).create().get();
        long start = System.currentTimeMillis();
        // Before that connection exists, the query returns an empty list at once instead of
        // blocking the UI thread.
        assertTrue(screen.getDiscoveredDevices().isEmpty());
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void tokenReaderAndCloudAccountAreAddedWithTheirCertificates() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ProfileTypeSelection screen = Robolectric.buildActivity(ProfileTypeSelection.class,
                ProfileTypeSelection.newIntentForFirstConfiguration(app, false)).setup().get();
        // The device button leads to the reader scan.
        screen.findViewById(R.id.buttonDevice).performClick();
        findReader();
        RecyclerView list = screen.findViewById(R.id.devicesList);
        // A RecyclerView has no child rows until it is measured and laid out; 800 by 800 leaves
        // room for the reader's row.
        list.measure(0, 0);
        list.layout(0, 0, 800, 800);
        list.getChildAt(0).performClick();
        // Adding the profile finishes asynchronously, so the test polls the stored profiles.
        Token.await(() -> !PrefUtils.loadProfiles().isEmpty());

        DeviceProfile token = (DeviceProfile) PrefUtils.loadProfiles().get(0);
        // The device profile keeps the Bluetooth address of the reader that was clicked.
        assertEquals("00:11:22:33:44:55", token.getAddress());
        // Its signing certificate was read from the token during the add.
        assertEquals("Mario Rossi", token.getSignCertificate().getSubjectName());
        assertEquals(Token.READER, PreferencesManager.getDeviceName(app));
        assertTrue(screen.isFinishing());

        // A second add, this time of a remote account, is appended after the device profile, hence
        // index 1 below.
        screen = remote("lucia.otp", "cloud-secret");
        Token.await(() -> PrefUtils.loadProfiles().size() == 2);
        RemoteProfile cloud = (RemoteProfile) PrefUtils.loadProfiles().get(1);
        assertEquals("lucia.otp", cloud.getSignCertificate().getSubjectName());
        // This account has OTP enabled, and the stored profile must reflect that.
        assertTrue(cloud.isOtpEnabled());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongCloudPasswordIsRefused() throws Exception {
        ProfileTypeSelection screen = remote("mario.rossi", "wrong");
        // A refused login ends in a message screen.
        Token.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.invalid_credentials), shadowOf(screen).getNextStartedActivity().getStringExtra("MESSAGE"));
        List<Profile> profiles = PrefUtils.loadProfiles();
        // Nothing is stored when the credentials are refused.
        assertTrue(profiles.isEmpty());
    }
}
