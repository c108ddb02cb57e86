/*
 * Checks how queue edits made on the game detail and queue screens become the farm's play order,
 * run under Robolectric. Games are added one at a time through GameDetailActivity's add button,
 * and the toast it shows reports the result. QueueActivity's rows are read by walking its view
 * tree for numbered TextViews, and row actions go through each game's actions button and the list
 * dialog it opens. After each edit, FarmQueueStore.activeAppIds is checked against the catalog and
 * settings. A reflection helper swaps the registry that RuntimeControl has cached so a farm
 * blacklist takes effect, and the test clears it again in a finally block.
 */
package com.talnotia.skazkanexus.farm;

import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnotia.skazkanexus.GameDetailActivity;
import com.talnotia.skazkanexus.QueueActivity;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.StandInLogin;
import com.talnotia.skazkanexus.net.ServiceAccountHandoff;
import com.talnotia.skazkanexus.service.SessionStateStore;
import com.talnotia.skazkanexus.update.DynamicPackManager;
import com.talnotia.skazkanexus.update.RuntimeControl;
import com.talnotia.skazkanexus.update.RuntimeRegistry;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Queue edits made on the queue and game screens, and the order the farm then plays. */
@RunWith(RobolectricTestRunner.class)
public class FarmQueueCommandTest {
    /**
     * Shared Application that serves as the context for building activities, opening the stores
     * and looking up string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps "add to queue" on the game's screen and returns the result it reports. */
    private String addFromGameScreen(int appId) throws Exception {
        // The activity gets the app id as an extra and is taken through setup, so it is resumed
        // before the button is looked up.
        ActivityController<GameDetailActivity> screen = Robolectric.buildActivity(GameDetailActivity.class,
                new Intent(app, GameDetailActivity.class).putExtra(GameDetailActivity.EXTRA_APP_ID, appId)).setup();
        View add = screen.get().findViewById(R.id.gameDetailAddQueue);
        // Clicking waits until the button is visible, because the screen may show it only after
        // its own load has run.
        until(() -> add.getVisibility() == View.VISIBLE);
        // The toast count is read before the click, so the wait below ends on the toast this click
        // raises and not on one left by an earlier call.
        int toasts = ShadowToast.shownToastCount();
        add.performClick();
        until(() -> ShadowToast.shownToastCount() > toasts);
        // The screen is destroyed before returning, so repeated calls don't leave live activities
        // behind.
        screen.pause().stop().destroy();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The titles of the queue screen's rows, in the order shown. */
    private static List<String> rows(View view, List<String> into) {
        // A row is a TextView whose text is digits, a dot and a space, then the title, so "2.
        // Alpha" is stored as "Alpha". Other text views are skipped, and groups are searched depth
        // first, so the titles keep the order they have on screen.
        if (view instanceof TextView text && text.getText().toString().matches("\\d+\\. .*")) {
            into.add(text.getText().toString().replaceFirst("\\d+\\. ", ""));
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) rows(group.getChildAt(i), into);
        }
        return into;
    }

    /**
     * Searches from the decor view with a fresh list on each call, so every row in the window is
     * found and no earlier result is mixed in.
     */
    private static List<String> rows(QueueActivity screen) {
        return rows(screen.getWindow().getDecorView(), new ArrayList<>());
    }

