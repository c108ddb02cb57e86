/*
 * Caches one account's badge list and player XP totals in private preferences. replace clears the
 * whole file and rewrites it for a single owner, so only the most recent account is kept. data and
 * syncedAt return empty results unless the requested SteamID exactly equals the stored owner.
 * Badges are flattened under "b.<index>." keys with a stored count, capped at 2000.
 */
package com.talnotia.skazkanexus.badges;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.steam.webapi.SteamBadge;
import com.talnotia.skazkanexus.steam.webapi.SteamBadges;

import java.util.ArrayList;
import java.util.Collections;

public final class BadgeStore {
    private static final int LIMIT = 2000;
    private final SharedPreferences prefs;

    public BadgeStore(Context context) {
        prefs = context.getSharedPreferences("badges-v1", Context.MODE_PRIVATE);
    }

    public synchronized void replace(String steamId64, SteamBadges data, long syncedAt) {
        // Clearing in the same editor removes the previous account's keys, including b.* slots
        // from a longer earlier list, before the new values are written.
        SharedPreferences.Editor editor = prefs.edit().clear();
        editor.putString("owner", steamId64 == null ? "" : steamId64);
        if (data != null) {
            editor.putInt("xp", data.playerXp);
            editor.putInt("level", data.playerLevel);
            editor.putInt("xpNext", data.playerXpNeededToLevelUp);
            editor.putInt("xpCurrent", data.playerXpNeededCurrentLevel);
        }
        int count = 0;
        if (data != null) {
            for (SteamBadge badge : data.badges) {
                // The loop stops at the first null badge, so later badges are dropped rather than
                // skipped. It also stops at the 2000 limit.
                if (badge == null || count >= LIMIT) break;
                String prefix = "b." + count + ".";
                editor.putInt(prefix + "id", badge.badgeId);
                editor.putInt(prefix + "level", badge.level);
                editor.putLong(prefix + "time", badge.completionTime);
                editor.putInt(prefix + "xp", badge.xp);
                editor.putInt(prefix + "scarcity", badge.scarcity);
                editor.putInt(prefix + "appid", badge.appId);
                editor.putLong(prefix + "community", badge.communityItemId);
                editor.putInt(prefix + "border", badge.borderColor);
                count++;
            }
        }
        editor.putInt("count", count).putLong("synced", Math.max(0L, syncedAt)).apply();
    }

    public SteamBadges data(String steamId64) {
        // The comparison is an exact string match, so a null steamId64 never matches. A different
        // account gets zero XP and no badges, not the cached owner's data.
        if (!owner().equals(steamId64)) return new SteamBadges(0, 0, 0, 0, Collections.emptyList());
        // Clamped to 0..LIMIT so a corrupt count cannot index past the written slots.
        int count = Math.max(0, Math.min(LIMIT, prefs.getInt("count", 0)));
        ArrayList<SteamBadge> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String prefix = "b." + i + ".";
            items.add(new SteamBadge(prefs.getInt(prefix + "id", 0), prefs.getInt(prefix + "level", 0), prefs.getLong(prefix + "time", 0L), prefs.getInt(prefix + "xp", 0), prefs.getInt(prefix + "scarcity", 0), prefs.getInt(prefix + "appid", 0), prefs.getLong(prefix + "community", 0L), prefs.getInt(prefix + "border", 0)));
        }
        return new SteamBadges(prefs.getInt("xp", 0), prefs.getInt("level", 0), prefs.getInt("xpNext", 0), prefs.getInt("xpCurrent", 0), items);
    }

    public long syncedAt(String steamId64) {
        return owner().equals(steamId64) ? Math.max(0L, prefs.getLong("synced", 0L)) : 0L;
    }

    private String owner() {
        String value = prefs.getString("owner", "");
        return value == null ? "" : value;
    }
}
