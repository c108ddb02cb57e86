/*
 * One badge of an account: badge id, level, completion time in epoch seconds, XP, scarcity, the
 * game's app id (0 for a community badge), community item id and border color (above 0 is foil).
 */
package com.talnotia.skazkanexus.steam.webapi;

public final class SteamBadge {
    public final int badgeId;
    public final int level;
    public final long completionTime;
    public final int xp;
    public final int scarcity;
    public final int appId;
    public final long communityItemId;
    public final int borderColor;

    public SteamBadge(int badgeId, int level, long completionTime, int xp, int scarcity, int appId,
            long communityItemId, int borderColor) {
        this.badgeId = badgeId;
        this.level = level;
        this.completionTime = completionTime;
        this.xp = xp;
        this.scarcity = scarcity;
        this.appId = appId;
        this.communityItemId = communityItemId;
        this.borderColor = borderColor;
    }
}
