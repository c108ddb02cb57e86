/*
 * The recently played games of an account, newest first as the Web API lists them.
 */
package com.talnotia.skazkanexus.steam.webapi;

import java.util.List;

public final class SteamRecentGames {
    public final List<SteamRecentGame> games;

    SteamRecentGames(List<SteamRecentGame> games) {
        this.games = List.copyOf(games);
    }
}
