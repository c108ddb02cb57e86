/*
 * Runs the background price-watch pass for JobScheduler, merging every job that starts during a
 * pass into one shared flight served by a single worker thread. The worker snapshots account,
 * session, storefront country and currency, then pulls a batch of watched items and fetches their
 * price summaries. It records each summary, posts target, new-low or drop notifications, and then
 * runs collection alerts. Before each write or notification it rechecks that the job is still
 * wanted and those settings are unchanged, and returns if not. The finally block always closes the
 * batch and reports jobFinished for every joined job, unless the flight was already detached.
 */
package com.talnotia.skazkanexus.prices;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.net.ProductDataClient;
import com.talnotia.skazkanexus.service.SessionNotification;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.store.CollectionAlerts;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PriceWatchJobService extends JobService {
    /**
     * Members are keyed by job id, so the periodic and immediate jobs share one flight, and a
     * repeat start of the same id replaces its entry.
     */
    private final PriceWatchJobs<JobParameters> jobs =
            new PriceWatchJobs<>(JobParameters::getJobId);

    @Override
    public boolean onStartJob(JobParameters parameters) {
        final PriceWatchJobs.Flight<JobParameters> flight = jobs.join(parameters);
        // Only the first job to join a flight launches the worker; later joiners ride on it and
        // are finished together with it.
        if (flight.takeLaunch()) {
            flight.worker = new Thread(() -> runWatch(flight), "nexus-price-watch-job");
            flight.worker.start();
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // A thread comes back only when this was the flight's last member; while another job is
        // still joined, the worker keeps running for it.
        final Thread worker = jobs.leave(parameters);
        if (worker != null) worker.interrupt();
        // Asks for a reschedule only while an account id is set.
        return !AccountContext.id(this).isBlank();
    }

    @Override
    public void onDestroy() {
        jobs.cancelAll();
        super.onDestroy();
    }

    private boolean current(PriceWatchJobs.Flight<JobParameters> flight, SteamSessionStore store,
                            SteamSessionStore.Snapshot session, String account, String region,
                            String currency) {
        // A stop, an interrupt or any change of account, session, country or currency since the
        // snapshot makes the pass stale, so nothing is written under settings that no longer hold.
        return !flight.stopped && !Thread.currentThread().isInterrupted() && !account.isBlank()
                && account.equals(AccountContext.id(this))
                && AccountContext.current(store, session)
                && region.equals(SteamRegionPreferences.resolvedCountry(this))
                && currency.equals(SteamRegionPreferences.currency(this));
    }

    private void runWatch(PriceWatchJobs.Flight<JobParameters> flight) {
        boolean reschedule = false;
        List<Integer> batch = Collections.emptyList();
        int refreshed = 0;
        String account = "";
        String region = "";
        PriceWatchStore watches = new PriceWatchStore(this);
        ProductDataClient client = new ProductDataClient(this, 60_000L);
        PriceHistoryClient history = new PriceHistoryClient(client);
        // Lets leave and cancelAll abort the client's in-flight network work, not only flag the
        // flight.
        flight.cancel = client::cancel;
        try {
            SteamSessionStore sessions = new SteamSessionStore(this);
            SteamSessionStore.Snapshot session = sessions.snapshot();
            account = AccountContext.id(this);
            region = SteamRegionPreferences.resolvedCountry(this);
            final String currency = SteamRegionPreferences.currency(this);
            if (!current(flight, sessions, session, account, region, currency)) return;
            batch = watches.refreshBatch(60);
            if (!batch.isEmpty()) {
                final Map<Integer, PriceHistoryClient.PriceData> summaries =
                        history.summaries(batch, region);
                final SessionNotification notifications = new SessionNotification(this);
                for (final int id : batch) {
                    if (!current(flight, sessions, session, account, region, currency)) return;
                    final PriceHistoryClient.PriceData data = summaries.get(id);
                    // Missing or foreign-currency summaries end the batch and ask for a retry.
                    if (data == null) {
                        reschedule = true;
                        break;
                    }
                    // A blank currency preference accepts any currency; otherwise a summary priced
                    // in another currency is handled like a missing one.
                    if (!currency.isBlank() && !currency.equals(data.currency)) {
                        reschedule = true;
                        break;
                    }
                    final String name = watches.name(id);
                    if (data.current == null) {
                        refreshed++;
                        continue;
                    }
                    // The alert kind is derived before recordSummary writes this summary; an empty
                    // or unrecognised kind reaches the default case and posts nothing.
                    final String alert = watches.notification(data.current, account,
                            watches.target(id), watches.targetCurrency(id), data.historicalLow,
                            "fresh".equals(data.currentFreshness()));
                    if (!current(flight, sessions, session, account, region, currency)) return;
                    watches.recordSummary(data, name);
                    if (!current(flight, sessions, session, account, region, currency)) return;
                    final String price = PriceSnapshot.formatAmount(data.current.finalPrice,
                            data.current.currency, LanguagePreferences.locale(this));
                    switch (alert) {
                        case "target":
                            notifications.priceTargetReached(id, name, price,
                                    data.current.discountPercent);
                            break;
                        case "low":
                            notifications.priceNewLow(id, name, price,
                                    data.current.discountPercent);
                            break;
                        case "drop":
                            notifications.priceDrop(id, name, price,
                                    data.current.discountPercent);
                            break;
                        default:
                            break;
                    }
                    // Because the loop stops at the first break or return, refreshed equals the
                    // number of leading batch items that were fully handled.
                    refreshed++;
                }
            }
            if (!current(flight, sessions, session, account, region, currency)) return;
            try {
                CollectionAlerts.run(this, client);
            } catch (Exception ignored) {
                // A collection-alert failure only requests a retry; the price results above are
                // still completed.
                reschedule = true;
            }
        } catch (Exception ignored) {
            // A failure after a stop is not retried, since the stop already came through leave or
            // cancelAll.
            reschedule = !flight.stopped;
        } finally {
            // Runs on every exit path; account and region stay empty if the snapshot step threw.
            watches.completeRefreshBatch(account, region, batch, refreshed);
            history.close();
            // finish returns nothing for a flight that leave or cancelAll already detached, so
            // jobFinished is not called for jobs the system has stopped.
            for (JobParameters parameters : jobs.finish(flight)) {
                jobFinished(parameters, reschedule);
            }
        }
    }
}
