/*
 * Adds a toolbar above a host list for one scope (library, inventory, badges or another name) and
 * drives account-backed collections, facet filters, selection and view preferences for it.
 * refreshSnapshot loads a Model off the main thread through modelWork and applies it on the main
 * looper. prepareData then prepares the host's items against the new filter through dataWork,
 * which enables the categories screen, and sync subscribes to store changes through previewWork.
 * Every write goes through a UiStore captured when a dialog opens. writesPending holds reloads
 * back until all completions arrive. Results are checked against the session epoch, the binding
 * identity and uiActive before they touch any field.
 */
package com.talnotia.skazkanexus.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnotia.skazka.android.component.SkazkaButton;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.inventory.InventoryItem;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.CategoryScreen;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import org.json.JSONException;
import org.json.JSONObject;

public final class CollectionsUi implements AutoCloseable {
    /**
     * Background results, retries and visibility events are posted to this main-looper handler, so
     * field updates and view changes happen on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Immutable item handed to the snapshot for filtering. The facts and facets are copied when it
     * is built.
     */
    public static final class Entry implements CollectionSnapshot.Item {
        public final String key, name;
        public final Map<String, Boolean> facts;
        public final Map<String, List<String>> facets;
        public Entry(String key, String name, Map<String, Boolean> facts) {
            // With no facets given, every facet lookup on this entry returns an empty list.
            this(key, name, facts, Collections.emptyMap());
        }
        public Entry(String key, String name, Map<String, Boolean> facts,
                     Map<String, List<String>> facets) {
            this.key = key; this.name = name;
            // Copied into a HashMap so later changes to the caller's map are not seen. A fact may
            // map to null, which fact() returns as "unknown", distinct from FALSE.
            this.facts = Collections.unmodifiableMap(new HashMap<>(facts));
            Map<String, List<String>> values = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : facets.entrySet())
                values.put(entry.getKey(), entry.getValue() == null
                        ? Collections.emptyList() : List.copyOf(entry.getValue()));
            this.facets = Collections.unmodifiableMap(values);
        }
        @Override public String key() { return key; }
        @Override public String name() { return name; }
        @Override public List<String> facet(String name) {
            return facets.getOrDefault(name, Collections.emptyList());
        }
        @Override public Boolean fact(String name) {
            // "all" is TRUE for every entry whatever the map holds. A name that is absent from the
            // map yields null, not FALSE.
            return "all".equals(name) ? Boolean.TRUE : facts.get(name);
        }
    }
    private final Activity activity;
    private final LinearLayout chips;
    /**
     * Chooses the rule list, sort options and facet fields, and prefixes every preference key,
     * e.g. "inventory.sort".
     */
    private final String scope;
    /**
     * Fixed per scope in the constructor. Drives the status rows, the rule spinners and template
     * lookups.
     */
    private final String[] rules;
    /**
     * Lambdas handed to workers or posted to MAIN capture this reference instead of the instance.
     * close() clears it, so late callbacks find null and stop.
     */
    private final WeakReference<CollectionsUi> weakSelf;
    /**
     * render is the host's redraw hook, run after a model is applied or the view is cleared. The
     * retry runnables are reposted after 100 ms when a worker rejects a task.
     */
    private final Runnable render, retryModel, retryData;
    /**
     * modelWork loads snapshots, dataWork prepares items, and previewWork runs the subscription
     * install and the editor's live counts.
     */
    private final CatalogWork<Activity> modelWork, dataWork, previewWork;
    /**
     * The account binding the shown model was loaded for. Methods compare it by identity to detect
     * an owner change.
     */
    private NexusPrivateUiWork.Binding binding;
    private AccountCloudStore source;
    /**
     * Lifetime of the current store subscription. While it is non-null, sync does nothing, so at
     * most one subscription is opened.
     */
    private ReadLifetime read;
    /**
     * ready means a model has been applied. dataReady means items are prepared for the current
     * filter. modelDirty marks a reload deferred by inactivity, a stale epoch, pending writes or a
     * rejected task.
     */
    private boolean ready, dataReady, selecting, uiActive = true, modelDirty;
    /**
     * Count of enqueued writes whose completion has not come back. While it is above zero,
     * refreshSnapshot only marks the model dirty.
     */
    private int writesPending;
    private int pendingCount;
    private long syncedAt;
    /**
     * Handle returned by SessionBoundary.observe. detach closes it and sets it to null so resume
     * can register again.
     */
    private AutoCloseable visibility;
    /**
     * The latest loaded snapshot. A prepared result is accepted only if it belongs to this
     * instance.
     */
    private CollectionSnapshot filter;
    private CollectionSnapshot.Prepared<? extends CollectionSnapshot.Item> prepared;
    /**
     * Palette, theme resource and bar style are read in the background model so that rows and
     * category screens match the loaded account state.
     */
    private ThemePalette membershipPalette;
    private int categoryThemeRes;
    private boolean categoryLightSystemBars;
    /**
     * Open category screens mapped to the binding that was shown when they opened. Keyed by
     * instance so equal-looking screens stay distinct.
     */
    private final Map<CategoryScreen, NexusPrivateUiWork.Binding> categoryDialogs =
            new IdentityHashMap<>();
    /**
     * Last item list from the host, kept so it can be prepared once a model is ready or after a
     * new filter arrives.
     */
    private List<CollectionSnapshot.Item> pendingData = Collections.emptyList();
    /**
     * Collections of this scope by id. manual maps the id of each manual collection to its member
     * keys.
     */
    private Map<String, JSONObject> groups = Collections.emptyMap();
    private Map<String, Set<String>> manual = Collections.emptyMap();
    /**
     * Insertion-ordered, so bulk writes send members in the order they were picked. The select-all
     * button and the row checkboxes cap it near 5,000.
     */
    private final LinkedHashSet<String> selectedKeys = new LinkedHashSet<>();
    /**
     * Keys the host reports as currently shown. Select all copies from these.
     */
    private List<String> visibleKeys = Collections.emptyList();
    /**
     * UI copy of the account document. preference() reads preferences.nexus."scope.key" from it.
     */
    private JSONObject snapshot = new JSONObject();
    /**
     * Status code from the store or from this class. bind maps it to the status line, and
     * "collection_changed" also shows the resolve button.
     */
    private String lastError = "";
    private final Button categoriesButton, viewButton, selectButton, selectAllButton, bulkButton,
            resolve;
    private final TextView detail, status;
    private final LinearLayout selectionBar;
    private final Runnable visibilityChanged;
    private JSONObject conflict = new JSONObject();
    private JSONObject savedConflict = new JSONObject();
    /**
     * Builds the toolbar, inserts it into the layout's parent just before the layout, then starts
     * observation and the first load through resume before filling the texts with bind.
     */
    public CollectionsUi(Activity activity, String scope, LinearLayout layout, Runnable render) {
        this.activity = activity;
        this.scope = scope;
        this.render = render;
        WeakReference<CollectionsUi> self = new WeakReference<>(this);
        this.weakSelf = self;
        // Checks uiActive again because a retry can still fire after cancelWork has run.
        this.retryModel = () -> {
            CollectionsUi ui = self.get();
            if (ui != null && ui.uiActive) ui.refreshSnapshot();
        };
        this.retryData = () -> {
            CollectionsUi ui = self.get();
            if (ui != null && ui.uiActive) ui.prepareData(ui.pendingData);
        };
        this.modelWork = new CatalogWork<>(activity);
        this.dataWork = new CatalogWork<>(activity);
        this.previewWork = new CatalogWork<>(activity);
        // Default facet label mapping: "__unknown__" becomes the localized unknown label, and
        // every other value is shown as is. setFacetNames can replace it.
        facetNames = (ignored, value) ->
                value.equals("__unknown__") ? activity.getString(R.string.catalog_unknown) : value;
        // Hops to MAIN and retires the view, which drops private data and reloads under whatever
        // binding the new session allows.
        visibilityChanged = () -> MAIN.post(() -> {
            CollectionsUi ui = self.get();
            if (ui != null && ui.uiActive) ui.retire();
        });
        // Scopes without a list here, such as wishlist, get no rules, so the status section and
        // rule spinners stay empty.
        rules = scope.equals("library") ? new String[]{"unplayed", "started", "cards", "almost", "completed", "unfinished"}
                : scope.equals("inventory") ? new String[]{"normal", "foil", "duplicates", "tradable", "marketable", "trading_cards", "background", "emoticon"}
                : scope.equals("badges") ? new String[]{"normal", "foil"} : new String[]{};
        LinearLayout bar = column();
        bar.setPadding(0, dp(4), 0, dp(4));
        this.chips = new LinearLayout(activity);
        LinearLayout buttons = new LinearLayout(activity);
        categoriesButton = button(activity.getString(R.string.catalog_categories));
        categoriesButton.setOnClickListener(ignored -> showCategories());
        // Width 0, height -2 (wrap content) and a weight split the row 1.5 : 1 : 0.8 among
        // categories, sort and view.
        buttons.addView(categoriesButton, new LinearLayout.LayoutParams(0, -2, 1.5f));
        Button sort = button(activity.getString(R.string.collection_sort));
        sort.setOnClickListener(ignored -> sort());
        // Wishlist has no sort button here, though sort() can still be opened from the categories
        // screen.
        if (!scope.equals("wishlist"))
            buttons.addView(sort, new LinearLayout.LayoutParams(0, -2, 1f));
        viewButton = button(activity.getString(R.string.catalog_view));
        viewButton.setOnClickListener(ignored -> chooseView());
        buttons.addView(viewButton, new LinearLayout.LayoutParams(0, -2, .8f));
        selectButton = button(activity.getString(R.string.collection_select));
        // The button sits in the selection bar, which bind shows only while selecting, so from
        // there it only ends selection and clears the picked keys.
        selectButton.setOnClickListener(ignored -> {
            selecting = !selecting; if (!selecting) selectedKeys.clear(); changed();
        });
        bar.addView(buttons);
        detail = text("", 13); detail.setMaxLines(2);
        detail.setEllipsize(android.text.TextUtils.TruncateAt.END); bar.addView(detail);
        status = text("", 12); bar.addView(status);
        resolve = button(activity.getString(R.string.cloud_resolve));
        resolve.setVisibility(android.view.View.GONE);
        resolve.setOnClickListener(ignored -> showConflict()); bar.addView(resolve);
        selectionBar = new LinearLayout(activity);
        selectionBar.addView(selectButton, new LinearLayout.LayoutParams(0, -2, 1f));
        selectAllButton = button(activity.getString(R.string.collection_select_all));
        selectAllButton.setOnClickListener(ignored -> {
            Set<String> all = new LinkedHashSet<>(visibleKeys);
            // The limit is checked against the visible keys alone. With 6,000 visible keys a toast
            // appears and the selection is left unchanged.
            if (all.size() > 5_000) {
                android.widget.Toast.makeText(activity, R.string.collection_selection_limit,
                        android.widget.Toast.LENGTH_LONG).show();
                return;
            }
            selecting = true; selectedKeys.addAll(all); changed();
        });
        selectionBar.addView(selectAllButton, new LinearLayout.LayoutParams(0, -2, 1f));
        bulkButton = button(activity.getString(R.string.collection_add_selected));
        bulkButton.setOnClickListener(ignored -> bulk());
        selectionBar.addView(bulkButton, new LinearLayout.LayoutParams(0, -2, 1f));
        bar.addView(selectionBar);
        ((LinearLayout) layout.getParent()).addView(bar,
                ((LinearLayout) layout.getParent()).indexOfChild(layout));
        // resume must run first so the observer is registered and a load is queued. bind then
        // shows the signed-out or local status until the model arrives.
        resume();
        bind();
    }
    public NexusPrivateUiWork.Binding accountBinding() {
        // Hides the binding from callers until a model is applied and the binding is still
        // visible.
        return isReady() ? binding : null;
    }

    private String accountOwner() {
        return binding == null ? "" : binding.owner;
    }
    public boolean isReady() {
        return ready && uiActive && binding != null && binding.visible();
    }
    public CollectionSnapshot filterSnapshot() { return isReady() ? filter : null; }
    /**
     * Registers the observer only once. A binding that is no longer visible is retired; otherwise
     * a reload happens only if nothing is loaded yet or a reload was deferred. sync then
     * subscribes if a source is known.
     */
    public void resume() {
        uiActive = true;
        if (visibility == null) visibility = SessionBoundary.observe(visibilityChanged);
        if (binding != null && !binding.visible()) retire();
        else if (!ready || modelDirty) refreshSnapshot();
        sync();
    }
    private void retire() {
        // Clears first so no data of the old binding stays on screen while the reload captures a
        // binding for the current epoch.
        clearPrivateView();
        refreshSnapshot();
    }
    private void trackCategory(CategoryScreen screen, UiStore store) {
        categoryDialogs.put(screen, store.displayed);
        // Removing on dismiss keeps the map limited to screens that are still open.
        screen.dialog.setOnDismissListener(ignored -> categoryDialogs.remove(screen));
    }
    private void dismissRetiredCategories(NexusPrivateUiWork.Binding live) {
        // Iterates over a copy because entries are removed inside the loop. With null, every
        // screen is dismissed; otherwise a screen stays only if it was opened under this exact
        // binding and that binding is still visible.
        for (CategoryScreen screen : new ArrayList<>(categoryDialogs.keySet())) {
            NexusPrivateUiWork.Binding source = categoryDialogs.get(screen);
            if (live == null || source != live || !live.visible()) {
                categoryDialogs.remove(screen);
                screen.dialog.dismiss();
            }
        }
    }
    /**
     * Drops every piece of account data, cancels the three workers and the subscription, and
     * resets the bar to the local state. binding itself is kept; the error path in refreshSnapshot
     * clears it separately.
     */
    private void clearPrivateView() {
        dismissRetiredCategories(null);
        ready = false;
        dataReady = false;
        filter = null;
        prepared = null;
        snapshot = new JSONObject();
        groups = Collections.emptyMap();
        manual = Collections.emptyMap();
        entries = Collections.emptyList();
        pendingData = Collections.emptyList();
        modelWork.cancel();
        dataWork.cancel();
        previewWork.cancel();
        if (read != null) read.close();
        read = null;
        source = null;
        categoriesButton.setEnabled(false);
        detail.setText("");
        detail.setVisibility(android.view.View.GONE);
        status.setText(R.string.collection_local);
        resolve.setVisibility(android.view.View.GONE);
        selectionBar.setVisibility(android.view.View.GONE);
        chips.removeAllViews();
        conflict = new JSONObject();
        savedConflict = new JSONObject();
        // Lets the host redraw its list without the cleared filter and selection data.
        render.run();
    }
    private void detach() {
        if (read != null) read.close();
        read = null;
        if (visibility != null) {
            // A failure while closing the observer is ignored, and the field is still cleared so a
            // later resume registers a new one.
            try {
                visibility.close();
            } catch (Exception ignored) {
            } finally {
                visibility = null;
            }
        }
    }
    /**
     * Stops activity but keeps the workers and weakSelf usable, so a later resume can observe,
     * reload if modelDirty and subscribe again. Loaded data stays in place.
     */
    public void cancelWork() {
        uiActive = false;
        if (!dataReady) modelDirty = true;
        dismissRetiredCategories(null);
        detach();
        MAIN.removeCallbacks(retryModel);
        MAIN.removeCallbacks(retryData);
        modelWork.cancel();
        dataWork.cancel();
        previewWork.cancel();
    }
    /**
     * Final teardown. The workers are closed rather than cancelled, and clearing weakSelf makes
     * every pending callback see null.
     */
    @Override public void close() {
        uiActive = false;
        dismissRetiredCategories(null);
        detach();
        MAIN.removeCallbacks(retryModel);
        MAIN.removeCallbacks(retryData);
        modelWork.close();
        dataWork.close();
        previewWork.close();
        weakSelf.clear();
    }
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }
    /**
     * Converts dp to pixels with rounding, e.g. 44 dp at density 2.75 gives 121 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private ThemePalette renderPalette() {
        // Once a model is loaded, its palette wins; before that, the palette comes straight from
        // the theme preferences.
        return membershipPalette != null ? membershipPalette : ThemePreferences.palette(activity);
    }
    private TextView text(String value, int size) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(size);
        view.setTextColor(renderPalette().onSurface);
        view.setPadding(dp(4), dp(4), dp(4), dp(4)); return view;
    }
    private Button button(String label) { return button(label, renderPalette()); }
    private Button button(String label, ThemePalette palette) {
        Button button = new Button(activity); button.setText(label); button.setTextSize(12);
        button.setAllCaps(false);
        // A 44 dp minimum height and width keep each button large enough to tap.
        button.setMinHeight(dp(44)); button.setMinimumWidth(dp(44));
        SkazkaButton.apply(button, palette, SkazkaButton.Variant.SECONDARY);
        button.setPadding(dp(6), dp(4), dp(6), dp(4)); return button;
    }
    private void sync() {
        // Needs an active UI, a known source, a visible binding, no open subscription and a
        // signed-in owner.
        if (!uiActive || source == null || !ownerMatches() || read != null || accountOwner().isEmpty())
            return;
        // read is set before the task is submitted, so a second sync call made before the install
        // runs still returns early.
        ReadLifetime lifetime = new ReadLifetime();
        read = lifetime;
        AccountCloudStore store = source;
        WeakReference<CollectionsUi> self = weakSelf;
        // The subscription is installed on a worker thread. identityHashCode gives each lifetime
        // its own subscription name, and lifetime::active turns false once the lifetime is closed.
        boolean accepted = previewWork.submit(() -> {
            lifetime.install(store.subscribe("collections:" + System.identityHashCode(lifetime),
                    error -> MAIN.post(() -> {
                CollectionsUi ui = self.get();
                if (ui != null && ui.uiActive && ui.read == lifetime && ui.ownerMatches()) {
                    ui.lastError = error;
                    ui.refreshSnapshot();
                }
            }), lifetime::active));
            return Boolean.TRUE;
        }, (ignored, value) -> { });
        // On rejection the lifetime is closed and cleared so a later sync can try again, and the
        // status line shows the capacity error.
        if (!accepted) {
            read = null;
            lifetime.close();
            lastError = "cloud_capacity";
            bind();
        }
    }
    private void refreshSnapshot() {
        // While inactive or writes are in flight, only mark the model stale.
        if (!uiActive || writesPending > 0) {
            modelDirty = true;
            return;
        }
        // Categories stay disabled until items are prepared against the new filter.
        dataReady = false;
        categoriesButton.setEnabled(false);
        Context context = activity.getApplicationContext();
        // The epoch is captured on the main thread. If the session has already moved on, loading
        // waits and the visibility observer retires the view.
        long epoch = SessionBoundary.epoch();
        if (!SessionBoundary.current(epoch)) {
            modelDirty = true;
            return;
        }
        // Mutable fields are copied into locals here because the task below runs off the main
        // thread and must not read them.
        NexusPrivateUiWork.Binding expected = binding;
        AccountCloudStore expectedSource = source;
        String moduleScope = scope;
        List<String> moduleRules = List.of(rules);
        WeakReference<CollectionsUi> self = weakSelf;
        boolean accepted = modelWork.submit(() -> {
            try {
                // The shown binding is reused while it is visible; otherwise a fresh binding is
                // captured for the epoch. check() runs before and after the reads, and any
                // exception from it or from the store becomes an error attempt.
                NexusPrivateUiWork.Binding live = expected != null && expected.visible() ? expected
                        : NexusPrivateUiWork.capture(context, epoch);
                live.check();
                // The existing store is reused only when the binding is unchanged; a new binding
                // gets a new store for its expected owner.
                AccountCloudStore next = expected == live && expectedSource != null
                        ? expectedSource : new AccountCloudStore(context, live.expected);
                JSONObject document = next.document();
                // When signed out, conflict, saved collection, pending count and sync time are
                // left empty or zero instead of being read.
                JSONObject nextConflict = next.owner.isEmpty()
                        ? new JSONObject() : next.conflictOperation();
                JSONObject nextSaved = next.owner.isEmpty()
                        ? new JSONObject() : next.savedCollection(nextConflict.optString("id"));
                // Stays false when there was no prior binding or checkLogin throws. Applying a
                // model with a false flag clears the selection, so keys picked under one login are
                // not carried to another.
                boolean currentLogin = false;
                if (expected != null) {
                    try {
                        expected.checkLogin();
                        currentLogin = true;
                    } catch (Exception ignored) {
                    }
                }
                Model value = new Model(live, next,
                        new CollectionSnapshot(document, moduleScope, moduleRules),
                        next.owner.isEmpty() ? 0 : next.pendingCount(),
                        next.owner.isEmpty() ? 0 : next.syncedAt(),
                        nextConflict, nextSaved, currentLogin,
                        ThemePreferences.palette(context),
                        ThemePreferences.themeRes(context),
                        CategoryScreen.isLightSystemBars(context));
                live.check();
                return new ModelAttempt(value, null, epoch);
            } catch (Exception error) {
                return new ModelAttempt(null, error, epoch);
            }
        }, (ignored, value) -> {
            CollectionsUi ui = self.get();
            // Results are dropped after close, while inactive, or when the session epoch has
            // changed since submission.
            if (ui == null || !ui.uiActive || !SessionBoundary.current(value.epoch)) return;
            if (value.error != null) {
                // On failure, the binding is dropped and the model marked dirty, so the next
                // resume or refresh captures a new binding; the status shows offline.
                ui.binding = null;
                ui.modelDirty = true;
                ui.lastError = "cloud_offline";
                ui.clearPrivateView();
                ui.bind();
                return;
            }
            CollectionsUi current = self.get();
            if (current == null || !current.uiActive || !value.value.binding.visible()) return;
            // Category screens opened under any other binding are closed before the new data is
            // shown.
            current.dismissRetiredCategories(value.value.binding);
            if (!value.value.sameLogin) {
                current.selectedKeys.clear(); current.selecting = false;
            }
            current.binding = value.value.binding;
            current.source = value.value.source;
            current.membershipPalette = value.value.palette;
            current.categoryThemeRes = value.value.categoryThemeRes;
            current.categoryLightSystemBars = value.value.categoryLightSystemBars;
            current.filter = value.value.filter;
            current.snapshot = value.value.filter.documentForUi();
            current.groups = value.value.filter.groupsForUi();
            current.manual = value.value.filter.manualForUi();
            current.pendingCount = value.value.pendingCount;
            current.syncedAt = value.value.syncedAt;
            current.conflict = value.value.conflict;
            current.savedConflict = value.value.savedConflict;
            current.ready = true;
            current.modelDirty = false;
            // The old prepared result belongs to the previous filter and would be rejected anyway.
            // Items kept in pendingData are prepared again against the new one.
            current.prepared = null;
            current.bind();
            if (!current.pendingData.isEmpty()) current.prepareData(current.pendingData);
            current.render.run();
            // The source is now known, so the subscription can start if it has not already.
            current.sync();
        });
        // On rejection, any queued retry is removed first so only one is pending, and the load is
        // retried after 100 ms.
        if (!accepted) {
            modelDirty = true;
            MAIN.removeCallbacks(retryModel);
            MAIN.postDelayed(retryModel, 100);
        }
    }
    /**
     * One callback per enqueued write. It is bound to the binding that was shown when the write
     * was made.
     */
    private AccountCloudStore.Callback completion(NexusPrivateUiWork.Binding expected) {
        WeakReference<CollectionsUi> self = weakSelf;
        return message -> MAIN.post(() -> {
            CollectionsUi ui = self.get();
            if (ui == null) return;
            // Floored at zero so an extra completion cannot drive the count negative.
            ui.writesPending = Math.max(0, ui.writesPending - 1);
            // If the account changed meanwhile, the message is ignored, but a deferred reload
            // still runs once the last write has finished.
            if (ui.binding != expected || !expected.visible()) {
                if (ui.uiActive && ui.writesPending == 0 && ui.modelDirty) ui.refreshSnapshot();
                return;
            }
            // The store's message becomes the status code. With two writes in flight, the first
            // completion's refresh only marks the model dirty and the second, at zero, reloads.
            ui.lastError = message;
            if (ui.uiActive) {
                ui.refreshSnapshot();
                ui.bind();
            } else ui.modelDirty = true;
        });
    }
    /**
     * Builds the conflict prompt from the stored conflict operation: the collection name for a
     * collection payload, otherwise its member or op field. The saved name, or the deleted label
     * when nothing is saved, fills the message.
     */
    private void showConflict() {
        UiStore store = new UiStore();
        if (!store.currentView()) return;
        JSONObject current = conflict;
        JSONObject saved = savedConflict;
        JSONObject collection = current.optJSONObject("collection");
        String operation = current.optString("mutationId");
        String details = collection == null ? current.optString("member", current.optString("op"))
                : collection.optString("name");
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.cloud_conflict_title)
                .setMessage(activity.getString(R.string.cloud_conflict_review,
                        saved.optString("name", activity.getString(R.string.cloud_deleted)), details))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.cloud_use_account, (ignored, which) -> store.resolve(operation, false));
        if (List.of("put", "delete").contains(current.optString("op")))
            dialog.setPositiveButton(R.string.cloud_keep_local, (ignored, which) -> store.resolve(operation, true));
        dialog.show();
    }

    public boolean ownerMatches() {
        // True before any binding exists, so sync is not blocked by this check on first use.
        return binding == null || binding.visible();
    }

    public String selected() { return preference("selection", "all"); }
    /**
     * Reads preferences.nexus."scope.key", e.g. "library.sort", and falls back when any level is
     * missing.
     */
    private String preference(String key, String fallback) {
        JSONObject preferences = snapshot.optJSONObject("preferences");
        JSONObject app = preferences == null ? null : preferences.optJSONObject("nexus");
        return app == null ? fallback : app.optString(scope + "." + key, fallback);
    }
    public String sortMode() { return preference("sort", "name"); }
    private JSONObject current() {
        // A selection that is not a stored collection id is treated as a built-in rule and turned
        // into a template for it.
        JSONObject group = groups.get(selected());
        return group == null ? template(selected()) : group;
    }
    public String rule() {
        return current().optString("rule", "all");
    }
    public boolean accepts(Entry entry) {
        CollectionSnapshot working = filter;
        // Rejects every entry until a snapshot has loaded.
        return working != null && working.accepts(entry);
    }
    /**
     * Changes whenever selection mode or the picked keys change, e.g. "true:[k1, k2]", in the
     * set's insertion order.
     */
    public String bindingRevision() { return selecting + ":" + selectedKeys.toString(); }
    /**
     * Inventory defaults to grid; other scopes default to list.
     */
    public String viewMode() { return preference("view", scope.equals("inventory") ? "grid" : "list"); }
    public String grouping() { return preference("grouping", "none"); }
    public void refresh() { refreshSnapshot(); }
    private org.json.JSONArray selectedFacets() {
        JSONObject preferences = snapshot.optJSONObject("preferences");
        JSONObject app = preferences == null ? null : preferences.optJSONObject("nexus");
        org.json.JSONArray value = app == null ? null : app.optJSONArray(scope + ".facets");
        return value == null ? new org.json.JSONArray() : value;
    }
    private static boolean matchesFacets(Entry entry, org.json.JSONArray expected, String ui) {
        return CollectionSnapshot.matchesFacets(entry, expected, ui);
    }
    private void chooseView() {
        // The store is captured when the dialog opens. If the binding changes before a pick, the
        // write throws IllegalStateException and the pick is ignored.
        UiStore store = new UiStore();
        if (!store.currentView()) return;
        new AlertDialog.Builder(activity).setTitle(R.string.catalog_view)
                .setItems(new String[]{activity.getString(R.string.catalog_grid),
                        activity.getString(R.string.catalog_list)}, (d, which) -> {
                    try {
                        store.preferences(new JSONObject().put(scope + ".view",
                                which == 0 ? "grid" : "list"));
                        changed();
                    } catch (JSONException | IllegalStateException ignored) { }
                }).show();
    }
    public boolean accepts(String key, boolean automaticResult) {
        // For a manual group the answer is whether the key is a stored member; an id with no
        // member set counts as none. Any other rule passes the caller's result through.
        JSONObject group = current();
        return "manual".equals(group.optString("rule"))
                ? manual.getOrDefault(group.optString("id"), Collections.emptySet()).contains(key)
                : automaticResult;
    }
    public void setData(List<Entry> values) { prepareData(values); }
    private void prepareData(List<? extends CollectionSnapshot.Item> values) {
        // Stored before the readiness check, so data given before the first model is prepared once
        // the model is applied.
        pendingData = List.copyOf(values);
        if (!isReady()) return;
        // The filter and the list are snapshotted for the worker. The callback still checks that
        // the result belongs to the filter that is current by then.
        CollectionSnapshot model = filter;
        List<? extends CollectionSnapshot.Item> copy = pendingData;
        WeakReference<CollectionsUi> self = weakSelf;
        boolean accepted = dataWork.submit(() -> model.prepare(copy),
                (ignored, result) -> {
                    CollectionsUi ui = self.get();
                    if (ui != null) ui.setPreparedData(result);
                });
        // On rejection the preparation is retried after 100 ms with whatever pendingData holds at
        // that moment.
        if (!accepted) {
            MAIN.removeCallbacks(retryData);
            MAIN.postDelayed(retryData, 100);
        }
    }
    public void setPreparedData(CollectionSnapshot.Prepared<? extends CollectionSnapshot.Item> value) {
        // Drops results prepared for an older filter or arriving while the view is not ready.
        if (!isReady() || !value.belongsTo(filter)) return;
        prepared = value;
        entries = List.copyOf(value.items);
        // The prepared items replace the raw input, so a later filter change prepares this same
        // list again.
        pendingData = entries;
        dataReady = true;
        categoriesButton.setEnabled(true);
        bind();
    }
    public void setVisibleKeys(List<String> keys) {
        // Only the bulk button depends on this directly; select all reads the stored copy later.
        visibleKeys = List.copyOf(keys);
        bulkButton.setEnabled(!selectedKeys.isEmpty());
    }
    private List<CollectionSnapshot.Item> entries = Collections.emptyList();
    private int count(JSONObject group) { return count(group, true); }
    private int count(JSONObject group, boolean prepared) {
        // Counts come only from a prepared result. Before one exists, or when false is passed, the
        // count is 0.
        if (prepared && this.prepared != null) return this.prepared.count(group);
        return 0;
    }
    private JSONObject template(String rule) {
        return CollectionSnapshot.template(rule, List.of(rules));
    }
    /**
     * Builds the filter JSON shape with mode, include, exclude, query and excludeCollections. A
     * JSON failure is ignored and the partly built object is returned.
     */
    private JSONObject filter(String mode, List<String> include, List<String> exclude, String query,
                              List<String> excludedGroups) {
        JSONObject value = new JSONObject();
        try {
            value.put("mode", mode).put("include", new org.json.JSONArray(include))
                    .put("exclude", new org.json.JSONArray(exclude)).put("query", query)
                    .put("excludeCollections", new org.json.JSONArray(excludedGroups));
        } catch (JSONException | IllegalStateException ignored) { }
        return value;
    }
    private void bind() {
        JSONObject active = groups.get(selected());
        // A selection id missing from groups is labelled as a rule, and an unknown name falls back
        // to the all label.
        String label = active == null ? label(selected()) : active.optString("name");
        List<String> descriptions = new ArrayList<>();
        if (!selected().equals("all"))
            descriptions.add(label);
        org.json.JSONArray facets = selectedFacets();
        for (int i = 0; i < facets.length(); i++) {
            JSONObject value = facets.optJSONObject(i);
            descriptions.add(fieldLabel(value.optString("field")) + ": "
                    + String.join(", ", strings(value.optJSONArray("values"))));
        }
        categoriesButton.setText(activity.getString(R.string.catalog_categories));
        // The tag collects the selection label and each facet as "field: a, b". When it is
        // non-empty it replaces the rule description set just below.
        detail.setTag(String.join(" · ", descriptions));
        viewButton.setText(activity.getString("grid".equals(viewMode())
                ? R.string.catalog_grid : R.string.catalog_list));
        JSONObject current = current();
        // Example: selection "foil" with no facets makes the tag the foil label, so that label is
        // shown instead of the description.
        detail.setText("manual".equals(current.optString("rule"))
                ? activity.getString(R.string.collection_manual_hint) : description(current));
        if (detail.getTag() != null && !detail.getTag().toString().isEmpty())
            detail.setText(detail.getTag().toString());
        // Hidden only when everything is unfiltered: all is selected, the current rule has no
        // filter, it is not manual and no facets are picked.
        detail.setVisibility(selected().equals("all") && !current.has("filter")
                && !"manual".equals(current.optString("rule"))
                && selectedFacets().length() <= 0
                ? android.view.View.GONE : android.view.View.VISIBLE);
        // Precedence runs signed out, verification, conflict, any other error, pending writes,
        // synced, local. With an owner, no error and 2 pending writes, the status shows pending.
        status.setText(accountOwner().isEmpty() ? R.string.cloud_sign_in
                : lastError.equals("steam_verification_required") ? R.string.cloud_verify_needed
                : lastError.equals("collection_changed") ? R.string.cloud_conflict
                : !lastError.isEmpty() ? R.string.cloud_offline
                : pendingCount > 0 ? R.string.cloud_pending
                : syncedAt > 0 ? R.string.cloud_saved : R.string.collection_local);
        resolve.setVisibility(lastError.equals("collection_changed")
                ? android.view.View.VISIBLE : android.view.View.GONE);
        selectButton.setText(selecting ? R.string.collection_selection_done
                : R.string.collection_select);
        selectAllButton.setVisibility(selecting
                ? android.view.View.VISIBLE : android.view.View.GONE);
        bulkButton.setVisibility(selecting
                ? android.view.View.VISIBLE : android.view.View.GONE);
        bulkButton.setText(activity.getString(R.string.collection_selected_count,
                selectedKeys.size()));
        bulkButton.setEnabled(!selectedKeys.isEmpty());
        // The selection bar needs both a ready view and selection mode.
        selectionBar.setVisibility(isReady() && selecting
                ? android.view.View.VISIBLE : android.view.View.GONE);
    }
    private void addChip(String rule, String label, JSONObject group) {
        UiStore store = new UiStore();
        if (!store.currentView()) return;
        // The count is appended only after data is prepared; the chip for the current selection
        // gets the primary style.
        Button chip = button(label + (dataReady ? " · " + count(group) : ""));
        chip.setMaxLines(1);
        if (rule.equals(selected()))
            SkazkaButton.apply(chip, ThemePreferences.palette(activity), SkazkaButton.Variant.PRIMARY);
        chip.setOnClickListener(ignored -> {
            try {
                // Switching selection also clears picked keys so they do not carry into a
                // different group.
                store.preferences(new JSONObject().put(scope + ".selection", rule));
                selectedKeys.clear();
                changed();
            } catch (JSONException | IllegalStateException ignored2) { }
        });
        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(-2, -2);
        margin.rightMargin = dp(6); chips.addView(chip, margin);
    }
    private void changed() {
        // Every user change reloads the model. While writes are pending, this only marks it dirty
        // until the completions arrive.
        refreshSnapshot();
    }
    private String label(String rule) {
        // Any unknown name, including a collection id, falls back to the all label.
        return activity.getString(switch (rule) {
            case "unplayed" -> R.string.collection_unplayed;
            case "started" -> R.string.collection_started;
            case "almost" -> R.string.collection_almost;
            case "completed" -> R.string.collection_completed;
            case "unplayed_cards" -> R.string.collection_unplayed_cards;
            case "foil" -> R.string.collection_foil;
            case "duplicates" -> R.string.collection_duplicates;
            case "for_sale" -> R.string.collection_for_sale;
            case "for_trade" -> R.string.collection_for_trade;
            case "trading_cards" -> R.string.collection_trading_cards;
            case "background" -> R.string.collection_background;
            case "emoticon" -> R.string.collection_emoticon;
            case "normal" -> R.string.collection_normal;
            case "tradable" -> R.string.collection_tradable;
            case "marketable" -> R.string.collection_marketable;
            case "cards" -> R.string.collection_cards;
            case "unfinished" -> R.string.collection_unfinished;
            case "manual" -> R.string.collection_manual;
            default -> R.string.collection_all;
        });
    }

    /**
     * Assigned in the constructor and replaceable by the host. Given a field and a raw value, it
     * returns the label to show.
     */
    private BiFunction<String, String, String> facetNames;
    public void setFacetNames(BiFunction<String, String, String> names) { facetNames = names; }
    private String fieldLabel(String field) {
        // Fields not listed, including "type", map to the by-type label.
        return activity.getString(switch (field) {
            case "genre" -> R.string.catalog_by_genre;
            case "category" -> R.string.catalog_by_feature;
            case "developer" -> R.string.catalog_by_developer;
            case "publisher" -> R.string.catalog_by_publisher;
            case "platform" -> R.string.catalog_by_platform;
            case "app" -> R.string.catalog_by_game;
            default -> R.string.catalog_by_type;
        });
    }

    public void showCategories() {
        UiStore store = new UiStore();
        // Opens only when the view is current, a model is ready and items are prepared, so every
        // count below comes from the prepared result.
        if (!store.currentView() || !isReady() || !dataReady) return;
        CategoryScreen categories = new CategoryScreen(activity,
                activity.getString(R.string.catalog_categories_title),
                membershipPalette, categoryThemeRes, categoryLightSystemBars);
        trackCategory(categories, store);
        categories.note(activity.getString(R.string.catalog_categories_help));
        // The all row shows the total prepared item count. Choosing it resets both the selection
        // and the facet filters.
        categories.row(label("all"), Integer.toString(entries.size()), () -> {
            try {
                store.preferences(new JSONObject().put(scope + ".selection", "all")
                        .put(scope + ".facets", new org.json.JSONArray())); changed();
                categories.dialog.dismiss();
            } catch (JSONException | IllegalStateException ignored) { }
        });
        categories.heading(activity.getString(R.string.catalog_groups));
        // Library offers five facet fields and inventory two; other scopes show no facet rows.
        for (String field : scope.equals("library")
                ? new String[]{"genre", "category", "developer", "publisher", "platform"}
                : scope.equals("inventory") ? new String[]{"app", "type"} : new String[]{})
            categories.row(fieldLabel(field), "›", () -> {
                if (store.currentView()) showFacet(field, categories);
            });
        categories.heading(activity.getString(R.string.catalog_status));
        // Built-in rules are counted through templates, so each row shows how many prepared items
        // the rule matches.
        for (String rule : rules) {
            categories.row(label(rule), Integer.toString(count(template(rule))),
                    () -> choose(rule, categories, store));
        }
        categories.heading(activity.getString(R.string.collection_manual));
        // Each row shows the stored collection's count and whether it is manual or automatic;
        // choosing it selects the collection by id.
        for (JSONObject group : groups.values()) {
            String count = Integer.toString(count(group));
            String kind = "manual".equals(group.optString("rule"))
                    ? activity.getString(R.string.collection_manual)
                    : activity.getString(R.string.collection_automatic);
            categories.row(group.optString("name"), count + " · " + kind,
                    () -> choose(group.optString("id"), categories, store));
        }
        // With no existing collection and automatic mode, the editor is prefilled from the current
        // selection.
        categories.row(activity.getString(R.string.catalog_multiple_conditions), "›", () -> {
            categories.dialog.dismiss();
            if (store.currentView()) edit(null, false, null);
        });
        categories.row(activity.getString(R.string.collection_new), "＋", () -> {
            categories.dialog.dismiss();
            if (store.currentView()) create();
        });
        categories.row(activity.getString(R.string.collection_manage), "›", () -> {
            categories.dialog.dismiss();
            if (store.currentView()) manage();
        });
        // Entering selection mode here only reloads; keys are picked later through the row
        // checkboxes.
        categories.row(activity.getString(R.string.collection_select), "›", () -> {
            if (!store.currentView()) return;
            selecting = true; changed(); categories.dialog.dismiss();
        });
        categories.heading(activity.getString(R.string.catalog_appearance));
        categories.row(activity.getString(R.string.collection_sort), sortMode(), () -> {
            if (store.currentView()) sort();
        });
        categories.row(activity.getString(R.string.catalog_view),
                activity.getString(viewMode().equals("grid")
                        ? R.string.catalog_grid : R.string.catalog_list), () -> {
            if (store.currentView()) chooseView();
        });
        if (scope.equals("inventory"))
            categories.row(activity.getString(R.string.catalog_group_results), grouping(),
                    () -> new AlertDialog.Builder(activity)
                            .setTitle(R.string.catalog_group_results).setItems(new String[]{
                                    activity.getString(R.string.catalog_no_group),
                                    activity.getString(R.string.catalog_by_game),
                                    activity.getString(R.string.catalog_by_type)},
                                    (d, which) -> {
                                        try {
                                            store.preferences(new JSONObject()
                                                    .put(scope + ".grouping", new String[]{"none",
                                                            "app", "type"}[which]));
                                            changed(); categories.dialog.dismiss();
                                        } catch (JSONException | IllegalStateException ignored) { }
                                    }).show());
        categories.show();
    }

    private void choose(String rule, CategoryScreen categories, UiStore store) {
        // The store was captured when the screen opened, so a pick made after an account change
        // throws and is ignored.
        if (!store.currentView()) return;
        try {
            store.preferences(new JSONObject().put(scope + ".selection", rule)); selectedKeys.clear();
            changed(); categories.dialog.dismiss();
        } catch (JSONException | IllegalStateException ignored) { }
    }

    /**
     * Counts come from the prepared result, so values with no prepared items are absent unless
     * already selected.
     */
    private void showFacet(String field, CategoryScreen categories) {
        UiStore store = new UiStore();
        if (!store.currentView()) return;
        CategoryScreen screen = new CategoryScreen(activity, fieldLabel(field),
                membershipPalette, categoryThemeRes, categoryLightSystemBars);
        trackCategory(screen, store);
        CollectionSnapshot.Prepared<? extends CollectionSnapshot.Item> model = prepared;
        Map<String, Integer> counts = model == null
                ? Collections.emptyMap() : model.facetCounts(field);
        LinkedHashSet<String> selection = new LinkedHashSet<>();
        org.json.JSONArray facets = selectedFacets();
        boolean exclude = false;
        // Preloads the stored selection and exclude flag for this field. If the field appears
        // twice, the exclude flag of the last entry wins.
        for (int i = 0; i < facets.length(); i++) {
            JSONObject value = facets.optJSONObject(i);
            if (value.optString("field").equals(field)) {
                selection.addAll(strings(value.optJSONArray("values")));
                exclude = value.optBoolean("exclude");
            }
        }
        EditText searchInput = new EditText(activity);
        searchInput.setSingleLine(true);
        searchInput.setHint(R.string.catalog_search_category);
        screen.body.addView(searchInput);
        LinearLayout values = column();
        screen.body.addView(values);
        CheckBox invert = new CheckBox(activity);
        invert.setText(R.string.catalog_exclude_selected);
        invert.setChecked(exclude);
        invert.setTextColor(renderPalette().onSurface);
        screen.footer.addView(invert);
        // Shadows the render field and redraws only this screen's list.
        Runnable render = () -> {
            values.removeAllViews();
            String search = searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
            // Selected values that no longer have a count are appended so they stay visible and
            // can be unchecked.
            List<String> visibleValues = new ArrayList<>(counts.keySet());
            for (String selected : selection)
                if (!visibleValues.contains(selected)) visibleValues.add(selected);
            int shown = 0;
            for (String value : visibleValues) {
                String label = facetNames.apply(field, value);
                // Matches the search against both label and raw value in lowercase under the root
                // locale.
                if (!search.isEmpty() && !label.toLowerCase(Locale.ROOT).contains(search)
                        && !value.toLowerCase(Locale.ROOT).contains(search)) continue;
                // Stops after 200 matches. shown becomes 201 on the break, so it is 0 only when
                // nothing matched.
                if (shown++ >= 200) break;
                CheckBox item = new CheckBox(activity);
                item.setText(label + " · " + counts.getOrDefault(value, 0));
                item.setTextColor(renderPalette().onSurface); item.setMinHeight(dp(48));
                item.setChecked(selection.contains(value));
                item.setOnCheckedChangeListener((ignored, checked) -> {
                    if (checked) {
                        // At most 20 values per field; checking a 21st is reverted at once.
                        if (selection.size() >= 20) {
                            item.setChecked(false); return;
                        }
                        selection.add(value);
                    } else selection.remove(value);
                });
                values.addView(item);
            }
            if (shown == 0)
                values.addView(text(activity.getString(R.string.library_search_empty), 14));
        };
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                render.run();
            }
            @Override public void afterTextChanged(Editable ignored) { }
        });
        render.run();
        Button apply = button(activity.getString(R.string.catalog_show_results));
        apply.setOnClickListener(ignored -> {
            try {
                // Facets of other fields are kept and this field's entry is replaced. An empty
                // selection removes the field's facet altogether.
                org.json.JSONArray updated = new org.json.JSONArray();
                for (int i = 0; i < facets.length(); i++)
                    if (!facets.optJSONObject(i).optString("field").equals(field))
                        updated.put(facets.optJSONObject(i));
                if (!selection.isEmpty())
                    updated.put(new JSONObject().put("field", field)
                            .put("values", new org.json.JSONArray(selection))
                            .put("exclude", invert.isChecked()));
                store.preferences(new JSONObject().put(scope + ".facets", updated)); changed();
                // Both the facet screen and its parent categories screen close after the write.
                screen.dialog.dismiss(); categories.dialog.dismiss();
            } catch (JSONException | IllegalStateException ignored2) { }
        });
        screen.footer.addView(apply);
        screen.show();
    }

    private String description(JSONObject rule) {
        JSONObject filtered = rule.optJSONObject("filter");
        // A rule without a filter is described by its rule label inside the automatic hint.
        if (filtered == null)
            return activity.getString(R.string.collection_automatic_hint,
                    label(rule.optString("rule", "all")));
        List<String> parts = new ArrayList<>();
        org.json.JSONArray facets = filtered.optJSONArray("facets");
        if (facets != null)
            for (int i = 0; i < facets.length(); i++) {
                JSONObject value = facets.optJSONObject(i);
                parts.add(fieldLabel(value.optString("field")) + ": "
                        + String.join(", ", strings(value.optJSONArray("values"))));
            }
        org.json.JSONArray include = filtered.optJSONArray("include");
        org.json.JSONArray exclude = filtered.optJSONArray("exclude");
        if (include != null)
            for (int i = 0; i < include.length(); i++) parts.add(label(include.optString(i)));
        // Facets and included rules are joined with the localized "or" in any mode and "and"
        // otherwise, then exclusions and the query follow. Example: any, include foil and
        // tradable, exclude duplicates, query "red" gives "Foil or Tradable · without Duplicates ·
        // red".
        String description = parts.isEmpty() ? label("all") : String.join(" "
                + activity.getString("any".equals(filtered.optString("mode"))
                ? R.string.collection_or : R.string.collection_and) + " ", parts);
        if (exclude != null)
            for (int i = 0; i < exclude.length(); i++)
                description += " · " + activity.getString(R.string.collection_without,
                        label(exclude.optString(i)));
        org.json.JSONArray blocked = filtered.optJSONArray("excludeCollections");
        if (blocked != null)
            for (int i = 0; i < blocked.length(); i++) {
                // Excluded collection ids missing from groups are shown with the missing-group
                // label.
                JSONObject value = groups.get(blocked.optString(i));
                description += " · " + activity.getString(R.string.collection_without,
                        value == null ? activity.getString(R.string.collection_missing_group)
                                : value.optString("name"));
            }
        String query = filtered.optString("query");
        return query.isEmpty() ? description : description + " · " + query;
    }
    private void sort() {
        UiStore store = new UiStore();
        if (!store.currentView()) return;
        // Playtime sorts exist only for library and copies only for inventory.
        String[] values = scope.equals("library") ? new String[]{"name", "name_desc", "playtime", "playtime_asc"}
                : scope.equals("inventory") ? new String[]{"name", "name_desc", "copies"}
                : new String[]{"name", "name_desc"};
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++)
            labels[i] = activity.getString(values[i].equals("playtime")
                    ? R.string.collection_sort_playtime
                    : values[i].equals("playtime_asc") ? R.string.collection_sort_playtime_asc
                    : values[i].equals("copies") ? R.string.collection_sort_copies
                    : values[i].equals("name_desc") ? R.string.collection_sort_name_desc
                    : R.string.collection_sort_name);
        new AlertDialog.Builder(activity).setTitle(R.string.collection_sort)
                .setSingleChoiceItems(labels, Arrays.asList(values).indexOf(sortMode()),
                        (d, which) -> {
                            try {
                                store.preferences(new JSONObject().put(scope + ".sort", values[which]));
                                changed();
                            } catch (JSONException | IllegalStateException ignored) { }
                            // Dismissed after every pick, even when the write fails.
                            d.dismiss();
                        }).setNegativeButton(android.R.string.cancel, null).show();
    }
    private void create() {
        UiStore store = new UiStore();
        if (!store.currentView()) return;
        new AlertDialog.Builder(activity).setTitle(R.string.collection_new)
                .setItems(new String[]{activity.getString(R.string.collection_automatic),
                        activity.getString(R.string.collection_manual)}, (d, which) -> {
                    // Index 1 is the manual option.
                    if (store.currentView()) edit(null, which == 1, null);
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
    private void manage() {
        UiStore store = new UiStore();
        if (!store.currentView()) return;
        // With no collections there is nothing to manage, so the create dialog opens instead.
        if (groups.isEmpty()) { create(); return; }
        List<JSONObject> values = new ArrayList<>(groups.values());
        String[] names = new String[values.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = values.get(i).optString("name")
                    + (entries.isEmpty() ? "" : " · " + count(values.get(i)));
        new AlertDialog.Builder(activity).setTitle(R.string.collection_manage)
                .setItems(names, (d, index) -> {
                    if (!store.currentView()) return;
                    JSONObject group = values.get(index);
                    new AlertDialog.Builder(activity).setTitle(group.optString("name"))
                            .setItems(new String[]{activity.getString(R.string.collection_open),
                                    activity.getString(R.string.collection_edit),
                                    activity.getString(R.string.collection_delete)}, (ignored, action) -> {
                                if (!store.currentView()) return;
                                if (action == 0) {
                                    try {
                                        store.preferences(new JSONObject()
                                                .put(scope + ".selection", group.getString("id")));
                                        changed();
                                    } catch (JSONException | IllegalStateException ignored2) { }
                                } else if (action == 1)
                                    edit(group, "manual".equals(group.optString("rule")), null);
                                else remove(group);
                            }).show();
                })
                .setPositiveButton(R.string.collection_new, (d, which) -> {
                    if (store.currentView()) create();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
    private void remove(JSONObject group) {
        UiStore store = new UiStore();
        if (!store.currentView()) return;
        new AlertDialog.Builder(activity).setTitle(R.string.collection_delete)
                .setMessage(R.string.collection_delete_warning)
                .setPositiveButton(R.string.collection_delete, (ignored, which) -> {
                    try {
                        // The delete carries the collection's revision, 0 when absent. Selection
                        // then returns to all; if the delete throws, the selection write is
                        // skipped.
                        store.change(new JSONObject().put("op", "delete")
                                .put("id", group.getString("id"))
                                .put("baseRevision", group.optInt("revision")));
                        store.preferences(new JSONObject().put(scope + ".selection", "all"));
                        changed();
                    } catch (JSONException | IllegalStateException ignored2) { }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
    /**
     * Null becomes an empty list; each element is read with optString.
     */
    private List<String> strings(org.json.JSONArray array) {
        List<String> values = new ArrayList<>();
        if (array != null)
            for (int i = 0; i < array.length(); i++) values.add(array.optString(i));
        return values;
    }
    /**
     * Edits an existing collection or creates one, manual or automatic, optionally with initial
     * members. The save handler sends a put, then members, then a selection change.
     */
    private void edit(JSONObject existing, boolean manualGroup, List<String> members) {
        UiStore store = new UiStore();
        if (!store.currentView()) return;
        if (accountOwner().isEmpty()) {
            android.widget.Toast.makeText(activity, R.string.cloud_sign_in,
                    android.widget.Toast.LENGTH_LONG).show(); return;
        }
        // New collections are capped at 64, counted from the collections array in the loaded
        // document.
        if (existing == null && snapshot.optJSONArray("collections").length() >= 64) {
            android.widget.Toast.makeText(activity, R.string.cloud_collection_limit,
                    android.widget.Toast.LENGTH_LONG).show(); return;
        }
        LinearLayout content = column(); content.setPadding(dp(16), dp(8), dp(16), dp(8));
        ScrollView scroll = new ScrollView(activity); scroll.addView(content);
        EditText nameInput = new EditText(activity); nameInput.setSingleLine(true);
        nameInput.setHint(R.string.collection_name);
        // Names are limited to 80 characters and the query to 120.
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        nameInput.setText(existing == null ? "" : existing.optString("name")); content.addView(nameInput);
        JSONObject rules_source = existing == null ? current() : existing;
        JSONObject automatic = rules_source.optJSONObject("filter");
        // When the source has no filter, one is built that includes its rule, except for all and
        // manual, which include nothing. A foil template without a filter gives include [foil].
        if (automatic == null)
            automatic = filter("all", "all".equals(rules_source.optString("rule"))
                    || "manual".equals(rules_source.optString("rule"))
                    ? Collections.emptyList() : List.of(rules_source.optString("rule")),
                    Collections.emptyList(), "", Collections.emptyList());
        // A new collection inherits the currently picked facets; an existing one keeps its own
        // filter's facets.
        org.json.JSONArray facets = existing == null ? selectedFacets()
                : automatic.optJSONArray("facets") == null
                ? new org.json.JSONArray() : automatic.optJSONArray("facets");
        List<String> excludedGroups = strings(automatic.optJSONArray("excludeCollections"));
        List<String> selectedExcludedGroups = new ArrayList<>(excludedGroups);
        Spinner modeSpinner = new Spinner(activity);
        modeSpinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, new String[]{
                activity.getString(R.string.collection_match_all),
                activity.getString(R.string.collection_match_any)}));
        modeSpinner.setSelection("any".equals(automatic.optString("mode")) ? 1 : 0);
        EditText queryInput = new EditText(activity); queryInput.setSingleLine(true);
        queryInput.setHint(R.string.collection_query);
        queryInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        queryInput.setText(automatic.optString("query"));
        Map<String, Spinner> choiceSpinners = new LinkedHashMap<>();
        TextView preview = text("", 14);
        if (manualGroup)
            content.addView(text(activity.getString(R.string.collection_manual_hint), 14));
        else {
            if (facets.length() > 0)
                content.addView(text(activity.getString(
                        R.string.catalog_selected_fields, facets.length()), 13));
            content.addView(modeSpinner);
            content.addView(queryInput);
            content.addView(text(activity.getString(R.string.collection_rules_help), 13));
            for (String rule : rules) {
                LinearLayout row = new LinearLayout(activity);
                row.addView(text(label(rule), 14),
                        new LinearLayout.LayoutParams(0, -2, 1f));
                Spinner choice = new Spinner(activity);
                choice.setAdapter(new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_dropdown_item, new String[]{
                        activity.getString(R.string.collection_any),
                        activity.getString(R.string.collection_include),
                        activity.getString(R.string.collection_exclude)}));
                // Spinner positions mean 0 any, 1 include, 2 exclude, read back in that order by
                // formFilter.
                choice.setSelection(strings(automatic.optJSONArray("include")).contains(rule) ? 1
                        : strings(automatic.optJSONArray("exclude")).contains(rule) ? 2 : 0);
                row.addView(choice, new LinearLayout.LayoutParams(dp(140), dp(48)));
                content.addView(row);
                choiceSpinners.put(rule, choice);
            }
            if (!manual.isEmpty() || !excludedGroups.isEmpty()) {
                content.addView(text(activity.getString(R.string.collection_exclude_groups), 14));
                // Candidates are manual collections plus ids already excluded, so an excluded id
                // that is no longer manual can still be unchecked.
                Set<String> groupKeys = new LinkedHashSet<>(manual.keySet());
                groupKeys.addAll(excludedGroups);
                for (String id : groupKeys) {
                    CheckBox item = new CheckBox(activity);
                    JSONObject group = groups.get(id);
                    item.setText(group == null ? activity.getString(R.string.collection_missing_group)
                            : group.optString("name"));
                    item.setChecked(excludedGroups.contains(id));
                    List<String> selectedGroupsChange = selectedExcludedGroups;
                    item.setOnCheckedChangeListener((ignored, checked) -> {
                        if (checked && !selectedGroupsChange.contains(id)) {
                            // At most 8 collections can be excluded; checking a ninth is reverted.
                            if (selectedGroupsChange.size() >= 8) {
                                item.setChecked(false); return;
                            }
                            selectedGroupsChange.add(id);
                        }
                        else if (!checked)
                            selectedGroupsChange.remove(id);
                        updatePreview(preview, modeSpinner, choiceSpinners, queryInput,
                                selectedGroupsChange, facets);
                    });
                    content.addView(item);
                }
            }
            content.addView(preview);
            content.addView(text(activity.getString(R.string.collection_unknown_hint), 12));
            // Every spinner change, query edit and exclusion toggle recounts the preview with the
            // same inputs.
            AdapterView.OnItemSelectedListener refresh = new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> ignored, android.view.View view,
                                                     int position, long id) {
                    updatePreview(preview, modeSpinner, choiceSpinners, queryInput,
                            selectedExcludedGroups, facets);
                }
                @Override public void onNothingSelected(AdapterView<?> ignored) { }
            };
            modeSpinner.setOnItemSelectedListener(refresh);
            for (Spinner choice : choiceSpinners.values())
                choice.setOnItemSelectedListener(refresh);
            queryInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count,
                                                        int after) { }
                @Override public void onTextChanged(CharSequence text, int start, int before,
                                                    int count) {
                    updatePreview(preview, modeSpinner, choiceSpinners, queryInput,
                            selectedExcludedGroups, facets);
                }
                @Override public void afterTextChanged(Editable text) { }
            });
            updatePreview(preview, modeSpinner, choiceSpinners, queryInput,
                    selectedExcludedGroups, facets);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(manualGroup ? R.string.collection_manual : R.string.collection_automatic)
                .setView(scroll)
                .setPositiveButton(R.string.cloud_save, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The save listener is set on show so a click does not dismiss automatically. An empty
        // name shows an error and a failed write shows a toast, and both leave the dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim();
            if (name.isEmpty()) {
                nameInput.setError(activity.getString(R.string.collection_name)); return;
            }
            try {
                // A new collection gets a random UUID; an edit keeps its id and sends its revision
                // as the base.
                String id = existing == null ? UUID.randomUUID().toString() : existing.getString("id");
                JSONObject value = new JSONObject().put("scope", scope).put("name", name)
                        .put("rule", manualGroup ? "manual" : "all");
                if (!manualGroup)
                    value.put("filter", formFilter(modeSpinner, choiceSpinners, queryInput,
                            selectedExcludedGroups).put("facets", facets));
                store.change(new JSONObject().put("op", "put").put("id", id)
                        .put("baseRevision", existing == null ? 0 : existing.optInt("revision"))
                        .put("collection", value));
                // Members go in a separate operation after the put so the new id exists first.
                if (members != null && !members.isEmpty())
                    store.change(new JSONObject().put("op", "members").put("id", id)
                            .put("members", new org.json.JSONArray(members))
                            .put("present", true));
                // The picked facets are now stored in the collection's filter, so the session
                // facets are cleared and the new collection is selected.
                store.preferences(new JSONObject().put(scope + ".selection", id)
                        .put(scope + ".facets", new org.json.JSONArray()));
                selectedKeys.clear(); selecting = false; changed(); dialog.dismiss();
            } catch (JSONException | IllegalStateException ignored2) {
                android.widget.Toast.makeText(activity, R.string.cloud_offline,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }));
        dialog.show();
    }
    private JSONObject formFilter(Spinner mode, Map<String, Spinner> choices, EditText query,
                                  List<String> excludedGroups) {
        List<String> include = new ArrayList<>(), exclude = new ArrayList<>();
        for (Map.Entry<String, Spinner> item : choices.entrySet()) {
            // Position 0 (any) adds the rule to neither list.
            int position = item.getValue().getSelectedItemPosition();
            if (position == 1) include.add(item.getKey());
            if (position == 2) exclude.add(item.getKey());
        }
        return filter(mode.getSelectedItemPosition() == 1 ? "any" : "all", include, exclude,
                query.getText().toString().trim(), excludedGroups);
    }
    private void updatePreview(TextView preview, Spinner mode, Map<String, Spinner> choices,
                               EditText query, List<String> excludedGroups, org.json.JSONArray facets) {
        // Does nothing until a snapshot has loaded. Each call submits a fresh count over the
        // current entries; the result is written only if the view still exists.
        if (filter == null) return;
        try {
            JSONObject value = new JSONObject().put("rule", "all")
                    .put("filter", formFilter(mode, choices, query, excludedGroups)
                            .put("facets", facets));
            CollectionSnapshot model = filter;
            List<CollectionSnapshot.Item> values = entries;
            WeakReference<TextView> view = new WeakReference<>(preview);
            previewWork.submit(() -> model.count(value, values, false), (ignored, count) -> {
                TextView target = view.get();
                if (target != null)
                    target.setText(activity.getString(R.string.collection_preview, count));
            });
        } catch (JSONException | IllegalStateException ignored) { }
    }
    private void bulk() {
        UiStore store = new UiStore();
        if (!store.currentView() || selectedKeys.isEmpty()) return;
        List<JSONObject> manualGroups = new ArrayList<>();
        for (JSONObject group : groups.values())
            if ("manual".equals(group.optString("rule"))) manualGroups.add(group);
        // Manual collections come first and "new" is always last, so index manualGroups.size()
        // creates a new manual collection from the picked keys.
        String[] targets = new String[manualGroups.size() + 1];
        for (int i = 0; i < manualGroups.size(); i++)
            targets[i] = manualGroups.get(i).optString("name");
        targets[targets.length - 1] = activity.getString(R.string.collection_new);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.collection_add_selected)
                .setItems(targets, (ignored, which) -> {
                    if (!store.currentView()) return;
                    if (which == manualGroups.size()) {
                        edit(null, true, new ArrayList<>(selectedKeys)); return;
                    }
                    try {
                        store.change(new JSONObject().put("op", "members")
                                .put("id", manualGroups.get(which).getString("id"))
                                .put("members", new org.json.JSONArray(selectedKeys))
                                .put("present", true));
                        selectedKeys.clear(); selecting = false; changed();
                    } catch (JSONException | IllegalStateException ignored2) {
                        android.widget.Toast.makeText(activity, R.string.cloud_offline,
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                }).setNegativeButton(android.R.string.cancel, null);
        JSONObject active = current();
        // Removing is offered only while the shown collection is manual, and it sends present
        // false for every picked key.
        if ("manual".equals(active.optString("rule")))
            dialog.setNeutralButton(R.string.collection_remove_selected, (ignored, which) -> {
                try {
                    store.change(new JSONObject().put("op", "members")
                            .put("id", active.getString("id"))
                            .put("members", new org.json.JSONArray(selectedKeys))
                            .put("present", false));
                    selectedKeys.clear(); selecting = false; changed();
                } catch (JSONException | IllegalStateException ignored2) {
                    android.widget.Toast.makeText(activity, R.string.cloud_offline,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            });
        dialog.show();
    }
    public void bindMembership(android.view.View container, String key) {
        bindMembership(container, key, membershipPalette);
    }

    public void bindMembership(android.view.View container, String key, ThemePalette palette) {
        // The binding is captured when the row is bound. Taps from rows bound under an earlier
        // binding, or while not ready, do nothing.
        NexusPrivateUiWork.Binding owner = binding;
        // Only LinearLayout rows get a control; other containers are left unchanged.
        if (!(container instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) container;
        if (selecting) {
            CheckBox item = new CheckBox(activity);
            item.setContentDescription(activity.getString(R.string.collection_select));
            item.setChecked(selectedKeys.contains(key));
            item.setOnCheckedChangeListener((ignored, checked) -> {
                if (owner != binding || !isReady()) return;
                if (checked) {
                    // Same 5,000 cap as select all; the extra check is reverted.
                    if (selectedKeys.size() >= 5_000) {
                        item.setChecked(false); return;
                    }
                    selectedKeys.add(key);
                }
                else selectedKeys.remove(key);
                // Updates the count and button state directly instead of reloading the whole model
                // on every tap.
                bulkButton.setText(activity.getString(
                        R.string.collection_selected_count, selectedKeys.size()));
                bulkButton.setEnabled(!selectedKeys.isEmpty());
            });
            row.addView(item, new LinearLayout.LayoutParams(dp(48), dp(48)));
        } else {
            Button add = palette == null
                    ? button("＋") : button("＋", palette);
            add.setContentDescription(activity.getString(R.string.collection_add_selected));
            add.setOnClickListener(ignored -> {
                if (owner == binding && isReady()) membership(key);
            });
            row.addView(add, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        // A long press enters selection mode with this row's key already picked, and consumes the
        // event either way.
        container.setOnLongClickListener(ignored -> {
            if (owner != binding || !isReady()) return true;
            selecting = true; selectedKeys.add(key); changed(); return true;
        });
    }
    private void membership(String key) {
        UiStore store = new UiStore();
        if (!store.currentView()) return;
        if (accountOwner().isEmpty()) {
            android.widget.Toast.makeText(activity, R.string.cloud_sign_in,
                    android.widget.Toast.LENGTH_LONG).show(); return;
        }
        if (!isReady()) return;
        LinearLayout box = column(); box.setPadding(dp(16), dp(8), dp(16), dp(8));
        ScrollView scroll = new ScrollView(activity); scroll.addView(box);
        // Lists only manual collections. Each toggle sends a one-key members operation at once and
        // reloads.
        for (JSONObject group : groups.values())
            if ("manual".equals(group.optString("rule"))) {
                CheckBox check = new CheckBox(activity); check.setText(group.optString("name"));
                check.setChecked(manual.get(group.optString("id")).contains(key));
                check.setOnCheckedChangeListener((ignored, checked) -> {
                    try {
                        store.change(new JSONObject().put("op", "members")
                                .put("id", group.getString("id"))
                                .put("members", new org.json.JSONArray().put(key))
                                .put("present", checked));
                        changed();
                    } catch (JSONException | IllegalStateException ignored2) {
                        android.widget.Toast.makeText(activity, R.string.cloud_offline,
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                });
                box.addView(check);
            }
        new AlertDialog.Builder(activity).setTitle(R.string.collection_manual).setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.collection_new, (ignored, which) -> {
                    // Creates a manual collection that starts with this item as its only member.
                    if (store.currentView()) edit(null, true, List.of(key));
                }).show();
    }
    public static String itemKey(InventoryItem item) {
        // Uses the market hash name when present, e.g. "item:10:Name", and otherwise class and
        // instance ids, e.g. app 10, class 5, instance 0 gives "item:10:5:0".
        return "item:" + item.marketFeeAppId + ":"
                + (item.marketHashName.isEmpty()
                ? item.classId + ":" + item.instanceId : item.marketHashName);
    }
    public static boolean inventoryRule(String rule, InventoryItem item, Map<String, Integer> counts) {
        // Data counts as resolved, so duplicates is FALSE rather than null, and an unknown or null
        // fact counts as not matching.
        return Boolean.TRUE.equals(inventoryFacts(item, counts, true).get(rule));
    }
    /**
     * A null fact means the item's data cannot decide it. An empty type leaves most facts null,
     * and foil is null only when type and hash name are both empty.
     */
    public static Map<String, Boolean> inventoryFacts(
            InventoryItem item, Map<String, Integer> counts, boolean dataResolved) {
        Map<String, Boolean> facts = new HashMap<>();
        // Lowercased under the root locale so substring checks do not depend on the device locale;
        // each check also tries a Cyrillic substring.
        String type = item.type.toLowerCase(Locale.ROOT);
        String hashName = item.marketHashName.toLowerCase(Locale.ROOT);
        boolean foil = type.contains("foil") || type.contains("металлич")
                || hashName.contains("(foil)");
        boolean card = foil || type.contains("trading card") || type.contains("карточ");
        facts.put("all", true);
        // Normal means a trading card that is not foil.
        facts.put("normal", type.isEmpty() ? null : card && !foil);
        facts.put("foil", type.isEmpty() && hashName.isEmpty() ? null : foil);
        facts.put("trading_cards", type.isEmpty() ? null : card);
        facts.put("background", type.isEmpty() ? null
                : type.contains("background") || type.contains("фон"));
        facts.put("emoticon", type.isEmpty() ? null
                : type.contains("emoticon") || type.contains("смайл"));
        // More than one counted copy under the item's key is TRUE, e.g. count 2. Otherwise the
        // result is FALSE once data is resolved and null before.
        facts.put("duplicates", counts.getOrDefault(itemKey(item), 0) > 1
                ? Boolean.TRUE : dataResolved ? Boolean.FALSE : null);
        facts.put("tradable", item.tradable);
        facts.put("marketable", item.marketable);
        return facts;
    }
    // Closes a subscription installed after cancellation, so late installs do not leak.
    private static final class ReadLifetime implements AutoCloseable {
        /**
         * Guarded by this object's monitor, shared between install and close.
         */
        private AccountCloudStore.Subscription subscription;
        /**
         * Volatile so active() can be polled from another thread without the lock.
         */
        private volatile boolean cancelled;
        boolean active() { return !cancelled; }
        synchronized void install(AccountCloudStore.Subscription value) {
            // If close already ran, the late subscription is closed at once instead of stored.
            if (cancelled) value.close();
            else subscription = value;
        }
        @Override public void close() {
            AccountCloudStore.Subscription value;
            synchronized (this) {
                cancelled = true;
                value = subscription;
                subscription = null;
            }
            // The subscription is closed outside the lock so its close does not run while the
            // monitor is held.
            if (value != null) value.close();
        }
    }
    /**
     * Everything read in the background is delivered together, so the main thread applies one
     * consistent state. sameLogin decides whether the selection survives.
     */
    private record Model(NexusPrivateUiWork.Binding binding, AccountCloudStore source,
                          CollectionSnapshot filter, int pendingCount, long syncedAt,
                          JSONObject conflict, JSONObject savedConflict, boolean sameLogin,
                          ThemePalette palette, int categoryThemeRes,
                          boolean categoryLightSystemBars) { }
    /**
     * Either value or error is set. The epoch lets the main thread drop results from an older
     * session.
     */
    private record ModelAttempt(Model value, Exception error, long epoch) { }

    /**
     * Captures store, binding and owner when a dialog or control is created. Later writes must
     * find that same binding still shown, so a write from an older binding throws instead of
     * reaching the new one.
     */
    private final class UiStore {
        final AccountCloudStore captured = source;
        final NexusPrivateUiWork.Binding displayed = binding;
        final String owner = accountOwner();
        boolean currentView() {
            return uiActive && ready && displayed != null && displayed == binding
                    && displayed.visible();
        }
        void preferences(JSONObject patch) {
            try {
                // Wraps the patch as a preferences operation for the nexus app. A JSON failure is
                // rethrown as IllegalArgumentException.
                change(new JSONObject().put("op", "preferences").put("app", "nexus")
                        .put("patch", patch));
            } catch (JSONException error) { throw new IllegalArgumentException(error); }
        }
        void change(JSONObject operation) {
            if (!currentView() || owner.isEmpty()) throw new IllegalStateException("owner_changed");
            // Counted before enqueueing so the completion's decrement balances it. A rejected
            // enqueue rolls back, shows the capacity status and throws so callers skip their
            // follow-up writes.
            writesPending++;
            if (!captured.enqueue(operation, completion(displayed))) {
                writesPending--;
                lastError = "cloud_capacity";
                bind();
                throw new IllegalStateException("cloud_capacity");
            }
        }
        /**
         * Same accounting as change, but a rejection only updates the status and nothing is
         * thrown.
         */
        void resolve(String operation, boolean keepLocal) {
            if (!currentView() || owner.isEmpty()) return;
            writesPending++;
            if (!captured.enqueueResolution(operation, keepLocal, completion(displayed))) {
                writesPending--;
                lastError = "cloud_capacity";
                bind();
            }
        }
    }
}
