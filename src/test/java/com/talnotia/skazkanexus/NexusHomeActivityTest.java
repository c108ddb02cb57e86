package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.android.SteamMobileLauncher;
import com.talnotia.skazkanexus.dlc.FreeDlcController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import standin.Accounts;
import standin.CommunityPart;
import standin.SignInService;
import standin.StandIn;
import standin.StoreSitePart;

/**
 * The start as the host makes it: NexusApplication and the launcher NexusHomeActivity, a sign-in
 * through the home screen's own fields and buttons against the stand-in, then every screen that
 * the home screen and the bottom bar link to, each showing the signed-in account's data (after
 * the screen's own refresh button where it loads only on demand).
 */
@RunWith(RobolectricTestRunner.class)
public class NexusHomeActivityTest {
    /** The app's process ends: its services stop, and the free DLC controller, one per process, goes with it. */
    @After
    public void endProcess() throws Exception {
        Start.stopServices();
        endFreeDlcController();
    }

    /** Drops the process's free DLC controller, so the next test's screens start a new one. */
    static void endFreeDlcController() throws Exception {
        Field controller = FreeDlcController.class.getDeclaredField("instance");
        controller.setAccessible(true);
        controller.set(null, null);
    }

    @Test
    public void signsInOnHomeAndOpensEveryLinkedScreenWithTheAccountsData() throws Exception {
        StandIn standIn = StandIn.start();
        Accounts account = standIn.accounts();
        assertTrue(RuntimeEnvironment.getApplication() instanceof NexusApplication);
        NexusHomeActivity home = Robolectric.buildActivity(NexusHomeActivity.class).setup().get();
        Start.signIn(home, account.accountName, account.password, account.guardCode);
        Start.until(() -> text(home).contains(account.personaName + "\nLevel 12"));

        // The bottom bar, and the home screen's other links to the same screens.
        Activity library = open(home, R.id.navLibrary, LibraryActivity.class, R.id.libraryRefresh, "Lantern Road\nPlayed 12 h 34 min");
        started(library, library.findViewById(R.id.navHome), NexusHomeActivity.class);
        Activity cards = open(home, R.id.navCards, MainActivity.class, 0, "Signed in as " + account.accountName);
        // The store keeps the account's last search and filters (other tests may have left some).
        open(home, R.id.navStore, StoreActivity.class, 0, " shown · region ");
        Activity profile = open(home, R.id.navSettings, ProfileActivity.class, 0, account.personaName + "\nLevel 12");
        labelled(profile, R.id.profileMetricBadgesValue, R.string.profile_metric_badges, R.id.profileMetricGamesValue,
                R.string.profile_metric_games, R.id.profileMetricFarmValue, R.string.profile_metric_queue,
                R.id.profileMetricErrorsValue, R.string.profile_metric_farm);
        started(home, home.findViewById(R.id.homeHeroPrimary), LibraryActivity.class);
        started(home, home.findViewById(R.id.homeOpenLibrary), LibraryActivity.class);
        started(home, home.findViewById(R.id.homeOpenCards), MainActivity.class);
        started(home, home.findViewById(R.id.homeOpenStore), StoreActivity.class);
        started(home, home.findViewById(R.id.homeAvatarFrame), ProfileActivity.class);
        started(home, home.findViewById(R.id.homeOpenProfile), ProfileActivity.class);

        open(home, R.id.homeOpenAchievements, AchievementsActivity.class, R.id.achievementSyncAll, "Lantern Road\n1 of 3 unlocked");
        open(home, R.id.homeOpenBadges, BadgesActivity.class, 0, "Lantern Bearer\nLantern Road · Level 1");
        open(home, R.id.homeOpenInventory, InventoryActivity.class, R.id.dataRefresh, "Orchard at Dusk");
        open(home, R.id.homeOpenTrades, TradesActivity.class, R.id.dataRefresh, "Mira Hollow\nReceived");
        open(home, R.id.homeOpenPrices, PricesActivity.class, R.id.pricesSyncWishlist, "Harbor Lights");
        open(home, R.id.homeOpenKeys, KeysActivity.class, 0, home.getString(R.string.keys_status_idle));
        open(home, R.id.homeOpenStats, StatsActivity.class, 0, "Level 12 · badges: 5");

        // The task buttons: the queue that the cards screen's scan fills, free games, free DLC.
        cards.findViewById(R.id.toggleAdvanced).performClick();
        cards.findViewById(R.id.scanCardDrops).performClick();
        Start.until(() -> text(cards).contains("Found "));
        // Other tests in this JVM may have farmed drops: the queue holds the games with drops left.
        int lantern = standIn.part(CommunityPart.class).dropsRemaining(2400010);
        int copper = standIn.part(CommunityPart.class).dropsRemaining(2400020);
        Start.until(() -> text(home).contains("Cards left to farm: "));
        ViewGroup tasks = home.findViewById(R.id.responsive_content).findViewWithTag("home-tasks");
        Activity queue = open(home, tasks.getChildAt(0), QueueActivity.class, 0, lantern > 0 ? "Lantern Road\nCards remaining: " + lantern
                : copper > 0 ? "Copper Tide\nCards remaining: " + copper : home.getString(R.string.farm_queue_empty));
        labelled(queue, R.id.queueGamesValue, R.string.queue_metric_games, R.id.queueBlacklistValue,
                R.string.queue_metric_blacklist, R.id.queueSortValue, R.string.queue_metric_sort);
        boolean claimed = standIn.part(StoreSitePart.class).owned().contains(2400090);
        open(home, tasks.getChildAt(1), FreeOffersActivity.class, 0,
                claimed ? home.getString(R.string.collection_none) : "Tin Lighthouse\nFree until");
        Activity dlc = open(home, tasks.getChildAt(2), FreeDlcActivity.class, R.id.freeDlcScan, " library games.");
        assertTrue(text(dlc).matches("(?s).*Checked (\\d+) of \\1 library games\\..*"));
        started(home, tasks.getChildAt(3), LibraryActivity.class);
    }

