/*
 * Lists the signed-in account's price-watched games together with its wishlist, with current
 * prices for the chosen region. Filter, sort, region and watch-list changes, fetched prices,
 * onCreate and onResume all lead to render, which captures the options and the CollectionsUi
 * snapshot and hands PriceCatalog.build to renderWork; bindPrices then shows the first
 * visibleLimit rows with their price, low and high, last change, freshness evidence and history
 * chart. Refresh fetches summaries for every listed app through PriceHistoryClient in networkWork,
 * 60 apps a request, keeps them in memory under "<country>:<appId>", records them in
 * PriceWatchStore and remembers the apps whose fetch failed; the wishlist import runs WishlistSync
 * through the same work. Adding an app id queues PriceWatchStore.changeAsync under the binding's
 * session. A row opens a dialog with a longer chart, a period choice, the server history, which
 * historyWork merges into the store, its target price and the watch or its end. Every result is
 * checked against its ticket and binding before it touches the views; onStop cancels the works and
 * onDestroy closes them.
 */
package com.talnotia.skazkanexus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.account.CollectionSnapshot;
import com.talnotia.skazkanexus.account.CollectionsUi;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.net.ProductDataClient;
import com.talnotia.skazkanexus.prices.PriceCatalog;
import com.talnotia.skazkanexus.prices.PriceCatalogRepository;
import com.talnotia.skazkanexus.prices.PriceEvidenceText;
import com.talnotia.skazkanexus.prices.PriceHistoryClient;
import com.talnotia.skazkanexus.prices.PriceRegionPicker;
import com.talnotia.skazkanexus.prices.PriceSnapshot;
import com.talnotia.skazkanexus.prices.PriceWatchScheduler;
import com.talnotia.skazkanexus.prices.PriceWatchStore;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.store.NexusStoreClient;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.PriceHistoryView;
import com.talnotia.skazkanexus.ui.ThemePreferences;
import com.talnotia.skazkanexus.wishlist.WishlistSync;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PricesActivity extends BaseActivity {
    private static final int PAGE_SIZE = 40;
    /** Apps per summary request; the price-watch job asks for the same number. */
    private static final int BATCH = 60;
    /** Chart periods in days, offered in this order; 0 shows the whole history. */
    private static final int[] PERIODS = {30, 90, 365, 0};
    /** Labels of PriceCatalog's sort codes 0 to 12, in code order. */
    private static final int[] SORTS = {
            R.string.prices_sort_name_az, R.string.prices_sort_name_za,
            R.string.prices_sort_price_up, R.string.prices_sort_price_down,
            R.string.prices_sort_discount, R.string.prices_sort_drop, R.string.prices_sort_low,
            R.string.prices_sort_deviation, R.string.prices_sort_changed,
            R.string.prices_sort_added, R.string.prices_sort_updated,
            R.string.prices_sort_discount_first, R.string.prices_sort_at_low_first};

    private LinearLayout list;
    private TextView status;
    private EditText appIdField;
    private Button refresh;
    private Button syncWishlist;
    private Button showMore;
    private CollectionsUi collectionsUi;
    private CatalogWork<PricesActivity> renderWork;
    private CatalogWork<PricesActivity> networkWork;
    private CatalogWork<PricesActivity> historyWork;
    private int visibleLimit = PAGE_SIZE;
    private int sort;
    private boolean discountOnly;
    private boolean nearLowOnly;
    private boolean freeOnly;
    private boolean missingOnly;
    /** Highest price in cents that passes the filter; null sets no cap. */
    private Integer maxPrice;
    /**
     * Summaries fetched on this screen, keyed "<country>:<appId>" as PriceCatalogRepository reads
     * them; touched on the main thread only and copied for each build.
     */
    private final Map<String, PriceHistoryClient.PriceData> memory = new HashMap<>();
    /** "<country>:<appId>" of every app whose last fetch failed. */
    private final Set<String> failed = new HashSet<>();
    private PriceRender shown;
    /**
     * Bumped by every refresh, import and cancel; a network result with another ticket is
     * dropped.
     */
    private int networkTicket;
    private boolean networkBusy;
    /** Set when onStop cut a refresh short, so the next start tells the user it paused. */
    private boolean networkPaused;
    /** Fetches the added app's price once the list that holds it is bound. */
    private boolean refreshAfterBind;
    private volatile ProductDataClient activeClient;
    private volatile WishlistSync activeSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prices);
        list = findViewById(R.id.pricesList);
        status = findViewById(R.id.pricesStatus);
        appIdField = findViewById(R.id.pricesAppId);
        refresh = findViewById(R.id.pricesRefresh);
        syncWishlist = findViewById(R.id.pricesSyncWishlist);
        showMore = findViewById(R.id.pricesShowMore);
        renderWork = new CatalogWork<>(this);
        networkWork = new CatalogWork<>(this);
        historyWork = new CatalogWork<>(this);
        findViewById(R.id.pricesBack).setOnClickListener(view -> finish());
        refresh.setOnClickListener(view -> refreshPrices());
        syncWishlist.setOnClickListener(view -> importWishlist());
        findViewById(R.id.pricesAdd).setOnClickListener(view -> addAppId());
        findViewById(R.id.pricesSort).setOnClickListener(view -> chooseSort());
        findViewById(R.id.pricesFilter).setOnClickListener(view -> chooseFilters());
        findViewById(R.id.pricesRegion).setOnClickListener(view -> chooseRegion());
        showMore.setOnClickListener(view -> {
            visibleLimit += PAGE_SIZE;
            if (shown != null) bindPrices(shown);
        });
        showMore.setVisibility(View.GONE);
        bindRegion();
        // The wishlist scope brings the collection filter without a sort of its own, since this
        // screen sorts with pricesSort. While the collection state is not ready, pending work is
        // cancelled and the list cleared so no stale rows stay beside the syncing status.
        collectionsUi = new CollectionsUi(this, "wishlist", list, () -> {
            visibleLimit = PAGE_SIZE;
            if (!collectionsUi.isReady()) {
                cancelNetwork();
                renderWork.cancel();
                shown = null;
                list.removeAllViews();
                showMore.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.pricesSummary)).setText("");
                status.setText(R.string.common_syncing);
                return;
            }
            render();
        });
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (collectionsUi != null) collectionsUi.resume();
        bindRegion();
        if (networkPaused) {
            networkPaused = false;
            status.setText(R.string.prices_sync_paused);
        }
        // Stores are read again on each build, so a price the watch job saved meanwhile shows.
        render();
    }

    private NexusPrivateUiWork.Binding binding() {
        NexusPrivateUiWork.Binding binding = collectionsUi == null ? null : collectionsUi.accountBinding();
        return binding == null || !binding.visible() ? null : binding;
    }

    private PriceCatalog.Options options(NexusPrivateUiWork.Binding binding) {
        return new PriceCatalog.Options(binding.owner, SteamRegionPreferences.resolvedCountry(this),
                SteamRegionPreferences.currency(this), sort, discountOnly, nearLowOnly, freeOnly,
                missingOnly, maxPrice, false);
    }

    /**
     * Captures the options, the fetched summaries, the failures and the collection snapshot here,
     * so the build on renderWork reads no field of the activity.
     */
    private void render() {
        NexusPrivateUiWork.Binding binding = binding();
        if (binding == null || !collectionsUi.isReady()) return;
        PriceCatalog.Options options = options(binding);
        Map<String, PriceHistoryClient.PriceData> prices = new HashMap<>(memory);
        Set<String> failures = new HashSet<>(failed);
        CollectionSnapshot snapshot = collectionsUi.filterSnapshot();
        renderWork.submit(() -> buildPrices(binding, options, prices, failures, snapshot),
                PricesActivity::bindPrices);
    }

    private static PriceRender buildPrices(NexusPrivateUiWork.Binding binding, PriceCatalog.Options options,
            Map<String, PriceHistoryClient.PriceData> prices, Set<String> failures,
            CollectionSnapshot snapshot) throws Exception {
        binding.check();
        Context app = binding.app;
        PriceCatalog.Result result = PriceCatalog.build(options,
                new PriceCatalogRepository(app, options, prices, failures), snapshot);
        // A reached target is shown on the row; the store compares it in the target's currency.
        PriceWatchStore store = new PriceWatchStore(app);
        Set<Integer> reached = new HashSet<>();
        for (PriceCatalog.Row row : result.rows) {
            if (store.targetReached(row.appId, options.owner())) reached.add(row.appId);
        }
        binding.check();
        return new PriceRender(binding, result, reached, ThemePreferences.palette(app));
    }

    private void bindPrices(PriceRender render) {
        // A result built for a binding that collectionsUi no longer holds, or for another region,
        // is dropped.
        if (!render.binding.visible() || collectionsUi == null
                || collectionsUi.accountBinding() != render.binding
                || !render.result.options.country().equals(SteamRegionPreferences.resolvedCountry(this))) {
            return;
        }
        shown = render;
        PriceCatalog.Result result = render.result;
        collectionsUi.setPreparedData(result.prepared);
        collectionsUi.setVisibleKeys(result.keys);
        ((TextView) findViewById(R.id.pricesSummary)).setText(getString(R.string.prices_summary,
                result.rows.size(), result.watched.size(), result.wishlistCount));
        list.removeAllViews();
        int visible = Math.min(visibleLimit, result.rows.size());
        for (PriceCatalog.Row row : result.rows.subList(0, visible)) list.addView(createRow(row, render));
        if (result.rows.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.prices_empty);
            empty.setPadding(0, dpValue(10), 0, dpValue(10));
            list.addView(empty);
        }
        int hidden = result.rows.size() - visible;
        showMore.setVisibility(hidden > 0 ? View.VISIBLE : View.GONE);
        if (hidden > 0) {
            showMore.setText(getString(R.string.prices_show_more_count, Math.min(PAGE_SIZE, hidden), hidden));
        }
        CharSequence current = status.getText();
        if (!networkBusy && (current.length() == 0 || current.toString().equals(getString(R.string.common_syncing)))) {
            status.setText(R.string.prices_status_idle);
        }
        restoreResponsiveScrollPositionIfPending();
        if (refreshAfterBind) {
            refreshAfterBind = false;
            refreshPrices();
        }
    }

    private View createRow(PriceCatalog.Row row, PriceRender render) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpValue(12), dpValue(10), dpValue(12), dpValue(10));
        card.setContentDescription(getString(R.string.prices_row) + ": " + row.title);
        TextView title = new TextView(this);
        title.setText(render.reached.contains(row.appId)
                ? row.title + " · " + getString(R.string.price_alert_reached) : row.title);
        title.setTextSize(16);
        card.addView(title);
        TextView facts = new TextView(this);
        facts.setTextSize(13);
        facts.setText(cardText(row));
        card.addView(facts);
        if (!row.history.isEmpty()) {
            TextView label = new TextView(this);
            label.setText(R.string.prices_card_history);
            label.setTextSize(12);
            card.addView(label);
            PriceHistoryView chart = new PriceHistoryView(this);
            chart.setPoints(row.history);
            card.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpValue(64)));
        }
        card.setOnClickListener(view -> showDetails(row));
        polishDynamicSurface(card, render.palette);
        collectionsUi.bindMembership(card, row.key(), render.palette);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dpValue(7);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * One line a fact: app id and region, current and regular price with the discount, low and
     * high, last change and the freshness evidence; for example "Current price: USD 18.74 (-25%)".
     */
    private String cardText(PriceCatalog.Row row) {
        StringBuilder text = new StringBuilder()
                .append(getString(R.string.prices_card_appid)).append(": ").append(row.appId).append(" · ")
                .append(getString(R.string.prices_card_region)).append(": ").append(row.country)
                .append('\n').append(getString(R.string.prices_card_current)).append(": ").append(currentText(row));
        if (row.current != null && "priced".equals(row.status)) {
            text.append('\n').append(getString(R.string.prices_card_regular)).append(": ")
                    .append(amount(row.current.initial, row.currency));
            if (row.current.discountPercent > 0) {
                text.append(" · ").append(getString(R.string.prices_card_discount)).append(": -")
                        .append(row.current.discountPercent).append('%');
            }
        }
        if (row.low != null) {
            text.append('\n').append(getString(R.string.prices_card_min)).append(": ").append(amount(row.low, row.currency));
        }
        if (row.high != null) {
            text.append(" · ").append(getString(R.string.prices_card_high)).append(": ").append(amount(row.high, row.currency));
        }
        if (row.data != null && row.data.lastChangedAt > 0) {
            text.append('\n').append(getString(R.string.prices_card_changed)).append(": ")
                    .append(DateFormat.getDateInstance(DateFormat.SHORT, LanguagePreferences.locale(this))
                            .format(new Date(row.data.lastChangedAt)));
        }
        if (row.data != null || row.refreshFailed) {
            text.append('\n').append(getString(R.string.prices_card_freshness)).append(": ")
                    .append(PriceEvidenceText.format(this, row.data, row.refreshFailed));
        }
        return text.toString();
    }

    private String currentText(PriceCatalog.Row row) {
        if (row.current == null) {
            return getString(row.refreshFailed ? R.string.prices_unavailable
                    : row.data == null ? R.string.prices_not_checked : R.string.prices_unknown);
        }
        if ("free".equals(row.status)) return getString(R.string.prices_free_or_unpriced);
        if (!"priced".equals(row.status)) return getString(R.string.prices_unknown);
        return amount(row.current.finalPrice, row.currency)
                + (row.current.discountPercent > 0 ? " (-" + row.current.discountPercent + "%)" : "");
    }

    private String amount(int cents, String currency) {
        return PriceSnapshot.formatAmount(cents, currency, LanguagePreferences.locale(this));
    }

    /**
     * Fetches summaries for every app the last build scanned, filtered out or not, and records the
     * ones in the wanted currency. A failed request marks its whole batch failed; an app the
     * server leaves out counts as failed too. Apps that are still only "AppID <id>" get their
     * names from the store catalog first, so the records carry a real name.
     */
    private void refreshPrices() {
        if (networkBusy) return;
        NexusPrivateUiWork.Binding binding = binding();
        if (binding == null || shown == null || shown.binding != binding) {
            status.setText(R.string.common_sign_in_required);
            return;
        }
        PriceCatalog.Result result = shown.result;
        List<Integer> ids = new ArrayList<>(result.byId.keySet());
        if (ids.isEmpty()) {
            status.setText(R.string.prices_status_idle);
            return;
        }
        Map<Integer, String> names = new HashMap<>(result.names);
        List<Integer> watched = result.watched;
        String country = result.options.country();
        String currency = result.options.currency();
        int ticket = startNetwork(R.string.prices_refreshing);
        ProductDataClient client = new ProductDataClient(binding.app, 60_000L);
        activeClient = client;
        if (!networkWork.submit(() -> fetchPrices(binding, ticket, client, ids, names, watched, country, currency),
                PricesActivity::applyPrices)) {
            client.close();
            finishNetwork(R.string.common_sync_failed);
        }
    }

    private PricesFetch fetchPrices(NexusPrivateUiWork.Binding binding, int ticket, ProductDataClient client,
            List<Integer> ids, Map<Integer, String> names, List<Integer> watched, String country, String currency)
            throws Exception {
        Map<Integer, PriceHistoryClient.PriceData> fetched = new HashMap<>();
        Set<Integer> missing = new HashSet<>();
        PriceHistoryClient history = new PriceHistoryClient(client);
        try {
            binding.check();
            List<Integer> nameless = new ArrayList<>();
            for (int id : ids) if (names.get(id).equals("AppID " + id)) nameless.add(id);
            if (!nameless.isEmpty()) {
                try {
                    NexusStoreClient.Query query = new NexusStoreClient.Query();
                    query.country = country;
                    query.appIds = nameless.subList(0, Math.min(100, nameless.size()));
                    query.limit = 100;
                    for (NexusStoreClient.Product product : new NexusStoreClient(client).search(query).items) {
                        if (!product.name.isBlank()) names.put(product.appId, product.name);
                    }
                } catch (IOException ignored) {
                    // Names are a nicety; the prices still load.
                    binding.check();
                }
            }
            for (int start = 0; start < ids.size(); start += BATCH) {
                binding.check();
                List<Integer> batch = ids.subList(start, Math.min(ids.size(), start + BATCH));
                try {
                    fetched.putAll(history.summaries(batch, country));
                } catch (IOException failure) {
                    if (Thread.currentThread().isInterrupted()) throw failure;
                    missing.addAll(batch);
                }
                int done = Math.min(ids.size(), start + BATCH);
                runOnUiThread(() -> {
                    if (ticket == networkTicket) status.setText(getString(R.string.prices_sync_progress, done, ids.size()));
                });
            }
            // A summary in another currency than the chosen one is handled like a missing one.
            fetched.values().removeIf(data -> !currency.isBlank() && !currency.equals(data.currency));
            for (int id : ids) if (!fetched.containsKey(id)) missing.add(id);
            synchronized (SessionBoundary.EFFECTS) {
                binding.check();
                PriceWatchStore store = new PriceWatchStore(binding.app);
                for (Map.Entry<Integer, PriceHistoryClient.PriceData> entry : fetched.entrySet()) {
                    store.recordSummary(entry.getValue(), names.get(entry.getKey()));
                    // A summary without a current price records nothing, so a watched game keeps
                    // its catalog name through the watch list instead.
                    if (entry.getValue().current == null && watched.contains(entry.getKey())) {
                        store.watch(entry.getKey(), names.get(entry.getKey()));
                    }
                }
            }
        } finally {
            history.close();
        }
        return new PricesFetch(binding, ticket, country, fetched, missing);
    }

    private void applyPrices(PricesFetch fetch) {
        if (fetch.ticket != networkTicket || binding() != fetch.binding) return;
        fetch.prices.forEach((id, data) -> {
            memory.put(fetch.country + ':' + id, data);
            failed.remove(fetch.country + ':' + id);
        });
        for (int id : fetch.missing) failed.add(fetch.country + ':' + id);
        finishNetwork(0);
        status.setText(fetch.prices.isEmpty() ? getString(R.string.common_sync_failed)
                : getString(R.string.prices_refresh_result, fetch.prices.size(), fetch.missing.size()));
        render();
    }

    /** Loads the account's wishlist, stores it and watches its games, then rebuilds the list. */
    private void importWishlist() {
        if (networkBusy) return;
        NexusPrivateUiWork.Binding binding = binding();
        if (binding == null) {
            status.setText(R.string.common_sign_in_required);
            return;
        }
        int ticket = startNetwork(R.string.prices_wishlist_syncing);
        WishlistSync sync = new WishlistSync(binding.app, binding.expected);
        activeSync = sync;
        if (!networkWork.submit(() -> {
            try {
                return new WishlistImport(binding, ticket, sync.sync());
            } catch (Exception failure) {
                return new WishlistImport(binding, ticket, -1);
            }
        }, PricesActivity::applyWishlist)) {
            finishNetwork(R.string.prices_wishlist_failed);
        }
    }

    private void applyWishlist(WishlistImport result) {
        if (result.ticket != networkTicket || binding() != result.binding) return;
        finishNetwork(result.count < 0 ? R.string.prices_wishlist_failed : R.string.prices_wishlist_success);
        if (result.count < 0) return;
        PriceWatchScheduler.sync(this);
        refreshAfterBind = true;
        render();
    }

    private int startNetwork(int statusRes) {
        networkBusy = true;
        refresh.setEnabled(false);
        syncWishlist.setEnabled(false);
        status.setText(statusRes);
        return ++networkTicket;
    }

    private void finishNetwork(int statusRes) {
        networkBusy = false;
        activeClient = null;
        activeSync = null;
        refresh.setEnabled(true);
        syncWishlist.setEnabled(true);
        if (statusRes != 0) status.setText(statusRes);
    }

    private void cancelNetwork() {
        networkTicket++;
        ProductDataClient client = activeClient;
        if (client != null) client.cancel();
        WishlistSync sync = activeSync;
        if (sync != null) sync.cancel();
        if (networkWork != null) networkWork.cancel();
        if (refresh != null) finishNetwork(0);
    }

    /**
     * Accepts a positive whole AppID of up to ten digits; anything else, "12ab", "0" or
     * "99999999999" included, is refused with the invalid-AppID message.
     */
    private void addAppId() {
        String text = appIdField.getText().toString().trim();
        int appId = 0;
        try {
            appId = text.matches("\\d{1,10}") ? Integer.parseInt(text) : 0;
        } catch (NumberFormatException ignored) {
            // More than Integer.MAX_VALUE is no AppID.
        }
        if (appId <= 0) {
            appIdField.setError(getString(R.string.prices_invalid_appid));
            status.setText(R.string.prices_invalid_appid);
            return;
        }
        NexusPrivateUiWork.Binding binding = binding();
        if (binding == null) {
            status.setText(R.string.common_sign_in_required);
            return;
        }
        int id = appId;
        // The store applies the change only while the captured session and epoch are current; the
        // answer comes back on its worker thread.
        if (!PriceWatchStore.changeAsync(this, binding.expected, binding.epoch, id, true,
                changed -> runOnUiThread(() -> applyAdded(binding, changed)))) {
            status.setText(R.string.common_sync_failed);
        }
    }

    private void applyAdded(NexusPrivateUiWork.Binding binding, boolean changed) {
        if (isDestroyed() || binding() != binding) return;
        if (!changed) {
            status.setText(R.string.common_sync_failed);
            return;
        }
        appIdField.setText("");
        appIdField.setError(null);
        status.setText(R.string.prices_added);
        PriceWatchScheduler.sync(this);
        PriceWatchScheduler.requestNotificationPermission(this);
        refreshAfterBind = true;
        render();
    }

    private void chooseSort() {
        String[] labels = new String[SORTS.length];
        for (int index = 0; index < SORTS.length; index++) labels[index] = getString(SORTS[index]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.prices_sort_title)
                .setSingleChoiceItems(labels, sort, (dialog, which) -> {
                    sort = which;
                    visibleLimit = PAGE_SIZE;
                    dialog.dismiss();
                    render();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The four switches and a maximum price typed in whole units and cents, such as "12.50";
     * a blank field removes the cap and text that is no price leaves the filters unchanged.
     */
    private void chooseFilters() {
        boolean[] checked = {discountOnly, nearLowOnly, freeOnly, missingOnly};
        String[] labels = {getString(R.string.prices_filter_discount), getString(R.string.prices_filter_near_low),
                getString(R.string.prices_filter_free), getString(R.string.prices_filter_missing)};
        EditText max = new EditText(this);
        max.setHint(R.string.prices_filter_max_price);
        max.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (maxPrice != null) max.setText(String.format(LanguagePreferences.locale(this), "%.2f", maxPrice / 100d));
        new AlertDialog.Builder(this)
                .setTitle(R.string.prices_filter_title)
                .setMultiChoiceItems(labels, checked, (dialog, which, value) -> checked[which] = value)
                .setView(max)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Integer cap;
                    try {
                        String text = max.getText().toString().trim();
                        cap = text.isEmpty() ? null : PriceSnapshot.parseAmount(text);
                    } catch (RuntimeException invalid) {
                        status.setText(R.string.prices_filter_max_price);
                        return;
                    }
                    discountOnly = checked[0];
                    nearLowOnly = checked[1];
                    freeOnly = checked[2];
                    missingOnly = checked[3];
                    maxPrice = cap;
                    visibleLimit = PAGE_SIZE;
                    render();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A new region rebuilds the list in that region and fetches its prices. */
    private void chooseRegion() {
        NexusPrivateUiWork.Binding binding = binding();
        if (binding == null) {
            status.setText(R.string.common_sign_in_required);
            return;
        }
        PriceRegionPicker.show(this, binding, (activity, selection) -> {
            activity.cancelNetwork();
            activity.bindRegion();
            activity.visibleLimit = PAGE_SIZE;
            activity.refreshAfterBind = true;
            activity.render();
        });
    }

    private void bindRegion() {
        String currency = SteamRegionPreferences.currency(this);
        ((Button) findViewById(R.id.pricesRegion)).setText(getString(R.string.prices_region_value,
                SteamRegionPreferences.resolvedCountry(this) + (currency.isBlank() ? "" : " · " + currency)));
    }

    /**
     * A row's detail: its chart over a chosen period, the server history merged into the stored
     * one, the store page, its target price and the watch or its end.
     */
    private void showDetails(PriceCatalog.Row row) {
        NexusPrivateUiWork.Binding binding = binding();
        if (binding == null) return;
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dpValue(18), dpValue(12), dpValue(18), dpValue(12));
        PriceHistoryView chart = new PriceHistoryView(this);
        List<PriceSnapshot> stored = new PriceWatchStore(this).history(row.appId, row.country);
        chart.setPoints(stored.size() > row.history.size() ? stored : row.history);
        content.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpValue(180)));
        Button period = new Button(this);
        period.setText(R.string.prices_history_all);
        period.setOnClickListener(view -> choosePeriod(chart, period));
        content.addView(period);
        Button load = new Button(this);
        load.setText(R.string.prices_history_load);
        load.setOnClickListener(view -> loadHistory(binding, row, chart, load));
        content.addView(load);
        Button store = new Button(this);
        store.setText(R.string.browse_overview);
        store.setOnClickListener(view -> startActivity(new Intent(this, StoreProductActivity.class)
                .putExtra(StoreProductActivity.EXTRA_APP_ID, row.appId)));
        content.addView(store);
        Button target = new Button(this);
        target.setText(R.string.browse_target);
        target.setOnClickListener(view -> chooseTarget(binding, row));
        content.addView(target);
        // A wishlist row offers the watch that a watched row ends.
        boolean watched = shown != null && shown.result.watched.contains(row.appId);
        Button unwatch = new Button(this);
        unwatch.setText(watched ? R.string.browse_unwatch : R.string.browse_watch);
        unwatch.setOnClickListener(view -> {
            unwatch.setEnabled(false);
            PriceWatchStore.changeAsync(this, binding.expected, binding.epoch, row.appId, !watched,
                    changed -> runOnUiThread(() -> {
                        if (!isDestroyed() && binding() == binding) render();
                    }));
        });
        content.addView(unwatch);
        new AlertDialog.Builder(this).setTitle(row.title).setView(content)
                .setNegativeButton(R.string.gallery_close, null).show();
    }

    /**
     * Asks for the row's target in its currency, such as "10.00", showing the current one; text
     * that is no positive amount stores nothing, and a valid one is stored in steam100 units.
     */
    private void chooseTarget(NexusPrivateUiWork.Binding binding, PriceCatalog.Row row) {
        PriceWatchStore store = new PriceWatchStore(this);
        EditText amount = new EditText(this);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        int current = store.target(row.appId);
        if (current > 0 && row.currency.equals(store.targetCurrency(row.appId))) {
            amount.setText(String.format(LanguagePreferences.locale(this), "%.2f", current / 100d));
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.browse_target) + " · " + row.currency)
                .setView(amount)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (binding() != binding) return;
                    int cents;
                    try {
                        cents = PriceSnapshot.parseAmount(amount.getText().toString());
                    } catch (RuntimeException invalid) {
                        cents = 0;
                    }
                    if (cents <= 0) {
                        Toast.makeText(this, R.string.browse_target_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    store.target(row.appId, cents, row.currency);
                    Toast.makeText(this, R.string.browse_target_saved, Toast.LENGTH_SHORT).show();
                    render();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void choosePeriod(PriceHistoryView chart, Button period) {
        String[] labels = new String[PERIODS.length];
        for (int index = 0; index < PERIODS.length; index++) {
            labels[index] = PERIODS[index] == 0 ? getString(R.string.prices_history_all)
                    : getString(R.string.prices_history_days, PERIODS[index]);
        }
        new AlertDialog.Builder(this).setTitle(R.string.prices_card_history)
                .setItems(labels, (dialog, which) -> {
                    chart.setPeriodDays(PERIODS[which]);
                    period.setText(labels[which]);
                })
                .show();
    }

    /**
     * Asks the server for the rows newer than the stored server history, merges them under the
     * row's region and currency, and redraws the chart from the store.
     */
    private void loadHistory(NexusPrivateUiWork.Binding binding, PriceCatalog.Row row, PriceHistoryView chart,
            Button load) {
        load.setEnabled(false);
        int appId = row.appId;
        String country = row.country;
        String currency = row.currency;
        String name = row.title;
        if (!historyWork.submit(() -> {
            try (ProductDataClient client = new ProductDataClient(binding.app, 30_000L)) {
                binding.check();
                PriceWatchStore store = new PriceWatchStore(binding.app);
                PriceHistoryClient.PriceData data = new PriceHistoryClient(client)
                        .history(appId, country, store.serverHistorySince(appId, country, currency));
                synchronized (SessionBoundary.EFFECTS) {
                    binding.check();
                    store.mergeServerHistory(appId, data, name);
                }
                return new HistoryLoad(binding, data.history.size(), store.history(appId, country));
            } catch (Exception failure) {
                return new HistoryLoad(binding, -1, List.of());
            }
        }, (activity, loaded) -> {
            load.setEnabled(true);
            if (activity.binding() != loaded.binding) return;
            if (!loaded.history.isEmpty()) chart.setPoints(loaded.history);
            Toast.makeText(activity, loaded.rows > 0 ? R.string.prices_history_loaded
                    : R.string.prices_history_missing, Toast.LENGTH_SHORT).show();
        })) {
            load.setEnabled(true);
        }
    }

    private int dpValue(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Work is cancelled but not closed here, so the render that onResume starts can use it again.
     */
    @Override
    protected void onStop() {
        networkPaused = networkBusy;
        cancelNetwork();
        if (renderWork != null) renderWork.cancel();
        if (historyWork != null) historyWork.cancel();
        if (collectionsUi != null) collectionsUi.cancelWork();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        cancelNetwork();
        if (networkWork != null) networkWork.close();
        if (renderWork != null) renderWork.close();
        if (historyWork != null) historyWork.close();
        if (collectionsUi != null) collectionsUi.close();
        super.onDestroy();
    }

    /** A built list with what its rows need beside the catalog result. */
    private static final class PriceRender {
        final NexusPrivateUiWork.Binding binding;
        final PriceCatalog.Result result;
        final Set<Integer> reached;
        final ThemePalette palette;

        PriceRender(NexusPrivateUiWork.Binding binding, PriceCatalog.Result result, Set<Integer> reached,
                ThemePalette palette) {
            this.binding = binding;
            this.result = result;
            this.reached = reached;
            this.palette = palette;
        }
    }

    /** Summaries fetched by one refresh and the apps it could not price. */
    private static final class PricesFetch {
        final NexusPrivateUiWork.Binding binding;
        final int ticket;
        final String country;
        final Map<Integer, PriceHistoryClient.PriceData> prices;
        final Set<Integer> missing;

        PricesFetch(NexusPrivateUiWork.Binding binding, int ticket, String country,
                Map<Integer, PriceHistoryClient.PriceData> prices, Set<Integer> missing) {
            this.binding = binding;
            this.ticket = ticket;
            this.country = country;
            this.prices = prices;
            this.missing = missing;
        }
    }

    /** count is the number of wishlist games imported, or -1 when the import failed. */
    private static final class WishlistImport {
        final NexusPrivateUiWork.Binding binding;
        final int ticket;
        final int count;

        WishlistImport(NexusPrivateUiWork.Binding binding, int ticket, int count) {
            this.binding = binding;
            this.ticket = ticket;
            this.count = count;
        }
    }

    /** rows is the number of server rows received, or -1 when the load failed. */
    private static final class HistoryLoad {
        final NexusPrivateUiWork.Binding binding;
        final int rows;
        final List<PriceSnapshot> history;

        HistoryLoad(NexusPrivateUiWork.Binding binding, int rows, List<PriceSnapshot> history) {
            this.binding = binding;
            this.rows = rows;
            this.history = history;
        }
    }
}
