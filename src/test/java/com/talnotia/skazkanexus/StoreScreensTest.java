/*
 * Runs the store screens under Robolectric against one StandIn server shared by the whole class,
 * after each test has signed in, set the region to US with USD and synced the library. Most tests
 * open an activity, click views found by their visible text, and poll with until until the
 * asynchronous result appears in its TextViews. Counts and sums are read back from StandIn's data
 * files and parts instead of being fixed, because other tests in the run can add owned games or
 * move prices on the same server. texts and find walk a view tree recursively and are also visible
 * to other tests.
 */
package com.talnotia.skazkanexus;

import static com.talnotia.skazkanexus.BadgesActivityTest.text;
import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.core.FreeDlcClaim;
import com.talnotia.skazkanexus.core.FreePromotionClaim;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.PriceWatchStore;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.wishlist.SteamStoreSessionClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Set;

import standin.PricesPart;
import standin.StandIn;
import standin.StoreSitePart;

/**
 * The store screens against the stand-in, for the signed-in account with its library synced: a
 * game's detail page, store browsing, the release calendar, free offers and the library's value;
 * and the free-promotion claim's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {
    /**
     * Started once in start and shared by every test below; no test here stops it.
     */
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * SteamID of the account signed in before each test, used to key per-account stores and the
     * calendar's saved state.
     */
    private String owner;

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    @Before
    public void signIn() throws Exception {
        SteamSessionStore.Snapshot session = StandInLogin.signIn(app, standIn.accounts());
        owner = session.tokens.steamId;
        // The region is fixed before any screen opens, so every expected string below uses US and
        // USD.
        SteamRegionPreferences.setSelection(app, "US", "USD");
        // The setup itself fails if the library sync does not succeed, instead of each screen
        // assertion failing later for lack of owned games.
        assertEquals(R.string.library_sync_success,
                ScreenDataRefresh.library(new ScreenNetworkRequest(app, session)).status);
    }

    /** The text of every TextView under the view, one a line. */
    static String texts(View root) {
        // A TextView, which includes a Button, ends the walk with its own text; any other
        // non-group view adds nothing.
        if (root instanceof TextView label) return label.getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (root instanceof ViewGroup group) {
            // Children are visited in index order, so the lines come out depth first, in child
            // order.
            for (int index = 0; index < group.getChildCount(); index++) out.append(texts(group.getChildAt(index)));
        }
        return out.toString();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass points the caller's intent at the type, so callers pass an Intent with only
        // extras; setup drives the activity from create through resume before it is returned.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    @Test
    public void gameDetailShowsPrivateAndPublicFactsAndChangesTheWatch() throws Exception {
        // Stores a farm-catalog entry for the game before the screen opens, so the cards and
        // playtime metrics have data on the first load.
        new FarmCatalogStore(app, owner).put(2400010, "Lantern Road", 3, 754);
        GameDetailActivity activity = open(GameDetailActivity.class,
                new Intent().putExtra(GameDetailActivity.EXTRA_APP_ID, 2400010));
        // The details load in the background; every field below is read only once the status reads
        // ready.
        until(() -> text(activity, R.id.gameDetailDataStatus).equals(app.getString(R.string.game_data_ready)));
        assertEquals("Lantern Road", text(activity, R.id.gameDetailTitle));
        assertEquals(app.getString(R.string.game_metric_playtime_value, 12, 34), text(activity, R.id.gameDetailPlaytime));
        assertEquals(app.getString(R.string.game_metric_cards_value, 3, 0), text(activity, R.id.gameDetailCards));
        // Drops left and not queued: the add action shows; FarmQueueCommandTest drives it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameDetailAddQueue).getVisibility());
        // startsWith, so only the compact facts line is checked and anything the screen appends
        // after it is ignored.
        assertTrue(text(activity, R.id.gameDetailData).startsWith(app.getString(R.string.game_data_details_compact,
                "1520", "2021-03-18", "Adventure, Indie", "Windows · Linux", "—", 4210)));
        // contains, so only the amount is checked and not how the metric formats it.
        assertTrue(text(activity, R.id.gameDetailPriceMetric).contains("19.99"));
        NexusHomeActivityTest.labelled(activity, R.id.gameDetailPlaytime, R.string.game_metric_playtime,
                R.id.gameDetailPriceMetric, R.string.game_metric_price, R.id.gameDetailCards, R.string.game_metric_cards,
                R.id.gameDetailAchievementsMetric, R.string.game_metric_achievements);
        assertTrue(text(activity, R.id.gameDetailShortDescription).startsWith("Walk a night road"));

        // One click should both store the watch and update the status; the wait requires both
        // together.
        activity.findViewById(R.id.gameDetailWatchPrice).performClick();
        until(() -> new PriceWatchStore(app).watched().contains(2400010)
                && text(activity, R.id.gameDetailDataStatus).equals(app.getString(R.string.game_data_price_watched)));
    }

    @Test
    public void gameDetailFetchesAgainWhenAPauseRetiresTheFrameOfItsFetch() throws Exception {
        // The controller is kept, unlike with open, so the same activity can be paused and resumed
        // below.
        ActivityController<GameDetailActivity> screen = Robolectric.buildActivity(GameDetailActivity.class,
                new Intent(app, GameDetailActivity.class).putExtra(GameDetailActivity.EXTRA_APP_ID, 2400010)).setup();
        GameDetailActivity activity = screen.get();
        until(() -> text(activity, R.id.gameDetailDataStatus).equals(app.getString(R.string.game_data_ready)));
        // A refresh, then a pause and resume before its delivery reaches the main thread.
        activity.findViewById(R.id.gameDetailRefreshData).performClick();
        // Loading is set at once on the click, before any result reaches the main thread.
        assertEquals(app.getString(R.string.game_data_loading), text(activity, R.id.gameDetailDataStatus));
        // The pause comes before the refresh's result is delivered; the screen has to fetch again
        // on resume, otherwise the status stays at loading and the next wait times out.
        screen.pause().resume();
        until(() -> text(activity, R.id.gameDetailDataStatus).equals(app.getString(R.string.game_data_ready)));
    }

    /** The first view under the root whose text or content description is the label, or null. */
    public static View find(View root, String label) {
        // && binds tighter than ||, so a TextView matches by its text and any view matches by its
        // content description; a null description becomes the string "null" through
        // String.valueOf.
        if (root instanceof TextView view && label.contentEquals(view.getText())
                || label.equals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup group) {
            // Children are searched only when the view itself did not match, and the first match
            // in child order wins.
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), label);
                if (found != null) return found;
            }
        }
        // Returning null lets callers poll with find(...) != null.
        return null;
    }

    @Test
    public void storeSearchesBySectionPagesAndHidesOwnedGamesFromACategoryPreset() throws Exception {
        int games = 0;
        for (String line : Files.readAllLines(standIn.dataDir().resolve("store/products.txt"))) {
            // Counts catalog lines whose third pipe-separated field is game; lines with fewer than
            // three fields are skipped.
            if (line.split("\\|").length > 2 && line.split("\\|")[2].equals("game")) games++;
        }
        // An effectively final copy, so the until lambdas can use it.
        int total = games;
        // More than 40 games makes a second page, and with it a visible show-more button.
        assertTrue(total > 40);
        StoreActivity activity = open(StoreActivity.class, new Intent());
        // Every game of the catalog, 40 to a page.
        until(() -> text(activity, R.id.storeSummary).equals(app.getString(R.string.catalog_total_results, total, 40, "US"))
                && activity.findViewById(R.id.storeShowMore).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.storeShowMore).performClick();
        // After one more page the count shown is 80, or the whole catalog if it holds fewer; a
        // catalog of 57 shows 57.
        until(() -> text(activity, R.id.storeSummary).equals(app.getString(R.string.catalog_total_results, total,
                Math.min(total, 80), "US")));
        // The button is gone after the second page, so this test expects no more than 80 games in
        // the catalog.
        assertEquals(View.GONE, activity.findViewById(R.id.storeShowMore).getVisibility());

        ((EditText) activity.findViewById(R.id.storeSearch)).setText("ti");
        // Typing ti and then picking the sale section narrows the list to two games, both named
        // below.
        find(activity.findViewById(R.id.storeSections), app.getString(R.string.browse_sale)).performClick();
        until(() -> text(activity, R.id.storeSummary).equals(app.getString(R.string.catalog_total_results, 2, 2, "US")));
        String list = texts(activity.findViewById(R.id.storeList));
        assertTrue(list.contains("Copper Tide") && list.contains("Tin Lighthouse"));

        activity.findViewById(R.id.storeFilters).performClick();
        // The filters open in a dialog, which is polled until it shows.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The hide-owned row is matched by its content description, the option's label followed by
        // its current value.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.store_filter_hide_owned)
                + ", " + app.getString(R.string.common_no)).performClick();
        // Tin Lighthouse is left unless a claim (another test's) made it an owned game too.
        int left = standIn.part(StoreSitePart.class).owned().contains(2400090) ? 0 : 1;
        // With owned games hidden only the unowned sale match is left, so both counts are 1, or 0
        // when it is owned.
        until(() -> text(activity, R.id.storeSummary).equals(app.getString(R.string.catalog_total_results, left, left, "US")));
        assertEquals(left == 1, texts(activity.findViewById(R.id.storeList)).contains("Tin Lighthouse"));
    }

    @Test
    public void aRegionPickedInTheStoreIsSavedWithThatRegionsCurrency() throws Exception {
        // Signed in, the pick goes to the account's preferences and then to this device.
        pickStoreRegion("US", "DE", "EUR");
        // Signed out, it is saved on this device alone.
        new SteamSessionStore(app).clear();
        // The button now reads DE, the region saved by the first pick.
        pickStoreRegion("DE", "KZ", "KZT");
    }

    /** Picks the region in a new store screen, once the picker shows the regions' currencies. */
    private void pickStoreRegion(String from, String country, String currency) throws Exception {
        StoreActivity activity = open(StoreActivity.class, new Intent());
        // Built the way the picker's row reads: the country's name in the device locale, its code
        // and its currency, such as Germany · DE · EUR under an English locale.
        String label = new java.util.Locale("", country).getDisplayCountry(
                app.getResources().getConfiguration().getLocales().get(0)) + " · " + country + " · " + currency;
        until(() -> {
            // Each try closes an earlier dialog, reopens the picker from the button labelled with
            // the current region and runs the main looper so the new dialog is laid out; the loop
            // ends once a row with the label exists.
            if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
            find(activity.findViewById(R.id.storeQuickFilters), app.getString(R.string.store_region_button, from))
                    .performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label) != null;
        });
        android.widget.ListView regions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View row = find(regions, label);
        // Clicking the row at its own position fires the dialog's item listener, as a tap would.
        regions.performItemClick(row, regions.getPositionForView(row), 0);
        // The country is awaited first, then the currency is checked, so the pick must have saved
        // both.
        until(() -> SteamRegionPreferences.country(app).equals(country));
        assertEquals(currency, SteamRegionPreferences.currency(app));
    }

    @Test
    public void calendarListsTheMonthsReleasesForAScopeAndKeepsAReminder() throws Exception {
        // The screen's opening state comes through the saved-instance bundle: the month, the owner
        // and the owned-DLC scope.
        Bundle saved = new Bundle();
        saved.putString("month", "2021-10");
        saved.putString("owner", owner);
        saved.putString("scope", "owned_dlc");
        ActivityController<ReleaseCalendarActivity> controller = Robolectric.buildActivity(ReleaseCalendarActivity.class,
                new Intent(app, ReleaseCalendarActivity.class)).setup(saved);
        View page = controller.get().findViewById(R.id.responsive_content);
        // Waits for the results line with both counts at 1, then checks the one DLC release and
        // the game it belongs to.
        until(() -> texts(page).contains(app.getString(R.string.calendar_results_window, 1, 1)));
        assertTrue(texts(page).contains("Lantern Road - Night Market\n" + app.getString(R.string.calendar_dlc_for, "Lantern Road")));

        // The games scope has no release in this month; the unscheduled list is where Paper Comet
        // shows.
        find(page, app.getString(R.string.calendar_scope_games)).performClick();
        until(() -> texts(page).contains(app.getString(R.string.calendar_empty)));
        find(page, app.getString(R.string.calendar_unscheduled)).performClick();
        until(() -> texts(page).contains("Paper Comet"));
        find(page, app.getString(R.string.calendar_remind)).performClick();

        // recreate saves and restores the activity, so the list and the reminder have to survive a
        // restart.
        controller.recreate();
        View again = controller.get().findViewById(R.id.responsive_content);
        until(() -> texts(again).contains("Paper Comet"));
        // The remind button now reads reminded, so the reminder was kept across the restart.
        assertTrue(find(again, app.getString(R.string.calendar_reminded)) != null);
    }

    @Test
    public void freeOffersListTheGiveawaysAndAClaimAddsTheLicence() throws Exception {
        FreeOffersActivity activity = open(FreeOffersActivity.class, new Intent());
        View page = activity.findViewById(android.R.id.content);
        // The add button is awaited until it is enabled as well as present, since an earlier click
        // would have no effect.
        until(() -> texts(page).contains("Tin Lighthouse\n") && find(page, app.getString(R.string.giveaway_add)) != null
                && find(page, app.getString(R.string.giveaway_add)).isEnabled());

        // Adding asks for confirmation; the dialog's positive button confirms it.
        find(page, app.getString(R.string.giveaway_add)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once added, the list is read again, and the account's owned apps leave the game out.
        until(() -> texts(page).contains(app.getString(R.string.collection_none)));
        assertFalse(texts(page).contains("Tin Lighthouse\n"));
        // The new licence is checked on StandIn's store side, not only in the list.
        assertTrue(standIn.part(StoreSitePart.class).owned().contains(2400090));
    }

    @Test
    public void promotionClaimRefusesAPaidPackageAndSkipsAnOwnedGame() throws Exception {
        // The store client is built straight from the saved session's access token, without any
        // screen.
        SteamStoreSessionClient store = new SteamStoreSessionClient(owner, new SteamSessionStore(app).load().accessToken);
        try {
            // The claim has to throw an IOException whose message names the refusal; reaching fail
            // means a paid package was claimed.
            FreePromotionClaim.claim(store, 2400050, 310050, () -> true);
            fail("a paid package was claimed");
        } catch (IOException refused) {
            assertEquals("promotion_package_paid", refused.getMessage());
        }
        // The refused claim must not leave the game owned on the store side.
        assertFalse(standIn.part(StoreSitePart.class).owned().contains(2400050));
        // A game the account already owns returns ALREADY_OWNED instead of throwing.
        assertEquals(FreeDlcClaim.Result.ALREADY_OWNED, FreePromotionClaim.claim(store, 2400010, 310010, () -> true));
    }

    @Test
    public void libraryValueShowsTheAccountsTotalForTheRegion() throws Exception {
        LibraryValueActivity activity = open(LibraryValueActivity.class, new Intent());
        View page = activity.findViewById(android.R.id.content);
        // The library's games: games.txt's four, and those that other tests' keys and claims added.
        Set<Integer> games = new LibraryStore(app).gamesById(owner).keySet();
        // Both counts equal the library's size, so every game in it must be counted.
        until(() -> texts(page).contains(app.getString(R.string.collection_value_coverage, games.size(), games.size(), "US")));
        // The sums of the games' current prices and lows (for the four at first 19.99 + 4.99 + 12.99
        // + 0 and 9.99 + 4.99 + 12.99 + 0), read from the price stand-in, since other tests move its prices.
        long current = 0;
        long low = 0;
        for (int appId : games) {
            // Each game's US summary is read as JSON, and its prices are summed in hundredths.
            JSONObject summary = new JSONObject(standIn.part(PricesPart.class).summary(appId, "US", 0));
            current += summary.getJSONObject("current").getLong("final_price");
            low += summary.getLong("historical_low");
        }
        // Scale 2 turns the sum in hundredths into the shown amount: 1999 + 499 + 1299 + 0 = 3797
        // shows as USD 37.97.
        assertTrue(texts(page).contains("USD " + BigDecimal.valueOf(current, 2) + "\n"));
        assertTrue(texts(page).contains("USD " + BigDecimal.valueOf(low, 2) + "\n"));
    }
}
