/*
 * Keeps what discovery and drop checks learned about each game of one account, in the account's
 * farm file: its name, the card drops remaining (-1 unknown, 0 none left), the drops it had when it
 * was first seen (never below the remaining count) and its playtime in minutes. Sums and the short
 * queue description are built from the same values.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public final class FarmCatalogStore {
    private static final String NAME = "catalog_name_";
    private static final String REMAINING = "catalog_remaining_";
    private static final String INITIAL = "catalog_initial_";
    private static final String PLAYTIME = "catalog_playtime_";
    /** Names shown by describeQueue before the rest is counted as "+N". */
    private static final int DESCRIBED = 3;

    private final FarmAccountFile file;

    public FarmCatalogStore(Context context, String owner) {
        file = new FarmAccountFile(context, FarmQueueStore.BASE, owner);
    }

    public String ownerSteamId() {
        return file.ownerSteamId();
    }

    /** The stored name, or "" when unknown. */
    public String name(int appId) {
        return file.prefs().getString(NAME + appId, "");
    }

    /** The stored name, or "AppID <id>" when unknown. */
    public String displayName(int appId) {
        String name = name(appId);
        return name.isBlank() ? "AppID " + appId : name;
    }

    public int dropsRemaining(int appId) {
        return file.prefs().getInt(REMAINING + appId, -1);
    }

    public int initialDrops(int appId) {
        return file.prefs().getInt(INITIAL + appId, -1);
    }

    public long playtimeMinutes(int appId) {
        return Math.max(0L, file.prefs().getLong(PLAYTIME + appId, 0L));
    }

    /** Unknown counts add nothing. */
    public int totalRemaining(List<Integer> ids) {
        int total = 0;
        for (int appId : ids) total += Math.max(0, dropsRemaining(appId));
        return total;
    }

    public int totalInitial(List<Integer> ids) {
        int total = 0;
        for (int appId : ids) total += Math.max(0, Math.max(initialDrops(appId), dropsRemaining(appId)));
        return total;
    }

    /** "" for no ids; else the first names and the count of the rest, as "A, B, C +4". */
    public String describeQueue(List<Integer> ids) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(DESCRIBED, ids.size()); i++) {
            out.append(i == 0 ? "" : ", ").append(displayName(ids.get(i)));
        }
        if (ids.size() > DESCRIBED) out.append(" +").append(ids.size() - DESCRIBED);
        return out.toString();
    }

    /**
     * Records what a scan found for a game. A blank name keeps the stored one, and the initial
     * count rises to the remaining count when that is higher.
     */
    public void put(int appId, String name, int remaining, long playtimeMinutes) {
        SharedPreferences.Editor edit = file.prefs().edit().putInt(REMAINING + appId, remaining)
                .putLong(PLAYTIME + appId, Math.max(0L, playtimeMinutes));
        if (name != null && !name.isBlank()) edit.putString(NAME + appId, name.trim());
        if (remaining > initialDrops(appId)) edit.putInt(INITIAL + appId, remaining);
        edit.commit();
    }

    /** A drop check's new count; used by FarmDropObservationJournal inside its staged edit. */
    void setDropsRemaining(int appId, int remaining) {
        SharedPreferences.Editor edit = file.prefs().edit().putInt(REMAINING + appId, remaining);
        if (remaining > initialDrops(appId)) edit.putInt(INITIAL + appId, remaining);
        edit.commit();
    }
}
