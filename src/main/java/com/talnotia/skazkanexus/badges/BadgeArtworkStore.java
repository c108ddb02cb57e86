/*
 * Caches badge artwork URLs and titles in a private preferences file, so a badge can be shown with
 * its image and name later. merge writes entries keyed by app and foil state, or by badge id when
 * there is no app. imageUrl and title read them back for a SteamBadge: any positive border color
 * counts as foil, and a missing foil entry falls back to the normal one.
 */
package com.talnotia.skazkanexus.badges;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.farm.BadgeArtwork;
import com.talnotia.skazkanexus.steam.webapi.SteamBadge;

import java.util.List;

public final class BadgeArtworkStore {
    private final SharedPreferences prefs;

    public BadgeArtworkStore(Context context) {
        prefs = context.getSharedPreferences("badge-artwork-v1", Context.MODE_PRIVATE);
    }

    /**
     * Items with a blank URL are skipped whole, so a title is never stored without a URL. A blank
     * title leaves any earlier title for that key in place instead of erasing it.
     */
    public synchronized void merge(List<BadgeArtwork> items) {
        if (items == null || items.isEmpty()) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (BadgeArtwork item : items) {
            if (item == null || item.imageUrl.isBlank()) continue;
            String artworkKey = key(item.appId, item.badgeId, item.foil);
            if (artworkKey.isEmpty()) continue;
            editor.putString(artworkKey + ".url", item.imageUrl);
            if (!item.title.isBlank()) editor.putString(artworkKey + ".title", item.title);
        }
        editor.apply();
    }

    public String imageUrl(SteamBadge badge) {
        if (badge == null) return "";
        boolean foil = badge.borderColor > 0;
        String value = value(key(badge.appId, badge.badgeId, foil) + ".url");
        // Example: app 440 with border 1 reads "app.440.foil.url" first and, if that is blank,
        // "app.440.normal.url". Badges with appId 0 use the same "badge." key for both lookups,
        // because key ignores foil there.
        return value.isBlank() && foil ? value(key(badge.appId, badge.badgeId, false) + ".url") : value;
    }

    public String title(SteamBadge badge) {
        if (badge == null) return "";
        boolean foil = badge.borderColor > 0;
        String value = value(key(badge.appId, badge.badgeId, foil) + ".title");
        return value.isBlank() && foil ? value(key(badge.appId, badge.badgeId, false) + ".title") : value;
    }

    private String value(String preferenceKey) {
        if (preferenceKey == null || preferenceKey.isBlank()) return "";
        String value = prefs.getString(preferenceKey, "");
        return value == null ? "" : value;
    }

    /**
     * When neither id is positive this returns "", and merge skips the item. A read then asks for
     * ".url" or ".title", which merge never writes, so the result is "".
     */
    private static String key(int appId, int badgeId, boolean foil) {
        if (appId > 0) return "app." + appId + "." + (foil ? "foil" : "normal");
        if (badgeId > 0) return "badge." + badgeId;
        return "";
    }
}
