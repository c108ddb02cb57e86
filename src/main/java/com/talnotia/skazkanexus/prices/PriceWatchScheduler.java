/*
 * Keeps JobScheduler in line with whether there is price-watch work. sync cancels both the
 * periodic and the immediate job when no account is set, or when nothing is watched and no
 * collection alerts are wanted; otherwise it schedules the periodic job. triggerNow queues a
 * one-off run soon. Both jobs target PriceWatchJobService, which merges them into one flight when
 * they overlap. requestNotificationPermission asks for the notification permission only when it is
 * not yet granted.
 */
package com.talnotia.skazkanexus.prices;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.store.CollectionAlerts;

import java.util.concurrent.TimeUnit;

/** Requests one 30-minute periodic price-watch job and exposes an immediate JobScheduler trigger. */
public final class PriceWatchScheduler {
    static final int PERIODIC_JOB_ID = 5458737;
    static final int IMMEDIATE_JOB_ID = 5458738;
    private static final long PERIOD_MS = TimeUnit.MINUTES.toMillis(30);

    private PriceWatchScheduler() {
    }

    public static void requestNotificationPermission(Activity activity) {
        if (activity == null
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        activity.requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                821
        );
    }

    public static void sync(Context context) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        final JobScheduler scheduler =
                appContext.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        final boolean work = !AccountContext.id(appContext).isBlank()
                && (!new PriceWatchStore(appContext).watched().isEmpty()
                || CollectionAlerts.wanted(appContext));
        if (!work) {
            scheduler.cancel(PERIODIC_JOB_ID);
            scheduler.cancel(IMMEDIATE_JOB_ID);
            return;
        }
        // Scheduling with an existing id replaces that job, so repeated sync calls keep one
        // periodic job; it survives reboots, and a failed run retries with a backoff that starts
        // at 5 minutes and grows exponentially.
        final JobInfo periodic = new JobInfo.Builder(
                PERIODIC_JOB_ID,
                new ComponentName(appContext, PriceWatchJobService.class)
        )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(PERIOD_MS)
                .setBackoffCriteria(TimeUnit.MINUTES.toMillis(5),
                        JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        scheduler.schedule(periodic);
    }

    public static void triggerNow(Context context) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        // Unlike sync this does not check the account; the service itself returns early when no
        // account is set.
        if (new PriceWatchStore(appContext).watched().isEmpty()
                && !CollectionAlerts.wanted(appContext)) return;
        final JobScheduler scheduler =
                appContext.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        final JobInfo immediate = new JobInfo.Builder(
                IMMEDIATE_JOB_ID,
                new ComponentName(appContext, PriceWatchJobService.class)
        )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1_000)
                .setOverrideDeadline(TimeUnit.SECONDS.toMillis(30))
                .build();
        scheduler.schedule(immediate);
    }
}
