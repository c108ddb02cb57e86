/*
 * Shows the farming history screen. A read submitted through historyWork builds an immutable
 * HistoryFrame holding the owner's counts, a lifetime estimate, the rendered event log and the
 * device archive totals, and renderFrame then shows it. Each read captures readGeneration, so
 * after retireFrame or a newer refresh the late callbacks of an older read do nothing. A refresh
 * asked for while a read is running is queued through readAgain. The frame's binding also drives
 * the nested shared stats panel and the clear action, which runs as keyed mutation work and
 * reloads when it finishes.
 */
package com.talnotia.skazkanexus;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.android.tools.r8.RecordTag;
import com.talnotia.skazka.update.UpdateManifest$0;
import com.talnotia.skazkanexus.account.FarmAccountPreferences;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.farm.FarmHistoryStore;
import com.talnotia.skazkanexus.farm.FarmLifetimeStatsStore;
import com.talnotia.skazkanexus.farm.FarmStatusStore;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.stats.SharedFarmStatsPanel;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import java.util.Objects;

public final class HistoryActivity extends BaseActivity {
    /**
     * Result of one read; equality compares every field, and binding is kept so the next refresh
     * and clearHistory can reuse its owner, epoch and login check.
     */
    private static final class HistoryFrame extends RecordTag {
        private final NexusPrivateUiWork.Binding binding;
        private final int completed;
        private final int drops;
        private final FarmLifetimeStatsStore.Snapshot local;
        private final String events;
        private final long archivedProcessed;
        private final long archivedCompleted;
        private final long archivedCards;
        private final boolean sameLogin;

        private HistoryFrame(
                NexusPrivateUiWork.Binding binding,
                int completed,
                int drops,
                FarmLifetimeStatsStore.Snapshot local,
                String events,
                long archivedProcessed,
                long archivedCompleted,
                long archivedCards,
                boolean sameLogin
        ) {
            this.binding = binding;
            this.completed = completed;
            this.drops = drops;
            this.local = local;
            this.events = events;
            this.archivedProcessed = archivedProcessed;
            this.archivedCompleted = archivedCompleted;
            this.archivedCards = archivedCards;
            this.sameLogin = sameLogin;
        }

        public long archivedCards() {
            return archivedCards;
        }

        public long archivedCompleted() {
            return archivedCompleted;
        }

        public long archivedProcessed() {
            return archivedProcessed;
        }

        public NexusPrivateUiWork.Binding binding() {
            return binding;
        }

        public int completed() {
            return completed;
        }

        public int drops() {
            return drops;
        }

        public String events() {
            return events;
        }

        public FarmLifetimeStatsStore.Snapshot local() {
            return local;
        }

