/*
 * Follows drop observations for app 620 through FarmDropObservationJournal into the catalog,
 * status, history and lifetime stores, and then onto the history screen. A first observation lands
 * at once. A second one, made while the session turns to auth_required, throws and leaves every
 * total as it was. The next FarmAccountPreferences operation settles it whole, and a later one
 * does not count it again. assertTotals reads the same figures from all the stores, so a partial
 * write shows up as a mismatch.
 */
package com.talnotia.skazkanexus.farm;

import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.talnotia.skazkanexus.HistoryActivity;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.StandInLogin;

import com.talnotia.skazkanexus.account.FarmAccountPreferences;
import com.talnotia.skazkanexus.service.SessionStateStore;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FarmDropObservationJournalTest {
    private static StandIn standIn;

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    /**
     * The drop count must agree between observedDrops and queueObtainedDrops, and the lifetime
     * snapshot's cards are compared as well.
     */
    private static void assertTotals(Context app, String owner, int remaining, int drops, int completed,
            long lifetimeCards) {
        assertEquals(remaining, new FarmCatalogStore(app, owner).dropsRemaining(620));
        FarmStatusStore status = new FarmStatusStore(app, owner);
        assertEquals(drops, status.observedDrops());
        assertEquals(drops, status.queueObtainedDrops());
        assertEquals(completed, status.completedCount());
        assertEquals(lifetimeCards, new FarmLifetimeStatsStore(app, 0L, 0L, owner)
                .snapshot(owner, 0L).cards);
    }

    @Test
    public void dropLandsWholeOrNotAtAllAndIsSettledOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String owner = standIn.accounts().steamId;
        StandInLogin.signIn(app, owner, "farm-" + owner);
        // Starts with 3 drops left for app 620, so recording 2 remaining counts one drop, 3 → 2.
        new FarmCatalogStore(app, owner).put(620, "Portal 2", 3, 240);

        // record returns the number of drops it counted, here 3 - 2 = 1.
        assertEquals(1, FarmDropObservationJournal.record(app, owner, 620, 2, 1_000L));
        assertTotals(app, owner, 2, 1, 0, 1L);
        assertTrue(new FarmHistoryStore(app, owner).render(new FarmCatalogStore(app, owner))
                .contains("Portal 2  +1 → 2"));

        // The account needs sign-in again right after the observation is journaled: nothing of it
        // lands, in the farm file or the lifetime file.
        SessionStateStore session = new SessionStateStore(app);
        // The listener fires on any write to this journal file, so it is unregistered before the
        // session is set back to connected. Otherwise later journal writes would flip the state
        // again.
        SharedPreferences journal = app.getSharedPreferences(
                "farm-drop-journal-v1-account-v2-" + owner, Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener signOut =
                (prefs, key) -> session.setState("auth_required");
        journal.registerOnSharedPreferenceChangeListener(signOut);
        try {
            FarmDropObservationJournal.record(app, owner, 620, 0, 2_000L);
            fail("recorded for an account that needs sign-in");
        } catch (IOException | IllegalStateException expected) {
            // Either exception type is accepted, but its message must start with
            // farm_observation_.
            assertTrue(expected.getMessage().startsWith("farm_observation_"));
        }
        journal.unregisterOnSharedPreferenceChangeListener(signOut);
        session.setState("connected");
        // Still 2 left and 1 drop: the failed record of 0 left nothing in any store.
        assertTotals(app, owner, 2, 1, 0, 1L);

        // The next farm mutation settles it first, whole, and a later one does not count it again.
        for (int i = 0; i < 2; i++) {
            // The first scope applies the pending 2 → 0 observation: 2 more drops, 3 in all, one
            // completed game and 3 lifetime cards. The second scope finds nothing left to settle.
            try (FarmAccountPreferences.Scope ignored = FarmAccountPreferences.operation(app, owner)) {
                new FarmQueueStore(app, owner).add(620);
            }
        }
        assertTotals(app, owner, 0, 3, 1, 3L);
        assertEquals(620, new FarmStatusStore(app, owner).lastCompletedAppId());
        // The newest entry comes first, stamped with the observation's own time of 2_000 ms in the
        // default short date-time format; the ✓ marks the game as completed.
        assertTrue(new FarmHistoryStore(app, owner).render(new FarmCatalogStore(app, owner))
                .startsWith(java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,
                        java.text.DateFormat.SHORT).format(new java.util.Date(2_000L)) + "  Portal 2  +2 → 0 ✓"));

        // The history screen's frame shows both drops, the counters and the lifetime estimate.
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Waits with until for the completed count before reading the other views, which are
        // expected to be filled by then.
        until(() -> text(screen, R.id.historyCompletedValue).equals("1"));
        assertEquals("3", text(screen, R.id.historyDropsValue));
        assertEquals(screen.getString(R.string.farm_history_summary, 1, 3), text(screen, R.id.historySummary));
        assertTrue(text(screen, R.id.historyText).contains("Portal 2  +2 → 0 ✓")
                && text(screen, R.id.historyText).contains("Portal 2  +1 → 2"));
        // The lifetime line formats 0, 1 and 3; the 3 matches the lifetime cards asserted above.
        assertEquals(screen.getString(R.string.history_lifetime_totals, 0L, 1L, 3L),
                text(screen, R.id.historyLifetimeTotals));
    }

    private static String text(HistoryActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
