/*
 * Drives PricesActivity under Robolectric and reads its state back only from views. Before each
 * test the account is signed in, the region is fixed to DE with EUR, and AppID 2400010 is watched
 * in PriceWatchStore, so the screen opens with one known row. The screen's loads end later on the
 * main looper, so the test waits with until, which idles that looper between polls. A row is the
 * two text lines of a LinearLayout card in the list, and a title is its first line.
 * StoreProductActivityTest reuses until through a static import.
 */
package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazkanexus.prices.PriceWatchStore;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.StandIn;

/**
 * The prices screen against the stand-in: it lists the signed-in account's watched game and, after
 * the wishlist import, its wishlisted games with their current prices in the chosen region; it
 * sorts and filters them, ends and renews a wishlisted game's watch from its details, adds a
 * typed AppID and refuses a malformed one.
 */
@RunWith(RobolectricTestRunner.class)
public class PricesActivityTest {
    /**
     * Shared by every test in the class and set once in standIn; signIn needs it before each test.
     */
    private static Accounts accounts;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void standIn() throws Exception {
        accounts = StandIn.start().accounts();
    }

    @Before
    public void signIn() throws Exception {
        StandInLogin.signIn(app, accounts);
        // Fixes the currency the test expects, so prices read as "EUR 18.74" and "EUR 19.99".
        SteamRegionPreferences.setSelection(app, "DE", "EUR");
        // Gives the screen its first row before any wishlist import; the test's first wait depends
        // on it.
        new PriceWatchStore(app).watch(2400010, "Lantern Road");
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once, so the whole wait, with its 25 ms sleeps, is capped at 20
        // seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling runs the tasks posted to the main looper, so the results of background work
            // reach the views before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("condition not reached");
            Thread.sleep(25);
        }
    }

    private static List<String> rows(PricesActivity activity) {
        LinearLayout list = activity.findViewById(R.id.pricesList);
        List<String> rows = new ArrayList<>();
        for (int index = 0; index < list.getChildCount(); index++) {
            // Only LinearLayout children count as rows, and any other child of the list is
            // skipped.
            if (list.getChildAt(index) instanceof LinearLayout card) {
                // Each card's first TextView gives the title and its second the price line, joined
                // by a line break so callers can match a prefix and a substring.
                rows.add(((TextView) card.getChildAt(0)).getText() + "\n" + ((TextView) card.getChildAt(1)).getText());
            }
        }
        return rows;
    }

    private static List<String> titles(PricesActivity activity) {
        List<String> titles = new ArrayList<>();
        // Cuts each row at its first line break, so the title is the card's first text as long as
        // that text holds no break itself.
        for (String row : rows(activity)) titles.add(row.substring(0, row.indexOf('\n')));
        return titles;
    }

    /** Opens the row's details and presses the dialog's button with the text. */
    public static void pressInDetails(PricesActivity activity, String title, int button) {
        // Finds the row by the text prices_row + ": " + title; the details then open as the latest
        // dialog.
        StoreScreensTest.find(activity.findViewById(R.id.pricesList),
                activity.getString(R.string.prices_row) + ": " + title).performClick();
        // Finds the button by its label inside that dialog's decor view.
        StoreScreensTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(button)).performClick();
    }

    private static String summary(PricesActivity activity) {
        return ((TextView) activity.findViewById(R.id.pricesSummary)).getText().toString();
    }

    private static String status(PricesActivity activity) {
        return ((TextView) activity.findViewById(R.id.pricesStatus)).getText().toString();
    }

    @Test
    public void listsSortsFiltersAndAddsGamesWithRegionPrices() throws Exception {
        PricesActivity activity = Robolectric.buildActivity(PricesActivity.class).setup().get();
        // Waits for the row watched in signIn before anything is clicked.
        until(() -> titles(activity).contains("Lantern Road"));

        activity.findViewById(R.id.pricesSyncWishlist).performClick();
        // The wait covers both the three imported titles and a Harbor Lights price, so the Lantern
        // Road price check runs after prices have arrived.
        until(() -> titles(activity).containsAll(List.of("Harbor Lights", "Ember Atlas", "Glass Meridian"))
                && rows(activity).stream().anyMatch(row -> row.startsWith("Harbor Lights") && row.contains("EUR 18.74")));
        assertTrue(rows(activity).stream().anyMatch(row -> row.startsWith("Lantern Road") && row.contains("EUR 19.99")));

        // The import watches the wishlist; a wishlist game no longer watched offers the watch again.
        pressInDetails(activity, "Harbor Lights", R.string.browse_unwatch);
        // Ending the watch moves the summary's second argument from 4 to 3 and leaves 4 games and
        // the third argument at 3.
        until(() -> summary(activity).equals(activity.getString(R.string.prices_summary, 4, 3, 3)));
        pressInDetails(activity, "Harbor Lights", R.string.browse_watch);
        // 2400050 is Harbor Lights's AppID. Watching it again brings the second argument back to
        // 4.
        until(() -> new PriceWatchStore(app).watched().contains(2400050)
                && summary(activity).equals(activity.getString(R.string.prices_summary, 4, 4, 3)));

        activity.findViewById(R.id.pricesSort).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        until(() -> titles(activity).equals(List.of("Harbor Lights", "Lantern Road", "Ember Atlas", "Glass Meridian")));

        activity.findViewById(R.id.pricesFilter).performClick();
        AlertDialog filters = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the filter list's first item; it takes effect only after the positive button, and
        // it leaves two rows.
        filters.getListView().performItemClick(null, 0, 0);
        filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> titles(activity).equals(List.of("Harbor Lights", "Ember Atlas")));

        EditText appId = activity.findViewById(R.id.pricesAppId);
        // A letter in the AppID must be refused with both a status and a field error.
        appId.setText("24000a");
        activity.findViewById(R.id.pricesAdd).performClick();
        assertEquals(activity.getString(R.string.prices_invalid_appid), status(activity));
        assertEquals(activity.getString(R.string.prices_invalid_appid), appId.getError().toString());
        // The refused input must store no watch, not even its leading digits read as 24000.
        assertFalse(new PriceWatchStore(app).watched().contains(24000));

        appId.setText("2400090");
        activity.findViewById(R.id.pricesAdd).performClick();
        // The refresh result counts 5 games: Lantern Road, the three imported ones and 2400090.
        until(() -> new PriceWatchStore(app).watched().contains(2400090) && status(activity).equals(
                activity.getString(R.string.prices_refresh_result, 5, 0)));
    }
}
