/*
 * Stand-in for the product's shared farm statistics service (stats.example), not the real one.
 * It keeps the latest counters each client posted for each 17-digit SteamID, keyed by the
 * X-Skazka-Client header, and answers fetches and posts with their sums under "stats", the clients
 * that posted as "sources" and the time of the last post. An account link hands out a one-time
 * return address inside a community OpenID login URL; a return that brings that nonce and the same
 * SteamID as its claimed id marks the account verified, which makes its statistics account-scoped.
 */
package standin;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FarmStatsPart implements StandIn.Part {
    private static final String HOST = "stats.example";
    private static final String[] COUNTERS =
            {"observedDrops", "completedGames", "processedGames", "farmingMs", "retries", "errors"};
    private static final Pattern STEAM_ID = Pattern.compile("\\d{17}");

    /** Posted counters by SteamID, then by client. */
    private final Map<String, Map<String, long[]>> posted = new ConcurrentHashMap<>();
    private final Map<String, Instant> updated = new ConcurrentHashMap<>();
    private final Map<String, String> links = new ConcurrentHashMap<>();
    private final Map<String, Boolean> verified = new ConcurrentHashMap<>();

    @Override
    public void register(StandIn standIn, Routes routes) {
        routes.on(HOST, "/api/steam-farm-stats", this::stats);
        routes.on(HOST, "/api/v1/steam-account/link", this::link);
        routes.on(HOST, "/api/v1/steam-account/return", this::verify);
    }

    private Response stats(Request request) {
        boolean post = "POST".equals(request.method());
        String steamId = post ? string(request.text(), "steamId") : request.param("steamId", "");
        if (steamId == null || !STEAM_ID.matcher(steamId).matches()) {
            return Response.status(400, "steamId");
        }
        if (post) {
            long[] values = new long[COUNTERS.length];
            for (int i = 0; i < COUNTERS.length; i++) {
                values[i] = Math.max(0L, number(request.text(), COUNTERS[i]));
            }
            String client = request.header("X-Skazka-Client");
            posted.computeIfAbsent(steamId, id -> new ConcurrentHashMap<>())
                    .put(client == null || client.isBlank() ? "unknown" : client, values);
            updated.put(steamId, Instant.now());
        }
        Map<String, long[]> clients = posted.getOrDefault(steamId, Map.of());
        long[] sums = new long[COUNTERS.length];
        StringBuilder sources = new StringBuilder();
        for (Map.Entry<String, long[]> entry : clients.entrySet()) {
            for (int i = 0; i < sums.length; i++) sums[i] += entry.getValue()[i];
            sources.append(sources.length() == 0 ? "" : ",").append('"').append(entry.getKey())
                    .append("\":{}");
        }
        boolean accountScope = verified.getOrDefault(steamId, false);
        StringBuilder json = new StringBuilder("{\"stats\":{");
        for (int i = 0; i < COUNTERS.length; i++) {
            json.append('"').append(COUNTERS[i]).append("\":").append(sums[i]).append(',');
        }
        Instant at = updated.get(steamId);
        json.append("\"sources\":{").append(sources).append("},\"updatedAt\":\"")
                .append(at == null ? "" : at.toString()).append("\",\"steamIdentityVerified\":")
                .append(accountScope).append(",\"scope\":\"").append(accountScope ? "account" : "device")
                .append("\"}}");
        return Response.json(json.toString());
    }

    private Response link(Request request) {
        String steamId = string(request.text(), "steamId");
        if (!"POST".equals(request.method()) || steamId == null || !STEAM_ID.matcher(steamId).matches()) {
            return Response.status(400, "steamId");
        }
        String nonce = UUID.randomUUID().toString();
        links.put(nonce, steamId);
        String back = "https://" + HOST + "/api/v1/steam-account/return?nonce=" + nonce;
        return Response.json("{\"authUrl\":\"https://steamcommunity.com/openid/login?openid.ns="
                + encode("http://specs.openid.net/auth/2.0") + "&openid.mode=checkid_setup&openid.return_to="
                + encode(back) + "&openid.realm=" + encode("https://" + HOST + "/") + "\"}");
    }

    private Response verify(Request request) {
        String steamId = links.remove(request.param("nonce", ""));
        String claimed = request.param("openid.claimed_id", "");
        if (steamId == null || !claimed.equals("https://steamcommunity.com/openid/id/" + steamId)) {
            return Response.status(403, "steam_link_rejected");
        }
        verified.put(steamId, true);
        return Response.text("text/plain; charset=utf-8", "verified " + steamId);
    }

    private static String string(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static long number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }

    private static String encode(String value) {
        return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
    }
}