    @Test
    public void signsInByApprovalInTheSteamApp() throws Exception {
        StandIn standIn = StandIn.start();
        Accounts account = standIn.accounts();
        SignInService signIn = standIn.part(SignInService.class);
        // The Steam app is installed: the package manager has its launcher activity.
        ComponentName steam = new ComponentName(SteamMobileLauncher.PACKAGE, SteamMobileLauncher.PACKAGE + ".Main");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(steam);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(steam, main);
        signIn.confirmWith(4);
        try {
            NexusHomeActivity home = Robolectric.buildActivity(NexusHomeActivity.class).setup().get();
            Start.until(() -> home.findViewById(R.id.homeStartSteamLogin).isEnabled());
            ((EditText) home.findViewById(R.id.homeSteamAccountName)).setText(account.accountName);
            ((EditText) home.findViewById(R.id.homeSteamPassword)).setText(account.password);
            home.findViewById(R.id.homeStartSteamLogin).performClick();
            View approve = home.findViewById(R.id.homeOpenSteamConfirmation);
            Start.until(approve::isEnabled);
            assertEquals(View.GONE, home.findViewById(R.id.homeSubmitSteamGuardCode).getVisibility());
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            approve.performClick();
            assertEquals(steam, shadowOf(home).getNextStartedActivity().getComponent());

            // The Steam app approves the sign-in through the sign-in service, as a person would there.
            for (String clientId : signIn.pending()) {
                HttpsURLConnection approval = (HttpsURLConnection) new URL("https://api.steampowered.com/"
                        + "IAuthenticationService/UpdateAuthSessionWithMobileConfirmation/v1/").openConnection();
                approval.setDoOutput(true);
                approval.getOutputStream().write(("client_id=" + clientId + "&steamid=" + account.steamId
                        + "&confirm=true").getBytes(StandardCharsets.UTF_8));
                assertEquals(200, approval.getResponseCode());
            }
            Start.until(() -> home.findViewById(R.id.homeAuthPanel).getVisibility() == View.GONE);
            Start.until(() -> text(home).contains(account.personaName + "\nLevel 12"));
        } finally {
            signIn.confirmWith(account.confirmation);
        }
    }

    private static Activity open(Activity from, int link, Class<? extends Activity> screen, int refresh, String shows) {
        return open(from, from.findViewById(link), screen, refresh, shows);
    }

    /** Follows the link, presses the screen's refresh button if it has one, and waits for the text. */
    private static Activity open(Activity from, View link, Class<? extends Activity> screen, int refresh, String shows) {
        Activity opened = Robolectric.buildActivity(screen, started(from, link, screen)).setup().get();
        if (refresh != 0) opened.findViewById(refresh).performClick();
        Start.until(() -> text(opened).contains(shows));
        return opened;
    }

    /** Clicks the link and returns the intent it started, which names the screen. */
    private static Intent started(Activity from, View link, Class<? extends Activity> screen) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        link.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Each metric value (an id, then its label's string) is shown with its label just above it. */
    static void labelled(Activity screen, int... valuesAndLabels) {
        for (int i = 0; i < valuesAndLabels.length; i += 2) {
            View value = screen.findViewById(valuesAndLabels[i]);
            ViewGroup tile = (ViewGroup) value.getParent();
            View label = tile.getChildAt(tile.indexOfChild(value) - 1);
            assertTrue(value.isShown() && label instanceof TextView && label.isShown());
            assertEquals(screen.getString(valuesAndLabels[i + 1]), ((TextView) label).getText().toString());
        }
    }

    /** Every text the window shows, one a line. */
    static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text) out.append(text.getText()).append('\n');
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
