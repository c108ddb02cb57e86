/*
 * Shows shared farm statistics for the signed-in account next to a local device estimate, with
 * buttons to refresh them or to start account verification. Work happens in two stages.
 * requestFrame runs Frame.read through readWork to load the stored shared snapshot, device
 * counters, locale and theme, and the resulting Frame drives paint. The buttons start an Operation
 * through work that does the network call and saves the result, after which apply re-renders.
 * readGeneration and generation let late callbacks see that a reset, stop or newer request has
 * replaced them; stop and resume toggle the panel, and close ends it for good.
 */
package com.talnotia.skazkanexus.stats;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazka.websurface.SkazkaWebSurface;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.farm.FarmLifetimeStatsStore;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

public final class SharedFarmStatsPanel extends LinearLayout {
    private final Activity activity;
    private final CatalogWork<Activity> work;
    private final NexusPrivateUiWork<Activity> readWork;
    private final TextView heading;
    private final TextView status;
    private final TextView totals;
    private final TextView observations;
    private final TextView local;
    private final Button verify;
    private final Button refresh;
    /**
     * Account of the last accepted frame, empty until one arrives; a frame with a different owner
     * resets the per-account state in requestFrame.
     */
    private String owner = "";
    /**
     * String resource id of the last failure, or 0 for none; paint shows it in place of the
     * default status text.
     */
    private int error;
    private NexusPrivateUiWork.Binding parentBinding;
    /**
     * Start time of the last refresh attempt; non-requested refreshes within 60 seconds of it are
     * skipped.
     */
    private long lastAttemptAt;
    /**
     * autoEpoch and autoDeadline describe one deferred automatic refresh, recorded while no frame
     * is ready; it runs only if the next frame has the same session epoch.
     */
    private long autoEpoch;
    private long autoDeadline;
    /**
     * Bumped on every read and by retireFrame, so a read callback carrying an older number is
     * dropped; generation does the same for operations.
     */
    private int readGeneration;
    private int generation;
    private boolean pendingAuto;
    /**
     * Only one read runs at a time; requests made meanwhile set readAgain and collapse into one
     * rerun.
     */
    private boolean reading;
    private boolean readAgain;
    /**
     * Set once the verification page has opened, so the next automatic refresh skips the 60 second
     * throttle.
     */
    private boolean awaitingProof;
    private boolean busy;
    private boolean closed;
    /**
     * disposed is permanent and blocks resume, while closed is cleared again by resume.
     */
    private boolean disposed;
    private Frame frame;
    private SteamSessionStore.Snapshot displayedExpected;
    /**
     * Volatile because Operation.execute publishes its scope from the worker thread through
     * publishScope.
     */
    private volatile ScreenNetworkRequest networkRequest;
    private volatile Operation operation;

    public SharedFarmStatsPanel(Activity activity) {
        super(activity);
        this.activity = activity;
        work = new CatalogWork<>(activity);
        readWork = new NexusPrivateUiWork<>(activity);
        setOrientation(VERTICAL);
        heading = label(R.string.stats_section_farm, 16);
        status = label(R.string.stats_not_received, 13);
        status.setTag("sharedFarmStatus");
        totals = label(0, 14);
        totals.setTag("sharedFarmTotals");
        observations = label(0, 13);
        observations.setTag("sharedFarmObservations");
        local = label(0, 13);
        local.setTag("sharedFarmLocal");
        verify = button(R.string.steam_verify_account);
        verify.setTag("sharedFarmVerify");
        verify.setOnClickListener(view -> beginLink());
        refresh = button(R.string.common_refresh);
        refresh.setTag("sharedFarmRefresh");
        refresh.setOnClickListener(view -> refreshAsync(true));
        // The reader must be active before render, or requestFrame's submit would have nothing to
        // run on.
        activateReader();
        render();
    }

    public boolean isReady() {
        // A frame counts only while its binding is still visible, so a frame read for a hidden or
        // replaced binding is painted as "not received".
        return !closed
                && frame != null
                && frame.binding.visible();
    }

    /** Resumes the stats reader; a reader reset drops the shown account state. */
    private void activateReader() {
        var self = new WeakReference<>(this);
        // Runs when the reader resets: pending work and all shown account state are dropped, and a
        // new read is started only if the reader is active.
        readWork.resume((owner, active) -> {
            var panel = self.get();
            if (panel == null || panel.closed) return;
            panel.cancelWork();
            panel.retireFrame();
            panel.pendingAuto = false;
            panel.owner = "";
            panel.awaitingProof = false;
            panel.displayedExpected = null;
            if (active) {
                panel.render();
            }
        });
    }

