/*
 * A game played in the last two weeks: app id, name, icon hash and playtime in minutes, in total
 * and over the two weeks. Strings are never null.
 */
package com.talnotia.skazkanexus.steam.webapi;

public final class SteamRecentGame {
    public final int appId;
    public final String name;
    public final String iconHash;
    public final int playtimeForeverMinutes;
    public final int playtime2WeeksMinutes;

    public SteamRecentGame(int appId, String name, String iconHash, int playtimeForeverMinutes,
            int playtime2WeeksMinutes) {
        this.appId = appId;
        this.name = name == null ? "" : name;
        this.iconHash = iconHash == null ? "" : iconHash;
        this.playtimeForeverMinutes = playtimeForeverMinutes;
        this.playtime2WeeksMinutes = playtime2WeeksMinutes;
    }
}
