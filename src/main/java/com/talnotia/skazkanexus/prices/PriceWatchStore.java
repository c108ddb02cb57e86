/*
 * Keeps a per-account price watchlist and a per-country price cache in one private
 * SharedPreferences file, and decides which price alerts fire. Watchlist edits hold both the
 * instance and the class monitor and check that the account id they were given is still the
 * current AccountContext id, and saveIds checks again before writing, so an edit captured for one
 * account cannot land after another becomes current. Price data lives under "p.<country>.<appId>."
 * keys: record stores a fresh observation, mergeHistory and mergeServerHistory fold in older rows,
 * and alignCurrency wipes a scope whenever its currency changes. Targets and alert state are keyed
 * by account, and the refresh cursor rotates through the watchlist in batches per owner and
 * region.
 */
package com.talnotia.skazkanexus.prices;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Instances keep no data of their own, so several instances over the same context see the same
 * state; exclusion across instances comes from the class monitor taken by the watchlist and cursor
 * methods.
 */
public final class PriceWatchStore {
    /**
     * Cursor keys are REFRESH_CURSOR + "." + owner + "." + region, so each account and country
     * rotates on its own; the stored value is an index into that owner's watched list.
     */
    private static final String REFRESH_CURSOR = "refresh_cursor";
    /**
     * Maximum rows kept per country and app; record and mergeHistory both drop the oldest rows
     * beyond it.
     */
    private static final int HISTORY_LIMIT = 360;
    /**
     * A single daemon worker with a 32-slot queue runs queued watch changes one at a time, in
     * submission order. When one command is running and 32 are waiting, AbortPolicy makes execute
     * throw RejectedExecutionException, which changeAsync turns into a false return without ever
     * invoking the callback.
     */
    private static final ThreadPoolExecutor COMMANDS = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32), runnable -> { var thread = new Thread(runnable, "nexus-watch-command"); thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());
    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Returns only whether the command was queued; the callback later receives the real result on
     * the worker thread. It gets false when the account id is blank or no longer current, or when
     * the store throws.
     */
    public static boolean changeAsync(Context rawContext, String accountId, int appId, boolean watch, Consumer<Boolean> callback) {
        Context context = rawContext.getApplicationContext();
        try {
            COMMANDS.execute(() -> {
            boolean changed = false;
            try {
                // The change applies only while the given account is still the store's owner.
                PriceWatchStore store = new PriceWatchStore(context);
                if (accountId == null || accountId.isBlank() || !accountId.equals(store.owner())) return;
                // List.of(appId) sends the single id through watchAll, which skips it when it is
                // not positive but still rewrites the list and returns true for a current owner.
                changed = watch ? store.watchAll(accountId, java.util.List.of(appId)) : store.unwatch(accountId, appId);
            } catch (Exception ignored) {
            } finally {
                // Runs on every path, including the early return and a caught exception, so each
                // queued command reports exactly once.
                if (callback != null) callback.accept(changed);
            }
            });
            return true;
        } catch (RejectedExecutionException exception) { return false; }
    }

    /**
     * In this variant the owner comes from the snapshot's tokens rather than from the caller. The
     * command is dropped unless the snapshot is still the current session and the captured
     * generation is still current.
     */
    public static boolean changeAsync(Context rawContext, SteamSessionStore.Snapshot snapshot, long captureGeneration, int appId, boolean watch, Consumer<Boolean> callback) {
        Context context = rawContext.getApplicationContext();
        try { COMMANDS.execute(() -> {
            boolean changed = false;
            try {
                // Hold the session effect lock across the session revalidation and the write, and
                // recheck the captured generation, so a change queued before a sign-out or account
                // replacement is never applied.
                synchronized (SessionBoundary.EFFECTS) {
                    if (snapshot == null || !SessionBoundary.current(captureGeneration)) return;
                    var sessions = new SteamSessionStore(context);
                    // A blank steam id means the tokens name no usable account, so nothing is
                    // written.
                    String steamId = SteamAccountUtil.steamId(snapshot.tokens);
                    if (steamId.isBlank() || !sessions.isCurrent(snapshot) || !SessionBoundary.current(captureGeneration)) return;
                    PriceWatchStore store = new PriceWatchStore(context);
                    // watchAll/unwatch compare the id against the store's current owner once more.
                    changed = watch ? store.watchAll(steamId, java.util.List.of(appId)) : store.unwatch(steamId, appId);
                }
            } catch (Exception ignored) {
            } finally { if (callback != null) callback.accept(changed); }
        }); return true; } catch (RejectedExecutionException exception) { return false; }
    }

    /**
     * Identity of one history row, including its time. mergeHistory uses it to skip rows already
     * cached; rows with equal prices at different times count as distinct.
     */
    private record HistoryKey(long at, int amount, int initial, int discount, String currency, String status) {
        HistoryKey(PriceSnapshot snapshot) {
            this(snapshot.observedAt, snapshot.finalPrice, snapshot.initial, snapshot.discountPercent, snapshot.currency, snapshot.status);
        }
    }

    /**
     * All instances share the "prices-v1" private preferences file.
     */
    public PriceWatchStore(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("prices-v1", Context.MODE_PRIVATE);
    }

    /**
     * The current account id. Every owner check compares against this fresh read, never a stored
     * copy.
     */
    private String owner() {
        return AccountContext.id(context);
    }

    /**
     * Example: owner "abc" gives "ids.owner.abc". Its value is the comma-separated id list that
     * saveIds writes.
     */
    private static String idsKey(String owner) {
        return "ids.owner." + owner;
    }

    /** Adds the given games to the owner's watchlist; false when the owner is not (or no longer) current. */
    public synchronized boolean watchAll(String owner, List<Integer> appIds) {
        // Keep the ownership check and its data edit under the same store and class monitors.
        synchronized (PriceWatchStore.class) {
            // A null, blank or no-longer-current owner is refused before any read, so a stale
            // caller never rewrites another account's list.
            if (owner == null || owner.isBlank() || !owner.equals(owner())) {
                return false;
            }
            // Copying the saved order and appending keeps existing ids in place and adds new ones
            // at the end, which is the order the refresh rotation walks.
            LinkedHashSet<Integer> ids = new LinkedHashSet<>(watched(owner));
            if (appIds != null) {
                for (Integer appId : appIds) {
                    if (appId != null && appId > 0) {
                        ids.add(appId);
                    }
                }
            }
            saveIds(owner, ids);
            // True means the owner was still current after the write was issued, not that the list
            // changed; adding ids that are already present also returns true.
            return owner.equals(owner());
        }
    }

    // Per-appId, per-account target price. The target is an amount in Steam's 100-cents-per-unit
    // convention, stored together with the currency it was set in, so the reached-check only fires
    // when the cached price is in that same currency. Keys are scoped by account and resolved country.
    private String targetKey(int appId) {
        // Example: account "abc", resolved country US and app 730 give "target.abc.p.US.730.". The
        // amount sits at that key, and the currency and unit marker sit under the same key plus
        // "currency" and "units".
        return "target." + AccountContext.id(context) + "." + prefix(appId);
    }
    /**
     * Returns the current account's target for the resolved country, or 0 when none is set.
     * Reading a target that was never set stores amount 0 with the marker, because 0 converts to
     * 0.
     */
    public int target(int appId) {
        // Targets written before the "steam100" unit marker are migrated on read.
        return targetAmount(targetKey(appId));
    }

    /** Currency stored with the target. */
    public String targetCurrency(int appId) { return prefs.getString(targetKey(appId) + "currency", ""); }
    /**
     * The caller must supply the amount already in steam100 units; no conversion happens on write.
     */
    public void target(int appId, int amount, String currency) {
        // Write the amount and the marker together in one apply so a crash can't strand an amount
        // with a stale or missing unit marker.
        String key = targetKey(appId);
        prefs.edit().putInt(key, amount).putString(key + "currency", currency).putString(key + "units", "steam100").apply();
    }

    private synchronized int targetAmount(String key) {
        int amount = prefs.getInt(key, 0);
        if ("steam100".equals(prefs.getString(key + "units", ""))) return amount;
        // Older targets lack the unit marker; convert them from the stored currency's minor units.
        int normalized = legacyTargetAmount(amount, prefs.getString(key + "currency", ""));
        // The converted value and the marker are written together, so later reads return the
        // stored amount without converting again.
        prefs.edit().putInt(key, normalized).putString(key + "units", "steam100").apply(); return normalized;
    }

    /**
     * Converts minor units to the two-decimal steam100 convention by scaling by 10^(2 - fraction
     * digits). Examples: 1999 in a two-digit currency stays 1999, and 500 in a zero-digit currency
     * becomes 50000. 1234 in a three-digit currency becomes 123.4, which intValueExact rejects, so
     * the result is 0. An unrecognised code, a negative digit count or an int overflow also yields
     * 0.
     */
    private static int legacyTargetAmount(int amount, String configiedCurrency) {
        try { int digits = Currency.getInstance(configiedCurrency).getDefaultFractionDigits();
            if (digits < 0 || digits > 3) throw new IllegalArgumentException("currency");
            return BigDecimal.valueOf(amount).scaleByPowerOfTen(2 - digits).intValueExact();
        } catch (RuntimeException exception) { return 0; }
    }

    /**
     * How many watched games have a current price at or below their target. Targets without the
     * unit marker are migrated first.
     */
    public synchronized int targetReachedCount(String accountId) {
        if (accountId == null || accountId.isBlank()) return 0;
        // Another account has become current since the caller captured this id.
        if (!accountId.equals(owner())) return 0;
        List<Integer> watched = watched();
        // The country is read once, so every key migrated in this pass uses the same scope.
        // prefix(String, int) throws IllegalArgumentException when it is not two capital letters.
        String prefix = SteamRegionPreferences.resolvedCountry(context);
        SharedPreferences.Editor migration = null;
        for (int appId : watched) {
            // Migrate all unmarked targets in one edit before comparing them.
            String key = "target." + accountId + "." + prefix(prefix, appId);
            if ("steam100".equals(prefs.getString(key + "units", ""))) continue;
            // The editor is created lazily, so a pass where every target already has the marker
            // writes nothing.
            if (migration == null) migration = prefs.edit();
            migration.putInt(key, legacyTargetAmount(prefs.getInt(key, 0), prefs.getString(key + "currency", "")))
                    .putString(key + "units", "steam100");
        }
        if (migration != null) migration.apply();
        int reached = 0;
        for (int appId : watched) {
            // apply updates the in-memory values at once, so the targetAmount read inside
            // targetReached finds the marker and returns the migrated amount without another
            // write.
            if (targetReached(appId, accountId)) reached++;
        }
        return reached;
    }
    /**
     * Uses the target of whichever account is current at the time of the call.
     */
    public boolean targetReached(int appId) { return targetReached(appId, AccountContext.id(context)); }
    /**
     * A target is reached when a cached current price exists, the target is positive, the price is
     * non-negative and not above the target, and the cached currency matches the target's.
     * Example: a target of 1500 set in USD with 1499 USD cached gives true; 1499 cached in EUR
     * gives false.
     */
    public boolean targetReached(int appId, String ownerId) {
        // Targets are per account: without an owner there is no target to reach.
        if (ownerId == null || ownerId.isBlank()) return false;
        // The key combines the given owner with the country resolved now, so a target set while
        // another country was resolved is not consulted.
        PriceSnapshot current = current(appId); String key = "target." + ownerId + "." + prefix(appId);
        int target = targetAmount(key);
        return current != null && target > 0 && current.finalPrice >= 0 && current.finalPrice <= target
                && current.currency.equals(prefs.getString(key + "currency", ""));
    }

    public synchronized void watch(int appId) {
        // Same monitor order as watchAll, so the owner read and the write happen as one step.
        synchronized (PriceWatchStore.class) {
            String owner = owner();
            // A non-positive id or no current account makes this a no-op.
            if (appId <= 0 || owner.isBlank()) return;
            LinkedHashSet<Integer> ids = new LinkedHashSet<>(watched(owner));
            ids.add(appId);
            saveIds(owner, ids);
        }
    }
    public synchronized void watch(int appId, String name) {
        // The display name is stored once per app and shared by all accounts and countries. It is
        // written even when the watch step stored nothing.
        watch(appId); String trimmed = name == null ? "" : name.trim();
        if (!trimmed.isBlank()) prefs.edit().putString("name." + appId, trimmed).apply();
    }

    /** Adds several games to the current owner's watchlist in one write. */
    public synchronized void watchAll(List<Integer> appIds) {
        // Read the current owner and edit its data atomically against an account change.
        synchronized (PriceWatchStore.class) {
            String owner = owner();
            if (owner.isBlank()) return;
            LinkedHashSet<Integer> ids = new LinkedHashSet<>(watched(owner));
            // Null entries and non-positive ids are skipped, and duplicates collapse in the set.
            if (appIds != null) for (Integer appId : appIds) if (appId != null && appId > 0) ids.add(appId);
            saveIds(owner, ids);
        }
    }

    /** Removes the game from the current owner's watchlist. */
    public synchronized void unwatch(int appId) { unwatch(owner(), appId); }

    /**
     * Returns false for a refused owner. Otherwise it returns true as long as ownership held
     * through the write, even when the id was not in the list.
     */
    public synchronized boolean unwatch(String owner, int appId) {
        // Same stale-writer boundary as watchAll; the owner check and the write must be one
        // ordered operation so a former owner's edit cannot land after an account change.
        synchronized (PriceWatchStore.class) {
            if (owner == null || owner.isBlank() || !owner.equals(owner())) {
                return false;
            }
            LinkedHashSet<Integer> ids = new LinkedHashSet<>(watched(owner));
            // Removing an absent id leaves the list unchanged, but the list is still rewritten.
            ids.remove(appId);
            saveIds(owner, ids);
            return owner.equals(owner());
        }
    }
    /**
     * Returns an immutable copy of the current owner's list, so later edits do not change it.
     */
    public synchronized List<Integer> watched() {
        synchronized (PriceWatchStore.class) {
            return watched(owner());
        }
    }
    private List<Integer> watched(String owner) {
        // Missing means no observation, never a right to observe every app.
        if (owner.isBlank()) return Collections.emptyList();
        // The stored form is, for example, "730,570"; the order is preserved.
        String serialized = prefs.getString(idsKey(owner), ""); if (serialized == null || serialized.isBlank()) return Collections.emptyList();
        var ids = new LinkedHashSet<Integer>();
        for (String part : serialized.split(",")) {
            // Tokens that are not integers or not positive are skipped, and a repeated id keeps
            // its first position, so a damaged entry loses only that token.
            try { int id = Integer.parseInt(part.trim()); if (id > 0) ids.add(id); } catch (NumberFormatException ignored) {}
        }
            return List.copyOf(ids);
    }

    /** Next batch of watched ids from the rotation cursor, without advancing it. */
    public synchronized List<Integer> refreshBatch(int maximum) {
        synchronized (PriceWatchStore.class) {
            String owner = owner(); String region = SteamRegionPreferences.resolvedCountry(context);
            List<Integer> ids = watched(owner); if (ids.isEmpty() || maximum <= 0) return Collections.emptyList();
            // Example: watched [10,20,30,40,50], stored cursor 3 and maximum 4 give size 4 and
            // indices 3,4,0,1, so the batch is [40,50,10,20]. A maximum larger than the list is
            // capped at the list size, so no id repeats within one batch.
            int size = Math.min(Math.max(1, maximum), ids.size());
            int start = Math.max(0, prefs.getInt(REFRESH_CURSOR + "." + owner + "." + region, 0));
            // A cursor past the end, left over from a longer list, restarts at the first id.
            if (start >= ids.size()) start = 0;
            ArrayList<Integer> result = new ArrayList<>(size);
            for (int index = 0; index < size; index++) result.add(ids.get((start + index) % ids.size()));
            return List.copyOf(result);
        }
    }

    /** Returns the next batch and advances the cursor past it right away. */
    public synchronized List<Integer> nextRefreshBatch(int maximum) {
        synchronized (PriceWatchStore.class) {
            String owner = owner(); String region = SteamRegionPreferences.resolvedCountry(context);
            // Both monitors are re-entrant, so refreshBatch and completeRefreshBatch run inside
            // this block against the owner and region read here. The cursor moves past the whole
            // batch before any of it is fetched.
            List<Integer> result = refreshBatch(maximum); completeRefreshBatch(owner, region, result, result.size());
            return result;
        }
    }

    /**
     * Advances the cursor only when the owner and region are still current and completedCount is
     * between 1 and the batch size. Callers pass the owner and region they captured when they took
     * the batch, so a batch from another account or country leaves this cursor alone.
     */
    public synchronized void completeRefreshBatch(String owner, String region, List<Integer> requested, int completedCount) {
        synchronized (PriceWatchStore.class) {
            if (owner == null || owner.isBlank() || !owner.equals(owner())
                    || !region.equals(SteamRegionPreferences.resolvedCountry(context))
                    || requested == null || completedCount <= 0 || completedCount > requested.size()) return;
            List<Integer> ids = watched(owner); if (ids.isEmpty()) return;
            String key = REFRESH_CURSOR + "." + owner + "." + region;
            // A cursor past the end, left over from a longer list, restarts at the first id, the
            // same start refreshBatch used.
            int start = Math.max(0, prefs.getInt(key, 0)); if (start >= ids.size()) start = 0;
            // Advance only if the watchlist still holds the requested ids at the cursor.
            for (int index = 0; index < completedCount; index++) if (!ids.get((start + index) % ids.size()).equals(requested.get(index))) return;
            prefs.edit().putInt(key, (start + completedCount) % ids.size()).apply();
        }
    }

    public synchronized void recordSummary(PriceHistoryClient.PriceData data, String gameName) {
        // A payload with no current snapshot records nothing, not even the summary.
        if (data == null || data.current == null) return;
        // record runs first because its alignCurrency may remove the scope's old summary on a
        // currency change; the new summary is written after that.
        record(data.current, gameName);
        // If encoding fails, the current price is still recorded but no summary is stored.
        try { prefs.edit().putString(prefix(data.country, data.current.appId) + "summary", PriceHistoryClient.encodeSummary(data)).apply(); }
        catch (IOException ignored) {}
    }

    public PriceHistoryClient.PriceData summary(int appId) {
        return summary(appId, SteamRegionPreferences.resolvedCountry(context), SteamRegionPreferences.currency(context));
    }

    public PriceHistoryClient.PriceData summary(int appId, String expectedRegion, String expectedCurrency) {
        try {
            // An invalid region makes prefix throw, and the catch turns that into null, just as it
            // does for decoding failures.
            String encoded = prefs.getString(prefix(expectedRegion, appId) + "summary", ""); if (encoded.isBlank()) return null;
            PriceHistoryClient.PriceData data = PriceHistoryClient.decodeSummary(encoded, appId);
            // The decoded data self-describes its region; require it to match the requested scope.
            if (!expectedRegion.equals(data.country)) return null;
            // A blank expected currency accepts any currency.
            if (!expectedCurrency.isBlank() && !expectedCurrency.equals(data.currency)) return null;
            return data;
        } catch (Exception ignored) { return null; }
    }

    public synchronized void record(PriceSnapshot snapshot, String gameName) {
        // A rejected snapshot leaves every key untouched.
        if (snapshot == null || snapshot.appId <= 0 || snapshot.observedAt <= 0) return;
        if (!snapshot.currency.matches("[A-Z]{3}") || !List.of("priced", "free").contains(snapshot.status)) return;
        // A snapshot with no country is filed under the resolved country. Aligning first clears
        // that scope if its cached currency differs, so the min and history below start fresh.
        String country = snapshot.country.isBlank() ? SteamRegionPreferences.resolvedCountry(context) : snapshot.country; alignCurrency(snapshot.appId, country, snapshot.currency);
        String p = prefix(country, snapshot.appId);
        int knownMin = prefs.getInt(p + "min", -1);
        // A stored 0 counts as a known free low only when min_zero_known is "true"; otherwise it
        // is treated as no minimum yet.
        if (knownMin == 0 && !"true".equals(prefs.getString(p + "min_zero_known", ""))) knownMin = -1;
        // Example: a known min of 999 and a new final price of 499 give 499; a known min of 499
        // and a new price of 999 keep 499.
        int min = knownMin < 0 || snapshot.finalPrice < knownMin ? snapshot.finalPrice : knownMin;
        ArrayList<PriceSnapshot> history = new ArrayList<>(history(snapshot.appId, country));
        PriceSnapshot last = history.isEmpty() ? null : history.get(history.size() - 1);
        // A row is appended only when the final price, initial price, discount or status differ
        // from the newest row. Repeated polls at the same price add nothing, because a new time
        // alone never adds a row.
        if (last == null || last.finalPrice != snapshot.finalPrice || last.initial != snapshot.initial
                || last.discountPercent != snapshot.discountPercent || !last.status.equals(snapshot.status))
            history.add(snapshot);
        while (history.size() > HISTORY_LIMIT) history.remove(0);
        // All keys for the observation go in one apply. A negative min is stored as 0 with
        // min_zero_known "false", which reads back as unknown.
        prefs.edit().putString("name." + snapshot.appId, gameName == null ? "" : gameName)
                .putString(p + "name", gameName == null ? "" : gameName).putString(p + "currency", snapshot.currency)
                .putString(p + "status", snapshot.status).putInt(p + "initial", snapshot.initial)
                .putInt(p + "final", snapshot.finalPrice).putInt(p + "discount", snapshot.discountPercent)
                .putInt(p + "min", Math.max(0, min)).putString(p + "min_zero_known", min == 0 ? "true" : "false")
                .putLong(p + "observed", snapshot.observedAt)
                .putInt(p + "samples", history.size()).putString(p + "history", encode(history)).apply();
    }

    /**
     * Newest server-history observation saved for this exact region and currency, or 0 when there is
     * no cached history in that scope or the saved time lies too far in the future.
     */
    public synchronized long serverHistorySince(int appId, String expectedRegion, String expectedCurrency) {
        // The region and currency must both be well formed; anything else reads as no history.
        if (appId <= 0 || expectedRegion == null || !expectedRegion.matches("[A-Z]{2}")
                || expectedCurrency == null || !expectedCurrency.matches("[A-Z]{3}")) return 0;
        String p = prefix(expectedRegion, appId);
        // A scope cached in another currency, or one with no history rows, has no usable server
        // time.
        if (!expectedCurrency.equals(prefs.getString(p + "currency", ""))
                || prefs.getString(p + "history", "").isBlank()) return 0;
        long since = prefs.getLong(p + "server_history_since", 0);
        // A time more than one minute ahead of this device's clock reads as 0.
        return since > 0 && since <= System.currentTimeMillis() + 60_000 ? since : 0;
    }

    /** Merges one server-history payload under its own region and currency scope. */
    public synchronized void mergeServerHistory(int appId, PriceHistoryClient.PriceData data, String gameName) {
        // Validate the whole payload before touching the cache scope it will update.
        if (appId <= 0 || data == null || !data.country.matches("[A-Z]{2}") || !data.currency.matches("[A-Z]{3}")) return;
        // Any invalid row rejects the whole payload before anything is written. Rows up to one
        // minute in the future are accepted.
        long newestObservation = 0;
        for (PriceSnapshot snapshot : data.history) {
            if (snapshot == null || snapshot.appId != appId
                    || !snapshot.country.equals(data.country)
                    || !snapshot.currency.equals(data.currency) || snapshot.observedAt <= 0
                    || snapshot.observedAt > System.currentTimeMillis() + 60_000) return;
            newestObservation = Math.max(newestObservation, snapshot.observedAt);
        }
        // Drop the cached scope first if its currency differs from the payload's.
        alignCurrency(appId, data.country, data.currency);
        // Read after alignCurrency, which removes server_history_since on a currency change, so a
        // switched scope starts from 0.
        long previousSince = serverHistorySince(appId, data.country, data.currency);
        // mergeHistory takes its scope from the first row, which the loop above proved matches the
        // payload for every row. An empty history changes nothing beyond the currency alignment.
        mergeHistory(appId, data.history, gameName);
        // Never move the saved server-history time backwards.
        if (newestObservation > 0) prefs.edit().putLong(
                prefix(data.country, appId) + "server_history_since",
                Math.max(previousSince, newestObservation)).apply();
    }

    /** Merges history rows into the cache without touching the current price. */
    public synchronized void mergeHistory(int appId, List<PriceSnapshot> incoming, String gameName) {
        if (appId <= 0 || incoming == null || incoming.isEmpty()) return;
        // The first row must be well formed, because it fixes the scope for all the others.
        PriceSnapshot first = incoming.get(0); if (first == null || !first.country.matches("[A-Z]{2}") || !first.currency.matches("[A-Z]{3}")) return;
        // The first row decides the scope; a currency change clears the old cached values.
        alignCurrency(appId, first.country, first.currency);
        // history() returns an empty list for the resolved country when the active currency
        // differs from first.currency. In that case the written history holds only the incoming
        // rows.
        ArrayList<PriceSnapshot> existing = new ArrayList<>(history(appId, first.country));
        // Incoming rows identical to a cached row (same time and values) are not added again.
        HashSet<HistoryKey> identities = new HashSet<>();
        for (PriceSnapshot snapshot : existing) identities.add(new HistoryKey(snapshot));
        ArrayList<PriceSnapshot> additions = new ArrayList<>();
        String p = prefix(first.country, appId); int knownMin = prefs.getInt(p + "min", -1);
        if (knownMin == 0 && !"true".equals(prefs.getString(p + "min_zero_known", ""))) knownMin = -1;
        // The min is taken over existing rows and all valid incoming rows before trimming, so a
        // low that the 360-row cap cuts off still counts.
        for (PriceSnapshot snapshot : existing)
            if (knownMin < 0 || snapshot.finalPrice < knownMin) knownMin = snapshot.finalPrice;
        for (PriceSnapshot snapshot : incoming) {
            if (snapshot == null || snapshot.appId != appId || snapshot.observedAt <= 0
                    || !snapshot.country.equals(first.country) || !snapshot.currency.equals(first.currency)
                    || !List.of("priced", "free").contains(snapshot.status)) continue;
            // The identity set also catches duplicates within the incoming list itself.
            if (identities.add(new HistoryKey(snapshot))) additions.add(snapshot);
            if (knownMin < 0 || snapshot.finalPrice < knownMin) knownMin = snapshot.finalPrice;
        }
        // Merge the two sorted lists by time, keeping only the newest 360 rows.
        sortHistoryIfNeeded(existing); sortHistoryIfNeeded(additions);
        // A two-way merge by time in which the cached row goes first on equal times. The deque
        // drops its oldest row whenever it passes 360, so only the newest 360 survive. Example:
        // cached times [1,3] and incoming [2,3] with different values give [1,2,3,3], with the
        // cached 3 first.
        ArrayDeque<PriceSnapshot> merged = new ArrayDeque<>(HISTORY_LIMIT + 1); int oldIndex = 0; int addIndex = 0;
        while (oldIndex < existing.size() || addIndex < additions.size()) {
            PriceSnapshot next = addIndex >= additions.size() || oldIndex < existing.size()
                    && existing.get(oldIndex).observedAt <= additions.get(addIndex).observedAt
                    ? existing.get(oldIndex++) : additions.get(addIndex++);
            merged.addLast(next); if (merged.size() > HISTORY_LIMIT) merged.removeFirst();
        }
        ArrayList<PriceSnapshot> history = new ArrayList<>(merged);
        // Nothing valid to store.
        if (history.isEmpty()) return;
        // Only the name, currency, min and history keys are written; the current-price keys stay
        // as record left them.
        prefs.edit().putString("name." + appId, gameName == null ? "" : gameName)
                .putString(p + "name", gameName == null ? "" : gameName).putString(p + "currency", first.currency)
                .putInt(p + "min", knownMin).putString(p + "min_zero_known", knownMin == 0 ? "true" : "false")
                .putInt(p + "samples", history.size()).putString(p + "history", encode(history)).apply();
    }

    /**
     * Decides which alert this snapshot triggers for the owner ("target", "low", "drop", or "" for
     * none) and remembers the observation so it does not alert twice. Only a price change within the
     * same country and currency can alert.
     */
    public synchronized String notification(PriceSnapshot snapshot, String owner, int target, String targetCurrency, Integer lowThreshold, boolean permitted) {
        // Alerts go only to the current owner, and only when the caller reports them as permitted;
        // a refused call records nothing.
        if (snapshot == null || !permitted || owner == null || owner.isBlank() || !owner.equals(owner())) return "";
        // Only priced or free snapshots are tracked.
        if (!List.of("priced", "free").contains(snapshot.status)) return "";
        // Alert state is keyed per owner and app, for example "alert.abc.730.", and holds the last
        // scope, time and amount.
        String p = "alert." + owner + "." + snapshot.appId + ".";
        String scope = snapshot.country + ":" + snapshot.currency;
        String previousScope = prefs.getString(p + "scope", "");
        long previousObserved = prefs.getLong(p + "at", 0);
        int previousAmount = prefs.getInt(p + "amount", -1);
        // An equal or older observation in the same scope is a replay.
        if (scope.equals(previousScope) && snapshot.observedAt <= previousObserved) return "";
        // The observation is saved before the decision, so it cannot alert twice even if the
        // caller discards the result.
        prefs.edit()
                .putString(p + "scope", scope)
                .putLong(p + "at", snapshot.observedAt)
                .putInt(p + "amount", snapshot.finalPrice)
                .apply();
        // The first observation in a scope, including one after a country or currency change, only
        // sets the baseline.
        if (!scope.equals(previousScope) || previousAmount < 0) return "";
        // With a target set, only a crossing alerts: the previous amount above the target and the
        // new one at or below it, in the target's currency. Example: target 1500, previous 1999
        // and now 1499 give "target"; previous 1400 and now 1300 give "", with no drop alert
        // either.
        if (target > 0) return snapshot.currency.equals(targetCurrency) && snapshot.finalPrice <= target
                && previousAmount > target ? "target" : "";
        // A drop needs a positive previous amount and a strictly lower price, so rising, equal or
        // previously free prices never alert.
        if (previousAmount <= 0 || snapshot.finalPrice >= previousAmount) return "";
        // Example: previous 2000 and now 1200 with a threshold of 1500 give "low"; now 1800 gives
        // "drop".
        if (lowThreshold != null && snapshot.finalPrice <= lowThreshold) return "low";
        return "drop";
    }

    /** Marks the cached current price for the resolved country as stale. */
    public synchronized void invalidateCurrent(int appId) {
        invalidateCurrent(appId, SteamRegionPreferences.resolvedCountry(context));
    }

    /** Marks the cached current price for the given country as stale. */
    public synchronized void invalidateCurrent(int appId, String country) {
        // Removing only the observed time makes current() return null, while history, min and
        // summary stay cached.
        prefs.edit().remove(prefix(country, appId) + "observed").apply();
    }

    /**
     * Keeps one currency per country and app scope. Example: a scope cached in USD that receives
     * EUR keeps its name but loses its prices, history, min, summary and server time, then stores
     * EUR.
     */
    public synchronized void alignCurrency(int appId, String country, String currency) {
        // An invalid currency leaves the scope unchanged.
        if (currency == null || !currency.matches("[A-Z]{3}")) return; String p = prefix(country, appId);
        String oldCurrency = prefs.getString(p + "currency", "");
        if (currency.equals(oldCurrency)) return;
        SharedPreferences.Editor edit = prefs.edit().putString(p + "currency", currency);
        // A currency change drops every cached value recorded in the old currency.
        for (String key : List.of("observed", "initial", "final", "discount", "status", "min", "min_zero_known", "history", "samples", "summary", "server_history_since")) edit.remove(p + key);
        edit.apply();
    }

    public PriceSnapshot current(int appId) {
        return current(appId, SteamRegionPreferences.resolvedCountry(context));
    }

    public PriceSnapshot current(int appId, String country) {
        String p = prefix(country, appId); long observed = prefs.getLong(p + "observed", 0); if (observed <= 0) return null;
        // An older cache with no status counts as priced when the final price is positive; any
        // other status besides priced or free returns null.
        int finalPrice = prefs.getInt(p + "final", 0); String status = prefs.getString(p + "status", finalPrice > 0 ? "priced" : "unknown");
        if (!List.of("priced", "free").contains(status)) return null;
        String cachedCurrency = prefs.getString(p + "currency", "");
        String active = SteamRegionPreferences.currency(context);
        // For the resolved country, a price cached in a currency other than the active one is
        // hidden. Other countries are returned in whatever currency they were cached in.
        if (country.equals(SteamRegionPreferences.resolvedCountry(context)) && !active.isBlank() && !active.equals(cachedCurrency)) return null;
        return new PriceSnapshot(appId, observed, cachedCurrency, prefs.getInt(p + "initial", 0), prefs.getInt(p + "final", 0),
                prefs.getInt(p + "discount", 0), country, status);
    }

    public String name(int appId) {
        String name = prefs.getString("name." + appId, "");
        // Falls back to the "p.<appId>.name" key when the shared name key is blank.
        if (name == null || name.isBlank()) name = prefs.getString("p." + appId + ".name", "");
        return name == null ? "" : name;
    }

    /**
     * Returns 0 both for an unknown low and for a known free low; minKnown tells the two apart.
     */
    public int minObserved(int appId) {
        Integer minimum = minKnown(appId); return minimum == null ? 0 : minimum;
    }

    public Integer minKnown(int appId) {
        // An absent value is unknown, never free. Otherwise a partially-written cache could advertise
        // a false zero low before its minimum is established.
        if (current(appId) == null && history(appId).isEmpty()) return null;
        // prefix(appId) resolves the country now and uses "US" when it is malformed.
        int minimum = prefs.getInt(prefix(appId) + "min", -1);
        return minimum < 0 || minimum == 0 && !"true".equals(prefs.getString(prefix(appId) + "min_zero_known", "")) ? null : minimum;
    }

    public String cachedCurrency(int appId, String country) { return prefs.getString(prefix(country, appId) + "currency", ""); }

    /** Cheap signature of the cached history for the resolved country. */
    public int historySignature(int appId) {
        return historySignature(appId, SteamRegionPreferences.resolvedCountry(context));
    }

    /**
     * This is the hash of the raw history string. Equal histories always give equal values, so a
     * changed value means the stored history changed.
     */
    public int historySignature(int appId, String country) { return prefs.getString(prefix(country, appId) + "history", "").hashCode(); }

    /** Known low for an exact country and currency, or null when none is cached. */
    public Integer cachedMin(int appId, String country, String currency) {
        String p = prefix(country, appId); String stored = prefs.getString(p + "currency", "");
        // A blank currency skips the currency check.
        if (!currency.isBlank() && !currency.equals(stored)) return null;
        // A scope with neither a current observation nor history rows counts as empty.
        if (prefs.getLong(p + "observed", 0) <= 0 && prefs.getInt(p + "samples", 0) <= 0) return null;
        int minimum = prefs.getInt(p + "min", -1);
        return minimum < 0 || minimum == 0 && !"true".equals(prefs.getString(p + "min_zero_known", ""))
                ? null : minimum;
    }

    public List<PriceSnapshot> history(int appId) {
        return history(appId, SteamRegionPreferences.resolvedCountry(context));
    }

    /**
     * Like current(), hides history cached in a currency other than the active one for the
     * resolved country.
     */
    public List<PriceSnapshot> history(int appId, String country) { String p = prefix(country, appId); String stored = prefs.getString(p + "currency", ""); String active = SteamRegionPreferences.currency(context);
        if (country.equals(SteamRegionPreferences.resolvedCountry(context)) && !active.isBlank() && !active.equals(stored)) return Collections.emptyList();
        String raw = prefs.getString(p + "history", ""); if (raw == null || raw.isBlank()) return Collections.emptyList(); var result = new ArrayList<PriceSnapshot>();
        // Rows read "time,currency,initial,final,discount,status". A five-field row has no status,
        // so one is derived from the final price: positive means priced, and anything else means
        // unknown, which drops the row.
        for (String item : raw.split(";")) { String[] f = item.split(",", -1); if (f.length != 5 && f.length != 6) continue;
            try { String status = f.length == 6 ? f[5] : Integer.parseInt(f[3]) > 0 ? "priced" : "unknown";
                // A row whose currency differs from the scope's cached currency, or whose numbers
                // fail to parse, is skipped on its own.
                if (List.of("priced", "free").contains(status) && stored.equals(f[1])) result.add(new PriceSnapshot(appId, Long.parseLong(f[0]), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), country, status)); }
            catch (NumberFormatException ignored) {} }
        return List.copyOf(result);
    }

    private String prefix(int appId) {
        // An unresolved or malformed country falls back to "US".
        String country = SteamRegionPreferences.resolvedCountry(context); return prefix(country == null || !country.matches("[A-Z]{2}") ? "US" : country, appId);
    }

    private static String prefix(String country, int appId) {
        // Throws IllegalArgumentException for any country that is not two capital letters.
        if (country == null || !country.matches("[A-Z]{2}")) throw new IllegalArgumentException("country");
        return "p." + country + "." + appId + ".";
    }

    private void saveIds(String owner, LinkedHashSet<Integer> ids) {
        StringBuilder value = new StringBuilder();
        // Example: ids {730, 570} become "730,570". An empty set writes an empty value, which
        // watched reads as no ids.
        for (Integer id : ids) { if (value.length() > 0) value.append(','); value.append(id); }
        // Only the still-current owner may write its watchlist.
        if (!owner.isBlank() && owner.equals(owner())) prefs.edit().putString(idsKey(owner), value.toString()).apply();
    }
    /**
     * Sorts by time only when an out-of-order pair exists, so an already ordered list costs one
     * scan. List.sort is stable, so rows with equal times keep their order.
     */
    private static void sortHistoryIfNeeded(List<PriceSnapshot> rows) {
        for (int index = 1; index < rows.size(); index++)
            if (rows.get(index - 1).observedAt > rows.get(index).observedAt) { rows.sort(Comparator.comparingLong(item -> item.observedAt)); return; }
    }

    private static String encode(List<PriceSnapshot> snapshots) {
        StringBuilder builder = new StringBuilder();
        for (PriceSnapshot item : snapshots) {
            // Commas and semicolons are removed from the currency so it cannot split a field or a
            // row. The status is written as the sixth field, which history() reads.
            if (builder.length() > 0) builder.append(';'); builder.append(item.observedAt).append(',')
                    .append(item.currency.replace(",", "").replace(";", "")).append(',')
                    .append(item.initial).append(',').append(item.finalPrice).append(',').append(item.discountPercent).append(',').append(item.status);
        }
        return builder.toString();
    }
}