        public boolean sameLogin() {
            return sameLogin;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof HistoryFrame)) return false;
            HistoryFrame other = (HistoryFrame) o;
            return sameLogin == other.sameLogin
                    && completed == other.completed
                    && drops == other.drops
                    && archivedProcessed == other.archivedProcessed
                    && archivedCompleted == other.archivedCompleted
                    && archivedCards == other.archivedCards
                    && Objects.equals(binding, other.binding)
                    && Objects.equals(local, other.local)
                    && Objects.equals(events, other.events);
        }

        @Override
        public final int hashCode() {
            return UpdateManifest$0.m(
                    sameLogin, completed, drops, archivedProcessed, archivedCompleted, archivedCards,
                    binding, local, events
            );
        }

        @Override
        public final String toString() {
            return UpdateManifest$0.m(
                    fields(), HistoryFrame.class,
                    "binding;completed;drops;local;events;archivedProcessed;archivedCompleted;archivedCards;sameLogin"
            );
        }

        private Object[] fields() {
            return new Object[]{
                    binding, completed, drops, local, events,
                    archivedProcessed, archivedCompleted, archivedCards, sameLogin
            };
        }

        /**
         * Called as the submitted work of refresh. binding.check() runs before and after the
         * reads, so a binding that became invalid meanwhile throws instead of returning data.
         * Every store read happens inside the render scope, which try-with-resources closes even
         * when a read throws.
         */
        static HistoryFrame read(
                NexusPrivateUiWork.Binding binding,
                NexusPrivateUiWork.Binding loginBinding
        ) throws Exception {
            binding.check();
            try (FarmAccountPreferences.Scope ignored =
                    FarmAccountPreferences.renderScope(binding.app)) {
                FarmStatusStore status = new FarmStatusStore(binding.app, binding.owner);
                // completed and drops are read once and also passed to FarmLifetimeStatsStore, so
                // the displayed counts and the lifetime snapshot are built from the same values.
                int completed = status.completedCount();
                int drops = status.observedDrops();
                FarmLifetimeStatsStore lifetime = new FarmLifetimeStatsStore(
                        binding.app, completed, drops, binding.owner
                );
                String events = new FarmHistoryStore(binding.app, binding.owner).render(
                        new FarmCatalogStore(binding.app, binding.owner)
                );
                // Archive totals come from a fixed preferences file that is not keyed by owner;
                // missing keys read as 0, which renderFrame treats as no archive.
                SharedPreferences archive = binding.app.getSharedPreferences(
                        "farm-lifetime-stats-v1", MODE_PRIVATE
                );
                // The previous frame's login still holds, so the stats panel can stay bound.
                boolean sameLogin = false;
                // A null loginBinding (first read, or frame cleared by retireFrame or a failure)
                // leaves sameLogin false, which makes renderFrame rebind the panel; an exception
                // from checkLogin is swallowed and only leaves sameLogin false.
                if (loginBinding != null) {
                    try {
                        loginBinding.checkLogin();
                        sameLogin = true;
                    } catch (Exception loginChanged) {
                    }
                }
                HistoryFrame frame = new HistoryFrame(
                        binding, completed, drops,
                        lifetime.snapshot(binding.owner, System.currentTimeMillis()),
                        events,
                        archive.getLong("processed", 0),
                        archive.getLong("completed", 0),
                        archive.getLong("cards", 0),
                        sameLogin
                );
                // This second check catches a binding that went stale during the reads, so the
                // failure callback runs instead of a render.
                binding.check();
                return frame;
            }
        }
    }

    private TextView summary;
    private TextView text;
    private Button clear;
    private TextView completedValue;
    private TextView dropsValue;
    private TextView archive;
    private SharedFarmStatsPanel sharedFarm;
    private NexusPrivateUiWork<HistoryActivity> historyWork;
    private AppMutationWork<HistoryActivity> clearWork;
    private HistoryFrame frame;
    /**
     * Incremented by every refresh and retireFrame; a read's callbacks compare it with the value
     * they captured and drop their result once it has moved on.
     */
    private int readGeneration;
    private boolean resumed;
    private boolean reading;
    /**
     * Set when refresh is called while a read is running; only the success callback acts on it,
     * starting exactly one more read however many calls were queued.
     */
    private boolean readAgain;
    /**
     * Armed on each resume so the first frame rendered afterwards triggers one automatic panel
     * refresh, using the deadline and session epoch captured at that moment.
     */
    private boolean panelAutoPending;
    /**
     * Set whenever the panel is stopped, so the next render resumes it even when sameLogin is
     * true.
     */
    private boolean panelRetired;
    /**
     * Switches clearFrame's placeholder to the sync-failed text and turns the clear button into an
     * enabled retry.
     */
    private boolean readFailed;
    private long panelAutoDeadline;
    private long panelAutoEpoch;

    @Override
    protected void onCreate(Bundle state) {
        // The archive view is created here and appended to the parent of the lifetime title, and
        // the shared panel is inserted at the title's index, just above it. retireNestedPanel
        // before adding marks the panel retired so the first render calls resumeForParent.
        // clearFrame then shows placeholders until onResume starts a read.
        super.onCreate(state);
        setContentView(R.layout.activity_history);
        historyWork = new NexusPrivateUiWork<>(this);
        clearWork = new AppMutationWork<>(this);
        summary = findViewById(R.id.historySummary);
        completedValue = findViewById(R.id.historyCompletedValue);
        dropsValue = findViewById(R.id.historyDropsValue);
        text = findViewById(R.id.historyText);
        clear = findViewById(R.id.clearHistory);
        findViewById(R.id.historyBack).setOnClickListener(view -> finish());
        clear.setOnClickListener(view -> clearHistory());
        archive = new TextView(this);
        archive.setVisibility(android.view.View.GONE);
        android.view.ViewGroup parent = (android.view.ViewGroup)
                findViewById(R.id.historyLifetimeTitle).getParent();
        parent.addView(archive);
        sharedFarm = new SharedFarmStatsPanel(this);
        retireNestedPanel();
        parent.addView(sharedFarm, parent.indexOfChild(
                findViewById(R.id.historyLifetimeTitle)));
        clearFrame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        panelAutoPending = true;
        panelAutoEpoch = SessionBoundary.epoch();
        panelAutoDeadline = ScreenNetworkRequest.publicFactsDeadline();
        // The callback discards the current frame and, when recreated is true, also starts a new
        // read.
        historyWork.resume((activity, recreated) -> {
            activity.retireFrame();
            if (recreated) activity.refresh();
        });
        refresh();
    }

    @Override
    protected void onStop() {
        // resumed is cleared first so the success callback drops any late result; retireFrame
        // bumps the generation so the failure callback, which does not check resumed, is ignored
        // too.
        resumed = false;
        panelAutoPending = false;
        retireFrame();
        if (historyWork != null) historyWork.stop();
        if (clearWork != null) clearWork.detach();
        retireNestedPanel();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (historyWork != null) historyWork.close();
        if (clearWork != null) clearWork.close();
        if (sharedFarm != null) sharedFarm.close();
        super.onDestroy();
    }

    private void retireFrame() {
        // Also resets reading and readAgain, so the next refresh starts at once instead of queuing
        // behind an abandoned read.
        readGeneration++;
        reading = false;
        readAgain = false;
        frame = null;
        clearFrame();
    }

    private void clearFrame() {
        // Returns if the views are not bound yet.
        if (summary == null) return;
        completedValue.setText("—");
        dropsValue.setText("—");
        summary.setText(readFailed ? R.string.common_sync_failed : R.string.collection_loading);
        text.setText("");
        archive.setText("");
        archive.setVisibility(android.view.View.GONE);
        ((TextView) findViewById(R.id.historyLifetimeTotals)).setText("—");
        ((TextView) findViewById(R.id.historyLifetimeEfficiency)).setText("—");
        clear.setText(readFailed ? R.string.store_offer_retry : R.string.history_clear);
        // While loading the button stays disabled until renderFrame; after a failure it is enabled
        // as a retry, since clearHistory refreshes when there is no frame.
        clear.setEnabled(readFailed);
    }

    private void refresh() {
        // Reads only start between onResume and onStop.
        if (!resumed || isFinishing() || isDestroyed()) return;
        if (reading) {
            readAgain = true;
            return;
        }
        reading = true;
        readFailed = false;
        int generation = ++readGeneration;
        // Hands the previous frame's binding to the read so it can decide whether the same login
        // still holds.
        NexusPrivateUiWork.Binding loginBinding = frame == null ? null : frame.binding;
        if (!historyWork.submit(
                binding -> HistoryFrame.read(binding, loginBinding),
                (activity, loaded) -> {
                    if (generation != activity.readGeneration || !activity.resumed) return;
                    activity.reading = false;
                    activity.frame = loaded;
                    activity.renderFrame(loaded);
                    if (activity.readAgain) {
                        activity.readAgain = false;
                        activity.refresh();
                    }
                },
                (activity, failure) -> {
                    // The failure path checks only the generation: it drops the frame, shows the
                    // failed state, cancels any pending automatic panel refresh and stops the
                    // panel.
                    if (generation != activity.readGeneration) return;
                    activity.reading = false;
                    activity.readFailed = true;
                    activity.frame = null;
                    activity.clearFrame();
                    activity.panelAutoPending = false;
                    activity.retireNestedPanel();
                }
        )) {
            // A rejected submit counts as a failure, but a frame already on screen is left in
            // place.
            reading = false;
            readFailed = true;
            if (frame == null) clearFrame();
        }
    }

    private void retireNestedPanel() {
        if (sharedFarm != null) {
            panelRetired = true;
            sharedFarm.stop();
        }
    }

    private void renderFrame(HistoryFrame rendered) {
        // Skipped when paused or when the binding is not visible; the caller has already stored
        // the frame either way.
        if (!resumed || !rendered.binding.visible()) return;
        if (sharedFarm != null) {
            if (panelRetired || !rendered.sameLogin) {
                panelRetired = false;
                sharedFarm.resumeForParent(rendered.binding);
            }
            if (panelAutoPending) {
                panelAutoPending = false;
                // The automatic refresh is used up by the first render after resume, but is only
                // issued if the session epoch captured in onResume equals the binding's epoch.
                if (panelAutoEpoch == rendered.binding.epoch) {
                    sharedFarm.refreshAsync(false, panelAutoDeadline);
                }
            }
        }
        int completed = rendered.completed;
        int drops = rendered.drops;
        completedValue.setText(Integer.toString(completed));
        dropsValue.setText(Integer.toString(drops));
        summary.setText(getString(R.string.farm_history_summary, completed, drops));
        FarmLifetimeStatsStore.Snapshot local = rendered.local;
        long totalMinutes = local.farmingMs / 60_000L;
        // Cards per hour: 30 cards over 7,200,000 ms gives round(30 × 3,600,000 / 7,200,000) = 15.
        // Under one minute of farming gives 0, which also avoids dividing by zero. Minutes are
        // shown as hours and remainder, so 125 minutes becomes 2 and 5.
        long cph = local.farmingMs < 60_000L
                ? 0L
                : Math.round((double) local.cards * 3_600_000d / local.farmingMs);
        ((TextView) findViewById(R.id.historyLifetimeTitle))
                .setText(R.string.steam_device_estimate);
        ((TextView) findViewById(R.id.historyLifetimeTotals)).setText(getString(
                R.string.history_lifetime_totals, local.processed, local.completed, local.cards
        ));
        ((TextView) findViewById(R.id.historyLifetimeEfficiency))
                .setText(getString(
                        R.string.history_lifetime_efficiency,
                        totalMinutes / 60L, totalMinutes % 60L, cph,
                        local.retries, local.errors
                ));
        // A blank event log shows history_empty when both counts are zero or less, otherwise
        // history_summary_only.
        text.setText(rendered.events.isBlank()
                ? getString(completed <= 0 && drops <= 0
                ? R.string.history_empty : R.string.history_summary_only)
                : rendered.events);
        // The archive is shown only for positive cards or processed; archived completed alone does
        // not show it.
        boolean hasArchive = rendered.archivedCards > 0 || rendered.archivedProcessed > 0;
        archive.setVisibility(hasArchive ? android.view.View.VISIBLE : android.view.View.GONE);
        archive.setText(hasArchive
                ? getString(R.string.history_device_archive) + "\n" + getString(
                R.string.history_lifetime_totals,
                rendered.archivedProcessed,
                rendered.archivedCompleted,
                rendered.archivedCards
        ) : "");
        clear.setText(R.string.history_clear);
        // Disabled for an empty owner, matching the early return in clearHistory.
        clear.setEnabled(!rendered.binding.owner.isEmpty());
    }

    private void clearHistory() {
        HistoryFrame rendered = frame;
        // With no frame, or one whose binding is no longer visible, a click acts as a retry and
        // only refreshes.
        if (rendered == null || !rendered.binding.visible()) {
            refresh();
            return;
        }
        NexusPrivateUiWork.Binding binding = rendered.binding;
        if (binding.owner.isEmpty()) return;
        // The key combines owner and epoch, so clears for another owner or epoch are tracked under
        // separate keys.
        String key = "history-clear:" + binding.owner + ":" + binding.epoch;
        // Updates are ignored while paused, when the current frame belongs to another owner, or
        // when the captured binding is not visible. Otherwise the button is disabled while busy;
        // when the work ends it shows the failure text or reloads.
        clearWork.observe(key, (activity, state) -> {
            if (!activity.resumed) return;
            HistoryFrame current = activity.frame;
            if (current == null || !current.binding.owner.equals(binding.owner)
                    || !binding.visible()) return;
            activity.clear.setEnabled(!state.busy);
            if (!state.busy) {
                if (state.failed) activity.summary.setText(R.string.common_sync_failed);
                else activity.refresh();
            }
        });
        if (!clearWork.start(key, () -> {
            // Holds SessionBoundary.EFFECTS so these writes never overlap other code that locks
            // it, and clears the event log and the history totals inside one operation scope.
            // checkLogin runs after the writes, so a changed login fails the work even though the
            // data is already cleared.
            synchronized (SessionBoundary.EFFECTS) {
                binding.check();
                try (FarmAccountPreferences.Scope ignored =
                             FarmAccountPreferences.operation(
                                     binding.app, binding.owner)) {
                    new FarmHistoryStore(binding.app, binding.owner).clear();
                    new FarmStatusStore(binding.app, binding.owner).clearHistoryTotals();
                }
                binding.checkLogin();
                return Boolean.TRUE;
            }
        })) {
            // If the work could not be started, the button is re-enabled and the failure text is
            // shown.
            clear.setEnabled(true);
            summary.setText(R.string.common_sync_failed);
        }
    }
}
