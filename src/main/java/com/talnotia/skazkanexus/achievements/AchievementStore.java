/*
 * Caches one account's achievement lists per game in private SharedPreferences as flat keys: a
 * per-game count, unlocked count, sync time and source, plus eight fields per item under an index
 * prefix. Only one owner is kept. Writing for a different owner clears everything, and every read
 * returns empty or zero unless the given owner matches the stored one. Stored counts are clamped
 * to 0..MAX_ITEMS before use, so a corrupted value can't drive loops past the cap. needsRefresh
 * combines the sync time and the source tag to decide when to ask the network again.
 */
package com.talnotia.skazkanexus.achievements;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AchievementStore {
    /**
     * 24 h is 86,400,000 ms. Only results tagged no_achievements expire after this long.
     */
    public static final long NO_ACHIEVEMENTS_TTL_MS = 24L * 60L * 60L * 1000L;
    private static final String PREFS = "achievements-v1";
    private static final String OWNER = "owner_steam_id";
    private static final String COUNT = "count.";
    private static final String UNLOCKED = "unlocked.";
    private static final String SYNCED = "synced.";
    private static final String SOURCE = "source.";
    /**
     * Items past this many per game are dropped on write, and stored counts are capped to it on
     * read.
     */
    private static final int MAX_ITEMS = 5000;

    private final SharedPreferences prefs;

    public AchievementStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Writes through apply, so the change is visible in memory at once but reaches disk later, and
     * a write failure isn't reported.
     */
    public void replace(String ownerSteamId, int appId, List<AchievementItem> items, long syncedAtMs, String source) {
        synchronized (this) {
            replaceInternal(ownerSteamId, appId, items, syncedAtMs, source, false);
        }
    }

    /** Commits the replacement synchronously and reports whether it was written. */
    public boolean replaceDurably(
            String ownerSteamId,
            int appId,
            List<AchievementItem> items,
            long syncedAtMs,
            String source) {
        synchronized (this) {
            return replaceInternal(ownerSteamId, appId, items, syncedAtMs, source, true);
        }
    }

    private boolean replaceInternal(
            String ownerSteamId,
            int appId,
            List<AchievementItem> items,
            long syncedAtMs,
            String source,
            boolean durable) {
        // Bad input is rejected before the editor is opened, so an invalid call never clears
        // anything.
        if (ownerSteamId == null || ownerSteamId.isBlank() || appId <= 0) {
            throw new IllegalArgumentException("achievement cache identity");
        }
        String currentOwner = ownerSteamId();
        SharedPreferences.Editor editor = prefs.edit();
        // A different stored owner wipes every game's keys. With no owner yet, or the same owner,
        // only this game's old keys are removed, using the count stored before this write, so
        // indexes beyond the new list don't linger.
        if (!currentOwner.isEmpty() && !currentOwner.equals(ownerSteamId)) {
            editor.clear();
        } else {
            removeGameKeys(editor, appId, safeCount(appId));
        }

        int validCount = 0;
        int unlockedCount = 0;
        if (items != null) for (AchievementItem item : items) {
            // Null items and those beyond MAX_ITEMS are skipped without using up an index, so
            // stored indexes stay contiguous from 0. For example, [a, null, b] is stored at 0 and
            // 1 with a count of 2.
            if (item == null || validCount >= MAX_ITEMS) continue;
            String prefix = prefix(appId, validCount);
            editor.putString(prefix + "api", item.apiName);
            editor.putString(prefix + "name", item.name);
            editor.putString(prefix + "desc", item.description);
            editor.putBoolean(prefix + "unlocked", item.unlocked);
            editor.putLong(prefix + "time", item.unlockTimeEpochSeconds);
            editor.putString(prefix + "icon", item.iconUrl);
            editor.putString(prefix + "icon_gray", item.iconGrayUrl);
            editor.putBoolean(prefix + "hidden", item.hidden);
            if (item.unlocked) unlockedCount++;
            validCount++;
        }
        editor.putString(OWNER, ownerSteamId);
        editor.putInt(COUNT + appId, validCount);
        editor.putInt(UNLOCKED + appId, unlockedCount);
        // A negative time is stored as 0, which needsRefresh treats as never synced.
        editor.putLong(SYNCED + appId, Math.max(0, syncedAtMs));
        editor.putString(SOURCE + appId, source == null ? "" : source);
        // commit blocks and reports the write result. apply returns at once, so true below only
        // means the edit was queued.
        if (durable) return editor.commit();
        editor.apply();
        return true;
    }

    public synchronized List<AchievementItem> items(String ownerSteamId, int appId) {
        if (!matchesOwner(ownerSteamId) || appId <= 0) return Collections.emptyList();
        int count = safeCount(appId);
        ArrayList<AchievementItem> items = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            String prefix = prefix(appId, index);
            // Strings missing from storage come back as empty strings and a negative stored time
            // as 0. The result is an immutable copy.
            items.add(new AchievementItem(
                    prefs.getString(prefix + "api", ""),
                    prefs.getString(prefix + "name", ""),
                    prefs.getString(prefix + "desc", ""),
                    prefs.getBoolean(prefix + "unlocked", false),
                    Math.max(0, prefs.getLong(prefix + "time", 0)),
                    prefs.getString(prefix + "icon", ""),
                    prefs.getString(prefix + "icon_gray", ""),
                    prefs.getBoolean(prefix + "hidden", false)));
        }
        return List.copyOf(items);
    }

    public boolean hasItems(String ownerSteamId, int appId) {
        return matchesOwner(ownerSteamId) && appId > 0 && safeCount(appId) > 0;
    }

    /**
     * True as soon as one stored item has neither icon URL set. False when there are no items or
     * the owner doesn't match.
     */
    public boolean needsArtwork(String ownerSteamId, int appId) {
        if (!matchesOwner(ownerSteamId) || appId <= 0) return false;
        int count = safeCount(appId);
        if (count <= 0) return false;
        for (int index = 0; index < count; index++) {
            String prefix = prefix(appId, index);
            String icon = prefs.getString(prefix + "icon", "");
            String icon_gray = prefs.getString(prefix + "icon_gray", "");
            if ((icon == null || icon.isBlank()) && (icon_gray == null || icon_gray.isBlank())) {
                return true;
            }
        }
        return false;
    }

    public int count(String ownerSteamId, int appId) {
        return matchesOwner(ownerSteamId) && appId > 0 ? safeCount(appId) : 0;
    }

    public int unlockedCount(String ownerSteamId, int appId) {
        if (!matchesOwner(ownerSteamId) || appId <= 0) return 0;
        String key = UNLOCKED + appId;
        // A stored unlocked count is used only within 0..count. For example, a stored 12 with a
        // count of 10 returns 10.
        if (prefs.contains(key)) return Math.max(0, Math.min(safeCount(appId), prefs.getInt(key, 0)));
        // No stored unlocked count: compute it from the items and cache it.
        int count = safeCount(appId);
        int unlocked = 0;
        for (int index = 0; index < count; index++) {
            if (prefs.getBoolean(prefix(appId, index) + "unlocked", false)) unlocked++;
        }
        // Caches the computed value so later calls take the stored-key branch above.
        prefs.edit().putInt(key, unlocked).apply();
        return unlocked;
    }

    public boolean needsRefresh(String ownerSteamId, int appId, long nowMs) {
        if (ownerSteamId == null || ownerSteamId.isBlank() || appId <= 0) return false;
        long syncedAt = syncedAt(ownerSteamId, appId);
        // A game never synced needs a refresh. This includes a game stored under another owner,
        // because syncedAt then reads 0.
        if (syncedAt <= 0) return true;
        boolean emptyResult = "no_achievements".equals(source(ownerSteamId, appId));
        // A synced game with real items never expires here. A no_achievements result needs a
        // refresh once 24 h have passed or the clock is behind the sync time. For example, synced
        // at 1,000 and now 86,401,000 gives a difference of exactly the TTL, so the result is
        // true.
        return emptyResult && (nowMs < syncedAt
                || nowMs - syncedAt >= NO_ACHIEVEMENTS_TTL_MS);
    }

    public long syncedAt(String ownerSteamId, int appId) {
        return matchesOwner(ownerSteamId) && appId > 0 ? Math.max(0, prefs.getLong(SYNCED + appId, 0)) : 0;
    }

    public String source(String ownerSteamId, int appId) {
        return matchesOwner(ownerSteamId) && appId > 0
                ? prefs.getString(SOURCE + appId, "") == null
                ? ""
                : prefs.getString(SOURCE + appId, "")
                : "";
    }

    public String ownerSteamId() {
        return prefs.getString(OWNER, "") == null ? "" : prefs.getString(OWNER, "");
    }

    private boolean matchesOwner(String ownerSteamId) {
        // A blank owner never matches, even when a blank owner is stored, so reads on an empty
        // store return nothing.
        return ownerSteamId != null && !ownerSteamId.isBlank() && ownerSteamId.equals(ownerSteamId());
    }

    private int safeCount(int appId) {
        // Clamps the stored count, so a negative value reads as 0 and 9,000 reads as 5,000.
        return Math.max(0, Math.min(MAX_ITEMS, prefs.getInt(COUNT + appId, 0)));
    }

    private static String prefix(int appId, int index) {
        // For app 10 and index 3 the prefix is a.10.3., followed by field names such as api or
        // icon_gray.
        return "a." + appId + "." + index + ".";
    }

    /**
     * Must list every per-item field that replaceInternal writes, otherwise stale values survive
     * when a game's list shrinks.
     */
    private static void removeGameKeys(SharedPreferences.Editor editor, int appId, int count) {
        for (int index = 0; index < count; index++) {
            String prefix = prefix(appId, index);
            editor.remove(prefix + "api");
            editor.remove(prefix + "name");
            editor.remove(prefix + "desc");
            editor.remove(prefix + "unlocked");
            editor.remove(prefix + "time");
            editor.remove(prefix + "icon");
            editor.remove(prefix + "icon_gray");
            editor.remove(prefix + "hidden");
        }
        editor.remove(COUNT + appId);
        editor.remove(UNLOCKED + appId);
        editor.remove(SYNCED + appId);
        editor.remove(SOURCE + appId);
    }
}
