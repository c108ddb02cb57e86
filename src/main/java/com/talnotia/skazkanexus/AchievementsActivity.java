/*
 * Lists the signed-in owner's library games that have synced achievements, filtered by a search
 * box, and drives a bulk achievement sync for the whole library. Rendering runs through
 * renderWork. A background builder reads the stores into an AchievementRender, and
 * bindAchievementRender applies it on the activity only while its binding is still visible. A bulk
 * sync starts with a BulkObserver and a BulkAdmission submitted to bulkAdmissionWork.
 * applyBulkStart takes the result, and progress then reaches achievementProgress through the
 * observer. Every async callback compares displayedBinding, bulkGeneration, bulkObserver and
 * bulkAdmission by identity to drop stale work, and onStop and onDestroy cancel everything in
 * flight.
 */
package com.talnotia.skazkanexus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.achievements.AchievementBulkSync;
import com.talnotia.skazkanexus.achievements.AchievementStore;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.ui.CatalogWindow;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork.Binding;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class AchievementsActivity extends BaseActivity implements AchievementBulkSync.Observer {
  /**
   * Page step: "show more" adds this to visibleLimit and a search change resets visibleLimit to
   * it.
   */
  private static final int PAGE_SIZE = 50;
  /**
   * 12 * 60 * 60 * 1000 = 43,200,000 ms, i.e. twelve hours.
   */
  private static final long FRESH_MS = 12L * 60L * 60L * 1000L;
  /**
   * Games with synced achievements from the last bound render, before the query filter;
   * renderSyncIdle reads its size.
   */
  private final ArrayList<LibraryGame> availableGames = new ArrayList<>();
  private LibraryStore library;
  private AchievementStore achievements;
  private SteamSessionStore session;
  private NexusMediaClient media;
  private TextView syncStatus;
  private ProgressBar syncProgress;
  private Button syncAll;
  private EditText search;
  private LinearLayout gamesContainer;
  private Button showMore;
  private CatalogWindow window;
  private NexusPrivateUiWork<AchievementsActivity> renderWork;
  private CatalogWork<AchievementsActivity> bulkAdmissionWork;
  /**
   * Binding of the frame currently on screen; null means no private data is shown, and async
   * callbacks compare against it by identity.
   */
  private NexusPrivateUiWork.Binding displayedBinding;
  private BulkAdmission bulkAdmission;
  private int visibleLimit = PAGE_SIZE;
  /**
   * Set in onResume and cleared first in onStop; rendering, binding and progress are all ignored
   * while false.
   */
  private boolean resumed;
  /**
   * True from a sync click until a done, failed or paused report, a failed start, or cancelBulk.
   */
  private volatile boolean bulkRunning;
  /**
   * Bumped on every start and every cancel, so an observer created earlier no longer matches and
   * its progress is dropped.
   */
  private int bulkGeneration;
  private BulkObserver bulkObserver;
  private AchievementBulkSync.Handle bulkHandle;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.activity_achievements);
    library = new LibraryStore(this);
    achievements = new AchievementStore(this);
    session = new SteamSessionStore(this);
    media = new NexusMediaClient(this);
    renderWork = new NexusPrivateUiWork<>(this);
    bulkAdmissionWork = new CatalogWork<>(this);
    gamesContainer = findViewById(R.id.achievementGamesContainer);
    window = new CatalogWindow(gamesContainer, media, 110);
    search = findViewById(R.id.achievementSearch);
    showMore = findViewById(R.id.achievementShowMore);
    syncAll = findViewById(R.id.achievementSyncAll);
    syncStatus = findViewById(R.id.achievementSyncStatus);
    syncProgress = findViewById(R.id.achievementSyncProgress);
    findViewById(R.id.achievementBack).setOnClickListener(v -> finish());
    syncAll.setOnClickListener(v -> syncAllAchievements());
    showMore.setOnClickListener(v -> {
      // With PAGE_SIZE 50, the first click raises the limit from 50 to 100 and re-renders.
      visibleLimit += PAGE_SIZE;
      renderGames();
    });
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
        // A new query starts again from the first page.
        visibleLimit = PAGE_SIZE;
        renderGames();
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    // resumed is still false here, so this render returns at once; the first real render comes
    // from reload in onResume.
    reload();
    renderSyncIdle();
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // The callback cancels any bulk sync and clears the shown frame, and reloads only when refresh
    // is true; when it fires is decided by NexusPrivateUiWork.
    renderWork.resume((view, refresh) -> {
      view.cancelBulk();
      view.clearPrivateFrame();
      if (refresh) view.reload();
    });
    // A binding that stopped being visible while paused must not keep its data on screen.
    if (displayedBinding != null && !displayedBinding.visible()) clearPrivateFrame();
    // While a bulk sync runs, the screen is refreshed by the "done" branch of achievementProgress
    // instead.
    if (library != null && !bulkRunning) reload();
  }

  private void reload() {
    renderGames();
  }

  /**
   * Same test as the filter in buildAchievementRender, plus a positive appId and a non-blank
   * owner; owner must be non-null, because isBlank is called on it.
   */
  private boolean supported(LibraryGame g, String owner) {
    return g != null && g.appId > 0
        && !owner.isBlank()
        && !"no_achievements".equals(achievements.source(owner, g.appId))
        && achievements.syncedAt(owner, g.appId) > 0
        && achievements.hasItems(owner, g.appId);
  }

  private void syncAllAchievements() {
    // The button doubles as cancel while a sync runs.
    if (bulkRunning) {
      cancelBulk();
      return;
    }
    // With no visible bound frame there is no session to sync with, so this only requests a render
    // and shows the syncing text.
    if (!frameReady()) {
      syncStatus.setText(R.string.common_syncing);
      renderGames();
      return;
    }
    Binding binding = displayedBinding;
    if (binding.expected.tokens == null || !binding.expected.tokens.isUsable()) {
      syncStatus.setText(R.string.achievement_sign_in_required);
      return;
    }
    // The UI switches to cancel mode before admission runs; the button stays enabled so the user
    // can cancel at once.
    bulkRunning = true;
    syncAll.setEnabled(true);
    syncAll.setText(android.R.string.cancel);
    syncStatus.setText(R.string.achievement_sync_library_first);
    // ++bulkGeneration ties the new observer to this run; a later cancelBulk bumps it again, so
    // this observer goes stale.
    BulkObserver observer = new BulkObserver(this, binding, ++bulkGeneration);
    bulkObserver = observer;
    BulkAdmission admission = new BulkAdmission(binding, observer,
        AchievementBulkSync.admissionDeadline());
    bulkAdmission = admission;
    // When the work queue refuses the task, every piece of start state is rolled back and the
    // failure is shown.
    if (!bulkAdmissionWork.submit(admission, AchievementsActivity::applyBulkStart)) {
      admission.cancel();
      bulkAdmission = null;
      bulkObserver = null;
      bulkRunning = false;
      syncAll.setEnabled(true);
      syncAll.setText(R.string.achievement_sync_all);
      syncStatus.setText(R.string.achievement_sync_failed);
    }
  }

  private void applyBulkStart(BulkStart start) {
    // Any mismatch means the run was cancelled, replaced, or its frame changed while admission
    // ran, so the result is ignored.
    if (bulkAdmission != start.admission || !frameReady()
        || bulkObserver != start.admission.observer
        || displayedBinding != start.admission.binding) return;
    bulkAdmission = null;
    // On a failed start the observer is closed; the frame is cleared only when the session check
    // inside admission also failed.
    if (start.failed) {
      start.admission.observer.closed = true;
      bulkObserver = null;
      bulkRunning = false;
      syncAll.setEnabled(true);
      syncAll.setText(R.string.achievement_sync_all);
      if (!start.authorized) clearPrivateFrame();
      syncStatus.setText(R.string.achievement_sync_failed);
      return;
    }
    // A done, failed or paused report may already have cleared bulkRunning, in which case the
    // handle is not kept.
    if (bulkRunning) bulkHandle = start.handle;
  }

  private void cancelBulk() {
    boolean wasRunning = bulkRunning;
    // The generation is bumped first so progress already in flight fails the observer's check,
    // even before closed is seen.
    bulkGeneration++;
    if (bulkObserver != null) bulkObserver.closed = true;
    bulkObserver = null;
    BulkAdmission admission = bulkAdmission;
    // Cancelling the admission also cancels the pending handle it created, covering a start that
    // has not returned yet.
    if (admission != null) admission.cancel();
    bulkAdmission = null;
    if (bulkAdmissionWork != null) bulkAdmissionWork.cancel();
    if (bulkHandle != null) bulkHandle.cancel();
    bulkHandle = null;
    bulkRunning = false;
    // Status text changes only when a run was active, so stop and destroy leave an idle status
    // alone.
    if (syncAll != null && wasRunning) {
      syncAll.setEnabled(true);
      syncAll.setText(R.string.achievement_sync_all);
      syncStatus.setText(R.string.achievement_sync_paused);
    }
  }

  @Override public void achievementProgress(AchievementBulkSync.Progress p) {
    // Besides the observer's checks, the report must be for the owner now shown; currentSteamId is
    // empty when no frame is ready.
    if (!frameReady() || !p.owner.equals(currentSteamId())
        || isDestroyed() || isFinishing()) return;
    bulkRunning = "running".equals(p.state);
    syncAll.setEnabled(true);
    syncAll.setText(bulkRunning ? android.R.string.cancel : R.string.achievement_sync_all);
    // Percent is at least 1 once work exists: done 1 of total 300 gives 100 / 300 = 0, shown as 1;
    // total 0 shows 0.
    syncProgress.setProgress(p.total <= 0 ? 0 : Math.max(1, p.done * 100 / p.total));
    if ("done".equals(p.state)) {
      if (bulkObserver != null) bulkObserver.closed = true;
      bulkObserver = null;
      bulkAdmission = null;
      bulkHandle = null;
      syncProgress.setProgress(100);
      syncStatus.setText(getString(R.string.achievement_sync_all_done_rich,
          p.completed, p.unsupported, p.failed));
      // Reload so games synced during the run appear in the list.
      reload();
    } else if (bulkRunning) {
      syncStatus.setText(getString(R.string.achievement_sync_all_progress_rich,
          p.done, p.total, p.completed, p.unsupported, p.failed));
    } else {
      // Any state other than running or done ends the run; "failed" gets the failure text and
      // everything else the paused text.
      if (bulkObserver != null) bulkObserver.closed = true;
      bulkObserver = null;
      bulkAdmission = null;
      bulkHandle = null;
      syncStatus.setText("failed".equals(p.state)
          ? R.string.achievement_sync_failed : R.string.achievement_sync_paused);
    }
  }

  private void renderGames() {
    if (!resumed || renderWork == null) return;
    Binding binding = displayedBinding;
    // The query is trimmed and lowercased on the UI thread because the builder runs off it and
    // must not touch views.
    String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
    Context app = getApplicationContext();
    if (displayedBinding == null) syncAll.setEnabled(false);
    if (!renderWork.submit(fallback -> {
      // With no binding on screen, the builder uses the fallback binding supplied by renderWork.
      Binding current = binding == null ? fallback : binding;
      // check runs before and after the build, so a binding that became invalid throws and goes to
      // the error callback, which clears the frame.
      current.check();
      AchievementRender render = buildAchievementRender(app, current.owner, query);
      current.check();
      render.binding = current;
      return render;
    }, AchievementsActivity::bindAchievementRender,
        (view, caught) -> {
          view.clearPrivateFrame();
          view.syncStatus.setText(R.string.achievement_sync_failed);
        })) {
      // A refused submit re-enables the button and shows the failure text.
      syncAll.setEnabled(true);
      syncStatus.setText(R.string.achievement_sync_failed);
    }
  }

  private static AchievementRender buildAchievementRender(Context app, String owner,
      String query) throws Exception {
    // Stores are created from the application context, so the builder holds no reference to the
    // activity.
    AchievementStore achievements = new AchievementStore(app);
    ArrayList<LibraryGame> games = new ArrayList<>(new LibraryStore(app).gamesById(owner).values());
    // Case-insensitive name order, then appId: "alpha" sorts before "Beta", and two games named
    // "Doom" sort by appId.
    games.sort(Comparator.comparing((LibraryGame g) -> g.name,
        String.CASE_INSENSITIVE_ORDER).thenComparingInt(g -> g.appId));
    AchievementRender render = new AchievementRender();
    render.owner = owner;
    render.query = query;
    ArrayList<LibraryGame> available = new ArrayList<>();
    ArrayList<AchievementRow> rows = new ArrayList<>();
    for (LibraryGame game : games) {
      // Lets renderWork stop a build that has been superseded.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      if ("no_achievements".equals(achievements.source(owner, game.appId))
          || achievements.syncedAt(owner, game.appId) <= 0
          || !achievements.hasItems(owner, game.appId)) continue;
      // Added before the query test, so the summary can show the filtered count against the full
      // total.
      available.add(game);
      // Matches on name or appId digits: the query "57" matches appId 570.
      if (!query.isEmpty() && !game.name.toLowerCase(Locale.ROOT).contains(query)
          && !Integer.toString(game.appId).contains(query)) continue;
      AchievementRow row = new AchievementRow();
      row.game = game;
      row.total = achievements.count(owner, game.appId);
      row.unlocked = achievements.unlockedCount(owner, game.appId);
      row.synced = achievements.syncedAt(owner, game.appId);
      rows.add(row);
    }
    render.available = List.copyOf(available);
    render.filtered = List.copyOf(rows);
    render.progress = AchievementBulkSync.status(app, owner);
    return render;
  }

  private void bindAchievementRender(AchievementRender render) {
    // Results that arrive after onStop, or for a binding no longer visible, are dropped without
    // being shown.
    if (!resumed || !render.binding.visible()) return;
    displayedBinding = render.binding;
    syncAll.setEnabled(true);
    // Stored paused or failed progress is shown only when no local run owns the progress bar; here
    // a small ratio rounds down to 0.
    if (!bulkRunning && ("paused".equals(render.progress.state) || "failed".equals(render.progress.state))) {
      syncProgress.setProgress(render.progress.total <= 0 ? 0
          : render.progress.done * 100 / render.progress.total);
      syncStatus.setText("failed".equals(render.progress.state)
          ? R.string.achievement_sync_failed : R.string.achievement_sync_paused);
    }
    // Refreshed on every bind so renderSyncIdle and later counts follow the latest unfiltered set.
    availableGames.clear();
    availableGames.addAll(render.available);
    List<AchievementRow> rows = render.filtered;
    ((TextView) findViewById(R.id.achievementGamesSummary)).setText(render.query.isEmpty()
        ? getString(R.string.achievement_games_summary, render.available.size())
        : getString(R.string.achievement_games_filter_summary, rows.size(), render.available.size()));
    // Two empty cases: no supported games at all, or none matching the query.
    if (rows.isEmpty()) {
      window.clear();
      TextView empty = new TextView(this);
      empty.setText(render.available.isEmpty() ? R.string.achievement_games_empty_supported
          : R.string.achievement_search_empty);
      empty.setPadding(0, dpValue(12), 0, dpValue(12));
      gamesContainer.addView(empty);
      showMore.setVisibility(View.GONE);
      return;
    }
    int visible = Math.min(rows.size(), visibleLimit);
    // Each row is keyed by "app:" plus its appId, with a content string built from name, total,
    // unlocked and synced.
    window.submit(rows.subList(0, visible), false, false, render.owner,
        row -> "app:" + row.game.appId,
        row -> row.game.name + ":" + row.total + ":" + row.unlocked + ":" + row.synced,
        this::createGameCard);
    int remaining = rows.size() - visible;
    showMore.setVisibility(remaining > 0 ? View.VISIBLE : View.GONE);
    if (remaining > 0) {
      // With 120 remaining, the button offers the next 50 of 120.
      int next = Math.min(PAGE_SIZE, remaining);
      showMore.setText(getString(R.string.library_show_more, next, remaining));
    }
    restoreResponsiveScrollPositionIfPending();
  }

  private View createGameCard(AchievementRow row) {
    LibraryGame game = row.game;
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPadding(dpValue(11), dpValue(11), dpValue(13), dpValue(11));
    ImageView cover = new ImageView(this);
    cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
    LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(dpValue(112), dpValue(64));
    coverParams.rightMargin = dpValue(13);
    card.addView(cover, coverParams);
    // The cover image URL is built from the appId, and the preview is requested with a cache key
    // in the same appId form.
    String headerUrl = "https://cdn.akamai.steamstatic.com/steam/apps/" + game.appId + "/header.jpg";
    media.loadPreview(cover, headerUrl, "achievement-game:" + game.appId, 460, 215);
    LinearLayout text = new LinearLayout(this);
    text.setOrientation(LinearLayout.VERTICAL);
    TextView title = new TextView(this);
    // Blank or null names fall back to "AppID " plus the id.
    title.setText(game.name == null || game.name.isBlank() ? "AppID " + game.appId : game.name);
    title.setTextSize(16);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(title);
    int total = row.total;
    int unlocked = row.unlocked;
    long synced = row.synced;
    // 7 of 9 unlocked gives 77.8, rounded to 78; total 0 gives 0 and avoids division by zero.
    int percent = total <= 0 ? 0 : Math.round(unlocked * 100f / total);
    TextView progress = new TextView(this);
    progress.setText(synced > 0
        ? getString(R.string.achievement_game_progress, unlocked, total, percent)
        : getString(R.string.achievement_game_waiting_sync));
    progress.setTextSize(12);
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, -2);
    progressParams.topMargin = dpValue(5);
    text.addView(progress, progressParams);
    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    bar.setProgress(percent);
    LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, dpValue(6));
    barParams.topMargin = dpValue(7);
    text.addView(bar, barParams);
    card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    // The binding is captured when the card is built; a click after the frame has changed is
    // ignored.
    Binding binding = displayedBinding;
    card.setOnClickListener(clicked -> {
      if (!frameReady() || displayedBinding != binding) return;
      startActivity(new Intent(this, AchievementDetailActivity.class)
          .putExtra("app_id", game.appId));
    });
    polishDynamicSurface(card);
    LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(-1, -2);
    spacing.bottomMargin = dpValue(8);
    return card;
  }

  private void renderSyncIdle() {
    // At onCreate availableGames is still empty, so the empty idle text is shown.
    int available = availableGames.size();
    syncStatus.setText(available == 0
        ? R.string.achievement_sync_all_idle_empty : R.string.achievement_sync_all_idle);
    syncProgress.setProgress(0);
  }

  private boolean frameReady() {
    // A bound binding counts as ready only while it is still visible and the activity is resumed.
    return resumed && displayedBinding != null && displayedBinding.visible();
  }

  private String currentSteamId() {
    return frameReady() ? displayedBinding.owner : "";
  }

  /**
   * Fields are null-checked because this also runs from callbacks set up before or torn down after
   * the views.
   */
  private void clearPrivateFrame() {
    displayedBinding = null;
    availableGames.clear();
    if (window != null) window.clear();
    if (gamesContainer != null) gamesContainer.removeAllViews();
    if (showMore != null) showMore.setVisibility(View.GONE);
    if (syncAll != null) syncAll.setEnabled(true);
    if (syncProgress != null) syncProgress.setProgress(0);
    if (syncStatus != null) syncStatus.setText(R.string.achievement_sync_all_idle_empty);
    if (syncAll != null) syncAll.setText(R.string.achievement_sync_all);
    ((TextView) findViewById(R.id.achievementGamesSummary)).setText(R.string.game_metric_unknown);
  }

  private int dpValue(int value) {
    // 12 dp at density 2.75 is 33 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override protected void onStop() {
    // resumed is cleared first so results and progress that arrive during teardown are rejected.
    resumed = false;
    cancelBulk();
    if (renderWork != null) renderWork.stop();
    super.onStop();
  }

  @Override protected void onDestroy() {
    cancelBulk();
    // cancelBulk runs first so the admission is cancelled before its work queue is closed.
    if (bulkAdmissionWork != null) bulkAdmissionWork.close();
    if (renderWork != null) renderWork.close();
    if (window != null) window.close();
    if (media != null) media.releaseAll();
    super.onDestroy();
  }

  /**
   * Immutable snapshot handed from the background builder to bindAchievementRender.
   */
  private static final class AchievementRender {
    NexusPrivateUiWork.Binding binding;
    String owner;
    String query;
    List<LibraryGame> available;
    List<AchievementRow> filtered;
    AchievementBulkSync.Progress progress;
  }

  private static final class AchievementRow {
    LibraryGame game;
    int total;
    int unlocked;
    long synced;
  }

  /**
   * Runs on bulkAdmissionWork; handle starts as a pending handle so a cancel before start()
   * returns still reaches the sync.
   */
  private static final class BulkAdmission implements Callable<BulkStart> {
    final NexusPrivateUiWork.Binding binding;
    final BulkObserver observer;
    final long deadline;
    final AtomicReference<AchievementBulkSync.Handle> handle = new AtomicReference<>();
    volatile boolean cancelled;

    BulkAdmission(NexusPrivateUiWork.Binding binding, BulkObserver observer, long deadline) {
      this.binding = binding;
      this.observer = observer;
      this.deadline = deadline;
      handle.set(AchievementBulkSync.pending(observer));
    }

    /**
     * cancelled is rechecked after each blocking step; a start that finishes after a cancel is
     * itself cancelled and reported as failed.
     */
    @Override public BulkStart call() {
      try {
        if (cancelled) throw new IOException("bulk_admission_retired");
        binding.check();
        if (cancelled) throw new IOException("bulk_admission_retired");
        AchievementBulkSync.Handle started = AchievementBulkSync.start(binding.app,
            binding.expected, observer, deadline, handle.get());
        if (cancelled) {
          started.cancel();
          return new BulkStart(this, null, true, false);
        }
        return new BulkStart(this, started, false, true);
      } catch (Exception ignored) {
        // A failed start still reports whether the session itself is valid.
        boolean authorized;
        try {
          binding.check();
          authorized = true;
        } catch (Exception ignoredAgain) {
          authorized = false;
        }
        return new BulkStart(this, null, true, authorized);
      }
    }

    void cancel() {
      // The volatile flag is read by call on another thread, and closing the observer stops its
      // progress even if start() still completes.
      cancelled = true;
      observer.closed = true;
      AchievementBulkSync.Handle value = handle.get();
      if (value != null) value.cancel();
    }
  }

  /**
   * failed marks an unusable start; authorized records whether the binding check still passed at
   * that point.
   */
  private record BulkStart(BulkAdmission admission, AchievementBulkSync.Handle handle,
      boolean failed, boolean authorized) {}

  /**
   * Holds the activity weakly so a running sync does not keep it alive, and forwards progress only
   * while every identity check still matches.
   */
  private static final class BulkObserver implements AchievementBulkSync.Observer {
    final WeakReference<AchievementsActivity> target;
    final NexusPrivateUiWork.Binding binding;
    final int generation;
    volatile boolean closed;

    BulkObserver(AchievementsActivity owner, NexusPrivateUiWork.Binding binding, int generation) {
      target = new WeakReference<>(owner);
      this.binding = binding;
      this.generation = generation;
    }

    @Override public void achievementProgress(AchievementBulkSync.Progress progress) {
      AchievementsActivity owner = target.get();
      if (closed || owner == null || !owner.resumed || owner.bulkObserver != this
          || owner.bulkGeneration != generation
          || owner.displayedBinding != binding || !binding.visible()) return;
      owner.achievementProgress(progress);
    }
  }
}
