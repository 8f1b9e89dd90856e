/*
 * Robolectric tests that start StandInServer before each test, then run scheduled JobService
 * classes as the system would and check their effect on stored profiles and on the home page data.
 * runJob finds the pending job for a service, checks its daily interval, runs it and requires it
 * to finish without asking for a reschedule. Another test tracks when the widget receiver and the
 * BluetoothScanner service are dropped and taken up again as ShowMessageActivity screens are
 * destroyed and created. The site-list test reuses the helpers of HomeActivityTest.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;

import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.broadcasts.UpdatesBroadcastReceiver;
import com.belvovio.ddna.controller.service.SitesListService;
import com.belvovio.ddna.controller.service.UpdateCertificatesService;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.testsupport.Token;
import com.belvovio.ddna.view.ShowMessageActivity;
import com.belvovio.standin.StandInServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The scheduled background jobs (certificate update, dynamic site list), the widget receiver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the address it returns is not needed here.
        StandInServer.start();
    }

    /** Runs the app's pending daily job for this service as the system would. */
    private void runJob(Class<? extends JobService> service) throws Exception {
        // If no pending job matches, job stays null and the next line fails with
        // NullPointerException; if several match, the last one wins.
        JobInfo job = null;
        for (JobInfo pending : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (pending.getService().getClassName().equals(service.getName())) job = pending;
        }
        assertEquals(AlarmManager.INTERVAL_DAY, job.getIntervalMillis());
        JobService running = Robolectric.buildService(service).create().get();
        // The job is started with null parameters, so the service must not need them.
        running.onStartJob(null);
        // The condition given to Token.await is the shadow's job-finished flag.
        Token.await(() -> shadowOf(running).getIsJobFinished());
        assertFalse(shadowOf(running).getIsRescheduleNeeded());
    }

    @Test
    public void certificatesAreReloadedAfter90DaysOnly() throws Exception {
        PrefUtils.saveProfile(new RemoteProfile("mario.rossi", "cloud-secret"));
        PrefUtils.saveProfile(new RemoteProfile("lucia.otp", "cloud-secret"));
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 86_400_000L;
        // The "certificates_update" preferences hold each profile's last update time under its
        // name: the first profile was updated 91 days ago, past the 90-day limit, and the second
        // one day ago.
        app.getSharedPreferences("certificates_update", 0).edit()
                .putLong("mario.rossi", System.currentTimeMillis() - 91 * day)
                .putLong("lucia.otp", System.currentTimeMillis() - day).commit();
        UpdateCertificatesService.Scheduler.schedule(app);
        runJob(UpdateCertificatesService.class);
        for (Profile profile : PrefUtils.loadProfiles()) {
            // The profile name is the failure message; only the profile saved first may have
            // certificates after the job.
            assertEquals(profile.getName(), profile.getName().equals("mario.rossi"), !profile.getCertificates().isEmpty());
        }
    }

    @Test
    public void aScreenAfterTheLastOneTakesUpTheWidgetReceiverAndTheBluetoothServiceAgain() {
        PrefUtils.setToggleStatusFindMeYourSmartphone(false);
        Intent message = new Intent(app, ShowMessageActivity.class).putExtra("MESSAGE", "Done");
        ActivityController<ShowMessageActivity> first = Robolectric.buildActivity(ShowMessageActivity.class, message).setup();
        ActivityController<ShowMessageActivity> second = Robolectric.buildActivity(ShowMessageActivity.class, message).setup();
        // Destroying one of two open screens stops no service; only the last one does.
        first.destroy();
        assertNull(shadowOf(app).getNextStoppedService());
        second.destroy();
        assertEquals(BluetoothScanner.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(widgetReceiverRegistered());

        while (shadowOf(app).getNextStartedService() != null) ;
        Robolectric.buildActivity(ShowMessageActivity.class, message).setup();
        assertTrue(widgetReceiverRegistered());
        assertEquals(BluetoothScanner.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private boolean widgetReceiverRegistered() {
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(registered -> registered.getBroadcastReceiver() instanceof UpdatesBroadcastReceiver);
    }

    @Test
    public void theDownloadedSiteListShowsOnTheHomePage() throws Exception {
        // scheduled by Bit4Application.onCreate
        runJob(SitesListService.class);
        // Built after the job has run, so the page data reflects the downloaded list.
        HomeActivity home = HomeActivityTest.home(new Intent(app, HomeActivity.class));
        HomeActivityTest.pageLoaded(home);
        JSONArray sites = HomeActivityTest.pageData().getJSONArray("sites");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < sites.length(); i++) labels.add(sites.getJSONObject(i).getString("label"));
        // No bookmarks are saved here, so the list holds only the three downloaded sites in order.
        assertEquals(List.of("SRI", "Registro Civil", "IESS"), labels);
        assertEquals("https://www.iess.gob.ec", sites.getJSONObject(2).getString("url"));
    }
}
