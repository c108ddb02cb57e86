/*
 * Runs a background pass that turns an account's release reminders and opt-in collection alerts
 * into notifications. wanted tells a scheduler whether any of them is switched on for the current
 * account. run then checks a rotating batch of reminders, free-to-keep game giveaways and free DLC
 * for owned games. It keeps its cursors and the sets already seen in the collection-alerts
 * preferences, keyed by account id. Before it notifies or saves, it checks that the same account
 * is still active. notifyNew compares each current set with the last stored one and announces only
 * additions.
 */
package com.talnotia.skazkanexus.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.FreeDlcActivity;
import com.talnotia.skazkanexus.FreeOffersActivity;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.StoreProductActivity;
import com.talnotia.skazkanexus.i18n.DynamicStrings;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.net.ProductDataClient;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.service.SessionNotification;
import com.talnotia.skazkanexus.steam.AccountContext;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks for release reminders and account collection alerts. */
public final class CollectionAlerts {
    public static boolean wanted(Context context) {
        String id = AccountContext.id(context); if (id.isBlank()) return false;
        var prefs = context.getSharedPreferences("collection-alerts", Context.MODE_PRIVATE);
        if (prefs.getBoolean("giveaways:" + id, false) || prefs.getBoolean("dlc:" + id, false)) return true;
        for (String key : context.getSharedPreferences("release-reminders", Context.MODE_PRIVATE).getAll().keySet())
            if (key.startsWith(id + ":")) return true;
        return false;
    }

    public static void run(Context context) throws Exception {
        // This form owns the product client and closes it when the pass ends; the other form
        // leaves closing to its caller.
        try (ProductDataClient product = new ProductDataClient(context)) { run(context, product); }
    }

