/*
 * Stand-in for the product's device API (device-api.example), not the real one. It keeps, per
 * SteamID, the newest inventory, trade-offer and farm sections that the app's device snapshots
 * carry (a farm section only when its syncedAt is newer than the kept one, as the app makes it
 * strictly increasing). Each artwork item the app registers it answers with an asset id (the
 * SHA-256 of app id, role and source URL) and the asset's delivery path; it keeps no artwork. The
 * card registry reads the kept inventories through inventory().
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DeviceSnapshotPart implements StandIn.Part {
    private static final String HOST = "device-api.example";
    private static final String ASSETS = "/api/v1/media/assets/";
    private static final Set<String> ROLES = Set.of("HEADER", "APP_ICON", "TRADING_CARD", "BADGE_ART",
            "INVENTORY_ICON", "ACHIEVEMENT_ICON", "ACHIEVEMENT_LOCKED");

    /** Kept sections by SteamID, then by section name. */
    private final Map<String, Map<String, Map<String, Object>>> snapshots = new HashMap<>();

    @Override
    public void register(StandIn standIn, Routes routes) {
        routes.on(HOST, "/api/v1/nexus/device-snapshot", this::snapshot);
        routes.on(HOST, "/api/v1/media/artwork", this::artwork);
    }

    /** The kept sections of an account as JSON ({} when none), for tests and the card registry. */
    public synchronized String snapshot(String steamId) {
        return JsonTree.write(snapshots.getOrDefault(steamId, Map.of()));
    }

    /** The kept inventory section of an account, or null when none was posted. */
    synchronized Map<String, Object> inventory(String steamId) {
        Map<String, Map<String, Object>> kept = snapshots.get(steamId);
        return kept == null ? null : JsonTree.object(JsonTree.copy(kept.get("inventory")));
    }

    private synchronized Response snapshot(Request request) {
        Map<String, Object> body = body(request);
        if (body == null) return request.method().equals("POST") ? error(400, "body") : error(405, "method");
        if (NodeRequests.node(request) == null) return NodeRequests.refused();
        String steamId = JsonTree.string(body, "steamId", "");
        if (!steamId.matches("\\d{17}")) return error(400, "steamId");
        if (body.containsKey("artwork")) return register(body);
        Map<String, Map<String, Object>> kept = snapshots.computeIfAbsent(steamId, id -> new LinkedHashMap<>());
        List<String> taken = new ArrayList<>();
        for (String section : List.of("inventory", "trades", "farm")) {
            Map<String, Object> posted = JsonTree.object(body.get(section));
            if (posted == null) continue;
            long at = JsonTree.number(posted, "syncedAt", -1);
            long before = JsonTree.number(kept.get(section), "syncedAt", -1);
            // Farm freshness only grows; an older or repeated farm section is a stale retry.
            if (at < 0 || at < before || section.equals("farm") && at == before) continue;
            kept.put(section, posted);
            taken.add('"' + section + '"');
        }
        return Response.json("{\"ok\":true,\"steamId\":\"" + steamId + "\",\"kept\":[" + String.join(",", taken) + "]}");
    }

    private synchronized Response artwork(Request request) {
        Map<String, Object> body = body(request);
        if (body == null) return request.method().equals("POST") ? error(400, "body") : error(405, "method");
        if (NodeRequests.node(request) == null) return NodeRequests.refused();
        return register(body);
    }

    /** Registers each {appId, role, sourceUrl} and answers its delivery path, in order. */
    private Response register(Map<String, Object> body) {
        List<Object> items = JsonTree.array(body.get("artwork"));
        if (items == null || items.isEmpty() || items.size() > 1000) return error(400, "artwork");
        List<String> answers = new ArrayList<>();
        for (Object value : items) {
            Map<String, Object> item = JsonTree.object(value);
            long appId = JsonTree.number(item, "appId", -1);
            String role = JsonTree.string(item, "role", "");
            String source = JsonTree.string(item, "sourceUrl", "");
            if (appId < 0 || !ROLES.contains(role) || !source.startsWith("https://")) return error(400, "artwork");
            String id = UpdateReleases.sha256((appId + "\n" + role + "\n" + source).getBytes(StandardCharsets.UTF_8));
            answers.add("{\"appId\":" + appId + ",\"role\":\"" + role + "\",\"assetId\":\"" + id
                    + "\",\"deliveryRef\":\"" + ASSETS + id + "\"}");
        }
        return Response.json("{\"ok\":true,\"artwork\":[" + String.join(",", answers) + "]}");
    }

    private static Map<String, Object> body(Request request) {
        if (!"POST".equals(request.method())) return null;
        try {
            return JsonTree.object(JsonTree.parse(request.text()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Response error(int status, String code) {
        return Response.json(status, "{\"error\":\"" + code + "\"}");
    }
}