    public void stop() {
        closed = true;
        pendingAuto = false;
        cancelWork();
        retireFrame();
        readWork.stop();
    }

    public void resume() {
        if (disposed) return;
        closed = false;
        activateReader();
        render();
    }

    public void resumeForParent(NexusPrivateUiWork.Binding binding) {
        if (disposed) return;
        // stop bumps both generations, so reads or operations started under the old parent binding
        // are ignored; the new binding is picked up by the next requestFrame.
        stop();
        parentBinding = binding;
        resume();
    }

    public void close() {
        stop();
        disposed = true;
        parentBinding = null;
        work.close();
        readWork.close();
    }

    /** Invalidates the current action and closes its network scope. */
    private void cancelWork() {
        // Raising generation makes apply ignore an outcome that arrives later, even if its
        // callback is already queued.
        generation++;
        var current = operation;
        operation = null;
        if (current != null) current.close();
        networkRequest = null;
        work.cancel();
        busy = false;
    }

    private void retireFrame() {
        // Any read in flight becomes stale, and paint falls back to placeholders because frame is
        // null.
        readGeneration++;
        reading = false;
        readAgain = false;
        frame = null;
        paint();
    }

    /** Redraws pending state immediately, then regenerates the persisted view. */
    public void render() {
        paint();
        requestFrame();
    }

    private void requestFrame() {
        // Reads are skipped once the panel or its activity is going away, so no callback can touch
        // a dead activity.
        if (closed || disposed || activity.isFinishing() || activity.isDestroyed()) return;
        if (reading) {
            readAgain = true;
            return;
        }
        reading = true;
        // The generation and inputs are captured now, so the background read and its callbacks
        // work on one consistent request.
        var generation = ++readGeneration;
        var expected = displayedExpected;
        var parent = parentBinding;
        var self = new WeakReference<>(this);
        if (!readWork.submit(
                readOwner -> Frame.read(readOwner, expected, parent),
                (readOwner, value) -> {
                    var target = self.get();
                    if (target == null || target.closed || generation != target.readGeneration) return;
                    target.reading = false;
                    // A changed login or owner drops running work and per-account state. For
                    // example, the first frame moves owner from empty to the account with error
                    // reset to 0.
                    if (!value.sameLogin || !value.binding.owner.equals(target.owner)) {
                        target.cancelWork();
                        target.owner = value.binding.owner;
                        target.error = 0;
                        target.lastAttemptAt = 0;
                        target.awaitingProof = false;
                    }
                    target.frame = value;
                    target.displayedExpected = value.binding.expected;
                    target.paint();
                    // The deferred refresh runs only if it was recorded in the same session epoch
                    // as this frame; otherwise it is discarded.
                    var runAuto = target.pendingAuto
                            && target.autoEpoch == value.binding.epoch;
                    var deadline = target.autoDeadline;
                    target.pendingAuto = false;
                    if (runAuto) target.refreshPrepared(false, deadline);
                    // Requests that arrived during the read are served by exactly one new read.
                    if (target.readAgain) {
                        target.readAgain = false;
                        target.requestFrame();
                    }
                },
                (readOwner, ex) -> {
                    var target = self.get();
                    if (target == null || target.closed || generation != target.readGeneration) return;
                    target.reading = false;
                    target.error = R.string.stats_account_sync_failed;
                    target.frame = null;
                    target.paint();
                })) {
            // A refused submit is reported at once as a sync failure, because no callback will
            // ever clear reading.
            reading = false;
            error = R.string.stats_account_sync_failed;
            paint();
        }
    }

