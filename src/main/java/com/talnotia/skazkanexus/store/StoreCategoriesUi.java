/*
 * Builds the store categories dialog from a snapshot of account, region, language, locale, theme
 * and saved searches read on a worker. It then applies presets, saved searches, facet filters and
 * a grid or list view to the host's store state. prepare submits the read and stores the resulting
 * ReadFrame in frame, and every row, dialog button and async callback acts only while that same
 * frame is current and its binding is visible. Facet pickers run one FacetFetch per debounced
 * search inside a FacetSession, and results are applied only if session, frame and fetch all still
 * match. Saving, deleting and view changes go through the account cloud queue, or through a local
 * preferences write when signed out. Teardown always drops the frame first, then cancels the
 * picker and dismisses dialogs.
 */
package com.talnotia.skazkanexus.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.FreeDlcActivity;
import com.talnotia.skazkanexus.FreeOffersActivity;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.ReleaseCalendarActivity;
import com.talnotia.skazkanexus.account.AccountCloudStore;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.CategoryScreen;
import com.talnotia.skazkanexus.ui.ExperienceViews;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;
import com.talnotia.skazkanexus.wishlist.WishlistItem;
import com.talnotia.skazkanexus.wishlist.WishlistStore;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the store categories screen, its facet pickers and saved searches.
 */
public final class StoreCategoriesUi {
    /**
     * Posts cloud-queue completions back to the main thread, since the enqueue callback may run on
     * another thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Owning store screen: supplies the current query input and filter state as JSON, and receives
     * new state, sort, advanced-filter and view requests.
     */
    public interface Host {
        Input input();
        JSONObject state();
        void apply(JSONObject state);
        void sort();
        void advanced();
        void view(String view);
    }

    /**
     * Host query and filter snapshot; expected is the Steam session the read must still match, and
     * a null value makes prepare stop with a sync-failed toast.
     */
    public record Input(NexusStoreClient.Query query, boolean hideOwned, boolean myDlc, String section,
                        int baseAppId, SteamSessionStore.Snapshot expected) {
    }

    /**
     * One stored collection of scope "store"; query holds its storeQuery as JSON text ("{}" when
     * absent), and revision is sent as baseRevision when deleting.
     */
    private record SavedSearch(String id, String name, int revision, String query) {
    }

    /**
     * Immutable snapshot built on the worker; country, language, locale and the account owner are
     * compared again by checkFrame, so a change to any of them retires the frame.
     */
    private record ReadFrame(NexusPrivateUiWork.Binding binding, SteamSessionStore.Snapshot expected,
                             List<SavedSearch> groups, String view, String country, String language, String locale,
                             ThemePalette palette, int themeRes, boolean lightSystemBars,
                             AccountCloudStore commands) {
    }

    /**
     * Outcome of one fetch: result is null on any failure, authorized says whether checkFrame
     * still passed after that failure, and accountMissing marks the store_selection_missing case.
     */
    private record FacetDelivery(FacetFetch fetch, ScreenCatalogRefresh.FacetResult result,
                                 boolean authorized, boolean accountMissing) {
    }

    /** Cancellable facet read.  The worker checks the frame at every stage and
     *  all its network calls share one absolute deadline. */
    private static final class FacetFetch implements Callable<FacetDelivery> {
        private final ReadFrame frame;
        private final Input input;
        private final String field;
        private final String query;
        private final List<String> selected;
        /**
         * Absolute deadline on the System.nanoTime scale, shared by every network call of this
         * fetch.
         */
        private final long deadline;
        /**
         * Holds the live request so cancel, called on the main thread, can close it while call
         * runs on the worker.
         */
        private final AtomicReference<ScreenNetworkRequest> scope = new AtomicReference<>();
        /**
         * Volatile so the worker sees a cancel set on the main thread.
         */
        private volatile boolean cancelled;

        private FacetFetch(ReadFrame frame, Input input, String field, String query,
                           List<String> selected, long deadline) {
            this.frame = frame;
            this.input = input;
            this.field = field;
            this.query = query;
            this.selected = selected;
            this.deadline = deadline;
        }

