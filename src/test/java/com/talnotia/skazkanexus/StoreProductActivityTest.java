/*
 * Opens StoreProductActivity for one AppID per instance through EXTRA_APP_ID, in the US region
 * with USD, and waits for its loads with PricesActivityTest.until. The first instance checks the
 * loaded page: title, prices, info, offers, trailers and one screenshot thumbnail. The second
 * instance drives the wishlist button both ways. Before each next step it waits until
 * StoreSitePart's wishlist has changed and the button is enabled again with its new label.
 */
package com.talnotia.skazkanexus;

import static com.talnotia.skazkanexus.BadgesActivityTest.text;
import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static com.talnotia.skazkanexus.StoreScreensTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.talnotia.skazkanexus.prices.SteamRegionPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.StandIn;
import standin.StoreSitePart;

/**
 * The product page against the stand-in: title, price, history, offers and media of one app, and
 * a wishlist add and remove that the stand-in's store wishlist follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreProductActivityTest {
    /**
     * Kept for the class so the test can reach StoreSitePart through part().
     */
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    @Before
    public void signIn() throws Exception {
        StandInLogin.signIn(app, standIn.accounts());
        // Sets USD, so the price line reads "USD 18.74 · lowest USD 12.49".
        SteamRegionPreferences.setSelection(app, "US", "USD");
    }

    /**
     * Each call builds a new activity to resumed for the given AppID.
     */
    private static StoreProductActivity open(Context app, int appId) {
        return Robolectric.buildActivity(StoreProductActivity.class,
                new Intent(app, StoreProductActivity.class).putExtra(StoreProductActivity.EXTRA_APP_ID, appId)).setup().get();
    }

    @Test
    public void showsTheProductAndFollowsTheWishlist() throws Exception {
        StoreProductActivity activity = open(app, 2400050);
        // The store_detail_updated status marks the end of the load; the checks below read the
        // filled views.
        until(() -> text(activity, R.id.storeProductStatus).equals(activity.getString(R.string.store_detail_updated)));
        assertEquals("Harbor Lights", text(activity, R.id.storeProductTitle));
        // startsWith, because the price line goes on past the current and lowest prices.
        assertTrue(text(activity, R.id.storeProductPrice).startsWith("USD 18.74 · lowest USD 12.49"));
        // The info must hold the period-changes label followed by ": 4".
        assertTrue(text(activity, R.id.storeProductInfo).contains(activity.getString(R.string.store_info_period_changes) + ": 4"));
        assertTrue(texts(activity.findViewById(R.id.storeProductOffers)).contains("Harbor Lights Deluxe"));
        assertTrue(texts(activity.findViewById(R.id.storeProductTrailers)).contains("Launch trailer"));
        ArrayList<View> thumbs = new ArrayList<>();
        // Matches thumbnails by the content description gallery_item with 3; exactly one may carry
        // it.
        activity.findViewById(R.id.storeProductScreenshots).findViewsWithText(thumbs,
                activity.getString(R.string.gallery_item, 3), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, thumbs.size());

        // A second activity opens while the first stays; 2400090 is not on the wishlist at the
        // start.
        StoreProductActivity other = open(app, 2400090);
        StoreSitePart site = standIn.part(StoreSitePart.class);
        // The button stays disabled until the page has loaded, so the test waits before clicking.
        until(() -> other.findViewById(R.id.storeProductWishlist).isEnabled());
        // This page shows gallery_missing in its screenshots area, matched with the trailing line
        // break as texts returns it.
        assertTrue(texts(other.findViewById(R.id.storeProductScreenshots)).contains(other.getString(R.string.gallery_missing) + "\n"));
        assertFalse(site.wishlist().contains(2400090));
        other.findViewById(R.id.storeProductWishlist).performClick();
        // Waits for both the store-side wishlist and the button, whose label becomes the remove
        // action.
        until(() -> site.wishlist().contains(2400090) && other.findViewById(R.id.storeProductWishlist).isEnabled()
                && text(other, R.id.storeProductWishlist).equals(other.getString(R.string.store_detail_wishlist_remove)));
        other.findViewById(R.id.storeProductWishlist).performClick();
        // Removal must clear the store wishlist and turn the label back to the add action.
        until(() -> !site.wishlist().contains(2400090) && other.findViewById(R.id.storeProductWishlist).isEnabled()
                && text(other, R.id.storeProductWishlist).equals(other.getString(R.string.store_detail_wishlist_add)));
    }
}
