package com.belvovio.ddna.controller.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.Profile;

import java.util.concurrent.TimeUnit;

/**
 * Daily job that reloads the certificates of every stored profile whose certificates were last
 * updated {@link Constants#DAYS_TO_AUTO_UPDATE_CERTIFICATES} days ago or more.
 */
public class UpdateCertificatesService extends JobService {

    private static final String PREFERENCES = "certificates_update";

    public static class Scheduler {

        /**
         * This id must differ from SitesListService's 4301, since scheduleDaily skips any id that
         * is already pending.
         */
        private static final int JOB_ID = 4302;

        public static void schedule(Context context) {
            SitesListService.scheduleDaily(context, JOB_ID, UpdateCertificatesService.class);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                jobFinished(params, !updateCertificates());
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /**
     * A profile seen for the first time counts as updated now: its certificates were read when it
     * was added. Returns false when a reload failed, so the job is tried again.
     */
    private boolean updateCertificates() {
        SharedPreferences updates = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long period = TimeUnit.DAYS.toMillis(Constants.DAYS_TO_AUTO_UPDATE_CERTIFICATES);
        boolean done = true;
        for (Profile profile : PrefUtils.loadProfiles()) {
            // Keyed by profile name. A missing key gives 0, meaning the profile has never been
            // seen.
            long last = updates.getLong(profile.getName(), 0);
            if (last != 0 && now - last < period) {
                continue;
            }
            try {
                if (last != 0) {
                    profile.reloadCertificates();
                    PrefUtils.saveProfile(profile);
                    Logger.debug("#### certificates updated: " + profile.getName());
                }
                // The time is written only after a successful reload and save. A failure leaves it
                // unchanged, so the next run tries that profile again.
                updates.edit().putLong(profile.getName(), now).apply();
            } catch (Exception e) {
                Logger.error(e);
                // One profile's failure does not stop the others from being checked.
                done = false;
            }
        }
        return done;
    }
}
