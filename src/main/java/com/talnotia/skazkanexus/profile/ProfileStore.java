/*
 * Caches one Steam account's profile, level, recent games and sync time in a private
 * SharedPreferences file. replace clears the whole file before writing, so only the most recent
 * owner survives. Every reader first compares the stored owner with the one asked for, and returns
 * null, zero or an empty list on a mismatch. Recent games are kept under dense indexed keys "r.N."
 * with a separate count, which recent reads back.
 */
package com.talnotia.skazkanexus.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.steam.webapi.SteamProfile;
import com.talnotia.skazkanexus.steam.webapi.SteamRecentGame;
import com.talnotia.skazkanexus.steam.webapi.SteamRecentGames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProfileStore {
    /**
     * Caps both the games written by replace and the count trusted by recent.
     */
    private static final int RECENT_LIMIT = 50;

    private final SharedPreferences prefs;

    public ProfileStore(Context context) {
        prefs = context.getSharedPreferences("profile-v1", Context.MODE_PRIVATE);
    }

    public synchronized void replace(String owner, SteamProfile profile,
            int level, SteamRecentGames recent, long syncedAt) {
        // clear() drops the previous owner's keys, including recent-game entries past the new
        // count, before anything is written.
        SharedPreferences.Editor edit = prefs.edit().clear();
        edit.putString("owner", owner == null ? "" : owner);
        // Without a profile the persona keys stay absent, so profile() later returns empty strings
        // for them.
        if (profile != null) {
            edit.putString("persona", profile.personaName);
            edit.putString("url", profile.profileUrl);
            edit.putString("avatar", profile.avatarMedium);
            edit.putInt("state", profile.personaState);
            edit.putInt("visibility", profile.visibility);
        }
        edit.putInt("level", Math.max(0, level));
        int saved = 0;
        if (recent != null) {
            for (SteamRecentGame game : recent.games) {
                // Skipped entries do not advance saved, so indices stay dense: games [null, appId
                // 0, appId 730] store only appId 730, at r.0, with recentCount 1.
                if (game == null || game.appId <= 0 || saved >= RECENT_LIMIT) continue;
                String p = "r." + saved + ".";
                edit.putInt(p + "appid", game.appId);
                edit.putString(p + "name", game.name);
                edit.putString(p + "icon", game.iconHash);
                edit.putInt(p + "forever", game.playtimeForeverMinutes);
                edit.putInt(p + "twoWeeks", game.playtime2WeeksMinutes);
                saved++;
            }
        }
        edit.putInt("recentCount", saved);
        edit.putLong("synced", Math.max(0L, syncedAt));
        // apply() updates the in-memory values at once and writes the file in the background, so
        // reads right after replace already see the new data.
        edit.apply();
    }

    public SteamProfile profile(String owner) {
        // A null or different owner fails equals, so the caller gets null rather than another
        // account's data.
        if (!owner().equals(owner)) return null;
        return new SteamProfile(owner, prefs.getString("persona", ""),
                prefs.getString("url", ""), prefs.getString("avatar", ""),
                prefs.getInt("state", 0), prefs.getInt("visibility", 0));
    }

    public int level(String owner) {
        return owner().equals(owner) ? Math.max(0, prefs.getInt("level", 0)) : 0;
    }

    public List<SteamRecentGame> recent(String owner) {
        if (!owner().equals(owner)) return Collections.emptyList();
        // Clamped to 0..50, so a bad stored count cannot read past the written range.
        int count = Math.max(0, Math.min(RECENT_LIMIT, prefs.getInt("recentCount", 0)));
        ArrayList<SteamRecentGame> recent = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String p = "r." + i + ".";
            int appId = prefs.getInt(p + "appid", 0);
            if (appId > 0) {
                recent.add(new SteamRecentGame(appId, prefs.getString(p + "name", ""),
                        prefs.getString(p + "icon", ""),
                        prefs.getInt(p + "forever", 0),
                        prefs.getInt(p + "twoWeeks", 0)));
            }
        }
        // The list returned is unmodifiable.
        return List.copyOf(recent);
    }

    public long syncedAt(String owner) {
        return owner().equals(owner) ? Math.max(0L, prefs.getLong("synced", 0L)) : 0L;
    }

    public String owner() {
        String v = prefs.getString("owner", "");
        // The null check covers a stored null so callers can always call equals on the result.
        return v == null ? "" : v;
    }

}
