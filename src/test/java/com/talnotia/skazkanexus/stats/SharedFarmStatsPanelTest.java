package com.talnotia.skazkanexus.stats;

import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.StandInLogin;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.farm.FarmDropObservationJournal;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedFarmStatsPanelTest {
    private static String text(SharedFarmStatsPanel panel, String tag) {
        return ((TextView) panel.findViewWithTag(tag)).getText().toString();
    }

    @Test
    public void uploadReachesTheStatsServiceAndItsAnswerIsShown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String owner = "76561198000000044";
        NexusPrivateUiWork.Binding binding = StandInLogin.signIn(app, owner, "stats");
        // Two cards observed on this device give the lifetime snapshot the panel uploads.
        new FarmCatalogStore(app, owner).put(620, "Portal 2", 3, 240);
        FarmDropObservationJournal.record(app, owner, 620, 1, System.currentTimeMillis());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedFarmStatsPanel panel = new SharedFarmStatsPanel(activity);
        activity.setContentView(panel);
        panel.resumeForParent(binding);
        until(panel::isReady);
        assertEquals(activity.getString(R.string.stats_local_estimate, 2L, 0L), text(panel, "sharedFarmLocal"));

        // The upload is answered for this device only until the account is verified.
        panel.findViewWithTag("sharedFarmRefresh").performClick();
        until(() -> text(panel, "sharedFarmStatus").equals(activity.getString(R.string.stats_verify_required)));

        // Verification opens the community sign-in page; its return to the stats service proves the account.
        panel.findViewWithTag("sharedFarmVerify").performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        String back = Uri.parse(opened.getDataString()).getQueryParameter("openid.return_to")
                + "&openid.claimed_id=" + Uri.encode("https://steamcommunity.com/openid/id/" + owner);
        HttpsURLConnection proof = (HttpsURLConnection) new URL(back).openConnection();
        assertEquals(200, proof.getResponseCode());

        panel.findViewWithTag("sharedFarmRefresh").performClick();
        until(() -> text(panel, "sharedFarmStatus").equals(activity.getString(R.string.stats_account_ready)));
        assertTrue(text(panel, "sharedFarmTotals").startsWith(
                activity.getString(R.string.stats_account_counters, 2, 0, 0L, 0L)));
    }
}
