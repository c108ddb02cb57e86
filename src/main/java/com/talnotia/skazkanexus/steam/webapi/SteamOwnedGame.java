/*
 * One game of an account's library as the Web API's owned-games list gives it: app id, name,
 * total playtime in minutes and whether the game publishes community stats.
 */
package com.talnotia.skazkanexus.steam.webapi;

public final class SteamOwnedGame {
    public final int appId;
    public final String name;
    public final int playtimeMinutes;
    public final boolean hasCommunityVisibleStats;

    SteamOwnedGame(int appId, String name, int playtimeMinutes, boolean hasCommunityVisibleStats) {
        this.appId = appId;
        this.name = name == null ? "" : name;
        this.playtimeMinutes = playtimeMinutes;
        this.hasCommunityVisibleStats = hasCommunityVisibleStats;
    }
}
