/*
 * The picture and title of one badge: keyed by app id and foil flag for a game badge, or by badge
 * id for a community badge. Strings are never null.
 */
package com.talnotia.skazkanexus.farm;

public final class BadgeArtwork {
    public final int badgeId;
    public final int appId;
    public final boolean foil;
    public final String title;
    public final String imageUrl;

    public BadgeArtwork(int badgeId, int appId, boolean foil, String title, String imageUrl) {
        this.badgeId = badgeId;
        this.appId = appId;
        this.foil = foil;
        this.title = title == null ? "" : title;
        this.imageUrl = imageUrl == null ? "" : imageUrl;
    }
}