    /** Picks a row action (0 first, 1 last, 2 block) and waits for the reloaded list. */
    private static void rowAction(QueueActivity screen, String game, int choice, List<String> shown)
            throws Exception {
        // The actions button is found by its content description, which is farm_queue_actions
        // formatted with the game title, and the first match is clicked.
        ArrayList<View> button = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(button,
                screen.getString(R.string.farm_queue_actions, game), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        // Waits until the reloaded rows equal shown, so the caller's next assertion sees the edit
        // already applied.
        until(() -> rows(screen).equals(shown));
    }

    /** Stands in for a downloaded REG pack: RuntimeControl's parsed registry for this pack generation. */
    private void remoteFarmBlacklist(String ids) throws Exception {
        // registry() is called first so that RuntimeControl's static CACHE holds an entry under
        // this app's key before the reflection below reads it.
        new RuntimeControl(app).registry();
        Field cache = RuntimeControl.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        // The snapshot is looked up under the key that DynamicPackManager.cacheKey returns for
        // this app.
        Object snapshot = ((Map<?, ?>) cache.get(null)).get(DynamicPackManager.cacheKey(app));
        Field registry = snapshot.getClass().getDeclaredField("registry");
        registry.setAccessible(true);
        // With ids, the registry is parsed from one farm.blacklist line, so "60" becomes the UTF-8
        // bytes of "farm.blacklist=60". With null, the field is cleared, which removes the
        // blacklist.
        registry.set(snapshot, ids == null ? null
                : RuntimeRegistry.parse(("farm.blacklist=" + ids).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The test signs in one account, puts four games in its catalog, blacklists game 60 through
     * the registry and adds all four from the game screen. It then sorts and edits rows on the
     * queue screen, checking the rows and the active ids after each step, and finally switches
     * accounts.
     */
    @Test
    public void screenEditsGiveThePlayOrderForTheirAccountOnly() throws Exception {
        // Binding a is kept so that its expected value and epoch can be replayed after a different
        // account has signed in.
        String first = StandIn.start().accounts().steamId;
        NexusPrivateUiWork.Binding a = StandInLogin.signIn(app, first, "farm-" + first);
        FarmCatalogStore catalog = new FarmCatalogStore(app, first);
        catalog.put(10, "Alpha", 1, 30);
        catalog.put(20, "Beta", 2, 300);
        catalog.put(30, "Gamma", 9, 0);
        catalog.put(60, "Remote", 4, 600);
        // Game 60 is queued like the others, but the blacklist keeps it out of the rows and out of
        // activeAppIds, while appIds still lists it at the end.
        remoteFarmBlacklist("60");
        try {
            for (int id : new int[] {10, 20, 30, 60}) {
                // Each of the four adds must report the common sync-success toast, including the
                // blacklisted game 60.
                assertEquals(app.getString(R.string.common_sync_success), addFromGameScreen(id));
            }
            FarmQueueStore queue = new FarmQueueStore(app, first);
            FarmSettingsStore settings = new FarmSettingsStore(app);
            // SMART plays the most playtime first; the route registry's blacklisted game never plays.
            QueueActivity screen = Robolectric.buildActivity(QueueActivity.class).setup().get();
            until(() -> rows(screen).equals(List.of("Beta", "Alpha", "Gamma")));
            assertArrayEquals(new int[] {20}, queue.activeAppIds(catalog, settings));

            // One click on the sort control switches to remaining-ascending, as the label check
            // below confirms. The rows become Alpha, Beta, Gamma, and game 10 alone is active.
            screen.findViewById(R.id.queueSort).performClick();
            until(() -> rows(screen).equals(List.of("Alpha", "Beta", "Gamma")));
            assertEquals(screen.getString(R.string.queue_sort_remaining_asc),
                    ((TextView) screen.findViewById(R.id.queueSortValue)).getText().toString());
            assertArrayEquals(new int[] {10}, queue.activeAppIds(catalog, settings));

            // Choice 0 moves Gamma to the front, and the row order shown confirms the move.
            rowAction(screen, "Gamma", 0, List.of("Gamma", "Alpha", "Beta"));
            // Auto strategy plays every leading game still under two hours together.
            assertArrayEquals(new int[] {30, 10}, queue.activeAppIds(catalog, settings));
            // Choice 1 moves Alpha to the end, which leaves Gamma as the only active game.
            rowAction(screen, "Alpha", 1, List.of("Gamma", "Beta", "Alpha"));
            assertArrayEquals(new int[] {30}, queue.activeAppIds(catalog, settings));
            // Choice 2 blocks Gamma: it leaves the rows, the blacklist count reads 1, and Beta,
            // now in front, is played alone.
            rowAction(screen, "Gamma", 2, List.of("Beta", "Alpha"));
            assertEquals("1", ((TextView) screen.findViewById(R.id.queueBlacklistValue)).getText().toString());
            assertArrayEquals(new int[] {20}, queue.activeAppIds(catalog, settings));

            // Another login: the open screen shows its empty queue, and an edit bound to the first is refused.
            String second = "76561198000000043";
            // The queue screen stays open across the login change and must reload to show no rows
            // and a games count of 0.
            StandInLogin.signIn(app, second, "farm-" + second);
            until(() -> rows(screen).isEmpty() && ((TextView) screen.findViewById(R.id.queueGamesValue))
                    .getText().toString().equals("0"));
            // The command carries the first binding's expected value and epoch, which no longer
            // match the current login, so it returns DEFERRED and store.add(70) does not reach the
            // second account's queue.
            assertEquals(FarmQueueCommand.Result.DEFERRED,
                    FarmQueueCommand.execute(app, a.expected, a.epoch, store -> store.add(70)));
            assertEquals(List.of(), new FarmQueueStore(app, second).appIds());
            StandInLogin.signIn(app, first, "farm-" + first);
            // Blocking Gamma and the remote blacklist only hid 30 and 60 from the rows; the stored
            // ids still hold all four games, in the order they were added.
            assertEquals(List.of(10, 20, 30, 60), new FarmQueueStore(app, first).appIds());
        } finally {
            // Runs even when an assertion fails, so later tests don't inherit the injected
            // blacklist.
            remoteFarmBlacklist(null);
        }
    }

    /**
     * Once the session is marked as wanted, adding from the game screen reports a refresh-pending
     * toast instead of sync success. It also starts a REFRESH_FARM_PLAN service intent, and the
     * game is still stored in the queue.
     */
    @Test
    public void editWhileTheSessionIsWantedAsksTheFarmToReplan() throws Exception {
        String owner = StandIn.start().accounts().steamId;
        NexusPrivateUiWork.Binding binding = StandInLogin.signIn(app, owner, "farm-" + owner);
        new FarmCatalogStore(app, owner).put(440, "Team", 3, 0);
        // Marks the session as wanted for this owner, which is the condition under which the add
        // asks for a replan.
        new SessionStateStore(app).setDesiredForOwner(owner, true);

        assertEquals(app.getString(R.string.farm_queue_refresh_pending), addFromGameScreen(440));
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("com.talnotia.skazkanexus.action.REFRESH_FARM_PLAN", sent.getAction());
        // The handoff ticket is read from the started intent. Its epoch must equal the sign-in's
        // epoch, which ties the replan request to this login.
        ServiceAccountHandoff.Ticket ticket = ServiceAccountHandoff.take(sent);
        assertNotNull(ticket);
        assertEquals(binding.epoch, ticket.epoch);
        assertEquals(List.of(440), new FarmQueueStore(app, owner).appIds());
    }
}
