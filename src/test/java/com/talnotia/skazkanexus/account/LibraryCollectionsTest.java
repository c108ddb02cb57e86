package com.talnotia.skazkanexus.account;

import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.LibraryActivity;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.ScreenDataRefresh;
import com.talnotia.skazkanexus.StandInLogin;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;

import org.json.JSONArray;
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

import java.util.ArrayList;
import java.util.List;

import standin.CollectionsPart;
import standin.StandIn;

/**
 * Collections on the library screen against the stand-in collections service: one made there is
 * saved to the account and comes back after the install's local data is cleared, and a rename that
 * crosses another device's shows the conflict dialog, whose two choices each settle it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCollectionsTest {
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    /** Every view under the root, depth first. */
    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) out.addAll(views(group.getChildAt(index)));
        }
        return out;
    }

    private static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : views(root)) {
            if (view instanceof TextView label && view.isShown()) out.append(label.getText()).append('\n');
        }
        return out.toString();
    }

    private static View content(LibraryActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** The shown view whose text (or, for a category row, whose title) is the given one. */
    private static View find(View root, String text) {
        for (View view : views(root)) {
            if (view.isShown() && (view instanceof TextView label && label.getText().toString().equals(text)
                    || view.getContentDescription() != null
                    && view.getContentDescription().toString().startsWith(text + ", "))) return view;
        }
        throw new AssertionError("no view shows " + text + " in\n" + texts(root));
    }

    private static boolean shows(View root, String text) {
        for (View view : views(root)) {
            if (view.isShown() && view instanceof TextView label && label.getText().toString().equals(text)) return true;
        }
        return false;
    }

    /** Names the collection in the open editor and saves it (its save listener is set once shown). */
    private static void save(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        for (View view : views(editor.getWindow().getDecorView())) {
            if (view instanceof EditText input) {
                input.setText(name);
                break;
            }
        }
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Categories, manage, the collection, edit: renames it on this device. */
    private static void rename(LibraryActivity activity, String from, String to) throws Exception {
        String categories = activity.getString(R.string.catalog_categories);
        until(() -> find(content(activity), categories).isEnabled());
        find(content(activity), categories).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.collection_manage)).performClick();
        AlertDialog manage = (AlertDialog) ShadowDialog.getLatestDialog();
        int index = 0;
        while (!String.valueOf(manage.getListView().getAdapter().getItem(index)).startsWith(from + " ·")) index++;
        manage.getListView().performItemClick(null, index, index);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        save(to);
        until(() -> shows(content(activity), to));
    }

    /** Leaves the screen and comes back to it, as the user does; the screen then syncs again. */
    private static void comeBack(ActivityController<LibraryActivity> screen) {
        screen.pause().stop().restart().start().resume();
    }

    /** The account's collections as the service keeps them. */
    private JSONArray collections(String owner) {
        try {
            return new JSONObject(standIn.part(CollectionsPart.class).document(owner)).getJSONArray("collections");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject saved(String owner, String id) {
        JSONArray collections = collections(owner);
        for (int index = 0; index < collections.length(); index++) {
            if (collections.optJSONObject(index).optString("id").equals(id)) return collections.optJSONObject(index);
        }
        return new JSONObject();
    }

    private String idOf(String owner, String name) {
        JSONArray collections = collections(owner);
        for (int index = 0; index < collections.length(); index++) {
            if (collections.optJSONObject(index).optString("name").equals(name)) return collections.optJSONObject(index).optString("id");
        }
        return null;
    }

    /** Another device of the account renames the collection on the service. */
    private void renameElsewhere(String owner, String id, String name) throws Exception {
        assertNull(standIn.part(CollectionsPart.class).change(owner, new JSONObject().put("op", "put").put("id", id)
                .put("baseRevision", saved(owner, id).getInt("revision")).put("collection", new JSONObject()
                        .put("scope", "library").put("name", name).put("rule", "manual")).toString()));
    }

    @Test
    public void collectionIsSavedRestoredAndItsConflictsResolved() throws Exception {
        String owner = StandInLogin.signIn(app, standIn.accounts()).tokens.steamId;
        ScreenDataRefresh.library(new ScreenNetworkRequest(app, new SteamSessionStore(app).snapshot()));
        ActivityController<LibraryActivity> screen = Robolectric.buildActivity(LibraryActivity.class).setup();
        LibraryActivity activity = screen.get();
        until(() -> shows(activity.findViewById(R.id.libraryGamesContainer), "Lantern Road"));

        // The game card's add button (after its title), then "new": a manual collection holding it.
        Button add = null;
        boolean title = false;
        for (View view : views(activity.findViewById(R.id.libraryGamesContainer))) {
            if (view instanceof TextView label && label.getText().toString().equals("Lantern Road")) title = true;
            if (title && add == null && view instanceof Button button && button.getText().toString().equals("＋")) add = button;
        }
        add.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        save("Evening games");
        until(() -> idOf(owner, "Evening games") != null && saved(owner, idOf(owner, "Evening games")).optJSONArray("members").length() == 1);
        String id = idOf(owner, "Evening games");
        assertEquals("app:2400010", saved(owner, id).getJSONArray("members").getString(0));
        until(() -> standIn.part(CollectionsPart.class).document(owner).contains("\"library.selection\":\"" + id + "\"")
                && new AccountCloudStore(app).pendingCount() == 0);
        screen.pause().stop().destroy();

        // This install's collection data is cleared: the collection and its selection come back,
        // also when the account's answer arrives after the screen shows what this device holds.
        app.getSharedPreferences("account-library-v1-" + owner, Context.MODE_PRIVATE).edit().clear().commit();
        LibraryActivity restored;
        synchronized (standIn.part(CollectionsPart.class)) {
            screen = Robolectric.buildActivity(LibraryActivity.class).setup();
            restored = screen.get();
            until(() -> shows(restored.findViewById(R.id.libraryGamesContainer), "Quiet Orchard"));
        }
        until(() -> shows(content(restored), "Evening games")
                && shows(restored.findViewById(R.id.libraryGamesContainer), "Lantern Road")
                && !shows(restored.findViewById(R.id.libraryGamesContainer), "Quiet Orchard"));

        // Another device renames it first, so this device's rename conflicts: keep this device's.
        renameElsewhere(owner, id, "Late games");
        rename(restored, "Evening games", "Night games");
        comeBack(screen);
        String resolve = restored.getString(R.string.cloud_resolve);
        until(() -> shows(content(restored), resolve));
        find(content(restored), resolve).performClick();
        AlertDialog conflict = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(conflict.getWindow().getDecorView()).contains(
                restored.getString(R.string.cloud_conflict_review, "Late games", "Night games")));
        conflict.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> saved(owner, id).optString("name").equals("Night games"));

        // Again, and this time the account's version is kept and this device's rename dropped.
        renameElsewhere(owner, id, "Weekend games");
        rename(restored, "Night games", "Morning games");
        comeBack(screen);
        until(() -> shows(content(restored), resolve));
        find(content(restored), resolve).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> shows(content(restored), "Weekend games") && new AccountCloudStore(app).pendingCount() == 0);
        assertEquals("Weekend games", saved(owner, id).getString("name"));
        assertEquals("Weekend games", new AccountCloudStore(app).savedCollection(id).getString("name"));
    }
}
