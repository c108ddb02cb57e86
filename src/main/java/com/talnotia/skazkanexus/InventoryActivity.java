/*
 * Shows the signed-in account's stored inventory as a searchable, sortable and groupable list or
 * grid. Search typing, collection-control changes, onCreate and onResume all lead to render, which
 * captures the current UI state and hands buildInventory to renderWork. buildInventory merges and
 * counts the stored items, applies the filters and orders the result; bindInventory then passes
 * the rows to CatalogWindow and updates the summary and status. The refresh button runs a
 * ScreenDataRefresh.Operation through a separate networkWork, and a successful sync leads to
 * another render. onStop cancels both works and onDestroy closes them, along with the window and
 * the media client.
 */
package com.talnotia.skazkanexus;

import android.content.Context;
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
import com.talnotia.skazkanexus.account.CatalogCategoryCache;
import com.talnotia.skazkanexus.account.CollectionSnapshot;
import com.talnotia.skazkanexus.account.CollectionsUi;
import com.talnotia.skazkanexus.inventory.InventoryItem;
import com.talnotia.skazkanexus.inventory.InventoryStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.ui.CatalogWindow;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class InventoryActivity extends BaseActivity {
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_TRADING_CARDS_ONLY = "trading_cards_only";
    private static final int PAGE_SIZE = 80;

    private LinearLayout list;
    private EditText search;
    private Button refresh;
    private NexusMediaClient media;
    private CatalogWindow window;
    private Button windowMore;
    private int visibleLimit = PAGE_SIZE;
    private ThemePalette rowPalette;
    private boolean tradingCardsOnly;
    private int appIdFilter;
    private CollectionsUi collectionsUi;
    private CatalogWork<InventoryActivity> renderWork;
    private CatalogWork<InventoryActivity> networkWork;
    /**
     * The operation whose completion may still be applied; replacing it or setting it to null
     * makes any older completion be ignored.
     */
    private ScreenDataRefresh.Operation networkRequest;
    /**
     * Blocks a second refresh while one is pending, and stops bindInventory from overwriting the
     * syncing status until the refresh completes.
     */
    private volatile boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_list);

        ((TextView) findViewById(R.id.dataEyebrow)).setText(R.string.inventory_eyebrow);
        ((TextView) findViewById(R.id.dataTitle)).setText(R.string.module_inventory);
        ((TextView) findViewById(R.id.dataSubtitle)).setText(R.string.inventory_desc);

        findViewById(R.id.dataBack).setOnClickListener(view -> finish());

        list = findViewById(R.id.dataList);
        search = findViewById(R.id.dataSearch);
        search.setHint(R.string.inventory_search_hint);
        refresh = findViewById(R.id.dataRefresh);
        refresh.setOnClickListener(view -> refreshData());
        renderWork = new CatalogWork<>(this);
        networkWork = new CatalogWork<>(this);
        media = new NexusMediaClient(this);
        window = new CatalogWindow(list, media, 210);
        // SimpleWatcher forwards only onTextChanged, so every edit to the search text schedules a
        // new render.
        search.addTextChangedListener(new SimpleWatcher(() -> {
            visibleLimit = PAGE_SIZE;
            render();
        }));
        // A value of 0 means no app filter, because buildInventory accepts every item when appId
        // is 0 or less.
        appIdFilter = getIntent().getIntExtra(EXTRA_APP_ID, 0);
        tradingCardsOnly = getIntent().getBooleanExtra(EXTRA_TRADING_CARDS_ONLY, false);

        // Runs when the collection state changes; while it is not ready, pending work is cancelled
        // and the rows and summary are cleared so that stale data isn't shown beside the syncing
        // status.
        collectionsUi = new CollectionsUi(this, "inventory", list, () -> {
            visibleLimit = PAGE_SIZE;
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
        String unknownFacetLabel = getString(R.string.catalog_unknown);
        // This first labeler handles only the unknown sentinel; bindInventory replaces it with one
        // that also turns app ids into names.
        collectionsUi.setFacetNames((dimension, value) -> value.equals("__unknown__") ? unknownFacetLabel : value);
        // render returns at once until collectionsUi is ready, so the first real build may come
        // from the change callback above instead.
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (collectionsUi != null) {
            collectionsUi.resume();
        }
        // The store is read again on each build, so resuming picks up whatever was saved while the
        // screen was hidden.
        render();
    }

    private void refreshData() {
        // A second click while a refresh is pending is ignored rather than restarting the refresh.
        if (refreshing) {
            return;
        }
        NexusPrivateUiWork.Binding binding = collectionsUi == null
            ? null : collectionsUi.accountBinding();
        if (binding == null || !binding.visible()) {
            setStatus(R.string.common_sign_in_required);
            return;
        }
        // Closes any earlier operation and clears networkRequest, so that operation's completion
        // fails the identity check in applyNetworkResult.
        cancelNetworkRefresh();
        ScreenDataRefresh.Operation operation = new ScreenDataRefresh.Operation(
            binding, ScreenDataRefresh::inventory, R.string.common_sync_failed,
            R.string.common_sign_in_required);
        networkRequest = operation;
        refreshing = true;
        refresh.setEnabled(false);
        setStatus(R.string.common_syncing);
        // A false return means the work was not accepted, so the refreshing state is rolled back
        // and a failure is shown.
        if (!networkWork.submit(operation::run, InventoryActivity::applyNetworkResult)) {
            cancelNetworkRefresh();
            setStatus(R.string.common_sync_failed);
        }
    }

    private void applyNetworkResult(
        ScreenDataRefresh.Operation.Completion completion
    ) {
        // A completion from a cancelled or replaced operation is dropped, so it cannot re-enable
        // the button or overwrite the status that belongs to a newer request.
        if (networkRequest != completion.operation()) {
            return;
        }
        networkRequest = null;
        refreshing = false;
        refresh.setEnabled(true);
        // The button state is restored in every case, but no message is shown when the account has
        // changed or is hidden.
        if (!completion.current() || !completion.operation().binding.visible()) {
            return;
        }
        // A status of 0 means there is no message to show.
        if (completion.status() != 0) {
            setStatus(completion.status());
        }
        if (completion.status() == R.string.common_sync_success) {
            render();
        }
    }

    private void cancelNetworkRefresh() {
        // Null checks let this run from onStop or onDestroy even when some fields were never
        // assigned.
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
     * All view and field values are read here into locals, because buildInventory is static and
     * gets only these captured values, never the activity's views.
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
        String grouping = collectionsUi.grouping();
        int filteredApp = appIdFilter;
        boolean trading = tradingCardsOnly;
        CollectionSnapshot snapshot = collectionsUi.filterSnapshot();
        renderWork.submit(() -> buildInventory(binding, query, sort, grouping,
            filteredApp, trading, snapshot), InventoryActivity::bindInventory);
    }

    /**
     * Builds the whole InventoryRender away from the views. occurrences adds max(0, amount) for
     * each itemKey, while the totals add max(1, amount). For example, merged rows for one item key
     * with amounts 3 (tradable) and 2 (not tradable) give an occurrence count of 5 and a total of
     * 5, and an item with amount 0 adds 0 to occurrences but 1 to total.
     */
    private static InventoryRender buildInventory(
        NexusPrivateUiWork.Binding binding, String query, String sort,
        String grouping, int appId, boolean tradingOnly,
        CollectionSnapshot snapshot
    ) throws Exception {
        binding.check();
        Context app = binding.app;
        String owner = binding.owner;
        InventoryStore store = new InventoryStore(app);
        // A blank owner gives an empty list and a synced time of 0, so bindInventory shows the
        // never-synced status.
        List<InventoryItem> items = owner.isBlank() ? List.of() : mergedItems(store.items(owner));
        boolean complete = !owner.isBlank() && store.complete(owner);
        InventoryRender render = new InventoryRender();
        render.binding = binding;
        render.palette = ThemePreferences.palette(app);
        render.owner = owner;
        render.grouping = grouping;
        render.synced = owner.isBlank() ? 0 : store.syncedAt(owner);
        Map<String, Integer> occurrences = new HashMap<>();
        for (InventoryItem item : items) {
            occurrences.merge(CollectionsUi.itemKey(item), Math.max(0, item.amount), Integer::sum);
        }
        List<CollectionsUi.Entry> entries = new ArrayList<>();
        List<InventoryItem> result = new ArrayList<>();
        Map<Integer, String> appNames = new HashMap<>();
        CatalogCategoryCache cache = new CatalogCategoryCache(app);
        for (InventoryItem item : items) {
            // Checking for interruption on every item lets a cancelled build stop partway by
            // throwing instead of finishing a result nobody will use.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            int copies = Math.max(1, item.amount);
            render.total += copies;
            if (item.tradable) {
                render.tradable += copies;
            }
            if (item.marketable) {
                render.marketable += copies;
            }
            // The app and type facets get empty lists, not a 0 id or a blank type, when those
            // values are missing.
            CollectionsUi.Entry entry = new CollectionsUi.Entry(
                CollectionsUi.itemKey(item),
                item.name + " " + item.marketHashName + " " + item.type + " "
                    + item.marketFeeAppId,
                CollectionsUi.inventoryFacts(item, occurrences, complete),
                Map.of("app", item.marketFeeAppId > 0
                        ? List.of(Integer.toString(item.marketFeeAppId)) : List.of(),
                    "type", item.type.isBlank() ? List.of() : List.of(item.type)));
            appNames.putIfAbsent(item.marketFeeAppId, cache.name(item.marketFeeAppId));
            // The app filter and the trading-card filter decide which entries are counted at all
            // (the second number in the summary). The snapshot facets and the search query then
            // decide which entries are shown. For example, 100 entries in the app of which 5 match
            // would give a summary of 5 out of 100.
            if ((appId <= 0 || item.marketFeeAppId == appId)
                && (!tradingOnly || Boolean.TRUE.equals(entry.facts.get("trading_cards")))) {
                entries.add(entry);
                if (snapshot.accepts(entry) && (query.isEmpty()
                    || entry.name.toLowerCase(Locale.ROOT).contains(query))) {
                    result.add(item);
                }
            }
        }
        // With "copies", items with the most copies of their item key come first; otherwise items
        // are ordered by name ignoring case, and "name_desc" reverses that. Ties are broken by
        // itemKey and then by assetId, so the order stays the same from one build to the next.
        Comparator<InventoryItem> comparator = "copies".equals(sort)
            ? Comparator.<InventoryItem>comparingInt(item ->
                occurrences.getOrDefault(CollectionsUi.itemKey(item), 0)).reversed()
            : Comparator.comparing(item -> item.name, String.CASE_INSENSITIVE_ORDER);
        if ("name_desc".equals(sort)) {
            comparator = comparator.reversed();
        }
        result.sort(comparator.thenComparing(CollectionsUi::itemKey)
            .thenComparing(item -> item.assetId));
        // List.sort is stable, so this second sort by group label keeps the earlier order inside
        // each group; app groups sort by cached app name rather than by id.
        if (!"none".equals(grouping)) {
            result.sort(Comparator.comparing(item -> "app".equals(grouping)
                    ? appNames.get(item.marketFeeAppId) : item.type,
                String.CASE_INSENSITIVE_ORDER));
        }
        // Immutable copies are stored because the render object is handed from the build to
        // bindInventory.
        render.filtered = List.copyOf(result);
        render.appNames = Map.copyOf(appNames);
        render.entryCount = entries.size();
        render.prepared = snapshot.prepare(entries);
        binding.check();
        return render;
    }

    private void bindInventory(InventoryRender render) {
        // Drops a result built for a binding that collectionsUi no longer holds, for example after
        // the account changed during the build.
        if (!render.binding.visible() || collectionsUi == null
            || collectionsUi.accountBinding() != render.binding) {
            return;
        }
        rowPalette = render.palette;
        collectionsUi.setPreparedData(render.prepared);
        String unknownFacetLabel = getString(R.string.catalog_unknown);
        Map<Integer, String> appNames = render.appNames;
        collectionsUi.setFacetNames((dimension, value) -> {
            if (value.equals("__unknown__")) {
                return unknownFacetLabel;
            }
            if (dimension.equals("app")) {
                // App facet values are the id as text; they are parsed back to look up the cached
                // name, fall back to "AppID" plus the value, and show a non-numeric value as it
                // is.
                try {
                    return appNames.getOrDefault(Integer.parseInt(value),
                        "AppID " + value);
                } catch (NumberFormatException ignored) {
                    return value;
                }
            }
            return value;
        });
        List<InventoryItem> filtered = render.filtered;
        ArrayList<String> visibleKeys = new ArrayList<>();
        for (InventoryItem item : filtered) {
            visibleKeys.add(CollectionsUi.itemKey(item));
        }
        collectionsUi.setVisibleKeys(visibleKeys);
        TextView summary = findViewById(R.id.dataSummary);
        summary.setText(getString(R.string.collection_result_summary, filtered.size(),
                render.entryCount)
            + "\n" + getString(R.string.inventory_summary, render.total, render.tradable,
            render.marketable));

        if (filtered.isEmpty()) {
            window.clear();
        }
        if (windowMore != null) {
            windowMore.setVisibility(View.GONE);
        }
        int visible = Math.min(filtered.size(), visibleLimit);
        // The key string joins the owner, the binding revision and five palette colours, so
        // switching account, revision or theme produces a different key.
        window.submitGrouped(filtered.subList(0, visible),
            "grid".equals(collectionsUi.viewMode()), true, render.owner
                + collectionsUi.bindingRevision() + ":" + rowPalette.background
                + ":" + rowPalette.onSurface
                + ":" + rowPalette.primary + ":" + rowPalette.surface
                + ":" + rowPalette.outline,
            InventoryActivity::identity, InventoryActivity::content,
            item -> createRow(item, true), item -> {
                // The group label uses the same field that the grouping sort in buildInventory
                // ordered by, so groups come out contiguous.
                if ("app".equals(render.grouping)) {
                    return render.appNames.get(item.marketFeeAppId);
                }
                if ("type".equals(render.grouping)) {
                    return item.type;
                }
                return "";
            });
        if (filtered.isEmpty()) {
            addEmpty(R.string.inventory_empty);
        }
        int hiddenCount = filtered.size() - visible;
        if (hiddenCount > 0) {
            addShowMore(hiddenCount);
        }
        // While a refresh is pending, the syncing status stays in place; a synced time of 0 or
        // less means the store has never been synced.
        if (!refreshing) {
            setStatus(render.synced <= 0 ? getString(R.string.common_never_synced)
                : getString(R.string.common_last_sync, DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT).format(new Date(render.synced))));
        }
        restoreResponsiveScrollPositionIfPending();
    }

    private View createRow(InventoryItem item, boolean visibleRow) {
        // Grid mode stacks a full-width icon above the text; list mode puts a 64dp icon to the
        // left of a text block that takes the remaining width.
        boolean grid = "grid".equals(collectionsUi.viewMode());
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
        // The preview cache key uses classId and instanceId, so items with the same class and
        // instance share one preview.
        String iconUrl = visibleRow
            ? NexusMediaClient.inventoryOrigin(item.iconUrl) : "";
        row.addView(icon, iconParams);
        if (!iconUrl.isEmpty()) {
            media.loadPreview(icon, iconUrl,
                "inventory:" + item.classId + ":" + item.instanceId, 96, 96);
        }

        TextView text = new TextView(this);
        String title = item.name.isBlank() ? item.marketHashName : item.name;
        // In grid mode the third line shows marketable first, then tradable, and otherwise the
        // item type.
        text.setText(grid ? title
                + "\n×" + item.amount + "\n" + (item.marketable
                    ? getString(R.string.collection_marketable) : item.tradable
                    ? getString(R.string.collection_tradable) : item.type)
            : getString(R.string.inventory_row, title, item.type, item.amount,
                item.tradable ? getString(R.string.common_yes) : getString(R.string.common_no),
                item.marketable ? getString(R.string.common_yes) : getString(R.string.common_no)));
        text.setTextSize(14);
        text.setMaxLines(4);
        text.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(text, new LinearLayout.LayoutParams(
            grid ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
            ViewGroup.LayoutParams.WRAP_CONTENT, grid ? 0 : 1));
        polishDynamicSurface(row, rowPalette);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dpValue(7);
        if (collectionsUi != null) {
            collectionsUi.bindMembership(row, CollectionsUi.itemKey(item), rowPalette);
        }
        return row;
    }

    /**
     * Merges rows that share itemKey, tradable and marketable by adding their amounts; the first
     * row's assetId and other fields are kept, and LinkedHashMap keeps the first-seen order. For
     * example, rows A (amount 1) and B (amount 2) with the same key become one row with A's
     * assetId and amount 3.
     */
    private static List<InventoryItem> mergedItems(List<InventoryItem> items) {
        Map<String, InventoryItem> merged = new LinkedHashMap<>();
        for (InventoryItem item : items) {
            String key = CollectionsUi.itemKey(item) + ":" + item.tradable
                + ":" + item.marketable;
            InventoryItem current = merged.get(key);
            if (current == null) {
                merged.put(key, item);
            } else {
                merged.put(key, new InventoryItem(current.assetId, current.classId,
                    current.instanceId, current.amount + item.amount, current.marketFeeAppId,
                    current.name, current.marketHashName, current.type, current.tradable,
                    current.marketable, current.iconUrl));
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * Uses the same key that mergedItems merges on, so after merging each row's identity is
     * unique.
     */
    private static String identity(InventoryItem item) {
        return CollectionsUi.itemKey(item) + ":" + item.tradable + ":" + item.marketable;
    }

    /**
     * Joins name, type, amount, both flags and icon URL into one string for the window, next to
     * the identity key.
     */
    private static String content(InventoryItem item) {
        return item.name + ":" + item.type + ":" + item.amount + ":" + item.tradable
            + ":" + item.marketable + ":" + item.iconUrl;
    }

    private void addShowMore(int hiddenCount) {
        if (windowMore != null && windowMore.getParent() instanceof ViewGroup group) {
            group.removeView(windowMore);
        }
        Button more = new Button(this);
        more.setAllCaps(false);
        more.setText(getString(R.string.library_show_more,
            Math.min(PAGE_SIZE, hiddenCount), hiddenCount));
        more.setOnClickListener(view -> {
            visibleLimit += PAGE_SIZE;
            render();
        });
        polishDynamicButton(more);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpValue(48));
        params.topMargin = dpValue(4);
        windowMore = more;
        LinearLayout parent = (LinearLayout) list.getParent();
        parent.addView(more, parent.indexOfChild(list) + 1, params);
    }

    private void addEmpty(int textRes) {
        addText(getString(textRes));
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
        // Converts dp to pixels and rounds; at density 2.0, 10 becomes 20.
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
        // Closes everything for good; cancelling the network refresh first keeps a late completion
        // from touching the button.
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

    /**
     * Carries every value bindInventory needs, so binding reads no store and repeats no counting.
     */
    private static final class InventoryRender {
        NexusPrivateUiWork.Binding binding;
        ThemePalette palette;
        String owner;
        String grouping;
        long synced;
        int total;
        int tradable;
        int marketable;
        int entryCount;
        CollectionSnapshot.Prepared<CollectionsUi.Entry> prepared;
        List<InventoryItem> filtered;
        Map<Integer, String> appNames;
    }

    /**
     * Adapts a Runnable to TextWatcher; only onTextChanged calls it, and the other two callbacks
     * do nothing.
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
