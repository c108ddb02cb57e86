/*
 * Persists per-account badge detail in private preferences: title, image, level, XP, remaining
 * drops, card set state and up to 40 cards, under one key group per SteamID, app and foil flag.
 * save flattens a BadgeDetailData into prefixed keys and data rebuilds it. The stored "synced"
 * timestamp is the marker that a record exists. syncedAt lets callers judge freshness without
 * loading the cards.
 */
package com.talnotia.skazkanexus.badges;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.farm.BadgeCardDetail;
import com.talnotia.skazkanexus.farm.BadgeDetailData;

import java.util.ArrayList;

public final class BadgeDetailStore {
    private static final int MAX_CARDS = 40;
    private final SharedPreferences prefs;

    public BadgeDetailStore(Context context) {
        prefs = context.getSharedPreferences("badge-detail-v1", Context.MODE_PRIVATE);
    }

    /**
     * The old group is not cleared first. Card slots beyond a new, smaller count stay in storage
     * but are never read, because the stored count bounds the read loop. detail.cards and its
     * entries must be non-null.
     */
    public synchronized void save(String steamId64, BadgeDetailData detail, long syncedAt) {
        if (detail == null || detail.appId <= 0) return;
        String key = prefix(steamId64, detail.appId, detail.foil);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key + "title", detail.badgeTitle);
        editor.putString(key + "image", detail.badgeImageUrl);
        editor.putInt(key + "level", detail.level);
        editor.putInt(key + "xp", detail.xp);
        editor.putInt(key + "drops", detail.dropsRemaining);
        editor.putInt(key + "set_state", detail.cardSetState);
        int count = Math.min(MAX_CARDS, detail.cards.size());
        editor.putInt(key + "count", count);
        // A non-positive syncedAt is stored as 0, which data() treats as no record at all, so such
        // a save cannot be read back.
        editor.putLong(key + "synced", Math.max(0L, syncedAt));
        for (int i = 0; i < count; i++) {
            BadgeCardDetail card = detail.cards.get(i);
            String item = key + "c." + i + ".";
            editor.putInt(item + "index", card.index);
            editor.putString(item + "name", card.name);
            editor.putString(item + "image", card.imageUrl);
            editor.putInt(item + "qty", card.quantity);
            editor.putBoolean(item + "owned", card.owned);
            editor.putString(item + "market", card.marketUrl);
        }
        editor.apply();
    }

    public BadgeDetailData data(String steamId64, int appId, boolean foil) {
        if (appId <= 0) return null;
        String key = prefix(steamId64, appId, foil);
        long syncedAt = prefs.getLong(key + "synced", 0L);
        if (syncedAt <= 0L) return null;
        // Clamped to 0..40 so a corrupt stored count cannot make the loop run past the slots save
        // can write.
        int count = Math.max(0, Math.min(MAX_CARDS, prefs.getInt(key + "count", 0)));
        ArrayList<BadgeCardDetail> cards = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String item = key + "c." + i + ".";
            // A missing card index defaults to i + 1, giving one-based positions.
            cards.add(new BadgeCardDetail(prefs.getInt(item + "index", i + 1), prefs.getString(item + "name", ""), prefs.getString(item + "image", ""), prefs.getInt(item + "qty", 0), prefs.getBoolean(item + "owned", false), prefs.getString(item + "market", "")));
        }
        // Fallback set state when none was stored: 2 for app 753, otherwise 1 with cards and 0 without.
        int defaultSetState = appId == 753 ? 2 : (cards.isEmpty() ? 0 : 1);
        // Drops default to -1 when never stored, which keeps "unknown" apart from a real count of
        // zero.
        return new BadgeDetailData(appId, foil, prefs.getString(key + "title", ""), prefs.getString(key + "image", ""), prefs.getInt(key + "level", 0), prefs.getInt(key + "xp", 0), prefs.getInt(key + "drops", -1), prefs.getInt(key + "set_state", defaultSetState), cards);
    }

    public long syncedAt(String steamId64, int appId, boolean foil) {
        if (appId <= 0) return 0L;
        return Math.max(0L, prefs.getLong(prefix(steamId64, appId, foil) + "synced", 0L));
    }

    /**
     * Only the digits of the SteamID are kept. A null or digit-free id becomes an empty owner, so
     * such ids share one namespace. Example: "123", app 440, foil gives the prefix "123.440.f.".
     */
    private static String prefix(String steamId64, int appId, boolean foil) {
        String owner = steamId64 == null ? "" : steamId64.replaceAll("[^0-9]", "");
        return owner + "." + appId + "." + (foil ? "f." : "n.");
    }
}
