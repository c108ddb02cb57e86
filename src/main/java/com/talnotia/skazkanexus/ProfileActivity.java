/*
 * Shows the signed-in account's cached profile (avatar, name, level and XP, four counters and up
 * to ten recent games) and refreshes it from the network on demand or automatically. Cached data
 * is read by the static prepare through the models worker, packed into an immutable Frame and
 * bound by bindFrame; a network refresh runs as a Fetch through networkWork and, on success,
 * triggers another frame load. Each stage re-checks a NexusPrivateUiWork.Binding and the
 * SessionBoundary epoch, so results from a retired frame or a changed session are dropped.
 * onResume arms loading, onStop cancels in-flight work and onDestroy closes both workers.
 */
package com.talnotia.skazkanexus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.badges.BadgeStore;
import com.talnotia.skazkanexus.farm.FarmQueueStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.profile.ProfileRefresh;
import com.talnotia.skazkanexus.profile.ProfileStore;
import com.talnotia.skazkanexus.service.SessionStateStore;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.webapi.SteamBadges;
import com.talnotia.skazkanexus.steam.webapi.SteamProfile;
import com.talnotia.skazkanexus.steam.webapi.SteamRecentGame;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class ProfileActivity extends BaseActivity {

    private Button refresh;
    private Button valueButton;
    private Button settingsButton;
    private NexusMediaClient media;
    private CatalogWork<ProfileActivity> networkWork;
    private NexusPrivateUiWork<ProfileActivity> models;
    private Fetch networkRequest;
    private Frame frame;
    /**
     * True only while a Fetch is outstanding; it blocks further taps in refreshData, keeps the
     * refresh button disabled in bindFrame and stops bindCached from overwriting the syncing
     * status.
     */
    private volatile boolean refreshing;
    /**
     * Set in onResume and cleared in onStop; ready, refreshData, requestFrame and bindFrame all
     * return early while it is false.
     */
    private boolean resumed;
    /**
     * A tap that arrives before any frame is visible is parked here and replayed by bindFrame, but
     * only if the loaded frame's epoch equals pendingEpoch.
     */
    private boolean pendingRefresh;
    private long pageEpoch;
    private long pendingEpoch;
    /**
     * Limits the automatic refresh to one attempt per resume, made when a loaded frame reports
     * needed; autoDeadline is the deadline that attempt uses.
     */
    private boolean autoAttempted;
    private long autoDeadline;
    private long pendingDeadline;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (getActionBar()!=null) getActionBar().hide();
        setContentView(R.layout.activity_data_detail);
        ((TextView)findViewById(R.id.detailTitle)).setText(R.string.module_profile);
        ((TextView)findViewById(R.id.detailSubtitle)).setText(R.string.profile_desc);
        findViewById(R.id.detailBack).setOnClickListener(view -> finish());
        refresh = findViewById(R.id.detailRefresh);
        refresh.setOnClickListener(view -> refreshData());
        media = new NexusMediaClient(this);
        networkWork = new CatalogWork<>(this);
        models = new NexusPrivateUiWork<>(this);
        GridLayout metrics = findViewById(R.id.profileMetricsGrid);
        Configuration conf=getResources().getConfiguration();
        boolean tablet=conf.smallestScreenWidthDp>=600;
        boolean landscape=conf.screenWidthDp>conf.screenHeightDp;
        // Four metric columns when the smallest width is at least 600dp or the screen is wider
        // than tall, otherwise two; a 400x850dp portrait phone gets two.
        if (metrics!=null) metrics.setColumnCount(tablet||landscape?4:2);
        LinearLayout content=findViewById(R.id.responsive_content);
        valueButton=navigationButton(R.string.collection_value,()->startActivity(new Intent(this,LibraryValueActivity.class))); content.addView(valueButton,new LinearLayout.LayoutParams(-1,-2));
        // Inserted at index min(2, childCount), so it becomes the third child, or is appended when
        // the container has fewer than two children.
        settingsButton=navigationButton(R.string.open_settings,()->startActivity(new Intent(this,SettingsActivity.class))); settingsButton.setId(R.id.profileSettings); content.addView(settingsButton,Math.min(2,content.getChildCount()));
        // Fills every view with placeholder values so nothing is blank before the first frame
        // binds.
        clearFrame();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // The epoch captured here is what refreshData compares against SessionBoundary.current to
        // reject taps after a session change.
        pageEpoch = SessionBoundary.epoch();
        autoAttempted = false;
        autoDeadline = ScreenNetworkRequest.publicFactsDeadline();
        // The callback receives the activity as ui; it drops the old frame and in-flight work,
        // re-reads the epoch and re-arms the automatic refresh, but redraws only when changed is
        // true.
        models.resume((ui, changed) -> {
            ui.retire();
            ui.pageEpoch = SessionBoundary.epoch();
            ui.autoAttempted = false;
            ui.autoDeadline = ScreenNetworkRequest.publicFactsDeadline();
            if (changed) ui.renderCached();
        });
        Frame current = frame;
        // A frame whose binding is no longer visible is discarded before the cached render, so
        // stale data is never shown again.
        if (current != null && !current.binding.visible()) retire();
        renderCached();
    }

    /**
     * Entry point of the refresh button; taps while paused, after a session change or during a
     * refresh are ignored.
     */
    private void refreshData() {
        if (!resumed || !SessionBoundary.current(pageEpoch) || refreshing) return;
        long requestDeadline = ScreenNetworkRequest.publicFactsDeadline();
        // With no visible frame yet, the request is remembered with its epoch and deadline and a
        // cache load is started; bindFrame replays it.
        if (!ready()) {
            pendingRefresh = true; pendingEpoch = pageEpoch; pendingDeadline = requestDeadline;
            setStatus(R.string.common_syncing); renderCached();
            return;
        }
        startRefresh(frame, requestDeadline);
    }

    private boolean ready() {
        return resumed && frame != null && frame.binding.visible();
    }

    private void startRefresh(Frame frame, long deadline) {
        // The frame passed in must still be the bound one; the binding is compared by identity, so
        // a frame from an earlier load is rejected.
        if (!ready() || this.frame.binding != frame.binding) return;
        // Without usable tokens or an owner id no network call is made; the status asks the user
        // to sign in instead.
        if (frame.binding.expected.tokens == null || !frame.binding.expected.tokens.isUsable()
                || frame.binding.owner.isBlank()) {
            setStatus(R.string.common_sign_in_required);
            return;
        }
        autoAttempted = true;
        // Any earlier Fetch is closed first, so at most one request is referenced by
        // networkRequest.
        cancelNetworkRefresh();
        Fetch request = new Fetch(frame.binding, deadline);
        networkRequest = request;
        refreshing = true; refresh.setEnabled(false); setStatus(R.string.common_syncing);
        // If the worker refuses the task, the state set just above is undone and a failure is
        // shown.
        if (!networkWork.submit(request, (ui, delivery) -> ui.applyNetworkResult(delivery))) {
            cancelNetworkRefresh();
            setStatus(R.string.common_sync_failed);
        }
    }

    /**
     * Runs with the Fetch's result; deliveries from a superseded Fetch or for a frame that has
     * since been replaced are ignored.
     */
    private void applyNetworkResult(Delivery delivery) {
        if (networkRequest != delivery.fetch || !ready()
                || frame.binding != delivery.fetch.binding) return;
        networkRequest = null;
        refreshing = false; refresh.setEnabled(true);
        // A result that no longer matches the session wipes the whole screen rather than showing
        // old data.
        if (!delivery.current) {
            retire();
            setStatus(R.string.common_sync_failed);
            return;
        }
        // On success the stores are read again and the success status is applied after the new
        // frame binds; any other status is shown directly.
        if (delivery.status == R.string.common_sync_success) requestFrame(delivery.status);
        else setStatus(delivery.status);
    }

    /**
     * Null checks let this run from retire and onDestroy even when onCreate did not set every
     * field.
     */
    private void cancelNetworkRefresh() {
        if (networkRequest != null) networkRequest.close();
        networkRequest = null;
        if (networkWork != null) networkWork.cancel();
        refreshing = false;
        if (refresh != null) refresh.setEnabled(true);
    }

    private void renderCached() {
        requestFrame(0);
    }

    /**
     * A status of 0 leaves the status chosen by bindCached; a non-zero status is applied after
     * binding.
     */
    private void requestFrame(int status) {
        if (!resumed || models == null) return;
        Frame previous = frame;
        // A reload keeps the previous frame's binding so it stays tied to the same session; the
        // first load uses the binding the worker passes in.
        NexusPrivateUiWork.Binding expectedBinding =
                previous == null ? null : previous.binding;
        // On the first load the refresh button stays disabled until bindFrame enables it.
        if (previous == null) refresh.setEnabled(false);
        if (!models.submit(models -> {
            NexusPrivateUiWork.Binding current = expectedBinding != null
                    ? expectedBinding : models;
            // Checks before and after prepare make a session change during the reads throw, which
            // reaches the error callback and retires the screen.
            current.check();
            Frame built = prepare(current);
            current.check();
            return built;
        }, (ui, built) -> ui.bindFrame(built, status), (ui, error) -> {
            ui.retire();
            ui.setStatus(R.string.common_sync_failed);
        })) {
            refresh.setEnabled(true);
            setStatus(R.string.common_sync_failed);
        }
    }

    /**
     * Static, so it only reads stores and cannot touch activity fields; a blank owner id yields
     * zeros and empty lists without querying the profile and badge stores.
     */
    private static Frame prepare(NexusPrivateUiWork.Binding expected) throws Exception {
        expected.check();
        Context context = expected.app;
        String steamId = expected.owner;
        ProfileStore store = new ProfileStore(context);
        SteamProfile profile = steamId.isBlank() ? null : store.profile(steamId);
        int level = steamId.isBlank() ? 0 : store.level(steamId);
        List<SteamRecentGame> recentSource = steamId.isBlank() ? Collections.emptyList() : store.recent(steamId);
        // Copies at most the first ten entries; a store list of 14 games becomes 10.
        List<SteamRecentGame> recent = List.copyOf(recentSource.subList(0, Math.min(10, recentSource.size())));
        long synced = steamId.isBlank() ? 0L : store.syncedAt(steamId);
        SteamBadges badges = steamId.isBlank()
                ? new SteamBadges(0, 0, 0, 0, Collections.emptyList())
                : new BadgeStore(context).data(steamId);
        int games = AccountContext.library(context, steamId).size();
        int farm = new FarmQueueStore(context, steamId).appIds().size();
        // The error counter is only ever 0 or 1, depending on whether a last error text exists.
        int errors = new SessionStateStore(context).lastError().isBlank() ? 0 : 1;
        // A sync time of zero or less becomes an empty string, which bindCached shows as never
        // synced.
        String syncedText = synced <= 0L ? "" : DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(synced));
        ThemePalette palette = ThemePreferences.palette(context);
        boolean needed = ProfileRefresh.needed(store, steamId);
        expected.check();
        return new Frame(expected, profile, level, recent, badges, games, farm, errors, syncedText,
                needed, palette);
    }

    /**
     * Frames whose binding is no longer visible are dropped; otherwise the frame becomes current
     * and is styled with its palette.
     */
    private void bindFrame(Frame loaded, int status) {
        if (!resumed || !loaded.binding.visible()) return;
        frame = loaded;
        if (!refreshing) refresh.setEnabled(true);
        NexusDesignSystem.styleAvatar(this,findViewById(R.id.profileAvatarFrame),loaded.palette);
        NexusDesignSystem.styleChip(this,findViewById(R.id.detailStatus),loaded.palette);
        NexusDesignSystem.polishButton(this,valueButton,loaded.palette,true);
        NexusDesignSystem.polishButton(this,settingsButton,loaded.palette,false);
        bindCached(loaded);
        if (status != 0) setStatus(status);
        // The parked tap is consumed in either case, but started only if the session epoch is
        // unchanged since the tap.
        if (pendingRefresh) {
            long requestDeadline = pendingDeadline;
            boolean same = pendingEpoch == loaded.binding.epoch;
            pendingRefresh = false;
            if (same) startRefresh(loaded, requestDeadline);
        } else if (!autoAttempted && loaded.needed) {
            autoAttempted = true;
            startRefresh(loaded, autoDeadline);
        }
    }

    /**
     * Fills the hero area, metrics and recent list from the frame; a blank owner shows
     * placeholders and the never-synced status.
     */
    private void bindCached(Frame loaded) {
        String steamId = loaded.binding.owner;
        SteamProfile profile = loaded.profile;
        int level = loaded.level;
        List<SteamRecentGame> recent = loaded.recent;
        SteamBadges badges = loaded.badges;
        ImageView avatar = findViewById(R.id.detailImage);
        TextView avatarFallback = findViewById(R.id.profileAvatarFallback);
        TextView heroName = findViewById(R.id.profileHeroName);
        TextView heroMeta = findViewById(R.id.profileHeroMeta);
        if (steamId.isBlank()) {
            avatar.setImageDrawable(null);
            avatar.setVisibility(View.GONE);
            avatarFallback.setText("NX");
            heroName.setText(R.string.module_profile);
            heroMeta.setText(getString(R.string.profile_hero_meta, 0, 0));
            bindProfileMetrics(loaded);
            renderRecent(Collections.emptyList(), loaded.palette);
            setStatus(R.string.common_never_synced);
            return;
        }
        // Falls back to the raw id when no profile or persona name is cached.
        String displayName = profile == null || profile.personaName.isBlank() ? steamId : profile.personaName;
        avatarFallback.setText(avatarInitials(displayName));
        heroName.setText(displayName);
        // Shows the larger of the stored level and the badge level; store level 12 and badge level
        // 15 give 15.
        int visibleLevel = Math.max(level, badges.playerLevel);
        heroMeta.setText(getString(R.string.profile_hero_meta, visibleLevel, badges.playerXp));
        if (profile != null && !profile.avatarMedium.isBlank()) {
            media.loadPreview(avatar, profile.avatarMedium, "profile:" + steamId, 96, 96);
        } else {
            avatar.setImageDrawable(null);
            avatar.setVisibility(View.GONE);
        }
        bindProfileMetrics(loaded);
        renderRecent(recent, loaded.palette);
        // During a refresh the syncing status is kept instead of the last-sync time.
        if (!refreshing) {
            setStatus(loaded.synced.isEmpty()
                    ? getString(R.string.common_never_synced)
                    : getString(R.string.common_last_sync, loaded.synced));
        }
    }

    private void bindProfileMetrics(Frame loaded) {
        ((TextView) findViewById(R.id.profileMetricBadgesValue))
                .setText(Integer.toString(loaded.badges.badges.size()));
        ((TextView) findViewById(R.id.profileMetricGamesValue))
                .setText(Integer.toString(loaded.games));
        ((TextView) findViewById(R.id.profileMetricFarmValue))
                .setText(getString(R.string.profile_metric_farm_value, loaded.farm));
        ((TextView) findViewById(R.id.profileMetricErrorsValue))
                .setText(getString(R.string.profile_metric_errors_value, loaded.errors));
    }

    /**
     * Rebuilds the list from scratch each time; an empty or null list shows the empty message
     * instead of rows.
     */
    private void renderRecent(List<SteamRecentGame> recent, ThemePalette palette) {
        NexusDesignSystem.Tokens tokens=NexusDesignSystem.tokens(this,palette);
        LinearLayout container = findViewById(R.id.profileRecentContainer);
        TextView empty = findViewById(R.id.detailBody);
        container.removeAllViews();
        if (recent == null || recent.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            empty.setText(R.string.profile_recent_empty);
            return;
        }
        empty.setVisibility(View.GONE);
        // Caps the rows at ten again, since callers may pass lists that were not trimmed.
        int limit = Math.min(10, recent.size());
        for (int index = 0; index < limit; index++) {
            SteamRecentGame game = recent.get(index);
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dpValue(10), dpValue(9), dpValue(12), dpValue(9));
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dpValue(86), dpValue(48));
            imageParams.rightMargin = dpValue(11);
            item.addView(image, imageParams);
            // Each row's header image address is built from the app id alone, with a cache key per
            // app.
            String mediaUrl = "https://cdn.akamai.steamstatic.com/steam/apps/" + game.appId + "/header.jpg";
            media.loadPreview(image, mediaUrl, "profile-recent:" + game.appId, 460, 215);
            TextView text = new TextView(this);
            // A blank game name falls back to the app id label.
            String name = game.name.isBlank() ? "AppID " + game.appId : game.name;
            text.setText(getString(R.string.profile_recent_row, name, game.playtime2WeeksMinutes));
            text.setTextSize(13f);
            text.setTextColor(tokens.textPrimary);
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            NexusDesignSystem.styleGameCard(this,item,palette,tokens.signalCyan);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = dpValue(7);
            container.addView(item, rowParams);
        }
    }

    /**
     * Two words give their first letters, otherwise the first two characters: "dark knight" gives
     * DK, "wolf" gives WO, "x" gives X and a blank value gives NX.
     */
    private String avatarInitials(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isBlank()) return "NX";
        // The value is trimmed first, so the split never yields an empty leading part.
        String[] parts = normalized.split("\\s+");
        if (parts.length >= 2 && !parts[0].isBlank() && !parts[1].isBlank()) {
            return parts[0].substring(0, 1).toUpperCase(Locale.ROOT)
                    + parts[1].substring(0, 1).toUpperCase(Locale.ROOT);
        }
        return normalized.substring(0, Math.min(2, normalized.length())).toUpperCase(Locale.ROOT);
    }

    /**
     * Converts dp to pixels with rounding; 10dp at density 2.75 is 27.5 and becomes 28.
     */
    private int dpValue(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private String currentSteamId(){return ready()?frame.binding.owner:"";}
    private Button navigationButton(int label,Runnable action){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setMinHeight(dpValue(48));b.setOnClickListener(v->action.run());return b;}

    /**
     * Dropping the frame makes ready false, so refreshes are queued until a new frame binds.
     */
    private void clearFrame() {
        frame = null;
        if (refresh != null) refresh.setEnabled(true);
        ImageView avatar = findViewById(R.id.detailImage);
        avatar.setImageDrawable(null);
        avatar.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.profileAvatarFallback)).setText("NX");
        ((TextView) findViewById(R.id.profileHeroName)).setText(R.string.module_profile);
        ((TextView) findViewById(R.id.profileHeroMeta))
                .setText(getString(R.string.profile_hero_meta, 0, 0));
        ((TextView) findViewById(R.id.profileMetricBadgesValue)).setText("0");
        ((TextView) findViewById(R.id.profileMetricGamesValue)).setText("0");
        ((TextView) findViewById(R.id.profileMetricFarmValue))
                .setText(getString(R.string.profile_metric_farm_value, 0));
        ((TextView) findViewById(R.id.profileMetricErrorsValue))
                .setText(getString(R.string.profile_metric_errors_value, 0));
        LinearLayout container = findViewById(R.id.profileRecentContainer);
        container.removeAllViews();
        TextView empty = findViewById(R.id.detailBody);
        empty.setVisibility(View.VISIBLE);
        empty.setText(R.string.profile_recent_empty);
    }

    /**
     * Clears the queued tap, cancels the network fetch, frees loaded images and resets the views,
     * leaving nothing tied to the old frame.
     */
    private void retire() {
        pendingRefresh = false;
        cancelNetworkRefresh();
        if (media != null) media.releaseAll();
        clearFrame();
    }

    private void setStatus(int status) {
        ((TextView) findViewById(R.id.detailStatus)).setText(status);
    }

    private void setStatus(String status) {
        ((TextView) findViewById(R.id.detailStatus)).setText(status);
    }

    /**
     * resumed is cleared first so any callback arriving during shutdown is ignored.
     */
    @Override protected void onStop() {
        resumed = false;
        pendingRefresh = false;
        cancelNetworkRefresh();
        if (models != null) models.stop();
        if (media != null) media.releaseAll();
        super.onStop();
    }

    /**
     * Both workers are closed here; onStop only stops models and cancels networkWork.
     */
    @Override protected void onDestroy() {
        cancelNetworkRefresh();
        if (networkWork != null) networkWork.close();
        if (models != null) models.close();
        if (media != null) media.releaseAll();
        super.onDestroy();
    }

    /**
     * Immutable snapshot of everything one render needs; its binding identity is how later steps
     * detect that it has been replaced.
     */
    private record Frame(
            NexusPrivateUiWork.Binding binding,
            SteamProfile profile,
            int level,
            List<SteamRecentGame> recent,
            SteamBadges badges,
            int games,
            int farm,
            int errors,
            String synced,
            boolean needed,
            ThemePalette palette
    ) {
    }

    /**
     * current is false when the fetch was cancelled or its session or context no longer matches,
     * which makes applyNetworkResult retire the screen.
     */
    private record Delivery(Fetch fetch, int status, boolean current) {
    }

    /**
     * Network refresh task; close may be called from the UI side while call runs on the worker.
     */
    private static final class Fetch implements Callable<Delivery>, AutoCloseable {
        final NexusPrivateUiWork.Binding binding;
        final long deadline;
        /**
         * Holds the live request so close can reach one created inside call.
         */
        final AtomicReference<ScreenNetworkRequest> request = new AtomicReference<>();
        volatile boolean cancelled;

        Fetch(NexusPrivateUiWork.Binding binding, long deadline) {
            this.binding = binding;
            this.deadline = deadline;
        }

        @Override public Delivery call() {
            int status = R.string.common_sync_failed;
            ScreenNetworkRequest requestHolder = null;
            try {
                // A fetch cancelled before it started fails at once without building a request.
                if (cancelled) throw new IOException("profile_retired");
                binding.check();
                requestHolder = ScreenNetworkRequest.forAccountRead(
                        binding.app, binding.expected, deadline);
                // Re-checking cancelled after publishing closes a request whose close call came
                // before it was set.
                request.set(requestHolder); if (cancelled) requestHolder.close();
                // Checks between steps stop the work as soon as the request or session becomes
                // invalid.
                requestHolder.check(); status = ProfileRefresh.refresh(requestHolder).status;
                requestHolder.check(); binding.check();
                return new Delivery(this, status, true);
            } catch (Exception error) {
                // A cancelled fetch is never current; otherwise the session must still match.
                boolean current = !cancelled;
                if (current) {
                    try {
                        binding.check();
                        // The request's context must also still match for the failure to count as
                        // current.
                        if (requestHolder != null) current &= requestHolder.contextMatches();
                    } catch (Exception ignored) {
                        current = false;
                    }
                }
                return new Delivery(this, status, current);
            } finally {
                // finish runs on every path, success or failure, once a request was created.
                if (requestHolder != null) requestHolder.finish();
            }
        }

        /**
         * Marks the task cancelled and closes the live request if one exists.
         */
        @Override public void close() {
            cancelled = true;
            ScreenNetworkRequest current = request.get();
            if (current != null) current.close();
        }
    }
}
