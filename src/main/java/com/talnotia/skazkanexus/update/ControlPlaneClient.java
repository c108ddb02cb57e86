/*
 * Downloads a pack's manifest, signature and payload over HTTPS, taking the first route that works
 * in the order RoutePolicy.order() gives. Endpoints come from the built-in bootstrap list, and
 * registry entries with the same name replace them. fetch picks a RefreshDeadline: the one given
 * to the constructor, or a new one that it closes afterwards. fetchScoped walks the routes and
 * reports each result to the shared RouteSelector, fetchConsistent reads one route's objects and
 * re-checks the manifest, and get performs each bounded GET. The deadline is checked between every
 * step, and no signature checking happens here.
 */
package com.talnotia.skazkanexus.update;

import com.talnotia.skazkanexus.core.RoutePolicy;
import com.talnotia.skazkanexus.core.RouteSelector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class ControlPlaneClient {
    /**
     * These byte caps make get abort once a response grows past them; the manifest may be 64 KiB,
     * the signature 4096 bytes and the payload 4 MiB.
     */
    private static final int MAX_MANIFEST = 64 * 1024;
    private static final int MAX_SIGNATURE = 4096;
    private static final int MAX_PAYLOAD = 4 * 1024 * 1024;
    /**
     * The number of manifest, payload and manifest rounds a single route gets before it is given
     * up.
     */
    private static final int CONSISTENCY_ATTEMPTS = 3;

    /**
     * The selector belongs to the instance, so failure counts recorded in one fetch still affect
     * later fetches made through the same client.
     */
    private final RouteSelector selector = new RouteSelector();
    /**
     * This is null for the no-argument constructor, in which case every fetch builds and closes
     * its own deadline.
     */
    private final RefreshDeadline deadline;

    public ControlPlaneClient() {
        deadline = null;
    }

    public ControlPlaneClient(RefreshDeadline deadline) {
        this.deadline = deadline;
    }

    /**
     * Lets code outside a fetch stop when the shared deadline has run out; it does nothing when no
     * deadline was supplied.
     */
    public void checkDeadline() throws IOException {
        RefreshDeadline value = deadline;
        if (value != null) value.check();
    }

    public DownloadedPack fetch(String packType, RuntimeRegistry registry) throws Exception {
        return fetch(packType, registry, null);
    }

    /**
     * knownManifest holds the installed manifest bytes; when the server's manifest is
     * byte-for-byte equal, the payload is not downloaded.
     */
    public DownloadedPack fetch(
            String packType,
            RuntimeRegistry registry,
            byte[] knownManifest) throws Exception {
        RefreshDeadline value = deadline;
        if (value != null) return fetchScoped(packType, registry, knownManifest, value);
        // try-with-resources closes the deadline it created here, while a deadline passed to the
        // constructor stays open because its owner closes it.
        try (RefreshDeadline scoped = new RefreshDeadline()) {
            return fetchScoped(packType, registry, knownManifest, scoped);
        }
    }

    private DownloadedPack fetchScoped(
            String packType,
            RuntimeRegistry registry,
            byte[] knownManifest,
            RefreshDeadline fetchDeadline) throws Exception {
        fetchDeadline.check();
        // Locale.ROOT keeps the path the same on every device locale, so "MAIN" always becomes
        // "packs/main/current/".
        String remotePath = "packs/" + packType.toLowerCase(Locale.ROOT) + "/current/";
        Map<String, RouteEndpoint> endpoints = endpointMap(registry);
        // The time is read once, so every selector decision and recorded failure in this fetch
        // uses the same timestamp.
        long now = System.currentTimeMillis();
        Exception last = null;
        for (String route : RoutePolicy.order()) {
            fetchDeadline.check();
            RouteEndpoint endpoint = endpoints.get(route);
            if (endpoint == null || !endpoint.usable()) continue;
            String selected = selector.select(now);
            // A route is skipped only when it is not the selector's pick and has failed before; a
            // route with no failures is always tried.
            if (!route.equals(selected) && selector.failureCount(route) > 0) continue;
            try {
                // Adds a trailing slash when it is missing, so bases written with or without one
                // join remotePath the same way.
                String base = endpoint.baseUrl.endsWith("/")
                        ? endpoint.baseUrl : endpoint.baseUrl + "/";
                DownloadedPack pack = fetchConsistent(base + remotePath, route, knownManifest, fetchDeadline);
                selector.recordSuccess(route);
                return pack;
            } catch (Exception error) {
                last = error;
                selector.recordFailure(route, now);
            }
        }
        // The error from the last route tried is rethrown; the generic IOException appears only
        // when no route was attempted at all.
        if (last != null) throw last;
        throw new IOException("No usable control-plane route");
    }

    private static DownloadedPack fetchConsistent(
            String base,
            String route,
            byte[] knownManifest,
            RefreshDeadline fetchDeadline) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < CONSISTENCY_ATTEMPTS; attempt++) {
            fetchDeadline.check();
            byte[] manifestBefore = get(base + "manifest.properties", MAX_MANIFEST, fetchDeadline);
            byte[] signature = get(base + "manifest.sig", MAX_SIGNATURE, fetchDeadline);
            // When the manifest is unchanged, the payload is skipped and the result has a null
            // payload, but the signature is still returned so the caller can verify the manifest.
            if (sameManifest(knownManifest, manifestBefore)) {
                return new DownloadedPack(manifestBefore, signature, null, route);
            }
            byte[] payload = get(base + "payload.bin", MAX_PAYLOAD, fetchDeadline);
            // Re-read the manifest to detect a pack swapped during the payload download.
            byte[] manifestAfter = get(base + "manifest.properties", MAX_MANIFEST, fetchDeadline);
            // If the two manifest reads differ, the whole sequence repeats, up to
            // CONSISTENCY_ATTEMPTS times.
            if (sameManifest(manifestBefore, manifestAfter)) {
                return new DownloadedPack(manifestBefore, signature, payload, route);
            }
            last = new IOException("Control-plane pack changed while downloading");
        }
        // Every pass that does not return sets last, so after the loop last is set whenever at
        // least one attempt ran.
        throw last != null ? last : new IOException("Control-plane consistency check failed");
    }

    public static boolean sameManifest(byte[] left, byte[] right) {
        // A null on either side never counts as the same, so a null knownManifest always forces
        // the full download.
        return left != null && right != null && Arrays.equals(left, right);
    }

    /**
     * Lookups go by name, and the order of tries comes from RoutePolicy rather than from this
     * map's insertion order.
     */
    private static Map<String, RouteEndpoint> endpointMap(RuntimeRegistry registry) {
        LinkedHashMap<String, RouteEndpoint> map = new LinkedHashMap<>();
        for (RouteEndpoint endpoint : bootstrapRoutes()) map.put(endpoint.name, endpoint);
        if (registry != null) {
            for (RouteEndpoint endpoint : registry.routes) map.put(endpoint.name, endpoint);
        }
        return map;
    }

    public static List<RouteEndpoint> bootstrapRoutes() {
        ArrayList<RouteEndpoint> routes = new ArrayList<>();
        routes.add(new RouteEndpoint(
                "SERVER",
                "https://primary.example/skazka-nexus/",
                true));
        routes.add(new RouteEndpoint(
                "LEGACY_SERVER",
                "https://legacy.example/skazka-nexus/",
                true));
        routes.add(new RouteEndpoint("VPN_A", "server-only://grouple-vpn-a", false));
        routes.add(new RouteEndpoint("VPN_B", "server-only://grouple-vpn-b", false));
        routes.add(new RouteEndpoint(
                "CLOUDFLARE",
                "https://discovery.example/skazka-nexus/",
                false));
        routes.add(new RouteEndpoint("VERCEL", "", false));
        // List.copyOf returns an unmodifiable list, so callers cannot change the bootstrap set.
        return List.copyOf(routes);
    }

    private static byte[] get(String url, int limit, RefreshDeadline fetchDeadline) throws IOException {
        fetchDeadline.check();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            // opened is paired with closed in the finally block, so the deadline sees every opened
            // connection reported closed, even on errors.
            fetchDeadline.opened(connection);
            // The connect and read timeouts come from the deadline, which is passed 8000 and 12000
            // ms.
            connection.setConnectTimeout(fetchDeadline.timeout(8000));
            connection.setReadTimeout(fetchDeadline.timeout(12000));
            // Redirects are not followed, so any 3xx reply fails the status check below, for
            // example as "HTTP 302".
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setRequestProperty("User-Agent", "Skazka-Nexus-ControlPlane/1");
            fetchDeadline.check();
            int code = connection.getResponseCode();
            fetchDeadline.check();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int total = 0;
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    fetchDeadline.check();
                    total += read;
                    // The running total is checked before writing; with a limit of 4096, reads of
                    // 4000 and then 200 bytes give 4200, which throws.
                    if (total > limit) throw new IOException("Control-plane object too large");
                    output.write(buffer, 0, read);
                }
                fetchDeadline.check();
                return output.toByteArray();
            }
        } finally {
            fetchDeadline.closed(connection);
            // disconnect runs after closed, on both success and failure.
            connection.disconnect();
        }
    }
}
