/*
 * Keeps one owner's inventory snapshot in a private SharedPreferences file, with one flat key per
 * item field under an i.<index>. prefix, plus owner, count, synced time and a complete flag. A
 * write wipes the whole file and publishes the new snapshot through a single editor apply, so a
 * snapshot is only ever replaced whole. Every per-owner query checks the owner first, so another
 * account's data reads as empty, 0 or false.
 */
package com.talnotia.skazkanexus.inventory;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stores the public-inventory projection for one owner. */
public final class InventoryStore {
    /** Largest number of items stored. */
    public static final int MAX_ITEMS = 5000;
    private final SharedPreferences prefs;

    public InventoryStore(Context context) { prefs = context.getSharedPreferences("inventory-v1", Context.MODE_PRIVATE); }

    /** Treats the list as incomplete, so nothing is stored. */
    public void replace(String ownerSteamId, List<InventoryItem> items, long syncedAtMs) {
        synchronized (this) {
            replace(ownerSteamId, items, syncedAtMs, false);
        }
    }

    /**
     * Replaces the projection and reports whether it was stored. An incomplete, over-budget or null-holding
     * list leaves the previous snapshot in place.
     */
    public synchronized boolean replace(String ownerSteamId, List<InventoryItem> items, long syncedAtMs, boolean complete) {
        // A rejected list returns before edit() and before any null item is written, so the old
        // snapshot and owner stay untouched. A list of exactly 5000 items is still accepted.
        if (!complete || items == null || items.size() > MAX_ITEMS) return false;
        for (InventoryItem item : items) {
            if (item == null) return false;
        }
        // clear() drops keys left from a larger earlier snapshot, such as i.7.* after shrinking to
        // 5 items, so reads bounded by count see only the new data.
        SharedPreferences.Editor editor = prefs.edit().clear();
        editor.putBoolean("complete", true);
        editor.putString("owner", ownerSteamId == null ? "" : ownerSteamId);
        int i = 0;
        for (InventoryItem item : items) {
            String prefix = "i." + i + '.';
            editor.putString(prefix + "asset", item.assetId).putString(prefix + "class", item.classId)
                    .putString(prefix + "instance", item.instanceId).putInt(prefix + "amount", item.amount)
                    .putInt(prefix + "app", item.marketFeeAppId).putString(prefix + "name", item.name)
                    .putString(prefix + "market", item.marketHashName).putString(prefix + "type", item.type)
                    .putBoolean(prefix + "tradable", item.tradable).putBoolean(prefix + "marketable", item.marketable)
                    .putString(prefix + "icon", item.iconUrl);
            i++;
        }
        // count is written in the same editor as the items and equals the number written; a synced
        // time below 0 is stored as 0.
        editor.putInt("count", i).putLong("synced", Math.max(0, syncedAtMs)).apply();
        return true;
    }

    /** The single-locked read ensures a sync replacement cannot be observed half-published. */
    public synchronized List<InventoryItem> items(String ownerSteamId) {
        // A different or null owner gets an empty list.
        if (!owner().equals(ownerSteamId)) return Collections.emptyList();
        // count is clamped to 0..MAX_ITEMS, so a negative or oversized stored count cannot drive
        // the loop out of range.
        int count = Math.max(0, Math.min(MAX_ITEMS, prefs.getInt("count", 0)));
        ArrayList<InventoryItem> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String p = "i." + i + '.';
            result.add(new InventoryItem(prefs.getString(p + "asset", ""), prefs.getString(p + "class", ""),
                    prefs.getString(p + "instance", ""), prefs.getInt(p + "amount", 0),
                    prefs.getInt(p + "app", 0), prefs.getString(p + "name", ""),
                    prefs.getString(p + "market", ""), prefs.getString(p + "type", ""),
                    prefs.getBoolean(p + "tradable", false), prefs.getBoolean(p + "marketable", false),
                    prefs.getString(p + "icon", "")));
        }
        return List.copyOf(result);
    }

    /**
     * Returns 0 for any other owner, the same value a never-synced store gives.
     */
    public long syncedAt(String ownerSteamId) { return owner().equals(ownerSteamId) ? Math.max(0, prefs.getLong("synced", 0)) : 0; }
    /** True when the stored snapshot belongs to the owner and was stored as complete. */
    public boolean complete(String ownerSteamId) { return owner().equals(ownerSteamId) && prefs.getBoolean("complete", false); }
    /**
     * Empty when nothing was stored, so "" matches a fresh store; items("") then reads count 0 and
     * returns an empty list.
     */
    public String owner() { String value = prefs.getString("owner", ""); return value == null ? "" : value; }
}
