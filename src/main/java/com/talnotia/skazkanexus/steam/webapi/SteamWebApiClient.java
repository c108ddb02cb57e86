/*
 * Reads an account's public data from the store's Web API without key or cookie: owned games,
 * one game's achievements joined with its schema, the player summary, level, recent games and
 * badges, and an app's current player count. It also reads an app's categories from the store's
 * app details and badge artwork from the account's public community badges page. Every call is a
 * plain GET through one active-connection slot; cancel sets a sticky flag and aborts the call in
 * flight, so this and every later call fail with an IOException. A status other than 200 fails
 * with "Steam Web API HTTP <code>", which NetworkFailure reads for retries.
 */
package com.talnotia.skazkanexus.steam.webapi;

import com.talnotia.skazkanexus.farm.BadgeArtwork;
import com.talnotia.skazkanexus.farm.BadgePageParser;
import com.talnotia.skazkanexus.net.SimpleJson;
import com.talnotia.skazkanexus.net.TransportAbort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class SteamWebApiClient {
    private static final String API = "https://api.steampowered.com/";
    private static final int MAX_RESPONSE = 16 * 1024 * 1024;

    private volatile HttpsURLConnection active;
    private volatile boolean cancelled;

    public SteamWebApiClient() {
    }

    /** Owned games, free ones included; ids of 0 or less are dropped. Empty for a private list. */
    public List<SteamOwnedGame> library(String steamId) throws IOException {
        Map<String, Object> response = object(json(API + "IPlayerService/GetOwnedGames/v1/?steamid="
                + id(steamId) + "&include_appinfo=1&include_played_free_games=1").get("response"));
        ArrayList<SteamOwnedGame> games = new ArrayList<>();
        for (Map<String, Object> game : objects(response.get("games"))) {
            int appId = integer(game.get("appid"));
            if (appId > 0) {
                games.add(new SteamOwnedGame(appId, string(game.get("name")),
                        integer(game.get("playtime_forever")), flag(game.get("has_community_visible_stats"))));
            }
        }
        return List.copyOf(games);
    }

    /**
     * Throws when the player's stats are not readable (private profile, app without stats), so
     * the caller falls back; names, icons and the hidden flag come from the game's schema.
     */
    public SteamAchievements achievements(String steamId, int appId) throws IOException {
        Map<String, Object> stats = object(json(API + "ISteamUserStats/GetPlayerAchievements/v1/?steamid="
                + id(steamId) + "&appid=" + appId + "&l=english").get("playerstats"));
        if (!flag(stats.get("success")) || !(stats.get("achievements") instanceof List<?>)) {
            throw new IOException("Steam Web API achievements unavailable");
        }
        Map<String, Object> game = object(json(API + "ISteamUserStats/GetSchemaForGame/v2/?appid=" + appId
                + "&l=english").get("game"));
        HashMap<String, Map<String, Object>> schema = new HashMap<>();
        for (Map<String, Object> item : objects(object(game.get("availableGameStats")).get("achievements"))) {
            schema.put(string(item.get("name")), item);
        }
        ArrayList<SteamAchievement> items = new ArrayList<>();
        for (Map<String, Object> player : objects(stats.get("achievements"))) {
            String apiName = string(player.get("apiname"));
            Map<String, Object> known = schema.getOrDefault(apiName, Collections.emptyMap());
            String name = string(player.get("name"));
            String description = string(player.get("description"));
            items.add(new SteamAchievement(apiName,
                    name.isBlank() ? string(known.get("displayName")) : name,
                    description.isBlank() ? string(known.get("description")) : description,
                    integer(player.get("achieved")) == 1, number(player.get("unlocktime")),
                    string(known.get("icon")), string(known.get("icongray")), integer(known.get("hidden")) == 1));
        }
        return new SteamAchievements(items);
    }

    /** The player's summary, or null when the Web API knows no such player. */
    public SteamProfile profile(String steamId) throws IOException {
        Map<String, Object> response = object(json(API + "ISteamUser/GetPlayerSummaries/v2/?steamids="
                + id(steamId)).get("response"));
        for (Map<String, Object> player : objects(response.get("players"))) {
            if (steamId.equals(string(player.get("steamid")))) {
                return new SteamProfile(steamId, string(player.get("personaname")),
                        string(player.get("profileurl")), string(player.get("avatarmedium")),
                        integer(player.get("personastate")), integer(player.get("communityvisibilitystate")));
            }
        }
        return null;
    }

    public int level(String steamId) throws IOException {
        return integer(object(json(API + "IPlayerService/GetSteamLevel/v1/?steamid=" + id(steamId))
                .get("response")).get("player_level"));
    }

    public SteamRecentGames recent(String steamId, int count) throws IOException {
        Map<String, Object> response = object(json(API + "IPlayerService/GetRecentlyPlayedGames/v1/?steamid="
                + id(steamId) + "&count=" + Math.max(0, count)).get("response"));
        ArrayList<SteamRecentGame> games = new ArrayList<>();
        for (Map<String, Object> game : objects(response.get("games"))) {
            games.add(new SteamRecentGame(integer(game.get("appid")), string(game.get("name")),
                    string(game.get("img_icon_url")), integer(game.get("playtime_forever")),
                    integer(game.get("playtime_2weeks"))));
        }
        return new SteamRecentGames(games);
    }

    /** Never null: a private profile gives zero totals and no badges. */
    public SteamBadges badges(String steamId) throws IOException {
        Map<String, Object> response = object(json(API + "IPlayerService/GetBadges/v1/?steamid=" + id(steamId))
                .get("response"));
        ArrayList<SteamBadge> badges = new ArrayList<>();
        for (Map<String, Object> badge : objects(response.get("badges"))) {
            badges.add(new SteamBadge(integer(badge.get("badgeid")), integer(badge.get("level")),
                    number(badge.get("completion_time")), integer(badge.get("xp")), integer(badge.get("scarcity")),
                    integer(badge.get("appid")), number(badge.get("communityitemid")),
                    integer(badge.get("border_color"))));
        }
        return new SteamBadges(integer(response.get("player_xp")), integer(response.get("player_level")),
                integer(response.get("player_xp_needed_to_level_up")),
                integer(response.get("player_xp_needed_current_level")), badges);
    }

    /**
     * The artwork of one page (1-based) of the account's public badges page, read without a
     * cookie; an empty list means the page holds none, which ends the caller's paging.
     */
    public List<BadgeArtwork> badgeArtwork(String steamId, int page) throws IOException {
        return BadgePageParser.parse(get("https://steamcommunity.com/profiles/" + id(steamId)
                + "/badges/?p=" + Math.max(1, page) + "&l=english", "text/html")).artworks;
    }

    /** The app's store categories, or null when the store has no such app. */
    public SteamStoreApp store(int appId, String country) throws IOException {
        String cc = country == null || country.isBlank() ? ""
                : "&cc=" + URLEncoder.encode(country.trim(), StandardCharsets.UTF_8);
        Map<String, Object> app = object(json("https://store.steampowered.com/api/appdetails?appids=" + appId
                + cc + "&l=english&filters=categories").get(Integer.toString(appId)));
        if (!flag(app.get("success"))) return null;
        ArrayList<Integer> categories = new ArrayList<>();
        for (Map<String, Object> category : objects(object(app.get("data")).get("categories"))) {
            categories.add(integer(category.get("id")));
        }
        return new SteamStoreApp(categories);
    }

    /** Players in the app right now; throws unless the Web API reports result 1. */
    public int currentPlayers(int appId) throws IOException {
        Map<String, Object> response = object(json(API
                + "ISteamUserStats/GetNumberOfCurrentPlayers/v1/?appid=" + appId).get("response"));
        if (integer(response.get("result")) != 1) throw new IOException("Steam Web API player count unavailable");
        return integer(response.get("player_count"));
    }

    public void cancel() {
        cancelled = true;
        HttpsURLConnection connection = active;
        if (connection != null) TransportAbort.disconnect(connection);
    }

    private static String id(String steamId) {
        if (steamId == null || !steamId.matches("\\d{5,20}")) throw new IllegalArgumentException("steamId");
        return steamId;
    }

    private Map<String, Object> json(String address) throws IOException {
        try {
            return SimpleJson.object(get(address, "application/json"));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Steam Web API JSON invalid", invalid);
        }
    }

    private String get(String address, String accept) throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("steam_web_api_cancelled");
        URI uri = URI.create(address);
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        active = connection;
        try {
            // Published before this check, so a cancel that found no connection is still seen.
            if (cancelled) throw new IOException("steam_web_api_cancelled");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Skazka Nexus/WebApi");
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("Steam Web API HTTP " + status);
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    if (cancelled) throw new IOException("steam_web_api_cancelled");
                    total += read;
                    if (total > MAX_RESPONSE) throw new IOException("Steam Web API response too large");
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8);
            }
        } finally {
            active = null;
            connection.disconnect();
        }
    }

    private static Map<String, Object> object(Object value) {
        if (!(value instanceof Map<?, ?>)) return Collections.emptyMap();
        @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
        return map;
    }

    private static List<Map<String, Object>> objects(Object value) {
        ArrayList<Map<String, Object>> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) if (item instanceof Map<?, ?>) out.add(object(item));
        }
        return out;
    }

    private static String string(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** Numbers may come as JSON numbers or as decimal strings; anything else reads as 0. */
    private static long number(Object value) {
        if (value instanceof Number number) return number.longValue();
        try {
            return Long.parseLong(string(value).trim());
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static int integer(Object value) {
        long number = number(value);
        return number > Integer.MAX_VALUE || number < Integer.MIN_VALUE ? 0 : (int) number;
    }

    private static boolean flag(Object value) {
        return Boolean.TRUE.equals(value) || number(value) == 1 || "true".equals(value);
    }
}
