/*
 * Persists one owner's library snapshot in private preferences as a comma-separated id list plus
 * name, minutes and stats keys suffixed by app id. replace wipes and rewrites everything under a
 * class-wide lock. games rebuilds the list in id order, and gamesById adds an owner check and keys
 * the result by app id.
 */
package com.talnotia.skazkanexus.library;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stores the last synced Steam library snapshot for one owner. */
public final class LibraryStore {
    private static final String PREFS = "library-v1";
    private static final String OWNER_STEAM_ID = "owner_steam_id";
    private static final String SYNCED_AT = "synced_at";
    private static final String IDS = "ids";
    private static final String NAME = "name.";
    private static final String MINUTES = "minutes.";
    private static final String STATS = "stats.";
    /**
     * Static, so every LibraryStore instance in the process shares one lock over the same
     * preferences file.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;

    public LibraryStore(Context context) { prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    public void replace(String ownerSteamId, List<LibraryGame> games, long syncedAtMs) {
        synchronized (LOCK) {
            // clear() removes keys of games dropped since the last sync, which would otherwise
            // stay on disk unreferenced by the id list.
            SharedPreferences.Editor editor = prefs.edit().clear();
            editor.putString(OWNER_STEAM_ID, ownerSteamId == null ? "" : ownerSteamId);
            StringBuilder ids = new StringBuilder();
            if (games != null) for (LibraryGame game : games) {
                // Null entries and non-positive ids are skipped, so the id list only holds ids
                // LibraryGame accepts on read.
                if (game == null || game.appId <= 0) continue;
                if (ids.length() > 0) ids.append(',');
                ids.append(game.appId);
                // A repeated app id appears twice in the id list, while its keys hold the last
                // entry's values.
                editor.putString(NAME + game.appId, game.name).putInt(MINUTES + game.appId, game.playtimeMinutes)
                        .putString(STATS + game.appId, game.statsKey);
            }
            editor.putString(IDS, ids.toString()).putLong(SYNCED_AT, Math.max(0, syncedAtMs)).apply();
        }
    }

    public List<LibraryGame> games() {
        synchronized (LOCK) {
            String stored = prefs.getString(IDS, "");
            if (stored == null || stored.isBlank()) return Collections.emptyList();
            ArrayList<LibraryGame> result = new ArrayList<>();
            // An entry that fails to parse is skipped on its own rather than discarding the whole
            // snapshot.
            for (String raw : stored.split(",")) {
                try {
                    int appId = Integer.parseInt(raw.trim());
                    if (appId > 0) result.add(new LibraryGame(appId,
                            prefs.getString(NAME + appId, ""),
                            Math.max(0, prefs.getInt(MINUTES + appId, 0)),
                            prefs.getString(STATS + appId, "")));
                } catch (NumberFormatException ignored) { }
            }
            return List.copyOf(result);
        }
    }

    public Map<Integer, LibraryGame> gamesById(String ownerSteamId) {
        synchronized (LOCK) {
            // A null or blank owner, or one that differs from the stored owner, gets an empty map;
            // games() itself does no owner check.
            if (ownerSteamId == null || ownerSteamId.isBlank() || !ownerSteamId.equals(ownerSteamId())) {
                return Collections.emptyMap();
            }
            HashMap<Integer, LibraryGame> result = new HashMap<>();
            // Calling games() while holding LOCK works because Java monitors are reentrant. A
            // repeated id collapses to one entry here.
            for (LibraryGame game : games()) result.put(game.appId, game);
            return Map.copyOf(result);
        }
    }

    public long syncedAt() { return Math.max(0, prefs.getLong(SYNCED_AT, 0)); }
    public String ownerSteamId() { String value = prefs.getString(OWNER_STEAM_ID, ""); return value == null ? "" : value; }
}
