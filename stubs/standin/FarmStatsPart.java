/*
 * Stand-in for the product's shared farm statistics service (stats.example), not the real one.
 * It keeps the latest counters each device posted for each 17-digit SteamID (the device is the
 * X-Skazka-Node header the app's node identity sends; its signature is not checked here) and the
 * clients that posted them (X-Skazka-Client). A device that has not verified the account gets its
 * own counters back, scope "device"; one that has gets the sums over every device that posted for
 * the account, scope "account". An account link hands out a one-time return address inside a
 * community OpenID login URL; a return that brings that nonce and the same SteamID as its claimed
 * id marks the linking device verified for the account.
 */
package standin;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class FarmStatsPart implements StandIn.Part {
    private static final String HOST = "stats.example";
    private static final String[] COUNTERS =
            {"observedDrops", "completedGames", "processedGames", "farmingMs", "retries", "errors"};
    private static final Pattern STEAM_ID = Pattern.compile("\\d{17}");

    /** Posted counters by SteamID, then by device. */
    private final Map<String, Map<String, long[]>> posted = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> clients = new ConcurrentHashMap<>();
    private final Map<String, Instant> updated = new ConcurrentHashMap<>();
    /** Pending links by nonce: SteamID and device. */
    private final Map<String, String[]> links = new ConcurrentHashMap<>();
    /** "SteamID/device" pairs that finished a link. */
    private final Set<String> verified = ConcurrentHashMap.newKeySet();

    @Override
    public void register(StandIn standIn, Routes routes) {
        routes.on(HOST, "/api/steam-farm-stats", this::stats);
        routes.on(HOST, "/api/v1/steam-account/link", this::link);
        routes.on(HOST, "/api/v1/steam-account/return", this::verify);
    }

    private Response stats(Request request) {
        boolean post = "POST".equals(request.method());
        Map<String, Object> body = post ? body(request) : null;
        String steamId = post ? JsonTree.string(body, "steamId", null) : request.param("steamId", "");
        String device = request.header("X-Skazka-Node");
        if (steamId == null || !STEAM_ID.matcher(steamId).matches()) return Response.status(400, "steamId");
        if (device == null || device.isBlank()) return Response.status(401, "node");
        if (post) {
            long[] values = new long[COUNTERS.length];
            for (int i = 0; i < COUNTERS.length; i++) {
                values[i] = Math.max(0L, JsonTree.number(body, COUNTERS[i], 0L));
            }
            posted.computeIfAbsent(steamId, id -> new ConcurrentHashMap<>()).put(device, values);
            String client = request.header("X-Skazka-Client");
            clients.computeIfAbsent(steamId, id -> ConcurrentHashMap.newKeySet())
                    .add(client == null || client.isBlank() ? "unknown" : client);
            updated.put(steamId, Instant.now());
        }
        boolean account = verified.contains(steamId + "/" + device);
        long[] sums = new long[COUNTERS.length];
        for (Map.Entry<String, long[]> entry : posted.getOrDefault(steamId, Map.of()).entrySet()) {
            if (!account && !entry.getKey().equals(device)) continue;
            for (int i = 0; i < sums.length; i++) sums[i] += entry.getValue()[i];
        }
        StringBuilder json = new StringBuilder("{\"stats\":{");
        for (int i = 0; i < COUNTERS.length; i++) {
            json.append('"').append(COUNTERS[i]).append("\":").append(sums[i]).append(',');
        }
        json.append("\"sources\":{");
        boolean first = true;
        for (String client : clients.getOrDefault(steamId, Set.of())) {
            json.append(first ? "" : ",").append('"').append(client).append("\":{}");
            first = false;
        }
        Instant at = updated.get(steamId);
        json.append("},\"updatedAt\":\"").append(at == null ? "" : at.toString())
                .append("\",\"steamIdentityVerified\":").append(account).append(",\"scope\":\"")
                .append(account ? "account" : "device").append("\"}}");
        return Response.json(json.toString());
    }

    private Response link(Request request) {
        String steamId = JsonTree.string(body(request), "steamId", null);
        String device = request.header("X-Skazka-Node");
        if (!"POST".equals(request.method()) || steamId == null || !STEAM_ID.matcher(steamId).matches()
                || device == null || device.isBlank()) {
            return Response.status(400, "steam_link");
        }
        String nonce = UUID.randomUUID().toString();
        links.put(nonce, new String[] {steamId, device});
        String back = "https://" + HOST + "/api/v1/steam-account/return?nonce=" + nonce;
        return Response.json("{\"authUrl\":\"https://steamcommunity.com/openid/login?openid.ns="
                + encode("http://specs.openid.net/auth/2.0") + "&openid.mode=checkid_setup&openid.return_to="
                + encode(back) + "&openid.realm=" + encode("https://" + HOST + "/") + "\"}");
    }

    private Response verify(Request request) {
        String[] link = links.remove(request.param("nonce", ""));
        String claimed = request.param("openid.claimed_id", "");
        if (link == null || !claimed.equals("https://steamcommunity.com/openid/id/" + link[0])) {
            return Response.status(403, "steam_link_rejected");
        }
        verified.add(link[0] + "/" + link[1]);
        return Response.text("text/plain; charset=utf-8", "verified " + link[0]);
    }

    /** The request's JSON object, or null when its body is not one. */
    private static Map<String, Object> body(Request request) {
        try {
            return JsonTree.object(JsonTree.parse(request.text()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String encode(String value) {
        return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
    }
}
