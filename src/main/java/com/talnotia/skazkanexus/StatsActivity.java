/*
 * Shows a stats page for the signed-in account, built from locally stored library, profile and
 * badge data, and lets the user ask for a network refresh of that data. On resume, requestFrame
 * hands prepare to the models worker, which reads the stores off the UI thread and returns an
 * immutable Frame; bindFrame writes that Frame into the views and the top-games list. The refresh
 * button starts a Fetch on networkWork, and its Delivery comes back to bindNetworkStats, which on
 * success rebuilds the Frame from the updated stores. Every result is matched by reference against
 * the current frame's binding and the active Fetch, so late work from a retired page or a replaced
 * request is dropped. retire and clearFrame reset all of this when the session changes or the
 * binding is no longer visible.
 */
package com.talnotia.skazkanexus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tools.r8.RecordTag;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.update.UpdateManifest$0;
import com.talnotia.skazkanexus.badges.BadgeStore;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.profile.ProfileStore;
import com.talnotia.skazkanexus.stats.SharedFarmStatsPanel;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.webapi.SteamBadges;
import com.talnotia.skazkanexus.steam.webapi.SteamRecentGame;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class StatsActivity extends BaseActivity {

  /**
   * Immutable snapshot of everything the page shows, computed once per build so the UI thread only
   * formats values. Each known flag says whether its counts came from synced data; when a flag is
   * false, the matching counts are zero or unused.
   */
  private static final class Frame extends RecordTag {
    private final NexusPrivateUiWork.Binding binding;
    private final boolean libraryKnown;
    private final int games;
    private final int played;
    private final long minutes;
    private final boolean profileKnown;
    private final int level;
    private final boolean badgesKnown;
    private final int badges;
    private final long twoWeeks;
    /**
     * Holds at most ten games, already sorted by descending playtime and copied into an
     * unmodifiable list by prepare.
     */
    private final List<LibraryGame> top;
    private final com.talnotia.skazka.android.theme.ThemePalette palette;
    private final NexusDesignSystem.Tokens tokens;

    private Frame(
        NexusPrivateUiWork.Binding binding,
        boolean libraryKnown,
        int games,
        int played,
        long minutes,
        boolean profileKnown,
        int level,
        boolean badgesKnown,
        int badges,
        long twoWeeks,
        List<LibraryGame> top,
        com.talnotia.skazka.android.theme.ThemePalette palette,
        NexusDesignSystem.Tokens tokens) {
      this.binding = binding;
      this.libraryKnown = libraryKnown;
      this.games = games;
      this.played = played;
      this.minutes = minutes;
      this.profileKnown = profileKnown;
      this.level = level;
      this.badgesKnown = badgesKnown;
      this.badges = badges;
      this.twoWeeks = twoWeeks;
      this.top = top;
      this.palette = palette;
      this.tokens = tokens;
    }

    public int badges() {
      return badges;
    }

    public boolean badgesKnown() {
      return badgesKnown;
    }

    public NexusPrivateUiWork.Binding binding() {
      return binding;
    }

    /**
     * Equality covers all thirteen components, primitives by value and references through
     * Objects.equals.
     */
    @Override
    public final boolean equals(Object o) {
      return recordEquals(o);
    }

    public int games() {
      return games;
    }

    @Override
    public final int hashCode() {
      // The hash is taken over the same thirteen components that recordEquals compares, so equal
      // frames hash alike.
      return UpdateManifest$0.m(libraryKnown, profileKnown, badgesKnown, games, played, level, badges, minutes, twoWeeks, binding, top, palette, tokens);
    }

    public int level() {
      return level;
    }

    public boolean libraryKnown() {
      return libraryKnown;
    }

    public long minutes() {
      return minutes;
    }

    public com.talnotia.skazka.android.theme.ThemePalette palette() {
      return palette;
    }

    public int played() {
      return played;
    }

    public boolean profileKnown() {
      return profileKnown;
    }

    @Override
    public final String toString() {
      // The field-name string must list components in the same order as recordFields returns them.
      return UpdateManifest$0.m(recordFields(), Frame.class, "binding;libraryKnown;games;played;minutes;profileKnown;level;badgesKnown;badges;twoWeeks;top;palette;tokens");
    }

    public NexusDesignSystem.Tokens tokens() {
      return tokens;
    }

    public List<LibraryGame> top() {
      return top;
    }

    public long twoWeeks() {
      return twoWeeks;
    }

    private boolean recordEquals(Object o) {
      if (!(o instanceof Frame)) return false;
      Frame other = (Frame) o;
      return libraryKnown == other.libraryKnown
          && profileKnown == other.profileKnown
          && badgesKnown == other.badgesKnown
          && games == other.games
          && played == other.played
          && level == other.level
          && badges == other.badges
          && minutes == other.minutes
          && twoWeeks == other.twoWeeks
          && Objects.equals(binding, other.binding)
          && Objects.equals(top, other.top)
          && Objects.equals(palette, other.palette)
          && Objects.equals(tokens, other.tokens);
    }

    private Object[] recordFields() {
      return new Object[] {
        binding, libraryKnown, games, played, minutes, profileKnown, level, badgesKnown, badges, twoWeeks, top, palette, tokens
      };
    }
  }

  /**
   * One network refresh of the account's stats, run on a worker thread and cancellable from the UI
   * thread through close(). A Fetch is used once; startRefresh creates a new one for every
   * refresh.
   */
  private static final class Fetch implements Callable<Delivery>, AutoCloseable {
    final NexusPrivateUiWork.Binding binding;
    /**
     * Passed unchanged to ScreenNetworkRequest.forAccountRead as that request's deadline.
     */
    final long deadline;
    /**
     * Published here so close(), running on another thread, can reach the request context that
     * call() opened.
     */
    final AtomicReference<ScreenNetworkRequest> request = new AtomicReference<>();
    /**
     * Volatile because close() sets it from the UI thread while call() reads it on the worker.
     */
    volatile boolean cancelled;

    Fetch(NexusPrivateUiWork.Binding binding, long deadline) {
      this.binding = binding;
      this.deadline = deadline;
    }

    /**
     * Always returns a Delivery, even on failure. Only the current flag tells whether the outcome
     * still belongs to the page, and the finally block always finishes a context once it exists.
     */
    @Override
    public Delivery call() {
      ScreenNetworkRequest context = null;
      // Starts as the failure message, so any exception thrown before the refresh reports a failed
      // sync.
      int status = R.string.common_sync_failed;
      try {
        // Stops at once when close() ran before the worker started, and throws so the catch path
        // marks the result as not current.
        if (cancelled) throw new IOException("stats_retired");
        binding.check();
        context = ScreenNetworkRequest.forAccountRead(binding.app, binding.expected, deadline);
        request.set(context);
        // close() may have read the reference before set() stored it and so missed this context;
        // closing here covers that race.
        if (cancelled) context.close();
        context.check();
        // Only the status of the refresh is kept; the fetched data itself is not handed back
        // through the Delivery.
        status = ScreenDetailRefresh.stats(context).status;
        context.check();
        // Rechecked after the network call so a binding that changed during the request turns the
        // result into a failure.
        binding.check();
        return new Delivery(this, status, true);
      } catch (Exception fail) {
        // The failure still belongs to this page while the binding and request context are unchanged.
        boolean current = false;
        // A cancelled fetch is never current, so cancellation cannot clear a newer page state.
        if (!cancelled) {
          try {
            binding.check();
            // With no context, the failure happened before a request existed, and the outcome is
            // current as long as the binding still checks out.
            current = context == null || context.contextMatches();
          } catch (Exception recheck) {
            current = false;
          }
        }
        return new Delivery(this, status, current);
      } finally {
        if (context != null) context.finish();
      }
    }

    @Override
    public void close() {
      cancelled = true;
      ScreenNetworkRequest current = request.get();
      if (current != null) current.close();
    }
  }

  /**
   * Result of one Fetch handed back to the UI thread. It holds the Fetch for identity checks, a
   * string resource id for the status line, and whether the outcome still belongs to the current
   * binding.
   */
  private static final class Delivery extends RecordTag {
    private final Fetch fetch;
    private final int status;
    private final boolean current;

    private Delivery(Fetch fetch, int status, boolean current) {
      this.fetch = fetch;
      this.status = status;
      this.current = current;
    }

    public boolean current() {
      return current;
    }

    @Override
    public final boolean equals(Object o) {
      return recordEquals(o);
    }

    public Fetch fetch() {
      return fetch;
    }

    @Override
    public final int hashCode() {
      return UpdateManifest$0.m(current, status, fetch);
    }

    public int status() {
      return status;
    }

    @Override
    public final String toString() {
      return UpdateManifest$0.m(recordFields(), Delivery.class, "fetch;status;current");
    }

    private boolean recordEquals(Object o) {
      if (!(o instanceof Delivery)) return false;
      Delivery other = (Delivery) o;
      return current == other.current && status == other.status && Objects.equals(fetch, other.fetch);
    }

    private Object[] recordFields() {
      return new Object[] {fetch, status, current};
    }
  }

  private NexusMediaClient media;
  private CatalogWork<StatsActivity> networkWork;
  private NexusPrivateUiWork<StatsActivity> models;
  /**
   * The only Fetch whose Delivery is accepted, compared by reference in bindNetworkStats. It is
   * null when no refresh is running.
   */
  private Fetch networkRequest;
  private SharedFarmStatsPanel sharedFarm;
  /**
   * Binding that sharedFarm was last resumed for. Setting it to null makes the next bindFrame
   * resume the panel again.
   */
  private NexusPrivateUiWork.Binding sharedBinding;
  private Frame frame;
  private LinearLayout topList;
  private Button refresh;
  private boolean resumed;
  /**
   * A refresh asked for before a frame was ready. bindFrame replays it once, and only while
   * pendingEpoch still equals the frame's binding epoch.
   */
  private boolean pendingRefresh;
  private long pendingEpoch;
  private long pendingDeadline;
  /**
   * Deadline for the automatic shared-farm refresh that runs when a new binding is first shown.
   */
  private long autoDeadline;
  /**
   * Session epoch taken at resume. Manual refresh is ignored once SessionBoundary no longer
   * reports it as current.
   */
  private long pageEpoch;
  /**
   * True from startRefresh until a Delivery is bound or the fetch is cancelled. It blocks a second
   * refresh and keeps bindFrame from re-enabling the button.
   */
  private volatile boolean refreshing;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_stats);
    GridLayout metricsGrid = findViewById(R.id.statsMetricsGrid);
    Configuration config = getResources().getConfiguration();
    // Example: a phone in portrait, 411dp wide and 800dp high, gets one column; turning it to
    // landscape, or using any device 600dp or more, gets three.
    boolean wide = config.smallestScreenWidthDp >= 600;
    boolean landscape = config.screenWidthDp > config.screenHeightDp;
    if (metricsGrid != null) {
      int columns = wide || landscape ? 3 : 1;
      metricsGrid.setColumnCount(columns);
    }
    networkWork = new CatalogWork<>(this);
    models = new NexusPrivateUiWork<>(this);
    sharedFarm = new SharedFarmStatsPanel(this);
    // Kept stopped until bindFrame resumes it with a binding, so it does no work before a frame
    // exists.
    sharedFarm.stop();
    LinearLayout farm = findViewById(R.id.statsFarmCard);
    farm.removeAllViews();
    farm.addView(sharedFarm);
    media = new NexusMediaClient(this);
    refresh = findViewById(R.id.statsRefresh);
    topList = findViewById(R.id.statsTopList);
    findViewById(R.id.statsBack).setOnClickListener(v -> finish());
    refresh.setOnClickListener(v -> refreshNetworkStats());
    // Shows the placeholder texts until the first frame is bound.
    clearFrame();
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    pageEpoch = SessionBoundary.epoch();
    autoDeadline = ScreenNetworkRequest.publicFactsDeadline();
    // When the callback runs, the page is retired and takes a fresh epoch and deadline; it
    // re-renders only when accepted is true.
    models.resume((self, accepted) -> {
      self.retire();
      self.pageEpoch = SessionBoundary.epoch();
      self.autoDeadline = ScreenNetworkRequest.publicFactsDeadline();
      if (accepted) self.render();
    });
    // A frame kept from an earlier visit whose binding is no longer visible is cleared before the
    // new build starts.
    if (frame != null && !frame.binding.visible()) retire();
    render();
  }

  /**
   * Clears pending work and sharedBinding so the next resume starts a fresh panel binding instead
   * of reusing the stopped one.
   */
  @Override
  protected void onStop() {
    resumed = false;
    pendingRefresh = false;
    if (sharedFarm != null) sharedFarm.stop();
    sharedBinding = null;
    cancelNetworkStats();
    if (models != null) models.stop();
    if (media != null) media.releaseAll();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    cancelNetworkStats();
    if (networkWork != null) networkWork.close();
    if (models != null) models.close();
    if (sharedFarm != null) sharedFarm.close();
    if (media != null) media.releaseAll();
    super.onDestroy();
  }

  private void render() {
    requestFrame(0);
  }

  /**
   * Runs from the refresh button. Without a visible frame the request is parked in the pending
   * fields with its own deadline and replayed after the next bind.
   */
  private void refreshNetworkStats() {
    if (!resumed || !SessionBoundary.current(pageEpoch) || refreshing) return;
    long deadline = ScreenNetworkRequest.publicFactsDeadline();
    if (!ready()) {
      pendingRefresh = true;
      pendingEpoch = pageEpoch;
      pendingDeadline = deadline;
      setStatus(R.string.stats_profile_syncing);
      render();
      return;
    }
    startRefresh(frame, deadline);
  }

  /**
   * True only while resumed and holding a frame whose binding is still visible; every refresh and
   * click path checks it.
   */
  private boolean ready() {
    return resumed && frame != null && frame.binding.visible();
  }

  /**
   * anchor must still be the shown frame, compared by binding reference, so a refresh parked for
   * an older frame never starts against a newer one.
   */
  private void startRefresh(Frame anchor, long deadline) {
    if (!ready() || frame.binding != anchor.binding) return;
    // Without usable tokens or an owner, no network request is made and the user is asked to sign
    // in.
    if (anchor.binding.expected.tokens == null
        || !anchor.binding.expected.tokens.isUsable()
        || anchor.binding.owner.isBlank()) {
      setStatus(R.string.common_sign_in_required);
      return;
    }
    if (sharedFarm != null) sharedFarm.refreshAsync(true, deadline);
    // Cancels any earlier Fetch first, so at most one is in flight and networkRequest names it.
    cancelNetworkStats();
    Fetch request = new Fetch(anchor.binding, deadline);
    networkRequest = request;
    refreshing = true;
    refresh.setEnabled(false);
    setStatus(R.string.stats_profile_syncing);
    // If submission is refused, cancelling resets refreshing and re-enables the button before the
    // failure is shown.
    if (!networkWork.submit(request, (self, result) -> self.bindNetworkStats(result))) {
      cancelNetworkStats();
      setStatus(R.string.common_sync_failed);
    }
  }

  /**
   * Runs on the UI thread with a Fetch's outcome. Results from replaced fetches, or from a frame
   * that is no longer ready, are dropped without touching state.
   */
  private void bindNetworkStats(Delivery result) {
    if (networkRequest != result.fetch || !ready() || frame.binding != result.fetch.binding) return;
    networkRequest = null;
    refreshing = false;
    refresh.setEnabled(true);
    // A result that no longer matches its binding or context clears the whole page instead of
    // showing stale numbers.
    if (!result.current) {
      retire();
      setStatus(R.string.common_sync_failed);
      return;
    }
    // Only success rebuilds the frame from the stores. The status is passed along so bindFrame
    // shows it again after the rebuild, and it is also set right away.
    setStatus(result.status);
    if (result.status == R.string.common_sync_success) requestFrame(result.status);
  }

  private void cancelNetworkStats() {
    Fetch current = networkRequest;
    if (current != null) current.close();
    networkRequest = null;
    if (networkWork != null) networkWork.cancel();
    refreshing = false;
    if (refresh != null) refresh.setEnabled(true);
  }

  /**
   * status is a string resource id that bindFrame shows after binding; 0 means leave the status
   * line unchanged.
   */
  private void requestFrame(int status) {
    if (!resumed || models == null) return;
    Frame current = frame;
    NexusPrivateUiWork.Binding bound = current == null ? null : current.binding;
    // The button stays disabled while the first frame loads; bindFrame re-enables it unless a
    // refresh is running.
    if (frame == null) refresh.setEnabled(false);
    if (!models.submit((binding) -> {
      // bound is read on the UI thread. When a frame exists the job keeps its binding, so a
      // rebuild cannot switch to a different one mid-flight.
      NexusPrivateUiWork.Binding expected = bound != null ? bound : binding;
      expected.check();
      Frame built = prepare(expected);
      expected.check();
      return built;
    }, (self, built) -> self.bindFrame(built, status),
        (self, error) -> {
      self.retire();
      self.setStatus(R.string.common_sync_failed);
    })) {
      refresh.setEnabled(true);
      setStatus(R.string.common_sync_failed);
    }
  }

  /**
   * Reads the stores and computes all counts; the UI thread never calls it directly. The binding
   * is checked before and after, so a binding that goes stale during the reads makes the job fail
   * rather than return old data.
   */
  private static Frame prepare(NexusPrivateUiWork.Binding binding) throws Exception {
    binding.check();
    Context context = binding.app;
    String owner = binding.owner;
    LibraryStore library = new LibraryStore(context);
    ProfileStore profileStore = new ProfileStore(context);
    BadgeStore badgeStore = new BadgeStore(context);
    // Library counts are trusted only when the stored library belongs to this owner and has been
    // synced at least once; otherwise the list is empty and all library numbers are zero.
    boolean libraryKnown = !owner.isBlank()
        && owner.equals(library.ownerSteamId())
        && library.syncedAt() > 0L;
    List<LibraryGame> games = libraryKnown
        ? library.games()
        : Collections.emptyList();
    List<LibraryGame> top = new ArrayList<>(games);
    int played = 0;
    long minutes = 0L;
    LibraryGame item;
    // The update clause adds every game's playtime after its body runs, zeros included. Example:
    // playtimes 120, 0 and 30 give played 2 and minutes 150.
    for (Iterator<LibraryGame> gameIterator = games.iterator(); gameIterator.hasNext(); minutes += (long)item.playtimeMinutes) {
      item = gameIterator.next();
      // Lets cancellation of the worker stop a long loop early.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      if (item.playtimeMinutes > 0) {
        ++played;
      }
    }

    // Descending by playtime; List.sort is stable, so games with equal playtime keep their stored
    // order.
    top.sort(Comparator.comparingInt((LibraryGame game) -> game.playtimeMinutes).reversed());
    boolean profileKnown = !owner.isBlank() && profileStore.syncedAt(owner) > 0L;
    boolean badgesKnown = !owner.isBlank() && badgeStore.syncedAt(owner) > 0L;
    // A blank owner gets an empty badge record, so the badge count below is zero without a store
    // read.
    SteamBadges badge = owner.isBlank()
        ? new SteamBadges(0, 0, 0, 0, Collections.emptyList())
        : badgeStore.data(owner);
    long twoWeeks = 0L;
    SteamRecentGame recentGame;
    if (!owner.isBlank()) {
      // Sums each recent game's two-week playtime into twoWeeks, in minutes.
      for (Iterator<SteamRecentGame> recentIterator = profileStore.recent(owner).iterator(); recentIterator.hasNext(); twoWeeks += (long)recentGame.playtime2WeeksMinutes) {
        recentGame = recentIterator.next();
      }
    }

    int level = owner.isBlank() ? 0 : profileStore.level(owner);
    com.talnotia.skazka.android.theme.ThemePalette palette = ThemePreferences.palette(context);
    NexusDesignSystem.Tokens tokens = NexusDesignSystem.tokens(context, palette);
    binding.check();
    // The top list is cut to the first ten entries, or fewer when the library is smaller.
    return new Frame(
        binding,
        libraryKnown,
        games.size(),
        played,
        minutes,
        profileKnown,
        level,
        badgesKnown,
        badge.badges.size(),
        twoWeeks,
        List.copyOf(top.subList(0, Math.min(10, top.size()))),
        palette,
        tokens);
  }

  /**
   * Only binds while resumed and the binding is visible. The unplayed count is clamped at zero,
   * and minutes become whole hours by integer division, so 150 minutes shows as 2.
   */
  private void bindFrame(Frame value, int status) {
    if (!resumed || !value.binding.visible()) return;
    frame = value;
    if (!refreshing) {
      refresh.setEnabled(true);
    }
    ((TextView) findViewById(R.id.statsLibraryPrimary))
        .setText(
            value.libraryKnown
                ? getString(R.string.stats_library_primary, value.games)
                : getString(R.string.stats_not_received));
    ((TextView) findViewById(R.id.statsLibrarySecondary))
        .setText(
            value.libraryKnown
                ? getString(
                    R.string.stats_library_secondary,
                    value.played,
                    Math.max(0, value.games - value.played),
                    value.minutes / 60L)
                : "");
    ((TextView) findViewById(R.id.statsSteamPrimary))
        .setText(
            getString(
                R.string.stats_level_badges_known,
                value.profileKnown
                    ? Integer.toString(value.level)
                    : "—",
                value.badgesKnown
                    ? Integer.toString(value.badges)
                    : "—"));
    ((TextView) findViewById(R.id.statsSteamSecondary))
        .setText(
            value.profileKnown
                ? getString(R.string.stats_recent_hours, value.twoWeeks / 60L)
                : getString(R.string.stats_not_received));
    // A parked manual refresh for the same epoch keeps its own deadline; otherwise the automatic
    // deadline applies.
    long deadline =
        pendingRefresh && pendingEpoch == value.binding.epoch ? pendingDeadline : autoDeadline;
    // The first frame for a binding resumes the shared panel and starts a refresh that is not
    // forced; later frames for the same binding only redraw it.
    if (sharedBinding != value.binding) {
      sharedBinding = value.binding;
      sharedFarm.resumeForParent(value.binding);
      sharedFarm.refreshAsync(false, deadline);
    } else {
      sharedFarm.render();
    }
    bindTop(value);
    if (status != 0) setStatus(status);
    // The pending flag is cleared before startRefresh, so a parked refresh runs at most once; an
    // epoch mismatch discards it.
    if (pendingRefresh) {
      long pending = pendingDeadline;
      boolean current = pendingEpoch == value.binding.epoch;
      pendingRefresh = false;
      if (current) startRefresh(value, pending);
    }
  }

  /**
   * Rebuilds the top-games list from scratch on each bind, one clickable row per game with cover,
   * title and rank with hours.
   */
  private void bindTop(Frame value) {
    List<LibraryGame> top = value.top;
    topList.removeAllViews();
    if (top.isEmpty()) {
      addTopText(getString(R.string.stats_top_empty));
      return;
    }
    for (int index = 0; index < Math.min(10, top.size()); ++index) {
      LibraryGame item = top.get(index);
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dpValue(10), dpValue(9), dpValue(12), dpValue(9));
      ImageView cover = new ImageView(this);
      cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
      LinearLayout.LayoutParams coverParams =
          new LinearLayout.LayoutParams(dpValue(88), dpValue(50));
      coverParams.rightMargin = dpValue(11);
      row.addView(cover, coverParams);
      // The header image URL and cache key are both derived from appId, and the preview is
      // requested at 460 by 215.
      media.loadPreview(
          cover,
          "https://cdn.akamai.steamstatic.com/steam/apps/" + item.appId + "/header.jpg",
          "stats-top:" + item.appId,
          460,
          215);
      LinearLayout text = new LinearLayout(this);
      text.setOrientation(LinearLayout.VERTICAL);
      TextView title = new TextView(this);
      title.setText(
          item.name.isBlank()
              ? "AppID " + item.appId
              : item.name);
      title.setTextSize(14);
      title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      title.setMaxLines(2);
      title.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(title);
      TextView meta = new TextView(this);
      meta.setText(getString(R.string.stats_top_meta, index + 1, item.playtimeMinutes / 60L));
      meta.setTextSize(11);
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
      LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
      metaParams.topMargin = dpValue(4);
      text.addView(meta, metaParams);
      // Zero width with weight 1 lets the text column take whatever width the cover leaves.
      row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
      row.setClickable(true);
      row.setFocusable(true);
      // The binding is captured per row; a click after the frame was replaced does nothing.
      NexusPrivateUiWork.Binding binding = value.binding;
      row.setOnClickListener(
          ignored -> {
            if (!ready() || frame.binding != binding) return;
            startActivity(new Intent(this, GameDetailActivity.class).putExtra("app_id", item.appId));
          });
      NexusDesignSystem.styleGameCard(this, row, value.palette, value.tokens.signalBlue);
      LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
      rowParams.topMargin = dpValue(6);
      topList.addView(row, rowParams);
    }
  }

  private void addTopText(String value) {
    TextView text = new TextView(this);
    text.setText(value);
    text.setPadding(0, dpValue(8), 0, dpValue(8));
    topList.addView(text);
  }

  private String currentSteamId() {
    return ready() ? frame.binding.owner : "";
  }

  /**
   * Drops the frame and restores the placeholder texts, the same ones shown on create.
   */
  private void clearFrame() {
    frame = null;
    if (refresh != null) refresh.setEnabled(true);
    ((TextView) findViewById(R.id.statsLibraryPrimary)).setText(R.string.stats_not_received);
    ((TextView) findViewById(R.id.statsLibrarySecondary)).setText("");
    ((TextView) findViewById(R.id.statsSteamPrimary))
        .setText(getString(R.string.stats_level_badges_known, "—", "—"));
    ((TextView) findViewById(R.id.statsSteamSecondary))
        .setText(R.string.stats_not_received);
    if (topList != null) {
      topList.removeAllViews();
      addTopText(getString(R.string.stats_top_empty));
    }
  }

  /**
   * Full reset for a retired page: parked and running refreshes are cancelled, the shared panel is
   * stopped and unbound, images are released, and the placeholders come back.
   */
  private void retire() {
    pendingRefresh = false;
    cancelNetworkStats();
    if (sharedFarm != null) sharedFarm.stop();
    sharedBinding = null;
    if (media != null) media.releaseAll();
    clearFrame();
  }

  private void setStatus(int value) {
    ((TextView) findViewById(R.id.statsStatus)).setText(value);
  }

  /**
   * Converts dp to pixels with rounding; for example, 10dp at density 2.75 is 27.5, which becomes
   * 28 pixels.
   */
  private int dpValue(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
