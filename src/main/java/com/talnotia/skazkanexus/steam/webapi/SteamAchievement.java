/*
 * One achievement of a game for one account: the player's state (achieved, unlock time in epoch
 * seconds) joined with the game's schema (display name, description, both icons, hidden flag).
 */
package com.talnotia.skazkanexus.steam.webapi;

public final class SteamAchievement {
    public final String apiName;
    public final String name;
    public final String description;
    public final boolean achieved;
    public final long unlockTime;
    public final String iconUrl;
    public final String iconGrayUrl;
    public final boolean hidden;

    SteamAchievement(String apiName, String name, String description, boolean achieved,
            long unlockTime, String iconUrl, String iconGrayUrl, boolean hidden) {
        this.apiName = apiName;
        this.name = name;
        this.description = description;
        this.achieved = achieved;
        this.unlockTime = unlockTime;
        this.iconUrl = iconUrl;
        this.iconGrayUrl = iconGrayUrl;
        this.hidden = hidden;
    }
}
