/*
 * One parsed page of an account's badges: the artwork found on it, the number of badge rows (0
 * past the last page) and, for each game row that states its card drops, the game with the drops
 * remaining and its playtime, which discovery turns into farming targets.
 */
package com.talnotia.skazkanexus.farm;

import java.util.List;

public final class BadgePage {
    public final List<BadgeArtwork> artworks;
    public final int rowCount;
    public final List<GameDrops> games;

    /** A game row's card drops remaining (0 when all have dropped) and playtime in minutes. */
    public record GameDrops(int appId, String name, int dropsRemaining, int playtimeMinutes) {
    }

    BadgePage(List<BadgeArtwork> artworks, int rowCount, List<GameDrops> games) {
        this.artworks = List.copyOf(artworks);
        this.rowCount = rowCount;
        this.games = List.copyOf(games);
    }
}
