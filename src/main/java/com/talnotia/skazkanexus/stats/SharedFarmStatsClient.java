/*
 * Talks to the stats service for three JSON exchanges keyed by a 17-digit Steam id: starting an
 * account link that must return a Steam OpenID login URL, fetching shared farm statistics, and
 * posting local counters or lifetime totals to sync them. All three go through send, which opens
 * an HTTPS connection, sets common headers, authorizes it through NodeIdentityCore, writes an
 * optional POST body and returns the text of a 200 reply; fetch and sync turn that text into a
 * Snapshot via parse. Between steps, check aborts on interruption and, for the link flow, on
 * cancelAccountLink, while an optional lifecycle observer hears open and close and may veto each
 * step.
 */
package com.talnotia.skazkanexus.stats;

import android.content.Context;
import android.os.Build;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazkanexus.farm.FarmLifetimeStatsStore;
import com.talnotia.skazkanexus.net.TransportAbort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class SharedFarmStatsClient {
    private static final String ENDPOINT = "https://stats.example/api/steam-farm-stats";
    /**
     * Server statistics with negative counts clamped to zero; the mutable fields are filled in by
     * parse after construction.
     */
    public static final class Snapshot {
        public final int observedDrops, completedGames;
        public final boolean cardsSource, nexusSource;
        /**
         * Set only by parse, so a Snapshot built directly stays false.
         */
        public boolean received;
        public final String updatedAt;
        public final long processedGames, farmingMs, retries, errors;
        public boolean steamIdentityVerified;
        public String scope = "device";
        public String quality = "counter_estimate";
        public long uniqueCardAssetsObserved;
        /**
         * Leaves the lifetime counters at zero.
         */
        public Snapshot(int d, int c, boolean cards, boolean nexus, String updated) {
            this(d, c, cards, nexus, updated, 0L, 0L, 0L, 0L);
        }
        public Snapshot(int d, int c, boolean cards, boolean nexus, String updated,
                        long processed, long farming, long retry, long error) {
            observedDrops = Math.max(0, d); completedGames = Math.max(0, c);
            cardsSource = cards; nexusSource = nexus;
            updatedAt = updated == null ? "" : updated;
            processedGames = Math.max(0, processed); farmingMs = Math.max(0, farming);
            retries = Math.max(0, retry); errors = Math.max(0, error);
        }
        public boolean hasObservation() { return cardsSource || nexusSource; }
        /**
         * Needs both the verified flag and the account scope; a verified device-scope snapshot
         * still gives false.
         */
        public boolean accountScope() { return steamIdentityVerified && "account".equals(scope); }
    }
    /**
     * The link request in progress, kept so another thread can abort it through cancelAccountLink.
     */
    private volatile HttpsURLConnection activeLink;
    /**
     * Only ever set to true, so after one cancellation every later link attempt on this instance
     * fails at its first check.
     */
    private volatile boolean linkCancelled;

    public void cancelAccountLink() {
        // Setting the flag first means a connection registered after activeLink is read here still
        // fails at its next check.
        linkCancelled = true;
        HttpsURLConnection connection = activeLink;
        if (connection != null) TransportAbort.disconnect(connection);
    }

    private void checkAccountLink() throws java.io.IOException {
        if (linkCancelled || Thread.currentThread().isInterrupted()) {
            throw new java.io.IOException("steam_link_cancelled");
        }
    }

    public String beginAccountLink(Context context, String steamId) throws Exception {
        return beginAccountLink(
            context,
            steamId,
            null
        );
    }

    public String beginAccountLink(
        Context context, String steamId,
        HttpTransferClient.ConnectionLifecycle lifecycle
    ) throws Exception {
        validate(steamId);
        String response = send(context, "https://stats.example/api/v1/steam-account/link",
            new JSONObject().put("steamId", steamId).toString().getBytes(StandardCharsets.UTF_8),
            true, lifecycle);
        // getString throws when authUrl is absent, and only a steamcommunity OpenID login URL
        // reaches the caller.
        String url = new JSONObject(response).getString("authUrl");
        if (!url.startsWith("https://steamcommunity.com/openid/login?"))
            throw new IOException("steam_link_url");
        return url;
    }

    public Snapshot fetch(Context context, String steamId) throws Exception {
        return fetch(context, steamId, null);
    }

    public Snapshot fetch(
        Context context, String steamId,
        HttpTransferClient.ConnectionLifecycle lifecycle
    ) throws Exception {
        validate(steamId);
        // A null body makes send issue a GET; the id needs no encoding because validate allows
        // only digits.
        return parse(send(context, ENDPOINT + "?steamId=" + steamId, null, false, lifecycle));
    }

    public Snapshot sync(Context context, String steamId, int observedDrops, int completedGames) throws Exception {
        return sync(context, steamId, observedDrops, completedGames, null);
    }

    public Snapshot sync(Context context, String steamId, int observedDrops, int completedGames,
                         FarmLifetimeStatsStore.Snapshot lifetime) throws Exception {
        return sync(context, steamId, observedDrops, completedGames, lifetime, null);
    }

    public Snapshot sync(
        Context context, String steamId, int observedDrops, int completedGames,
        FarmLifetimeStatsStore.Snapshot lifetime,
        HttpTransferClient.ConnectionLifecycle lifecycle
    ) throws Exception {
        validate(steamId);
        // Negative plain counters are sent as 0, while lifetime values below go as given.
        JSONObject body = new JSONObject()
            .put("steamId", steamId)
            .put("observedDrops", Math.max(0, observedDrops))
            .put("completedGames", Math.max(0, completedGames));
        // lifetime totals, when present, replace the plain counters
        if (lifetime != null) body.put("observedDrops", lifetime.cards)
            .put("completedGames", lifetime.completed)
            .put("processedGames", lifetime.processed)
            .put("farmingMs", lifetime.farmingMs)
            .put("retries", lifetime.retries).put("errors", lifetime.errors);
        // Posts to the same endpoint fetch reads, and the reply is parsed the same way.
        return parse(send(context, ENDPOINT,
            body.toString().getBytes(StandardCharsets.UTF_8), false, lifecycle));
    }

    private static void validate(String steamId) {
        // Only exactly 17 ASCII digits pass.
        if (steamId == null || !steamId.matches("\\d{17}"))
            throw new IllegalArgumentException("steamId");
    }

    // Aborts on cancellation or interruption, then lets the lifecycle veto the request.
    private void check(
        URI uri,
        boolean linkFlow,
        HttpTransferClient.ConnectionLifecycle lifecycle
    ) throws Exception {
        // Only the link flow honours linkCancelled; fetch and sync stop only on thread
        // interruption.
        if (linkFlow) checkAccountLink();
        else if (Thread.currentThread().isInterrupted())
            throw new java.io.IOException("steam_stats_cancelled");
        if (lifecycle != null) lifecycle.beforeOpen(uri);
    }

    private String send(
        Context context, String address, byte[] body, boolean accountLink,
        HttpTransferClient.ConnectionLifecycle lifecycle
    ) throws Exception {
        URI uri = URI.create(address);
        check(uri, accountLink, lifecycle);
        HttpsURLConnection connection =
            (HttpsURLConnection) new URL(address).openConnection();
        // Registered before the first callback so a cancel during any later step can disconnect
        // it.
        if (accountLink) activeLink = connection;
        try {
            if (lifecycle != null) lifecycle.opened(uri, connection);
            check(uri, accountLink, lifecycle);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Skazka-Client", "skazka-nexus");
        connection.setRequestProperty("X-Skazka-Package", context.getPackageName());
        connection.setRequestProperty("X-Skazka-App-Version", "0.8.85");
        connection.setRequestProperty("X-Skazka-App-Code", Integer.toString(95));
        connection.setRequestProperty("X-Skazka-Android-Api", Integer.toString(android.os.Build.VERSION.SDK_INT));
        connection.setRequestProperty("X-Skazka-Node-Core", Integer.toString(NodeIdentityCore.coreVersion()));
        // A fixed length makes the exact byte count go out without chunking.
        if (body != null) {
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
        }
            check(uri, accountLink, lifecycle);
        NodeIdentityCore.authorizeConnection(context.getApplicationContext(), connection);
        if (body != null) {
            check(uri, accountLink, lifecycle);
            try (OutputStream output = connection.getOutputStream()) {
                check(uri, accountLink, lifecycle);
                output.write(body);
            }
        }
            check(uri, accountLink, lifecycle);
        int status = connection.getResponseCode();
            check(uri, accountLink, lifecycle);
        // Non-2xx replies are read from the error stream, so the body is drained either way.
        String text = readText(status >= 200 && status < 300 ?
            connection.getInputStream() : connection.getErrorStream());
            check(uri, accountLink, lifecycle);
        // Only 200 is accepted; another 2xx status throws after its body was read.
        if (status != 200)
            throw new IOException((accountLink ? "steam_link_http_" : "steam_stats_http_") + status);
            return text;
        } finally {
            // Cleared only if no newer link request replaced it.
            if (activeLink == connection) activeLink = null;
            // The observer hears closed before the connection is disconnected.
            if (lifecycle != null) lifecycle.closed(uri, connection);
            TransportAbort.disconnect(connection);
        }
    }

    private static Snapshot parse(String json) throws Exception {
        // A reply without a stats object throws; every other field is optional with the defaults
        // shown.
        JSONObject stats = new JSONObject(json).getJSONObject("stats");
        JSONObject sources = stats.optJSONObject("sources");
        // Each source flag depends only on whether its key exists under sources, not on its value.
        Snapshot parsed = new Snapshot(
            stats.optInt("observedDrops", 0), stats.optInt("completedGames", 0),
            sources != null && sources.has("steam-card-farmer"),
            sources != null && sources.has("skazka-nexus"),
            stats.optString("updatedAt", ""),
            stats.optLong("processedGames", 0), stats.optLong("farmingMs", 0),
            stats.optLong("retries", 0), stats.optLong("errors", 0));
        parsed.steamIdentityVerified = stats.optBoolean("steamIdentityVerified", false);
        parsed.scope = stats.optString("scope", "device");
        parsed.quality = stats.optString("quality", "counter_estimate");
        parsed.uniqueCardAssetsObserved = Math.max(
            0L, stats.optLong("uniqueCardAssetsObserved", 0L));
        parsed.received = true;
        return parsed;
    }

    private static String readText(InputStream input) throws Exception {
        // A null stream, as getErrorStream can return, reads as empty text.
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048]; int n;
            while ((n = source.read(buffer)) >= 0) {
                // Caps the text at 65,536 bytes, checked before each write.
                if (output.size() + n > 65536) throw new IOException("stats_response_too_large");
                output.write(buffer, 0, n);
            }
            return output.toString(StandardCharsets.UTF_8);
        }
    }
}
