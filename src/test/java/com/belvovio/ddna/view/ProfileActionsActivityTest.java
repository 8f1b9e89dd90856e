/*
 * Robolectric tests for ProfileActionsActivity, each opened on a RemoteProfile that is also stored
 * through PrefUtils, with the local server from StandInServer.start() running. Rows are driven by
 * clicking the view that holds their icon. Results are read back in three ways: from the stored
 * profiles, from the screens the activity starts (built with Robolectric and inspected in turn),
 * and from the "MESSAGE" extra of its message screen.
 */
package com.belvovio.ddna.view;

import static com.belvovio.ddna.testsupport.Token.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.graphicsignature.CreatePDFGraphicSignatureActivity;
import com.belvovio.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** A stored profile's certificates, reload, details, graphic signature, removal. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActionsActivityTest {

    /**
     * The profile handed to the activity in the "SELECTED_PROFILE" extra; it is saved before the
     * activity starts.
     */
    private RemoteProfile profile;
    private ProfileActionsActivity activity;

    /**
     * Runs before each test, so every test gets a fresh activity on the same stored profile.
     */
    @Before
    public void open() throws Exception {
        StandInServer.start();
        profile = new RemoteProfile("mario.rossi", "cloud-secret");
        // Saving first means that the changes the activity persists, and the removal, can be
        // checked through PrefUtils.loadProfiles() and hasProfiles().
        PrefUtils.saveProfile(profile);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActionsActivity.class)
                .putExtra("SELECTED_PROFILE", profile);
        activity = Robolectric.buildActivity(ProfileActionsActivity.class, intent).setup().get();
    }

    /**
     * Clicks the icon's parent, the row that holds it, rather than the icon itself, so the test
     * goes through the row's own click handling.
     */
    static void clickRowOf(Activity activity, int iconId) {
        ((View) activity.findViewById(iconId).getParent()).performClick();
    }

    /** The list as laid out on the screen: as tall as its rows, with no blank gap under them. */
    private static void assertAsTallAsItsRows(ListView list) {
        // Idling the main looper for a second lets posted layout passes run before the list's
        // children and heights are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Every adapter row must be laid out as a child; fewer children would mean some rows fall
        // outside the list's height.
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
        // Expected height is the row heights plus one divider between each pair: 3 rows of 50 with
        // divider 2 give 2*2 + 150 = 154, and a single row gives just its own height.
        int rows = list.getDividerHeight() * (list.getChildCount() - 1);
        for (int i = 0; i < list.getChildCount(); i++) rows += list.getChildAt(i).getHeight();
        assertEquals(rows, list.getHeight());
    }

    @Test
    public void reloadsCertificatesAndShowsOnesDetails() throws Exception {
        // With no certificates loaded yet, the empty label shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noCertificateLabel).getVisibility());
        clickRowOf(activity, R.id.refreshCertImage);
        View layout = activity.findViewById(R.id.certificate_list_layout);
        // The reload completes asynchronously, so the test polls until the certificate layout
        // becomes visible.
        await(() -> layout.getVisibility() == View.VISIBLE);
        ListView list = activity.findViewById(R.id.certificatesList);
        assertEquals(1, list.getAdapter().getCount());
        assertAsTallAsItsRows(list);
        // The reloaded certificate is persisted into the stored profile, not only shown.
        assertEquals(1, PrefUtils.loadProfiles().get(0).getCertificates().size());
        // A second activity opened on the stored profile checks the same height rule when the list
        // is filled at creation rather than after a reload.
        Intent again = new Intent(activity, ProfileActionsActivity.class).putExtra("SELECTED_PROFILE", PrefUtils.loadProfiles().get(0));
        assertAsTallAsItsRows(Robolectric.buildActivity(ProfileActionsActivity.class, again).setup().get().findViewById(R.id.certificatesList));

        // Clicking the first row starts the details screen, which is then built from that started
        // intent.
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        ShowDetailsActivity screen = Robolectric.buildActivity(ShowDetailsActivity.class, details).setup().get();
        String text = ((TextView) screen.findViewById(R.id.detailsText)).getText().toString();
        // The details text must carry the certificate subject's CN and its non-repudiation key
        // usage.
        assertTrue(text, text.contains("CN=mario.rossi") && text.contains("Non repudiation"));
    }

    @Test
    public void editsTheGraphicSignatureAndKeepsIt() {
        // The graphic-signature row starts CreatePDFGraphicSignatureActivity; its intent is reused
        // to build that screen.
        clickRowOf(activity, R.id.graphicSignImage);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        CreatePDFGraphicSignatureActivity screen = Robolectric.buildActivity(CreatePDFGraphicSignatureActivity.class, edit).setup().get();
        ((CompoundButton) screen.findViewById(R.id.graphicSignDate)).setChecked(false);
        screen.findViewById(R.id.graphicSignSave).performClick();

        // Saving with the date switch off is persisted into the stored profile.
        assertFalse(PrefUtils.loadProfiles().get(0).getGraphicSignatureConfig().getGraphicSignatureShowDate());
        Intent result = shadowOf(screen).getResultIntent();
        // The result intent also carries the updated profile under "profile".
        assertFalse(((Profile) result.getSerializableExtra("profile")).getGraphicSignatureConfig().getGraphicSignatureShowDate());
        // Hands that result back to ProfileActionsActivity; the test passes as long as handling it
        // throws nothing.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, result);
    }

    @Test
    public void removesTheProfileAndAsksToConfigureAgain() {
        // Removal asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        activity.findViewById(R.id.removeIdentity).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted after confirmation before the stored state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PrefUtils.hasProfiles());
        assertTrue(PrefUtils.getShouldConfigure());
        // After removal the activity finishes, flags that configuration is needed and starts a
        // screen whose "MESSAGE" is profile_deleted.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.profile_deleted),
                shadowOf(activity).getNextStartedActivity().getStringExtra("MESSAGE"));
    }
}
