/*
 * One game's badge as its cards page shows it: title, image, level, XP, card drops remaining (-1
 * unknown, 0 none left) and the card set with its state (0 unknown, 1 present, 2 absent). Strings
 * are never null and the card list is never null and read-only.
 */
package com.talnotia.skazkanexus.farm;

import java.util.List;

public final class BadgeDetailData {
    public final int appId;
    public final boolean foil;
    public final String badgeTitle;
    public final String badgeImageUrl;
    public final int level;
    public final int xp;
    public final int dropsRemaining;
    public final int cardSetState;
    public final List<BadgeCardDetail> cards;

    public BadgeDetailData(int appId, boolean foil, String badgeTitle, String badgeImageUrl, int level, int xp,
            int dropsRemaining, int cardSetState, List<BadgeCardDetail> cards) {
        this.appId = appId;
        this.foil = foil;
        this.badgeTitle = badgeTitle == null ? "" : badgeTitle;
        this.badgeImageUrl = badgeImageUrl == null ? "" : badgeImageUrl;
        this.level = level;
        this.xp = xp;
        this.dropsRemaining = dropsRemaining;
        this.cardSetState = cardSetState;
        this.cards = cards == null ? List.of() : List.copyOf(cards);
    }

    public boolean hasCardSet() {
        return cardSetState == 1;
    }

    public boolean hasNoCardSet() {
        return cardSetState == 2;
    }
}
