package com.belvovio.ddna.controller.service;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.belvovio.ddna.controller.networking.CustomHttpClient;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.view.newhome.network.api.DownloadSitesApiService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Response;

/**
 * Daily job that downloads the list of sites shown on the home page, one list per country the app
 * supports, and keeps it for {@link ConfigurationManager#getLinks}.
 */
public class SitesListService extends JobService {

    private static final int JOB_ID = 4301;
    private static final String PREFERENCES = "dynamic_sites";

    public static void schedule(Context context) {
        scheduleDaily(context, JOB_ID, SitesListService.class);
    }

    /** Schedules a daily job needing the network, unless it is already pending (which would reset its period). */
    static void scheduleDaily(Context context, int jobId, Class<? extends JobService> service) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling again with a pending id would replace that job and restart its daily period.
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            if (pending.getId() == jobId) {
                return;
            }
        }
        scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, service))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(AlarmManager.INTERVAL_DAY)
                .build());
    }

    /**
     * The downloaded sites of a country in the form getLinks gives them (the start of the home
     * page's JSON, {"sites":[ and the entries, left open for the bookmarks); "" when the list is
     * empty, null when none was downloaded.
     */
    public static String getSites(Context context, String country) {
        String sites = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(country, null);
        if (sites == null) {
            return null;
        }
        // Drops the array's closing "]" so bookmarks can be appended. For example, the stored
        // [{"u":1}] becomes {"sites":[{"u":1}.
        return sites.equals("[]") ? "" : "{\"sites\":" + sites.substring(0, sites.length() - 1);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Asks for a retry, with the system's backoff, when the download failed.
                jobFinished(params, !download());
            }
        }).start();
        // The work goes on in the thread, so the job stays held until jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // If the system stops the job, for example because the network is lost, it is rescheduled.
        return true;
    }

    private boolean download() {
        try {
            DownloadSitesApiService api = CustomHttpClient.INSTANCE.getDownloadSitesApiService(this);
            // Nothing is applied until every country succeeded, so one failure keeps all earlier
            // lists as they were.
            SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
            for (ConfigurationManager.COUNTRY country : ConfigurationManager.getCountries(this)) {
                Response<JsonObject> response = api.getSites(country.name()).execute();
                // The body is null for an error response. A body without "sites" also counts as a
                // failure.
                JsonArray sites = response.body() == null ? null : response.body().getAsJsonArray("sites");
                if (sites == null) {
                    Logger.debug("#### sites list not downloaded: " + response.code());
                    return false;
                }
                editor.putString(country.name(), sites.toString());
            }
            editor.apply();
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }
}
