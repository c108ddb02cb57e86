/*
 * Signs in through StandInLogin and writes this device's theme, language and country straight into
 * their preference files. It drives AccountActivity by finding buttons by their text and reading
 * the status line by its position. After verify and save, it clears those files and the account's
 * library file, then opens a fresh screen and confirms a restore. It finally waits until the
 * preference readers return the saved values. Every wait goes through PricesActivityTest.until,
 * because the screen's work finishes after the click returns.
 */
package com.talnotia.skazkanexus;

import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.CollectionsPart;
import standin.StandIn;

/**
 * The cloud account screen against the stand-ins: verify opens the Steam sign-in address the stats
 * service handed out, save puts this device's theme, language and region on the account, and a
 * new install restores them from there.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    /**
     * Kept for the class so the test can read the collections part that the account is saved to.
     */
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    /** This install's own settings, written as the settings screen leaves them on the device. */
    private void settings(String theme, String language, String country) {
        // These three file names are the ones cleared to simulate a new install below.
        app.getSharedPreferences("ui-theme-v1", Context.MODE_PRIVATE).edit().putString("mode", theme).commit();
        app.getSharedPreferences("language-v1", Context.MODE_PRIVATE).edit().putString("language", language).commit();
        app.getSharedPreferences("steam-region-v1", Context.MODE_PRIVATE).edit().putString("country", country).commit();
    }

    /**
     * Searches the page content for a Button whose text equals the given string resource.
     */
    private static Button button(AccountActivity activity, int text) {
        return button(activity.findViewById(R.id.responsive_content), activity.getString(text));
    }

    /**
     * Depth-first search in child order: a matching Button ends the search, any view group is
     * descended into, and null means nothing matched.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button button && button.getText().toString().equals(text)) return button;
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                Button found = button(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The status line: the fifth view of the page, after back, title, identity and description. */
    private static String status(AccountActivity activity) {
        ViewGroup page = activity.findViewById(R.id.responsive_content);
        // Depends on the page's view order; a view inserted before the status would shift this
        // index.
        return ((TextView) page.getChildAt(4)).getText().toString();
    }

    /** The account's saved settings as the collections service keeps them. */
    private JSONObject saved(String owner) {
        try {
            // The account's stored JSON document, with the settings under preferences.nexus. A
            // parse failure becomes an AssertionError rather than a checked exception, so this can
            // be used inside a wait lambda.
            return new JSONObject(standIn.part(CollectionsPart.class).document(owner))
                    .getJSONObject("preferences").getJSONObject("nexus");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void verifiesSavesAndRestoresTheAccountSettings() throws Exception {
        // The signed-in Steam ID names the owner of the collections document and the account's
        // library preferences file.
        String owner = StandInLogin.signIn(app, standIn.accounts()).tokens.steamId;
        settings("oled", "ru", "KZ");
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class);
        AccountActivity activity = screen.setup().get();
        // The test waits for the cloud_saved status before pressing any button.
        until(() -> status(activity).equals(activity.getString(R.string.cloud_saved)));

        button(activity, R.string.cloud_verify).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The verify link must open the Steam OpenID login and carry stats.example, the host the
        // stats service handed out.
        assertTrue(link.getDataString(), link.getDataString().startsWith("https://steamcommunity.com/openid/login?")
                && link.getDataString().contains("stats.example"));

        button(activity, R.string.cloud_save).performClick();
        // Each of the three reads fetches the document again, so the wait ends only once all three
        // values have reached the collections service.
        until(() -> saved(owner).optString("theme").equals("oled") && saved(owner).optString("language").equals("ru")
                && saved(owner).optString("country").equals("KZ"));
        screen.pause().stop().destroy();

        // A new install: nothing of this account's on the device until it is restored.
        for (String file : new String[] {"ui-theme-v1", "language-v1", "steam-region-v1", "account-library-v1-" + owner}) {
            app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().commit();
        }
        AccountActivity fresh = Robolectric.buildActivity(AccountActivity.class).setup().get();
        until(() -> status(fresh).equals(fresh.getString(R.string.cloud_saved)));
        button(fresh, R.string.cloud_restore).performClick();
        // Pressing restore shows an AlertDialog; the latest dialog shown is taken to be the
        // confirmation.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation says what a restore replaces.
        assertEquals("Restore settings", shadowOf(confirm).getTitle().toString());
        assertEquals("Replace the theme, language and country on this device with the ones saved in your cloud account?",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Restore is done when all three preference readers return the values saved earlier.
        until(() -> ThemePreferences.mode(app).equals("oled") && LanguagePreferences.language(app).equals("ru")
                && SteamRegionPreferences.country(app).equals("KZ"));
    }
}
