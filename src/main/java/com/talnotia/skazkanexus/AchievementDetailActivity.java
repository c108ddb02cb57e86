/*
 * Shows one app's achievements for the signed-in account and keeps them current. A background
 * cached read builds a Prepared snapshot, the result callback binds it into rows, and it may start
 * a network sync. A successful sync triggers another cached read and then an artwork fetch.
 * renderGeneration, reading/readAgain and the session epochs tie each async callback to the read
 * and session that started it, so stale results are dropped. onResume arms one automatic sync.
 * onStop cancels all work and retires the catalog, so every resume starts from a fresh read.
 */
package com.talnotia.skazkanexus;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.achievements.AchievementDetailCatalog;
import com.talnotia.skazkanexus.achievements.AchievementItem;
import com.talnotia.skazkanexus.achievements.AchievementRefresh;
import com.talnotia.skazkanexus.achievements.AchievementStore;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.CatalogWindow;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class AchievementDetailActivity extends BaseActivity {
    /**
     * A missing extra yields appId 0, which keeps the refresh button disabled and makes both sync
     * paths return early.
     */
    public static final String EXTRA_APP_ID = "app_id";

    /**
     * Separate workers for sync, artwork, cached reads and goal writes; cancelNetworkRefresh
     * cancels only the first two.
     */
    private CatalogWork<AchievementDetailActivity> networkWork;
    private CatalogWork<AchievementDetailActivity> artworkWork;
    private NexusPrivateUiWork<AchievementDetailActivity> renderWork;
    private AppMutationWork<AchievementDetailActivity> goalWork;
    /**
     * Current jobs; result callbacks compare identity against these, so output from a replaced or
     * cancelled job is ignored.
     */
    private NetworkJob networkJob;
    private NetworkJob artworkJob;
    /**
     * Written by NetworkJob.execute while it runs, hence volatile.
     */
    private volatile ScreenNetworkRequest networkRequest;
    private volatile ScreenNetworkRequest artworkRequest;
    private NexusMediaClient media;
    private CatalogWindow window;
    /**
     * Last applied snapshot; null means nothing is bound, which makes ready() false.
     */
    private Prepared frame;
    private LibraryGame game;
    private int appId;
    /**
     * 0 all, 1 unlocked, 2 locked; every write path clamps into this range.
     */
    private int filterMode;
    private boolean goalsOnly;
    private boolean resumed;
    /**
     * Only one cached read runs at a time; requests arriving meanwhile set readAgain and collapse
     * into a single rerun.
     */
    private boolean reading;
    private boolean readAgain;
    private boolean goalBusy;
    /**
     * Incremented by each read and by retireCatalog; callbacks carrying an older generation do
     * nothing.
     */
    private int renderGeneration;
    private long pageEpoch;
    /**
     * One automatic sync per resume, valid only for the session epoch and deadline captured in
     * onResume.
     */
    private boolean autoPending;
    private long autoEpoch;
    private long autoDeadline;
    private ManualRefresh pendingManual;
    private String observedGoal = "";
    /**
     * Compared by identity so a repeated delivery of the same state object is skipped.
     */
    private Object lastGoalState;
    private String renderedOwner = "";
    private volatile boolean syncRunning;
    private Button refresh;
    private Button showMore;
    private Button filterAll;
    private Button filterUnlocked;
    private Button filterLocked;
    private ProgressBar progress;
    private LinearLayout itemsContainer;

    /**
     * Gates syncing and the refresh button; it requires a resumed screen and a bound frame whose
     * binding is still visible.
     */
    private boolean ready() { return resumed && frame != null && frame.binding.visible(); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        pageEpoch = SessionBoundary.epoch();
        setContentView(R.layout.activity_achievement_detail);
        appId = getIntent().getIntExtra(EXTRA_APP_ID, 0);
        media = new NexusMediaClient(this);
        networkWork = new CatalogWork<>(this);
        artworkWork = new CatalogWork<>(this);
        renderWork = new NexusPrivateUiWork<>(this);
        goalWork = new AppMutationWork<>(this);
        refresh = findViewById(R.id.achievementDetailRefresh);
        showMore = findViewById(R.id.achievementDetailShowMore);
        filterAll = findViewById(R.id.achievementFilterAll);
        filterUnlocked = findViewById(R.id.achievementFilterUnlocked);
        filterLocked = findViewById(R.id.achievementFilterLocked);
        progress = findViewById(R.id.achievementDetailProgress);
        itemsContainer = findViewById(R.id.achievementItemsContainer);
        findViewById(R.id.achievementDetailBack).setOnClickListener(v -> finish());
        refresh.setOnClickListener(v -> syncAchievements());
        filterAll.setOnClickListener(v -> setFilter(0));
        filterUnlocked.setOnClickListener(v -> setFilter(1));
        filterLocked.setOnClickListener(v -> setFilter(2));
        showMore.setVisibility(View.GONE);
        // A restored filter outside 0..2 is clamped, so a saved 5 becomes 2.
        if (state != null) {
            filterMode = Math.max(0, Math.min(2, state.getInt("detail.filter", 0)));
            goalsOnly = state.getBoolean("detail.goals", false);
        }
        // The goals-only checkbox is built in code and inserted just before itemsContainer; the
        // cast requires that parent to be a LinearLayout.
        CheckBox goals = new CheckBox(this); goals.setText(R.string.goals_selected);
        goals.setChecked(goalsOnly);
        goals.setOnCheckedChangeListener((button, checked) -> { goalsOnly = checked; renderCached(); });
        LinearLayout host = (LinearLayout) itemsContainer.getParent();
        host.addView(goals, host.indexOfChild(itemsContainer));
        // clearCatalog leaves refresh disabled and shows the loading status until the first read
        // binds.
        renderHeader(); clearCatalog();
    }

    @Override protected void onResume() {
        // autoEpoch and autoDeadline record the session and deadline this resume's automatic sync
        // must match. pageEpoch is only rebased when no frame is bound.
        super.onResume(); resumed = true; autoPending = true;
        autoEpoch = SessionBoundary.epoch(); if (frame == null) pageEpoch = autoEpoch;
        autoDeadline = ScreenNetworkRequest.publicFactsDeadline();
        // The resume callback drops the pending automatic sync and any network work, then retires
        // the catalog. Only when current is true does it adopt the present epoch and start a fresh
        // read.
        renderWork.resume((screen, current) -> {
            screen.autoPending = false; screen.cancelNetworkRefresh(); screen.retireCatalog();
            if (current) { screen.pageEpoch = SessionBoundary.epoch(); screen.renderCached(); }
        });
        renderCached();
    }

    private void setFilter(int mode) {
        filterMode = Math.max(0, Math.min(2, mode)); renderCached();
    }

    private void renderHeader() {
        // Falls back to "AppID n" when the game is not in the library or its name is blank.
        String title = game == null || game.name.isBlank() ? "AppID " + appId : game.name;
        ((TextView) findViewById(R.id.achievementDetailTitle)).setText(title);
        ((TextView) findViewById(R.id.achievementDetailAppId)).setText(getString(R.string.game_detail_app_id, appId));
        refresh.setEnabled(ready() && appId > 0);
    }

    /**
     * Ignores taps while a sync runs or without a positive appId.
     */
    private void syncAchievements() {
        if (syncRunning || appId <= 0) return;
        if (!ready()) {
            autoPending = false;
            // Remember the request so it runs once the next cached read completes
            if (resumed && SessionBoundary.current(pageEpoch) && pendingManual == null) {
                // Targets the generation of the read that will serve this request. An in-flight
                // read already holds renderGeneration; otherwise renderCached below increments it.
                // Example: generation 4 and not reading gives 5, which the next read takes. Only
                // the first queued request is kept.
                int requested = renderGeneration + (reading ? 0 : 1);
                pendingManual = new ManualRefresh(pageEpoch, ScreenNetworkRequest.publicFactsDeadline(), requested);
            }
            renderCached(); return;
        }
        // Running immediately, so any queued request is obsolete.
        pendingManual = null;
        syncAchievements(frame, ScreenNetworkRequest.publicFactsDeadline());
    }

    /**
     * Runs on a given snapshot; a manual or automatic sync passes its own deadline.
     */
    private void syncAchievements(Prepared prepared, long deadline) {
        if (!ready() || !prepared.binding.visible()) return;
        // Needs a signed-in owner and usable tokens; otherwise only the status changes and no job
        // starts.
        if (prepared.binding.owner.isBlank() || !prepared.usable) { setStatus(R.string.achievement_sign_in_required); return; }
        // Any previous sync and artwork job is cancelled before the new one becomes current.
        cancelNetworkRefresh();
        NetworkJob job = new NetworkJob(prepared.binding, prepared.country, prepared.language, prepared.locale, deadline,
                appId, prepared.game == null ? "@official" : prepared.game.statsKey, null, new WeakReference<>(this));
        networkJob = job; syncRunning = true; refresh.setEnabled(false); setStatus(R.string.achievement_syncing);
        // If the worker refuses the job, the job is closed and the running flag and button are
        // rolled back.
        if (!networkWork.submit(job::execute, (screen, outcome) -> screen.applyNetworkResult(job, outcome))) {
            job.close(); networkJob = null; syncRunning = false; refresh.setEnabled(ready());
            setStatus(R.string.achievement_sync_failed);
        }
    }

    private void applyNetworkResult(NetworkJob job, NetworkOutcome outcome) {
        // Drops results from replaced jobs, a stopped screen or a binding that is no longer
        // visible.
        if (networkJob != job || !resumed || !job.binding.visible()) return;
        networkJob = null; networkRequest = null; syncRunning = false; refresh.setEnabled(ready());
        // execute returns null on any exception, so every failure retires the catalog and rereads
        // from the store.
        if (outcome == null || outcome.result == null) {
            retireCatalog(); setStatus(R.string.achievement_sync_failed); renderCached(); return;
        }
        AchievementRefresh.Result result = outcome.result;
        // A non-success status is shown as-is with no reread and no artwork fetch.
        if (result.status != R.string.achievement_sync_success) { setStatus(result.status); return; }
        // The rows come from the store, so the synced data is shown through a fresh cached read.
        renderCached();
        setStatus(getString(result.status, result.items.size()));
        startArtwork(job, result);
    }

    private void startArtwork(NetworkJob source, AchievementRefresh.Result result) {
        // Runs only when there are items and the screen and binding are still live.
        if (result.items.isEmpty() || !source.binding.visible() || !resumed) return;
        // Reuses the sync job's binding and environment with a fresh deadline. A non-null item
        // list switches execute into artwork mode, where the stats argument is unused.
        NetworkJob job = new NetworkJob(source.binding, source.country, source.language, source.locale,
                ScreenNetworkRequest.publicFactsDeadline(), result.appId, "", result.items,
                new WeakReference<>(this));
        artworkJob = job;
        // Completion only clears the fields if this is still the current artwork job; it triggers
        // no reread.
        if (!artworkWork.submit(job::execute, (screen, __) -> { if (screen.artworkJob == job) { screen.artworkJob = null; screen.artworkRequest = null; } })) {
            job.close(); artworkJob = null;
        }
    }

    private void cancelNetworkRefresh() {
        // Fields are nulled before the jobs are closed, so callbacks from the closed jobs fail
        // their identity checks.
        NetworkJob old = networkJob, oldArt = artworkJob;
        artworkJob = null; networkJob = null;
        if (old != null) old.close(); if (oldArt != null) oldArt.close();
        artworkRequest = null; networkRequest = null;
        // Null checks let this run from onDestroy without relying on onCreate having finished.
        if (networkWork != null) networkWork.cancel(); if (artworkWork != null) artworkWork.cancel();
        syncRunning = false; if (refresh != null) refresh.setEnabled(ready() && appId > 0);
    }

    private void clearCatalog() {
        // Uses window.clear when a window exists, otherwise removes views directly.
        if (itemsContainer == null) return; if (window != null) window.clear(); else itemsContainer.removeAllViews();
        ((TextView) findViewById(R.id.achievementDetailSummary)).setText("—"); progress.setProgress(0);
        filterAll.setText(R.string.achievement_filter_all);
        filterUnlocked.setText(R.string.achievement_filter_unlocked);
        filterLocked.setText(R.string.achievement_filter_locked);
        setStatus(R.string.collection_loading); refresh.setEnabled(false); showMore.setVisibility(View.GONE);
    }

    private void retireCatalog() {
        // The generation bump invalidates any in-flight read. Clearing reading lets the next
        // renderCached start at once instead of queuing behind the abandoned read.
        pendingManual = null; renderGeneration++; reading = false; readAgain = false; frame = null; game = null;
        renderedOwner = ""; clearCatalog(); renderHeader();
    }

    private void renderCached() {
        // Skips reads when not resumed or when the activity is finishing or destroyed.
        if (!resumed || itemsContainer == null || isFinishing() || isDestroyed()) return;
        if (reading) { readAgain = true; return; }
        // Inputs are copied on the main thread, so later filter or checkbox changes only affect
        // later reads.
        reading = true; int generation = ++renderGeneration; int id = appId; int mode = filterMode;
        boolean onlyGoals = goalsOnly;
        // The previous binding is passed so the read can check whether the login it was made under
        // still holds.
        Prepared old = frame; NexusPrivateUiWork.Binding oldBinding = old == null ? null : old.binding;
        if (!renderWork.submit(access -> Prepared.read(access, id, mode, onlyGoals, oldBinding),
                (screen, loaded) -> {
                    if (generation != screen.renderGeneration || !screen.resumed) return;
                    screen.reading = false;
                    // On a new login or a different owner, old network work and rows are discarded
                    // before the new snapshot binds.
                    if (!loaded.sameLogin || !screen.renderedOwner.equals(loaded.binding.owner)) {
                        screen.cancelNetworkRefresh(); screen.clearCatalog();
                    }
                    screen.frame = loaded; screen.game = loaded.game; screen.renderedOwner = loaded.binding.owner;
                    screen.observeGoal(loaded.binding);
                    screen.renderHeader(); screen.bindCatalog(loaded.catalog);
                    ManualRefresh manualRefresh = screen.pendingManual; screen.pendingManual = null;
                    // The page now belongs to the epoch of the binding just applied.
                    screen.pageEpoch = loaded.binding.epoch;
                    // A manual request only counts for the read it was queued for and before its deadline
                    boolean manual = manualRefresh != null && manualRefresh.generation == generation
                            && manualRefresh.epoch == loaded.binding.epoch
                            && System.nanoTime() - manualRefresh.deadline < 0;
                    // Automatic sync applies only when no manual request was queued and the resume
                    // epoch matches the loaded binding.
                    boolean automatic = manualRefresh == null && screen.autoPending
                            && screen.autoEpoch == loaded.binding.epoch;
                    // autoPending is consumed whatever happens, so at most one automatic sync is
                    // attempted per resume.
                    long autoNetwork = screen.autoDeadline; screen.autoPending = false;
                    if (manual) screen.syncAchievements(loaded, manualRefresh.deadline);
                    else if (automatic && loaded.needsSync) screen.syncAchievements(loaded, autoNetwork);
                    // Runs the single coalesced rerun only after this result is applied.
                    if (screen.readAgain) { screen.readAgain = false; screen.renderCached(); }
                },
                (screen, error) -> {
                    // Errors from superseded reads are ignored.
                    if (generation != screen.renderGeneration) return;
                    screen.autoPending = false; screen.cancelNetworkRefresh(); screen.retireCatalog();
                    // Refresh stays tappable after a failed read; a tap while not ready queues a
                    // request and starts another read.
                    screen.refresh.setEnabled(true);
                    screen.setStatus(R.string.achievement_sync_failed);
                })) {
            // Submission refused: roll back the read state so a later call can try again.
            pendingManual = null; reading = false; autoPending = false; refresh.setEnabled(true);
            setStatus(R.string.achievement_sync_failed);
        }
    }

    private void bindCatalog(AchievementDetailCatalog.Result result) {
        // Drops a catalog prepared for another owner, app, filter or goals setting, for example
        // after a filter change during the read.
        if (!ready() || !result.owner.equals(frame.binding.owner) || result.appId != appId
                || result.filter != filterMode || result.goalsOnly != goalsOnly) return;
        if (window == null) window = new CatalogWindow(itemsContainer, media, 190);
        int total = result.total, unlocked = result.unlocked, locked = Math.max(0, total - unlocked);
        // Rounded share, e.g. 7 of 9 gives 77.8 and then 78; a total of 0 gives 0 with no
        // division.
        int percent = total == 0 ? 0 : Math.round(unlocked * 100f / total);
        ((TextView) findViewById(R.id.achievementDetailSummary)).setText(
                getString(R.string.achievement_detail_summary_rich, unlocked, total, percent));
        progress.setProgress(percent);
        filterAll.setText(getString(R.string.achievement_filter_all_count, total));
        filterUnlocked.setText(getString(R.string.achievement_filter_unlocked_count, unlocked));
        filterLocked.setText(getString(R.string.achievement_filter_locked_count, locked));
        // The button for the active filter is disabled.
        filterAll.setEnabled(filterMode != 0); filterUnlocked.setEnabled(filterMode != 1);
        filterLocked.setEnabled(filterMode != 2);
        // While syncing, the syncing message is left in place.
        if (!syncRunning) {
            if (result.mismatch) setStatus(frame.binding.owner.isBlank() ? R.string.achievement_sign_in_required
                    : R.string.achievement_account_changed);
            else if (result.syncedAt <= 0) { if (appId > 0) setStatus(R.string.achievement_never_synced); }
            else if ("no_achievements".equals(result.source)) setStatus(R.string.achievement_no_achievements);
            else setStatus(getString(R.string.achievement_last_sync_source, frame.updated, sourceLabel(result.source)));
        }
        showMore.setVisibility(View.GONE);
        // With no visible entries, the window is cleared and a plain placeholder is added straight
        // into the container.
        if (result.visible.isEmpty()) {
            window.clear();
            TextView empty = new TextView(this);
            empty.setText(R.string.achievement_detail_empty); empty.setTextSize(15f);
            empty.setPadding(0, dpValue(12), 0, dpValue(12)); itemsContainer.addView(empty); return;
        }
        // Rows are keyed per entry with a signature, under a scope of owner and app, and are built
        // lazily by createAchievementRow.
        window.submit(result.visible, false, false, result.owner + ":" + appId,
                entry -> entry.key, entry -> entry.signature,
                entry -> createAchievementRow(entry, result.owner));
        restoreResponsiveScrollPositionIfPending();
    }

    private View createAchievementRow(AchievementDetailCatalog.Entry entry, String owner) {
        AchievementItem item = entry.item;
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpValue(10), dpValue(10), dpValue(12), dpValue(10));
        // A tinted placeholder icon is shown first. Locked items are drawn at 0.72 alpha.
        ImageView icon = new ImageView(this); icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setImageResource(R.drawable.ic_nav_cards);
        icon.setImageTintList(ColorStateList.valueOf(frame.palette.onSurfaceSecondary));
        icon.setAlpha(item.unlocked ? 1f : .72f); NexusDesignSystem.styleSurface(this, icon, frame.palette, 12);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpValue(64), dpValue(64));
        iconParams.rightMargin = dpValue(12); row.addView(icon, iconParams);
        String iconRef = item.preferredIcon();
        // The preview key includes the unlock state, so an unlock produces a different key for the
        // same icon.
        if (!iconRef.isBlank()) media.loadPreview(icon, iconRef, "achievement:" + appId + ":" + item.apiName + ":" + item.unlocked, 128, 128);
        // Title falls back from name to apiName to a generic label.
        String title = item.name.isBlank() ? (item.apiName.isBlank() ? getString(R.string.achievement_unnamed) : item.apiName) : item.name;
        String state = item.unlocked ? getString(R.string.achievement_unlocked) : getString(R.string.achievement_locked);
        StringBuilder body = new StringBuilder(title).append("\n").append(state);
        if (!item.description.isBlank()) body.append("\n").append(item.description);
        // Unlock time is clamped to the last second of year 9999
        if (item.unlocked && item.unlockTimeEpochSeconds > 0) body.append("\n").append(getString(R.string.achievement_unlocked_at,
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new Date(Math.min(item.unlockTimeEpochSeconds, 253_402_300_799L) * 1000L))));
        TextView text = new TextView(this); text.setText(body.toString()); text.setTextSize(15f);
        text.setMaxLines(6); text.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // Goal checkboxes appear only on locked items and only for a signed-in owner.
        if (!item.unlocked && !owner.isBlank()) {
            CheckBox goal = new CheckBox(this);
            goal.setContentDescription(getString(R.string.goals_choose) + ": " + title);
            goal.setChecked(entry.goal);
            // The preferences key scopes the goal to owner, app and achievement.
            String key = owner + ":" + appId + ":" + item.apiName;
            // The binding is captured when the row is built, so a later click writes under that
            // login.
            NexusPrivateUiWork.Binding goalBinding = frame.binding;
            String busyKey = goalKey(goalBinding);
            // Disabled while a goal write is busy; busy changes clear the window, so rows are
            // rebuilt with the new state.
            goal.setEnabled(!goalBusy);
            goal.setOnCheckedChangeListener((button, checked) -> saveGoal(goalBinding, key, busyKey, checked));
            row.addView(goal);
        }
        polishDynamicSurface(row, frame.palette);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = dpValue(8); row.setLayoutParams(rowParams);
        return row;
    }

    private String goalKey(NexusPrivateUiWork.Binding binding) {
        // Including the epoch gives each session its own busy key.
        return "achievement-goal:" + binding.owner + ":" + appId + ":" + binding.epoch;
    }

    private void observeGoal(NexusPrivateUiWork.Binding binding) {
        // goalBusy is synced with the worker's real state; a flip clears the window so rows
        // rebuild with the right enabled state.
        String key = goalKey(binding); boolean running = AppMutationWork.running(key);
        if (goalBusy != running && window != null) window.clear();
        goalBusy = running;
        // Registers the observer once per key; a new key also forgets the last seen state.
        if (key.equals(observedGoal)) return;
        observedGoal = key; lastGoalState = null;
        goalWork.observe(key, (screen, state) -> {
            if (!screen.resumed || !binding.visible() || screen.lastGoalState == state) return;
            screen.lastGoalState = state;
            boolean changed = screen.goalBusy != state.busy; screen.goalBusy = state.busy;
            // Rereads when busy flips, or when a write finishes with a value; a failed write also
            // sets the failure status.
            if (changed || (!state.busy && state.value != null)) {
                if (screen.window != null) screen.window.clear();
                if (state.failed) screen.setStatus(R.string.achievement_sync_failed);
                screen.renderCached();
            }
        });
    }

    private void saveGoal(NexusPrivateUiWork.Binding binding, String key, String busyKey, boolean checked) {
        // Ignores toggles when not ready, signed out, hidden, or while this session's goal write
        // runs.
        if (!ready() || binding.owner.isBlank() || !binding.visible() || goalBusy
                || AppMutationWork.running(busyKey)) return;
        // Marks busy and rebuilds rows first, so all goal checkboxes are disabled before the write
        // starts.
        goalBusy = true; if (window != null) window.clear(); renderCached();
        if (!goalWork.start(busyKey, () -> {
            // The write holds the EFFECTS lock and checks the login before and after, so a login
            // change turns the write into a failure.
            synchronized (SessionBoundary.EFFECTS) {
                binding.checkLogin();
                binding.app.getSharedPreferences("achievement-goals", MODE_PRIVATE)
                        .edit().putBoolean(key, checked).apply();
                binding.checkLogin(); return Boolean.TRUE;
            }
        })) {
            // The worker refused the write: clear busy, rebuild rows and report failure.
            goalBusy = false; if (window != null) window.clear(); setStatus(R.string.achievement_sync_failed); renderCached();
        }
    }

    private String sourceLabel(String source) {
        if ("steam_web_api".equals(source)) return getString(R.string.achievement_source_web_api);
        if ("community_xml".equals(source)) return getString(R.string.achievement_source_community);
        if ("no_achievements".equals(source)) return getString(R.string.achievement_source_none);
        // Any unrecognized source maps to the unknown label.
        return getString(R.string.achievement_source_unknown);
    }

    private void setStatus(int status) { ((TextView) findViewById(R.id.achievementDetailStatus)).setText(status); }
    private void setStatus(String status) { ((TextView) findViewById(R.id.achievementDetailStatus)).setText(status); }
    /**
     * Converts dp to pixels, e.g. 12 at density 2.75 gives 33.
     */
    private int dpValue(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putInt("detail.filter", filterMode); out.putBoolean("detail.goals", goalsOnly);
        super.onSaveInstanceState(out);
    }

    @Override protected void onStop() {
        // Clearing observedGoal makes the next bound read register the goal observer again.
        resumed = false; autoPending = false; observedGoal = ""; lastGoalState = null;
        // Retiring here means a resume never shows stale rows; onResume always starts from a fresh
        // read.
        goalBusy = false; cancelNetworkRefresh(); retireCatalog();
        if (renderWork != null) renderWork.stop();
        if (goalWork != null) goalWork.detach(); if (window != null) { window.close(); window = null; }
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Closes every worker and releases media loads; unlike onStop this is final.
        pendingManual = null; cancelNetworkRefresh(); if (networkWork != null) networkWork.close();
        if (artworkWork != null) artworkWork.close(); if (renderWork != null) renderWork.close();
        if (goalWork != null) goalWork.close(); if (window != null) window.close();
        if (media != null) media.releaseAll(); super.onDestroy();
    }

    /**
     * A queued manual sync, valid only for its session epoch, its deadline and the read generation
     * it targets.
     */
    private record ManualRefresh(long epoch, long deadline, int generation) {
    }

    /**
     * Immutable snapshot read off the main thread; the main thread only binds it.
     */
    private record Prepared(NexusPrivateUiWork.Binding binding, LibraryGame game,
                            AchievementDetailCatalog.Result catalog, boolean sameLogin, boolean needsSync,
                            boolean usable, String updated, String country, String language, String locale,
                            ThemePalette palette) {
        static Prepared read(NexusPrivateUiWork.Binding binding, int appId, int filterMode,
                             boolean goalsOnly, NexusPrivateUiWork.Binding old)
                throws Exception {
            // The binding is checked at the start and end; if a check throws, the read fails and
            // goes to the error callback.
            binding.check();
            // game is null when signed out or when the app is not in the owner's library.
            LibraryGame game = binding.owner.isBlank() ? null : new LibraryStore(binding.app)
                    .gamesById(binding.owner).get(appId);
            AchievementDetailCatalog.Result catalog = AchievementDetailCatalog.prepare(
                    binding.app, binding.owner, appId, filterMode, goalsOnly);
            AchievementStore store = new AchievementStore(binding.app);
            // Sync is needed when the stored data is stale, or when Web API data still lacks
            // artwork.
            boolean needsSync = appId > 0 && !binding.owner.isBlank()
                    && (store.needsRefresh(binding.owner, appId, System.currentTimeMillis())
                    || ("steam_web_api".equals(store.source(binding.owner, appId))
                    && store.needsArtwork(binding.owner, appId)));
            // The login of the previous read is kept only if it still checks out
            boolean sameLogin;
            if (old != null) {
                try { old.checkLogin(); sameLogin = true; }
                catch (Exception ignored) { sameLogin = false; }
            } else {
                sameLogin = false;
            }
            // Empty when never synced; otherwise formatted in the device's short date-time style.
            String updated = catalog.syncedAt <= 0 ? ""
                    : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(catalog.syncedAt));
            ThemePalette palette = ThemePreferences.palette(binding.app);
            String country = SteamRegionPreferences.resolvedCountry(binding.app);
            String language = LanguagePreferences.language(binding.app);
            String locale = Locale.getDefault().toLanguageTag();
            binding.check();
            return new Prepared(binding, game, catalog, sameLogin, needsSync,
                    binding.expected.tokens != null && binding.expected.tokens.isUsable(),
                    updated, country, language, locale, palette);
        }
    }

    /**
     * One class covers both jobs: a null artwork list means a full sync, and a non-null list means
     * an artwork fetch for those items.
     */
    private static final class NetworkJob {
        final NexusPrivateUiWork.Binding binding;
        final String country, language, locale;
        final long deadline; final int appId; final String stats;
        final List<AchievementItem> artwork; final WeakReference<AchievementDetailActivity> target;
        /**
         * close() runs on the caller's thread while execute may be running, so both fields are
         * volatile.
         */
        volatile ScreenNetworkRequest scope; volatile boolean cancelled;

        NetworkJob(NexusPrivateUiWork.Binding binding, String country, String language, String locale,
                   long deadline, int appId, String stats, List<AchievementItem> artwork,
                   WeakReference<AchievementDetailActivity> target) {
            this.binding = binding; this.country = country; this.language = language;
            this.locale = locale; this.deadline = deadline; this.appId = appId;
            this.stats = stats; this.artwork = artwork; this.target = target;
        }

        /**
         * Every exception becomes a null return, and the request scope is always finished in
         * finally.
         */
        NetworkOutcome execute() {
            try {
                if (cancelled) throw new IOException("achievement_retired");
                binding.check();
                if (binding.expected.tokens == null || !binding.expected.tokens.isUsable())
                    throw new IOException("achievement_session_required");
                scope = ScreenNetworkRequest.forAccountRead(binding.app, binding.expected, deadline);
                // Rechecked after the scope opens, so a close() that landed before scope was
                // assigned still releases it.
                if (cancelled) { scope.close(); throw new IOException("achievement_retired"); }
                // Aborts if region, language or locale changed since the snapshot was read.
                if (!country.equals(scope.country) || !language.equals(scope.language)
                        || !locale.equals(scope.locale))
                    throw new IOException("achievement_environment_changed");
                // The weak reference lets a running job avoid holding the activity alive. The
                // scope is published only while this job is still current.
                AchievementDetailActivity screen = target.get();
                if (screen != null) {
                    if (artwork == null && screen.networkJob == this) screen.networkRequest = scope;
                    else if (artwork != null && screen.artworkJob == this) screen.artworkRequest = scope;
                }
                if (artwork != null) {
                    AchievementRefresh.artwork(scope, appId, artwork);
                    binding.check();
                    // Results are discarded if the job was cancelled, the thread interrupted or
                    // the request context changed during the call.
                    if (cancelled || Thread.currentThread().isInterrupted()
                            || !scope.contextMatches())
                        throw new IOException("achievement_context_changed");
                    return new NetworkOutcome(null);
                }
                AchievementRefresh.Result result = AchievementRefresh.sync(scope, appId, stats);
                binding.check();
                if (cancelled || Thread.currentThread().isInterrupted()
                        || !scope.contextMatches())
                    throw new IOException("achievement_context_changed");
                return new NetworkOutcome(result);
            } catch (Exception ignored) {
                return null;
            } finally {
                if (scope != null) scope.finish();
            }
        }
        /**
         * Reads scope once into a local, so a concurrent change cannot cause a null dereference.
         */
        void close() { cancelled = true; ScreenNetworkRequest current = scope; if (current != null) current.close(); }
    }

    /**
     * A null result is the artwork-mode success; a null outcome means failure.
     */
    private record NetworkOutcome(AchievementRefresh.Result result) {
    }
}