    public static void run(Context context, ProductDataClient product) throws Exception {
        String id = AccountContext.id(context); if (id.isBlank()) return;
        var alerts = context.getSharedPreferences("collection-alerts", Context.MODE_PRIVATE);
        var reminders = context.getSharedPreferences("release-reminders", Context.MODE_PRIVATE);
        NexusStoreClient store = new NexusStoreClient(product);
        String country = SteamRegionPreferences.resolvedCountry(context);
        SessionNotification notifications = new SessionNotification(context);
        // Reminders are checked in rotating batches; the cursor is kept in preferences.
        List<Integer> scheduled = new ArrayList<>();
        for (String key : reminders.getAll().keySet()) if (key.startsWith(id + ":")) {
            // Keys whose part after the prefix is not an integer are skipped.
            try { scheduled.add(Integer.parseInt(key.substring(id.length() + 1))); } catch (Exception ignored) {}
        }
        if (!scheduled.isEmpty()) {
            // floorMod keeps a stored cursor in range after reminders were removed; with 130
            // reminders and cursor 120 the batch is the last 10, and the saved cursor becomes (120
            // + 10) % 130 = 0.
            Collections.sort(scheduled); int cursor = Math.floorMod(alerts.getInt("release-cursor:" + id, 0), scheduled.size());
            var batch = scheduled.subList(cursor, Math.min(cursor + 60, scheduled.size())); NexusStoreClient.Query reminderQuery = new NexusStoreClient.Query();
            reminderQuery.country = country; reminderQuery.appIds = List.copyOf(batch); reminderQuery.limit = 100;
            for (NexusStoreClient.Product item : store.search(reminderQuery).items) {
                // Returning here skips saving the cursor, so the same batch is checked again on
                // the next pass.
                if (!id.equals(AccountContext.id(context)) || Thread.currentThread().isInterrupted()) return;
                // Only products whose release day has been reached are announced.
                if (item.comingSoon || item.releaseDay.isBlank()) continue;
                // A release day that does not parse skips the item, and a day equal to today
                // counts as released.
                boolean released; try { released = !LocalDate.parse(item.releaseDay).isAfter(LocalDate.now()); }
                catch (Exception ignored) { continue; } if (!released) continue;
                notifications.collectionEvent(item.appId, new DynamicStrings(context).format("release_notification", R.string.release_notification, item.name),
                        StoreProductActivity.class);
                // A failure earlier in the pass leaves the reminder active for the next pass.
                reminders.edit().remove(id + ":" + item.appId).apply();
            }
            alerts.edit().putInt("release-cursor:" + id, (cursor + batch.size()) % scheduled.size()).apply();
        }
        Set<Integer> owned = new HashSet<>();
        for (LibraryGame game : AccountContext.library(context, id)) owned.add(game.appId);
        if (alerts.getBoolean("giveaways:" + id, false)) {
            // Only items of kind keep and type game that the account does not already own are
            // gathered, as strings to match the stored seen set.
            JSONObject free = store.promotions(country); JSONArray data = free.optJSONArray("items");
            Set<String> ids = new HashSet<>(); if (data != null) for (int i = 0; i < data.length(); i++) {
                var item = data.optJSONObject(i); if (item != null && "keep".equals(item.optString("kind"))
                        && "game".equals(item.optString("type")) && !owned.contains(item.optInt("appId"))) ids.add(Integer.toString(item.optInt("appId")));
            }
            // A partial response is neither announced nor stored, so items it lacks cannot come
            // back as new on a later full pass.
            if (id.equals(AccountContext.id(context)) && !free.optBoolean("partial"))
                notifyNew(context, alerts, id, "giveaways:" + id + ":" + country, ids, FreeOffersActivity.class);
        }
        if (alerts.getBoolean("dlc:" + id, false) && !owned.isEmpty()) {
            List<Integer> library = new ArrayList<>(owned); Collections.sort(library);
            int cursor = Math.floorMod(alerts.getInt("dlc-cursor:" + id, 0), library.size());
            NexusStoreClient.Query query = new NexusStoreClient.Query(); query.country = country; query.limit = 100;
            // Each pass covers 50 owned apps, read in up to 10 pages of 100 results.
            query.freeDlcBaseAppIds = List.copyOf(library.subList(cursor, Math.min(cursor + 50, library.size())));
            Set<String> ids = new HashSet<>(); boolean complete = false;
            for (int page = 0; page < 10 && !Thread.currentThread().isInterrupted(); page++) {
                NexusStoreClient.SearchResult result = store.search(query);
                // An unknown catalog version fails the pass instead of reading as an empty result.
                if (result.freeDlcCatalogVersion != 1) throw new IllegalStateException("dlc_catalog");
                for (NexusStoreClient.Product item : result.items) if (!owned.contains(item.appId)) ids.add(Integer.toString(item.appId));
                if (!result.hasMore) { complete = true; break; } query.offset = result.nextOffset;
            }
            if (!id.equals(AccountContext.id(context))) return;
            // When the page limit ran out or the thread was interrupted, nothing is announced and
            // the cursor stays, so the same slice is tried again.
            if (!complete) return;
            // The key includes the slice of base ids, so each slice keeps its own seen set, and a
            // slice that shifts gets a new key whose first pass only records a baseline.
            notifyNew(context, alerts, id, "dlc:" + id + ":" + country + ":" + query.freeDlcBaseAppIds,
                    ids, FreeDlcActivity.class);
            // The cursor moves by 50 even when the slice was shorter: with 120 owned apps and
            // cursor 100 the slice is 20 apps, and the next cursor is 150 % 120 = 30.
            alerts.edit().putInt("dlc-cursor:" + id, (cursor + 50) % library.size()).apply();
        }
    }

    private static void notifyNew(Context context, SharedPreferences prefs, String id,
                                  String key, Set<String> ids, Class<?> target) {
        // A null set means this key has never been checked.
        Set<String> old = prefs.getStringSet("seen:" + key, null); Set<String> fresh = new HashSet<>(ids);
        if (old != null) fresh.removeAll(old); // Installation baseline is never announced as new.
        if (old != null && !fresh.isEmpty() && id.equals(AccountContext.id(context)))
            new SessionNotification(context).collectionEvent(0, new DynamicStrings(context)
                    .format("collection_new_offers", R.string.collection_new_offers, fresh.size()), target);
        // The full current set is stored, not only the additions, so items that leave an offer
        // drop out and are announced again if they return.
        prefs.edit().putStringSet("seen:" + key, new HashSet<>(ids)).apply();
    }

    private CollectionAlerts() {}
}
