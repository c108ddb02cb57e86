/*
 * Caches one wishlist per Steam account in a private SharedPreferences file. Each item is stored
 * as numbered keys under an account.<id>. prefix, together with a count and a sync time. A single
 * static lock serializes reads and writes across every instance. Data from before per-account keys
 * lives under unprefixed keys tied to the stored owner; readScope serves it to that owner only,
 * and replace copies it into that owner's prefix before writing a new list.
 */
package com.talnotia.skazkanexus.wishlist;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WishlistStore {
    /**
     * Static so all instances share one monitor; appIds relies on it being reentrant when it calls
     * items.
     */
    private static final Object LOCK = new Object();
    private static final int LIMIT = 5000;
    private final SharedPreferences prefs;

    public WishlistStore(Context context) {
        prefs = context.getSharedPreferences("wishlist-v1", Context.MODE_PRIVATE);
    }

    public void replace(String ownerSteamId, List<WishlistItem> items, long syncedAt) {
        synchronized (LOCK) {
            if (ownerSteamId == null || ownerSteamId.isBlank()) throw new IllegalArgumentException("wishlist_owner");
            if (items == null || items.size() > LIMIT) throw new IllegalArgumentException("wishlist_incomplete");
            HashSet<Integer> unique = new HashSet<>();
            // The whole list is checked before any edit starts, so a null, non-positive or
            // duplicate entry leaves stored data untouched.
            for (WishlistItem item : items) if (item == null || item.appId <= 0 || !unique.add(item.appId))
                throw new IllegalArgumentException("wishlist_incomplete");
            String prefix = "account." + ownerSteamId + ".";
            SharedPreferences.Editor editor = prefs.edit();
            // Migration reads committed values, not this editor's pending ones, so it still sees
            // the previous owner even though owner is overwritten below.
            migrateLegacy(editor);
            editor.putString("owner", ownerSteamId == null ? "" : ownerSteamId);
            int count = 0;
            // Slots are numbered from 0 with no gaps; higher slots left from a longer earlier list
            // stay stored but are ignored, since reads stop at count.
            if (items != null) for (WishlistItem item : items) {
                if (item == null || item.appId <= 0 || count >= LIMIT) continue;
                String key = prefix + "w." + count + ".";
                editor.putInt(key + "appid", item.appId)
                        .putString(key + "name", item.name)
                        .putInt(key + "priority", item.priority)
                        .putLong(key + "added", item.addedAt);
                count++;
            }
            // apply writes to disk asynchronously, but readers in this process see the new values
            // at once.
            editor.putInt(prefix + "count", count).putLong(prefix + "synced", Math.max(0, syncedAt)).apply();
        }
    }

    public String owner() { return prefs.getString("owner", "") == null ? "" : prefs.getString("owner", ""); }

    public List<WishlistItem> items(String ownerSteamId) {
        synchronized (LOCK) {
            if (ownerSteamId == null || ownerSteamId.isBlank()) return Collections.emptyList();
            String prefix = readScope(ownerSteamId);
            if (prefix == null) return Collections.emptyList();
            // The stored count is clamped to 0..LIMIT before it drives the loop.
            int count = Math.max(0, Math.min(LIMIT, prefs.getInt(prefix + "count", 0)));
            ArrayList<WishlistItem> result = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String key = prefix + "w." + i + ".";
                int appId = prefs.getInt(key + "appid", 0);
                // Slots whose appid is missing or 0 are skipped, so the result can be shorter than
                // count.
                if (appId > 0) result.add(new WishlistItem(appId, prefs.getString(key + "name", ""),
                        prefs.getInt(key + "priority", 0), prefs.getLong(key + "added", 0)));
            }
            return List.copyOf(result);
        }
    }

    /** Returns a detached snapshot safe to use after leaving the storage lock. */
    public Set<Integer> appIds(String ownerSteamId) {
        synchronized (LOCK) {
            if (ownerSteamId == null || ownerSteamId.isBlank()) return Collections.emptySet();
            HashSet<Integer> result = new HashSet<>();
            for (WishlistItem item : items(ownerSteamId)) result.add(item.appId);
            return Set.copyOf(result);
        }
    }
    public long syncedAt(String ownerSteamId) {
        // An empty prefix from readScope reads the legacy unprefixed synced value; unknown
        // accounts get 0.
        String prefix = readScope(ownerSteamId);
        return prefix == null ? 0 : Math.max(0, prefs.getLong(prefix + "synced", 0));
    }

    private void migrateLegacy(SharedPreferences.Editor editor) {
        String legacyOwner = owner();
        if (legacyOwner.isBlank()) return;
        String prefix = "account." + legacyOwner + ".";
        // A scoped count, even 0, marks the owner as already migrated, so copying happens at most
        // once per owner.
        if (prefs.getInt(prefix + "count", -1) >= 0) return;
        int count = Math.max(0, Math.min(LIMIT, prefs.getInt("count", 0)));
        for (int i = 0; i < count; i++) {
            String old = "w." + i + ".", next = prefix + old;
            // Legacy keys are copied but not removed; slots with appid 0 are copied too and later
            // skipped by items.
            editor.putInt(next + "appid", prefs.getInt(old + "appid", 0))
                    .putString(next + "name", prefs.getString(old + "name", ""))
                    .putInt(next + "priority", prefs.getInt(old + "priority", 0))
                    .putLong(next + "added", prefs.getLong(old + "added", 0));
        }
        editor.putInt(prefix + "count", count).putLong(prefix + "synced", prefs.getLong("synced", 0));
    }

    private String readScope(String ownerSteamId) {
        if (ownerSteamId == null || ownerSteamId.isBlank()) return null;
        String prefix = "account." + ownerSteamId + ".";
        // Any stored count, including 0, selects the scoped keys; -1 appears only when the key is
        // absent.
        if (prefs.getInt(prefix + "count", -1) >= 0) return prefix;
        // Preserve data imported before scoped storage, but never let another account inherit it.
        return owner().equals(ownerSteamId) ? "" : null;
    }
}