        @Override public FacetDelivery call() {
            ScreenNetworkRequest request = null;
            try {
                // A fetch retired before it starts fails before any request is opened.
                if (cancelled) throw new IOException("facet_retired");
                checkFrame(frame);
                request = ScreenNetworkRequest.forPublicFacts(
                        frame.binding.app, frame.expected, deadline);
                // Publishing the request and then re-reading cancelled covers a cancel that ran
                // between creation and set, which would otherwise have found no request to close.
                scope.set(request);
                if (cancelled) request.close();
                // The request resolves its own country, language and locale; if any differ from
                // the frame's, the counts would belong to another scope.
                if (!frame.country.equals(request.country)
                        || !frame.language.equals(request.language)
                        || !frame.locale.equals(request.locale)) {
                    throw new IOException("facet_scope_changed");
                }
                // The request is checked again between each stage, as the class comment describes.
                request.check();
                NexusStoreClient.Query facetQuery = prepareQuery(
                        frame.binding.app, request.owner, input, field, query);
                request.check();
                ScreenCatalogRefresh.FacetResult result = ScreenCatalogRefresh.facet(
                        request, facetQuery, selected);
                request.check();
                // The frame is re-checked after the network call, so a session or scope change
                // during the read yields a failure instead of stale values.
                checkFrame(frame);
                return new FacetDelivery(this, result, true, false);
            } catch (Exception e) {
                boolean authorized;
                try { checkFrame(frame); authorized = true; }
                catch (Exception ignored) { authorized = false; }
                return new FacetDelivery(this, null, authorized,
                        e instanceof IllegalStateException
                                && "store_selection_missing".equals(e.getMessage()));
            } finally {
                // finish runs on success and failure alike, once a request was created.
                if (request != null) request.finish();
            }
        }

        /**
         * Runs on the main thread; sets the flag first so a worker that has not yet published its
         * request still sees the cancel.
         */
        private void cancel() {
            cancelled = true;
            ScreenNetworkRequest request = scope.get();
            if (request != null) request.close();
        }
    }

    /**
     * State of one open facet picker. selected is shared with the checkbox listeners and kept
     * across reloads, so ticks survive new searches. The owner is held weakly so a delivery still
     * held by the worker does not keep the UI object reachable.
     */
    private static final class FacetSession {
        private final WeakReference<StoreCategoriesUi> owner;
        private final CategoryScreen page;
        private final TextView status;
        private final LinearLayout options;
        private final LinkedHashSet<String> selected;
        private final ReadFrame frame;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final CatalogWork<Activity> work;
        /**
         * Debounced reload, assigned after construction because it captures this session.
         */
        private Runnable load;
        /**
         * Fetch in flight; applyFacet accepts a delivery only if it carries this same object.
         */
        private FacetFetch request;

        private FacetSession(StoreCategoriesUi owner, CategoryScreen page, TextView status,
                             LinearLayout options, LinkedHashSet<String> selected) {
            this.owner = new WeakReference<>(owner);
            this.page = page;
            this.status = status;
            this.options = options;
            this.selected = selected;
            // The owner's frame at creation, later compared by identity to detect a new or dropped
            // frame.
            frame = owner.frame;
            work = new CatalogWork<>(owner.activity);
        }

        /**
         * Stops the in-flight read but leaves the session usable for the next load.
         */
        private void cancel() {
            FacetFetch active = request;
            if (active != null) active.cancel();
            request = null;
            work.cancel();
        }

        /**
         * Also removes any pending debounced load and closes the work helper, so nothing runs
         * after the picker is gone.
         */
        private void close() {
            cancel();
            if (load != null) handler.removeCallbacks(load);
            work.close();
        }
    }

    private final Activity activity;
    private final AccountCloudStore cloud;
    private final Host host;
    private final NexusPrivateUiWork<Activity> models;
    private final AppMutationWork<Activity> localViews;
    /**
     * Null before the first read completes and after any teardown; all click handlers compare
     * against it by identity.
     */
    private ReadFrame frame;
    /**
     * Categories dialog currently shown, kept so teardown can dismiss it.
     */
    private CategoryScreen categoriesPage;
    /**
     * The single open facet picker, if any.
     */
    private FacetSession activeFacet;

    public StoreCategoriesUi(Activity activity, AccountCloudStore cloud,
                             Host host) {
        this.activity = activity;
        this.cloud = cloud;
        this.host = host;
        models = new NexusPrivateUiWork<>(activity);
        localViews = new AppMutationWork<>(activity);
    }

    /**
     * Clears frame before cancelling the picker, so callbacks that fire during dismissal no longer
     * see a current frame.
     */
    public void cancelWork() {
        localViews.detach();
        models.stop();
        frame = null;
        cancelFacet();
        if (categoriesPage != null) { categoriesPage.dialog.dismiss(); categoriesPage = null; }
    }

    /**
     * Cancels all work, then closes both work helpers.
     */
    public void close() {
        cancelWork();
        models.close();
        localViews.close();
    }

    /**
     * Identity check: a frame with equal content from a later prepare does not count as current.
     */
    private boolean current(ReadFrame candidate) {
        return candidate != null && frame == candidate && candidate.binding.visible();
    }

    /**
     * Captures the frame at build time, so a tap after the frame was replaced or hidden does
     * nothing.
     */
    private void row(CategoryScreen page, String title, String value, Runnable action) {
        ReadFrame owner = frame;
        page.row(title, value, () -> { if (current(owner)) action.run(); });
    }

