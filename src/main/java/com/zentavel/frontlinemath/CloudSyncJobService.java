package com.zentavel.frontlinemath;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Periodic cloud-sync worker.
 *
 * Scheduled every 12 hours via JobScheduler, requiring a network connection.
 * Only syncs when:
 *   1. The session is online (AgsApiClient.isOnlineSession)
 *   2. A dirty snapshot exists (AgsApiClient.isCloudDirty)
 * Otherwise it does nothing.
 *
 * A failed sync leaves the local save intact and asks the scheduler to retry.
 */
public class CloudSyncJobService extends JobService {

    /**
     * schedulePeriodic finds an existing job by this id, so it must not be reused by another job
     * in the app.
     */
    private static final int  JOB_ID     = 3003;
    private static final long PERIOD_MS  = 12 * 60 * 60 * 1000L; // 12 hours

    /** Registers the periodic 12-hour sync unless it is already pending. */
    public static void schedulePeriodic(Context ctx) {
        // Any failure here leaves sync unscheduled, with no error reported.
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Returning early keeps the pending job's timing; scheduling the same id again would
            // replace it.
            for (JobInfo pending : js.getAllPendingJobs()) {
                if (pending.getId() == JOB_ID) return; // already scheduled
            }
            ComponentName cn = new ComponentName(ctx, CloudSyncJobService.class);
            JobInfo job = new JobInfo.Builder(JOB_ID, cn)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(PERIOD_MS)
                    .setPersisted(false)
                    .build();
            js.schedule(job);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        SharedPreferences prefs = getSharedPreferences("ags_frontline_math_v1", MODE_PRIVATE);
        AgsApiClient client = new AgsApiClient(prefs);

        if (!client.isOnlineSession() || !client.isCloudDirty()) {
            return false; // nothing to do
        }

        // A missing or empty snapshot ends the job without syncing.
        String snapshotStr = prefs.getString("ags_pending_snapshot", "");
        if (snapshotStr.isEmpty()) return false;

        try {
            JSONObject progress = new JSONObject(snapshotStr);
            client.syncGameProgress("frontline-math", progress, new AgsApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject response) {
                    jobFinished(params, false);
                }
                @Override public void onError(String message) {
                    jobFinished(params, true); // ask the scheduler to retry
                }
            });
            // True tells the system work goes on asynchronously; each callback must call
            // jobFinished.
            return true;
        } catch (Throwable e) {
            // Unparsable snapshot: the job ends with no retry, and the stored snapshot stays.
            return false;
        }
    }

    /**
     * Asks the system to reschedule if stopped before a callback finishes.
     */
    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
