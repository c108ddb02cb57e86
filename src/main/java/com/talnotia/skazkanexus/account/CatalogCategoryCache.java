/*
 * Keeps per-app catalog facts in one JSON map stored in private preferences, keyed by the app id
 * as a string. facets and name read the in-memory copy. refresh picks ids that are missing or
 * stale, fetches them through NexusStoreClient on a single background thread and merges the result
 * into the stored map under LOCK. It then publishes the new map and runs the callback. The
 * in-flight flag and throttle time are static, so all instances share one refresh at a time.
 */
package com.talnotia.skazkanexus.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.store.NexusStoreClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogCategoryCache {
    private static final String PREFS = "catalog-category-facts-v1";
    /**
     * When the map grows past this size, the entries with the oldest observedAt are evicted.
     */
    private static final int MAX_ROWS = 5000;
    private static final int MAX_BATCH = 5000;
    private static final long TTL_MS = 24L * 60L * 60L * 1000L;
    private static final long MIN_INTERVAL_MS = 60_000L;
    private static final Object LOCK = new Object();
    private static long nextRefreshAt;
    private static boolean refreshInFlight;
    /**
     * The pool has one thread and a one-slot queue, and it aborts further tasks. While one refresh
     * runs and another waits, a new submission throws RejectedExecutionException, which refresh
     * catches. The threads are daemons.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), runnable -> { Thread thread = new Thread(runnable, "nexus-category-cache"); thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * A refresh replaces this map with a new object instead of editing it, and volatile lets
     * reader threads see the swap.
     */
    private volatile JSONObject rows;

    public CatalogCategoryCache(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        reload();
    }

    private void reload() {
        // Stored text that cannot be parsed falls back to an empty map, so every id is fetched
        // again.
        try { rows = new JSONObject(prefs.getString("rows", "{}")); }
        catch (Exception exception) { rows = new JSONObject(); }
    }

    /**
     * Each of the five fields maps to its non-blank source values, or to an empty list. "type"
     * holds product_type unless it is blank or "unknown". An app with no row gets an empty map.
     */
    public Map<String, List<String>> facets(int appId) {
        Map<String, List<String>> out = new HashMap<>();
        JSONObject row = rows.optJSONObject(Integer.toString(appId));
        if (row == null) return out;
        String[] fields = {"genre", "category", "developer", "publisher", "platform"};
        String[] sources = {"genres", "categories", "developers", "publishers", "platforms"};
        for (int field = 0; field < fields.length; field++) {
            List<String> values = new ArrayList<>();
            JSONArray source = row.optJSONArray(sources[field]);
            if (source != null) for (int index = 0; index < source.length(); index++) {
                String value = source.optString(index);
                if (!value.isBlank()) values.add(value);
            }
            out.put(fields[field], values);
        }
        String productType = row.optString("product_type");
        out.put("type", productType.isBlank() || productType.equals("unknown") ? List.of() : List.of(productType));
        return out;
    }

    public String name(int appId) {
        JSONObject row = rows.optJSONObject(Integer.toString(appId));
        String value = row == null ? "" : row.optString("name");
        // For example, app 440 with no row or a blank name gives "AppID 440".
        return value.isBlank() ? "AppID " + appId : value;
    }

    // Best-effort and single-flight: at most one refresh runs at a time, and a new
    // one starts no sooner than a minute after the previous one.
    public void refresh(Collection<Integer> requested, Runnable notifyFacts) {
        ArrayList<Integer> candidates = new ArrayList<>();
        long now = System.currentTimeMillis();
        JSONObject snapshot = rows;
        // The LinkedHashSet drops repeated ids and keeps the request order. Ids of zero or less
        // are never candidates.
        for (int id : new LinkedHashSet<>(requested)) {
            JSONObject row = snapshot.optJSONObject(Integer.toString(id));
            // A row observed 25 hours ago is stale because 90,000,000 ms > TTL_MS (86,400,000). A
            // row without observedAt reads as 0, so it is always stale.
            if (id > 0 && (row == null || now - row.optLong("observedAt") > TTL_MS)) candidates.add(id);
            if (candidates.size() >= MAX_BATCH) break;
        }
        if (candidates.isEmpty()) return;
        // The throttle is checked only after candidates are found, so a call with nothing stale
        // does not use up the one-minute window. The window starts when a refresh is claimed, not
        // when it finishes.
        synchronized (LOCK) {
            if (refreshInFlight || now < nextRefreshAt) return;
            refreshInFlight = true;
            nextRefreshAt = now + MIN_INTERVAL_MS;
        }
        try { IO.execute(() -> {
            boolean changed = false;
            JSONObject updated;
            try {
                try (NexusStoreClient client = new NexusStoreClient(context)) {
                    JSONArray server = client.categoryFacts(candidates);
                    if (server == null) throw new java.io.IOException("category_facts_missing");
                    synchronized (LOCK) {
                        // The merge starts from the stored map rather than from rows.
                        try { updated = new JSONObject(prefs.getString("rows", "{}")); }
                        catch (Exception ignore) { updated = new JSONObject(); }
                        // Record every requested id, so ids without facts are not
                        // requested again until their entry expires.
                        for (int candidate : candidates)
                            updated.put(Integer.toString(candidate), new JSONObject().put("app_id", candidate).put("observedAt", now));
                        for (int index = 0; index < server.length(); index++) {
                            JSONObject fact = server.optJSONObject(index);
                            if (fact == null) continue;
                            fact.put("observedAt", now);
                            // A returned fact replaces its placeholder whole. A fact without
                            // app_id is stored under key "0".
                            updated.put(Integer.toString(fact.optInt("app_id")), fact);
                        }
                        // The keys are sorted by observedAt, oldest first, and the excess is
                        // removed. For example, 5003 rows lose their 3 oldest. One pass brings the
                        // count down to MAX_ROWS.
                        while (updated.length() > MAX_ROWS) {
                            List<String> names = new ArrayList<>(); Iterator<String> ids = updated.keys(); while (ids.hasNext()) names.add(ids.next());
                            JSONObject sorted = updated;
                            names.sort(java.util.Comparator.comparingLong(name -> sorted.optJSONObject(name).optLong("observedAt")));
                            for (int index = 0; index < names.size() - MAX_ROWS; index++) updated.remove(names.get(index));
                        }
                        // commit writes synchronously on the background thread before the map is
                        // published to readers.
                        prefs.edit().putString("rows", updated.toString()).commit();
                        rows = updated;
                        changed = true;
                    }
                }
            } catch (Exception ignore) {}
            finally { synchronized (LOCK) { refreshInFlight = false; } if (changed) notifyFacts.run(); }
        }); } catch (java.util.concurrent.RejectedExecutionException rejected) { synchronized (LOCK) { refreshInFlight = false; } }
    }
}
