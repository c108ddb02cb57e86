/*
 * Shows the signed-in account's game library as a filterable, sortable list of cards and lets the
 * user trigger a network sync of it. UI events such as search typing, collection changes, sync
 * completion and category refreshes all funnel into renderGames. renderGames copies the current
 * inputs on the UI thread and runs buildLibraryRender in the background through renderWork.
 * bindLibraryRender then applies the result only if the account binding it was built for is still
 * the current one. Sync runs separately through networkWork, guarded by syncRunning and the
 * identity of networkRequest.
 */
package com.talnotia.skazkanexus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazkanexus.account.CatalogCategoryCache;
import com.talnotia.skazkanexus.account.CollectionSnapshot;
import com.talnotia.skazkanexus.account.CollectionsUi;
import com.talnotia.skazkanexus.account.FarmAccountPreferences;
import com.talnotia.skazkanexus.achievements.AchievementStore;
import com.talnotia.skazkanexus.dlc.FreeDlcController;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.game.UnifiedGameEntity;
import com.talnotia.skazkanexus.game.UnifiedGameResolver;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.ui.CatalogWindow;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;
import com.talnotia.skazkanexus.ui.UnifiedGameCard;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LibraryActivity extends BaseActivity {
    /**
     * Page step used to reset or grow visibleLimit whenever search, sort or filter input changes.
     */
    private static final int PAGE_SIZE = 50;
    private Button refreshButton;
    private Button sortButton;
    private Button showMoreButton;
    private EditText search;
    private LinearLayout gamesContainer;
    private CatalogWindow window;
    /**
     * The sync currently in flight; applyNetworkResult compares completions against this reference
     * by identity to ignore stale ones.
     */
    private ScreenDataRefresh.Operation networkRequest;
    /**
     * Unfiltered library list from the last bound render, replaced wholesale on each bind.
     */
    private final ArrayList<LibraryGame> cachedGames = new ArrayList<>();
    private CatalogWork<LibraryActivity> renderWork;
    private CatalogWork<LibraryActivity> networkWork;
    private NexusMediaClient media;
    private LinearLayout actions;
    private UnifiedGameResolver unified;
    private CollectionsUi collectionsUi;
    private CatalogCategoryCache categoryCache;
    private int visibleLimit = PAGE_SIZE;
    /**
     * Extra filter beside the CollectionsUi facets; "all" applies none, while "cards", "unplayed",
     * "almost" and "dlc" narrow the list in buildLibraryRender.
     */
    private String collectionFilter = "all";
    private boolean sortByPlaytime;
    /**
     * Volatile because it is read as the sync guard and reset from several callbacks; while true,
     * bound renders leave the sync status text alone.
     */
    private volatile boolean syncRunning;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) getActionBar().hide();
        setContentView(R.layout.activity_library);
        renderWork = new CatalogWork<>(this);
        networkWork = new CatalogWork<>(this);
        media = new NexusMediaClient(this);
        NexusDesignSystem.styleHero(this, findViewById(R.id.libraryHeroCard), ThemePreferences.palette(this));
        refreshButton = (Button) findViewById(R.id.libraryRefresh);
        sortButton = (Button) findViewById(R.id.librarySort);
        showMoreButton = (Button) findViewById(R.id.libraryShowMore);
        search = (EditText) findViewById(R.id.librarySearch);
        gamesContainer = (LinearLayout) findViewById(R.id.libraryGamesContainer);
        window = new CatalogWindow(gamesContainer, media, 160);
        actions = (LinearLayout) findViewById(R.id.libraryActions);
        configureActions();
        collectionFilter = "all";
        // Runs whenever the collections UI changes. If it is not ready yet, any running sync and
        // render are cancelled and the list and summary are wiped so no other account's rows stay
        // visible.
        collectionsUi = new CollectionsUi(this, "library", gamesContainer, () -> {
            visibleLimit = PAGE_SIZE;
            if (!collectionsUi.isReady()) {
                cancelNetworkRefresh();
                renderWork.cancel();
                cachedGames.clear();
                window.clear();
                ((TextView) findViewById(R.id.librarySummary)).setText("");
                setSyncStatus(R.string.library_syncing);
                return;
            }
            renderGames();
        });
        sortButton.setVisibility(View.GONE);
        String unknown = getString(R.string.catalog_unknown);
        // Maps the placeholder tag "__unknown__" to the localized unknown label and shows every
        // other tag as is.
        collectionsUi.setFacetNames((kind, tag) ->
                "__unknown__".equals(tag) ? unknown : tag);
        findViewById(R.id.libraryOpenCards).setVisibility(View.GONE);
        findViewById(R.id.libraryFreeDlc).setVisibility(View.GONE);
        findViewById(R.id.libraryOpenCards).setOnClickListener(view ->
                startActivity(new Intent(this, MainActivity.class)));
        findViewById(R.id.libraryFreeDlc).setOnClickListener(view ->
                startActivity(new Intent(this, FreeDlcActivity.class)));
        refreshButton.setOnClickListener(view -> syncLibrary());
        sortButton.setOnClickListener(view -> {
            sortByPlaytime = !sortByPlaytime;
            visibleLimit = PAGE_SIZE;
            renderGames();
        });
        showMoreButton.setOnClickListener(view -> {
            visibleLimit += PAGE_SIZE;
            renderGames();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // Each keystroke restarts paging and rebuilds the list in the background.
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                visibleLimit = PAGE_SIZE;
                renderGames();
            }
            @Override public void afterTextChanged(Editable text) {}
        });
    }

    @Override protected void onResume() {
        super.onResume();
        if (collectionsUi != null) collectionsUi.resume();
        // Rebuilds on every resume so data synced or changed on other screens shows up.
        renderCached();
    }

    private void syncLibrary() {
        // Ignores taps while a sync is running; the refresh button is also disabled for that time.
        if (syncRunning) return;
        NexusPrivateUiWork.Binding binding = collectionsUi == null ? null :
                collectionsUi.accountBinding();
        // Syncing needs a visible account binding; otherwise only the sign-in hint is shown.
        if (binding == null || !binding.visible()) {
            setSyncStatus(R.string.library_sign_in_required);
            return;
        }
        // Drops any earlier operation first so only one networkRequest can be current.
        cancelNetworkRefresh();
        networkRequest = new ScreenDataRefresh.Operation(binding, ScreenDataRefresh::library,
                R.string.library_sync_failed, R.string.library_sign_in_required);
        syncRunning = true;
        refreshButton.setEnabled(false);
        setSyncStatus(R.string.library_syncing);
        // If submission is rejected, the guard and the button are reset at once, because no
        // completion will arrive to do it.
        if (!networkWork.submit(networkRequest::run,
                (activity, completion) -> activity.applyNetworkResult(completion))) {
            cancelNetworkRefresh();
            setSyncStatus(R.string.library_sync_failed);
        }
    }

    private void applyNetworkResult(ScreenDataRefresh.Operation.Completion completion) {
        // Completions from an operation that was replaced or cancelled don't match networkRequest
        // and are discarded without touching state.
        if (networkRequest != completion.operation()) return;
        networkRequest = null;
        syncRunning = false;
        refreshButton.setEnabled(true);
        // The guard is cleared even for a stale or hidden result, but the status text and the list
        // update only for a current, visible binding.
        if (!completion.current() || !completion.operation().binding.visible()) return;
        // Only the success message takes the synced game count as a format argument.
        setSyncStatus(completion.status() == R.string.library_sync_success
                ? getString(completion.status(), completion.count())
                : getString(completion.status()));
        if (completion.status() == R.string.library_sync_success) renderCached();
    }

    /**
     * Safe to call before onCreate finishes or after teardown, since every view and worker is
     * null-checked; afterwards it always leaves the refresh button enabled.
     */
    private void cancelNetworkRefresh() {
        ScreenDataRefresh.Operation operation = networkRequest;
        if (operation != null) operation.close();
        networkRequest = null;
        if (networkWork != null) networkWork.cancel();
        syncRunning = false;
        if (refreshButton != null) refreshButton.setEnabled(true);
    }

    private void renderCached() {
        renderGames();
    }

    private void renderGames() {
        // Renders nothing until the collections UI is ready and bound to a visible account.
        if (gamesContainer == null || collectionsUi == null || !collectionsUi.isReady()) return;
        NexusPrivateUiWork.Binding binding = collectionsUi.accountBinding();
        if (binding == null || !binding.visible()) return;
        // Lowercased with Locale.ROOT to match the same normalization of entry names in
        // buildLibraryRender.
        String query = search.getText().toString().trim()
                .toLowerCase(Locale.ROOT);
        String sort = collectionsUi.sortMode();
        String filter = collectionFilter;
        CollectionSnapshot snapshot = collectionsUi.filterSnapshot();
        // Lets the background category-refresh callback reach the activity without keeping it
        // alive.
        WeakReference<LibraryActivity> reference = new WeakReference<>(this);
        renderWork.submit(() -> buildLibraryRender(binding, query, sort, filter,
                        snapshot, reference),
                (current, render) -> current.bindLibraryRender(render));
    }

    /**
     * Runs off the UI thread. For each library game it builds a CollectionsUi.Entry with state
     * flags and facets for every game. Only games that pass collectionFilter, the snapshot and the
     * search query are converted to UnifiedGameEntity and sorted. It also starts a category
     * refresh for all app ids that triggers a rerender when it completes.
     */
    private static LibraryRender buildLibraryRender(NexusPrivateUiWork.Binding binding,
            String query, String sort, String filter,
            CollectionSnapshot snapshot, WeakReference<LibraryActivity> reference)
            throws Exception {
        binding.check();
        Context context = binding.app;
        String owner = binding.owner;
        LibraryRender render = new LibraryRender();
        render.binding = binding;
        Set<Integer> ready = new HashSet<>();
        // The DLC id set is loaded only when the "dlc" filter is active, so other renders skip
        // that lookup.
        if ("dlc".equals(filter)) ready.addAll(
                FreeDlcController.cachedSelectableBaseIds(context, owner));
        CatalogCategoryCache categoryCache = new CatalogCategoryCache(context);
        ArrayList<CollectionsUi.Entry> entries;
        entries = new ArrayList<>();
        ArrayList<Integer> order = new ArrayList<>();
        try (FarmAccountPreferences.Scope ignored =
                     FarmAccountPreferences.renderScope(context)) {
            LibraryStore store = new LibraryStore(context);
            render.owner = owner;
            // The store data counts as another account's when the owner is blank or differs from
            // the store's owner; the last-sync time is then reported as 0.
            render.mismatch = owner.isBlank()
                    || !owner.equals(store.ownerSteamId());
            render.games = List.copyOf(store.gamesById(owner).values());
            render.syncedAt = render.mismatch ? 0L : store.syncedAt();
            UnifiedGameResolver unified = new UnifiedGameResolver(context, owner);
            AchievementStore achievements = new AchievementStore(context);
            FarmCatalogStore farmCatalog = new FarmCatalogStore(context, owner);
            ArrayList<UnifiedGameEntity> games = new ArrayList<>();
            for (LibraryGame game : render.games) {
                // An interrupted worker stops between games by throwing instead of finishing a
                // render that won't be used.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                int total = achievements.count(owner, game.appId);
                int unlocked = achievements.unlockedCount(owner, game.appId);
                int cards = farmCatalog.dropsRemaining(game.appId);
                boolean achievementSync = achievements.syncedAt(owner, game.appId) > 0L;
                // Achievement states stay unknown (null) until achievements were synced.
                HashMap<String, Boolean> states = new HashMap<>();
                states.put("unplayed", game.playtimeMinutes == 0);
                states.put("started", game.playtimeMinutes > 0);
                // A negative drop count is treated as unknown (null), zero as false, and any
                // positive count as true.
                states.put("cards", cards < 0 ? null : cards > 0);
                // "Almost" means at least 90% but not all unlocked, done in long arithmetic: with
                // 20 achievements, 18 unlocked gives 1800 >= 1800 (true) and 17 gives 1700
                // (false).
                states.put("almost", !achievementSync ? null : total > 0 && unlocked < total
                        && unlocked * 100L >= total * 90L);
                states.put("completed", !achievementSync ? null : total > 0
                        && unlocked >= total);
                states.put("unfinished", !achievementSync ? null : total > 0
                        && unlocked < total);
                CollectionsUi.Entry state = new CollectionsUi.Entry(
                        "app:" + game.appId, game.name + " " + game.appId,
                        states, categoryCache.facets(game.appId));
                // Entries and order are recorded before filtering, so prepared collection data and
                // the category refresh cover the whole library, not just the visible rows.
                entries.add(state);
                order.add(game.appId);
                if ("cards".equals(filter) && cards <= 0) continue;
                if ("unplayed".equals(filter) && game.playtimeMinutes != 0) continue;
                if ("almost".equals(filter) && !(total > 0 && unlocked < total
                        && unlocked * 100L >= total * 90L)) continue;
                if ("dlc".equals(filter) && !ready.contains(game.appId)) continue;
                // Collection facets chosen in CollectionsUi are applied after the screen's own
                // filter and before the text query.
                if (!snapshot.accepts(state)) continue;
                if (!query.isEmpty() && !state.name.toLowerCase(Locale.ROOT)
                        .contains(query)) continue;
                games.add(unified.fromLibrary(game));
            }
            // Default order is name case-insensitively, with app id as the tie-break so equal
            // names keep a stable order.
            Comparator<UnifiedGameEntity> comparator = Comparator
                    .comparing((UnifiedGameEntity item) -> item.name,
                            String.CASE_INSENSITIVE_ORDER)
                    .thenComparingInt(item -> item.appId);
            // "playtime" puts the most-played games first with name order as the tie-break, and
            // "playtime_asc" does the reverse. "name_desc" reverses the whole default, including
            // the app id tie-break.
            if ("playtime".equals(sort)) comparator = Comparator
                    .comparingInt((UnifiedGameEntity item) -> item.playtimeMinutes)
                    .reversed().thenComparing(comparator);
            else if ("playtime_asc".equals(sort)) comparator = Comparator
                    .comparingInt((UnifiedGameEntity item) -> item.playtimeMinutes)
                    .thenComparing(comparator);
            else if ("name_desc".equals(sort)) comparator = comparator.reversed();
            games.sort(comparator);
            render.filtered = List.copyOf(games);
            render.prepared = snapshot.prepare(entries);
        }
        // The binding is checked again after the store work, before the category refresh is
        // scheduled.
        binding.check();
        categoryCache.refresh(order, () -> {
            LibraryActivity activity = reference.get();
            if (activity == null) return;
            // The refresh callback may run on any thread, so the rerender is posted to the UI
            // thread and the activity is looked up again there.
            activity.runOnUiThread(() -> {
                LibraryActivity current = reference.get();
                if (current == null || current.isDestroyed() || current.isFinishing()
                        || !binding.visible()) {
                    return;
                }
                CollectionsUi currentUi = current.collectionsUi;
                // Rerenders only if the account binding that produced this render is still the one
                // attached.
                if (currentUi != null && currentUi.accountBinding() == binding) {
                    current.renderGames();
                }
            });
        });
        return render;
    }

    /**
     * Runs on the UI thread with a finished render. It is ignored if the binding is hidden or no
     * longer the current one, so a slow render for a previous account can't overwrite the screen.
     */
    private void bindLibraryRender(LibraryRender render) {
        if (!render.binding.visible() || collectionsUi == null
                || collectionsUi.accountBinding() != render.binding) return;
        cachedGames.clear();
        cachedGames.addAll(render.games);
        collectionsUi.setPreparedData(render.prepared);
        // While a sync runs, its own status text is kept instead of the last-sync line.
        if (!syncRunning) {
            TextView status = findViewById(R.id.librarySyncStatus);
            status.setText(render.mismatch
                    ? getString(R.string.library_account_changed)
                    : render.syncedAt > 0L
                    ? getString(R.string.library_last_sync,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT,
                            DateFormat.SHORT).format(new Date(render.syncedAt)))
                    : getString(R.string.library_never_synced));
        }
        List<UnifiedGameEntity> games = render.filtered;
        ArrayList<String> visibleKeys = new ArrayList<>();
        for (UnifiedGameEntity game : games) visibleKeys.add("app:" + game.appId);
        collectionsUi.setVisibleKeys(visibleKeys);
        // The sort label follows the collections UI's sort mode rather than the toggled field.
        sortByPlaytime = "playtime".equals(collectionsUi.sortMode());
        sortButton.setText(sortByPlaytime ? R.string.library_sort_playtime : R.string.library_sort_name);
        ((TextView) findViewById(R.id.librarySummary)).setText(getString(
                R.string.collection_result_summary, games.size(), render.games.size()));
        // The empty message tells a library with no games apart from a filter or search that
        // matched nothing.
        if (games.isEmpty()) {
            window.clear();
            TextView empty = new TextView(this);
            empty.setText(render.games.isEmpty() ? R.string.library_known_empty : R.string.library_search_empty);
            empty.setPadding(0, dpValue(12), 0, dpValue(12));
            gamesContainer.addView(empty);
            showMoreButton.setVisibility(View.GONE);
            return;
        }
        int limit = Math.min(visibleLimit, games.size());
        // The list key combines owner and binding revision, and rows are keyed by "app:" plus app
        // id with contentKey marking changed content.
        window.submit(games.subList(0, limit), "grid".equals(collectionsUi.viewMode()), false,
                render.owner + collectionsUi.bindingRevision(),
                game -> "app:" + game.appId, game -> game.contentKey(), this::createGameRow);
        int remaining = games.size() - limit;
        // The button shows the next page size capped at what remains, e.g. 70 remaining gives "50
        // of 70".
        showMoreButton.setVisibility(remaining > 0 ? View.VISIBLE : View.GONE);
        if (remaining > 0) showMoreButton.setText(getString(R.string.library_show_more,
                Math.min(PAGE_SIZE, remaining), remaining));
        restoreResponsiveScrollPositionIfPending();
    }

    private void installCollectionFilters() {
        // Assumes the games container's parent is a LinearLayout; the button is inserted just
        // above the list.
        LinearLayout root = (LinearLayout) gamesContainer.getParent();
        Button dlc = new Button(this);
        dlc.setAllCaps(false);
        dlc.setText(LanguagePreferences.language(this).equals("ru")
                ? "Бесплатные DLC к моим играм"
                : "Free DLC for my games");
        dlc.setOnClickListener(view -> {
            // Tapping toggles between the "dlc" filter and "all", and the activated state mirrors
            // the choice.
            collectionFilter = "dlc".equals(collectionFilter) ? "all" : "dlc";
            dlc.setActivated("dlc".equals(collectionFilter));
            visibleLimit = PAGE_SIZE;
            renderGames();
        });
        polishDynamicButton(dlc);
        root.addView(dlc, root.indexOfChild(gamesContainer));
    }

    private View createGameRow(UnifiedGameEntity game) {
        View home = UnifiedGameCard.create(this, game, UnifiedGameCard.Mode.LIBRARY, media,
                view -> startActivity(new Intent(this, GameDetailActivity.class).putExtra("app_id", game.appId)),
                "grid".equals(collectionsUi.viewMode()));
        // Links the card to its collection membership under the same "app:" key used for entries.
        if (collectionsUi != null) collectionsUi.bindMembership(home, "app:" + game.appId);
        return home;
    }

    private void configureActions() {
        if (actions == null || sortButton == null || refreshButton == null) return;
        // At 600dp or wider the two buttons sit side by side with equal weights; narrower screens
        // stack them at full width.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
        actions.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sortLayout = new LinearLayout.LayoutParams(
                wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                dpValue(48), wide ? 1f : 0f);
        LinearLayout.LayoutParams refreshLayout = new LinearLayout.LayoutParams(
                wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                dpValue(48), wide ? 1f : 0f);
        if (wide) refreshLayout.leftMargin = dpValue(8);
        else refreshLayout.topMargin = dpValue(6);
        sortButton.setLayoutParams(sortLayout);
        refreshButton.setLayoutParams(refreshLayout);
        sortButton.setMaxLines(1);
        refreshButton.setMaxLines(1);
    }

    private int dpValue(int value) {
        // Converts dp to pixels with rounding, e.g. 8 at density 2.75 gives 22.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void setSyncStatus(int message) {
        ((TextView) findViewById(R.id.librarySyncStatus)).setText(message);
    }

    private void setSyncStatus(String message) {
        ((TextView) findViewById(R.id.librarySyncStatus)).setText(message);
    }

    @Override protected void onStop() {
        // Stopping cancels sync, rendering and collection work, and a later onResume rebuilds from
        // the stores.
        cancelNetworkRefresh();
        if (renderWork != null) renderWork.cancel();
        if (collectionsUi != null) collectionsUi.cancelWork();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Cancels first, then closes the workers, UI helpers, window and media, so no callback
        // reaches torn-down views.
        cancelNetworkRefresh();
        if (networkWork != null) networkWork.close();
        if (renderWork != null) renderWork.close();
        if (collectionsUi != null) collectionsUi.close();
        if (window != null) window.close();
        if (media != null) media.releaseAll();
        super.onDestroy();
    }

    /**
     * Result passed from the background build to bindLibraryRender, carrying the binding it was
     * built for so that bind can check it is still current.
     */
    private static final class LibraryRender {
        NexusPrivateUiWork.Binding binding;

        String owner;

        List<LibraryGame> games;

        /**
         * The filtered and sorted subset shown as cards, while games holds the full library used
         * for counts.
         */
        List<UnifiedGameEntity> filtered;

        CollectionSnapshot.Prepared<CollectionsUi.Entry> prepared;

        long syncedAt;

        /**
         * True when the stored library belongs to another account or the owner is blank.
         */
        boolean mismatch;
    }
}
