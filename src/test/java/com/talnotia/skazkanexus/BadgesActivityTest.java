/*
 * Drives BadgesActivity against the StandIn account. A refresh fills the list, the view-mode
 * dialog switches between grid and list layouts, and search narrows the rows. A tap opens
 * BadgeDetailActivity with the badge's fields as extras. A second test seeds BadgeStore as a
 * profile refresh would and checks that opening the list fetches the missing artwork. Rows are
 * found as clickable view groups and read from their TextView children, and any screen opened
 * through open() is torn down after its test.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazkanexus.badges.BadgeStore;
import com.talnotia.skazkanexus.steam.webapi.SteamBadge;
import com.talnotia.skazkanexus.steam.webapi.SteamBadges;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Accounts;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class BadgesActivityTest {
    /**
     * Read once for the class; both tests sign in with this account.
     */
    private static Accounts account;

    @BeforeClass
    public static void startStandIn() throws Exception {
        account = StandIn.start().accounts();
    }

    @Test
    public void refreshListsTheAccountsBadgesSearchFiltersAndATapOpensThatBadge() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandInLogin.signIn(app, account);
        BadgesActivity screen = open();
        // Before any refresh the status shows the never-synced text, which the test also uses as
        // the sign that the screen has loaded.
        until(() -> text(screen, R.id.dataStatus).equals(app.getString(R.string.common_never_synced)));

        screen.findViewById(R.id.dataRefresh).performClick();
        // A collection sync may show the stored badges before their artwork; the refresh ends with it.
        String untitled = app.getString(R.string.badge_detail_title_default) + "\n";
        until(() -> rows(screen).size() == 5 && rows(screen).stream().noneMatch(row -> row.startsWith(untitled)));
        // The stand-in's five badges, named by the artwork the refresh stored.
        String all = String.join("|", rows(screen));
        // Four of the five titles are checked by name; the count of five comes from the wait
        // above.
        for (String title : new String[] {"Years of Service", "Game Collector", "Orchard Keeper",
                "Lantern Bearer"}) {
            assertTrue(all, all.contains(title + "\n"));
        }
        // The summary must end with badges_summary formatted with 5, 1, 12 and 1234.
        assertTrue(text(screen, R.id.dataSummary),
                text(screen, R.id.dataSummary).endsWith(app.getString(R.string.badges_summary, 5, 1, 12, 1234)));

        // View mode Grid, then List: each time every row is laid out in the chosen mode.
        ViewGroup list = screen.findViewById(R.id.dataList);
        // In grid mode the list's first child is not clickable itself, and its first child stacks
        // vertically. In list mode the first child is the clickable row, laid out horizontally.
        // Each wait checks the listener so the orientation is read only after the relayout.
        view(screen, 0);
        until(() -> !list.getChildAt(0).hasOnClickListeners());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getOrientation());
        view(screen, 1);
        until(() -> list.getChildAt(0).hasOnClickListeners());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) list.getChildAt(0)).getOrientation());

        ((EditText) screen.findViewById(R.id.dataSearch)).setText("lantern");
        // Lowercase "lantern" matches the title "Lantern Bearer", leaving exactly one row.
        until(() -> rows(screen).size() == 1);
        assertTrue(rows(screen).get(0).startsWith("Lantern Bearer\n"));

        // row() returns the first clickable view, which after the search is the Lantern Bearer
        // row.
        row(screen.findViewById(R.id.dataList)).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(BadgeDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The extras carry app 2400010, badge 1, level 1, 100 XP, its time and border 0. The
        // border is read with a default of -1, so a 0 proves the extra was sent.
        assertEquals(2400010, opened.getIntExtra(BadgeDetailActivity.EXTRA_APP_ID, 0));
        assertEquals(1, opened.getIntExtra(BadgeDetailActivity.EXTRA_BADGE_ID, 0));
        assertEquals(1, opened.getIntExtra(BadgeDetailActivity.EXTRA_LEVEL, 0));
        assertEquals(100, opened.getIntExtra(BadgeDetailActivity.EXTRA_XP, 0));
        assertEquals(1646092800L, opened.getLongExtra(BadgeDetailActivity.EXTRA_TIME, 0L));
        assertEquals(0, opened.getIntExtra(BadgeDetailActivity.EXTRA_BORDER, -1));
    }

    @Test
    public void storedBadgesWithoutArtworkGetItWhenTheListOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandInLogin.signIn(app, account);
        // As a profile refresh leaves them: badges stored, no artwork yet.
        new BadgeStore(app).replace(account.steamId, new SteamBadges(1234, 12, 66, 1200,
                List.of(new SteamBadge(1, 3, 1609459200L, 150, 0, 0, 0L, 0))), System.currentTimeMillis());
        BadgesActivity screen = open();
        // The row must carry the artwork title once the screen has fetched it.
        until(() -> rows(screen).size() == 1 && rows(screen).get(0).startsWith("Years of Service\n"));
        // common_last_sync formatted with an empty argument gives its fixed prefix, so this checks
        // the status start whatever time follows.
        assertTrue(text(screen, R.id.dataStatus).startsWith(app.getString(R.string.common_last_sync, "")));
    }

    /**
     * Remembered so closeScreen can tear the screen down; it stays null when a test never opens
     * one.
     */
    private ActivityController<BadgesActivity> opened;

    private BadgesActivity open() {
        opened = Robolectric.buildActivity(BadgesActivity.class).setup();
        return opened.get();
    }

    /** The screen closes, so a list work still running delivers to no later test's main looper. */
    @After
    public void closeScreen() {
        if (opened != null) opened.pause().stop().destroy();
    }

    /** The toolbar's view button (it names the mode shown), then Grid (0) or List (1). */
    private static void view(BadgesActivity screen, int mode) {
        // Collects views showing either mode label and clicks the first, which is the toolbar
        // button whichever mode it names. The latest dialog is then the mode chooser, and mode is
        // the position clicked in its list.
        ArrayList<View> buttons = new ArrayList<>();
        for (int label : new int[] {R.string.catalog_grid, R.string.catalog_list}) {
            screen.findViewById(android.R.id.content).findViewsWithText(buttons, screen.getString(label),
                    View.FIND_VIEWS_WITH_TEXT);
        }
        buttons.get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, mode, mode);
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of each clickable row in the list. */
    static List<String> rows(android.app.Activity screen) {
        List<String> found = new ArrayList<>();
        collect(screen.findViewById(R.id.dataList), found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        // A clickable group counts as a row. Its direct non-Button TextViews are added, and
        // nothing below it is searched. Any other group is searched recursively, and plain views
        // add nothing.
        if (view.hasOnClickListeners() && view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof TextView text && !(text instanceof android.widget.Button)) {
                    found.add(text.getText().toString());
                }
            }
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    /**
     * Depth-first; returns the first view with a click listener, the starting view included, or
     * null.
     */
    private static View row(View view) {
        if (view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