    /**
     * A snapshot with null tokens stands for signed out and stays valid only while no session is
     * stored; otherwise the store must report the snapshot as current.
     */
    private static void checkExpected(Context app,
                                      SteamSessionStore.Snapshot expected)
            throws Exception {
        if (expected == null) throw new IOException("facet_display_missing");
        SteamSessionStore store = new SteamSessionStore(app);
        boolean current = expected.tokens == null
                ? store.load() == null : store.isCurrent(expected);
        if (!current) throw new IOException("facet_display_retired");
    }

    /**
     * Beyond binding and session checks, requires account id, region, language and locale
     * unchanged since the frame was built; for example, changing the app language while a picker
     * is open makes the next check throw facet_scope_changed.
     */
    private static void checkFrame(ReadFrame frame) throws Exception {
        frame.binding.check();
        checkExpected(frame.binding.app, frame.expected);
        Context app = frame.binding.app;
        if (!frame.commands.owner.equals(AccountContext.id(app))
                || !frame.country.equals(SteamRegionPreferences.resolvedCountry(app))
                || !frame.language.equals(LanguagePreferences.language(app))
                || !frame.locale.equals(Locale.getDefault().toLanguageTag())) {
            throw new IOException("facet_scope_changed");
        }
    }

    public void show() { prepare(false); }

