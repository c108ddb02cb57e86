/*
 * Shows the signed-in account's stored badges as a searchable list or grid under the collections
 * toolbar's "badges" scope (normal and foil rules, name sort). Search typing, collection-control
 * changes, onCreate and onResume all lead to render, which captures the current UI state and hands
 * buildBadges to renderWork. buildBadges reads BadgeStore, names each badge through
 * BadgeArtworkStore and the library, applies the filters and orders the result; bindBadges then
 * passes the rows to CatalogWindow and updates the summary and status. A tap on a row opens
 * BadgeDetailActivity with that badge's fields. The refresh button runs
 * ScreenDataRefresh.badges with the collection through networkWork; when a build finds badges
 * without artwork, the same work runs once without the collection, which only fills the artwork.
 * onStop cancels both works and onDestroy closes them, along with the window and the media client.
 */
package com.talnotia.skazkanexus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.account.CollectionSnapshot;
import com.talnotia.skazkanexus.account.CollectionsUi;
import com.talnotia.skazkanexus.badges.BadgeArtworkStore;
import com.talnotia.skazkanexus.badges.BadgeStore;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.steam.webapi.SteamBadge;
import com.talnotia.skazkanexus.steam.webapi.SteamBadges;
import com.talnotia.skazkanexus.ui.CatalogWindow;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BadgesActivity extends BaseActivity {
    private LinearLayout list;
    private EditText search;
    private Button refresh;
    private NexusMediaClient media;
    private CatalogWindow window;
    private ThemePalette rowPalette;
    private CollectionsUi collectionsUi;
    private CatalogWork<BadgesActivity> renderWork;
    private CatalogWork<BadgesActivity> networkWork;
    /**
     * The operation whose completion may still be applied; replacing it or setting it to null
     * makes any older completion be ignored.
     */
    private ScreenDataRefresh.Operation networkRequest;
    /**
     * Blocks a second refresh while one is pending, and stops bindBadges from overwriting the
     * syncing status until the refresh completes.
     */
    private volatile boolean refreshing;
    /**
     * Set once artwork has been asked for on this screen, by a refresh or by the artwork-only
     * run, so a badge that Steam has no artwork for does not start another run on every build.
     */
    private boolean artworkRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_list);

        ((TextView) findViewById(R.id.dataEyebrow)).setText(R.string.badges_eyebrow);
        ((TextView) findViewById(R.id.dataTitle)).setText(R.string.module_badges);
        ((TextView) findViewById(R.id.dataSubtitle)).setText(R.string.badges_desc);

        findViewById(R.id.dataBack).setOnClickListener(view -> finish());

        list = findViewById(R.id.dataList);
        search = findViewById(R.id.dataSearch);
        search.setHint(R.string.badges_search_hint);
        refresh = findViewById(R.id.dataRefresh);
        refresh.setOnClickListener(view -> refreshData(true));
        renderWork = new CatalogWork<>(this);
        networkWork = new CatalogWork<>(this);
        media = new NexusMediaClient(this);
        window = new CatalogWindow(list, media, 96);
        search.addTextChangedListener(new SimpleWatcher(this::render));

        // While the collection state is not ready, pending work is cancelled and the rows and
        // summary are cleared so that stale data isn't shown beside the syncing status.
        collectionsUi = new CollectionsUi(this, "badges", list, () -> {
            if (!collectionsUi.isReady()) {
                cancelNetworkRefresh();
                renderWork.cancel();
                window.clear();
                ((TextView) findViewById(R.id.dataSummary)).setText("");
                setStatus(R.string.common_syncing);
                return;
            }
            render();
        });
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (collectionsUi != null) {
            collectionsUi.resume();
        }
        render();
    }

    /**
     * With collection true this is the refresh button: badges, XP and artwork are fetched and the
     * outcome is shown. With false only the artwork is filled in, without any status text.
     */
    private void refreshData(boolean collection) {
        if (refreshing) {
            return;
        }
        NexusPrivateUiWork.Binding binding = collectionsUi == null
            ? null : collectionsUi.accountBinding();
        if (binding == null || !binding.visible()) {
            if (collection) {
                setStatus(R.string.common_sign_in_required);
            }
            return;
        }
        cancelNetworkRefresh();
        artworkRequested = true;
        ScreenDataRefresh.Operation operation = new ScreenDataRefresh.Operation(
            binding, request -> ScreenDataRefresh.badges(request, collection),
            collection ? R.string.common_sync_failed : 0,
            collection ? R.string.common_sign_in_required : 0);
        networkRequest = operation;
        refreshing = true;
        refresh.setEnabled(false);
        if (collection) {
            setStatus(R.string.common_syncing);
        }
        if (!networkWork.submit(operation::run, BadgesActivity::applyNetworkResult)) {
            cancelNetworkRefresh();
            if (collection) {
                setStatus(R.string.common_sync_failed);
            }
        }
    }

    private void applyNetworkResult(
        ScreenDataRefresh.Operation.Completion completion
    ) {
        // A completion from a cancelled or replaced operation is dropped.
        if (networkRequest != completion.operation()) {
            return;
        }
        networkRequest = null;
        refreshing = false;
        refresh.setEnabled(true);
        if (!completion.current() || !completion.operation().binding.visible()) {
            return;
        }
        // A status of 0 means there is no message to show; it is also the artwork-only outcome,
        // after which the rows are built again to pick up the stored artwork.
        if (completion.status() != 0) {
            setStatus(completion.status());
        }
        if (completion.status() == R.string.common_sync_success || completion.status() == 0) {
            render();
        }
    }

    private void cancelNetworkRefresh() {
        if (networkRequest != null) {
            networkRequest.close();
        }
        networkRequest = null;
        if (networkWork != null) {
            networkWork.cancel();
        }
        refreshing = false;
        if (refresh != null) {
            refresh.setEnabled(true);
        }
    }

    /**
     * All view and field values are read here into locals, because buildBadges is static and gets
     * only these captured values, never the activity's views.
     */
    private void render() {
        if (collectionsUi == null || !collectionsUi.isReady()) {
            return;
        }
        NexusPrivateUiWork.Binding binding = collectionsUi.accountBinding();
        if (binding == null || !binding.visible()) {
            return;
        }
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        String sort = collectionsUi.sortMode();
        CollectionSnapshot snapshot = collectionsUi.filterSnapshot();
        renderWork.submit(() -> buildBadges(binding, query, sort, snapshot),
            BadgesActivity::bindBadges);
    }

    /**
     * Builds the whole BadgesRender away from the views. A badge with a border colour above 0 is
     * foil, as in BadgeArtworkStore; a badge without a stored title is named by the default label,
     * and its source is the community label for app 0, else the library's game name or the app id.
     * For example, app 440 with border 1 and no library entry gives the source "AppID 440" and
     * counts once in the total and once in the foil count.
     */
    private static BadgesRender buildBadges(
        NexusPrivateUiWork.Binding binding, String query, String sort,
        CollectionSnapshot snapshot
    ) throws Exception {
        binding.check();
        Context app = binding.app;
        String owner = binding.owner;
        BadgeStore store = new BadgeStore(app);
        // A blank owner gives no badges and a synced time of 0, so bindBadges shows the
        // never-synced status.
        SteamBadges data = owner.isBlank()
            ? new SteamBadges(0, 0, 0, 0, List.of()) : store.data(owner);
        BadgeArtworkStore artwork = new BadgeArtworkStore(app);
        Map<Integer, LibraryGame> games = owner.isBlank()
            ? Map.of() : new LibraryStore(app).gamesById(owner);
        BadgesRender render = new BadgesRender();
        render.binding = binding;
        render.palette = ThemePreferences.palette(app);
        render.owner = owner;
        render.synced = owner.isBlank() ? 0 : store.syncedAt(owner);
        render.level = data.playerLevel;
        render.xp = data.playerXp;
        List<CollectionsUi.Entry> entries = new ArrayList<>();
        List<BadgeRow> result = new ArrayList<>();
        for (SteamBadge badge : data.badges) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            boolean foil = badge.borderColor > 0;
            String title = artwork.title(badge);
            String imageUrl = artwork.imageUrl(badge);
            LibraryGame game = games.get(badge.appId);
            String source = badge.appId <= 0 ? app.getString(R.string.badges_community_badge)
                : game != null && !game.name.isBlank() ? game.name
                : app.getString(R.string.badge_detail_appid, badge.appId);
            BadgeRow row = new BadgeRow(badge, key(badge), title.isBlank()
                ? app.getString(R.string.badge_detail_title_default) : title, source, imageUrl);
            render.total++;
            if (foil) {
                render.foil++;
            }
            if (imageUrl.isBlank()) {
                render.missingArtwork = true;
            }
            // The rules look the facts up by name: "normal" and "foil" are the two badge rules.
            CollectionsUi.Entry entry = new CollectionsUi.Entry(row.key(),
                row.title() + " " + source + " " + badge.appId,
                Map.of("normal", !foil, "foil", foil));
            entries.add(entry);
            if (snapshot.accepts(entry) && (query.isEmpty()
                || entry.name.toLowerCase(Locale.ROOT).contains(query))) {
                result.add(row);
            }
        }
        // Ordered by title ignoring case, and "name_desc" reverses that; ties are broken by key,
        // so the order stays the same from one build to the next.
        Comparator<BadgeRow> comparator =
            Comparator.comparing(BadgeRow::title, String.CASE_INSENSITIVE_ORDER);
        if ("name_desc".equals(sort)) {
            comparator = comparator.reversed();
        }
        result.sort(comparator.thenComparing(BadgeRow::key));
        render.filtered = List.copyOf(result);
        render.prepared = snapshot.prepare(entries);
        binding.check();
        return render;
    }

    private void bindBadges(BadgesRender render) {
        // Drops a result built for a binding that collectionsUi no longer holds.
        if (!render.binding.visible() || collectionsUi == null
            || collectionsUi.accountBinding() != render.binding) {
            return;
        }
        rowPalette = render.palette;
        collectionsUi.setPreparedData(render.prepared);
        List<BadgeRow> filtered = render.filtered;
        ArrayList<String> visibleKeys = new ArrayList<>();
        for (BadgeRow row : filtered) {
            visibleKeys.add(row.key());
        }
        collectionsUi.setVisibleKeys(visibleKeys);
        TextView summary = findViewById(R.id.dataSummary);
        summary.setText(getString(R.string.collection_result_summary, filtered.size(),
                render.total)
            + "\n" + getString(R.string.badges_summary, render.total, render.foil,
            render.level, render.xp));

        if (filtered.isEmpty()) {
            window.clear();
        }
        // The key joins the owner, the binding revision and five palette colours, so switching
        // account, revision or theme produces a different key.
        window.submit(filtered, "grid".equals(collectionsUi.viewMode()), true, render.owner
                + collectionsUi.bindingRevision() + ":" + rowPalette.background
                + ":" + rowPalette.onSurface
                + ":" + rowPalette.primary + ":" + rowPalette.surface
                + ":" + rowPalette.outline,
            BadgeRow::key, BadgesActivity::content, this::createRow);
        if (filtered.isEmpty()) {
            addText(getString(R.string.badges_empty));
        }
        if (!refreshing) {
            setStatus(render.synced <= 0 ? getString(R.string.common_never_synced)
                : getString(R.string.common_last_sync, DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT).format(new Date(render.synced))));
        }
        restoreResponsiveScrollPositionIfPending();
        if (render.missingArtwork && !artworkRequested && !refreshing) {
            refreshData(false);
        }
    }

    private View createRow(BadgeRow item) {
        // Grid mode stacks a full-width image above the text; list mode puts a 64dp image to the
        // left of a text block that takes the remaining width.
        boolean grid = "grid".equals(collectionsUi.viewMode());
        SteamBadge badge = item.badge();
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(grid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpValue(10), dpValue(8), dpValue(10), dpValue(8));

        ImageView icon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
            grid ? ViewGroup.LayoutParams.MATCH_PARENT : dpValue(64),
            dpValue(grid ? 104 : 64));
        iconParams.rightMargin = grid ? 0 : dpValue(10);
        iconParams.bottomMargin = grid ? dpValue(6) : 0;
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(icon, iconParams);
        if (!item.imageUrl().isEmpty()) {
            media.loadPreview(icon, item.imageUrl(), item.key(), 96, 96);
        }

        TextView text = new TextView(this);
        // completionTime is in seconds, so it is multiplied by 1000 for Date.
        String earned = badge.completionTime > 0
            ? DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(new Date(badge.completionTime * 1000L))
            : getString(R.string.badge_detail_date_unknown);
        text.setText(getString(R.string.badges_row, item.title(),
            getString(R.string.badges_meta, item.source(), badge.level, badge.xp,
                getString(badge.borderColor > 0 ? R.string.badge_detail_foil
                    : R.string.badge_detail_normal)),
            getString(R.string.badges_unlocked, earned)));
        text.setTextSize(14);
        text.setMaxLines(4);
        text.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(text, new LinearLayout.LayoutParams(
            grid ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
            ViewGroup.LayoutParams.WRAP_CONTENT, grid ? 0 : 1));
        polishDynamicSurface(row, rowPalette);
        // The detail screen rebuilds the badge from these extras.
        row.setOnClickListener(view -> startActivity(new Intent(this, BadgeDetailActivity.class)
            .putExtra(BadgeDetailActivity.EXTRA_APP_ID, badge.appId)
            .putExtra(BadgeDetailActivity.EXTRA_BADGE_ID, badge.badgeId)
            .putExtra(BadgeDetailActivity.EXTRA_LEVEL, badge.level)
            .putExtra(BadgeDetailActivity.EXTRA_XP, badge.xp)
            .putExtra(BadgeDetailActivity.EXTRA_TIME, badge.completionTime)
            .putExtra(BadgeDetailActivity.EXTRA_BORDER, badge.borderColor)));
        if (collectionsUi != null) {
            collectionsUi.bindMembership(row, item.key(), rowPalette);
        }
        return row;
    }

    /**
     * One key per badge: a game's normal and foil badges share app and badge id but differ in
     * border, and community badges have app 0 and their own badge id.
     */
    private static String key(SteamBadge badge) {
        return "badge:" + badge.appId + ":" + badge.badgeId + ":" + badge.borderColor;
    }

    /** Everything a row shows, so a row is rebuilt when any of it changes. */
    private static String content(BadgeRow row) {
        SteamBadge badge = row.badge();
        return row.title() + ":" + row.source() + ":" + badge.level + ":" + badge.xp + ":"
            + badge.completionTime + ":" + row.imageUrl();
    }

    private void addText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setPadding(0, dpValue(10), 0, dpValue(10));
        list.addView(view);
    }

    private void setStatus(int textRes) {
        ((TextView) findViewById(R.id.dataStatus)).setText(textRes);
    }

    private void setStatus(String text) {
        ((TextView) findViewById(R.id.dataStatus)).setText(text);
    }

    private int dpValue(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Work is cancelled but not closed here, so the render triggered by onResume can use it again.
     */
    @Override
    protected void onStop() {
        cancelNetworkRefresh();
        if (renderWork != null) {
            renderWork.cancel();
        }
        if (collectionsUi != null) {
            collectionsUi.cancelWork();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        cancelNetworkRefresh();
        if (networkWork != null) {
            networkWork.close();
        }
        if (renderWork != null) {
            renderWork.close();
        }
        if (collectionsUi != null) {
            collectionsUi.close();
        }
        if (window != null) {
            window.close();
        }
        if (media != null) {
            media.releaseAll();
        }
        super.onDestroy();
    }

    /** One shown badge with the names and artwork read for it. */
    private record BadgeRow(SteamBadge badge, String key, String title, String source,
                            String imageUrl) {}

    /**
     * Carries every value bindBadges needs, so binding reads no store and repeats no counting.
     */
    private static final class BadgesRender {
        NexusPrivateUiWork.Binding binding;
        ThemePalette palette;
        String owner;
        long synced;
        int total;
        int foil;
        int level;
        int xp;
        boolean missingArtwork;
        CollectionSnapshot.Prepared<CollectionsUi.Entry> prepared;
        List<BadgeRow> filtered;
    }

    /**
     * Adapts a Runnable to TextWatcher; only onTextChanged calls it.
     */
    private static final class SimpleWatcher implements TextWatcher {
        private final Runnable changed;

        SimpleWatcher(Runnable changed) {
            this.changed = changed;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changed.run();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
