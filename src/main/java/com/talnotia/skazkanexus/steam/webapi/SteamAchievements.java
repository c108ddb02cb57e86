/*
 * A game's achievements for one account, in the Web API's order; the list is never null.
 */
package com.talnotia.skazkanexus.steam.webapi;

import java.util.List;

public final class SteamAchievements {
    public final List<SteamAchievement> items;

    SteamAchievements(List<SteamAchievement> items) {
        this.items = List.copyOf(items);
    }
}
