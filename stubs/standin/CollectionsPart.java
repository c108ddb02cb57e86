/*
 * Stand-in for the product's collections service (collections-host.example), not the real one.
 * It keeps one document per account ({schema, revision, collections, preferences}) and the ids of
 * the mutations it has applied. A GET answers the account's document; a POST applies one queued
 * operation of the app (put, delete, member, members, preferences) the way the app replays it,
 * once per mutationId, and answers the new document. A put or delete whose baseRevision is not the
 * collection's current revision (0 when it is absent), or a member change to a collection that is
 * gone, is a conflict: 409 with the current document, left for the app to resolve. Only the
 * stand-in account is verified; any other SteamID gets 403 steam_verification_required.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class CollectionsPart implements StandIn.Part {
    private static final String HOST = "collections-host.example";
    private static final int MAX_DOCUMENT_BYTES = 2_000_000;

    private Accounts accounts;
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final Map<String, Set<String>> applied = new HashMap<>();

    @Override
    public void register(StandIn standIn, Routes routes) {
        accounts = standIn.accounts();
        routes.on(HOST, "/api/v1/nexus/collections", this::collections);
    }

    /** The account's kept document, for tests that look at what the app saved. */
    public synchronized String document(String steamId) {
        return JsonTree.write(document(steamId, false));
    }

    /**
     * Applies one operation (JSON) to the account's document as another device of the account
     * would have posted it, for tests; the refusal's code, or null when it applied.
     */
    public synchronized String change(String steamId, String operation) {
        Map<String, Object> next = JsonTree.object(JsonTree.copy(document(steamId, true)));
        String refusal = apply(next, JsonTree.object(JsonTree.parse(operation)));
        if (refusal != null) return refusal;
        next.put("revision", JsonTree.number(next, "revision", 0) + 1);
        documents.put(steamId, next);
        return null;
    }

    private synchronized Response collections(Request request) {
        if (NodeRequests.node(request) == null) return NodeRequests.refused();
        if (!"3".equals(request.header("X-Skazka-Collections-Version"))) return error(400, "collections_version", null);
        boolean post = "POST".equals(request.method());
        if (!post && !"GET".equals(request.method())) return error(405, "method", null);
        Map<String, Object> body;
        try {
            body = post ? JsonTree.object(JsonTree.parse(request.text())) : null;
        } catch (IllegalArgumentException e) {
            return error(400, "body", null);
        }
        String steamId = post ? JsonTree.string(body, "steamId", "") : request.param("steamId", "");
        if (!steamId.matches("\\d{17}")) return error(400, "steamId", null);
        if (!steamId.equals(accounts.steamId)) return error(403, "steam_verification_required", null);
        if (!post) return ok(steamId);
        Map<String, Object> operation = JsonTree.object(body.get("operation"));
        String mutationId = JsonTree.string(operation, "mutationId", "");
        if (mutationId.isBlank()) return error(400, "mutationId", null);
        // A mutation that was applied before (its answer was lost) is answered, not applied again.
        Set<String> done = applied.computeIfAbsent(steamId, id -> new TreeSet<>());
        if (done.contains(mutationId)) return ok(steamId);
        Map<String, Object> document = document(steamId, true);
        Map<String, Object> next = JsonTree.object(JsonTree.copy(document));
        String refusal = apply(next, operation);
        if (refusal != null) return error(refusal.equals("collection_changed") ? 409 : 400, refusal, steamId);
        next.put("revision", JsonTree.number(next, "revision", 0) + 1);
        if (JsonTree.write(next).length() > MAX_DOCUMENT_BYTES) return error(413, "collection_limit", steamId);
        documents.put(steamId, next);
        done.add(mutationId);
        return ok(steamId);
    }

    /** Applies one operation to the document; the refusal's code, or null when it applied. */
    private static String apply(Map<String, Object> document, Map<String, Object> operation) {
        String kind = JsonTree.string(operation, "op", "");
        if (kind.equals("preferences")) {
            Map<String, Object> patch = JsonTree.object(operation.get("patch"));
            String app = JsonTree.string(operation, "app", "");
            if (patch == null || app.isBlank()) return "patch";
            Map<String, Object> preferences = JsonTree.object(document.get("preferences"));
            Map<String, Object> values = JsonTree.object(preferences.get(app));
            if (values == null) preferences.put(app, values = new LinkedHashMap<>());
            values.putAll(patch);
            return null;
        }
        String id = JsonTree.string(operation, "id", "");
        if (id.isBlank()) return "id";
        List<Object> collections = JsonTree.array(document.get("collections"));
        int found = -1;
        for (int i = 0; i < collections.size(); i++) {
            if (id.equals(JsonTree.string(JsonTree.object(collections.get(i)), "id", null))) found = i;
        }
        Map<String, Object> current = found < 0 ? null : JsonTree.object(collections.get(found));
        long revision = JsonTree.number(current, "revision", 0);
        switch (kind) {
            case "put" -> {
                Map<String, Object> collection = JsonTree.object(operation.get("collection"));
                if (collection == null) return "collection";
                if (JsonTree.number(operation, "baseRevision", 0) != revision) return "collection_changed";
                Map<String, Object> copy = JsonTree.object(JsonTree.copy(collection));
                copy.put("id", id);
                copy.put("members", current == null ? new ArrayList<>() : current.get("members"));
                copy.put("revision", revision + 1);
                if (found < 0) collections.add(copy); else collections.set(found, copy);
            }
            case "delete" -> {
                if (JsonTree.number(operation, "baseRevision", 0) != revision) return "collection_changed";
                if (found >= 0) collections.remove(found);
            }
            case "member", "members" -> {
                if (current == null) return "collection_changed";
                Set<String> keys = new TreeSet<>();
                List<Object> existing = JsonTree.array(current.get("members"));
                if (existing != null) for (Object key : existing) keys.add(String.valueOf(key));
                List<Object> values = kind.equals("members") ? JsonTree.array(operation.get("members"))
                        : List.of(JsonTree.string(operation, "member", ""));
                if (values == null) return "members";
                for (Object key : values) {
                    if (Boolean.TRUE.equals(operation.get("present"))) keys.add(String.valueOf(key));
                    else keys.remove(String.valueOf(key));
                }
                current.put("members", new ArrayList<Object>(keys));
                current.put("revision", revision + 1);
            }
            default -> {
                return "op";
            }
        }
        return null;
    }

    private Map<String, Object> document(String steamId, boolean create) {
        Map<String, Object> document = documents.get(steamId);
        if (document != null) return document;
        document = JsonTree.object(JsonTree.parse(
                "{\"schema\":1,\"revision\":0,\"collections\":[],\"preferences\":{\"nexus\":{},\"cards\":{}}}"));
        if (create) documents.put(steamId, document);
        return document;
    }

    private Response ok(String steamId) {
        return Response.json("{\"steamId\":\"" + steamId + "\",\"state\":" + JsonTree.write(document(steamId, false)) + "}");
    }

    /** An error answer; with a SteamID it also carries the current document, as a conflict does. */
    private Response error(int status, String code, String steamId) {
        String state = steamId == null ? "" : ",\"steamId\":\"" + steamId + "\",\"state\":"
                + JsonTree.write(document(steamId, false));
        return Response.json(status, "{\"error\":\"" + code + "\"" + state + "}");
    }
}
