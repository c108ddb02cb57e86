package com.talnotia.skazkanexus.farm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talnotia.skazkanexus.net.ServiceAccountHandoff;
import com.talnotia.skazkanexus.service.SessionStateStore;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FarmQueueCommandTest {
    /** Runs one queue edit the way QueueActivity and GameDetailActivity do, and waits for its result. */
    private static FarmQueueCommand.Result edit(AppMutationWork<Activity> work,
            NexusPrivateUiWork.Binding binding, String key, FarmQueueCommand.Mutation mutation)
            throws Exception {
        AtomicReference<AppMutationWork.State> done = new AtomicReference<>();
        work.observe(key, (activity, state) -> {
            if (!state.busy) done.set(state);
        });
        assertTrue(work.start(key, () -> {
            synchronized (SessionBoundary.EFFECTS) {
                binding.check();
                return FarmQueueCommand.execute(binding.app, binding.expected, binding.epoch, mutation);
            }
        }));
        for (int i = 0; i < 500 && done.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.get().failed ? FarmQueueCommand.Result.DEFERRED : (FarmQueueCommand.Result) done.get().value;
    }

    private static AppMutationWork<Activity> work() {
        return new AppMutationWork<>(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void queueEditsGiveThePlayOrderForTheirAccountOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppMutationWork<Activity> work = work();
        String first = StandIn.start().accounts().steamId;
        NexusPrivateUiWork.Binding a = TestAccounts.signIn(app, first);
        FarmCatalogStore catalog = new FarmCatalogStore(app, first);
        catalog.put(10, "Alpha", 5, 30);
        catalog.put(20, "Beta", 2, 300);
        catalog.put(30, "Gamma", 9, 0);
        catalog.put(40, "Delta", 1, 60);
        catalog.put(50, "Done", 0, 500);
        FarmSettingsStore settings = new FarmSettingsStore(app);
        settings.setAutoStrategy(false);
        for (int id : new int[] {10, 20, 30, 40, 50}) {
            assertEquals(FarmQueueCommand.Result.SAVED,
                    edit(work, a, "game-queue:" + a.owner + ":" + a.epoch + ":" + id, store -> store.add(id)));
        }
        edit(work, a, "concurrency", store -> store.setMaxConcurrent(2));
        FarmQueueStore queue = new FarmQueueStore(app, first);
        // SMART plays the most playtime first; a game with no drops left is not played.
        assertArrayEquals(new int[] {20, 40}, queue.activeAppIds(catalog, settings));

        // QueueActivity's sort button moves SMART on to REMAINING_ASC.
        edit(work, a, "sort:1", store -> settings.setSortMode(FarmSettingsStore.SortMode.values()[
                (settings.sortMode().ordinal() + 1) % FarmSettingsStore.SortMode.values().length]));
        assertEquals(List.of(40, 20, 10, 30), queue.orderedAppIds(catalog, settings));
        edit(work, a, "row:30:0", store -> store.moveToFront(30));
        edit(work, a, "row:40:1", store -> store.moveToEnd(40));
        edit(work, a, "row:20:2", store -> store.blacklist(20));
        assertEquals(List.of(30, 10, 40), queue.orderedAppIds(catalog, settings));
        assertArrayEquals(new int[] {30, 10}, queue.activeAppIds(catalog, settings));

        // Another login starts with an empty queue, and an edit bound to the first one is refused.
        String second = "76561198000000043";
        NexusPrivateUiWork.Binding b = TestAccounts.signIn(app, second);
        assertEquals(FarmQueueCommand.Result.DEFERRED, edit(work, a, "late", store -> store.add(60)));
        assertTrue(new FarmQueueStore(app, second).appIds().isEmpty());
        edit(work, b, "b-add", store -> store.add(70));
        assertEquals(List.of(70), new FarmQueueStore(app, second).orderedAppIds(
                new FarmCatalogStore(app, second), settings));

        TestAccounts.signIn(app, first);
        assertEquals(List.of(10, 20, 30, 40, 50), new FarmQueueStore(app, first).appIds());
    }

    @Test
    public void editWhileTheSessionIsWantedAsksTheFarmToReplan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String owner = StandIn.start().accounts().steamId;
        NexusPrivateUiWork.Binding binding = TestAccounts.signIn(app, owner);
        new SessionStateStore(app).setDesiredForOwner(owner, true);

        assertEquals(FarmQueueCommand.Result.REFRESH_REQUESTED,
                edit(work(), binding, "add", store -> store.add(440)));
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("com.talnotia.skazkanexus.action.REFRESH_FARM_PLAN", sent.getAction());
        ServiceAccountHandoff.Ticket ticket = ServiceAccountHandoff.take(sent);
        assertNotNull(ticket);
        assertEquals(binding.epoch, ticket.epoch);
        assertEquals(List.of(440), new FarmQueueStore(app, owner).appIds());
    }
}