    private void paint() {
        // Colours are applied only from a ready frame's palette; without one the views keep their
        // current colours.
        var value = isReady() ? frame : null;
        if (value != null) {
            for (var view : new TextView[] {heading, status, totals, observations, local}) {
                view.setTextColor(value.palette.onSurface);
            }
            NexusDesignSystem.polishButton(activity, verify, value.palette, false);
            NexusDesignSystem.polishButton(activity, refresh, value.palette, false);
        }
        // Without a frame, refresh stays usable while no read is running so the user can retry
        // after a failure.
        if (value == null) {
            status.setText(error == 0 ? R.string.stats_not_received : error);
            totals.setText(R.string.stats_not_received);
            observations.setText(R.string.stats_assets_not_received);
            local.setText(R.string.stats_not_received);
            verify.setVisibility(GONE);
            verify.setEnabled(false);
            refresh.setEnabled(!closed && !reading);
            return;
        }
        var account = value.binding.owner;
        var snapshot = value.value;
        var verified = snapshot.received && snapshot.accountScope();
        // Status priority: signed out, then busy, then not received (error or default), then
        // unverified, then error, then data or empty.
        status.setText(account.isBlank() ? R.string.common_sign_in_required
                : busy ? R.string.stats_account_syncing
                        : !snapshot.received ? error != 0 ? error : R.string.stats_not_received
                        : !verified ? R.string.stats_verify_required
                                : error != 0 ? error
                                        : snapshot.hasObservation() ? R.string.stats_account_ready
                                                : R.string.stats_account_empty);
        // An unverified snapshot already shows the verify prompt, so a pending error is added as a
        // second line.
        if (error != 0 && snapshot.received && !verified && !busy) {
            status.append("\n" + activity.getString(error));
        }
        var accountText = activity.getString(R.string.stats_not_received);
        if (verified && snapshot.hasObservation()) {
            // farmingMs / 60_000 gives whole minutes, for example 150000 ms shows 2.
            accountText = activity.getString(
                    R.string.stats_account_counters,
                    snapshot.observedDrops,
                    snapshot.completedGames,
                    snapshot.processedGames,
                    snapshot.farmingMs / 60_000);
            accountText += "\n" + activity.getString(
                    R.string.stats_account_sources,
                    snapshot.cardsSource
                            ? activity.getString(R.string.stats_source_connected)
                            : activity.getString(R.string.stats_source_no_observation),
                    snapshot.nexusSource
                            ? activity.getString(R.string.stats_source_connected)
                            : activity.getString(R.string.stats_source_no_observation));
            if (!value.updated.isEmpty()) {
                accountText += "\n" + activity.getString(
                        R.string.stats_account_updated, value.updated);
            }
        }
        totals.setText(accountText);
        observations.setText(verified
                ? activity.getString(
                        R.string.stats_account_assets,
                        snapshot.uniqueCardAssetsObserved)
                : activity.getString(R.string.stats_assets_not_received));
        local.setText(
                activity.getString(
                        R.string.stats_local_estimate,
                        value.device.cards,
                        value.device.completed));
        // Verify appears only for a signed-in account whose snapshot is not yet verified.
        verify.setVisibility(account.isBlank() || verified ? GONE : VISIBLE);
        verify.setEnabled(!busy);
        refresh.setEnabled(!busy && !account.isBlank());
    }

    public void refreshAsync(boolean requested) {
        refreshAsync(requested, ScreenNetworkRequest.publicFactsDeadline());
    }

    public void refreshAsync(boolean requested, long deadline) {
        if (closed || disposed) return;
        // Without a ready frame, only the first automatic request is remembered, with its epoch
        // and deadline. A requested refresh just triggers a new read.
        if (!isReady()) {
            if (!requested && !pendingAuto) {
                pendingAuto = true;
                autoEpoch = SessionBoundary.epoch();
                autoDeadline = deadline;
            }
            render();
            return;
        }
        refreshPrepared(requested, deadline);
    }

    private void refreshPrepared(boolean requested, long deadline) {
        // Needs a ready frame with a signed-in owner and no operation already running.
        if (!isReady() || busy || frame.binding.owner.isBlank()) return;
        var now = System.currentTimeMillis();
        // Example: last attempt at t=10000 ms and an automatic call at t=55000 ms gives 45000 <
        // 60000, so it is skipped unless verification proof is awaited.
        if (!requested && !awaitingProof && now - lastAttemptAt < 60_000) return;
        lastAttemptAt = now;
        awaitingProof = false;
        startOperation(frame, deadline, false);
    }

    private void beginLink() {
        if (closed || busy) return;
        if (!isReady()) {
            render();
            return;
        }
        // Verification always uses the public-facts deadline and is never throttled.
        if (!frame.binding.owner.isBlank()) startOperation(frame, ScreenNetworkRequest.publicFactsDeadline(), true);
    }

