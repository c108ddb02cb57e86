package com.talnotia.skazkanexus.account;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.Accounts;
import standin.StandIn;

/**
 * Collections synced through AccountCloudStore with the stand-in collections service: what one
 * install saved comes back after its local data is cleared, and a change made from a stale copy
 * comes back as the conflict the screens resolve.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCloudStoreTest {
    private static Accounts account;

    @BeforeClass
    public static void standIn() throws Exception {
        account = StandIn.start().accounts();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        new SteamSessionStore(app).save(new AuthTokens(account.steamId, account.accountName,
                account.issue(account.steamId, 3600L, "renew", "derive"), account.issue(account.steamId, 600L, "web")));
    }

    /** Syncs until the queue is empty or a sync fails, and returns the last result. */
    private static String sync(AccountCloudStore store) throws Exception {
        String result;
        int rounds = 0;
        do {
            CompletableFuture<String> done = new CompletableFuture<>();
            store.sync(done::complete);
            result = done.get(30, TimeUnit.SECONDS);
        } while (result.isEmpty() && store.pendingCount() > 0 && ++rounds < 5);
        return result;
    }

    private static JSONObject put(String id, int baseRevision, String name) throws Exception {
        return new JSONObject().put("op", "put").put("id", id).put("baseRevision", baseRevision)
                .put("collection", new JSONObject().put("name", name).put("scope", "library"));
    }

    private SharedPreferences local() {
        return app.getSharedPreferences("account-library-v1-" + account.steamId, Context.MODE_PRIVATE);
    }

    @Test
    public void savedCollectionIsRestoredAfterLocalDataIsCleared() throws Exception {
        AccountCloudStore store = new AccountCloudStore(app);
        store.change(put("favourites", 0, "Favourites"));
        store.change(new JSONObject().put("op", "members").put("id", "favourites")
                .put("members", new JSONArray().put("2400030").put("2400010")).put("present", true));
        assertEquals("", sync(store));

        local().edit().clear().commit();
        AccountCloudStore cleared = new AccountCloudStore(app);
        assertEquals(0, cleared.collections("library").length());

        assertEquals("", sync(cleared));
        JSONArray restored = cleared.collections("library");
        assertEquals(1, restored.length());
        assertEquals("Favourites", restored.getJSONObject(0).getString("name"));
        assertEquals("[\"2400010\",\"2400030\"]", restored.getJSONObject(0).getJSONArray("members").toString());
        assertEquals(2, restored.getJSONObject(0).getInt("revision"));
    }

    @Test
    public void changeFromAStaleCopyComesBackAsAConflictAndKeepingItWins() throws Exception {
        AccountCloudStore store = new AccountCloudStore(app);
        store.change(put("backlog", 0, "Backlog"));
        assertEquals("", sync(store));
        Map<String, ?> staleCopy = local().getAll();

        // Another device renames the collection first.
        store.change(put("backlog", 1, "Later"));
        assertEquals("", sync(store));

        // This device still holds revision 1 and renames it too.
        SharedPreferences.Editor restore = local().edit().clear();
        for (Map.Entry<String, ?> entry : staleCopy.entrySet()) {
            if (entry.getValue() instanceof Long value) restore.putLong(entry.getKey(), value);
            else restore.putString(entry.getKey(), (String) entry.getValue());
        }
        restore.commit();
        AccountCloudStore stale = new AccountCloudStore(app);
        stale.change(put("backlog", stale.savedCollection("backlog").getInt("revision"), "Someday"));
        assertEquals("collection_changed", sync(stale));
        assertEquals("Someday", stale.conflictOperation().getJSONObject("collection").getString("name"));
        assertEquals("Later", stale.savedCollection("backlog").getString("name"));

        stale.resolveConflict(stale.conflictOperation().getString("mutationId"), true);
        assertEquals("", sync(stale));
        assertEquals(0, stale.pendingCount());
        assertEquals("Someday", stale.savedCollection("backlog").getString("name"));
        assertEquals(3, stale.savedCollection("backlog").getInt("revision"));
    }
}