    /**
     * viewFirst true opens the view chooser once the frame is ready instead of the categories
     * page.
     */
    private void prepare(boolean viewFirst) {
        Input input = host.input();
        // Old frame, picker and categories dialog are removed before a new read starts, so two
        // frames never overlap.
        cancelWork();
        if (input.expected == null) {
            Toast.makeText(activity, R.string.common_sync_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // One public-data deadline bounds the whole read.
        long deadline = ScreenNetworkRequest.publicFactsDeadline();
        WeakReference<StoreCategoriesUi> owner = new WeakReference<>(this);
        // Registered listener drops the frame and dismisses the dialogs; it holds the UI weakly.
        models.resume((ignored, stale) -> {
            StoreCategoriesUi current = owner.get();
            if (current == null) return;
            current.frame = null;
            current.cancelFacet();
            if (current.categoriesPage != null) {
                current.categoriesPage.dialog.dismiss();
                current.categoriesPage = null;
            }
        });
        // A false return means the work was not accepted, which shows the sync-failed toast.
        if (!models.submit(binding -> {
            if (System.nanoTime() >= deadline) throw new IOException("facet_model_deadline");
            checkExpected(binding.app, input.expected);
            // The query's country must match the current region, or the screen would mix regions.
            if (!input.query.country.equals(SteamRegionPreferences.resolvedCountry(binding.app))) {
                throw new IOException("facet_display_scope_changed");
            }
            AccountCloudStore commands = new AccountCloudStore(binding.app, input.expected);
            JSONArray folders = commands.collections("store");
            ArrayList<SavedSearch> parsed = new ArrayList<>();
            // Entries that are not JSON objects are skipped.
            for (int index = 0; index < folders.length(); index++) {
                JSONObject folder = folders.optJSONObject(index);
                if (folder != null) parsed.add(new SavedSearch(folder.optString("id"),
                        folder.optString("name"), folder.optInt("revision"),
                        folder.optJSONObject("storeQuery") == null
                                ? "{}" : folder.optJSONObject("storeQuery").toString()));
            }
            // An empty owner id means signed out: the view then comes from local preferences,
            // otherwise from the cloud preference; both default to "grid".
            String view = commands.owner.isEmpty()
                    ? binding.app.getSharedPreferences("store-ui-v2-signed-out", Activity.MODE_PRIVATE)
                    .getString("view", "grid") : commands.preference("store.view", "grid");
            ThemePalette palette = ThemePreferences.palette(binding.app);
            // The session is checked again after the slower reads above.
            checkExpected(binding.app, input.expected);
            binding.check();
            // List.copyOf makes groups unmodifiable, since the frame is shared between threads.
            ReadFrame frame = new ReadFrame(
                    binding, input.expected, List.copyOf(parsed), view,
                    SteamRegionPreferences.resolvedCountry(binding.app),
                    LanguagePreferences.language(binding.app),
                    Locale.getDefault().toLanguageTag(), palette,
                    ThemePreferences.themeRes(binding.app),
                    CategoryScreen.isLightSystemBars(binding.app), commands);
            // Compares the frame with the values just read, catching changes made while it was
            // being built.
            checkFrame(frame);
            return frame;
        }, (activity, prepared) -> {
            StoreCategoriesUi current = owner.get();
            if (current == null) return;
            current.frame = prepared;
            if (viewFirst) current.showViewPrepared(); else current.showPrepared();
        }, (activity, error) -> Toast.makeText(activity, R.string.common_sync_failed,
                Toast.LENGTH_SHORT).show())) {
            Toast.makeText(activity, R.string.common_sync_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any field not listed, including "type", maps to the by-type label.
     */
    private String label(String field) {
        return activity.getString(switch (field) {
            case "genre" -> R.string.catalog_by_genre;
            case "category" -> R.string.catalog_by_feature;
            case "developer" -> R.string.catalog_by_developer;
            case "publisher" -> R.string.catalog_by_publisher;
            case "platform" -> R.string.catalog_by_platform;
            default -> R.string.catalog_by_type;
        });
    }

    /**
     * Round-trips through a string so edits never touch the host's state object; a failure yields
     * an empty object.
     */
    private JSONObject copy() {
        try { return new JSONObject(host.state().toString()); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Sale and free price are kept apart: onSale forces priceMode "all", and priceMode "free"
     * clears onSale and nearLow. The key itself is written last, so {onSale:true} with priceMode
     * free becomes {onSale:false, nearLow:false, priceMode:"free"}.
     */
    private void preset(CategoryScreen page, String key, Object value) {
        try {
            JSONObject state = copy();
            if (key.equals("onSale")) state.put("priceMode", "all");
            if (key.equals("priceMode") && value.equals("free")) state.put("onSale", false).put("nearLow", false);
            host.apply(state.put(key, value));
            page.dialog.dismiss();
        } catch (JSONException ignored) {}
    }

    private void showPrepared() {
        if (!current(frame)) return;
        final CategoryScreen page = new CategoryScreen(activity,
                activity.getString(R.string.catalog_categories_title), frame.palette,
                frame.themeRes, frame.lightSystemBars);
        page.note(activity.getString(R.string.catalog_categories_help));
        row(page, activity.getString(R.string.store_type_game), "›", () -> {
            try {
                // Replaces the whole state with only type "game", dropping every other filter.
                host.apply(new JSONObject().put("type", "game"));
                page.dialog.dismiss();
            } catch (JSONException ignored) {}
        });
        row(page, activity.getString(R.string.store_type_all), "›", () -> {
            // An empty object resets all filters.
            host.apply(new JSONObject());
            page.dialog.dismiss();
        });
        page.heading(activity.getString(R.string.catalog_groups));
        // Each group row opens a picker with this page as parent, so applying a facet closes both
        // dialogs.
        for (String field : new String[]{"genre", "category", "developer", "publisher", "platform", "type"}) {
            row(page, label(field), "›", () -> facet(field, page));
        }
        page.heading(activity.getString(R.string.catalog_status));
        row(page, activity.getString(R.string.store_filter_on_sale), "›", () -> preset(page, "onSale", true));
        row(page, activity.getString(R.string.store_price_free), "›", () -> preset(page, "priceMode", "free"));
        row(page, activity.getString(R.string.store_filter_near_low), "›", () -> preset(page, "nearLow", true));
        row(page, activity.getString(R.string.store_release_coming), "›", () -> preset(page, "release", "coming"));
        row(page, activity.getString(R.string.browse_wishlist), "›", () -> preset(page, "section", "wishlist"));
        row(page, activity.getString(R.string.browse_my_dlc), "›", () -> preset(page, "myDlc", true));
        // Shows the current hideOwned value and toggles it when tapped.
        row(page, activity.getString(R.string.store_filter_hide_owned), activity.getString(
                host.state().optBoolean("hideOwned") ? R.string.common_yes : R.string.common_no),
                () -> preset(page, "hideOwned", !host.state().optBoolean("hideOwned")));
        row(page, activity.getString(R.string.browse_free_dlc), "›", () -> {
            page.dialog.dismiss();
            activity.startActivity(new Intent(activity, FreeDlcActivity.class));
        });
        row(page, activity.getString(R.string.browse_free), "›", () -> {
            page.dialog.dismiss();
            activity.startActivity(new Intent(activity, FreeOffersActivity.class));
        });
        row(page, activity.getString(R.string.browse_calendar), "›", () -> {
            page.dialog.dismiss();
            activity.startActivity(new Intent(activity, ReleaseCalendarActivity.class));
        });
        page.heading(activity.getString(R.string.catalog_saved_searches));
        // Saved searches as read by prepare; a new save appears only after the next prepare.
        List<SavedSearch> groups = frame.groups;
        for (SavedSearch group : groups) {
            row(page, group.name, "›", () -> {
                try { host.apply(new JSONObject(group.query)); page.dialog.dismiss(); }
                catch (JSONException ignored) {}
            });
        }
        row(page, activity.getString(R.string.catalog_saved_search), "＋", () -> save(page));
        // The manage row is shown only when at least one saved search exists.
        if (!groups.isEmpty()) row(page, activity.getString(R.string.collection_manage), "›", () -> manage(groups));
        row(page, activity.getString(R.string.catalog_multiple_conditions), "›", () -> {
            page.dialog.dismiss(); host.advanced();
        });
        page.heading(activity.getString(R.string.catalog_appearance));
        row(page, activity.getString(R.string.collection_sort), "›", host::sort);
        // The row value shows the frame's stored view; tapping opens the view chooser.
        row(page, activity.getString(R.string.catalog_view), frame.view, this::view);
        // Kept so cancelWork and authorization loss can dismiss it.
        categoriesPage = page;
        page.show();
    }

    /**
     * Builds a fresh frame first when none is current, then opens the chooser.
     */
    public void view() {
        if (!current(frame)) { prepare(true); return; }
        showViewPrepared();
    }

    private void showViewPrepared() {
        ReadFrame owner = frame;
        if (!current(owner)) return;
        new AlertDialog.Builder(activity).setTitle(R.string.catalog_view)
                .setItems(new String[]{activity.getString(R.string.catalog_grid), activity.getString(R.string.catalog_list)}, (dialog, which) -> {
                    if (!current(owner)) return;
                    // Item 0 is grid, item 1 is list.
                    String view = which == 0 ? "grid" : "list";
                    // Signed out writes the local preference; signed in queues a cloud preferences
                    // patch carrying the new view.
                    if (owner.commands.owner.isEmpty()) { saveLocalView(owner, view); return; }
                    try {
                        enqueue(owner, new JSONObject().put("op", "preferences").put("app", "nexus")
                                        .put("patch", new JSONObject().put("store.view", view)),
                                null, null, view);
                    } catch (JSONException error) {
                        Toast.makeText(activity, R.string.cloud_offline, Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * dialog, page and view are optional. While a queued operation is pending, the dialog's
     * positive button is disabled. The completion re-enables it on success and on error; only
     * success dismisses the dialog and page and passes the new view to the host.
     */
    private void enqueue(ReadFrame owner, JSONObject operation,
                         AlertDialog dialog, CategoryScreen page,
                         String view) {
        if (!current(owner)) return;
        WeakReference<StoreCategoriesUi> activityOwner = new WeakReference<>(this);
        WeakReference<AlertDialog> dialogRef = new WeakReference<>(dialog);
        WeakReference<CategoryScreen> pageRef = new WeakReference<>(page);
        // A false return means the queue refused the operation: the offline toast is shown and the
        // button is left enabled.
        if (!owner.commands.enqueue(operation, error -> MAIN.post(() -> {
            StoreCategoriesUi current = activityOwner.get();
            if (current == null || !current.current(owner)) return;
            AlertDialog currentDialog = dialogRef.get();
            if (currentDialog != null) currentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            // A non-empty error string is a failure; an empty one is success.
            if (!error.isEmpty()) {
                Toast.makeText(current.activity, R.string.cloud_offline, Toast.LENGTH_LONG).show();
                return;
            }
            if (currentDialog != null) currentDialog.dismiss();
            CategoryScreen currentPage = pageRef.get();
            if (currentPage != null) currentPage.dialog.dismiss();
            if (view != null) current.host.view(view);
        }))) {
            Toast.makeText(activity, R.string.cloud_offline, Toast.LENGTH_LONG).show();
        } else if (dialog != null) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private void saveLocalView(ReadFrame owner, String view) {
        // Single-flight under the "store-local-view" key: a second change while one runs is
        // refused with a toast.
        if (AppMutationWork.running("store-local-view")) {
            Toast.makeText(activity, R.string.cloud_offline, Toast.LENGTH_LONG).show();
            return;
        }
        WeakReference<StoreCategoriesUi> activityOwner = new WeakReference<>(this);
        // Ignores busy states; when done, shows an error or hands the view to the host if the
        // stored value matches the view chosen here.
        localViews.observe("store-local-view", (activity, state) -> {
            StoreCategoriesUi current = activityOwner.get();
            if (current == null || !current.current(owner) || state.busy) return;
            if (state.failed) Toast.makeText(current.activity, R.string.cloud_offline,
                    Toast.LENGTH_LONG).show();
            else if (view.equals(state.value)) current.host.view(view);
        });
        if (!localViews.start("store-local-view", () -> {
            // The login and session checks and the preference write happen while holding the same
            // lock.
            synchronized (SessionBoundary.EFFECTS) {
                owner.binding.checkLogin();
                checkExpected(owner.binding.app, owner.expected);
                owner.binding.app.getSharedPreferences("store-ui-v2-signed-out",
                        Activity.MODE_PRIVATE).edit().putString("view", view).apply();
                return view;
            }
        })) Toast.makeText(activity, R.string.cloud_offline, Toast.LENGTH_LONG).show();
    }

    /**
     * Needs a signed-in, current frame; the 64-search limit counts the frame's snapshot.
     */
    private void save(CategoryScreen page) {
        ReadFrame owner = frame;
        if (!current(owner) || owner.commands.owner.isEmpty()) {
            Toast.makeText(activity, R.string.cloud_sign_in, Toast.LENGTH_LONG).show();
            return;
        }
        if (owner.groups.size() >= 64) {
            Toast.makeText(activity, R.string.cloud_collection_limit, Toast.LENGTH_LONG).show();
            return;
        }
        EditText name = new EditText(activity);
        name.setSingleLine(true);
        name.setHint(R.string.collection_name);
        // Names are limited to 80 characters.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        // The filter state is captured when the dialog opens, not when Save is pressed.
        JSONObject query = copy();
        // The positive listener is null here and replaced on show, so a click does not
        // auto-dismiss; an empty name shows an error and keeps the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.catalog_saved_search).setView(name)
                .setPositiveButton(R.string.cloud_save, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!current(owner)) { dialog.dismiss(); return; }
            String value = name.getText().toString().trim();
            if (value.isEmpty()) { name.setError(activity.getString(R.string.collection_name)); return; }
            try {
                // A new random id with baseRevision 0 creates the collection; dialog and page are
                // passed so both close on success.
                enqueue(owner, new JSONObject().put("op", "put").put("id", UUID.randomUUID().toString())
                                .put("baseRevision", 0).put("collection", new JSONObject()
                                        .put("scope", "store").put("rule", "all")
                                        .put("name", value).put("storeQuery", query)),
                        dialog, page, null);
            } catch (JSONException | IllegalStateException error) {
                Toast.makeText(activity, R.string.cloud_offline, Toast.LENGTH_LONG).show();
            }
        }));
        dialog.show();
    }

    /**
     * Three nested dialogs (pick, open or delete, confirm), each re-checking that the frame is
     * still current.
     */
    private void manage(List<SavedSearch> groups) {
        ReadFrame owner = frame;
        if (!current(owner)) return;
        String[] labels = new String[groups.size()];
        for (int index = 0; index < labels.length; ++index) labels[index] = groups.get(index).name;
        new AlertDialog.Builder(activity).setTitle(R.string.collection_manage).setItems(labels, (ignored, which) -> {
            if (!current(owner)) return;
            SavedSearch group = groups.get(which);
            new AlertDialog.Builder(activity).setTitle(group.name)
                    .setItems(new String[]{activity.getString(R.string.collection_open), activity.getString(R.string.collection_delete)}, (menu, action) -> {
                        if (!current(owner)) return;
                        if (action == 0) {
                            // Open applies the saved query without dismissing the categories page.
                            try { host.apply(new JSONObject(group.query)); } catch (JSONException ignored2) {}
                            return;
                        }
                        new AlertDialog.Builder(activity).setTitle(R.string.collection_delete)
                                .setPositiveButton(R.string.collection_delete, (confirm, clicked) -> {
                                    if (!current(owner)) return;
                                    try {
                                        // Delete sends the revision read at prepare time.
                                        enqueue(owner, new JSONObject().put("op", "delete").put("id", group.id)
                                                .put("baseRevision", group.revision), null, null, null);
                                    } catch (Exception ignored2) {}
                                })
                                .setNegativeButton(android.R.string.cancel, null).show();
                    }).show();
        }).show();
    }

    /**
     * Opens a picker for one facet field, seeded from the matching entries in the state's "facets"
     * array.
     */
    private void facet(String field, CategoryScreen parent) {
        ReadFrame owner = frame;
        if (!current(owner)) return;
        final CategoryScreen page = new CategoryScreen(activity, label(field), owner.palette,
                owner.themeRes, owner.lightSystemBars);
        EditText search = new EditText(activity); search.setSingleLine(true); search.setHint(R.string.catalog_search_category); page.body.addView(search);
        TextView status = ExperienceViews.text(activity, activity.getString(R.string.store_status_loading), 13, owner.palette); page.body.addView(status);
        LinearLayout list = ExperienceViews.column(activity); page.body.addView(list);
        JSONObject state = copy(); JSONArray savedFacets = state.optJSONArray("facets"); JSONArray currentFacets = savedFacets == null ? new JSONArray() : savedFacets;
        LinkedHashSet<String> selected = new LinkedHashSet<>(); boolean exclude = false;
        // If the field appears in several entries, their values accumulate and the last entry's
        // exclude flag wins.
        for (int index = 0; index < currentFacets.length(); index++) { JSONObject item = currentFacets.optJSONObject(index); if (item.optString("field").equals(field)) { JSONArray values = item.optJSONArray("values"); for (int value = 0; value < values.length(); value++) selected.add(values.optString(value)); exclude = item.optBoolean("exclude"); } }
        CheckBox excludeCheckbox = new CheckBox(activity); excludeCheckbox.setText(R.string.catalog_exclude_selected);
        excludeCheckbox.setTextColor(owner.palette.onSurface); excludeCheckbox.setChecked(exclude); page.footer.addView(excludeCheckbox);
        // Only one picker is open at a time; any previous one is closed first.
        cancelFacet();
        FacetSession session = new FacetSession(this, page, status, list, selected);
        activeFacet = session;
        session.load = () -> loadFacet(session, field, search);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each keystroke cancels the read in flight and restarts a 350 ms timer, so typing
            // "rpg" quickly triggers one load 350 ms after the last key.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                session.cancel();
                session.handler.removeCallbacks(session.load);
                session.handler.postDelayed(session.load, 350);
            }
            public void afterTextChanged(Editable s) {}
        });
        Button show = ExperienceViews.button(activity, activity.getString(R.string.catalog_show_results), () -> {
            if (!current(owner)) return;
            try {
                // Keeps every facet entry for other fields, then adds this field's entry only if
                // something is selected.
                JSONArray result = new JSONArray(); for (int index = 0; index < currentFacets.length(); index++) if (!currentFacets.optJSONObject(index).optString("field").equals(field)) result.put(currentFacets.optJSONObject(index));
                if (!selected.isEmpty()) result.put(new JSONObject().put("field", field).put("values", new JSONArray(selected)).put("exclude", excludeCheckbox.isChecked()));
                state.put("facets", result);
                // Resets the field's plain filter to "" (or type to "all") alongside the facet
                // entry.
                if (!field.equals("type")) state.put(field, ""); else state.put("type", "all");
                // Closes both the picker and its parent categories page.
                host.apply(state); page.dialog.dismiss(); parent.dialog.dismiss();
            } catch (JSONException ignored) {}
        }, true, owner.palette); page.footer.addView(show);
        // Any dismissal closes the session; activeFacet is cleared only if it still points to this
        // one.
        page.dialog.setOnDismissListener(v -> {
            session.close();
            if (activeFacet == session) activeFacet = null;
        });
        // The first load runs at once, without the debounce.
        page.show(); session.load.run();
    }

    /**
     * Clears activeFacet before dismissing, so the dismiss listener's identity check finds nothing
     * left to clear.
     */
    private void cancelFacet() {
        FacetSession session = activeFacet;
        if (session == null) return;
        activeFacet = null;
        session.close();
        session.page.dialog.dismiss();
    }

    /** Preserves the same browsing/account context used by the Store while
     *  replacing only the field whose values are being enumerated. */
    private static NexusStoreClient.Query prepareQuery(Context app, String owner, Input input,
                                                       String field, String query) throws Exception {
        NexusStoreClient.Query request = input.query.copy(); List<Integer> owned = new ArrayList<>(); List<Integer> wishlist = new ArrayList<>();
        // The library is needed for hideOwned, myDlc and the personal section; the wishlist for
        // the wishlist and personal sections.
        boolean needsLibrary = input.hideOwned || input.myDlc || input.section.equals("personal");
        boolean needsWishlist = input.section.equals("wishlist") || input.section.equals("personal");
        if (needsLibrary || needsWishlist) {
            // Account-based filters need a signed-in owner that matches the current account, or
            // the fetch reports store_selection_missing.
            if (owner.isBlank() || !owner.equals(AccountContext.id(app))) throw new IllegalStateException("store_selection_missing");
        }
        // The library must belong to this owner and have synced at least once.
        if (needsLibrary) { LibraryStore library = new LibraryStore(app); if (!owner.equals(library.ownerSteamId()) || library.syncedAt() <= 0L) throw new IllegalStateException("store_selection_missing"); owned.addAll(library.gamesById(owner).keySet()); }
        if (needsWishlist) { WishlistStore store = new WishlistStore(app); if (store.syncedAt(owner) <= 0L) throw new IllegalStateException("store_selection_missing"); for (WishlistItem item : store.items(owner)) wishlist.add(item.appId); }
        // Sorted so the same ids always produce the same lists.
        owned.sort(Integer::compareTo); wishlist.sort(Integer::compareTo);
        // Later lines override dlcBaseAppIds: myDlc uses the owned ids, baseAppId > 0 replaces
        // them, and personal replaces them again, so myDlc with baseAppId 10 yields [10].
        if (input.hideOwned) request.excludeAppIds = List.copyOf(owned); if (input.myDlc) request.dlcBaseAppIds = List.copyOf(owned);
        if (input.baseAppId > 0) request.dlcBaseAppIds = List.of(input.baseAppId); if (input.section.equals("wishlist")) request.appIds = List.copyOf(wishlist);
        if (input.section.equals("personal")) { request.personalAppIds = List.copyOf(wishlist); request.dlcBaseAppIds = List.copyOf(owned); }
        if (input.section.equals("sale")) request.onSale = true;
        // Offset 0 makes the listing start from the first value.
        request.facetField = field; request.facetQuery = query; request.offset = 0;
        // This field's own facet is removed, so its values are counted without the current
        // selection narrowing them.
        JSONArray filtered = new JSONArray(); for (int index = 0; index < request.facets.length(); index++) if (!request.facets.optJSONObject(index).optString("field").equals(field)) filtered.put(request.facets.optJSONObject(index));
        request.facets = filtered;
        // The plain single-value filter for the field is cleared as well, with type reset to
        // "all".
        switch (field) {
            case "category" -> request.category = "";
            case "developer" -> request.developer = "";
            case "publisher" -> request.publisher = "";
            case "genre" -> request.genre = "";
            case "platform" -> request.platform = "";
            case "type" -> request.type = "all";
            default -> {}
        }
        return request;
    }

    private void loadFacet(FacetSession session, String field,
                           EditText search) {
        // Skips the load if the picker was replaced, the frame changed, the binding is hidden or
        // the dialog has closed.
        if (activeFacet != session || frame != session.frame
                || !session.frame.binding.visible() || !session.page.dialog.isShowing()) return;
        session.cancel();
        Input input = host.input();
        String query = search.getText().toString().trim();
        // Copied so ticks made during the read do not change the fetch's input.
        List<String> selected = List.copyOf(session.selected);
        session.status.setText(R.string.store_status_loading);
        // Each load gets a fresh deadline.
        long deadline = ScreenNetworkRequest.publicFactsDeadline();
        FacetFetch fetch = new FacetFetch(session.frame, input, field, query, selected, deadline);
        session.request = fetch;
        WeakReference<FacetSession> sessionRef = new WeakReference<>(session);
        // If the work is not accepted, the fetch is cancelled and an error status is shown.
        if (!session.work.submit(fetch,
                (ignored, delivery) -> {
                    FacetSession current = sessionRef.get();
                    if (current != null) applyFacet(current, delivery);
                })) {
            fetch.cancel();
            session.request = null;
            session.status.setText(R.string.store_status_error);
        }
    }

    private static void applyFacet(FacetSession session,
                                   FacetDelivery delivery) {
        StoreCategoriesUi activityState = session.owner.get();
        // Drops stale deliveries: the session, frame and fetch must all match, and the dialog must
        // still be showing.
        if (activityState == null || activityState.activeFacet != session
                || activityState.frame != session.frame
                || session.request != delivery.fetch
                || !session.frame.binding.visible() || !session.page.dialog.isShowing()) return;
        session.request = null;
        if (!delivery.authorized) {
            // Authorization loss closes the whole frame.
            activityState.frame = null;
            activityState.cancelFacet();
            if (activityState.categoriesPage != null) {
                activityState.categoriesPage.dialog.dismiss();
                activityState.categoriesPage = null;
            }
            return;
        }
        ScreenCatalogRefresh.FacetResult result = delivery.result;
        // A missing or failed result shows the account-missing message when the library or
        // wishlist was not ready, otherwise a generic error.
        if (result == null || result.failed()) {
            session.status.setText(delivery.accountMissing ? R.string.store_filter_account_missing
                    : R.string.store_status_error);
            return;
        }
        session.options.removeAllViews();
        for (ScreenCatalogRefresh.FacetValue row : result.values()) {
            String value = row.value();
            CheckBox option = new CheckBox(activityState.activity);
            option.setMinHeight(ExperienceViews.dp(activityState.activity, 48));
            option.setTextColor(activityState.frame.palette.onSurface);
            // "__unknown__" is shown with the localized unknown label but stored under its raw
            // value.
            String label = value.equals("__unknown__") ? activityState.activity.getString(R.string.catalog_unknown) : value;
            // Label is value plus count, for example "Action · 120".
            option.setText(label + " · " + row.count());
            option.setChecked(session.selected.contains(value));
            option.setOnCheckedChangeListener((buttonView, checked) -> {
                if (checked) {
                    // At most 20 values per field; a 21st tick is reverted at once.
                    if (session.selected.size() >= 20) { option.setChecked(false); return; }
                    session.selected.add(value);
                } else session.selected.remove(value);
            });
            session.options.addView(option);
        }
        // The status shows the total and the request's country, with a note appended when the
        // result reports more values.
        session.status.setText(activityState.activity.getString(R.string.catalog_total_results, result.total(),
                result.total(), result.request().country)
                + (result.more() ? "\n" + activityState.activity.getString(R.string.catalog_more_categories) : ""));
    }
}
