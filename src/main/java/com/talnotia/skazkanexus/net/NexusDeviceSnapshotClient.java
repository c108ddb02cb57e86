/*
 * Builds a bounded JSON snapshot of one account's locally stored inventory, trade offers and farm
 * state, and posts it over HTTPS. It also posts achievement artwork registrations. Calls to sync
 * for the same id are coalesced through a shared Flight: one caller runs the send loop while later
 * callers leave only their newest Request as pending. A fair one-permit semaphore lets only one
 * snapshot be built and sent at a time process-wide. Each post runs on a two-thread pool under a
 * 20-second deadline. Before every stage and every write chunk, the code checks again that the
 * request is still current and the signed-in account still matches the owner.
 */
package com.talnotia.skazkanexus.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazkanexus.account.FarmAccountPreferences;
import com.talnotia.skazkanexus.achievements.AchievementItem;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.farm.FarmControlStore;
import com.talnotia.skazkanexus.farm.FarmHistoryStore;
import com.talnotia.skazkanexus.farm.FarmQueueStore;
import com.talnotia.skazkanexus.farm.FarmSettingsStore;
import com.talnotia.skazkanexus.farm.FarmStatusStore;
import com.talnotia.skazkanexus.inventory.InventoryItem;
import com.talnotia.skazkanexus.inventory.InventoryStore;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.trades.TradeOfferItem;
import com.talnotia.skazkanexus.trades.TradeStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NexusDeviceSnapshotClient {
    private static final String ENDPOINT = "https://device-api.example/api/v1/nexus/device-snapshot";
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes, the limit handed to every BoundedJson request body.
     */
    private static final int MAX_SNAPSHOT_BYTES = 2 * 1024 * 1024;
    /**
     * Zero core threads, two at most, and a SynchronousQueue with no capacity, so a third
     * simultaneous post is rejected rather than queued. post reports that as
     * snapshot_transport_busy. Idle threads end after 30 seconds and are daemons.
     */
    private static final ThreadPoolExecutor POSTS =
        new ThreadPoolExecutor(0, 2, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "nexus-snapshot-post");
            thread.setDaemon(true);
            return thread;
        });
    /**
     * Fair, so waiting snapshot sends acquire the single permit in arrival order.
     */
    private static final Semaphore SNAPSHOT_SLOT = new Semaphore(1, true);
    /**
     * Guarded by its own monitor. Insertion order means the eviction in sync drops the oldest idle
     * entry first.
     */
    private static final Map<String, Flight> FLIGHTS = new LinkedHashMap<>();

    public void sync(Context context, String steamId) throws Exception {
        sync(context, steamId, new HttpTransferClient.ConnectionLifecycle() { });
    }

    public void sync(Context context, String steamId, HttpTransferClient.ConnectionLifecycle lifecycle)
        throws Exception {
        sync(context, steamId, () -> true, lifecycle);
    }

    /**
     * Lock order is FLIGHTS, then the flight. The send loop itself runs with neither lock held. A
     * caller that finds its flight already running returns at once and never sees that send's
     * outcome.
     */
    public void sync(Context context, String steamId, BooleanSupplier current,
        HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        // Any id that is not exactly 17 ASCII digits is rejected, for example a 16-digit string or
        // one with a leading "+".
        if (steamId == null || !steamId.matches("\\d{17}")) throw new IllegalArgumentException("steamId");
        Request request = new Request(context, steamId, current, lifecycle);
        // Checked before joining a flight, so a stale or account-switched request never becomes
        // the pending one.
        requireCurrent(request);
        Flight flight;
        synchronized (FLIGHTS) {
            flight = FLIGHTS.get(steamId);
            if (flight == null) {
                // With eight ids tracked, the first entry that is not running is removed. If all
                // eight are running, the call fails with snapshot_busy instead of growing the map.
                if (FLIGHTS.size() >= 8) {
                    Iterator<Map.Entry<String, Flight>> iterator = FLIGHTS.entrySet().iterator();
                    while (iterator.hasNext()) {
                        if (!iterator.next().getValue().running) {
                            iterator.remove();
                            break;
                        }
                    }
                    if (FLIGHTS.size() >= 8) throw new IOException("snapshot_busy");
                }
                flight = new Flight();
                FLIGHTS.put(steamId, flight);
            }
            synchronized (flight) {
                if (flight.running) {
                    // Only the newest queued request is kept; an earlier pending one is replaced
                    // and never sent.
                    flight.pending = request;
                    return;
                }
                flight.running = true;
            }
        }
        Request next = request;
        Exception retryFailure = null;
        // The runner sends its own request, then drains pending ones one at a time. retryFailure
        // is reset on success, so only the last attempt's outcome counts. If the first send fails
        // and a queued one succeeds, sync returns normally.
        while (true) {
            try {
                sendSnapshot(next, flight);
                retryFailure = null;
            } catch (Exception failure) {
                retryFailure = failure;
            } catch (Error error) {
                synchronized (flight) {
                    flight.running = false;
                    flight.pending = null;
                }
                throw error;
            }
            // Reading and clearing pending under the flight lock means a caller arriving now is
            // either picked up by this loop or, once running is false, starts its own.
            synchronized (flight) {
                Request queued = flight.pending;
                flight.pending = null;
                if (queued == null) {
                    flight.running = false;
                    if (retryFailure != null) throw retryFailure;
                    return;
                }
                next = queued;
            }
        }
    }

    /**
     * Applies three gates in order: the caller's current supplier, the account check, then the
     * lifecycle's beforeOpen hook. Any of them aborts by throwing.
     */
    private static void requireCurrent(Request request) throws IOException {
        if (!request.current.getAsBoolean()) throw new IOException("snapshot_cancelled");
        requireCurrentOwner(request.context, request.owner);
        request.lifecycle.beforeOpen(URI.create(ENDPOINT));
    }

    private static void requireCurrentOwner(Context context, String expected) throws IOException {
        // A null from AccountContext.id also fails the comparison and is reported as an account
        // change.
        if (!expected.equals(AccountContext.id(context))) {
            throw new IOException("snapshot_account_changed");
        }
    }

    private static void sendSnapshot(Request request, Flight flight) throws Exception {
        // The permit is acquired before the try, so the finally releases only a permit that was
        // actually taken. An interrupted wait surfaces to sync's loop as an ordinary Exception.
        SNAPSHOT_SLOT.acquire();
        try {
            requireCurrent(request);
            BoundedJson json = new BoundedJson(MAX_SNAPSHOT_BYTES);
            // Each append method writes its own leading comma. A section skipped because it was
            // never synced still leaves valid JSON.
            json.raw("{\"steamId\":").string(request.owner);
            appendInventory(request.context, request.owner, json);
            requireCurrent(request);
            appendTrades(request.context, request.owner, json);
            requireCurrent(request);
            SharedPreferences preferences = request.context.getSharedPreferences(
                "device-snapshot-v1", Context.MODE_PRIVATE);
            // The farm timestamp must exceed both the in-memory and the persisted previous value.
            // For example, previous 1000 with a clock reading 900 gives 1001. Long.MAX_VALUE is
            // kept as is, so adding one cannot wrap to a negative value.
            long previous = Math.max(flight.farmAt, preferences.getLong("farm_at." + request.owner, 0L));
            long freshness = Math.max(System.currentTimeMillis(),
                previous == Long.MAX_VALUE ? previous : previous + 1L);
            appendFarm(request.context, request.owner, json, freshness);
            json.raw("}");
            requireCurrent(request);
            byte[] body = json.finish();
            String bodyHash = json.contentHash(body);
            long now = System.currentTimeMillis();
            // Skip an identical snapshot sent within the last minute.
            if (bodyHash.equals(flight.hash) && now >= flight.sentAt
                && now - flight.sentAt < 60_000L) return;
            requireCurrent(request);
            // The new freshness is stored and committed synchronously before posting. A failed
            // post still leaves the larger value in place for the next attempt. If commit returns
            // false, nothing is posted.
            flight.farmAt = freshness;
            if (!preferences.edit().putLong("farm_at." + request.owner, freshness).commit()) {
                throw new IOException("snapshot_freshness_not_durable");
            }
            post(request.context, body, ENDPOINT, request.owner,
                request.current, request.lifecycle);
            // hash and sentAt change only after post returns normally. A failed send is therefore
            // never treated as a recent identical one.
            flight.hash = bodyHash;
            flight.sentAt = System.currentTimeMillis();
        } finally {
            SNAPSHOT_SLOT.release();
        }
    }

    public void syncArtwork(Context context, String steamId, int appId,
        List<AchievementItem> achievements) throws Exception {
        syncArtwork(context, steamId, appId, achievements, new HttpTransferClient.ConnectionLifecycle() { });
    }

    /**
     * Each achievement adds up to two entries, its icon and its locked icon, skipping blank URLs,
     * with 1000 entries in total. So 600 achievements that all have both URLs stop after the
     * 500th. When no entries result, nothing is sent. The body's steamId becomes the owner, so the
     * account checks apply during the post.
     */
    public void syncArtwork(Context context, String steamId, int appId,
        List<AchievementItem> achievements, HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        lifecycle.beforeOpen(URI.create(ENDPOINT));
        if (steamId == null || !steamId.matches("\\d{17}") || appId <= 0) {
            throw new IllegalArgumentException("artwork_identity");
        }
        JSONArray artwork = new JSONArray();
        for (AchievementItem achievement : achievements) {
            if (artwork.length() >= 1000) break;
            if (!achievement.iconUrl.isBlank()) {
                artwork.put(new JSONObject()
                    .put("appId", appId)
                    .put("role", "ACHIEVEMENT_ICON")
                    .put("sourceUrl", achievement.iconUrl));
            }
            if (artwork.length() < 1000 && !achievement.iconGrayUrl.isBlank()) {
                artwork.put(new JSONObject()
                    .put("appId", appId)
                    .put("role", "ACHIEVEMENT_LOCKED")
                    .put("sourceUrl", achievement.iconGrayUrl));
            }
        }
        if (artwork.length() == 0) return;
        post(context, new JSONObject()
            .put("steamId", steamId)
            .put("artwork", artwork), ENDPOINT, lifecycle);
    }

    public static String registerArtwork(
        Context context, int appId, String role, String sourceUrl) throws Exception {
        return registerArtwork(
            context,
            appId,
            role,
            sourceUrl,
            new HttpTransferClient.ConnectionLifecycle() { });
    }

    /**
     * The body has no steamId, so post gets an empty owner and skips the account checks. The reply
     * yields a deliveryRef only when ok is true and exactly one result comes back; otherwise the
     * result is "", as it is when deliveryRef is absent.
     */
    public static String registerArtwork(
        Context context,
        int appId,
        String role,
        String sourceUrl,
        HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        JSONObject item = new JSONObject()
            .put("appId", appId)
            .put("role", role)
            .put("sourceUrl", sourceUrl);
        JSONObject reply = post(
            context,
            new JSONObject().put("artwork", new JSONArray().put(item)),
            "https://device-api.example/api/v1/media/artwork",
            lifecycle);
        JSONArray results = reply.optJSONArray("artwork");
        return reply.optBoolean("ok") && results != null && results.length() == 1
            ? results.getJSONObject(0).optString("deliveryRef", "")
            : "";
    }

    private static JSONObject post(Context context, JSONObject body, String rawEndpoint)
        throws Exception {
        return post(context, body, rawEndpoint, new HttpTransferClient.ConnectionLifecycle() { });
    }

    /**
     * Serializes through the same 2 MiB bound. The owner comes from the body's steamId field, or
     * "" when it has none, and the current check always passes.
     */
    private static JSONObject post(Context context, JSONObject body, String rawEndpoint,
        HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        BoundedJson json = new BoundedJson(MAX_SNAPSHOT_BYTES);
        json.value(body);
        return post(context, json.finish(), rawEndpoint, body.optString("steamId", ""),
            () -> true, lifecycle);
    }

    /**
     * Waits at most 20 seconds for the worker, which matches the 8-second connect plus 12-second
     * read timeouts set in postDirect. The application context keeps the task from holding a
     * shorter-lived Context.
     */
    private static JSONObject post(Context context, byte[] body, String rawEndpoint, String owner,
        BooleanSupplier current, HttpTransferClient.ConnectionLifecycle lifecycle) throws Exception {
        Context application = context.getApplicationContext();
        AtomicReference<HttpsURLConnection> activeConnection = new AtomicReference<>();
        FutureTask<JSONObject> task = new FutureTask<>(() -> postDirect(
            application, body, rawEndpoint, owner, current, lifecycle, activeConnection));
        try {
            POSTS.execute(task);
            return task.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException exception) {
            // The worker's own Exception or Error is rethrown unwrapped. Callers then see, for
            // example, an IOException "snapshot_http_503", which NetworkFailure.shouldRetry
            // accepts.
            if (exception.getCause() instanceof Exception failure) throw failure;
            if (exception.getCause() instanceof Error failure) throw failure;
            throw new IllegalStateException(exception.getCause());
        } catch (TimeoutException timeout) {
            // Cancelling interrupts the worker, but a blocked socket read may not notice the
            // interrupt. That is why the live connection is also disconnected.
            abortPost(task, activeConnection);
            throw new IOException("snapshot_deadline", timeout);
        } catch (InterruptedException cancelled) {
            abortPost(task, activeConnection);
            Thread.currentThread().interrupt();
            throw new IOException("snapshot_cancelled", cancelled);
        } catch (RejectedExecutionException busy) {
            // Both pool threads were busy, so the task never ran. Cancelling only marks it done.
            task.cancel(true);
            throw new IOException("snapshot_transport_busy", busy);
        }
    }

    private static void abortPost(
        FutureTask<?> task, AtomicReference<HttpsURLConnection> activeConnection) {
        task.cancel(true);
        // getAndSet(null) means this path disconnects a given connection at most once.
        // postDirect's finally clears the reference only if it still holds its own connection.
        HttpsURLConnection connection = activeConnection.getAndSet(null);
        if (connection != null) TransportAbort.disconnect(connection);
    }

    private static JSONObject postDirect(Context context, byte[] raw, String rawEndpoint,
        String owner, BooleanSupplier current, HttpTransferClient.ConnectionLifecycle lifecycle,
        AtomicReference<HttpsURLConnection> activeConnection) throws Exception {
        URI endpoint = URI.create(rawEndpoint);
        lifecycle.beforeOpen(endpoint);
        if (!current.getAsBoolean()) throw new IOException("snapshot_cancelled");
        HttpsURLConnection connection =
            (HttpsURLConnection) new URL(rawEndpoint).openConnection();
        // Published before any further work, so a timeout in post can disconnect it even during
        // connect or write.
        activeConnection.set(connection);
        try {
            if (Thread.currentThread().isInterrupted() || !current.getAsBoolean()) {
                throw new IOException("snapshot_cancelled");
            }
            lifecycle.opened(endpoint, connection);
            lifecycle.beforeOpen(endpoint);
            // With redirects off, a 3xx reply is not 200 and ends as snapshot_http_3xx.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Skazka-Client", "skazka-nexus");
            connection.setRequestProperty("X-Skazka-Package", context.getPackageName());
            connection.setRequestProperty("X-Skazka-App-Version", "0.8.85");
            connection.setRequestProperty("X-Skazka-App-Code", Integer.toString(95));
            connection.setRequestProperty("X-Skazka-Android-Api", Integer.toString(Build.VERSION.SDK_INT));
            connection.setRequestProperty("X-Skazka-Node-Core", Integer.toString(NodeIdentityCore.coreVersion()));
            NodeIdentityCore.authorizeConnection(context, connection);
            // The exact Content-Length is declared up front, so the connection streams the body
            // instead of buffering it whole.
            connection.setFixedLengthStreamingMode(raw.length);
            if (!owner.isEmpty()) requireCurrentOwner(context, owner);
            try (OutputStream output = connection.getOutputStream()) {
                // Writes in 16 KiB chunks, checking cancellation and the owner before each. A
                // 40,000-byte body goes out as 16,384, 16,384 and 7,232 bytes.
                for (int offset = 0; offset < raw.length; offset += 16 * 1024) {
                    lifecycle.beforeOpen(endpoint);
                    if (!current.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                        throw new IOException("snapshot_cancelled");
                    }
                    if (!owner.isEmpty()) requireCurrentOwner(context, owner);
                    output.write(raw, offset, Math.min(16 * 1024, raw.length - offset));
                }
            }
            lifecycle.beforeOpen(endpoint);
            if (!current.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new IOException("snapshot_cancelled");
            }
            if (!owner.isEmpty()) requireCurrentOwner(context, owner);
            int status = connection.getResponseCode();
            var stream = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
            // The reply is read under the same cancellation and size limits before the status is
            // judged. Only 200 is accepted, so for example 204 fails as snapshot_http_204.
            String reply = readBounded(stream,
                () -> current.getAsBoolean()
                    && (owner.isEmpty() || owner.equals(AccountContext.id(context))), lifecycle,
                endpoint);
            if (status != 200) throw new IOException("snapshot_http_" + status);
            lifecycle.beforeOpen(endpoint);
            if (!current.getAsBoolean()) {
                throw new IOException("snapshot_cancelled");
            }
            if (!owner.isEmpty()) requireCurrentOwner(context, owner);
            // A non-JSON or empty reply makes the JSONObject constructor throw.
            return new JSONObject(reply);
        } finally {
            // The nested finally still clears the shared reference and reports closed even if
            // disconnect throws.
            try {
                connection.disconnect();
            } finally {
                activeConnection.compareAndSet(connection, null);
                lifecycle.closed(endpoint, connection);
            }
        }
    }

    private static void appendInventory(Context context, String ownerSteamId, BoundedJson json)
        throws Exception {
        InventoryStore inventory = new InventoryStore(context);
        long syncedAt = inventory.syncedAt(ownerSteamId);
        // A syncedAt of zero or less means the inventory was never synced, so the section is
        // omitted.
        if (syncedAt <= 0) return;
        List<InventoryItem> items = inventory.items(ownerSteamId);
        // Too many items fail the whole snapshot rather than truncating it; trades, by contrast,
        // are cut off at 500.
        if (items.size() > 5_000) throw new IOException("inventory_snapshot_too_large");
        json.raw(",\"inventory\":{\"syncedAt\":").number(syncedAt)
            .raw(",\"complete\":").bool(inventory.complete(ownerSteamId))
            .raw(",\"items\":[");
        boolean first = true;
        for (InventoryItem item : items) {
            if (!first) json.raw(",");
            first = false;
            json.raw("{\"appId\":").number(item.marketFeeAppId)
                .raw(",\"name\":").string(item.name)
                .raw(",\"assetId\":").string(item.assetId)
                .raw(",\"classId\":").string(item.classId)
                .raw(",\"instanceId\":").string(item.instanceId)
                .raw(",\"marketHashName\":").string(item.marketHashName)
                .raw(",\"iconUrl\":").string(item.iconUrl)
                .raw(",\"type\":").string(item.type)
                .raw(",\"amount\":").number(Math.max(1, item.amount))
                .raw(",\"tradable\":").bool(item.tradable)
                .raw(",\"marketable\":").bool(item.marketable)
                .raw("}");
        }
        json.raw("]}");
    }

    private static void appendTrades(Context context, String ownerSteamId, BoundedJson json)
        throws Exception {
        TradeStore trades = new TradeStore(context);
        long syncedAt = trades.syncedAt(ownerSteamId);
        if (syncedAt <= 0) return;
        json.raw(",\"trades\":{\"syncedAt\":").number(syncedAt).raw(",\"items\":[");
        int count = 0;
        boolean first = true;
        for (TradeOfferItem offer : trades.items(ownerSteamId)) {
            // The first 500 offers are kept and the rest are dropped without error.
            if (count >= 500) break;
            count++;
            if (!first) json.raw(",");
            first = false;
            json.raw("{\"offerId\":").string(offer.offerId)
                .raw(",\"partner\":").string(offer.partner)
                .raw(",\"direction\":").string(offer.direction)
                .raw("}");
        }
        json.raw("]}");
    }

    private static void appendFarm(Context context, String ownerSteamId, BoundedJson json,
        long snapshotAt) throws Exception {
        // The owner is checked before the preference scope opens and again after it closes. Every
        // owner-bound store must report the same id, or the snapshot fails as an account change.
        // The settings store is not tied to an account.
        requireCurrentOwner(context, ownerSteamId);
        try (FarmAccountPreferences.Scope preferenceScope =
                FarmAccountPreferences.renderScope(context)) {
            FarmQueueStore queue = new FarmQueueStore(context, ownerSteamId);
            FarmCatalogStore catalog = new FarmCatalogStore(context, ownerSteamId);
            FarmSettingsStore settings = new FarmSettingsStore(context);
            FarmStatusStore status = new FarmStatusStore(context, ownerSteamId);
            FarmControlStore controls = new FarmControlStore(context, ownerSteamId);
            FarmHistoryStore history = new FarmHistoryStore(context, ownerSteamId);
            if (!ownerSteamId.equals(queue.ownerSteamId())
                || !ownerSteamId.equals(catalog.ownerSteamId())
                || !ownerSteamId.equals(status.ownerSteamId())
                || !ownerSteamId.equals(controls.ownerSteamId())
                || !ownerSteamId.equals(history.ownerSteamId())) {
                throw new IOException("snapshot_account_changed");
            }
            // Carries the strictly increasing freshness value computed in sendSnapshot, written
            // with transportNumber rather than number.
            json.raw(",\"farm\":{\"syncedAt\":").transportNumber(snapshotAt)
                .raw(",\"mode\":").string(controls.mode().name())
                .raw(",\"activeAppIds\":[");
            String active = status.activeApps();
            if (active != null && !active.isBlank()) {
                int count = 0;
                boolean first = true;
                // Non-numeric and non-positive parts are skipped, and at most 32 ids are kept.
                // "10, x, -3, 20" gives [10,20].
                for (String raw : active.split(",")) {
                    try {
                        int appId = Integer.parseInt(raw.trim());
                        if (appId <= 0 || count >= 32) continue;
                        if (!first) json.raw(",");
                        first = false;
                        json.number(appId);
                        count++;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            json.raw("],\"queue\":[");
            int count = 0;
            boolean first = true;
            for (Integer appId : queue.orderedAppIds(catalog, settings)) {
                // continue rather than break, so entries past the 500th are passed over without
                // ending the loop. Counts and playtime below are clamped at zero.
                if (appId == null || appId <= 0 || count >= 500) continue;
                count++;
                if (!first) json.raw(",");
                first = false;
                json.raw("{\"appId\":").number(appId)
                    .raw(",\"name\":").string(catalog.name(appId))
                    .raw(",\"dropsRemaining\":").number(Math.max(0, catalog.dropsRemaining(appId)))
                    .raw(",\"initialDrops\":").number(Math.max(0, catalog.initialDrops(appId)))
                    .raw(",\"playtimeMinutes\":").number(Math.max(0L, catalog.playtimeMinutes(appId)))
                    .raw("}");
            }
            // Inserted as raw text, so snapshotJson must already be a complete JSON value.
            json.raw("],\"history\":").raw(history.snapshotJson())
                .raw(",\"observedDrops\":").number(status.observedDrops())
                .raw(",\"completedGames\":").number(status.completedCount())
                .raw(",\"lastCompletedAppId\":").number(status.lastCompletedAppId())
                .raw(",\"lastDropAppId\":").number(status.lastDropAppId())
                .raw(",\"lastDropAt\":").number(status.lastDropAt())
                .raw(",\"lastPlanAt\":").number(status.lastPlanAt())
                .raw(",\"lastDropCheckAt\":").number(status.lastDropCheckAt())
                .raw(",\"nextDropCheckAt\":").number(status.nextDropCheckAt())
                .raw(",\"lastDiscoveryAt\":").number(status.lastDiscoveryAt())
                .raw(",\"lastDiscoveredCount\":").number(status.lastDiscoveredCount())
                .raw(",\"queueInitialDrops\":").number(status.queueInitialDrops())
                .raw(",\"queueObtainedDrops\":").number(status.queueObtainedDrops())
                .raw("}");
        }
        requireCurrentOwner(context, ownerSteamId);
    }

    private static String readBounded(
        InputStream input,
        BooleanSupplier current,
        HttpTransferClient.ConnectionLifecycle lifecycle,
        URI endpoint) throws Exception {
        if (input == null) return "";
        // Bytes are decoded as UTF-8 only once the stream ends, so a multibyte character split
        // across reads is not corrupted.
        try (InputStream stream = input;
            var output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            while (true) {
                lifecycle.beforeOpen(endpoint);
                if (!current.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                    throw new IOException("snapshot_cancelled");
                }
                int read = stream.read(buffer);
                if (read < 0) return output.toString(StandardCharsets.UTF_8);
                // The reply is capped at 64 KiB (65,536 bytes). With 65,000 bytes buffered, a
                // further 2,048-byte read makes 67,048 and fails.
                if (output.size() + read > 64 * 1024) {
                    throw new IOException("snapshot_response_too_large");
                }
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Captures the application context and the owner id that every later account check compares
     * against.
     */
    private static final class Request {
        final Context context;
        final String owner;
        final BooleanSupplier current;
        final HttpTransferClient.ConnectionLifecycle lifecycle;

        Request(Context context, String owner, BooleanSupplier current,
            HttpTransferClient.ConnectionLifecycle lifecycle) {
            this.context = context.getApplicationContext();
            this.owner = owner;
            this.current = current;
            this.lifecycle = lifecycle;
        }
    }

    /**
     * Per-id state shared by all sync callers for that id. hash and sentAt drive the one-minute
     * skip, farmAt holds the last freshness sent, and pending holds the newest coalesced request.
     * running is volatile because the eviction scan reads it while holding only the FLIGHTS lock.
     */
    private static final class Flight {
        String hash;
        long sentAt;
        long farmAt;
        Request pending;
        volatile boolean running;
    }
}
