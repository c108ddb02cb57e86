/*
 * Runs PriceWatchJobService the way the platform would. It takes the pending job that
 * PriceWatchScheduler.triggerNow queued, calls onStartJob with hand-built JobParameters, and waits
 * until the job reports that it has finished. The first test sets a target in the Prices details
 * dialog and runs one pass, which records the current price and posts nothing. It then lowers the
 * price in PricesPart, runs a second pass, and checks the target-reached notification and the home
 * screen's count. The second test checks PriceWatchStore's refresh rotation after the watch list
 * shrinks.
 */
package com.talnotia.skazkanexus.prices;

import static com.talnotia.skazkanexus.PricesActivityTest.pressInDetails;
import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnotia.skazkanexus.NexusHomeActivity;
import com.talnotia.skazkanexus.PricesActivity;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.StandInLogin;
import com.talnotia.skazkanexus.StoreScreensTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.PricesPart;
import standin.StandIn;

/**
 * The price-watch job as PriceWatchScheduler queues it, for a target set in the Prices details
 * (which refuse text that is no amount): a first pass fetches the watched game's summary and sets
 * the baseline; once the stand-in's price falls to the target, the next pass raises the
 * target-reached alert and the home screen counts the reached target.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceWatchJobTest {
    /**
     * Started once for the class and kept, so tests can sign in with its accounts and change
     * prices through PricesPart.
     */
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    /** Runs the job the scheduler holds under the id, as the system would, until it finishes. */
    private void runQueuedJob(int jobId) throws Exception {
        // The job must be pending under the id and must name PriceWatchJobService, so the run
        // below matches what the scheduler queued.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(jobId);
        assertNotNull(job);
        assertEquals(PriceWatchJobService.class.getName(), job.getService().getClassName());
        ServiceController<PriceWatchJobService> controller = Robolectric.buildService(PriceWatchJobService.class).create();
        PriceWatchJobService service = controller.get();
        // onStartJob must return true, meaning the work goes on after the call returns, so the
        // test waits on the shadow's finished flag instead of stopping here.
        assertTrue(service.onStartJob(new JobParameters(null, null, jobId, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null)));
        until(() -> shadowOf(service).getIsJobFinished());
        // The service is destroyed after each run, and every run builds a new one.
        controller.destroy();
    }

    @Test
    public void alertsWhenTheWatchedPriceFallsToItsTarget() throws Exception {
        StandInLogin.signIn(app, standIn.accounts());
        // The US region and USD currency decide which price the card shows and which currency the
        // target is saved with.
        SteamRegionPreferences.setSelection(app, "US", "USD");
        PriceWatchStore store = new PriceWatchStore(app);
        store.watch(2400030, "Quiet Orchard");
        PricesActivity prices = Robolectric.buildActivity(PricesActivity.class).setup().get();
        String row = app.getString(R.string.prices_row) + ": Quiet Orchard";
        until(() -> StoreScreensTest.find(prices.findViewById(R.id.pricesList), row) != null);
        // Pressing refresh must fill the card's second child with "USD 12.99"; finding the row by
        // its title is not enough.
        prices.findViewById(R.id.pricesRefresh).performClick();
        until(() -> StoreScreensTest.find(prices.findViewById(R.id.pricesList), row) instanceof ViewGroup card
                && ((TextView) card.getChildAt(1)).getText().toString().contains("USD 12.99"));
        // "abc" must be refused with the invalid toast and leave the target at 0. "10.00" is then
        // saved and read back as 1000.
        for (String typed : List.of("abc", "10.00")) {
            pressInDetails(prices, "Quiet Orchard", R.string.browse_target);
            AlertDialog target = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) shadowOf(target).getView()).setText(typed);
            target.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String shown = app.getString(typed.equals("abc") ? R.string.browse_target_invalid : R.string.browse_target_saved);
            until(() -> shown.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(typed.equals("abc") ? 0 : 1000, store.target(2400030));
        }
        // The saved target keeps the currency that was selected when it was set.
        assertEquals("USD", store.targetCurrency(2400030));

        PriceWatchScheduler.triggerNow(app);
        runQueuedJob(PriceWatchScheduler.IMMEDIATE_JOB_ID);
        // After the first pass, the current price is 1299, which is above the 1000 target, so no
        // notification is posted.
        assertEquals(1299, store.current(2400030).finalPrice);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The back end now reports a lower price for the game in the US, and the next pass reads
        // 999, which is below the 1000 target.
        standIn.part(PricesPart.class).observe(2400030, "US", 1299, 999, 23);
        PriceWatchScheduler.triggerNow(app);
        runQueuedJob(PriceWatchScheduler.IMMEDIATE_JOB_ID);
        assertEquals(999, store.current(2400030).finalPrice);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // The alert's title must be the game title, and its text must be the target body formatted
        // with "USD 9.99" and 23.
        assertTrue(posted.stream().anyMatch(notification -> "Quiet Orchard".equals(String.valueOf(notification.extras
                .getCharSequence(Notification.EXTRA_TITLE))) && app.getString(R.string.notification_price_target_body,
                "USD 9.99", 23).equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        // A newly built home screen must show the price action for one reached target.
        NexusHomeActivity home = Robolectric.buildActivity(NexusHomeActivity.class).setup().get();
        until(() -> StoreScreensTest.find(home.getWindow().getDecorView(),
                app.getString(R.string.home_price_action, 1)) != null);
    }

    @Test
    public void refreshRotationGoesOnAfterTheWatchlistShrinks() throws Exception {
        StandInLogin.signIn(app, standIn.accounts());
        PriceWatchStore store = new PriceWatchStore(app);
        // Five ids are watched, so a batch of 4 returns ids 1 to 4 and moves the cursor past them.
        store.watchAll(List.of(1, 2, 3, 4, 5));
        assertEquals(List.of(1, 2, 3, 4), store.nextRefreshBatch(4));
        store.unwatch(5);
        store.unwatch(4);
        // The cursor is past the shorter list: the rotation starts over, then moves on.
        assertEquals(List.of(1, 2), store.nextRefreshBatch(2));
        // After 1 and 2, the cursor stands at 3, the last of the three ids left, so the batch
        // wraps around and gives 3 and then 1.
        assertEquals(List.of(3, 1), store.nextRefreshBatch(2));
    }
}
