/*
 * Runs the store catalogue screen: it holds the live browse state (query, hideOwned, myDlc,
 * section, baseAppId) on the main thread and turns it into searches, rendered result cards and
 * saved preferences. A Frame is built off the main thread by privateWork from per-owner
 * preferences, region, language and theme, then applyFrame binds the views and starts region
 * loading, the first search and the cloud subscription. Every background task carries an Operation
 * that records its Frame, the requestGeneration ticket and the inputRevision at submit time.
 * Main-thread callbacks discard any result whose Frame is no longer current or whose ticket or
 * revision has moved on. retire() drops the Frame and cancels all work whenever login availability
 * changes or the screen stops, and prepare() builds a new Frame afterwards.
 */
package com.talnotia.skazkanexus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.tools.r8.RecordTag;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazka.update.UpdateManifest$0;
import com.talnotia.skazkanexus.account.AccountCloudStore;
import com.talnotia.skazkanexus.account.FarmAccountPreferences;
import com.talnotia.skazkanexus.game.UnifiedGameEntity;
import com.talnotia.skazkanexus.game.UnifiedGameResolver;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.net.ProductDataClient;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.PriceHistoryClient;
import com.talnotia.skazkanexus.prices.PriceSnapshot;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.store.NexusStoreClient;
import com.talnotia.skazkanexus.store.StoreCategoriesUi;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.CatalogWindow;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.ExperienceViews;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;
import com.talnotia.skazkanexus.ui.UnifiedGameCard;
import com.talnotia.skazkanexus.wishlist.WishlistItem;
import com.talnotia.skazkanexus.wishlist.WishlistStore;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StoreActivity extends BaseActivity {
    /**
     * Main-thread handler shared by all instances. Cloud enqueue callbacks use it to post their
     * outcome back, reaching the activity only through a WeakReference.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Process-wide ticket source for persistLocal. Because it is static, tickets from different
     * activity instances are ordered against each other, so a write queued by an older screen is
     * skipped once a newer ticket has claimed its kind.
     */
    private static final AtomicLong COMMANDS = new AtomicLong();
    /**
     * Latest accepted persistLocal ticket for each write kind: browse state, region and quick-link
     * expansion. A queued write runs only if its ticket still equals the stored one, so only the
     * newest request of each kind reaches preferences.
     */
    private static final AtomicLong LOCAL_BROWSE = new AtomicLong();
    private static final AtomicLong LOCAL_REGION = new AtomicLong();
    private static final AtomicLong LOCAL_QUICK = new AtomicLong();
    /**
     * Separate work queues, one per kind of background job. Cancelling results through
     * invalidateResults touches only searchWork and renderWork, so region loading and the cloud
     * subscription keep running.
     */
    private CatalogWork<StoreActivity> searchWork;
    private CatalogWork<StoreActivity> regionsWork;
    private CatalogWork<StoreActivity> cloudWork;
    private CatalogWork<StoreActivity> renderWork;
    private NexusPrivateUiWork<StoreActivity> privateWork;
    private AppMutationWork<StoreActivity> localWrites;
    private LinearLayout list;
    /**
     * Products gathered across every page of the current search. applyStoreResult dedupes them by
     * appId. They are cleared when the query key or the region/login/language changes, and kept
     * when the same query is only re-run.
     */
    private final ArrayList<NexusStoreClient.Product> products = new ArrayList<>();
    /**
     * Country code to currency code, filled by loadRegions and read under its own lock in
     * chooseStoreRegion to build the region labels.
     */
    private final Map<String, String> regionCurrencies = new HashMap<>();
    /**
     * View mode of the last render ("grid" or another value from prefs or cloud). createProduct
     * reads it to choose the card layout.
     */
    private String cachedViewMode = "grid";
    private Button viewButton;
    /**
     * Serialized browse JSON last taken from the Frame or from the cloud. applyCloudBrowse ignores
     * a cloud value equal to it, so the same saved state is not applied twice.
     */
    private String lastSavedCloud = "";
    /**
     * activeQueryKey of the query whose results are in products. invalidateResults compares
     * against it to decide whether the visible list must be emptied.
     */
    private String renderedQueryKey = "";
    private EditText search;
    private TextWatcher inputWatcher;
    /**
     * Set around every setText the code does itself, so the TextWatcher ignores those changes and
     * does not mark input dirty or start a debounced search.
     */
    private boolean changingText;
    /**
     * Text typed while no Frame exists. applyFrame puts it over the loaded query so typing during
     * a rebuild is not lost. It is reset to null once a frame is applied or retired.
     */
    private String pendingText;
    private Button sort;
    private Button showMore;
    private NexusMediaClient media;
    private CatalogWindow window;
    private StoreCategoriesUi categories;
    private SteamSessionStore.Snapshot categoryExpected;
    private AccountCloudStore cloud;
    private SharedPreferences uiPrefs;
    /**
     * Server-supplied offset of the next page. It is reset to 0 by every fresh search, and
     * loadNext copies it into query.offset.
     */
    private int nextOffset;
    /**
     * Whether the last render offered more pages. Categories view changes and failed appends
     * re-render with it.
     */
    private boolean mayHaveMore;
    private String section = "all";
    private int baseAppId;
    private String baseName = "";
    /**
     * Query key last handed to the cloud (or treated as already saved). saveBrowse only enqueues a
     * cloud write when the current key differs from it, which avoids uploading identical state on
     * every search.
     */
    private String lastBrowseKey = "";
    /**
     * Total hit count from the server, or -1 when unknown. bindStoreRender shows the "total
     * results" summary only when it is 0 or more.
     */
    private int totalResults = -1;
    private boolean myDlc;
    private NexusStoreClient.Query query = new NexusStoreClient.Query();
    private boolean hideOwned;
    private boolean quickLinksExpanded;
    /**
     * True while a Frame build is queued in privateWork. prepare returns early while it is set, so
     * only one build runs at a time. retire, applyFrame and the failure callback clear it.
     */
    private boolean bindingPending;
    /**
     * Most recent Operation of each kind, kept so retire and invalidateResults can cancel the
     * network scope that is running.
     */
    private Operation searchOperation;
    private Operation regionsOperation;
    private Operation cloudOperation;
    /**
     * Ticket counter. retire, invalidateResults and load each increment it. A search, render or
     * retry click whose captured ticket no longer equals it is ignored.
     */
    private int requestGeneration;
    /**
     * Counts user edits of the browse state. A cloud browse read captured at an older revision is
     * dropped, so a remote value never replaces an edit made after the read began.
     */
    private int inputRevision;
    /**
     * True once the user has changed the query since the Frame was built. It blocks cloud values
     * from overwriting the local state and controls how applyFrame seeds lastBrowseKey.
     */
    private boolean inputDirty;
    /**
     * Incremented per applied Frame and used in the CatalogWindow submit key, so each new frame
     * makes the window treat the list as a new one.
     */
    private long frameRevision;
    private boolean loading;
    private boolean retryVisible;
    private Frame frame;
    /**
     * Last applied Frame, kept after retire nulls frame. applyFrame compares against it for login,
     * country and language, and prepare reuses its login check.
     */
    private Frame lastFrame;
    private ThemePalette palette;
    private boolean destroyed;
    private boolean initialized;
    /**
     * True when onCreate received a saved Bundle. The static prepare uses it to keep restored
     * filters instead of forcing the DLC scope from the intent.
     */
    private boolean restoringState;
    private String savedOwner;
    private String savedBrowse;
    private final Handler debounce = new Handler(Looper.getMainLooper());
    /**
     * Starts as a no-op, so debounce.removeCallbacks in search() is harmless before the first
     * keystroke has posted a real delayed search.
     */
    private Runnable delayedSearch = () -> {
    };
    /**
     * False between onStop and onResume. changed, prepare, applyFrame and current all refuse to
     * act while it is false.
     */
    private boolean active = true;

    /**
     * Gate used by every callback: the captured frame must still be the applied one, its binding
     * must report visible, and the activity must be active and not finishing or destroyed. retire
     * sets frame to null, so every callback captured before it turns into a no-op.
     */
    private boolean current(Frame frame) {
        return active
                && !destroyed
                && frame != null
                && this.frame == frame
                && frame.binding.visible()
                && !isFinishing()
                && !isDestroyed();
    }

    private void status(int resource) {
        ((TextView) findViewById(R.id.storeStatus)).setText(resource);
    }

    /**
     * Common failure path: ends the loading state, shows the error status and turns the "show
     * more" button into a retry button.
     */
    private void retry() {
        loading = false;
        status(R.string.store_status_error);
        showStoreRetry();
    }

    /**
     * Detaches the screen from the current Frame. The Frame and category UI are dropped, queued
     * debounced searches are removed, and every operation and work queue is cancelled. lastFrame
     * is deliberately left in place for the next applyFrame comparison.
     */
    private void retire() {
        pendingText = null;
        frame = null;
        categoryExpected = null;
        bindingPending = false;
        // Incrementing the ticket makes any result that is already in flight fail its ticket
        // check, even if cancelling the queue does not stop the worker.
        requestGeneration++;
        loading = false;
        debounce.removeCallbacksAndMessages(null);
        if (categories != null) {
            categories.close();
            categories = null;
        }
        if (searchOperation != null) {
            searchOperation.cancel();
        }
        if (regionsOperation != null) {
            regionsOperation.cancel();
        }
        if (cloudOperation != null) {
            cloudOperation.cancel();
        }
        if (searchWork != null) {
            searchWork.cancel();
        }
        if (regionsWork != null) {
            regionsWork.cancel();
        }
        if (cloudWork != null) {
            cloudWork.cancel();
        }
        if (renderWork != null) {
            renderWork.cancel();
        }
        if (list != null) {
            // The list is hidden rather than cleared. bindStoreRender makes it visible again once
            // fresh entities are bound.
            list.setVisibility(View.INVISIBLE);
        }
        if (search != null) {
            // Rebinding with no frame switches the watcher to queue mode, so text typed during the
            // rebuild goes to pendingText instead of starting a search.
            bindInput(null);
        }
    }

    /**
     * Availability callback registered with privateWork.resume. Any change retires the current
     * frame, and a new one is built only when available is true. When it is false the screen stays
     * blank until the next change or resume.
     */
    private void changed(Boolean available) {
        if (!active) {
            return;
        }
        retire();
        if (available) {
            prepare();
        }
    }

    /**
     * Starts building a Frame unless one is already pending. All main-thread state the worker
     * needs is copied into Initial first, so the background prepare never reads mutable activity
     * fields.
     */
    private void prepare() {
        if (!active || bindingPending) {
            return;
        }
        Frame previous = lastFrame;
        Initial initial = new Initial(
                snapshotBrowse(),
                savedOwner,
                savedBrowse,
                initialized,
                restoringState,
                inputRevision,
                previous,
                baseName);
        // The deadline is taken before submitting, so time spent waiting in the queue also counts
        // against the build.
        long deadline = ScreenNetworkRequest.publicFactsDeadline();
        // submit reports whether the job was accepted. On success applyFrame receives the Frame.
        // On failure the third callback clears the pending flag and shows retry, so a later retry
        // click can call prepare again.
        bindingPending = privateWork.submit(
                binding -> prepare(binding, initial, deadline),
                (activity, loaded) -> activity.applyFrame(loaded, initial),
                (activity, ignored) -> {
                    activity.bindingPending = false;
                    activity.retry();
                });
        // A refused submit leaves no pending build, so the retry button is the only way out.
        if (!bindingPending) {
            retry();
        }
    }

    /**
     * Builds a Frame off the main thread. The deadline and binding are checked both before and
     * after the preference and library reads, so a build that outlives its deadline or its login
     * throws instead of returning stale data.
     */
    private static Frame prepare(
            NexusPrivateUiWork.Binding binding,
            Initial initial,
            long deadline) throws Exception {
        if (System.nanoTime() >= deadline) {
            throw new IOException("store_model_deadline");
        }
        binding.check();
        Context app = binding.app;
        // Preferences are kept per owner, with an empty owner mapped to a shared bucket. For
        // example, owner "" reads "store-ui-v2-signed-out", while any other owner id reads
        // "store-ui-v2-" followed by that id.
        String uiRevision = binding.owner.isEmpty() ? "signed-out" : binding.owner;
        SharedPreferences prefs = app.getSharedPreferences("store-ui-v2-" + uiRevision, MODE_PRIVATE);
        // The in-memory browse state can be reused only if the previous frame's login still checks
        // out. checkLogin throwing for any reason leaves reusableLogin false, and that forces a
        // reload from storage.
        boolean reusableCatalog = initial.previous != null;
        boolean reusableLogin = false;
        if (reusableCatalog) {
            try {
                initial.previous.binding.checkLogin();
                reusableLogin = true;
            } catch (Exception ignored) {
            }
        }
        Browse loaded = initial.browse;
        // Browse state is reloaded only on the first build or after a login change. Otherwise the
        // snapshot taken in prepare wins, so filters edited before a stop/resume survive.
        if (!initial.initialized || !reusableLogin) {
            // The Bundle string is used only if it exists and either has no recorded owner or
            // matches the current one. Otherwise the owner's stored "browse" JSON is used,
            // defaulting to "{}". Example: saved owner "A" with binding owner "B" falls back to
            // prefs.
            String raw = initial.saved == null
                    || (initial.owner != null && !initial.owner.equals(binding.owner))
                    ? prefs.getString("browse", "{}")
                    : initial.saved;
            JSONObject browse = new JSONObject(raw);
            // With nothing stored, type is set to "game" explicitly, because decode would
            // otherwise default type to "all".
            if (browse.length() == 0) {
                browse.put("type", "game");
            }
            // The stored hide_owned flag is only a fallback: decode prefers a "hideOwned" key
            // inside the JSON when one is present.
            loaded = decode(browse, prefs.getBoolean("hide_owned", false), initial.browse.base);
            // Opening the screen for a base game without restored state replaces all saved filters
            // with a plain DLC query in section "all" scoped to that base app id.
            if (initial.browse.base > 0 && !initial.instanceState) {
                NexusStoreClient.Query dlc = new NexusStoreClient.Query();
                dlc.type = "dlc";
                loaded = new Browse(dlc, false, false, "all", initial.browse.base);
            }
        }
        // The base name from the intent is replaced by the library's name for that app when the
        // library belongs to this owner. If several entries match, the last non-blank one wins.
        String resolvedBaseName = initial.baseName;
        if (loaded.base > 0) {
            LibraryStore library = new LibraryStore(app);
            if (binding.owner.equals(library.ownerSteamId())) {
                for (LibraryGame game : library.games()) {
                    if (game.appId == loaded.base && !game.name.isBlank()) {
                        resolvedBaseName = game.name;
                    }
                }
            }
        }
        // This serialization becomes lastSavedCloud in applyFrame, so a cloud value identical to
        // the loaded state is not re-applied.
        String key = encode(loaded).toString();
        // The Frame constructor also reads region, currency, language, palette and view mode.
        // restored marks state that came from a Bundle of the same owner, and applyFrame turns it
        // into inputDirty so cloud values do not override it.
        Frame value = new Frame(
                binding,
                loaded,
                key,
                prefs.getBoolean("quick_links_expanded", false),
                reusableLogin,
                initial.saved != null
                        && (initial.owner == null || initial.owner.equals(binding.owner)),
                resolvedBaseName);
        if (System.nanoTime() >= deadline) {
            throw new IOException("store_model_deadline");
        }
        binding.check();
        return value;
    }

    /**
     * Main-thread half of the build. It installs the Frame, adopts its cloud store, prefs and
     * palette, and decides whether to replace the live browse state before rebinding every
     * control.
     */
    private void applyFrame(Frame loaded, Initial initial) {
        bindingPending = false;
        // A Frame built for a binding that is no longer visible is discarded, but bindingPending
        // is already cleared so a later prepare can run.
        if (!active || !loaded.binding.visible()) {
            return;
        }
        // Results are dropped when the login, region or language differ from the previous frame.
        boolean changedRegion = !(loaded.sameLogin
                && lastFrame != null
                && loaded.country.equals(lastFrame.country)
                && loaded.language.equals(lastFrame.language));
        // frame is assigned before any bind call, because every bind and search method checks
        // current(frame) and would otherwise do nothing.
        frame = loaded;
        lastFrame = loaded;
        cloud = loaded.cloud;
        uiPrefs = loaded.prefs;
        palette = loaded.palette;
        categoryExpected = loaded.binding.expected;
        baseName = loaded.baseName;
        // Live state is replaced only on the first frame or after a login change. Text queued
        // while frameless overrides the loaded query text. Without queued text, inputDirty follows
        // whether the state came from a Bundle.
        if (!initialized || !loaded.sameLogin) {
            String queued = pendingText;
            apply(loaded.browse);
            if (queued != null) {
                query.q = queued;
            } else {
                inputDirty = loaded.restored;
            }
            // The programmatic setText is wrapped in changingText so the watcher does not treat it
            // as user typing.
            lastSavedCloud = loaded.serialized;
            lastBrowseKey = activeQueryKey();
            changingText = true;
            search.setText(query.q);
            changingText = false;
        }
        // pendingText is cleared even when not applied: on a same-login rebuild the live query
        // already holds whatever was typed.
        frameRevision++;
        pendingText = null;
        initialized = true;
        query.country = loaded.country;
        // With clean input the current state counts as already saved, so the search(false) below
        // will not upload it. With dirty input after a login change the key is emptied, so the
        // next saveBrowse uploads for the new owner.
        if (!inputDirty) {
            lastBrowseKey = activeQueryKey();
        } else if (!loaded.sameLogin) {
            lastBrowseKey = "";
        }
        cachedViewMode = loaded.mode;
        quickLinksExpanded = loaded.quick;
        // A new region, language or login makes cached results invalid. Emptying products, the
        // total and renderedQueryKey forces the next render to start from a blank list.
        if (changedRegion) {
            products.clear();
            totalResults = -1;
            renderedQueryKey = "";
            if (window != null) {
                window.clear();
            }
        }
        // The binding order matters: input and actions first, then the labels, then region data,
        // the first search without saving, and finally the cloud subscription that may override
        // the state with a remote value.
        bindInput(loaded);
        bindActions(loaded);
        bindBrowse();
        bindSort();
        loadRegions();
        search(false);
        syncBrowsePreferences();
    }
    /**
     * Wires views and workers, then starts the first frame build. All click handlers stay inert
     * placeholders until applyFrame binds real ones.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_store);
        media = new NexusMediaClient(this);
        searchWork = new CatalogWork<>(this);
        regionsWork = new CatalogWork<>(this);
        cloudWork = new CatalogWork<>(this);
        renderWork = new CatalogWork<>(this);
        privateWork = new NexusPrivateUiWork<>(this);
        localWrites = new AppMutationWork<>(this);
        list = findViewById(R.id.storeList);
        // The window renders entities into the list. 220 is passed to it as given.
        window = new CatalogWindow(list, media, 220);
        search = findViewById(R.id.storeSearch);
        showMore = findViewById(R.id.storeShowMore);
        sort = findViewById(R.id.storeSort);
        query.type = "game";
        // On a fresh start the base app id comes from the intent, on restore from the Bundle.
        // Negative values are clamped to 0, and 0 means no DLC scope.
        baseAppId = Math.max(0, saved == null
                ? getIntent().getIntExtra("base_app_id", 0)
                : saved.getInt("baseAppId", 0));
        // The base name always comes from the intent, even on restore, and may be null. bindBrowse
        // falls back to "AppID n" when it is blank.
        baseName = getIntent().getStringExtra("base_app_name");
        restoringState = saved != null;
        savedOwner = saved == null ? null : saved.getString("browseOwner");
        savedBrowse = saved == null ? null : saved.getString("browseState");
        // Limits the query to 160 characters and gives the keyboard a search action, which
        // bindInput handles.
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        findViewById(R.id.storeBack).setOnClickListener(view -> finish());
        findViewById(R.id.storeBack).setVisibility(View.GONE);
        // Real handlers are bound once a frame is ready.
        findViewById(R.id.storeSearchButton).setOnClickListener(view -> {
        });
        findViewById(R.id.storeFilters).setOnClickListener(view -> {
        });
        sort.setOnClickListener(view -> {
        });
        showMore.setOnClickListener(view -> {
        });
        // The view-mode button is created in code and inserted next to the sort button with layout
        // weight .7.
        viewButton = new Button(this);
        viewButton.setText(R.string.catalog_view);
        viewButton.setTextSize(12f);
        ((LinearLayout) sort.getParent()).addView(viewButton, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, .7f));
        // Queue mode: text typed before the first frame exists goes to pendingText.
        bindInput(null);
        status(R.string.store_status_loading);
        // Registers the availability callback and kicks off the first build. onResume repeats both
        // after retiring.
        privateWork.resume(StoreActivity::changed);
        prepare();
    }

    /**
     * (Re)attaches the search field listeners for one frame, or for queue mode when boundFrame is
     * null. The old watcher is removed first, so only one is ever attached.
     */
    private void bindInput(Frame boundFrame) {
        if (inputWatcher != null) {
            search.removeTextChangedListener(inputWatcher);
        }
        // Any search IME action is consumed. It runs a saving search only while the bound frame is
        // current.
        search.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            if (current(boundFrame)) {
                search(boundFrame, true);
            }
            return true;
        });
        inputWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override public void afterTextChanged(Editable value) {
            }

            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                if (changingText) {
                    return;
                }
                // In queue mode text is kept only while no frame exists and the screen is active.
                // It also bumps inputRevision so any in-flight cloud read is discarded.
                if (boundFrame == null) {
                    if (frame == null && active) {
                        query.q = value.toString().trim();
                        pendingText = query.q;
                        inputDirty = true;
                        inputRevision++;
                    }
                    return;
                }
                // Typing against a stale frame is ignored, because the next applyFrame rebinds the
                // watcher with queue or new-frame handling.
                if (!current(boundFrame)) {
                    return;
                }
                query.q = value.toString().trim();
                inputDirty = true;
                inputRevision++;
                // Debounce: each keystroke cancels the previous delayed search and posts a new one
                // 450 ms later. Typing "abc" quickly gives one search about 450 ms after "c".
                // invalidateResults still runs per keystroke, so old results vanish as soon as the
                // key changes.
                debounce.removeCallbacks(delayedSearch);
                invalidateResults();
                bindBrowse();
                // The delayed runnable reaches the activity only through a WeakReference, and it
                // searches only if the captured frame is still current when it fires.
                WeakReference<StoreActivity> owner = new WeakReference<>(StoreActivity.this);
                delayedSearch = () -> {
                    StoreActivity self = owner.get();
                    if (self != null && self.current(boundFrame)) {
                        self.search(boundFrame, true);
                    }
                };
                debounce.postDelayed(delayedSearch, 450L);
            }
        };
        search.addTextChangedListener(inputWatcher);
    }

    /**
     * Replaces the placeholder listeners with handlers tied to boundFrame and creates the
     * categories UI for it. retire closes that UI. Every handler re-checks current(boundFrame)
     * because dialogs and buttons can outlive the frame.
     */
    private void bindActions(Frame boundFrame) {
        findViewById(R.id.storeSearchButton).setOnClickListener(view -> search(boundFrame, true));
        categories = new StoreCategoriesUi(this, boundFrame.cloud, new StoreCategoriesUi.Host() {
            @Override public JSONObject state() {
                try {
                    // The categories UI gets the live browse JSON, or an empty object if the frame
                    // is stale or serialization throws.
                    return current(boundFrame) ? browseState() : new JSONObject();
                } catch (Exception failed) {
                    return new JSONObject();
                }
            }

            // A category pick marks input dirty and advances the revision so cloud values cannot
            // overwrite it. applyBrowse resets and applies the JSON, the text field is updated
            // silently, and a saving search runs.
            @Override public void apply(JSONObject saved) {
                if (!current(boundFrame)) {
                    return;
                }
                inputDirty = true;
                inputRevision++;
                applyBrowse(saved);
                changingText = true;
                search.setText(query.q);
                changingText = false;
                search(boundFrame, true);
            }

            // The query is copied, so the categories UI cannot mutate live state. expected is
            // withheld (null) once the frame is stale.
            @Override public StoreCategoriesUi.Input input() {
                return new StoreCategoriesUi.Input(
                        copyQuery(query),
                        hideOwned,
                        myDlc,
                        section,
                        baseAppId,
                        current(boundFrame) ? boundFrame.binding.expected : null);
            }

            @Override public void advanced() {
                if (current(boundFrame)) {
                    showFilters();
                }
            }

            @Override public void sort() {
                if (current(boundFrame)) {
                    showSort();
                }
            }

            // The mode argument is not read here. Re-rendering with the last "more" flag is
            // enough, because render reads the view mode again from prefs or cloud.
            @Override public void view(String mode) {
                if (current(boundFrame)) {
                    render(mayHaveMore);
                }
            }
        });
        ((Button) findViewById(R.id.storeFilters)).setText(R.string.catalog_categories);
        // The categories button opens the StoreCategoriesUi created just above, not the advanced
        // filter dialog, which is reached through the Host's advanced().
        findViewById(R.id.storeFilters).setOnClickListener(view -> {
            if (current(boundFrame)) {
                categories.show();
            }
        });
        viewButton.setOnClickListener(view -> {
            if (current(boundFrame)) {
                categories.view();
            }
        });
        NexusDesignSystem.polishButton(this, viewButton, palette, false);
        sort.setOnClickListener(view -> {
            if (current(boundFrame)) {
                showSort();
            }
        });
        showMore.setOnClickListener(view -> {
            if (current(boundFrame)) {
                loadNext();
            }
        });
    }

    /**
     * Returning to the foreground always rebuilds: active is restored, leftovers are retired, and
     * a fresh frame is prepared against the current login, region and language.
     */
    @Override protected void onResume() {
        super.onResume();
        active = true;
        retire();
        privateWork.resume(StoreActivity::changed);
        prepare();
    }

    /**
     * Loads the list of price regions for the region chooser. Any failure, including cancellation,
     * yields an empty list, so the chooser falls back to the fixed RU/KZ/US entries plus the
     * current country.
     */
    private void loadRegions() {
        Frame boundFrame = frame;
        if (!current(boundFrame)) {
            return;
        }
        // Uses the current ticket without incrementing it, so a later search does not cancel
        // region loading. retire does cancel it.
        Operation operation = regionsOperation = new Operation(boundFrame, requestGeneration, inputRevision);
        if (!regionsWork.submit(() -> {
            try {
                operation.open();
                // The 30000 ms client is tied to the operation's network scope through watch, so
                // cancelling the operation cancels the client. close runs in finally either way.
                ProductDataClient client = new ProductDataClient(boundFrame.binding.app, 30000L);
                operation.watch(client::cancel);
                try {
                    List<PriceHistoryClient.Region> loaded =
                            new PriceHistoryClient(client).regions();
                    operation.check();
                    return loaded;
                } finally {
                    client.close();
                }
            } catch (Exception ignored) {
                return Collections.<PriceHistoryClient.Region>emptyList();
            } finally {
                operation.finish();
            }
        }, (activity, loaded) -> {
            // The map is replaced wholesale only while the frame is current, so regions from an
            // old frame never mix with new ones.
            if (!activity.current(boundFrame)) {
                return;
            }
            activity.regionCurrencies.clear();
            for (PriceHistoryClient.Region region : loaded) {
                activity.regionCurrencies.put(region.country, region.currency);
            }
        })) {
            // A refused submit shows the store retry.
            retry();
        }
    }

    /**
     * Identity of the visible result set and of the saved browse state, as a pipe-joined string of
     * owner, country, language, base, every query field and the local flags. Changing only the
     * sort from "relevance" to "name" yields a different key. Facets enter by identity hash, so a
     * new array instance changes the key even with equal contents.
     */
    private String activeQueryKey() {
        return currentSteamId()
                + '|' + query.country
                + '|' + (frame == null ? "" : frame.language)
                + '|' + baseAppId
                + '|' + query.q
                + '|' + query.type
                + '|' + query.priceMode
                + '|' + query.sort
                + '|' + query.platform
                + '|' + query.release
                + '|' + query.releaseMonth
                + '|' + query.genre
                + '|' + query.category
                + '|' + query.developer
                + '|' + query.publisher
                + '|' + query.onSale
                + '|' + query.nearLow
                + '|' + hideOwned
                + '|' + myDlc
                + '|' + section
                + '|' + query.minPrice
                + '|' + query.maxPrice
                + '|' + query.minDiscount
                + '|' + System.identityHashCode(query.facets)
                + '|' + query.facetMode;
    }

    /**
     * Overloads: search() saves the browse state, search(boolean) targets the current frame, and
     * the frame-bound form does the work.
     */
    private void search() {
        search(true);
    }

    private void search(boolean save) {
        search(frame, save);
    }

    /**
     * Starts a fresh first-page search: a pending debounced search is dropped, text is re-read
     * from the field, offsets go back to 0, and the browse state is saved first when requested.
     */
    private void search(Frame boundFrame, boolean save) {
        if (!current(boundFrame)) {
            return;
        }
        debounce.removeCallbacks(delayedSearch);
        query.q = search.getText().toString().trim();
        query.offset = 0;
        nextOffset = 0;
        if (save) {
            saveBrowse();
        }
        load(false);
    }

    /**
     * Loads the next page only if nothing is loading. query.offset takes the server's next offset
     * and results are appended.
     */
    private void loadNext() {
        if (loading || !current(frame)) {
            return;
        }
        query.offset = nextOffset;
        load(true);
    }

    /**
     * Invalidates in-flight result work without touching the frame. The ticket bump makes late
     * search and render results fail their check. Products stay when the query key still matches
     * what is rendered, so re-running the same search does not blank the list.
     */
    private void invalidateResults() {
        requestGeneration++;
        if (renderWork != null) {
            renderWork.cancel();
        }
        if (searchOperation != null) {
            searchOperation.cancel();
        }
        if (searchWork != null) {
            searchWork.cancel();
        }
        if (!activeQueryKey().equals(renderedQueryKey)) {
            products.clear();
            totalResults = -1;
            if (window != null) {
                window.clear();
            }
        }
        // The paging state and the retry flag are reset, and the summary shows 0 results for the
        // current country until the new render arrives.
        nextOffset = 0;
        mayHaveMore = false;
        loading = false;
        retryVisible = false;
        showMore.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.storeSummary)).setText(getString(
                R.string.store_summary, 0, query.country));
        status(R.string.store_status_loading);
    }

    /**
     * Submits one search page. A fresh search invalidates first, then takes a new ticket, so only
     * this request's result can pass applyStoreResult.
     */
    private void load(boolean append) {
        Frame boundFrame = frame;
        if (!current(boundFrame)) {
            return;
        }
        if (!append) {
            invalidateResults();
        }
        bindSort();
        bindBrowse();
        loading = true;
        showMore.setEnabled(false);
        status(R.string.store_status_loading);
        // Pre-increment: the ticket stored in the operation equals requestGeneration right after
        // this line. Any later retire, invalidate or load bumps it and orphans this result.
        Operation operation = new Operation(
                boundFrame, ++requestGeneration, inputRevision);
        searchOperation = operation;
        // The browse state and key are snapshotted on the main thread, so the worker sees a
        // consistent query even if the user keeps typing.
        SearchInput input = new SearchInput(snapshotBrowse(), activeQueryKey(), append);
        // If the queue refuses the job, its operation is cancelled and the retry button is shown.
        if (!searchWork.submit(() -> search(operation, input),
                (activity, result) -> activity.applyStoreResult(result))) {
            operation.cancel();
            retry();
        }
    }

    /**
     * Worker side of a search. It builds the request from the snapshot, adds account-based app id
     * lists, calls the store client and packs everything into a StoreResult. Failures are captured
     * in the result rather than thrown, so the main thread can tell partial, offline and
     * missing-account cases apart.
     */
    private static StoreResult search(Operation operation, SearchInput input) {
        Frame boundFrame = operation.frame;
        // The request copy takes country and language from the frame, not from the live query, so
        // the result matches the context that check() verifies.
        NexusStoreClient.Query request = input.browse.query.copy();
        request.country = boundFrame.country;
        request.language = boundFrame.language;
        // The result is created before any work, so even an early exception returns the ticket,
        // key and offset needed on the main thread.
        StoreResult loaded = new StoreResult(
                operation,
                input.key,
                request.country,
                boundFrame.language,
                input.append,
                request.offset);
        try {
            operation.open();
            String ownerKey = boundFrame.binding.owner;
            Context app = boundFrame.binding.app;
            LibraryStore library = new LibraryStore(app);
            WishlistStore wishlist = new WishlistStore(app);
            // Library sync time counts only when the library belongs to this owner; otherwise it
            // is taken as 0, meaning not synced.
            long libraryUpdated = ownerKey.isBlank() || !ownerKey.equals(library.ownerSteamId())
                    ? 0L : library.syncedAt();
            long wishlistUpdated = wishlist.syncedAt(ownerKey);
            // Hide-owned, my-DLC and the personal section need the owned list; the wishlist and
            // personal sections need the wishlist. Without a sync the search fails with
            // store_filter_account_missing. Example: section "wishlist" with wishlist sync time 0
            // fails before any network call.
            boolean needsOwned = input.browse.hide
                    || input.browse.dlc
                    || "personal".equals(input.browse.section);
            boolean needsWishlist = "wishlist".equals(input.browse.section)
                    || "personal".equals(input.browse.section);
            if (needsOwned && libraryUpdated <= 0
                    || needsWishlist && wishlistUpdated <= 0) {
                throw new IOException("store_filter_account_missing");
            }
            ArrayList<Integer> owned = new ArrayList<>();
            ArrayList<Integer> liked = new ArrayList<>();
            // Owned ids come only from a library of this owner, and liked ids only for a non-blank
            // owner, so a signed-out search sends empty lists.
            if (!ownerKey.isBlank() && ownerKey.equals(library.ownerSteamId())) {
                for (LibraryGame game : library.games()) {
                    owned.add(game.appId);
                }
            }
            if (!ownerKey.isBlank()) {
                for (WishlistItem item : wishlist.items(ownerKey)) {
                    liked.add(item.appId);
                }
            }
            // Assignment order decides overlaps for dlcBaseAppIds: my-DLC sets owned ids, a base
            // app replaces them with that single id, and the personal section, assigned last,
            // replaces both with owned ids.
            if (input.browse.hide) {
                request.excludeAppIds = List.copyOf(owned);
            }
            if (input.browse.dlc) {
                request.dlcBaseAppIds = List.copyOf(owned);
            }
            if (input.browse.base > 0) {
                request.dlcBaseAppIds = List.of(input.browse.base);
            }
            if ("wishlist".equals(input.browse.section)) {
                request.appIds=List.copyOf(liked);
            }
            if ("personal".equals(input.browse.section)) {
                request.personalAppIds=List.copyOf(liked);
                request.dlcBaseAppIds=List.copyOf(owned);
            }
            if ("sale".equals(input.browse.section)) {
                request.onSale = true;
            }
            operation.check();
            // Search calls get a longer 60000 ms timeout, cancelled together with the operation
            // scope.
            ProductDataClient client = new ProductDataClient(app, 60000L);
            operation.watch(client::cancel);
            try {
                NexusStoreClient nexus = new NexusStoreClient(app, client);
                loaded.result = nexus.search(request);
                loaded.offline = nexus.responseOffline();
                // Pagination guard: a "has more" page whose next offset does not advance is
                // treated as an error. Example: request offset 40, reply nextOffset 40 with
                // hasMore fails with store_pagination_invalid.
                if (loaded.result.hasMore
                        && loaded.result.nextOffset <= request.offset) {
                    throw new IOException("store_pagination_invalid");
                }
                operation.check();
            } finally {
                client.close();
            }
        } catch (Exception error) {
            // Any failure, including cancellation or a context change, is stored. finish always
            // releases the scope.
            loaded.error = error;
        } finally {
            operation.finish();
        }
        return loaded;
    }

    /**
     * Turns "show more" into a retry button bound to the current ticket and session epoch. A click
     * after any newer request or session change does nothing.
     */
    private void showStoreRetry() {
        retryVisible = true;
        showMore.setEnabled(true);
        showMore.setText(R.string.automation_retry);
        showMore.setVisibility(View.VISIBLE);
        Frame boundFrame = frame;
        int generation = requestGeneration;
        long sessionEpoch = SessionBoundary.epoch();
        showMore.setOnClickListener(view -> {
            if (generation != requestGeneration
                    || !SessionBoundary.current(sessionEpoch)) {
                return;
            }
            // Without a frame, retry rebuilds one (unless a newer frame appeared). With a frame,
            // it reruns the first page without saving, since search resets the offset.
            if (boundFrame == null) {
                if (frame == null) {
                    prepare();
                }
                return;
            }
            if (current(boundFrame)) {
                search(boundFrame, false);
            }
        });
    }

    /**
     * Main-thread handler for a search page. It drops results from stale frames, old tickets or
     * cancelled operations, merges the rest into products, updates paging, and re-renders.
     */
    private void applyStoreResult(StoreResult loaded) {
        if (!current(loaded.operation.frame)
                || loaded.operation.ticket != requestGeneration
                || loaded.operation.cancelled) {
            return;
        }
        loading = false;
        showMore.setEnabled(true);
        // On error the existing products are re-rendered. "More" is kept only when a page append
        // failed and more pages were expected.
        if (loaded.error != null) {
            render(loaded.append && mayHaveMore);
            // The message is picked by cause: a missing account sync has its own text, an empty
            // list shows a plain error, and a failure with products already visible shows the
            // partial message.
            status("store_filter_account_missing".equals(loaded.error.getMessage())
                    ? R.string.store_filter_account_missing
                    : products.isEmpty()
                    ? R.string.store_status_error
                    : R.string.store_product_partial);
            showStoreRetry();
            return;
        }
        NexusStoreClient.SearchResult result = loaded.result;
        // A fresh search replaces products. An append keeps them, and the seen set skips app ids
        // already listed, so overlapping pages never duplicate a card while server order is kept.
        if (!loaded.append) {
            products.clear();
        }
        HashSet<Integer> seen = new HashSet<>();
        for (NexusStoreClient.Product product : products) {
            seen.add(product.appId);
        }
        for (NexusStoreClient.Product product : result.items) {
            if (seen.add(product.appId)) {
                products.add(product);
            }
        }
        renderedQueryKey = loaded.key;
        totalResults = result.total;
        nextOffset = result.nextOffset;
        retryVisible = false;
        showMore.setText(R.string.store_show_more);
        Frame boundFrame = frame;
        // After success the button goes back to paging, bound to the frame current at this moment.
        showMore.setOnClickListener(view -> {
            if (current(boundFrame)) {
                loadNext();
            }
        });
        // More pages are offered only if the server says so and its next offset is beyond this
        // page's offset.
        render(result.hasMore && result.nextOffset > loaded.offset);
        status(loaded.offline ? R.string.store_product_offline : R.string.store_status_idle);
        // Offline results are shown but flagged, and retry stays available.
        if (loaded.offline) {
            showStoreRetry();
        }
    }

    private String storeViewMode() {
        return cachedViewMode;
    }

    /**
     * Converts the current products into card entities off the main thread. products, the total,
     * the scroll position and hideOwned are copied first, so the worker never reads live fields.
     */
    private void render(boolean more) {
        Frame boundFrame = frame;
        if (!current(boundFrame)) {
            return;
        }
        mayHaveMore = more;
        // The render uses the current ticket without incrementing it, so any newer search or
        // invalidation orphans it.
        Operation operation = new Operation(boundFrame, requestGeneration, inputRevision);
        List<NexusStoreClient.Product> snapshot = List.copyOf(products);
        int total = totalResults;
        // The scroll offset is captured before the rebuild, and bindStoreRender restores it after
        // binding.
        int scroll = ((ScrollView) findViewById(R.id.storeScroll)).getScrollY();
        boolean filterOwned = hideOwned;
        if (!renderWork.submit(() -> {
            operation.check();
            Context app = boundFrame.binding.app;
            // Entity resolution runs inside the render scope opened from FarmAccountPreferences,
            // closed by try-with-resources.
            try (FarmAccountPreferences.Scope ignored =
                         FarmAccountPreferences.renderScope(app)) {
                UnifiedGameResolver resolver = new UnifiedGameResolver(
                        app, boundFrame.binding.owner);
                ArrayList<UnifiedGameEntity> entities = new ArrayList<>();
                for (NexusStoreClient.Product product : snapshot) {
                    // Only cancellation, interruption and the deadline are checked per item. The
                    // full context check runs before and after the loop.
                    operation.lifetime();
                    // Entries with no product or a non-positive app id are skipped. With
                    // hide-owned on, products the resolver reports as owned are filtered again at
                    // render time.
                    if (product == null || product.appId <= 0) {
                        continue;
                    }
                    if (filterOwned && resolver.isOwned(product.appId)) {
                        continue;
                    }
                    entities.add(resolver.fromStore(product));
                }
                // A signed-out owner reads the view mode from local prefs, a signed-in owner from
                // the cloud store, defaulting to "grid" in both.
                String mode = boundFrame.binding.owner.isBlank()
                        ? boundFrame.prefs.getString("view", "grid")
                        : boundFrame.cloud.preference("store.view", "grid");
                operation.check();
                return new StoreRender(operation, total, scroll, more, mode, List.copyOf(entities));
            }
        }, (activity, rendered) -> activity.bindStoreRender(rendered))) {
            retry();
        }
    }

    /**
     * Binds rendered entities if frame and ticket still match. It sets the summary text, submits
     * cards to the window keyed by app id, shows the empty text when there is nothing, and
     * restores scroll.
     */
    private void bindStoreRender(StoreRender rendered) {
        if (!current(rendered.operation.frame)
                || rendered.operation.ticket != requestGeneration) {
            return;
        }
        cachedViewMode = rendered.mode;
        categoryExpected = frame.binding.expected;
        ((TextView) findViewById(R.id.storeSummary)).setText(rendered.total >= 0
                ? getString(
                R.string.catalog_total_results,
                rendered.total,
                rendered.entities.size(),
                frame.country)
                : getString(
                R.string.store_summary, rendered.entities.size(), frame.country));
        // The window key combines owner, country and frameRevision. Items are identified by "app:"
        // plus app id, and their content is compared by contentKey.
        window.submit(
                rendered.entities,
                "grid".equals(rendered.mode),
                false,
                frame.binding.owner + frame.country + frameRevision,
                entity -> "app:" + entity.appId,
                UnifiedGameEntity::contentKey,
                this::createProduct);
        list.setVisibility(View.VISIBLE);
        if (rendered.entities.isEmpty()) {
            addText(getString(R.string.store_empty));
        }
        // The button shows for another page or for a visible retry.
        showMore.setVisibility(rendered.more || retryVisible ? View.VISIBLE : View.GONE);
        bindBrowse();
        ScrollView scroller = findViewById(R.id.storeScroll);
        // Scrolling is posted so it runs after the new cards are laid out; scrolling now would
        // clamp to the old content height.
        scroller.post(() -> scroller.scrollTo(0, rendered.scroll));
        restoreResponsiveScrollPositionIfPending();
    }

    /**
     * Subscribes to cloud preference changes for this frame. Each change queues a read of
     * "store.browse" and the count of pending local writes on cloudWork, delivered to
     * applyCloudBrowse.
     */
    private void syncBrowsePreferences() {
        Frame boundFrame = frame;
        if (!current(boundFrame)) {
            return;
        }
        Operation operation = cloudOperation = new Operation(
                boundFrame, requestGeneration, inputRevision);
        CatalogWork<StoreActivity> owner = cloudWork;
        // The subscription key includes this activity's identity hash, so two instances do not
        // share a subscription.
        String key = "store-browse:" + System.identityHashCode(this);
        if (!owner.submit(() -> {
            operation.open();
            // Closing the subscription is registered as the scope's cancellation, so retire or
            // cancel unsubscribes. The supplier reports the subscription alive only while the
            // operation is not cancelled and the binding is visible.
            operation.watch(boundFrame.cloud.subscribe(key, change -> owner.submit(() -> {
                operation.check();
                JSONObject saved = boundFrame.cloud.preferences().optJSONObject("store.browse");
                int pending = boundFrame.cloud.pendingCount();
                operation.check();
                return new CloudBrowse(
                        operation,
                        saved == null ? null : decode(saved, false, 0),
                        saved == null ? "" : saved.toString(),
                        pending);
            }, (activity, loaded) -> activity.applyCloudBrowse(loaded)), () ->
                    !operation.cancelled && boundFrame.binding.visible())::close);
            return Boolean.TRUE;
        }, (activity, ignored) -> {
        })) {
            retry();
        }
    }

    /**
     * Applies a remote browse state only when it is safe. It is skipped if the frame or revision
     * moved, the user edited locally, nothing is saved, the value equals the last applied one, or
     * local writes are still pending, so a remote value never overrides unsent or newer local
     * edits.
     */
    private void applyCloudBrowse(CloudBrowse loaded) {
        if (!current(loaded.operation.frame)
                || loaded.operation.cancelled
                || loaded.operation.revision != inputRevision
                || inputDirty
                || baseAppId > 0
                || loaded.browse == null
                || loaded.serialized.equals(lastSavedCloud)
                || loaded.pending != 0) {
            return;
        }
        // After adopting the remote state the country is pinned back to the frame's region. The
        // key is marked as saved and search(false) runs, so the applied state is not echoed back
        // to the cloud.
        apply(loaded.browse);
        query.country = frame.country;
        lastSavedCloud = loaded.serialized;
        lastBrowseKey = activeQueryKey();
        changingText = true;
        search.setText(query.q);
        changingText = false;
        search(false);
    }

    /**
     * Button factory that applies the current palette. The third argument selects the highlighted
     * style.
     */
    private Button button(String text, Runnable action, boolean active) {
        return ExperienceViews.button(this, text, action, active, palette);
    }

    /**
     * Rebuilds the filter bar from live state on every call: the region button, section buttons,
     * the collections toggle with its quick links, the active-filter summary and the reset button.
     * Each handler captures the frame current at build time.
     */
    private void bindBrowse() {
        Frame boundFrame = frame;
        if (!current(boundFrame)) {
            return;
        }
        // The section and quick-link containers are hidden, while their buttons are still rebuilt
        // below.
        findViewById(R.id.storeQuickLinks).setVisibility(View.GONE);
        findViewById(R.id.storeSections).setVisibility(View.GONE);
        LinearLayout shortcuts = findViewById(R.id.storeQuickFilters);
        shortcuts.removeAllViews();
        shortcuts.addView(button(getString(R.string.store_region_button, query.country), () -> {
            if (current(boundFrame)) {
                chooseStoreRegion();
            }
        }, false));
        LinearLayout sections = findViewById(R.id.storeSections);
        sections.removeAllViews();
        // Choosing a section leaves any DLC scope (baseAppId 0), marks input dirty and runs a
        // saving search. The button for the current section is highlighted.
        String[] sectionValues = {"all", "sale", "personal", "wishlist"};
        int[] sectionNames = {
                R.string.browse_all,
                R.string.browse_sale,
                R.string.browse_personal,
                R.string.browse_wishlist};
        for (int index = 0; index < sectionValues.length; index++) {
            String value = sectionValues[index];
            Button item = button(getString(sectionNames[index]), () -> {
                if (!current(boundFrame)) {
                    return;
                }
                inputDirty = true;
                inputRevision++;
                baseAppId = 0;
                section = value;
                search();
            }, value.equals(section));
            item.setTextSize(11f);
            item.setMinWidth(0);
            item.setPadding(dp(3), dp(4), dp(3), dp(4));
            sections.addView(item, new LinearLayout.LayoutParams(dp(108), dp(48)));
        }
        LinearLayout quick = findViewById(R.id.storeQuickLinks);
        quick.removeAllViews();
        int[] labels = {
                R.string.browse_free,
                R.string.browse_free_dlc,
                R.string.browse_weekends,
                R.string.browse_calendar,
                R.string.browse_my_prices};
        // The quick links map label to activity by index. Index 2 opens the free-offers screen
        // with the "temporary" extra, unlike index 0.
        Class<?>[] targets = {
                FreeOffersActivity.class,
                FreeDlcActivity.class,
                FreeOffersActivity.class,
                ReleaseCalendarActivity.class,
                PricesActivity.class};
        // The toggle flips the flag, persists it locally and rebuilds the bar.
        quick.addView(button(getString(
                        quickLinksExpanded
                                ? R.string.store_collections_hide
                                : R.string.store_collections_show),
                () -> {
                    if (!current(boundFrame)) {
                        return;
                    }
                    quickLinksExpanded = !quickLinksExpanded;
                    persistLocal(frame, null, null, quickLinksExpanded);
                    bindBrowse();
                }, false), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The links are laid out in up to three rows of two while expanded: index = row * 2 +
        // column, so index 4 is row 2, column 0, and index 5 exceeds the five targets and ends the
        // row.
        for (int row = 0; quickLinksExpanded && row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            quick.addView(line);
            for (int column = 0; column < 2; column++) {
                int index = row * 2 + column;
                if (index >= targets.length) {
                    break;
                }
                Button item = button(getString(labels[index]), () -> {
                    if (!current(boundFrame)) {
                        return;
                    }
                    Intent intent = new Intent(this, targets[index]);
                    if (index == 2) {
                        intent.putExtra("temporary", true);
                    }
                    startActivity(intent);
                }, false);
                item.setTextSize(12f);
                item.setMinWidth(0);
                line.addView(item, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
        // The summary lists only non-default values, joined by " · ". The section label falls to
        // "personal" for any value that is not all, sale or wishlist.
        TextView active = findViewById(R.id.storeActiveFilters);
        ArrayList<String> values = new ArrayList<>();
        if (!"all".equals(section)) {
            values.add(getString("sale".equals(section)
                    ? R.string.browse_sale
                    : "wishlist".equals(section)
                    ? R.string.browse_wishlist
                    : R.string.browse_personal));
        }
        if (!query.q.isBlank()) {
            values.add(getString(R.string.store_search) + ": " + query.q);
        }
        if (baseAppId > 0) {
            // The stored baseName wins over the intent extra. If both are blank, the chip reads
            // "AppID " plus the number.
            String parentName = getIntent().getStringExtra("base_app_name");
            if (baseName != null && !baseName.isBlank()) {
                parentName = baseName;
            }
            values.add(getString(R.string.dlc_scope_game,
                    parentName == null || parentName.isBlank() ? "AppID " + baseAppId : parentName));
        }
        if (!"all".equals(query.type)) {
            values.add(productTypeLabel(query.type));
        }
        if (!"all".equals(query.priceMode)) {
            values.add(getString(R.string.store_filter_price) + ": " + getString(
                    "free".equals(query.priceMode) ? R.string.store_price_free
                            : "paid".equals(query.priceMode) ? R.string.store_price_paid
                            : R.string.store_price_unpriced));
        }
        if (query.maxPrice != null) {
            values.add(getString(R.string.store_filter_max_price) + ": " + major(query.maxPrice));
        }
        if (query.minPrice != null) {
            values.add(getString(R.string.store_filter_min_price) + ": " + major(query.minPrice));
        }
        if (query.minDiscount != null) {
            values.add("−" + query.minDiscount + "%");
        }
        if (query.onSale) {
            values.add(getString(R.string.store_filter_on_sale));
        }
        if (query.nearLow) {
            values.add(getString(R.string.store_filter_near_low));
        }
        if (hideOwned) {
            values.add(getString(R.string.store_filter_hide_owned));
        }
        if (myDlc) {
            values.add(getString(R.string.browse_my_dlc));
        }
        if (!"all".equals(query.release)) {
            values.add(getString("coming".equals(query.release)
                    ? R.string.store_release_coming
                    : R.string.store_release_released));
        }
        if (!query.releaseMonth.isBlank()) {
            values.add(getString(R.string.store_filter_release) + ": " + query.releaseMonth);
        }
        // Text filters are shown only when non-blank, each as its label followed by the value.
        int[] fieldNames = {
                R.string.store_filter_genre,
                R.string.store_filter_category,
                R.string.store_filter_developer,
                R.string.store_filter_publisher,
                R.string.store_filter_platform};
        String[] fieldValues = {
                query.genre,
                query.category,
                query.developer,
                query.publisher,
                query.platform};
        for (int index = 0; index < fieldValues.length; index++) {
            if (!fieldValues[index].isBlank()) {
                values.add(getString(fieldNames[index]) + ": " + fieldValues[index]);
            }
        }
        active.setText(String.join(" · ", values));
        active.setVisibility(values.isEmpty() ? View.GONE : View.VISIBLE);
        // Reset hides only when no filter chip is shown and sort is "relevance". Clicking it
        // clears filters and text and runs a saving search.
        Button reset = findViewById(R.id.storeReset);
        reset.setVisibility(values.isEmpty() && "relevance".equals(query.sort)
                ? View.GONE : View.VISIBLE);
        reset.setOnClickListener(view -> {
            if (!current(boundFrame)) {
                return;
            }
            resetFilters();
            search.setText("");
            search();
        });
    }

    /**
     * Shows the region picker. RU, KZ and US always come first in that order, followed by every
     * other known region and the current country in alphabetical order. Example: regions {DE, US}
     * with current PL list RU, KZ, US, DE, PL.
     */
    private void chooseStoreRegion() {
        Frame boundFrame = frame;
        if (!current(boundFrame)) {
            return;
        }
        // The region map is copied under its lock, so the picker works from a stable set.
        java.util.TreeSet<String> discovered = new java.util.TreeSet<>();
        synchronized (regionCurrencies) {
            discovered.addAll(regionCurrencies.keySet());
        }
        discovered.add(query.country);
        discovered.addAll(List.of("RU", "KZ", "US"));
        ArrayList<String> ordered = new ArrayList<>(List.of("RU", "KZ", "US"));
        discovered.removeAll(ordered);
        ordered.addAll(discovered);
        String[] labels = new String[ordered.size()];
        for (int index = 0; index < labels.length; index++) {
            String country = ordered.get(index);
            String currency;
            synchronized (regionCurrencies) {
                currency = regionCurrencies.getOrDefault(country, "");
            }
            // Each label shows the country name in the UI locale, then the code, then the currency
            // when known.
            labels[index] = new java.util.Locale("", country).getDisplayCountry(
                    getResources().getConfiguration().getLocales().get(0)
            ) + " · " + country + (currency.isBlank() ? "" : " · " + currency);
        }
        // The current country is preselected. Picking one persists it and dismisses the dialog,
        // but only while the frame is current.
        new AlertDialog.Builder(this)
                .setTitle(R.string.prices_region_title)
                .setSingleChoiceItems(labels, ordered.indexOf(query.country),
                        (dialog, which) -> {
                            String country = ordered.get(which);
                            if (!current(boundFrame)) {
                                return;
                            }
                            selectRegion(boundFrame, country);
                            dialog.dismiss();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Saves the base id, the owner of the last frame (empty if none) and the browse JSON. The text
     * field is read into the query first so unsent typing survives recreation.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putInt("baseAppId", baseAppId);
        query.q = search.getText().toString().trim();
        try {
            state.putString("browseOwner", lastFrame == null
                    ? ""
                    : lastFrame.binding.owner);
            state.putString("browseState", browseState().toString());
        } catch (org.json.JSONException ignored) {
        }
        super.onSaveInstanceState(state);
    }

    /**
     * Serializes the live browse state with the same keys as encode. Null numbers become
     * JSONObject.NULL so decode and applyBrowse can tell "unset" from a value.
     */
    private JSONObject browseState() throws org.json.JSONException {
        return new JSONObject()
                .put("facets", query.facets)
                .put("facetMode", query.facetMode)
                .put("q", query.q)
                .put("type", query.type)
                .put("priceMode", query.priceMode)
                .put("sort", query.sort)
                .put("platform", query.platform)
                .put("release", query.release)
                .put("releaseMonth", query.releaseMonth)
                .put("genre", query.genre)
                .put("category", query.category)
                .put("developer", query.developer)
                .put("publisher", query.publisher)
                .put("onSale", query.onSale)
                .put("nearLow", query.nearLow)
                .put("hideOwned", hideOwned)
                .put("myDlc", myDlc)
                .put("section", section)
                .put("minPrice", query.minPrice == null
                        ? JSONObject.NULL : query.minPrice)
                .put("maxPrice", query.maxPrice == null
                        ? JSONObject.NULL : query.maxPrice)
                .put("minDiscount", query.minDiscount == null
                        ? JSONObject.NULL : query.minDiscount);
    }

    /**
     * Persists browse state after a saving search. DLC-scoped views are never saved. Signed-out
     * owners, and min above max price, are kept locally only. Signed-in state goes to the cloud
     * queue only when its key differs from the last one sent.
     */
    private void saveBrowse() {
        Frame boundFrame = frame;
        if (baseAppId > 0 || !current(boundFrame)) {
            return;
        }
        try {
            JSONObject browse = browseState();
            String key = activeQueryKey();
            // Price bounds are valid when either is unset or min ≤ max. Example: min 500 and max
            // 200 makes prices false, so the state is only written locally.
            boolean prices = query.minPrice == null
                    || query.maxPrice == null
                    || query.minPrice <= query.maxPrice;
            if (boundFrame.binding.owner.isBlank() || !prices) {
                persistLocal(boundFrame, browse, null, null);
                return;
            }
            if (!key.equals(lastBrowseKey)) {
                WeakReference<StoreActivity> owner = new WeakReference<>(this);
                // The cloud patch carries the whole browse object under "store.browse".
                boolean queued = boundFrame.cloud.enqueue(new JSONObject()
                                .put("op", "preferences")
                                .put("app", "nexus")
                                .put("patch", new JSONObject()
                                        .put("store.browse", browse)),
                        result -> {
                            // An empty result string means success. The state is then mirrored to
                            // local prefs under the shared effects lock, and only after the login
                            // still checks out; a mirror failure is swallowed.
                            if (result.isEmpty()) {
                                try {
                                    synchronized (SessionBoundary.EFFECTS) {
                                        boundFrame.binding.checkLogin();
                                        boundFrame.prefs.edit()
                                                .putString("browse", browse.toString())
                                                .putBoolean("hide_owned",
                                                        browse.optBoolean("hideOwned"))
                                                .apply();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            // Outcomes are posted to the main thread. A non-empty result shows
                            // retry if the frame is still current.
                            MAIN.post(() -> {
                                StoreActivity self = owner.get();
                                if (self != null
                                        && self.current(boundFrame)
                                        && !result.isEmpty()) {
                                    self.retry();
                                }
                            });
                        });
                // The key is recorded only when the queue accepted the write, so a refused write
                // is tried again on the next search.
                if (queued) {
                    lastBrowseKey = key;
                } else {
                    retry();
                }
            }
        } catch (Exception ignored) {
            retry();
        }
    }

    /**
     * Queues a local preference write of one or more kinds (browse, region, quick links),
     * identified by a fresh ticket. A write of a kind is skipped if a newer ticket for that kind
     * has been accepted meanwhile.
     */
    private void persistLocal(Frame boundFrame, JSONObject browse, String country,
                              Boolean quickLinks) {
        if (!current(boundFrame)) {
            return;
        }
        // Only the newest request of each kind is written; older tickets are skipped.
        long browseTicket = COMMANDS.incrementAndGet();
        // The deadline comes from the same public-facts budget. A write that waits past it fails
        // with store_local_deadline.
        long deadline = ScreenNetworkRequest.publicFactsDeadline();
        String key = "store-local:" + browseTicket;
        // The latch holds the worker until the ticket markers below are set. Without it the worker
        // could compare against LOCAL_* before this ticket was recorded and skip its own write.
        CountDownLatch ready = new CountDownLatch(1);
        // The picked country is saved with its own currency from the loaded regions, or with none
        // when the regions did not load.
        String currency;
        synchronized (regionCurrencies) {
            currency = regionCurrencies.getOrDefault(country, "");
        }
        // The observer reacts only to finished writes on a current frame. A failure shows retry. A
        // successful region write that is still the newest rebuilds the frame so the new country
        // takes effect.
        localWrites.observe(key, (activity, state) -> {
            if (!activity.current(boundFrame) || state.busy) {
                return;
            }
            if (state.failed) {
                activity.retry();
            } else if (country != null
                    && LOCAL_REGION.get() == browseTicket
                    && Boolean.TRUE.equals(state.value)) {
                activity.retire();
                activity.prepare();
            }
        });
        boolean accepted = false;
        try {
            // The worker returns true only when it wrote the region, which is the value the
            // observer checks.
            accepted = localWrites.start(key, () -> {
                ready.await();
                if (System.nanoTime() >= deadline) {
                    throw new IOException("store_local_deadline");
                }
                // Writes happen under the shared effects lock and after a login check, so they
                // cannot land in prefs after the owner changed.
                synchronized (SessionBoundary.EFFECTS) {
                    boundFrame.binding.checkLogin();
                    if (browse != null && LOCAL_BROWSE.get() == browseTicket) {
                        boundFrame.prefs.edit()
                                .putString("browse", browse.toString())
                                .putBoolean("hide_owned", browse.optBoolean("hideOwned"))
                                .apply();
                    }
                    if (quickLinks != null
                            && LOCAL_QUICK.get() == browseTicket) {
                        boundFrame.prefs.edit()
                                .putBoolean("quick_links_expanded", quickLinks)
                                .apply();
                    }
                    if (country != null && LOCAL_REGION.get() == browseTicket) {
                        boundFrame.binding.app.getSharedPreferences(
                                        "steam-region-v1", MODE_PRIVATE)
                                .edit()
                                .putString("country", country)
                                .putString("currency", currency)
                                .apply();
                        return true;
                    }
                }
                return false;
            });
            // Markers are claimed only for accepted jobs and only for the kinds this call carries.
            // countDown in finally releases the worker even if start throws.
            if (accepted) {
                if (browse != null) {
                    LOCAL_BROWSE.set(browseTicket);
                }
                if (country != null) {
                    LOCAL_REGION.set(browseTicket);
                }
                if (quickLinks != null) {
                    LOCAL_QUICK.set(browseTicket);
                }
            }
        } finally {
            ready.countDown();
        }
        if (!accepted) {
            retry();
        }
    }

    /**
     * Changes the store region. Signed-out owners persist it locally. Signed-in owners send a
     * "country" patch to the cloud and mirror it locally on success, then rebuild the frame on the
     * main thread.
     */
    private void selectRegion(Frame boundFrame, String nextCountry) {
        if (!current(boundFrame)) {
            return;
        }
        if (boundFrame.binding.owner.isBlank()) {
            persistLocal(boundFrame, null, nextCountry, null);
            return;
        }
        // The picked country is saved with its own currency from the loaded regions, or with none
        // when the regions did not load.
        String currency;
        synchronized (regionCurrencies) {
            currency = regionCurrencies.getOrDefault(nextCountry, "");
        }
        WeakReference<StoreActivity> owner = new WeakReference<>(this);
        try {
            if (!boundFrame.cloud.enqueue(new JSONObject()
                            .put("op", "preferences")
                            .put("app", "nexus")
                            .put("patch", new JSONObject().put("country", nextCountry)),
                    result -> {
                        // The local mirror writes the new country together with its currency. Any
                        // failure, including a login change, turns the result into "owner_changed"
                        // so the main thread shows retry.
                        try {
                            if (result.isEmpty()) {
                                synchronized (SessionBoundary.EFFECTS) {
                                    boundFrame.binding.checkLogin();
                                    boundFrame.binding.app.getSharedPreferences(
                                                    "steam-region-v1", MODE_PRIVATE)
                                            .edit()
                                            .putString("country", nextCountry)
                                            .putString(
                                                    "currency",
                                                    currency)
                                            .apply();
                                }
                            }
                        } catch (Exception ignored) {
                            result = "owner_changed";
                        }
                        String finalResult = result;
                        MAIN.post(() -> {
                            StoreActivity self = owner.get();
                            if (self == null || !self.current(boundFrame)) {
                                return;
                            }
                            // Non-empty means the cloud write or the mirror failed. Success
                            // retires and prepares, since country is fixed per frame.
                            if (!finalResult.isEmpty()) {
                                self.retry();
                                return;
                            }
                            self.retire();
                            self.prepare();
                        });
                    })) {
                retry();
            }
        } catch (Exception ignored) {
            retry();
        }
    }

    /**
     * Captures the live browse state as an independent Browse, copying the query so later edits do
     * not leak into background work.
     */
    private Browse snapshotBrowse() {
        return new Browse(
                copyQuery(query),
                hideOwned,
                myDlc,
                section,
                baseAppId);
    }

    /**
     * Field-by-field copy of a query. Lists and the facets array are assigned as references, not
     * duplicated, so the copy and the source share them and the facets identity hash in
     * activeQueryKey stays equal.
     */
    private static NexusStoreClient.Query copyQuery(NexusStoreClient.Query source) {
        NexusStoreClient.Query copy = new NexusStoreClient.Query();
        copy.country = source.country;
        copy.language = source.language;
        copy.freeDlcBaseAppIds = source.freeDlcBaseAppIds;
        copy.appIds = source.appIds;
        copy.excludeAppIds = source.excludeAppIds;
        copy.dlcBaseAppIds = source.dlcBaseAppIds;
        copy.personalAppIds = source.personalAppIds;
        copy.facets = source.facets;
        copy.facetMode = source.facetMode;
        copy.facetField = source.facetField;
        copy.facetQuery = source.facetQuery;
        copy.q = source.q;
        copy.type = source.type;
        copy.priceMode = source.priceMode;
        copy.minPrice = source.minPrice;
        copy.maxPrice = source.maxPrice;
        copy.minDiscount = source.minDiscount;
        copy.onSale = source.onSale;
        copy.nearLow = source.nearLow;
        copy.genre = source.genre;
        copy.category = source.category;
        copy.platform = source.platform;
        copy.developer = source.developer;
        copy.publisher = source.publisher;
        copy.release = source.release;
        copy.releaseMonth = source.releaseMonth;
        copy.sort = source.sort;
        copy.limit = source.limit;
        copy.offset = source.offset;
        return copy;
    }

    /**
     * Static twin of browseState that reads from a Browse. Its string form is compared with cloud
     * JSON through lastSavedCloud.
     */
    private static JSONObject encode(Browse browse) throws Exception {
        NexusStoreClient.Query query = browse.query;
        return new JSONObject()
                .put("facets", query.facets)
                .put("facetMode", query.facetMode)
                .put("q", query.q)
                .put("type", query.type)
                .put("priceMode", query.priceMode)
                .put("sort", query.sort)
                .put("platform", query.platform)
                .put("release", query.release)
                .put("releaseMonth", query.releaseMonth)
                .put("genre", query.genre)
                .put("category", query.category)
                .put("developer", query.developer)
                .put("publisher", query.publisher)
                .put("onSale", query.onSale)
                .put("nearLow", query.nearLow)
                .put("hideOwned", browse.hide)
                .put("myDlc", browse.dlc)
                .put("section", browse.section)
                .put("minPrice", query.minPrice == null
                        ? JSONObject.NULL : query.minPrice)
                .put("maxPrice", query.maxPrice == null
                        ? JSONObject.NULL : query.maxPrice)
                .put("minDiscount", query.minDiscount == null
                        ? JSONObject.NULL : query.minDiscount);
    }

    /**
     * Parses stored browse JSON into a Browse, with defaults for missing keys. Malformed numbers
     * throw to the caller. The base id comes from the argument, never from the JSON.
     */
    private static Browse decode(
            JSONObject saved,
            boolean hideOwned,
            int defaultBaseAppId) throws Exception {
        NexusStoreClient.Query query = new NexusStoreClient.Query();
        // Facets are re-parsed into a new array, so the Browse does not share the JSON object's
        // array.
        query.facets = saved.optJSONArray("facets") == null
                ? new org.json.JSONArray()
                : new org.json.JSONArray(saved.optJSONArray("facets").toString());
        query.facetMode = saved.optString("facetMode", "all");
        query.q = saved.optString("q", "");
        query.type = saved.optString("type", "all");
        query.priceMode = saved.optString("priceMode", "all");
        query.sort = saved.optString("sort", "relevance");
        query.platform = saved.optString("platform", "");
        query.release = saved.optString("release", "all");
        query.releaseMonth = saved.optString("releaseMonth", "");
        query.genre = saved.optString("genre", "");
        query.category = saved.optString("category", "");
        query.developer = saved.optString("developer", "");
        query.publisher = saved.optString("publisher", "");
        query.onSale = saved.optBoolean("onSale", false);
        query.nearLow = saved.optBoolean("nearLow", false);
        // getInt runs only for keys that are present and not null. An explicit null leaves the
        // bound unset.
        if (!saved.isNull("minPrice")) {
            query.minPrice = saved.getInt("minPrice");
        }
        if (!saved.isNull("maxPrice")) {
            query.maxPrice = saved.getInt("maxPrice");
        }
        if (!saved.isNull("minDiscount")) {
            query.minDiscount = saved.getInt("minDiscount");
        }
        // Unknown sections fall back to "all". For example "sale" is kept while "deals" becomes
        // "all".
        String restoredSection = saved.optString("section", "all");
        if (!List.of("all", "sale", "personal", "wishlist")
                .contains(restoredSection)) {
            restoredSection = "all";
        }
        return new Browse(
                query,
                saved.optBoolean("hideOwned", hideOwned),
                saved.optBoolean("myDlc", false),
                restoredSection,
                defaultBaseAppId);
    }

    /**
     * Installs a Browse as live state. The query is copied, so editing live state never changes
     * the Browse.
     */
    private void apply(Browse browse) {
        query = copyQuery(browse.query);
        hideOwned = browse.hide;
        myDlc = browse.dlc;
        section = browse.section;
        baseAppId = browse.base;
    }

    /**
     * Applies category JSON onto live state. Everything is reset first, so missing keys mean
     * default values and the DLC scope is always left. A parse failure partway keeps the fields
     * set so far.
     */
    private void applyBrowse(JSONObject saved) {
        resetFilters();
        if (saved == null) {
            return;
        }
        try {
            query.facets = saved.optJSONArray("facets") == null
                    ? new JSONArray()
                    : new JSONArray(saved.optJSONArray("facets").toString());
            query.facetMode = saved.optString("facetMode", "all");
            query.q = saved.optString("q", "");
            query.type = saved.optString("type", "all");
            query.priceMode = saved.optString("priceMode", "all");
            query.sort = saved.optString("sort", "relevance");
            query.platform = saved.optString("platform", "");
            query.release = saved.optString("release", "all");
            query.releaseMonth = saved.optString("releaseMonth", "");
            query.genre = saved.optString("genre", "");
            query.category = saved.optString("category", "");
            query.developer = saved.optString("developer", "");
            query.publisher = saved.optString("publisher", "");
            query.onSale = saved.optBoolean("onSale", false);
            query.nearLow = saved.optBoolean("nearLow", false);
            hideOwned = saved.optBoolean("hideOwned", hideOwned);
            myDlc = saved.optBoolean("myDlc", false);
            section = saved.optString("section", "all");
            if (!List.of("all", "sale", "personal", "wishlist").contains(section)) {
                section = "all";
            }
            if (!saved.isNull("minPrice")) {
                query.minPrice = saved.getInt("minPrice");
            }
            if (!saved.isNull("maxPrice")) {
                query.maxPrice = saved.getInt("maxPrice");
            }
            if (!saved.isNull("minDiscount")) {
                query.minDiscount = saved.getInt("minDiscount");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds one card. A tap opens the product screen with its app id while the frame is current.
     * Grid or list style follows the last rendered mode.
     */
    private View createProduct(UnifiedGameEntity entity) {
        Frame boundFrame = frame;
        View view = UnifiedGameCard.create(this, entity,
                UnifiedGameCard.Mode.STORE, media,
                ignored -> {
                    if (current(boundFrame)) {
                        startActivity(new Intent(this, StoreProductActivity.class)
                                .putExtra("app_id", entity.appId));
                    }
                },
                "grid".equals(storeViewMode()), palette);
        new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).bottomMargin = dp(8);
        return view;
    }

    /**
     * Builds the price line: a missing price or any status other than "free" or "priced" reads as
     * unpriced. A priced item shows current and historical low (or "—"), plus the discount when it
     * is above 0.
     */
    private String priceText(NexusStoreClient.Price price) {
        if (price == null) {
            return getString(R.string.store_product_unpriced);
        }
        if (price.status.equals("free")) {
            return getString(R.string.store_product_free);
        }
        if (!price.status.equals("priced")) {
            return getString(R.string.store_product_unpriced);
        }
        String text = getString(
                R.string.store_product_price,
                formatPrice(price.current, price.currency),
                price.historicalLow == null ? "—"
                        : formatPrice(price.historicalLow, price.currency));
        if (price.discount > 0) {
            text += " · " + getString(
                    R.string.store_product_discount, price.discount);
        }
        return text;
    }

    /**
     * Shows the advanced filter dialog built from live state. Nothing changes until OK passes
     * validation. Reset clears every filter and the text and searches at once.
     */
    private void showFilters() {
        Frame boundFrame = frame;
        if (!current(boundFrame)) {
            return;
        }
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(12), dp(18), dp(12));

        Button type = choiceField(R.string.store_filter_type, query.type,
                new String[]{"all", "game", "dlc", "software"},
                new int[]{R.string.store_type_all, R.string.store_type_game,
                        R.string.store_type_dlc, R.string.store_type_software});
        Button price = choiceField(R.string.store_filter_price, query.priceMode,
                new String[]{"all", "free", "paid", "unpriced"},
                new int[]{R.string.store_price_all, R.string.store_price_free,
                        R.string.store_price_paid, R.string.store_price_unpriced});
        Button platform = choiceField(R.string.store_filter_platform, query.platform,
                new String[]{"", "windows", "mac", "linux"},
                new int[]{R.string.store_platform_all, R.string.store_platform_windows,
                        R.string.store_platform_mac, R.string.store_platform_linux});
        Button release = choiceField(R.string.store_filter_release, query.release,
                new String[]{"all", "released", "coming"},
                new int[]{R.string.store_release_all, R.string.store_release_released,
                        R.string.store_release_coming});
        for (Button control : List.of(type, price, platform, release)) {
            content.addView(control);
        }

        EditText min = field(getString(R.string.store_filter_min_price),
                major(query.minPrice), true);
        EditText max = field(getString(R.string.store_filter_max_price),
                major(query.maxPrice), true);
        EditText discount = field(getString(R.string.store_filter_min_discount),
                query.minDiscount == null ? "" : String.valueOf(query.minDiscount), true);
        EditText genre = field(getString(R.string.store_filter_genre), query.genre, false);
        EditText category = field(getString(R.string.store_filter_category),
                query.category, false);
        EditText developer = field(getString(R.string.store_filter_developer),
                query.developer, false);
        EditText publisher = field(getString(R.string.store_filter_publisher),
                query.publisher, false);
        for (EditText control : List.of(min, max, discount, genre, category,
                developer, publisher)) {
            content.addView(control);
        }
        Button facetMode = choiceField(
                R.string.catalog_multiple_conditions,
                query.facetMode,
                new String[]{"all", "any"},
                new int[]{R.string.collection_match_all, R.string.collection_match_any});
        content.addView(facetMode);
        CheckBox sale = new CheckBox(this);
        sale.setText(R.string.store_filter_on_sale);
        sale.setChecked(query.onSale);
        sale.setPadding(dp(4), dp(6), dp(4), dp(8));
        content.addView(sale);
        CheckBox nearLow = new CheckBox(this);
        nearLow.setText(R.string.store_filter_near_low);
        nearLow.setChecked(query.nearLow);
        nearLow.setPadding(dp(4), dp(6), dp(4), dp(8));
        content.addView(nearLow);
        CheckBox hide = new CheckBox(this);
        hide.setText(R.string.store_filter_hide_owned);
        hide.setChecked(hideOwned);
        hide.setPadding(dp(4), dp(6), dp(4), dp(8));
        content.addView(hide);
        CheckBox owned = new CheckBox(this);
        owned.setText(R.string.browse_my_dlc);
        owned.setChecked(myDlc);
        content.addView(owned);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // OK is created without a handler. Its real listener is attached in onShowListener,
        // because a builder handler would dismiss the dialog even after a validation failure.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.store_filter_title)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.store_filter_reset, (alert, which) -> {
                    if (!current(boundFrame)) {
                        return;
                    }
                    resetFilters();
                    search.setText("");
                    search();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(alert -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (!current(boundFrame)) {
                    return;
                }
                inputDirty = true;
                inputRevision++;
                // Rejects non-empty but unparsable min or max, min above max, and a non-numeric
                // discount. The error is shown on the min field and the dialog stays open.
                // Discount is clamped, so "150" becomes 100.
                Integer minimum = minor(min.getText().toString());
                Integer maximum = minor(max.getText().toString());
                Integer percent = integerOrNull(discount.getText().toString(), 0, 100);
                if (!min.getText().toString().trim().isEmpty() && minimum == null
                        || !max.getText().toString().trim().isEmpty() && maximum == null
                        || minimum != null && maximum != null && minimum > maximum
                        || !discount.getText().toString().trim().isEmpty() && percent == null) {
                    min.setError(getString(R.string.store_filter_title));
                    return;
                }
                // The choice buttons carry their selected value in the tag, set by applyChoice.
                query.type = String.valueOf(type.getTag());
                query.priceMode = String.valueOf(price.getTag());
                query.platform = String.valueOf(platform.getTag());
                query.release = String.valueOf(release.getTag());
                query.minPrice = minor(min.getText().toString());
                query.maxPrice = minor(max.getText().toString());
                query.minDiscount =
                        integerOrNull(discount.getText().toString(), 0, 100);
                query.onSale = sale.isChecked();
                query.nearLow = nearLow.isChecked();
                hideOwned = hide.isChecked();
                myDlc = owned.isChecked();
                query.genre = genre.getText().toString().trim();
                query.category = category.getText().toString().trim();
                query.developer = developer.getText().toString().trim();
                query.publisher = publisher.getText().toString().trim();
                query.facetMode = String.valueOf(facetMode.getTag());
                search();
                dialog.dismiss();
            });
            NexusDesignSystem.polishButton(this, dialog.getButton(DialogInterface.BUTTON_POSITIVE), palette, true);
            NexusDesignSystem.polishButton(this, dialog.getButton(DialogInterface.BUTTON_NEUTRAL), palette, false);
            NexusDesignSystem.polishButton(this, dialog.getButton(DialogInterface.BUTTON_NEGATIVE), palette, false);
        });
        dialog.show();
    }

    /**
     * Builds a button that picks one of values through a single-choice dialog and stores the pick
     * in its tag. An unknown current value shows the first option.
     */
    private Button choiceField(int label, String value, String[] values, int[] labels) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        params.bottomMargin = dp(6);
        button.setLayoutParams(params);
        int selected = 0;
        for (int index = 0; index < values.length; index++) {
            if (values[index].equals(value)) {
                selected = index;
                break;
            }
        }
        applyChoice(button, label, values[selected], labels[selected]);
        button.setOnClickListener(view -> {
            // The dialog preselects the current tag. If no value matches, index 0 is checked.
            String current = String.valueOf(button.getTag());
            int checked = 0;
            for (int index = 0; index < values.length; index++) {
                if (values[index].equals(current)) {
                    checked = index;
                }
            }
            String[] rows = new String[labels.length];
            for (int index = 0; index < rows.length; index++) {
                rows[index] = getString(labels[index]);
            }
            new AlertDialog.Builder(this)
                    .setTitle(label)
                    .setSingleChoiceItems(rows, checked, (dialog, which) -> {
                        applyChoice(button, label, values[which], labels[which]);
                        dialog.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
        NexusDesignSystem.polishButton(this, button, palette, false);
        return button;
    }

    /**
     * The tag stores the raw value. The text shows the field label and the display label.
     */
    private void applyChoice(Button button, int label, String value, int display) {
        button.setTag(value);
        button.setText(getString(label) + ": " + getString(display));
    }

    /**
     * Restores every filter to its default and leaves the DLC scope. The search field text is not
     * touched, so callers clear it themselves.
     */
    private void resetFilters() {
        baseAppId = 0;
        section = "all";
        query.q = "";
        query.sort = "relevance";
        query.releaseMonth = "";
        query.facets = new JSONArray();
        query.facetMode = "all";
        query.type = "all";
        query.priceMode = "all";
        query.platform = "";
        query.release = "all";
        query.minPrice = null;
        query.maxPrice = null;
        query.minDiscount = null;
        query.onSale = false;
        query.nearLow = false;
        hideOwned = false;
        myDlc = false;
        query.genre = "";
        query.category = "";
        query.developer = "";
        query.publisher = "";
    }

    /**
     * Single-line input for the filter dialog. Money fields accept decimal numbers, and the others
     * accept plain text.
     */
    private EditText field(String hint, String value, boolean money) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value == null ? "" : value);
        field.setSingleLine(true);
        field.setInputType(money ? InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        params.bottomMargin = dp(6);
        field.setLayoutParams(params);
        NexusDesignSystem.styleInput(this, field, palette);
        return field;
    }

    /**
     * Shows the sort options with the current sort preselected. A pick marks input dirty, updates
     * the label and runs a saving search.
     */
    private void showSort() {
        Frame boundFrame = frame;
        if (!current(boundFrame)) {
            return;
        }
        int[] labels = {
                R.string.store_sort_relevance, R.string.store_sort_name,
                R.string.store_sort_price_up, R.string.store_sort_price_down,
                R.string.store_sort_discount, R.string.store_sort_low,
                R.string.store_sort_release, R.string.store_sort_changed,
                R.string.store_sort_newest};
        String[] values = {"relevance", "name", "price_asc", "price_desc",
                "discount", "historical_low", "release_date",
                "price_changed", "newest_discovered"};
        String[] rows = new String[labels.length];
        int selected = 0;
        for (int index = 0; index < rows.length; index++) {
            rows[index] = getString(labels[index]);
            if (values[index].equals(query.sort)) {
                selected = index;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.store_sort_relevance)
                .setSingleChoiceItems(rows, selected, (dialog, which) -> {
                    if (!current(boundFrame)) {
                        return;
                    }
                    inputDirty = true;
                    inputRevision++;
                    query.sort = values[which];
                    dialog.dismiss();
                    bindSort();
                    search();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Any unrecognized sort value is labelled as relevance.
     */
    private void bindSort() {
        String label = switch (query.sort) {
            case "name" -> getString(R.string.store_sort_name);
            case "price_asc" -> getString(R.string.store_sort_price_up);
            case "price_desc" -> getString(R.string.store_sort_price_down);
            case "discount" -> getString(R.string.store_sort_discount);
            case "historical_low" -> getString(R.string.store_sort_low);
            case "release_date" -> getString(R.string.store_sort_release);
            case "price_changed" -> getString(R.string.store_sort_changed);
            case "newest_discovered" -> getString(R.string.store_sort_newest);
            default -> getString(R.string.store_sort_relevance);
        };
        sort.setText(getString(R.string.store_sort, label));
    }

    /**
     * Trims and lower-cases the type before matching. Null or blank reads as unknown, and unlisted
     * types read as "other".
     */
    private String productTypeLabel(String type) {
        return switch (type == null ? "" : type.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "game" -> getString(R.string.store_type_game_single);
            case "dlc" -> getString(R.string.store_type_dlc);
            case "demo" -> getString(R.string.store_type_demo);
            case "software" -> getString(R.string.store_type_software);
            case "" -> getString(R.string.store_detail_unknown);
            default -> getString(R.string.store_type_other);
        };
    }

    /**
     * Maps platform names to labels, dropping unknown ones and duplicates, and joins them with
     * "/". For example ["Windows", "windows", "mac"] gives the Windows and Mac labels once each.
     * An empty result reads "—".
     */
    private String platformText(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "—";
        }
        ArrayList<String> labels = new ArrayList<>();
        for (String platform : values) {
            var key = platform == null
                    ? "" : platform.trim().toLowerCase(java.util.Locale.ROOT);
            String label = switch (key) {
                case "windows" -> getString(R.string.store_platform_windows);
                case "mac" -> getString(R.string.store_platform_mac);
                case "linux" -> getString(R.string.store_platform_linux);
                default -> "";
            };
            if (!label.isBlank() && !labels.contains(label)) {
                labels.add(label);
            }
        }
        return labels.isEmpty() ? "—" : String.join("/", labels);
    }

    /**
     * The owner of the current frame, or empty without a frame. It is the first part of the query
     * key.
     */
    private String currentSteamId() {
        return frame == null ? "" : frame.binding.owner;
    }

    /**
     * Parses a user price. A comma is treated as the decimal separator, so "19,99" is passed on as
     * "19.99". Blank or unparsable input returns null.
     */
    private Integer minor(String value) {
        String text = value == null ? "" : value.trim().replace(',', '.');
        if (text.isBlank()) {
            return null;
        }
        try {
            return PriceSnapshot.parseAmount(text);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Formats a stored amount as value / 100 with two decimals in the root locale: 1999 becomes
     * "19.99", and null becomes an empty string.
     */
    private String major(Integer value) {
        return value == null ? "" : String.format(java.util.Locale.ROOT,
                "%.2f", value / 100.0);
    }

    /**
     * Formats a price amount in the given currency using the default locale.
     */
    private String formatPrice(int cents, String currency) {
        return PriceSnapshot.formatAmount(
                cents,
                currency,
                java.util.Locale.getDefault());
    }

    /**
     * Parses a whole number and clamps it to the range. With 0..100, "150" returns 100 and "-5"
     * returns 0, while "abc" and blank return null.
     */
    private static Integer integerOrNull(String value, int minimum, int maximum) {
        try {
            String text = value == null ? "" : value.trim();
            if (text.isBlank()) {
                return null;
            }
            return Math.max(minimum, Math.min(maximum, Integer.parseInt(text)));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Trims and lower-cases the value, and returns the fallback when the result is blank.
     */
    private static String normalize(String value, String fallback) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return clean.isBlank() ? fallback : clean;
    }

    /**
     * Appends a padded text row to the list, used for the empty-results message.
     */
    private void addText(String value) {
        TextView row = new TextView(this);
        row.setText(value);
        row.setPadding(0, dp(12), 0, dp(12));
        list.addView(row);
    }

    /**
     * Converts dp to pixels with the display density, rounding to nearest: 8 dp at density 2.75
     * gives 22.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * active is cleared before retiring, so callbacks arriving during teardown are ignored.
     * privateWork is stopped and local writes are detached from this screen.
     */
    @Override protected void onStop() {
        active = false;
        retire();
        if (privateWork != null) {
            privateWork.stop();
        }
        if (localWrites != null) {
            localWrites.detach();
        }
        super.onStop();
    }

    /**
     * Final teardown: it retires, then closes every worker, the catalogue window and the media
     * client. After destroyed is set, current() is false for good.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        active = false;
        retire();
        if (privateWork != null) {
            privateWork.close();
        }
        if (localWrites != null) {
            localWrites.close();
        }
        if (window != null) {
            window.close();
        }
        if (searchWork != null) {
            searchWork.close();
        }
        if (regionsWork != null) {
            regionsWork.close();
        }
        if (cloudWork != null) {
            cloudWork.close();
        }
        if (renderWork != null) {
            renderWork.close();
        }
        if (media != null) {
            media.releaseAll();
        }
        super.onDestroy();
    }

    /**
     * Immutable browse snapshot: query, hide-owned, my-DLC, section and base app id. equals
     * compares all five fields, the query and section through Objects.equals.
     */
    private static final class Browse extends RecordTag {
        private final NexusStoreClient.Query query;
        private final boolean hide;
        private final boolean dlc;
        private final String section;
        private final int base;
        private Browse(
                NexusStoreClient.Query query,
                boolean hide,
                boolean dlc,
                String section,
                int base) {
            this.query = query;
            this.hide = hide;
            this.dlc = dlc;
            this.section = section;
            this.base = base;
        }

        public int base() {
            return base;
        }

        public boolean dlc() {
            return dlc;
        }

        @Override
        public final boolean equals(Object o) {
            return $record$equals(o);
        }

        @Override
        public final int hashCode() {
            return UpdateManifest$0.m(hide, dlc, base, query, section);
        }

        public boolean hide() {
            return hide;
        }

        public NexusStoreClient.Query query() {
            return query;
        }

        public String section() {
            return section;
        }

        @Override
        public final String toString() {
            return UpdateManifest$0.m($record$getFieldsAsObjects(), Browse.class, "query;hide;dlc;section;base");
        }

        private boolean $record$equals(Object o) {
            if (o instanceof Browse other) return hide == other.hide && dlc == other.dlc && base == other.base && Objects.equals(query, other.query) && Objects.equals(section, other.section);
            else return false;
        }

        private Object[] $record$getFieldsAsObjects() {
            return new Object[]{query, hide, dlc, section, base};
        }

    }

    /**
     * Search request snapshot: browse state, its query key (stored as renderedQueryKey on success)
     * and whether the page is appended.
     */
    private static final class SearchInput extends RecordTag {
        private final Browse browse;
        private final String key;
        private final boolean append;
        private SearchInput(Browse browse, String key, boolean append) {
            this.browse = browse;
            this.key = key;
            this.append = append;
        }

        public boolean append() {
            return append;
        }

        public Browse browse() {
            return browse;
        }

        @Override
        public final boolean equals(Object o) {
            return $record$equals(o);
        }

        @Override
        public final int hashCode() {
            return UpdateManifest$0.m(append, browse, key);
        }

        public String key() {
            return key;
        }

        @Override
        public final String toString() {
            return UpdateManifest$0.m($record$getFieldsAsObjects(), SearchInput.class, "browse;key;append");
        }

        private boolean $record$equals(Object o) {
            if (o instanceof SearchInput other) return append == other.append && Objects.equals(browse, other.browse) && Objects.equals(key, other.key);
            else return false;
        }

        private Object[] $record$getFieldsAsObjects() {
            return new Object[]{browse, key, append};
        }

    }

    /**
     * Finished render handed to the main thread: entities to bind, total count, scroll to restore,
     * whether more pages exist, and view mode.
     */
    private static final class StoreRender extends RecordTag {
        private final Operation operation;
        private final int total;
        private final int scroll;
        private final boolean more;
        private final String mode;
        private final List<UnifiedGameEntity> entities;
        private StoreRender(
                Operation operation,
                int total,
                int scroll,
                boolean more,
                String mode,
                List<UnifiedGameEntity> entities) {
            this.operation = operation;
            this.total = total;
            this.scroll = scroll;
            this.more = more;
            this.mode = mode;
            this.entities = entities;
        }

        public List<UnifiedGameEntity> entities() {
            return entities;
        }

        @Override
        public final boolean equals(Object o) {
            return $record$equals(o);
        }

        @Override
        public final int hashCode() {
            return UpdateManifest$0.m(more, total, scroll, operation, mode, entities);
        }

        public String mode() {
            return mode;
        }

        public boolean more() {
            return more;
        }

        public Operation operation() {
            return operation;
        }

        public int scroll() {
            return scroll;
        }

        @Override
        public final String toString() {
            return UpdateManifest$0.m($record$getFieldsAsObjects(), StoreRender.class, "operation;total;scroll;more;mode;entities");
        }

        public int total() {
            return total;
        }

        private boolean $record$equals(Object o) {
            if (o instanceof StoreRender other) return more == other.more && total == other.total && scroll == other.scroll && Objects.equals(operation, other.operation) && Objects.equals(mode, other.mode) && Objects.equals(entities, other.entities);
            else return false;
        }

        private Object[] $record$getFieldsAsObjects() {
            return new Object[]{operation, total, scroll, more, mode, entities};
        }

    }

    /**
     * Mutable search outcome. The worker fills result, offline or error. The final fields carry
     * what applyStoreResult needs even when the search failed.
     */
    private static final class StoreResult {
        final Operation operation;
        final String key;
        final String country;
        final String language;
        final boolean append;
        final int offset;
        NexusStoreClient.SearchResult result;
        boolean offline;
        Exception error;
        StoreResult(
                Operation operation,
                String key,
                String country,
                String language,
                boolean append,
                int offset) {
            this.operation = operation;
            this.key = key;
            this.country = country;
            this.language = language;
            this.append = append;
            this.offset = offset;
        }
    }

    /**
     * Lifetime of one background job. It ties the job to its Frame, ticket and input revision,
     * owns the network scope, and throws whenever it is cancelled, past its deadline, logged out
     * or facing a changed region or language.
     */
    private static final class Operation {
        final Frame frame;
        final int ticket;
        final int revision;
        private ScreenNetworkRequest scope;
        volatile boolean cancelled;
        /**
         * Each operation takes its own deadline when created, so its time budget starts at submit.
         */
        final long deadline = ScreenNetworkRequest.publicFactsDeadline();

        Operation(Frame frame, int ticket, int revision) {
            this.frame = frame;
            this.ticket = ticket;
            this.revision = revision;
        }

        /**
         * Cheap check, safe to run per item: it fails on cancel, thread interrupt or deadline.
         */
        void lifetime() throws Exception {
            if (cancelled
                    || Thread.currentThread().isInterrupted()
                    || System.nanoTime() >= deadline) {
                throw new IOException("store_cancelled_or_deadline");
            }
        }

        /**
         * Full check: lifetime, the binding's check, lifetime again, and the region and language
         * still matching the frame. For example, switching the app language mid-search fails with
         * store_context_changed.
         */
        void check() throws Exception {
            lifetime();
            frame.binding.check();
            lifetime();
            if (!frame.country.equals(SteamRegionPreferences.resolvedCountry(frame.binding.app))
                    || !frame.language.equals(LanguagePreferences.language(frame.binding.app))) {
                throw new IOException("store_context_changed");
            }
        }

        /**
         * Opens the network scope for this job. The assignment and the cancelled test share
         * cancel()'s lock, so a cancel racing with open still closes the new scope.
         */
        void open() throws Exception {
            check();
            ScreenNetworkRequest opened = ScreenNetworkRequest.forPublicFacts(
                    frame.binding.app,
                    frame.binding.expected,
                    deadline);
            synchronized (this) {
                scope = opened;
                if (cancelled) {
                    opened.close();
                }
            }
            check();
        }

        /**
         * Registers a cancellation hook on the open scope. Calling it before open fails with
         * store_scope_missing.
         */
        void watch(Runnable cancellation) throws Exception {
            ScreenNetworkRequest active = scope;
            if (active == null) {
                throw new IOException("store_scope_missing");
            }
            active.watch(cancellation);
            check();
        }

        /**
         * Marks the job cancelled and closes the scope if one is open. It runs on the main thread
         * while workers may be inside open.
         */
        synchronized void cancel() {
            cancelled = true;
            ScreenNetworkRequest active = scope;
            if (active != null) {
                active.close();
            }
        }

        /**
         * Releases the scope normally at the end of a job, successful or not.
         */
        void finish() {
            ScreenNetworkRequest active = scope;
            if (active != null) {
                active.finish();
            }
        }
    }

    /**
     * Main-thread snapshot handed to the background prepare: current browse, saved Bundle owner
     * and JSON, init and restore flags, input revision, previous frame and base name.
     */
    private static final class Initial extends RecordTag {
        private final Browse browse;
        private final String owner;
        private final String saved;
        private final boolean initialized;
        private final boolean instanceState;
        private final int inputRevision;
        private final Frame previous;
        private final String baseName;
        private Initial(
                Browse browse,
                String owner,
                String saved,
                boolean initialized,
                boolean instanceState,
                int inputRevision,
                Frame previous,
                String baseName) {
            this.browse = browse;
            this.owner = owner;
            this.saved = saved;
            this.initialized = initialized;
            this.instanceState = instanceState;
            this.inputRevision = inputRevision;
            this.previous = previous;
            this.baseName = baseName;
        }

        public String baseName() {
            return baseName;
        }

        public Browse browse() {
            return browse;
        }

        @Override
        public final boolean equals(Object o) {
            return $record$equals(o);
        }

        @Override
        public final int hashCode() {
            return UpdateManifest$0.m(initialized, instanceState, inputRevision, browse, owner, saved, previous, baseName);
        }

        public boolean initialized() {
            return initialized;
        }

        public int inputRevision() {
            return inputRevision;
        }

        public boolean instanceState() {
            return instanceState;
        }

        public String owner() {
            return owner;
        }

        public Frame previous() {
            return previous;
        }

        public String saved() {
            return saved;
        }

        @Override
        public final String toString() {
            return UpdateManifest$0.m($record$getFieldsAsObjects(), Initial.class, "browse;owner;saved;initialized;instanceState;inputRevision;previous;baseName");
        }

        private boolean $record$equals(Object o) {
            if (o instanceof Initial other) return initialized == other.initialized && instanceState == other.instanceState && inputRevision == other.inputRevision && Objects.equals(browse, other.browse) && Objects.equals(owner, other.owner) && Objects.equals(saved, other.saved) && Objects.equals(previous, other.previous) && Objects.equals(baseName, other.baseName);
            else return false;
        }

        private Object[] $record$getFieldsAsObjects() {
            return new Object[]{browse, owner, saved, initialized, instanceState, inputRevision, previous, baseName};
        }

    }

    /**
     * Everything one binding needs, resolved off the main thread: the cloud store and per-owner
     * prefs, region, currency, language, palette and view mode. The final binding.check makes
     * construction fail if the login changed while these were read.
     */
    private static final class Frame {
        final NexusPrivateUiWork.Binding binding;
        final Browse browse;
        final String serialized;
        final boolean quick;
        final boolean sameLogin;
        final boolean restored;
        final String baseName;
        final AccountCloudStore cloud;
        final SharedPreferences prefs;
        final String country;
        final String currency;
        final String language;
        final ThemePalette palette;
        final String mode;
        Frame(
                NexusPrivateUiWork.Binding binding,
                Browse browse,
                String serialized,
                boolean quick,
                boolean sameLogin,
                boolean restored,
                String baseName) throws Exception {
            this.binding = binding;
            this.browse = browse;
            this.serialized = serialized;
            this.quick = quick;
            this.sameLogin = sameLogin;
            this.restored = restored;
            this.baseName = baseName;
            Context app = binding.app;
            cloud = new AccountCloudStore(app, binding.expected);
            prefs = app.getSharedPreferences(
                    "store-ui-v2-"
                            + (binding.owner.isEmpty() ? "signed-out" : binding.owner),
                    MODE_PRIVATE);
            country = SteamRegionPreferences.resolvedCountry(app);
            currency = SteamRegionPreferences.currency(app);
            language = LanguagePreferences.language(app);
            palette = ThemePreferences.palette(app);
            // The view mode comes from local prefs for a signed-out owner and from the cloud for a
            // signed-in one, the same rule render uses.
            mode = binding.owner.isBlank()
                    ? prefs.getString("view", "grid")
                    : cloud.preference("store.view", "grid");
            binding.check();
        }
    }

    /**
     * Result of a cloud browse read: the decoded browse (null when none is saved), its JSON
     * string, and the count of still-pending local writes, all tied to the operation that read
     * them.
     */
    private static final class CloudBrowse extends RecordTag {
        private final Operation operation;
        private final Browse browse;
        private final String serialized;
        private final int pending;
        private CloudBrowse(Operation operation, Browse browse, String serialized, int pending) {
            this.operation = operation;
            this.browse = browse;
            this.serialized = serialized;
            this.pending = pending;
        }

        public Browse browse() {
            return browse;
        }

        @Override
        public final boolean equals(Object o) {
            return $record$equals(o);
        }

        @Override
        public final int hashCode() {
            return UpdateManifest$0.m(pending, operation, browse, serialized);
        }

        public Operation operation() {
            return operation;
        }

        public int pending() {
            return pending;
        }

        public String serialized() {
            return serialized;
        }

        @Override
        public final String toString() {
            return UpdateManifest$0.m($record$getFieldsAsObjects(), CloudBrowse.class, "operation;browse;serialized;pending");
        }

        private boolean $record$equals(Object o) {
            if (o instanceof CloudBrowse other) return pending == other.pending && Objects.equals(operation, other.operation) && Objects.equals(browse, other.browse) && Objects.equals(serialized, other.serialized);
            else return false;
        }

        private Object[] $record$getFieldsAsObjects() {
            return new Object[]{operation, browse, serialized, pending};
        }

    }
}
