/*
 * Keeps each Steam account's collection library and Nexus preferences in private SharedPreferences
 * and syncs them with an HTTPS collections service. Two keys hold the data: "state" is the last
 * copy accepted from the server, and "pending" is an ordered queue of local operations, each
 * tagged with a mutationId. Reads rebuild the visible document by replaying that queue over the
 * server copy through apply. Writes go through change, which appends to the queue, commits, and
 * then starts a background sync. A sync is one Flight per owner, kept in the static FLIGHTS map
 * and run on IO: it fetches the state, then posts the queue head one operation at a time, and each
 * callback subscribed to the flight gets exactly one result string.
 */
package com.talnotia.skazkanexus.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazkanexus.net.TransportAbort;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountCloudStore {
    /**
     * The completion receives an empty string on success. Otherwise it receives an error code such
     * as "owner_changed", "cloud_capacity" or an exception message.
     */
    public interface Callback { void complete(String error); }

    private static final String ENDPOINT = "https://collections-host.example/api/v1/nexus/collections";
    /**
     * This is both the default deadline and the upper bound the private constructor accepts. The
     * accepted range is 1000 to 60000 ms.
     */
    private static final long FLIGHT_TIMEOUT_MS = 60_000L;
    /**
     * This caps how many owners may sync at once. It also bounds how many times subscribe retries
     * when the map changes under it. With IO's two threads and two queue slots, four flights can
     * all be accepted.
     */
    private static final int MAX_FLIGHTS = 4;
    /**
     * This is the per-flight cap on subscribers with a callback. Past it, the oldest subscriber is
     * evicted silently.
     */
    private static final int MAX_SUBSCRIPTIONS = 32;
    /**
     * Both locks are static, so every store instance shares them, including two stores for the
     * same owner. LOCK guards read-modify-write of the "state" and "pending" preferences.
     * LISTENERS guards each flight's listener map together with its cancelled and done flags.
     */
    private static final Object LOCK = new Object(), LISTENERS = new Object();
    /**
     * AbortPolicy makes a full pool throw RejectedExecutionException. subscribe turns that into
     * "cloud_capacity" rather than blocking the caller.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2), runnable -> {
        Thread thread = new Thread(runnable, "nexus-account-cloud");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * A single daemon thread fires each flight's deadline abort.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "nexus-account-cloud-deadline");
        thread.setDaemon(true);
        return thread;
    });
    static { DEADLINES.setRemoveOnCancelPolicy(true); }
    /**
     * Keyed by owner Steam id, this map holds at most one live flight per account. Entries are
     * removed with remove(key, value), so a newer flight is never removed by an older one.
     */
    private static final Map<String, Flight> FLIGHTS = new ConcurrentHashMap<>();

    /**
     * A single writer thread runs enqueue and enqueueResolution jobs in submission order. Once 16
     * jobs are waiting, further enqueues are refused.
     */
    private static final ThreadPoolExecutor LOCAL = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), runnable -> {
        Thread thread = new Thread(runnable, "nexus-collections-write");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());

    private final Context context;
    private final SharedPreferences prefs;
    private final long timeoutMs;
    /**
     * When null, the store follows whichever account is signed in. When set, every ownerMatches
     * call also requires this session snapshot to still be current.
     */
    private final SteamSessionStore.Snapshot expected;
    /**
     * An empty owner means the store has no usable account. Every read then returns empty data,
     * and every write or sync is refused.
     */
    public final String owner;

    public AccountCloudStore(Context context) { this(context, FLIGHT_TIMEOUT_MS); }
    public AccountCloudStore(Context context, long timeoutMs) { this(context, timeoutMs, null); }
    public AccountCloudStore(Context context, SteamSessionStore.Snapshot expected) {
        this(context, FLIGHT_TIMEOUT_MS, Objects.requireNonNull(expected));
    }
    /**
     * The timeout is validated first, so an out-of-range value fails before any preferences are
     * touched.
     */
    private AccountCloudStore(Context appContext, long timeoutMs, SteamSessionStore.Snapshot expected) {
        if (timeoutMs < 1000L || timeoutMs > 60000L)
            throw new IllegalArgumentException("cloud_deadline");
        context = appContext.getApplicationContext();
        this.timeoutMs = timeoutMs;
        this.expected = expected;
        String signedIn = currentOwner(context);
        // Suppose a snapshot is given but its tokens are null or name another Steam id than the
        // signed-in one. The owner becomes empty, the prefs file becomes
        // "account-library-v1-signed-out", and ownerMatches stays false for this instance.
        owner = expected != null && (expected.tokens == null || !signedIn.equals(SteamAccountUtil.steamId(expected.tokens))) ? "" : signedIn;
        prefs = context.getSharedPreferences("account-library-v1-" + (owner.isEmpty() ? "signed-out" : owner), Context.MODE_PRIVATE);
    }

    private static String currentOwner(Context context) { return AccountContext.id(context); }
    /**
     * The account can change at any time, so callers check this both before and after taking
     * locks. A store built for one account never reads or writes after a switch.
     */
    public boolean ownerMatches() { return !owner.isEmpty() && owner.equals(currentOwner(context)) && matchesSnapshot(); }
    private boolean matchesSnapshot() {
        if (expected == null) return true;
        // If the session cannot be queried, that counts as a mismatch.
        try { return new SteamSessionStore(context).isCurrent(expected); }
        catch (Exception retirementUnavailable) { return false; }
    }
    /**
     * Stored JSON that cannot be parsed yields an empty object instead of an exception. Queue
     * contents that cannot be parsed likewise read as an empty queue.
     */
    private JSONObject parse(String key, String fallback) {
        try { return new JSONObject(prefs.getString(key, fallback)); } catch (Exception ignored) { return new JSONObject(); }
    }
    private JSONArray pending() { try { return new JSONArray(prefs.getString("pending", "[]")); } catch (Exception ignored) { return new JSONArray(); } }
    /**
     * An empty server state with revision 0 is used until the first successful fetch.
     */
    private JSONObject server() {
        return parse("state", "{\"schema\":1,\"revision\":0,\"collections\":[],\"preferences\":{\"nexus\":{},\"cards\":{}}}");
    }

    /**
     * Each call parses fresh objects from the stored strings, so callers may mutate the result
     * without touching storage. For example, a saved collection at revision 3 followed by a
     * pending put reads back as revision 4.
     */
    public JSONObject document() {
        synchronized (LOCK) {
            JSONObject state = ownerMatches() ? server() : new JSONObject();
            JSONArray pending = ownerMatches() ? pending() : new JSONArray();
            for (int i = 0; i < pending.length(); i++) apply(state, pending.optJSONObject(i));
            return state;
        }
    }

    /**
     * Includes patches still waiting in the queue. savedPreferences shows only what the server has
     * accepted.
     */
    public JSONObject preferences() {
        JSONObject preferences = document().optJSONObject("preferences");
        JSONObject value = preferences == null ? null : preferences.optJSONObject("nexus");
        return value == null ? new JSONObject() : value;
    }

    public JSONObject savedPreferences() {
        synchronized (LOCK) {
            if (!ownerMatches()) return new JSONObject();
            JSONObject preferences = server().optJSONObject("preferences");
            JSONObject value = preferences == null ? null : preferences.optJSONObject("nexus");
            return value == null ? new JSONObject() : value;
        }
    }

    public String preference(String key, String fallback) { return preferences().optString(key, fallback); }

    /**
     * scope must be non-null. Matching is exact on the "scope" field of the merged document.
     */
    public JSONArray collections(String scope) {
        JSONArray out = new JSONArray(), all = document().optJSONArray("collections");
        if (all != null) for (int i = 0; i < all.length(); i++) {
            JSONObject collection = all.optJSONObject(i);
            if (collection != null && scope.equals(collection.optString("scope"))) out.put(collection);
        }
        return out;
    }

    /**
     * Returns false when LOCAL is full, and then the completion is never called. Otherwise the
     * completion runs on the writer thread with "" or the failure message, "storage_failed" when
     * the exception has none. SessionBoundary.EFFECTS is taken before change takes LOCK, the same
     * order accept uses.
     */
    public boolean enqueue(JSONObject operation, Callback completion) {
        try { LOCAL.execute(() -> {
            String error = "";
            try { synchronized (SessionBoundary.EFFECTS) {
                if (!ownerMatches()) throw new IllegalStateException("owner_changed");
                change(operation);
            } } catch (Exception failure) { error = failure.getMessage() == null ? "storage_failed" : failure.getMessage(); }
            if (completion != null) completion.complete(error);
        }); return true; }
        catch (RejectedExecutionException busy) { return false; }
    }

    /**
     * Runs resolveConflict on the writer thread with the same queueing, locking and error
     * reporting as enqueue.
     */
    public boolean enqueueResolution(String expectedId, boolean restore, Callback completion) {
        try { LOCAL.execute(() -> {
            String error = "";
            try { synchronized (SessionBoundary.EFFECTS) {
                if (!ownerMatches()) throw new IllegalStateException("owner_changed");
                resolveConflict(expectedId, restore);
            } } catch (Exception failure) { error = failure.getMessage() == null ? "storage_failed" : failure.getMessage(); }
            if (completion != null) completion.complete(error);
        }); return true; }
        catch (RejectedExecutionException busy) { return false; }
    }

    /**
     * This method adds a "mutationId" to the caller's own object. If the owner no longer matches,
     * it returns silently.
     */
    public void change(JSONObject operation) {
        if (!ownerMatches()) return;
        synchronized (LOCK) {
            if (!ownerMatches()) return;
            try {
                JSONArray pending = pending();
                // The queue is capped at 200 entries, the same bound as one flight's post loop.
                if (pending.length() >= 200) throw new IllegalStateException("pending_limit");
                operation.put("mutationId", UUID.randomUUID().toString()); pending.put(operation);
                // commit is synchronous, so by the time sync starts the queue entry is already on
                // disk.
                if (!prefs.edit().putString("pending", pending.toString()).commit()) throw new IllegalStateException("storage_failed");
                Flight current = FLIGHTS.get(owner);
                // Marking a running flight durable keeps it alive even if all of its subscribers
                // close.
                if (current != null) current.durable = true;
            } catch (JSONException error) { throw new IllegalArgumentException(error); }
        } sync(null);
    }

    /**
     * Merges the patch into the "nexus" preferences through the queue. A full queue or storage
     * failure is dropped here without notice.
     */
    public void preferences(JSONObject patch) {
        try { change(new JSONObject().put("op", "preferences").put("app", "nexus").put("patch", patch)); }
        catch (JSONException | IllegalStateException ignored) {}
    }

    /**
     * Returns the queue head. A failed post leaves that entry at the head, so this is the
     * operation the server last refused.
     */
    public JSONObject conflictOperation() {
        synchronized (LOCK) { JSONObject operation = pending().optJSONObject(0); return operation == null ? new JSONObject() : operation; }
    }

    /**
     * Reads the server copy only, ignoring pending operations. Returns an empty object when the id
     * is absent. id must be non-null.
     */
    public JSONObject savedCollection(String id) {
        synchronized (LOCK) {
            JSONArray collections = server().optJSONArray("collections");
            if (collections != null) for (int i = 0; i < collections.length(); i++) if (id.equals(collections.optJSONObject(i).optString("id"))) return collections.optJSONObject(i);
            return new JSONObject();
        }
    }

    public void resolveConflict(boolean restore) { resolveConflict(null, restore); }
    /**
     * With restore, the head is rebased on the server's current revision and given a fresh
     * mutationId so that it is retried. For example, a put with baseRevision 2 against a saved
     * revision 5 becomes baseRevision 5. Without restore, the head is discarded. When expectedId
     * is given, it must still match the head's mutationId, which stops a stale dialog from acting
     * on a different entry.
     */
    public void resolveConflict(String expectedId, boolean restore) {
        if (!ownerMatches()) return;
        synchronized (LOCK) {
            if (!ownerMatches()) throw new IllegalStateException("owner_changed");
            JSONArray pending = pending(); JSONObject current = pending.optJSONObject(0);
            if (current == null) return;
            if (expectedId != null && !expectedId.equals(current.optString("mutationId"))) throw new IllegalStateException("collection_changed");
            if (restore) {
                // Only whole-collection operations can be rebased. Member and preference edits can
                // only be discarded.
                if (!List.of("put", "delete").contains(current.optString("op"))) throw new IllegalStateException("unsupported_resolution");
                try { pending.put(0, current.put("baseRevision", savedCollection(current.optString("id")).optInt("revision", 0))
                    .put("mutationId", UUID.randomUUID().toString())); }
                catch (JSONException error) { throw new IllegalStateException(error); }
            } else pending.remove(0);
            if (!prefs.edit().putString("pending", pending.toString()).commit()) throw new IllegalStateException("storage_failed");
        } sync(null);
    }

    public int pendingCount() { synchronized (LOCK) { return pending().length(); } }

    /**
     * Returns 0 until a sync has been accepted once.
     */
    public long syncedAt() { return prefs.getLong("syncedAt", 0); }

    /**
     * The key comes from the callback's identity hash. Passing the same callback object again
     * replaces its earlier listener instead of adding a second one. A null completion asks for a
     * background flight with no listener.
     */
    public void sync(Callback completion) { subscribe(completion == null ? null : "legacy:" + System.identityHashCode(completion), completion); }
    public Subscription subscribe(String key, Callback completion) { return subscribe(key, completion, () -> true); }
    /**
     * A refusal goes to the subscriber synchronously on the caller's thread. The Subscription is
     * returned either way, and closing a refused one does nothing. Checks that may do I/O run
     * outside LOCK, and the map is then read again under LOCK.
     */
    public Subscription subscribe(String key, Callback completion, BooleanSupplier active) {
        if (completion != null && (key == null || key.length() > 160)) throw new IllegalArgumentException("cloud_subscriber");
        Subscription subscriber = new Subscription(owner, key, completion, active);
        String refusal = "cloud_capacity";
        for (int attempt = 0; attempt < MAX_FLIGHTS; attempt++) {
            if (owner.isEmpty()) { refusal = "sign_in_required"; break; }
            if (!active.getAsBoolean()) { refusal = "cloud_cancelled"; break; }
            if (!ownerMatches()) { refusal = "owner_changed"; break; }
            Flight observed = FLIGHTS.get(owner);
            // A flight started by a store without a session snapshot is not reused by one bound to a snapshot.
            boolean reusable = observed == null || observed.source.ownerMatches() && (expected == null || observed.source.expected != null);
            Flight current = null;
            synchronized (LOCK) {
                current = FLIGHTS.get(owner);
                // Another thread replaced the flight after it was observed. The continue leaves
                // the lock and starts the next attempt.
                if (current != observed) continue;
                // A finished, cancelled or non-reusable flight is unmapped here. It is then
                // aborted with "owner_changed" after the lock block, and the loop tries again.
                if (current != null && (!reusable || current.done || current.cancelled)) FLIGHTS.remove(owner, current);
                else {
                    boolean created = false;
                    if (current == null) {
                        // Four other accounts already have live flights, so this request is
                        // refused.
                        if (FLIGHTS.size() >= MAX_FLIGHTS) { refusal = "cloud_capacity"; break; }
                        current = new Flight(this);
                        FLIGHTS.put(owner, current);
                        created = true;
                        Flight accepted = current;
                        // The deadline starts when the flight is created, not when IO starts
                        // running it.
                        current.timer = DEADLINES.schedule(() -> accepted.abort("cloud_deadline"), timeoutMs, TimeUnit.MILLISECONDS);
                    }
                    // Once any caller asks for a background sync, the flight keeps running even
                    // with no listeners.
                    current.background |= completion == null;
                    // Queued writes make the flight durable, so closing subscribers will not
                    // cancel it.
                    current.durable |= !prefs.getString("pending", "[]").equals("[]");
                    Flight deliver = null; boolean nowActive;
                    synchronized (LISTENERS) {
                        // The flight finished between the earlier checks and this point. It is
                        // unmapped and, through the abort and loop below, replaced by a new
                        // attempt.
                        nowActive = current.cancelled || current.done;
                        if (nowActive) { FLIGHTS.remove(owner, current); refusal = null; deliver = current; }
                        else if (!active.getAsBoolean()) { deliver = null; refusal = "cloud_cancelled"; }
                        else {
                            if (completion != null) {
                                // The same key replaces its predecessor. The old subscription is
                                // cleared without a callback.
                                Subscription old = current.listeners.remove(key);
                                if (old != null) old.clear();
                                if (current.listeners.size() >= MAX_SUBSCRIPTIONS) {
                                    // LinkedHashMap iterates in insertion order, so this evicts
                                    // the oldest subscriber. Its callback is never called.
                                    String evict = current.listeners.keySet().iterator().next();
                                    current.listeners.remove(evict).clear();
                                }
                                subscriber.flight = current;
                                current.listeners.put(key, subscriber);
                            }
                            refusal = null;
                        }
                    }
                    if (deliver == null) {
                        // Only the thread that created the flight submits it. If the caller went
                        // inactive in the meantime, finish unmaps it and cancels its timer.
                        try { if (created) { if (refusal == null) current.future = IO.submit(current::run); if (refusal != null) current.finish(); } }
                        catch (RejectedExecutionException busy) { refusal = "cloud_capacity"; current.finish(); }
                        break;
                    }
                    current = deliver;
                }
            }
            // Reached only when the observed flight was unusable. Aborting it notifies its
            // listeners before the next attempt.
            if (current != null && !current.done) current.abort("owner_changed");
            refusal = "cloud_capacity";
        }
        if (refusal != null) subscriber.deliver(refusal);
        return subscriber;
    }

    /**
     * The reply must name this store's owner. The head is dropped only while its mutationId still
     * equals the one that was posted, so an entry rebased or replaced during the request stays
     * queued. State, queue and syncedAt are written in a single commit.
     */
    private void accept(JSONObject response, boolean clearHead, String expectedMutation) throws Exception {
        if (!ownerMatches() || !owner.equals(response.optString("steamId"))) throw new IOException("owner_changed");
        synchronized (SessionBoundary.EFFECTS) { synchronized (LOCK) {
            if (!ownerMatches()) throw new IOException("owner_changed");
            JSONArray pending = pending();
            if (clearHead && pending.length() > 0 && expectedMutation.equals(pending.optJSONObject(0).optString("mutationId"))) pending.remove(0);
            if (!prefs.edit().putString("state", response.getJSONObject("state").toString()).putString("pending", pending.toString())
                .putLong("syncedAt", System.currentTimeMillis()).commit()) throw new IOException("storage_failed");
        } }
    }

    /**
     * A null operation is a GET for the owner's state. Otherwise the request is a POST of steamId
     * and operation. flight.check runs before each blocking step, and the connection is published
     * in flight.active so that abortTransport can disconnect it from another thread.
     */
    private JSONObject request(JSONObject operation, Flight flight) throws Exception {
        flight.check(); HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT + (operation == null ? "?steamId=" + owner : "")).openConnection();
        flight.active = connection;
        // Timeouts are capped by the flight's remaining time. For example, with 5000 ms left, the
        // connect timeout is 5000, not 8000.
        try { connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(flight.remaining(8000));
            connection.setReadTimeout(flight.remaining(12000)); connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("X-Skazka-Client", "skazka-nexus");
            connection.setRequestProperty("X-Skazka-Collections-Version", "3");
            connection.setRequestProperty("X-Skazka-Package", context.getPackageName());
            connection.setRequestProperty("X-Skazka-App-Version", "0.8.85"); connection.setRequestProperty("X-Skazka-App-Code", Integer.toString(95));
            if (operation != null) { connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] body = new JSONObject().put("steamId", owner).put("operation", operation).toString().getBytes(StandardCharsets.UTF_8);
                // The request is authorized and the fixed length is set before the output stream
                // is opened.
                connection.setFixedLengthStreamingMode(body.length); NodeIdentityCore.authorizeConnection(context, connection); flight.check();
                try (OutputStream output = connection.getOutputStream()) { flight.check(); output.write(body); } }
            if (operation == null) NodeIdentityCore.authorizeConnection(context, connection); flight.check(); int code = connection.getResponseCode(); flight.check();
            // A non-200 status reads the error stream, so the server's body is still drained before
            // the status is reported.
            try (InputStream input = code == 200 ? connection.getInputStream() : connection.getErrorStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                if (input != null) { byte[] chunk = new byte[4096]; int read; while ((read = input.read(chunk)) != -1) {
                    // The cumulative size is checked before each chunk is appended. The check
                    // stops at about 2.1 MB.
                    flight.check(); if (buffer.size() + read > 2100000) throw new IOException("response_limit");
                    buffer.write(chunk, 0, read); }
                }
                // 403 and 409 become named codes. Any other status becomes "account_http_"
                // followed by the number.
                if (code != 200) throw new IOException(code == 403 ? "steam_verification_required" : code == 409 ? "collection_changed" : "account_http_" + code);
                return new JSONObject(buffer.toString(StandardCharsets.UTF_8));
            }
        } finally { if (flight.active == connection) flight.active = null; TransportAbort.disconnect(connection); }
    }

    /**
     * Mutates state in place, and unknown operation kinds are ignored. A JSONException stops the
     * operation midway, and the partial change is kept. For example, members ["b","a"] at revision
     * 4 with a members op carrying present=false and ["a"] become ["b"] at revision 5. The TreeSet
     * keeps members sorted and free of duplicates.
     */
    private static void apply(JSONObject state, JSONObject operation) {
        if (operation == null) return;
        try {
            String kind = operation.optString("op"); JSONArray collections = state.optJSONArray("collections");
            if (collections == null) { collections = new JSONArray(); state.put("collections", collections); }
            int found = -1;
            JSONObject current = null;
            for (int i = 0; i < collections.length(); i++) if (operation.optString("id")
                .equals(collections.optJSONObject(i).optString("id"))) { found = i; current = collections.optJSONObject(i); break; }
            if (kind.equals("preferences")) {
                JSONObject preferences = state.optJSONObject("preferences"); if (preferences == null) { preferences = new JSONObject(); state.put("preferences", preferences); }
                String app = operation.optString("app"); JSONObject applied = preferences.optJSONObject(app);
                if (applied == null) { applied = new JSONObject(); preferences.put(app, applied); }
                JSONObject patch = operation.optJSONObject("patch");
                if (patch != null) for (Iterator<String> keys = patch.keys(); keys.hasNext();) { String key = keys.next(); applied.put(key, patch.get(key)); }
            } else if (kind.equals("delete")) { if (found >= 0) collections.remove(found); }
            else if (kind.equals("put")) { JSONObject copy = new JSONObject(operation.getJSONObject("collection").toString());
                copy.put("id", operation.getString("id")).put("members", current == null ? new JSONArray() : current.optJSONArray("members"))
                    .put("revision", current == null ? 1 : current.optInt("revision") + 1);
                if (found < 0) collections.put(copy); else collections.put(found, copy); }
            else if ((kind.equals("member") || kind.equals("members")) && current != null) {
                Set<String> keys = new TreeSet<>(); JSONArray existing = current.optJSONArray("members");
                if (existing != null) for (int i = 0; i < existing.length(); i++) keys.add(existing.optString(i));
                JSONArray values = kind.equals("members") ? operation.optJSONArray("members") : new JSONArray().put(operation.optString("member"));
                if (values != null) for (int i = 0; i < values.length(); i++) { String key = values.optString(i); if (operation.optBoolean("present")) keys.add(key); else keys.remove(key); }
                current.put("members", new JSONArray(keys)).put("revision", current.optInt("revision") + 1);
            }
        } catch (JSONException ignored) {}
    }

    /**
     * One sync run for one owner, shared by every subscriber for that account. It is driven by run
     * on IO, by the deadline timer, and by Subscription.close.
     */
    private static final class Flight {
        /**
         * started tells abort and close whether finish still needs calling, since a started run
         * calls finish itself.
         */
        final AccountCloudStore source; final long deadline; volatile boolean started; volatile boolean cancelled, background, done, durable;
        volatile String failure = "";
        volatile HttpsURLConnection active; Future<?> future; ScheduledFuture<?> timer;
        final LinkedHashMap<String, Subscription> listeners = new LinkedHashMap<>();
        Flight(AccountCloudStore source) { this.source = source; deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(source.timeoutMs);
            durable = !source.prefs.getString("pending", "[]").equals("[]"); }
        /**
         * The flight carries on only while it has queued writes, a background request, or at least
         * one listener whose admitted supplier still returns true.
         */
        void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException(failure.isEmpty() ? "cloud_cancelled" : failure);
            if (System.nanoTime() >= deadline) throw new IOException("cloud_deadline");
            if (!source.ownerMatches()) throw new IOException("owner_changed");
            synchronized (LISTENERS) { if (cancelled || !(durable || background || listeners.values().stream().anyMatch(value -> value.admitted.getAsBoolean()))) throw new IOException("cloud_cancelled"); }
        }
        /**
         * The result is at least 1 ms, because HttpURLConnection treats a timeout of 0 as no
         * timeout.
         */
        int remaining(int maximum) throws IOException { check(); long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()); return (int) Math.max(1, Math.min(maximum, left)); }
        void notifyListeners(String error) {
            List<Subscription> deliver;
            // done is set under LISTENERS, so subscribe cannot attach to a flight that has already
            // delivered.
            synchronized (LISTENERS) { done = true; deliver = new ArrayList<>(listeners.values()); listeners.clear(); }
            // Callbacks run outside the lock. If the account changed meanwhile, they are dropped
            // without being called.
            for (Subscription subscriber : deliver) if (source.ownerMatches()) subscriber.deliver(error); else subscriber.clear();
        }
        /**
         * Listeners receive the abort reason at once, and check reports it to the running request.
         */
        void abort(String reason) { synchronized (LISTENERS) { cancelled = true; failure = reason; } abortTransport(); notifyListeners(reason); if (!started) finish(); }
        void abortTransport() {
            HttpsURLConnection current = active; if (current != null) TransportAbort.disconnect(current);
            // cancel(true) interrupts a running task. remove takes a queued one out of IO before
            // it starts.
            Future<?> task = future; if (task != null) { task.cancel(true); if (task instanceof Runnable runnable) IO.remove(runnable); }
        }
        void finish() { FLIGHTS.remove(source.owner, this); ScheduledFuture<?> timeout = timer; if (timeout != null) timeout.cancel(false); }
        /**
         * First fetches and stores the server state, then posts the queue head up to 200 times,
         * stopping when the queue is empty. The first failure ends the run, and its message is
         * passed on, "offline" when the exception has none.
         */
        void run() {
            started = true; String error = ""; try { try { check(); JSONObject accepted = source.request(null, this);
                check(); source.accept(accepted, false, ""); for (int i = 0; i < 200; i++) { check(); JSONObject operation;
                    synchronized (LOCK) { operation = source.pending().optJSONObject(0); } if (operation == null) break;
                    JSONObject response = source.request(operation, this); check();
                    source.accept(response, true, operation.optString("mutationId")); }
            } catch (Exception failure) { error = failure.getMessage() == null ? "offline" : failure.getMessage(); } }
            catch (Throwable fatal) { notifyListeners(fatal.getMessage() == null ? "offline" : fatal.getMessage()); finish(); throw fatal; } notifyListeners(error); finish();
            // If operations remain after a clean or cancelled run, another background flight is
            // started, for example when writes arrived after the loop's last read.
            if ((error.isEmpty() || error.equals("cloud_cancelled")) && source.ownerMatches() && source.pendingCount() > 0) source.sync(null);
        }
    }

    /**
     * One caller's interest in a flight. It is delivered or cleared at most once, and close
     * detaches it early.
     */
    public static final class Subscription implements AutoCloseable {
        private final String owner;
        private final String key;
        private volatile Callback callback;
        private final BooleanSupplier admitted;
        private volatile Flight flight;
        private Subscription(String owner, String key, Callback callback, BooleanSupplier admitted) {
            this.owner = owner; this.key = key; this.callback = callback; this.admitted = admitted;
        }
        private void clear() { callback = null; flight = null; }
        private void deliver(String error) {
            // The callback is cleared before it is called, so a second delivery does nothing.
            // Exceptions thrown by the callback are swallowed.
            Callback completion = callback; clear();
            if (completion != null) try { completion.complete(error); } catch (RuntimeException ignored) {}
        }
        @Override public void close() {
            Flight current = flight; boolean cancel = false;
            synchronized (LISTENERS) {
                if (current != null && current.listeners.get(key) == this) {
                    current.listeners.remove(key);
                    // The flight is cancelled only when its last listener leaves, no queued
                    // writes are pending and no background sync was requested.
                    cancel = current.listeners.isEmpty() && !current.durable && !current.background;
                    if (cancel) { current.cancelled = true; current.failure = "cloud_cancelled"; }
                }
                clear();
            }
            if (cancel) { current.abortTransport(); if (!current.started) current.finish(); }
        }
    }
}