    private void startOperation(Frame prepared, long deadline, boolean linking) {
        if (!prepared.binding.visible() || closed) return;
        // The sequence and the Operation identity are both checked later by apply to reject stale
        // outcomes.
        var sequence = ++generation;
        busy = true;
        error = 0;
        var action = new Operation(prepared, deadline, linking, new WeakReference<>(this));
        operation = action;
        paint();
        var self = new WeakReference<>(this);
        // The callback holds the panel only weakly, so a pending network call does not keep the
        // view alive.
        if (!work.submit(action::execute, (_activity, outcome) -> {
            var target = self.get();
            if (target != null) target.apply(action, sequence, outcome);
        })) {
            // A refused submit closes the operation's scope and reports failure, using the message
            // for the kind of action.
            action.close();
            operation = null;
            networkRequest = null;
            busy = false;
            error = linking ? R.string.steam_verify_failed : R.string.stats_account_sync_failed;
            paint();
        }
    }

    private void apply(Operation action, int sequence, Outcome outcome) {
        // Ignores outcomes from replaced operations, from a closed panel, or from before a
        // cancelWork.
        if (operation != action || closed || sequence != generation) return;
        operation = null;
        networkRequest = null;
        busy = false;
        // A non-current outcome means execute threw, for example on cancel or an environment
        // change; the frame is dropped and reread.
        if (!action.binding.visible() || !outcome.current) {
            error = action.link ? R.string.steam_verify_failed : R.string.stats_account_sync_failed;
            frame = null;
            paint();
            requestFrame();
            return;
        }
        if (action.link) {
            if (outcome.url == null) error = R.string.steam_verify_failed;
            else {
                // After the verification page opens, the method returns without a reread, keeping
                // awaitingProof so the next automatic refresh is not throttled.
                awaitingProof = true;
                paint();
                SkazkaWebSurface.openHttps(activity, outcome.url);
                return;
            }
        } else if (outcome.received == null) error = R.string.stats_account_sync_failed;
        render();
    }

    private TextView label(int text, int sp) {
        var value = new TextView(activity);
        value.setTextSize(sp);
        if (text != 0) value.setText(text);
        LayoutParams params =
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
        // An 8dp top margin converted to pixels for the device density.
        params.topMargin = Math.round(8 * getResources().getDisplayMetrics().density);
        addView(value, params);
        return value;
    }

    private Button button(int text) {
        var value = new Button(activity);
        value.setText(text);
        value.setAllCaps(false);
        addView(
                value,
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
        return value;
    }

    /** Captured request state for one cancellable account operation. */
    private static final class Operation {
        final NexusPrivateUiWork.Binding binding;
        /**
         * Region, language and locale are copied from the frame so check can abort if any changes
         * while the operation runs.
         */
        final String country;
        final String language;
        final String locale;
        final long deadline;
        final boolean link;
        final WeakReference<SharedFarmStatsPanel> target;
        volatile ScreenNetworkRequest scope;
        volatile boolean cancelled;

        Operation(
                Frame frame,
                long deadline,
                boolean link,
                WeakReference<SharedFarmStatsPanel> target) {
            binding = frame.binding;
            country = frame.country;
            language = frame.language;
            locale = frame.locale;
            this.deadline = deadline;
            this.link = link;
            this.target = target;
        }

        void check() throws Exception {
            // Cancellation and interruption surface as IOException, which execute turns into a
            // non-current outcome.
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new IOException("panel_operation_retired");
            }
            binding.check();
            if (!country.equals(SteamRegionPreferences.resolvedCountry(binding.app))
                    || !language.equals(LanguagePreferences.language(binding.app))
                    || !locale.equals(Locale.getDefault().toLanguageTag())) {
                throw new IOException("panel_environment_changed");
            }
        }

        void publishScope() {
            var panel = target.get();
            if (panel != null && panel.operation == this) panel.networkRequest = scope;
        }

        Outcome execute() {
            try {
                check();
                scope =
                        ScreenNetworkRequest.forAccountRead(
                                binding.app,
                                binding.expected,
                                deadline);
                // close may have run before scope was assigned and so missed it; the scope is
                // closed here instead.
                if (cancelled) {
                    scope.close();
                    throw new IOException("panel_operation_retired");
                }
                // The scope becomes the panel's network request only while this is still its
                // current operation.
                publishScope();
                check();
                String url;
                SharedFarmStatsClient.Snapshot received;
                if (link) {
                    url = SharedFarmStatsPanel.link(scope);
                    received = null;
                } else {
                    var device =
                            new FarmLifetimeStatsStore(
                                            binding.app,
                                            0L,
                                            0L,
                                            binding.owner)
                                    .snapshot(binding.owner, System.currentTimeMillis());
                    // Local counters are sent with sync only when at least one is non-zero;
                    // otherwise a plain fetch is used.
                    var hasLocal =
                            device.cards > 0
                                    || device.processed > 0
                                    || device.completed > 0
                                    || device.farmingMs > 0
                                    || device.retries > 0
                                    || device.errors > 0;
                    received = SharedFarmStatsPanel.refresh(scope, device, hasLocal);
                    url = null;
                }
                // The last checks and the save run under the SessionBoundary.EFFECTS lock, so no
                // snapshot is stored after the binding, environment or scope has become invalid.
                synchronized (SessionBoundary.EFFECTS) {
                    check();
                    scope.check();
                    if (received != null) {
                        new SharedFarmStatsStore(binding.app)
                                .save(binding.owner, received);
                    }
                }
                return new Outcome(true, received, url);
            } catch (Exception ignored) {
                return new Outcome(false, null, null);
            } finally {
                if (scope != null) scope.finish();
            }
        }

        void close() {
            // Setting cancelled before closing the scope makes a later check or the post-creation
            // test in execute throw.
            cancelled = true;
            var current = scope;
            if (current != null) current.close();
        }
    }

