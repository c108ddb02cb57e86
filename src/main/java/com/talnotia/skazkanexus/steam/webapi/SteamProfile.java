/*
 * An account's public summary: persona name, profile link, medium avatar, persona state (0 offline
 * to 6) and community visibility (1 private, 3 public). Strings are never null.
 */
package com.talnotia.skazkanexus.steam.webapi;

public final class SteamProfile {
    public final String steamId;
    public final String personaName;
    public final String profileUrl;
    public final String avatarMedium;
    public final int personaState;
    public final int visibility;

    public SteamProfile(String steamId, String personaName, String profileUrl, String avatarMedium,
            int personaState, int visibility) {
        this.steamId = steamId == null ? "" : steamId;
        this.personaName = personaName == null ? "" : personaName;
        this.profileUrl = profileUrl == null ? "" : profileUrl;
        this.avatarMedium = avatarMedium == null ? "" : avatarMedium;
        this.personaState = personaState;
        this.visibility = visibility;
    }
}
