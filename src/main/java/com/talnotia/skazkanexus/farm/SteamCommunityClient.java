/*
 * Reads one account's pages from the store's community site: the games and achievements XML, the
 * card inventory JSON, the trade offers page, the badges pages and a game's cards page. Signed in,
 * it sends the access token in the steamLoginSecure cookie; built without a token it sends none
 * and sees only the public view. Redirects are not followed, so an expired session's redirect to
 * the login page fails as a status other than 200 ("Steam Community HTTP <code>"). Every call
 * goes through one active-connection slot; cancel sets a sticky flag and aborts the call in
 * flight, so this and every later call fail with an IOException.
 */
package com.talnotia.skazkanexus.farm;

import com.talnotia.skazkanexus.net.TransportAbort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public final class SteamCommunityClient {
    private static final String PROFILES = "https://steamcommunity.com/profiles/";
    /** The whole inventory in one document: the inventory store keeps at most 5000 items. */
    private static final int INVENTORY_COUNT = 5000;
    private static final int MAX_RESPONSE = 16 * 1024 * 1024;

    private final String steamId;
    private final String cookie;
    private volatile HttpsURLConnection active;
    private volatile boolean cancelled;

    /** Anonymous: no login cookie, the public view of the profile. */
    public SteamCommunityClient(String steamId) {
        if (steamId == null || !steamId.matches("\\d{5,20}")) throw new IllegalArgumentException("steamId");
        this.steamId = steamId;
        this.cookie = null;
    }

    public SteamCommunityClient(String steamId, String accessToken) {
        if (steamId == null || !steamId.matches("\\d{5,20}")) throw new IllegalArgumentException("steamId");
        if (accessToken == null || accessToken.isBlank()) throw new IllegalArgumentException("accessToken");
        this.steamId = steamId;
        this.cookie = "steamLoginSecure=" + URLEncoder.encode(steamId + "||" + accessToken, StandardCharsets.UTF_8);
    }

    public String gamesXml() throws IOException {
        return get(PROFILES + steamId + "/games?tab=all&xml=1");
    }

    /** statsKey is raw path text that LibraryXmlParser has already checked, so it goes in as is. */
    public String achievementsXml(String statsKey) throws IOException {
        return get(PROFILES + steamId + "/stats/" + statsKey + "/achievements/?xml=1&l=english");
    }

    /** The community items context (app 753, context 6), cards, backgrounds and emoticons. */
    public String inventoryJson() throws IOException {
        return get("https://steamcommunity.com/inventory/" + steamId + "/753/6?l=english&count=" + INVENTORY_COUNT);
    }

    public String tradeOffersPage() throws IOException {
        return get(PROFILES + steamId + "/tradeoffers/?l=english");
    }

    /** page is 1-based. */
    public String badgesPage(int page) throws IOException {
        return get(PROFILES + steamId + "/badges/?p=" + Math.max(1, page) + "&l=english");
    }

    public String gameCardsPage(int appId, boolean foil) throws IOException {
        return get(PROFILES + steamId + "/gamecards/" + appId + "/?l=english" + (foil ? "&border=1" : ""));
    }

    public void cancel() {
        cancelled = true;
        HttpsURLConnection connection = active;
        if (connection != null) TransportAbort.disconnect(connection);
    }

    private String get(String address) throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("steam_community_cancelled");
        URI uri = URI.create(address);
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        active = connection;
        try {
            // Published before this check, so a cancel that found no connection is still seen.
            if (cancelled) throw new IOException("steam_community_cancelled");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Skazka Nexus/Community");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("Steam Community HTTP " + status);
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    if (cancelled) throw new IOException("steam_community_cancelled");
                    total += read;
                    if (total > MAX_RESPONSE) throw new IOException("Steam Community response too large");
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8);
            }
        } finally {
            active = null;
            connection.disconnect();
        }
    }
}
