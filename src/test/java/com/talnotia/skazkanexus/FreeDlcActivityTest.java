/*
 * Drives FreeDlcActivity under Robolectric for a signed-in account and uses until to poll after
 * each step, because the scan, the select-all, the add and the re-scan finish later than the click
 * that starts them. The steps must run in this order: a scan enables select-all, a checked entry
 * enables add, add asks for confirmation in a dialog, and the re-scan then updates the stored
 * receipt. The results are read from the status line, the StoreSitePart's owned list and
 * FreeDlcReceiptStore under the signed-in owner's steam id.
 */
package com.talnotia.skazkanexus;

import static com.talnotia.skazkanexus.BadgesActivityTest.text;
import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static com.talnotia.skazkanexus.StoreScreensTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.talnotia.skazkanexus.dlc.FreeDlcReceiptStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.StandIn;
import standin.StoreSitePart;

/**
 * The free DLC screen against the stand-in store: a scan of one owned game lists its free DLC,
 * adding it (still checked after a rotation) claims the free licence and keeps a receipt, and a
 * later scan skips it as owned.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeDlcActivityTest {
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    /**
     * The reset clears the static instance field of FreeDlcController, so the next test's screens
     * start with a new controller.
     */
    @After
    public void endController() throws Exception {
        NexusHomeActivityTest.endFreeDlcController();
    }

    /**
     * Every wait matches this text by prefix, so more text after the expected message is allowed.
     */
    private static String status(FreeDlcActivity activity) {
        return ((TextView) activity.findViewById(R.id.freeDlcStatus)).getText().toString();
    }

    @Test
    public void scanListsTheFreeDlcAndAddingClaimsItWithAReceipt() throws Exception {
        String owner = StandInLogin.signIn(app, standIn.accounts()).tokens.steamId;
        // EXTRA_BASE_APP_ID limits the scan to base game 2400010, and setup() takes the activity
        // through create, start and resume.
        ActivityController<FreeDlcActivity> screen = Robolectric.buildActivity(FreeDlcActivity.class, new Intent(app, FreeDlcActivity.class)
                .putExtra(FreeDlcActivity.EXTRA_BASE_APP_ID, 2400010)).setup();
        FreeDlcActivity activity = screen.get();
        // Clicking before the scan button is enabled would not start a scan, so the test waits for
        // the screen to get ready.
        until(() -> activity.findViewById(R.id.freeDlcScan).isEnabled());

        activity.findViewById(R.id.freeDlcScan).performClick();
        // free_dlc_found filled with 1 means the scan found exactly one free DLC for the base
        // game.
        until(() -> status(activity).startsWith(activity.getString(R.string.free_dlc_found, 1)));
        String rows = texts(activity.findViewById(R.id.freeDlcRows));
        // The rows text is the assertion message, so a failure prints what was listed.
        assertTrue(rows, rows.contains("Lantern Road - Night Market\n")
                && rows.contains(" · " + activity.getString(R.string.free_dlc_state_available) + "\n"));

        until(() -> activity.findViewById(R.id.freeDlcSelectAll).isEnabled());
        activity.findViewById(R.id.freeDlcSelectAll).performClick();
        // A rotation keeps the checked entry, so the new screen offers to add it.
        FreeDlcActivity turned = screen.recreate().get();
        until(() -> turned.findViewById(R.id.freeDlcAdd).isEnabled()
                && text(turned, R.id.freeDlcAdd).equals(turned.getString(R.string.free_dlc_add, 1)));
        turned.findViewById(R.id.freeDlcAdd).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // dlc_result_counts filled with 1, 0, 0, 0 expects one added entry and none in the three
        // other counts.
        until(() -> status(turned).startsWith(turned.getString(R.string.dlc_result_counts, 1, 0, 0, 0)));
        assertTrue(standIn.part(StoreSitePart.class).owned().contains(2400011));
        List<FreeDlcReceiptStore.Receipt> receipts = new FreeDlcReceiptStore(app).load(owner);
        assertEquals(1, receipts.size());
        // One list compares the receipt's fields: DLC 2400011, base game 2400010, package 310011,
        // state "added" and confirmedBy "app".
        assertEquals(List.of(2400011, 2400010, 310011, "added", "app"), List.of(receipts.get(0).appId(),
                receipts.get(0).baseAppId(), receipts.get(0).packageId(), receipts.get(0).state(), receipts.get(0).confirmedBy()));

        // Now that the store reports the DLC as owned, a second scan finds nothing to add and
        // moves the kept receipt from "added" to "owned".
        turned.findViewById(R.id.freeDlcScan).performClick();
        until(() -> status(turned).startsWith(turned.getString(R.string.dlc_none)));
        assertEquals("owned", new FreeDlcReceiptStore(app).load(owner).get(0).state());
    }
}
