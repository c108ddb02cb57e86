/*
 * Stand-in for the observability service (telemetry.example); it is not any real service. It
 * serves data/update/observability-policy.json as the policy, and keeps every uploaded batch.
 * Each event is counted by its eventId: a new id is stored, an id seen before is dropped, and the
 * answer's stored and dropped counts add up to the batch's events. A batch that is not this app's
 * schema-1 envelope, or holds no events, is refused with a non-retryable error.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TelemetryIntake implements StandIn.Part {
    private static final String HOST = "telemetry.example";
    private static final Pattern EVENT_ID = Pattern.compile("\"eventId\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ENVELOPE = Pattern.compile(
            "(?=.*\"schema\"\\s*:\\s*1\\b)(?=.*\"appId\"\\s*:\\s*\"skazka-nexus\")", Pattern.DOTALL);

    private final Set<String> eventIds = new LinkedHashSet<>();
    private final List<String> batches = new ArrayList<>();

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        String policy = Files.readString(standIn.dataDir().resolve("update/observability-policy.json"));
        routes.on(HOST, "/api/observability-policy", request -> Response.json(policy));
        routes.on(HOST, "/api/observability", request -> {
            if (!"POST".equals(request.method())) {
                return Response.status(405, "POST only");
            }
            String body = request.text();
            Matcher ids = EVENT_ID.matcher(body);
            List<String> batch = new ArrayList<>();
            while (ids.find()) {
                batch.add(ids.group(1));
            }
            if (!ENVELOPE.matcher(body).lookingAt() || batch.isEmpty()) {
                return Response.json(400, "{\"error\":\"invalid_batch\",\"retryable\":false}");
            }
            int stored = 0;
            synchronized (this) {
                batches.add(body);
                for (String id : batch) {
                    if (eventIds.add(id)) {
                        stored++;
                    }
                }
            }
            return Response.json("{\"accepted\":true,\"stored\":" + stored
                    + ",\"dropped\":" + (batch.size() - stored) + "}");
        });
    }

    /** The ids of every event stored so far, in arrival order. */
    public synchronized List<String> eventIds() {
        return new ArrayList<>(eventIds);
    }

    /** Every uploaded batch body, in arrival order. */
    public synchronized List<String> batches() {
        return new ArrayList<>(batches);
    }
}
