/*
 * Stand-in for the product's bulk achievements service (achievements-host.example), not the real
 * one. For a SteamID and up to 40 app ids it answers one row per app from the stand-in account's
 * games and achievements (stubs/data/web, read through SteamData): "ok" with the achievements of a
 * game the account owns with community stats, "unsupported" for an owned game without any, and
 * "error" for a game the account does not own or a SteamID the stand-in does not know. It counts
 * the rows it has answered per SteamID.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AchievementsPart implements StandIn.Part {
    private static final String HOST = "achievements-host.example";

    private Accounts accounts;
    private SteamData data;
    private final Map<String, Integer> answered = new ConcurrentHashMap<>();

    @Override
    public void register(StandIn standIn, Routes routes) throws java.io.IOException {
        accounts = standIn.accounts();
        data = standIn.steamData();
        routes.on(HOST, "/api/skazka-nexus/achievements-bulk", this::bulk);
    }

    /** How many app rows were answered for a SteamID. */
    public int answered(String steamId) {
        return answered.getOrDefault(steamId, 0);
    }

    private Response bulk(Request request) {
        if (!"POST".equals(request.method())) return error(405, "method");
        if (NodeRequests.node(request) == null) return NodeRequests.refused();
        Map<String, Object> body;
        try {
            body = JsonTree.object(JsonTree.parse(request.text()));
        } catch (IllegalArgumentException e) {
            return error(400, "body");
        }
        String steamId = JsonTree.string(body, "steamId", "");
        List<Object> ids = JsonTree.array(body == null ? null : body.get("appIds"));
        if (!steamId.matches("\\d{17}")) return error(400, "steamId");
        Set<Long> appIds = new LinkedHashSet<>();
        if (ids != null) for (Object id : ids) if (id instanceof Long appId && appId > 0) appIds.add(appId);
        if (appIds.isEmpty() || appIds.size() > 40 || appIds.size() != ids.size()) return error(400, "appIds");
        List<String> rows = new ArrayList<>();
        for (long appId : appIds) rows.add(row(steamId, (int) appId));
        answered.merge(steamId, rows.size(), Integer::sum);
        return Response.json("{\"steamId\":\"" + steamId + "\",\"results\":[" + String.join(",", rows) + "]}");
    }

    private String row(String steamId, int appId) {
        SteamData.Game game = steamId.equals(accounts.steamId) ? data.games.get(appId) : null;
        if (game == null) return "{\"appId\":" + appId + ",\"status\":\"error\",\"achievements\":[]}";
        List<String> items = new ArrayList<>();
        for (SteamData.Achievement a : data.achievements) {
            if (a.appId() != appId) continue;
            items.add("{\"apiName\":" + Json.str(a.apiName()) + ",\"name\":" + Json.str(a.name())
                    + ",\"description\":" + Json.str(a.description()) + ",\"achieved\":" + (a.unlocked() > 0)
                    + ",\"unlockTime\":" + a.unlocked() + ",\"icon\":" + Json.str(a.icon(false))
                    + ",\"iconGray\":" + Json.str(a.icon(true)) + ",\"hidden\":" + a.hidden() + "}");
        }
        boolean supported = !game.statsKey().isBlank() && !items.isEmpty();
        return "{\"appId\":" + appId + ",\"status\":\"" + (supported ? "ok" : "unsupported")
                + "\",\"achievements\":[" + (supported ? String.join(",", items) : "") + "]}";
    }

    private static Response error(int status, String code) {
        return Response.json(status, "{\"error\":\"" + code + "\"}");
    }
}