    /** One complete preparation of canonical shared and local statistics. */
    private record Frame(
            NexusPrivateUiWork.Binding binding,
            SharedFarmStatsClient.Snapshot value,
            FarmLifetimeStatsStore.Snapshot device,
            String updated,
            boolean sameLogin,
            String country,
            String language,
            String locale,
            ThemePalette palette) {

        static Frame read(
                NexusPrivateUiWork.Binding binding,
                SteamSessionStore.Snapshot expected,
                NexusPrivateUiWork.Binding parent)
                throws Exception {
            // The binding and parent login are checked both before and after loading, so a frame
            // assembled across a login change throws instead of being shown.
            binding.check();
            if (parent != null) parent.checkLogin();
            var value = new SharedFarmStatsStore(binding.app).load(binding.owner);
            var device =
                    new FarmLifetimeStatsStore(
                                    binding.app,
                                    0L,
                                    0L,
                                    binding.owner)
                            .snapshot(binding.owner, System.currentTimeMillis());
            var updated = "";
            try {
                // An unparseable or non-positive timestamp leaves updated empty, and paint then
                // omits the updated line.
                var millis = Instant.parse(value.updatedAt).toEpochMilli();
                if (millis > 0) {
                    updated = DateFormat.getDateTimeInstance(
                            DateFormat.SHORT,
                            DateFormat.SHORT).format(new Date(millis));
                }
            } catch (Exception ignored) {
            }
            // The first read, with no expected session, always counts as the same login.
            var sameLogin =
                    expected == null
                            || new SteamSessionStore(binding.app).isCurrent(expected);
            var frame =
                    new Frame(
                            binding,
                            value,
                            device,
                            updated,
                            sameLogin,
                            SteamRegionPreferences.resolvedCountry(binding.app),
                            LanguagePreferences.language(binding.app),
                            Locale.getDefault().toLanguageTag(),
                            ThemePreferences.palette(binding.app));
            if (parent != null) parent.checkLogin();
            binding.check();
            return frame;
        }
    }

    private static SharedFarmStatsClient.Snapshot refresh(
            ScreenNetworkRequest scope,
            FarmLifetimeStatsStore.Snapshot device,
            boolean sendLocal) {
        // Returns null on any failure, which apply reports as a sync failure.
        try {
            scope.check();
            var client = new SharedFarmStatsClient();
            // Sync uploads the device snapshot, passing zero for the two numeric arguments; fetch
            // only reads the shared totals.
            var value = sendLocal
                    ? client.sync(scope.app, scope.owner, 0, 0, device, scope)
                    : client.fetch(scope.app, scope.owner, scope);
            scope.check();
            return value;
        } catch (Exception ignored) {
            return null;
        } finally {
            scope.finish();
        }
    }

    /**
     * Returns the verification URL, or null on any failure, which apply reports as a failed
     * verification.
     */
    private static String link(ScreenNetworkRequest scope) {
        try {
            scope.check();
            return new SharedFarmStatsClient().beginAccountLink(scope.app, scope.owner, scope);
        } catch (Exception ignored) {
            return null;
        } finally {
            scope.finish();
        }
    }

    /** Off-screen result for one account operation. */
    private record Outcome(
            boolean current,
            SharedFarmStatsClient.Snapshot received,
            String url) {}

}
