/*
 * Keeps one process-wide list of free DLC rows for a Steam account, optionally narrowed to one
 * base app, and runs scan, recheck and add operations for it on a single background thread. bind
 * and bindForView switch the scope by loading cached rows and counters from shared preferences,
 * merged with saved receipts. scan rebuilds the rows from the store catalog in batches, recheck
 * revalidates unavailable receipts, and addSelected claims rows one at a time and records each
 * result as a receipt. All operations share busy, cancelled, activeRequest and
 * operationGeneration, guarded by the instance monitor. Every row change is persisted and then
 * posted to one weakly held listener on the main thread.
 */
package com.talnotia.skazkanexus.dlc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.core.FreeDlcClaim;
import com.talnotia.skazkanexus.core.FreeDlcOffer;
import com.talnotia.skazkanexus.core.SessionAuthPolicy;
import com.talnotia.skazkanexus.net.AccountMutationRequest;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.service.SessionStateStore;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;
import com.talnotia.skazkanexus.store.NexusStoreClient;
import com.talnotia.skazkanexus.wishlist.SteamStoreSessionClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FreeDlcController {
    /**
     * Created lazily in get under the class lock and never replaced, so every caller shares the
     * same rows and operation state.
     */
    private static FreeDlcController instance;
    private final Context context;
    /**
     * Receipts outlive catalog rows: wherever both exist for an app, the receipt's entry replaces
     * the cached or scanned row.
     */
    private final FreeDlcReceiptStore receipts;
    /**
     * notifyUi posts through this handler, so the listener always runs on the main thread, even
     * when the worker thread triggers it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with a queue of one, and AbortPolicy throws RejectedExecutionException when both
     * are occupied; execute catches that and reverts the admission instead of leaving busy set.
     */
    private final static ThreadPoolExecutor WORK = new ThreadPoolExecutor(
            1,
            1,
            30,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1),
            r -> {
                var thread = new Thread(r, "nexus-free-dlc");
                // Daemon, so a pending scan or claim does not keep the process alive by itself.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * Held weakly so this long-lived singleton does not keep the registered callback alive; if the
     * caller drops its own reference, notifications stop without any error.
     */
    private WeakReference<Runnable> listener = new WeakReference<>(null);
    /**
     * Keyed by app id, so each app has at most one row; insertion order is kept in snapshots and
     * in the persisted JSON array.
     */
    private final LinkedHashMap<Integer, Entry> rows = new LinkedHashMap<>();
    /**
     * Empty means unbound; scan, recheck and addSelected return without doing anything while it is
     * blank.
     */
    private String owner = "";
    /**
     * Zero means every base app; a positive value narrows the rows and adds ":base:<id>" to the
     * preference key.
     */
    private int baseAppId;
    /**
     * Advanced by each bind that starts loading and by each committing bindForView; a bind whose
     * generation is no longer current after its disk read drops what it loaded.
     */
    private long bindGeneration;
    /**
     * Source of view tokens: beginView issues a new one, and any earlier token stops being
     * current.
     */
    private final AtomicLong viewRevision = new AtomicLong();
    /**
     * Public volatile fields are written by the worker and read by the UI without the monitor, so
     * a reader can see values from different moments.
     */
    public volatile boolean busy;
    public volatile boolean cancelled;
    public volatile int progress;
    public volatile int total;
    public volatile boolean catalogPending;
    public volatile long checkedAt;
    public volatile int checkedGames;
    public volatile int libraryGames;
    public volatile String message = "idle";
    /**
     * Volatile so cancel, which does not lock, sees the request the worker installed most
     * recently.
     */
    private volatile AccountMutationRequest activeRequest;
    /**
     * Counts admitted operations; releaseExpected and bindForView compare against it to tell
     * whether a different operation has started since a value was captured.
     */
    private long operationGeneration;
    /**
     * Session snapshot the running operation was admitted with; cancel(expected) compares it by
     * identity, not by equals.
     */
    private SteamSessionStore.Snapshot operationExpected;

    /**
     * Stores the application context so the singleton never holds an activity.
     */
    public synchronized static FreeDlcController get(Context context) {
        if (instance == null) instance = new FreeDlcController(context.getApplicationContext());
        return instance;
    }
    private FreeDlcController(Context context) {
        this.context = context;
        receipts = new FreeDlcReceiptStore(context);
    }
    public long beginView() { return viewRevision.incrementAndGet(); }
    public boolean currentView(long view) {
        // The counter starts at 0 and beginView pre-increments, so 0 is never a valid token.
        return view > 0 && viewRevision.get() == view;
    }
    /**
     * Takes effect only when view is still the latest token: after tokens 3 and 4 are issued,
     * retireView(3) fails the compareAndSet and leaves 4 current.
     */
    public void retireView(long view) { viewRevision.compareAndSet(view, view + 1); }
    /**
     * Must match the key format built in loadCached and cachedProjection, e.g. owner plus ":base:"
     * plus 440 for base app 440, or just owner when baseAppId is 0.
     */
    private String scopeKey() { return baseAppId > 0 ? owner + ":base:" + baseAppId : owner; }
    public synchronized void listen(Runnable value) { listener = new WeakReference<>(value); }
    /**
     * Clears the reference only when the same callback is still registered, so a late unlisten
     * from an old screen cannot remove a newer listener.
     */
    public synchronized void unlisten(Runnable value) { if (listener.get() == value) listener = new WeakReference<>(null); }
    /**
     * The listener is read when the posted task runs, not when it is posted.
     */
    private void notifyUi() { main.post(() -> { var value = listener.get(); if (value != null) value.run(); }); }
    public boolean bind(String steamId) { return bind(steamId, 0); }

    /**
     * Returns true when the scope is already bound or was bound now; returns false when an
     * operation is running (which is then cancelled) or when a newer bind took over during
     * loading.
     */
    public boolean bind(String steamId, int baseAppId) {
        steamId = steamId == null ? "" : steamId;
        var app = Math.max(0, baseAppId);
        boolean cancelPending;
        AccountMutationRequest request;
        long startedGeneration;
        synchronized (this) {
            if (owner.equals(steamId) && this.baseAppId == app) return true;
            // While busy the scope never changes; instead the running operation is marked
            // cancelled, and cancelPending is true only on the first such call, so the UI is
            // notified once. A startedGeneration of 0 signals this refusal, since bindGeneration
            // is pre-incremented and never 0 otherwise.
            if (busy) {
                cancelPending = !cancelled;
                cancelled = true;
                request = activeRequest;
                startedGeneration = 0;
            } else {
                cancelPending = false;
                request = null;
                startedGeneration = ++bindGeneration;
            }
        }
        if (startedGeneration == 0) {
            if (cancelPending) {
                // The request is cancelled outside the monitor.
                if (request != null) request.cancelPending();
                notifyUi();
            }
            return false;
        }
        // The disk read runs without the monitor so other synchronized calls are not blocked by
        // it.
        var cached = loadCached(steamId, app);
        synchronized (this) {
            // Rejected if another bind moved bindGeneration or an operation was admitted while the
            // cache loaded.
            if (startedGeneration != bindGeneration || busy) return false;
            acceptCached(steamId, app, cached);
            return true;
        }
    }

    private Cached loadCached(String steamId, int app) {
        // An empty steam id yields an empty, idle scope without touching storage.
        if (steamId.isBlank()) return new Cached(List.of(), 0, 0, 0, false, "idle");
        try {
            var key = app > 0 ? steamId + ":base:" + app : steamId;
            var preferences = context.getSharedPreferences("free-dlc-v1", 0);
            // The timestamp decides the message: "ready" only if a scan ever completed for this
            // key, otherwise "idle".
            var cachedAt = preferences.getLong(key + ":checked", 0);
            // Counters are read for any id, but cachedProjection yields no rows unless the id is
            // 17 digits.
            return new Cached(
                    cachedProjection(context, steamId, app),
                    cachedAt,
                    preferences.getInt(key + ":done", 0),
                    preferences.getInt(key + ":total", 0),
                    preferences.getBoolean(key + ":pending", false),
                    cachedAt > 0 ? "ready" : "idle"
            );
        } catch (IOException ignored) {
            // A receipt read failure still lets the scope switch, but with no rows and the message
            // "failed".
            return new Cached(List.of(), 0, 0, 0, false, "failed");
        }
    }

    /**
     * Caller must hold the monitor; it replaces the scope, rows and saved counters but leaves
     * busy, progress and total alone.
     */
    private void acceptCached(String steamId, int app, Cached cached) {
        owner = steamId;
        baseAppId = app;
        rows.clear();
        for (var entry : cached.rows()) rows.put(entry.appId, entry);
        message = cached.message();
        catalogPending = cached.pending();
        checkedGames = cached.done();
        libraryGames = cached.total();
        checkedAt = cached.checked();
    }

    /**
     * Caller must hold the monitor; the row list is copied, so later changes to rows do not show
     * in the snapshot.
     */
    private ViewSnapshot snapshotLocked() {
        return new ViewSnapshot(
                List.copyOf(rows.values()),
                busy,
                catalogPending,
                message,
                progress,
                total,
                checkedGames,
                libraryGames,
                checkedAt
        );
    }

    private ScopedSnapshot scopedSnapshotLocked() {
        return new ScopedSnapshot(owner, baseAppId, snapshotLocked());
    }

    /**
     * Checks in two stages: cheap checks (view token, boundary generation, snapshot tokens
     * belonging to steamId) fail with "dlc_view_retired"; then the session store must still hold
     * this snapshot with a usable session, else "dlc_account_changed". The boundary and view are
     * re-checked last because the session reads happen between.
     */
    private void checkView(
            String steamId,
            SteamSessionStore.Snapshot expected,
            long boundaryGeneration,
            long viewGeneration
    ) throws Exception {
        if (!currentView(viewGeneration)
                || !SessionBoundary.current(boundaryGeneration)
                || expected == null
                || expected.tokens == null
                || !steamId.equals(SteamAccountUtil.steamId(expected.tokens))) {
            throw new IOException("dlc_view_retired");
        }
        if (!new SteamSessionStore(context).isCurrent(expected)
                || !SessionAuthPolicy.canUseSavedSession(
                expected.tokens.isUsable(),
                new SessionStateStore(context).state()
        )
                || !SessionBoundary.current(boundaryGeneration)
                || !currentView(viewGeneration)) {
            throw new IOException("dlc_account_changed");
        }
    }

    /**
     * Returns the bound scope's snapshot or throws IOException with "dlc_view_retired",
     * "dlc_view_busy" or "dlc_view_changed". It validates, loads the cache without locks, then
     * validates again under SessionBoundary.EFFECTS and the monitor before committing.
     */
    public com.talnotia.skazkanexus.dlc.FreeDlcController.ScopedSnapshot bindForView(
            String steamId,
            int baseAppId,
            SteamSessionStore.Snapshot expected,
            long boundaryGeneration,
            long viewGeneration
    ) throws Exception {
        var app = Math.max(0, baseAppId);
        checkView(steamId, expected, boundaryGeneration, viewGeneration);
        boolean busyAtAdmission;
        long generationAtAdmission;
        AccountMutationRequest request = null;
        boolean cancelPending = false;
        synchronized (this) {
            if (!currentView(viewGeneration) || !SessionBoundary.current(boundaryGeneration)) {
                throw new IOException("dlc_view_retired");
            }
            // Already bound to this scope: the current data is returned with no reload.
            if (owner.equals(steamId) && this.baseAppId == app) {
                return scopedSnapshotLocked();
            }
            busyAtAdmission = busy;
            // Captured so a commit can notice an operation that started and even finished while
            // the cache was loading, which busy alone would miss.
            generationAtAdmission = operationGeneration;
            if (busyAtAdmission) {
                cancelPending = !cancelled;
                cancelled = true;
                request = activeRequest;
            }
        }
        // A running operation is cancelled, but the caller still gets "dlc_view_busy" and nothing
        // is bound.
        if (busyAtAdmission) {
            if (request != null) request.cancelPending();
            if (cancelPending) notifyUi();
            throw new IOException("dlc_view_busy");
        }
        var cached = loadCached(steamId, app);
        // Locks are taken as SessionBoundary.EFFECTS first, then this monitor; the view is
        // revalidated under both before any state changes.
        synchronized (SessionBoundary.EFFECTS) {
            checkView(steamId, expected, boundaryGeneration, viewGeneration);
            synchronized (this) {
                if (!currentView(viewGeneration) || !SessionBoundary.current(boundaryGeneration)) {
                    throw new IOException("dlc_view_retired");
                }
                // Another bind may have bound the same scope meanwhile; its data is returned
                // instead of the older cache.
                if (owner.equals(steamId) && this.baseAppId == app) {
                    return scopedSnapshotLocked();
                }
                if (busy || operationGeneration != generationAtAdmission) {
                    throw new IOException("dlc_view_changed");
                }
                // Bumped so a plain bind that began loading earlier finds its generation stale and
                // discards its result.
                bindGeneration++;
                acceptCached(steamId, app, cached);
                return scopedSnapshotLocked();
            }
        }
    }

    /**
     * Static read path: cached catalog rows come first, then receipts replace rows by app id. A
     * replaced app keeps its position, since LinkedHashMap.put keeps an existing key's order; e.g.
     * cached app 10 "available" plus an "added" receipt for 10 gives one row 10 "added" in the
     * same place.
     */
    public static List<Entry> cachedProjection(
            Context context,
            String steamId,
            int baseAppId
    ) throws IOException {
        // Any id that is not exactly 17 digits yields no rows and no storage reads.
        if (steamId == null || !steamId.matches("\\d{17}")) return List.of();
        var key = baseAppId > 0 ? steamId + ":base:" + baseAppId : steamId;
        var merged = new LinkedHashMap<Integer, Entry>();
        for (var entry : cachedEntries(context.getApplicationContext(), key)) {
            merged.put(entry.appId, entry);
        }
        for (var receipt : new FreeDlcReceiptStore(context).load(steamId)) {
            // Base 0 takes receipts for every base; otherwise only that base's receipts are
            // merged.
            if (baseAppId != 0 && receipt.baseAppId() != baseAppId) continue;
            merged.put(receipt.appId(), receipt.entry());
        }
        return List.copyOf(merged.values());
    }

    /**
     * Base app ids that have at least one selectable row in the all-bases projection, after
     * receipts are merged; a receipt read failure gives an empty set.
     */
    public static Set<Integer> cachedSelectableBaseIds(Context context, String steamId) {
        var result = new HashSet<Integer>();
        try {
            for (var entry : cachedProjection(context, steamId, 0)) {
                if (entry.selectable()) result.add(entry.baseAppId);
            }
        } catch (IOException ignored) {
            return Set.of();
        }
        return Set.copyOf(result);
    }

    public synchronized ViewSnapshot snapshot() {
        return snapshotLocked();
    }

    public synchronized boolean matchesScope(String steamId, int baseAppId) {
        return owner.equals(steamId) && this.baseAppId == Math.max(0, baseAppId);
    }

    /**
     * Parses the stored JSON array for one key; any error, such as a missing "id", "base" or
     * "name", drops the whole list rather than keeping the rows read so far. When an id repeats,
     * the later object wins.
     */
    private static List<Entry> cachedEntries(Context context, String key) {
        var merged = new LinkedHashMap<Integer, Entry>();
        try {
            var raw = context.getSharedPreferences("free-dlc-v1", 0)
                    .getString(key, "[]");
            var array = new JSONArray(raw);
            for (var i = 0; i < array.length(); i++) {
                var object = array.getJSONObject(i);
                // A missing state counts as "available".
                var state = object.optString("state", "available");
                // Rows saved mid-operation come back as unconfirmed or selectable again.
                if (state.equals("adding")) state = "unconfirmed";
                else if (state.equals("queued")) state = "available";
                var entry = new Entry(
                        object.getInt("id"),
                        object.getInt("base"),
                        object.getString("name"),
                        object.optString("baseName", ""),
                        state,
                        object.optInt("package", 0),
                        object.optString("reason", "")
                );
                merged.put(entry.appId, entry);
            }
        } catch (Exception ignored) {
            merged.clear();
        }
        return List.copyOf(merged.values());
    }

    /**
     * Counts selectable rows under the all-bases key only; any app with a receipt is left out
     * whatever the receipt's state, and a receipt read failure gives 0.
     */
    public static int cachedSelectableCount(Context context, String steamId) {
        if (steamId == null || !steamId.matches("\\d{17}")) return 0;
        var terminal = new HashSet<Integer>();
        try {
            for (var receipt : new FreeDlcReceiptStore(context).load(steamId)) {
                terminal.add(receipt.appId());
            }
        } catch (IOException ignored) {
            return 0;
        }
        var count = 0;
        for (var entry : cachedEntries(context.getApplicationContext(), steamId)) {
            if (entry.selectable() && !terminal.contains(entry.appId)) count++;
        }
        return count;
    }

    public synchronized List<Entry> entries() { return List.copyOf(rows.values()); }

    /**
     * Sets cancelled even when idle; the flag stays set until the next scan, recheck or
     * addSelected admission resets it.
     */
    public void cancel() {
        cancelled = true;
        var request = activeRequest;
        if (request != null) request.cancelPending();
        notifyUi();
    }

    /**
     * Cancels only when the running operation was admitted with this exact snapshot object, so a
     * caller cannot cancel an operation that another session started.
     */
    public void cancel(SteamSessionStore.Snapshot expected) {
        AccountMutationRequest request;
        synchronized (this) {
            if (!busy || operationExpected != expected) return;
            cancelled = true;
            request = activeRequest;
        }
        if (request != null) request.cancelPending();
        notifyUi();
    }

    /**
     * Clears the snapshot only when both generation and snapshot still belong to the finishing
     * operation, so an older operation finishing late cannot clear a newer one's snapshot.
     */
    private synchronized void releaseExpected(
            long generation,
            SteamSessionStore.Snapshot expected
    ) {
        if (operationGeneration == generation && operationExpected == expected) {
            operationExpected = null;
        }
    }

    /**
     * Every caller holds the monitor, so the values captured here are the ones the caller just
     * admitted; on rejection, busy and the snapshot are rolled back and the UI shows "failed".
     */
    private void execute(Runnable work) {
        var generationAtAdmission = operationGeneration;
        var expectedAtAdmission = operationExpected;
        try {
            WORK.execute(work);
        } catch (RejectedExecutionException ignored) {
            busy = false;
            releaseExpected(generationAtAdmission, expectedAtAdmission);
            message = "failed";
            notifyUi();
        }
    }

    /**
     * The field is cleared before finish, so a concurrent cancel does not reach a request that is
     * already finishing.
     */
    private void finishRequest() {
        var request = activeRequest;
        activeRequest = null;
        if (request != null) request.finish();
    }

    /**
     * Rows and key are copied under the monitor and written outside it; commit is synchronous, and
     * a false result or a JSON error becomes an IOException. The key is the scope at call time,
     * which stays fixed while busy because binds refuse to switch then.
     */
    private void persist() throws IOException {
        List<Entry> snapshot;
        String key;
        synchronized (this) {
            snapshot = List.copyOf(rows.values());
            key = scopeKey();
        }
        try {
            var array = new JSONArray();
            for (var entry : snapshot) {
                array.put(new JSONObject()
                        .put("id", entry.appId)
                        .put("base", entry.baseAppId)
                        .put("package", entry.packageId)
                        .put("name", entry.name)
                        .put("baseName", entry.baseName)
                        .put("state", entry.state)
                        .put("reason", entry.reason));
            }
            var saved = context.getSharedPreferences("free-dlc-v1", 0)
                    .edit()
                    .putString(key, array.toString())
                    .commit();
            if (!saved) throw new IOException("dlc_queue_save_failed");
        } catch (JSONException e) {
            throw new IOException("dlc_queue_invalid", e);
        }
    }

    /**
     * Replaces or adds the row with a copy in the new state, writes all rows to disk, then
     * notifies; a persist failure throws before the UI is notified.
     */
    private void state(Entry entry, String value) throws IOException {
        synchronized (this) { rows.put(entry.appId, entry.withState(value)); }
        persist();
        notifyUi();
    }

    /**
     * False on any exception, on missing tokens, on a session the policy rejects, or on tokens for
     * a different steam id.
     */
    private boolean sameAccount(String expected) {
        try {
            var tokens = new SteamSessionStore(context).load();
            if (tokens != null
                    && SessionAuthPolicy.canUseSavedSession(
                    tokens.isUsable(),
                    new SessionStateStore(context).state()
            )
                    && expected.equals(SteamAccountUtil.steamId(tokens))) return true;
        } catch (Exception ignored) {}
        return false;
    }
    /**
     * Ends any earlier request and installs a new one for this snapshot and deadline before
     * checking, so cancel can reach it at once. It throws "dlc_sign_in" when the saved session no
     * longer belongs to expected, cancels straight away if already cancelled, and throws
     * "dlc_account_changed" when the request's owner differs.
     */
    private SteamStoreSessionClient client(
            String expected,
            SteamSessionStore.Snapshot snapshot,
            long deadline
    ) throws Exception {
        finishRequest();
        new SteamSessionStore(context);
        var request = AccountMutationRequest.forAdmission(context, snapshot, deadline);
        activeRequest = request;
        if (!sameAccount(expected)) throw new IOException("dlc_sign_in");
        if (cancelled) request.cancelPending();
        if (!expected.equals(request.owner)) throw new IOException("dlc_account_changed");
        return request.client();
    }
    /**
     * Uses the bound base, so these short forms always target the current scope; a different base
     * passed to the longer forms makes scan return without doing anything.
     */
    public synchronized void scan(String archiveCountry) {
        scan(archiveCountry, baseAppId);
    }

    public synchronized void scan(String archiveCountry, int baseAppId) {
        scan(archiveCountry, baseAppId, null);
    }

    /**
     * The deadline is taken while holding the monitor, just before admission.
     */
    public void scan(
            String archiveCountry,
            int baseAppId,
            SteamSessionStore.Snapshot expectedSnapshot
    ) {
        synchronized (this) {
            scan(
                    archiveCountry,
                    baseAppId,
                    expectedSnapshot,
                    AccountMutationRequest.admissionDeadline()
            );
        }
    }

    public synchronized void scan(
            String archiveCountry,
            int baseAppId,
            SteamSessionStore.Snapshot expectedSnapshot,
            long deadline
    ) {
        // Refused while busy, unbound, or when the base differs from the bound scope.
        if (busy || owner.isBlank() || baseAppId != this.baseAppId) return;
        SteamSessionStore.Snapshot expected;
        try {
            expected = expectedSnapshot != null
                    ? expectedSnapshot
                    : new SteamSessionStore(context).snapshot();
        } catch (Exception ignored) {
            message = "failed";
            notifyUi();
            return;
        }
        // The worker uses these captured values rather than the live fields.
        var ownerAtAdmission = owner;
        var baseAtAdmission = this.baseAppId;
        var keyAtAdmission = scopeKey();
        var generation = ++operationGeneration;
        operationExpected = expected;
        busy = true;
        cancelled = false;
        message = "scanning";
        progress = 0;
        total = 0;
        notifyUi();
        execute(() -> {
            try {
                // Ownership is fetched through a request tied to the admitted snapshot; reconcile
                // updates the stored receipts against it and returns them for merging at the end.
                var ownership = client(ownerAtAdmission, expected, deadline)
                        .ownership();
                var ownedApps = ownership.apps();
                var saved = receipts.reconcile(ownerAtAdmission, ownership);
                var purchasedBases = FreeDlcClaim.scanBaseApps(
                        ownedApps,
                        baseAtAdmission
                );
                // total is the number of base apps to scan; progress later counts how many of them
                // are done.
                total = purchasedBases.size();
                var freshRows = new LinkedHashMap<Integer, Entry>();
                var pendingCatalog = false;
                var client = new NexusStoreClient(context);
                // Registers the catalog client's cancel with the active request.
                activeRequest.watch(client::cancel);
                // The catalog is queried in batches of 100 base apps, each paged up to 100 times.
                for (var baseOffset = 0; baseOffset < purchasedBases.size(); baseOffset += 100) {
                    // Checked before each batch, so a cancel or account switch stops at the next
                    // batch boundary at the latest.
                    if (cancelled || !sameAccount(ownerAtAdmission)) throw new IOException("dlc_cancelled");
                    activeRequest.checkReadContext();
                    // Results are tied to archiveCountry; if the resolved region changes during
                    // the scan, it fails instead of mixing regions.
                    if (!archiveCountry.equals(SteamRegionPreferences.resolvedCountry(context))) {
                        throw new IOException("dlc_country_changed");
                    }
                    var query = new NexusStoreClient.Query();
                    query.country = archiveCountry;
                    // With 250 bases the batches are 0–99, 100–199 and 200–249, and progress steps
                    // through 100, 200 and 250.
                    query.freeDlcBaseAppIds = List.copyOf(purchasedBases.subList(
                            baseOffset,
                            Math.min(baseOffset + 100, purchasedBases.size())
                    ));
                    query.type = "dlc";
                    query.priceMode = "free";
                    query.release = "released";
                    query.limit = 100;
                    query.sort = "name";
                    // A new Query per batch starts at the default offset; each page moves to
                    // nextOffset. A next offset that does not advance, or a 100th page that still
                    // has more, fails with "dlc_catalog_incomplete" instead of looping or
                    // truncating.
                    for (var page = 0; page < 100; page++) {
                        if (cancelled) throw new IOException("dlc_cancelled");
                        activeRequest.checkReadContext();
                        if (!archiveCountry.equals(SteamRegionPreferences.resolvedCountry(context))) {
                            throw new IOException("dlc_country_changed");
                        }
                        var item = client.search(query);
                        // Only catalog version 1 is accepted; any other version aborts with
                        // "dlc_catalog_update_required".
                        if (item.freeDlcCatalogVersion != 1) {
                            throw new IOException("dlc_catalog_update_required");
                        }
                        // ORed over every page and batch: a single pending report marks the whole
                        // scan incomplete.
                        pendingCatalog |= item.freeDlcPending > 0;
                        for (var product : item.items) {
                            var base = product.metadata.optInt("baseAppId", 0);
                            // Drops non-DLC items, unreleased ones, and items whose base is not in
                            // this batch.
                            if (!"dlc".equals(product.type) || product.comingSoon) continue;
                            if (!query.freeDlcBaseAppIds.contains(base)) continue;
                            var entry = new Entry(
                                    product.appId,
                                    base,
                                    product.name,
                                    product.metadata.optString("baseGameName", ""),
                                    ownedApps.contains(product.appId) ? "owned" : "available"
                            );
                            // An owned DLC is recorded as an "owned" receipt with package 0,
                            // confirmed by "app", and the row takes the receipt's entry.
                            if (ownedApps.contains(product.appId)) {
                                entry = receipts.save(
                                        ownerAtAdmission,
                                        entry,
                                        0,
                                        "owned",
                                        "app"
                                ).entry();
                            }
                            freshRows.put(product.appId, entry);
                        }
                        if (!item.hasMore) break;
                        if (page == 99 || item.nextOffset <= query.offset) {
                            throw new IOException("dlc_catalog_incomplete");
                        }
                        query.offset = item.nextOffset;
                    }
                    progress = Math.min(baseOffset + 100, purchasedBases.size());
                    notifyUi();
                }
                // The same checks run once more before anything is committed, so a scan cancelled
                // after its last batch leaves the rows unchanged.
                if (cancelled || !sameAccount(ownerAtAdmission)) throw new IOException("dlc_cancelled");
                activeRequest.checkReadContext();
                if (!archiveCountry.equals(SteamRegionPreferences.resolvedCountry(context))) throw new IOException("dlc_country_changed");
                synchronized (this) {
                    // With a pending catalog, earlier rows missing from this result are kept
                    // unless the app is now owned, so an incomplete catalog does not drop known
                    // offers.
                    if (pendingCatalog) {
                        for (var retained : rows.values()) {
                            if (!ownedApps.contains(retained.appId)) {
                                freshRows.putIfAbsent(retained.appId, retained);
                            }
                        }
                    }
                    // Receipts go last so they override catalog rows; a base-scoped scan merges
                    // only receipts for that base.
                    for (var receipt : saved) {
                        if (baseAtAdmission != 0 && receipt.baseAppId() != baseAtAdmission) continue;
                        freshRows.put(receipt.appId(), receipt.entry());
                    }
                    rows.clear();
                    rows.putAll(freshRows);
                    catalogPending = pendingCatalog;
                    checkedAt = System.currentTimeMillis();
                    // checkedGames is the number of bases covered, which equals total after a full
                    // run.
                    checkedGames = progress;
                    libraryGames = total;
                    message = pendingCatalog ? "incomplete" : "ready";
                }
                // Rows go through persist, whose commit is synchronous; counters go under the
                // admission key through apply, which is asynchronous. If persist throws, counters
                // are not written and the catch sets the message.
                persist();
                context.getSharedPreferences("free-dlc-v1", 0)
                        .edit()
                        .putLong(keyAtAdmission + ":checked", checkedAt)
                        .putInt(keyAtAdmission + ":done", checkedGames)
                        .putInt(keyAtAdmission + ":total", libraryGames)
                        .putBoolean(keyAtAdmission + ":pending", pendingCatalog)
                        .apply();
            } catch (Exception exception) {
                // A cancel takes precedence over the exception's own message; unknown failures
                // become "failed".
                message = cancelled ? "cancelled"
                        : "dlc_base_not_owned".equals(exception.getMessage()) ? "base_not_owned"
                        : "dlc_catalog_incomplete".equals(exception.getMessage()) ? "incomplete"
                        : "dlc_catalog_update_required".equals(exception.getMessage()) ? "catalog_update"
                        : "failed";
            } finally {
                // The order matters: the request ends before busy is cleared, so a new operation
                // never finds the old request still active, and the UI hears about it last.
                finishRequest();
                busy = false;
                releaseExpected(generation, expected);
                notifyUi();
            }
        });
    }

    /**
     * Reasons that are final for one DLC: such failures are stored as "unavailable" receipts
     * instead of aborting the whole operation.
     */
    private static boolean unavailableReason(String reason) {
        return reason != null && (reason.startsWith("dlc_not_free")
                || reason.startsWith("dlc_data_")
                || reason.startsWith("dlc_base_")
                || reason.startsWith("dlc_package_")
                || reason.equals("dlc_free_license_unavailable"));
    }

    /**
     * Revalidates only receipts that are "unavailable" after reconcile. A fresh ownership proof
     * turns one into "added"; otherwise it stays unavailable with "dlc_offer_revalidated" or its
     * known failure reason, and any other IOException aborts the whole recheck as "failed".
     */
    public void recheck(SteamSessionStore.Snapshot expected) {
        synchronized (this) {
            if (busy || owner.isBlank() || expected == null) return;
            var deadline = AccountMutationRequest.admissionDeadline();
            var ownerAtAdmission = owner;
            operationGeneration++;
            var generation = operationGeneration;
            operationExpected = expected;
            busy = true;
            cancelled = false;
            message = "checking";
            notifyUi();
            execute(() -> {
                try {
                    var client = client(ownerAtAdmission, expected, deadline);
                    var ownership = client.ownership();
                    for (var receipt : receipts.reconcile(ownerAtAdmission, ownership)) {
                        if (receipt.state().equals("unavailable")) {
                            try {
                                // "dlc_base_not_owned" and "dlc_base_changed" both match the
                                // "dlc_base_" prefix, so they are saved as the receipt's reason
                                // rather than aborting.
                                if (!ownership.apps().contains(receipt.baseAppId())) {
                                    throw new IOException("dlc_base_not_owned");
                                }
                                var offer = FreeDlcOffer.parse(client.appDetails(receipt.appId()), receipt.appId());
                                if (offer.baseAppId != receipt.baseAppId()) throw new IOException("dlc_base_changed");
                                offer.verifyPackage(client.packageDetails(offer.packageId), ownership.apps());
                                // Only a fresh ownership proof turns the receipt into "added".
                                var owned = ownership.owns(receipt.appId(), offer.packageId);
                                receipts.save(
                                        ownerAtAdmission,
                                        receipt.entry(),
                                        offer.packageId,
                                        owned ? "added" : "unavailable",
                                        owned ? ownership.proof(
                                                receipt.appId(),
                                                offer.packageId
                                        ) : "",
                                        owned ? "" : "dlc_offer_revalidated"
                                );
                            } catch (IOException exception) {
                                if (!unavailableReason(exception.getMessage())) throw exception;
                                // Known offer failures are kept as the unavailable reason.
                                receipts.save(
                                        ownerAtAdmission,
                                        receipt.entry(),
                                        receipt.packageId(),
                                        "unavailable",
                                        "",
                                        exception.getMessage()
                                );
                            }
                        }
                    }
                    // All receipts are reloaded after the saves; rows are only added or replaced
                    // here, never removed, and the filter uses the bound base, which cannot change
                    // while busy.
                    var saved = receipts.load(ownerAtAdmission);
                    synchronized (this) {
                        for (var receipt : saved) {
                            if (baseAppId == 0 || baseAppId == receipt.baseAppId()) {
                                rows.put(receipt.appId(), receipt.entry());
                            }
                        }
                    }
                    persist();
                    // Set only after persist succeeds; a persist failure reaches the catch and
                    // shows "failed".
                    message = "done";
                } catch (Exception ignored) {
                    message = cancelled ? "cancelled" : "failed";
                } finally {
                    finishRequest();
                    busy = false;
                    releaseExpected(generation, expected);
                    notifyUi();
                }
            });
        }
    }

    public synchronized void addSelected(Set<Integer> ids) {
        addSelected(ids, false, null);
    }

    public synchronized void addSelected(
            Set<Integer> ids,
            SteamSessionStore.Snapshot expectedSnapshot
    ) {
        addSelected(ids, false, expectedSnapshot);
    }

    /**
     * Retry also admits a row in "unconfirmed" or "unavailable"; any other state, such as "owned"
     * or "added", selects nothing and returns without change.
     */
    public synchronized void retry(int appId, SteamSessionStore.Snapshot expected) {
        addSelected(Set.of(appId), true, expected);
    }

    /**
     * Called only from the synchronized wrappers, so the monitor is held throughout admission.
     */
    private void addSelected(
            Set<Integer> ids,
            boolean includeTerminalState,
            SteamSessionStore.Snapshot expectedSnapshot
    ) {
        if (busy || owner.isBlank()) return;
        var deadline = AccountMutationRequest.admissionDeadline();
        var selected = new ArrayList<Entry>();
        // Ids with no row are ignored; since && binds tighter than ||, a row qualifies when it is
        // available, or when terminal states are included and it is unconfirmed or unavailable.
        for (var entry : rows.values()) {
            if (ids.contains(entry.appId) && (entry.selectable() || includeTerminalState
                    && (entry.state.equals("unconfirmed") || entry.state.equals("unavailable")))) selected.add(entry);
        }
        if (selected.isEmpty()) return;
        SteamSessionStore.Snapshot expected;
        try {
            expected = expectedSnapshot != null
                    ? expectedSnapshot
                    : new SteamSessionStore(context).snapshot();
        } catch (Exception ignored) {
            message = "failed";
            notifyUi();
            return;
        }
        var ownerAtAdmission = owner;
        var generation = ++operationGeneration;
        operationExpected = expected;
        busy = true;
        cancelled = false;
        message = "adding";
        progress = 0;
        total = selected.size();
        notifyUi();
        execute(() -> {
            try {
                // All rows go to "queued" first so the whole batch shows; when read back from
                // disk, "queued" becomes "available" again.
                for (var entry : selected) state(entry, "queued");
                for (var entry : selected) {
                    // Stops before the next entry on cancel or account change; rows not reached
                    // stay queued until the finally block restores them.
                    if (cancelled || !sameAccount(ownerAtAdmission)) throw new IOException("dlc_cancelled");
                    // Persisted as "adding", which reads back as "unconfirmed" if the process dies
                    // before the claim ends.
                    state(entry, "adding");
                    try {
                        // A fresh request per entry; client ends the previous one first.
                        var client = client(ownerAtAdmission, expected, deadline);
                        // Package id from an earlier receipt for the same app and base, or 0 when
                        // there is none.
                        var saved = receipts.load(ownerAtAdmission).stream().filter(receipt -> receipt.appId() == entry.appId && receipt.baseAppId() == entry.baseAppId).mapToInt(FreeDlcReceiptStore.Receipt::packageId).findFirst().orElse(0);
                        var outcome = FreeDlcClaim.claimWithReceipt(
                                client,
                                entry.appId,
                                entry.baseAppId,
                                saved,
                                () -> !cancelled && sameAccount(ownerAtAdmission),
                                offer -> {
                                    // The offer callback stores an "unconfirmed" receipt with the
                                    // offer's package id and shows it, so an interrupted claim
                                    // still leaves a receipt.
                                    var intent = receipts.save(
                                            ownerAtAdmission,
                                            entry,
                                            offer.packageId,
                                            "unconfirmed",
                                            ""
                                    );
                                    state(intent.entry(), intent.state());
                                }
                        );
                        // Exhaustive over the three outcomes: ADDED → "added", ALREADY_OWNED →
                        // "owned", UNCONFIRMED → "unconfirmed".
                        var state = switch (outcome.result()) {
                            case ADDED -> "added";
                            case ALREADY_OWNED -> "owned";
                            case UNCONFIRMED -> "unconfirmed";
                        };
                        var terminal = receipts.save(
                                ownerAtAdmission,
                                entry,
                                outcome.packageId(),
                                state,
                                outcome.confirmedBy()
                        );
                        state(terminal.entry(), terminal.state());
                        progress++;
                        notifyUi();
                    } catch (IOException exception) {
                        // On failure an existing receipt for the app (any base) wins; else a known
                        // reason creates an "unavailable" receipt; else the row goes back to
                        // "available". A known reason lets the batch continue; any other is
                        // rethrown and ends the batch as "failed".
                        var reason = exception.getMessage() == null
                                ? "" : exception.getMessage();
                        var terminal = unavailableReason(reason);
                        var saved = receipts.load(ownerAtAdmission).stream()
                                .filter(receipt -> receipt.appId() == entry.appId)
                                .findFirst();
                        if (saved.isPresent()) {
                            state(saved.get().entry(), saved.get().state());
                        } else if (terminal) {
                            var unavailable = receipts.save(
                                    ownerAtAdmission,
                                    entry,
                                    0,
                                    "unavailable",
                                    "",
                                    reason
                            );
                            state(unavailable.entry(), unavailable.state());
                        } else {
                            // Without a receipt the row becomes selectable again.
                            state(entry, "available");
                        }
                        if (!terminal) throw exception;
                        progress++;
                        notifyUi();
                    } finally {
                        // Ends this entry's request on every path before the pause.
                        finishRequest();
                    }
                    // Waits up to 3 seconds (30 × 100 ms) between entries, also after the last
                    // one; a cancel cuts the wait short.
                    for (var tick = 0; tick < 30 && !cancelled; tick++) Thread.sleep(100);
                }
                message = cancelled ? "cancelled" : "done";
            } catch (Exception ignored) {
                message = cancelled ? "cancelled" : "failed";
            } finally {
                finishRequest();
                // Rows still "queued" are put back to the entry as it was selected, e.g. a retried
                // "unavailable" row returns to "unavailable" rather than staying queued.
                synchronized (this) {
                    for (var entry : selected) {
                        var current = rows.get(entry.appId);
                        if (current != null && current.state.equals("queued")) {
                            rows.put(entry.appId, entry);
                        }
                    }
                }
                // A persist failure overrides "done" or "cancelled" with "failed".
                try {
                    persist();
                } catch (IOException ignored) {
                    message = "failed";
                }
                busy = false;
                releaseExpected(generation, expected);
                notifyUi();
            }
        });
    }

    /**
     * Immutable row; a state change always produces a new instance through withState.
     */
    public static final class Entry {
        public final int appId;
        public final int baseAppId;
        public final int packageId;
        public final String name;
        public final String baseName;
        public final String state;
        public final String reason;

        public Entry(int appId, int baseAppId, String name, String baseName, String state) { this(appId, baseAppId, name, baseName, state, 0); }
        public Entry(int appId, int baseAppId, String name, String baseName, String state, int packageId) { this(appId, baseAppId, name, baseName, state, packageId, ""); }
        public Entry(int appId, int baseAppId, String name, String baseName, String state, int packageId, String reason) {
            this.appId = appId;
            this.baseAppId = baseAppId;
            this.packageId = packageId;
            this.name = name;
            this.baseName = baseName;
            this.state = state;
            this.reason = reason;
        }
        /**
         * Only "available" rows can be picked by addSelected without the terminal-state option.
         */
        public boolean selectable() { return state.equals("available"); }
        /**
         * Keeps the package id, but the reason survives only when the new state is "unavailable".
         */
        Entry withState(String value) {
            return new Entry(
                    appId,
                    baseAppId,
                    name,
                    baseName,
                    value,
                    packageId,
                    value.equals("unavailable") ? reason : ""
            );
        }
    }

    /**
     * Carries what loadCached read from disk until it is committed under the monitor.
     */
    private record Cached(List<Entry> rows, long checked, int done, int total, boolean pending, String message) {}

    /**
     * Immutable view state for the UI, built under the monitor so its fields match one another.
     */
    public record ViewSnapshot(
            List<Entry> entries,
            boolean busy,
            boolean catalogPending,
            String message,
            int progress,
            int total,
            int checkedGames,
            int libraryGames,
            long checkedAt
    ) {}

    /**
     * Pairs the data with the scope it belongs to, so a caller can confirm which account and base
     * it received.
     */
    public record ScopedSnapshot(
            String owner,
            int baseAppId,
            ViewSnapshot data
    ) {}
}
