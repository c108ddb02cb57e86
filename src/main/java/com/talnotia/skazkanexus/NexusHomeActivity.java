/*
 * Drives the home screen. Off the main thread it builds a HomeFrame snapshot of the account, the
 * farm queue, the library, price watches and any auth attempt, then binds that snapshot to the
 * views. On that snapshot it runs the credential login, guard code, cancel and logout flows.
 * requestHomeFrame is the single reload path: homeReading allows only one load at a time, and
 * logoutBusy blocks reloads until bindLogout has run. Each background result is checked before it
 * touches the UI, against authGeneration, the frame binding's visibility and the auth input epoch,
 * and a stale result is dropped or triggers a fresh load. While an attempt is active and the
 * screen is resumed, authRefresh reloads the frame once a second, which also refreshes the
 * countdown.
 */
package com.talnotia.skazkanexus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.AuthGuardType;
import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.AuthAppVisibility;
import com.talnotia.skazka.auth.steam.android.PendingAuthStore;
import com.talnotia.skazka.auth.steam.android.SteamMobileLauncher;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.account.FarmAccountPreferences;
import com.talnotia.skazkanexus.badges.BadgeStore;
import com.talnotia.skazkanexus.core.SessionAuthPolicy;
import com.talnotia.skazkanexus.dlc.FreeDlcController;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.farm.FarmQueueStore;
import com.talnotia.skazkanexus.farm.FarmStatusStore;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.net.AuthRequest;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.net.ServiceAccountHandoff;
import com.talnotia.skazkanexus.prices.PriceRegionPicker;
import com.talnotia.skazkanexus.prices.PriceWatchScheduler;
import com.talnotia.skazkanexus.prices.PriceWatchStore;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.profile.ProfileRefresh;
import com.talnotia.skazkanexus.profile.ProfileStore;
import com.talnotia.skazkanexus.service.AuthApprovalService;
import com.talnotia.skazkanexus.service.SessionStateStore;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAuthClients;
import com.talnotia.skazkanexus.steam.auth.AuthAttemptStatusStore;
import com.talnotia.skazkanexus.steam.auth.AuthReturnNotifier;
import com.talnotia.skazkanexus.steam.auth.NexusAuthUiOperations;
import com.talnotia.skazkanexus.steam.webapi.SteamBadges;
import com.talnotia.skazkanexus.steam.webapi.SteamProfile;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.ExperienceViews;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class NexusHomeActivity extends BaseActivity {
    private EditText accountName;
    private EditText password;
    private EditText guardCode;
    private Button startLogin;
    private Button openConfirmation;
    private Button submitGuard;
    private Button forgetSession;
    private Button cancelLogin;
    private LinearLayout authPanel;
    private TextView authProgress;
    /**
     * Separate executors for the credential request and the guard submission, so
     * cancelAuthInputRequests can cancel each one independently.
     */
    private CatalogWork<NexusHomeActivity> credentialWork;
    private CatalogWork<NexusHomeActivity> guardWork;
    private NexusAuthUiOperations.Credential credentialIntent;
    private AuthRequest credentialRequest;
    /**
     * The same array that the background credential request reads; it is kept here so
     * cancelAuthInputRequests can zero it if the screen gives up before requestCredentials reaches
     * its finally block.
     */
    private char[] credentialSecret;
    private AuthReturnNotifier authReturnNotifier;
    /**
     * Epoch milliseconds at which the tracked pending session expires, or 0 when none is tracked;
     * resumePendingAuthIfNeeded compares it with the saved attempt's deadline to tell whether the
     * saved attempt is a different one.
     */
    private long pendingDeadline;
    private boolean resumed;
    private boolean guardSubmitting;
    private boolean logoutBusy;
    private PendingAuthStore pendingAuth;
    private SessionStateStore sessionState;
    private AuthAttemptStatusStore authStatus;
    private NexusMediaClient media;
    private SteamSessionStore session;
    private FarmQueueStore queue;
    private FarmCatalogStore catalog;
    private FarmStatusStore status;
    private SteamSessionStore.Snapshot displayedSession;
    /**
     * Boundary epoch under which displayedSession was captured; forgetSteamSession refuses to log
     * out unless SessionBoundary still reports this epoch as current.
     */
    private long displayedSessionEpoch;
    /**
     * Incremented when an attempt starts, is reset, succeeds into the pending phase, or when the
     * activity is destroyed; callbacks capture it, and a mismatch marks them as belonging to an
     * older attempt.
     */
    private int authGeneration;
    /**
     * Set to now plus 60 s while the credential request runs, and 0 otherwise; a non-zero value
     * means the attempt is still in its credential phase rather than waiting for approval.
     */
    private long credentialDeadline;
    private NexusPrivateUiWork<NexusHomeActivity> homeWork;
    private CatalogWork<NexusHomeActivity> profileWork;
    private AppMutationWork<NexusHomeActivity> logoutWork;
    private HomeFrame homeFrame;
    private HomeProfileFetch profileFetch;
    private volatile AuthSession pendingSession;
    private BadgeStore badgeStore;
    /**
     * Owner that last received an automatic profile refresh; together with profileAutoAttempted it
     * stops repeated frame binds from refetching the same owner's profile.
     */
    private String profileAutoOwner = "";
    private boolean profileAutoAttempted;
    /**
     * True while a frame load is queued in homeWork; requestHomeFrame returns early while it is
     * set, so loads never overlap and every completion path must clear it.
     */
    private boolean homeReading;
    private volatile boolean authActive;
    private volatile boolean destroyed;
    private volatile boolean profileRefreshInFlight;
    private volatile AuthGuardType pendingGuardType = AuthGuardType.UNKNOWN;
    private AuthRequest guardRequest;
    private final Handler authUi = new Handler(Looper.getMainLooper());
    /**
     * One-second poll during an active attempt: each tick reloads the frame, and bindHomeFrame
     * then reaches resumePendingAuthIfNeeded, which handles timeouts and updates the countdown. It
     * re-posts itself only while authActive, so it stops on its own once the attempt ends.
     */
    private final Runnable authRefresh = new Runnable() {
        @Override
        public void run() {
            if (resumed && !destroyed) {
                requestHomeFrame();
                if (authActive) authUi.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Reacts only to the "state" key. Changes are ignored after destroy, during a logout, or once
     * the session boundary epoch is no longer current, so a logout in progress is not overtaken by
     * a reload.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sessionStateListener = (preferences, key) -> {
        if (!"state".equals(key) || destroyed || logoutBusy
                || !SessionBoundary.current(SessionBoundary.epoch())) return;
        requestHomeFrame();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) getActionBar().hide();
        setContentView(R.layout.activity_nexus_home);
        GridLayout grid = findViewById(R.id.homeModulesGrid);
        Configuration config = getResources().getConfiguration();
        // Column choice, for example: a phone in portrait with smallestScreenWidthDp 411 gets 2
        // columns, the same phone in landscape gets 3, and any screen with at least 600 dp gets 4.
        boolean tablet = config.smallestScreenWidthDp >= 600;
        boolean landscape = config.screenWidthDp > config.screenHeightDp;
        int columns = tablet ? 4 : landscape ? 3 : 2;
        grid.setColumnCount(columns);
        // Must follow setColumnCount, because normalizeModuleGrid places each child by row and
        // column computed from the same count.
        normalizeModuleGrid(grid, columns);
        GridLayout metrics = findViewById(R.id.homeMetricsGrid);
        // The metrics grid is optional in the layout and uses 4 columns whenever the module grid
        // uses more than 2.
        if (metrics != null) metrics.setColumnCount(tablet || landscape ? 4 : 2);
        credentialWork = new CatalogWork<>(this);
        guardWork = new CatalogWork<>(this);
        authPanel = findViewById(R.id.homeAuthPanel);
        accountName = findViewById(R.id.homeSteamAccountName);
        password = findViewById(R.id.homeSteamPassword);
        guardCode = findViewById(R.id.homeSteamGuardCode);
        startLogin = findViewById(R.id.homeStartSteamLogin);
        openConfirmation = findViewById(R.id.homeOpenSteamConfirmation);
        submitGuard = findViewById(R.id.homeSubmitSteamGuardCode);
        forgetSession = findViewById(R.id.homeForgetSteamSession);
        cancelLogin = findViewById(R.id.homeCancelSteamLogin);
        authProgress = findViewById(R.id.homeAuthProgress);
        startLogin.setOnClickListener(v -> startCredentialLogin());
        openConfirmation.setOnClickListener(v -> openPendingConfirmation());
        submitGuard.setOnClickListener(v -> submitPendingGuardCode());
        forgetSession.setOnClickListener(v -> forgetSteamSession());
        cancelLogin.setOnClickListener(v -> cancelPendingLogin());
        // The keyboard's Done action on the password field starts the login like the button does;
        // returning true consumes the action, and other actions are left to the default handling.
        password.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            startCredentialLogin();
            return true;
        });
        guardCode.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEND) return false;
            submitPendingGuardCode();
            return true;
        });
        findViewById(R.id.homeHeroPrimary).setOnClickListener(v -> startActivity(new Intent(this, LibraryActivity.class)));
        findViewById(R.id.homeAvatarFrame).setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        findViewById(R.id.homeOpenProfile).setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        findViewById(R.id.homeOpenCards).setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        findViewById(R.id.homeOpenLibrary).setOnClickListener(v -> startActivity(new Intent(this, LibraryActivity.class)));
        findViewById(R.id.homeOpenAchievements).setOnClickListener(v -> startActivity(new Intent(this, AchievementsActivity.class)));
        findViewById(R.id.homeOpenBadges).setOnClickListener(v -> startActivity(new Intent(this, BadgesActivity.class)));
        findViewById(R.id.homeOpenInventory).setOnClickListener(v -> startActivity(new Intent(this, InventoryActivity.class)));
        findViewById(R.id.homeOpenTrades).setOnClickListener(v -> startActivity(new Intent(this, TradesActivity.class)));
        findViewById(R.id.homeOpenStore).setOnClickListener(v -> startActivity(new Intent(this, StoreActivity.class)));
        findViewById(R.id.homeOpenPrices).setOnClickListener(v -> startActivity(new Intent(this, PricesActivity.class)));
        View regionMetric = findViewById(R.id.homeMetricPrice);
        regionMetric.setClickable(true);
        regionMetric.setFocusable(true);
        regionMetric.setOnClickListener(v -> showPriceRegionPicker());
        findViewById(R.id.homeOpenKeys).setOnClickListener(v -> startActivity(new Intent(this, KeysActivity.class)));
        findViewById(R.id.homeOpenStats).setOnClickListener(v -> startActivity(new Intent(this, StatsActivity.class)));
        // Both executors must exist before the visibility callback is registered and the first
        // frame is requested.
        ensureHomeWork();
        homeWork.resume(NexusHomeActivity::homeVisibilityChanged);
        // Disabled until the first home frame has been bound.
        startLogin.setEnabled(false);
        forgetSession.setEnabled(false);
        // The first load binds the stored session, which sets the enabled state of both buttons
        // disabled above.
        requestHomeFrame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        AuthAppVisibility.setResumed(true);
        // Each return to the screen allows one more automatic profile refresh, unless a fetch is
        // still flagged as in flight.
        if (!profileRefreshInFlight) profileAutoAttempted = false;
        ensureHomeWork();
        homeWork.resume(NexusHomeActivity::homeVisibilityChanged);
        // onPause removes this listener. sessionState stays null until the first frame is bound,
        // and in that case bindHomeFrame attaches the listener itself.
        if (sessionState != null) sessionState.addListener(sessionStateListener);
        // If the last frame's binding is no longer visible, the frame and account views are
        // cleared before reloading, so outdated account data is not left on screen.
        if (!homeReady()) {
            homeFrame = null;
            displayedSession = null;
            renderLogoutAccount(null);
        }
        requestHomeFrame();
        // Restarts the one-second poll that onPause stopped; it is posted only when an attempt is
        // active.
        scheduleAuthRefresh();
    }

    @Override
    protected void onPause() {
        resumed = false;
        authUi.removeCallbacks(authRefresh);
        if (sessionState != null) sessionState.removeListener(sessionStateListener);
        if (homeWork != null) homeWork.stop();
        // Cleared after stopping homeWork so the next onResume can start a fresh load even if the
        // stopped load never reports back.
        homeReading = false;
        cancelProfileRefresh();
        AuthAppVisibility.setResumed(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Bumping the generation makes every in-flight auth callback fail isCurrentAuthAttempt, so
        // none of them touch the views after destroy.
        authGeneration++;
        cancelAuthInputRequests();
        if (credentialWork != null) credentialWork.close();
        if (guardWork != null) guardWork.close();
        if (logoutWork != null) logoutWork.close();
        if (homeWork != null) homeWork.close();
        if (profileWork != null) profileWork.close();
        cancelProfileRefresh();
        authUi.removeCallbacks(authRefresh);
        authActive = false;
        // Wipes any typed password or guard code still held by the fields.
        if (password != null) password.getText().clear();
        if (guardCode != null) guardCode.getText().clear();
        super.onDestroy();
    }

    private boolean homeReady() {
        // True only while a frame is bound and its binding still reports visible; most render and
        // auth methods return early or reload when it is false.
        return homeFrame != null && homeFrame.binding.visible();
    }

    private void ensureHomeWork() {
        if (homeWork == null) homeWork = new NexusPrivateUiWork<>(this);
        if (profileWork == null) profileWork = new CatalogWork<>(this);
    }

    private void requestHomeFrame() {
        if (destroyed || logoutBusy || homeReading) return;
        ensureHomeWork();
        homeReading = true;
        // Captured so bindHomeFrame can tell whether an auth attempt started or was reset while
        // the frame was loading.
        int generation = authGeneration;
        // The current media client and notifier are passed in so the new frame reuses them;
        // HomeFrame creates new instances only when these are still null on the first load.
        NexusMediaClient themeMedia = media;
        AuthReturnNotifier themeNotifier = authReturnNotifier;
        // The HomeFrame constructor runs inside homeWork and does all store reads there. The
        // success callback binds the result with the captured generation, and the failure callback
        // clears the displayed session and shows the unavailable message.
        if (!homeWork.submit(
                binding -> new HomeFrame(binding, themeMedia, themeNotifier),
                (activity, frame) -> activity.bindHomeFrame(frame, generation),
                (activity, failure) -> {
                    activity.homeReading = false;
                    activity.displayedSession = null;
                    activity.setAuthMessage(R.string.nexus_account_unavailable);
                })) {
            // On a false return, homeReading is reset here so a later request is not blocked
            // permanently.
            homeReading = false;
        }
    }

    /**
     * Visibility callback from homeWork. It drops the bound frame, the displayed session, any
     * profile fetch and media loads, then blanks the account views; a new load starts only when
     * the data became visible again.
     */
    private void homeVisibilityChanged(boolean visible) {
        homeReading = false;
        homeFrame = null;
        displayedSession = null;
        cancelProfileRefresh();
        if (media != null) media.releaseAll();
        renderLogoutAccount(null);
        if (visible && !destroyed) requestHomeFrame();
    }

    private void bindHomeFrame(HomeFrame frame, int generation) {
        homeReading = false;
        // A frame whose binding went invisible, or that arrives after destroy or during a logout,
        // is discarded; homeReading is already cleared, so a later request can retry.
        if (!frame.binding.visible() || destroyed || logoutBusy) return;
        homeFrame = frame;
        displayedSession = frame.binding.expected;
        displayedSessionEpoch = frame.binding.epoch;
        // The listener moves from the previous store instance to the frame's new one. It is
        // attached only while resumed; otherwise onResume attaches it.
        if (sessionState != null) sessionState.removeListener(sessionStateListener);
        sessionState = frame.stateStore;
        if (resumed) sessionState.addListener(sessionStateListener);
        pendingAuth = frame.pendingStore;
        authStatus = frame.statusStore;
        authReturnNotifier = frame.notifier;
        media = frame.media;
        refreshOverview();
        // Auth state is restored from the frame only if no attempt started or reset during the
        // load and the input epoch still matches. Otherwise the frame may describe outdated auth
        // state, so a fresh load is requested when resumed.
        if (generation == authGeneration && NexusAuthUiOperations.currentInput(frame.input)) {
            showStoredSession();
            resumePendingAuthIfNeeded();
        } else if (resumed) {
            requestHomeFrame();
        }
        // With a usable saved session, no active attempt and no interactive input, any outstanding
        // return notification from an earlier confirmation is cancelled.
        if (hasSavedSteamSession() && !authActive && !NexusAuthUiOperations.hasInteractiveInput()
                && NexusAuthUiOperations.currentInput(frame.input)) {
            authReturnNotifier.cancel();
        }
        maybeRefreshProfileIdentity();
    }

    private void cancelProfileRefresh() {
        // The field is nulled before cancelling, so the completion callback in
        // maybeRefreshProfileIdentity, which compares identities, ignores the cancelled fetch's
        // result.
        HomeProfileFetch fetch = profileFetch;
        profileFetch = null;
        if (fetch != null) fetch.cancel();
        if (profileWork != null) profileWork.cancel();
        profileRefreshInFlight = false;
    }

    private void refreshOverview() {
        if (!homeReady()) {
            requestHomeFrame();
            return;
        }
        HomeFrame frame = homeFrame;
        renderProfileIdentity();
        ((TextView) findViewById(R.id.homeCardsSummary)).setText(getString(
                R.string.nexus_cards_summary, frame.queued, frame.remaining, frame.drops));
        ((TextView) findViewById(R.id.homeActivitySummary)).setText(frame.lastActivity <= 0L
                ? R.string.nexus_activity_none : R.string.nexus_activity_available);
        ((TextView) findViewById(R.id.homeMetricGamesValue)).setText(Integer.toString(frame.games));
        ((TextView) findViewById(R.id.homeMetricCardsValue)).setText(Integer.toString(Math.max(0, frame.drops)));
        // With no chosen country the automatic label is combined with the resolved country; for
        // example, country "" and resolvedCountry "DE" gives the auto label + " · DE", while
        // country "US" with a blank currency gives just "US".
        String region = frame.country.isBlank()
                ? getString(R.string.home_metric_price_auto) + " \u00b7 " + frame.resolvedCountry
                : frame.country + (frame.currency.isBlank() ? "" : " \u00b7 " + frame.currency);
        ((TextView) findViewById(R.id.homeMetricPriceValue)).setText(region);
        int health;
        // Only these four session states have their own label; any other value, including
        // "auth_required", shows the generic health text.
        switch (frame.state) {
            case "stopped":
                health = R.string.home_health_stopped;
                break;
            case "connecting":
                health = R.string.home_health_connecting;
                break;
            case "connected":
                health = R.string.home_health_connected;
                break;
            case "reconnecting":
                health = R.string.home_health_reconnecting;
                break;
            default:
                health = R.string.home_health_other;
                break;
        }
        ((TextView) findViewById(R.id.homeMetricHealthValue)).setText(health);
        renderActions(frame.remaining);
    }

    private void renderActions(int remaining) {
        LinearLayout content = findViewById(R.id.responsive_content);
        // The task column is created once and tagged, then found again by that tag on later
        // renders. It is inserted at index min(2, childCount): with a single existing child, it
        // goes at index 1, the end.
        LinearLayout tasks = (LinearLayout) content.findViewWithTag("home-tasks");
        if (tasks == null) {
            tasks = ExperienceViews.column(this);
            tasks.setTag("home-tasks");
            content.addView(tasks, Math.min(2, content.getChildCount()));
        }
        // The column is rebuilt from scratch on every render, so buttons never accumulate.
        tasks.removeAllViews();
        // Tasks appear only for a usable saved session with a non-blank owner; otherwise the
        // column stays empty.
        if (!homeReady() || !hasSavedSteamSession() || homeFrame.binding.owner.isBlank()) return;
        HomeFrame frame = homeFrame;
        tasks.addView(ExperienceViews.button(this, getString(R.string.home_cards_action, remaining),
                () -> startActivity(new Intent(this, QueueActivity.class)), false));
        tasks.addView(ExperienceViews.button(this, getString(R.string.browse_free),
                () -> startActivity(new Intent(this, FreeOffersActivity.class)), false));
        // The DLC button reads as a count when cached selectable DLC exist, and as a plain check
        // action otherwise.
        tasks.addView(ExperienceViews.button(this, frame.dlcCount > 0
                        ? getString(R.string.home_dlc_action, frame.dlcCount)
                        : getString(R.string.home_dlc_check),
                () -> startActivity(new Intent(this, FreeDlcActivity.class)), false));
        // The price button appears only when at least one watched price reached its target.
        if (frame.reached > 0) {
            tasks.addView(ExperienceViews.button(this, getString(R.string.home_price_action, frame.reached),
                    () -> startActivity(new Intent(this, PricesActivity.class)), false));
        }
        // A zero or negative sync time means the library was never checked for this owner.
        // Otherwise the text is relative with minute resolution, for example "5 minutes ago".
        String checked = frame.libraryChecked <= 0L
                ? getString(R.string.collection_never_checked)
                : DateUtils.getRelativeTimeSpanString(frame.libraryChecked, System.currentTimeMillis(),
                        60000L).toString();
        tasks.addView(ExperienceViews.button(this, getString(R.string.home_sync_action, checked),
                () -> startActivity(new Intent(this, LibraryActivity.class)), false));
    }

    private void showPriceRegionPicker() {
        // The binding is captured before the picker opens, so the background work runs against the
        // session it was opened under. If that session has since become invisible, the scheduler
        // is not touched.
        NexusPrivateUiWork.Binding binding = homeReady() ? homeFrame.binding : null;
        PriceRegionPicker.show(this, (country, currency) -> {
            // Show the saved choice right away, then re-sync the price watch scheduler.
            requestHomeFrame();
            if (binding != null && binding.visible()) {
                // The picker reuses the logoutWork executor. Its key includes the epoch, country
                // and currency, so each distinct choice runs as its own job.
                if (logoutWork == null) logoutWork = new AppMutationWork<>(this);
                logoutWork.start(
                        "price-region:" + binding.epoch + ":" + country + ":" + currency,
                        () -> {
                            // Guarded by EFFECTS so it does not overlap a logout.
                            synchronized (SessionBoundary.EFFECTS) {
                                // checkLogin runs inside the lock, so the scheduler is synced only
                                // if the login is still valid at that moment.
                                binding.checkLogin();
                                PriceWatchScheduler.sync(binding.app);
                                PriceWatchScheduler.triggerNow(binding.app);
                                return true;
                            }
                        });
            }
        });
    }

    private void maybeRefreshProfileIdentity() {
        // A fetch runs only when none is in flight, a frame is bound, that frame reports the
        // profile as needed, and there is an owner.
        if (profileRefreshInFlight || !homeReady() || !homeFrame.profileNeeded) return;
        if (homeFrame.binding.owner.isBlank()) return;
        // At most one automatic attempt per owner until onResume clears the flag.
        if (profileAutoAttempted && profileAutoOwner.equals(homeFrame.binding.owner)) return;
        ensureHomeWork();
        HomeProfileFetch fetch = new HomeProfileFetch(homeFrame.binding);
        profileFetch = fetch;
        profileRefreshInFlight = true;
        profileAutoAttempted = true;
        profileAutoOwner = homeFrame.binding.owner;
        if (!profileWork.submit(fetch, (activity, result) -> {
            // Results of a fetch that was replaced or cancelled are ignored, because
            // cancelProfileRefresh nulls profileFetch first.
            if (activity.profileFetch != fetch) return;
            activity.profileFetch = null;
            activity.profileRefreshInFlight = false;
            // Only a successful sync on a still-visible binding reloads the frame.
            // profileAutoAttempted keeps that reload from starting another fetch for the same
            // owner.
            if (result != null && result.status == R.string.common_sync_success
                    && fetch.binding.visible()) activity.requestHomeFrame();
        })) {
            // If submit returns false, the flags are rolled back so a later bind can try again.
            profileFetch = null;
            profileRefreshInFlight = false;
            profileAutoAttempted = false;
        }
    }

    private void renderProfileIdentity() {
        if (!homeReady()) return;
        HomeFrame frame = homeFrame;
        AuthTokens tokens = frame.binding.expected.tokens;
        boolean signedIn = tokens != null && tokens.isUsable();
        String owner = signedIn ? frame.binding.owner : "";
        // Fallback chain for the display name: persona name, then the token's account name, then
        // the owner ID, then a generic string. For example, an empty account name, owner "123" and
        // no profile gives "123".
        String fallbackAccount = signedIn
                ? (tokens.accountName.isEmpty() ? owner : tokens.accountName)
                : "";
        String displayName = frame.profile != null && !frame.profile.personaName.isBlank()
                ? frame.profile.personaName : fallbackAccount;
        if (displayName.isBlank()) displayName = getString(R.string.nexus_profile_fallback);
        ((TextView) findViewById(R.id.homeProfileName)).setText(displayName);
        ((TextView) findViewById(R.id.homeAvatarFallback)).setText(signedIn
                ? avatarInitials(displayName)
                : "NX");
        ((TextView) findViewById(R.id.homeStatusChip))
                .setText(authActive
                        ? R.string.auth_pending_chip
                        : SessionAuthPolicy.canUseSavedSession(signedIn, frame.state)
                        ? R.string.nexus_status_chip_signed_in
                        : R.string.nexus_status_chip_signed_out);
        ((TextView) findViewById(R.id.homeProfileMeta)).setText(signedIn
                ? getString(R.string.profile_hero_meta, frame.level, frame.badges.playerXp)
                : getString(R.string.nexus_profile_level_xp_unknown));
        // While an attempt is active, the status line belongs to the auth flow, so its messages
        // are not overwritten here.
        if (!authActive) {
            TextView status = findViewById(R.id.homeAccountStatus);
            String statusText = signedIn
                    ? "auth_required".equals(frame.state)
                    ? getString(R.string.service_auth_required)
                    : getString(R.string.nexus_account_signed_in, fallbackAccount)
                    : getString(R.string.nexus_account_signed_out);
            status.setText(statusText);
        }
        ImageView avatar = findViewById(R.id.homeAvatar);
        // The avatar loads at 96x96 under a cache key made from the owner; without an avatar URL
        // the image is cleared and hidden, leaving the initials fallback.
        if (frame.profile != null && !frame.profile.avatarMedium.isBlank()) {
            media.loadPreview(avatar, frame.profile.avatarMedium, "profile:" + owner, 96, 96);
        } else {
            avatar.setImageDrawable(null);
            avatar.setVisibility(View.GONE);
        }
    }

    private String avatarInitials(String name) {
        // Examples: "Blue Fox" gives "BF", "alex" gives "AL", "x" gives "X", and a null or blank
        // name gives the "NX" placeholder.
        String clean = name == null ? "" : name.trim();
        if (clean.isBlank()) return "NX";
        String[] words = clean.split("\\s+");
        if (words.length >= 2 && !words[0].isBlank() && !words[1].isBlank()) {
            return (words[0].substring(0, 1) + words[1].substring(0, 1)).toUpperCase(Locale.ROOT);
        }
        return clean.substring(0, Math.min(2, clean.length())).toUpperCase(Locale.ROOT);
    }

    private void showStoredSession() {
        if (!homeReady()) {
            requestHomeFrame();
            return;
        }
        HomeFrame frame = homeFrame;
        AuthTokens tokens = frame.binding.expected.tokens;
        displayedSession = frame.binding.expected;
        displayedSessionEpoch = frame.binding.epoch;
        boolean signedIn = tokens != null && tokens.isUsable();
        // Forget is enabled only for usable tokens and only while no logout runs.
        forgetSession.setEnabled(signedIn && !logoutBusy);
        startLogin.setEnabled(!authActive && !logoutBusy);
        // During an active attempt, either in the credential phase or with a saved pending
        // attempt, the panel stays visible and the status text is left to the auth flow.
        if (authActive && (credentialDeadline > 0 || frame.pending != null)) {
            authPanel.setVisibility(View.VISIBLE);
            forgetSession.setVisibility(signedIn ? View.VISIBLE : View.GONE);
            return;
        }
        // Tokens that exist but cannot be used in the current session state keep the panel open
        // and explain whether a new sign-in is needed.
        if (!SessionAuthPolicy.canUseSavedSession(signedIn, frame.state)) {
            authPanel.setVisibility(View.VISIBLE);
            forgetSession.setVisibility(signedIn ? View.VISIBLE : View.GONE);
            if (!authActive) {
                setAuthMessage(signedIn
                        ? R.string.service_auth_required
                        : R.string.nexus_account_signed_out);
            }
            return;
        }
        // With a usable session, any leftover auth UI is torn down and the password wiped before
        // the panel is hidden.
        resetAuthControls();
        password.getText().clear();
        authPanel.setVisibility(View.GONE);
        forgetSession.setVisibility(View.VISIBLE);
        // Shows the account name, or the steamId when the account name is empty.
        String identity = tokens.accountName.isEmpty() ? tokens.steamId : tokens.accountName;
        TextView status = findViewById(R.id.homeAccountStatus);
        status.setText(getString(R.string.nexus_account_signed_in, identity));
    }

    private void scheduleAuthRefresh() {
        // Removing first ensures repeated calls never stack several one-second ticks.
        authUi.removeCallbacks(authRefresh);
        if (resumed && authActive && !destroyed) authUi.postDelayed(authRefresh, 1000L);
    }

    private void resumePendingAuthIfNeeded() {
        // In the credential phase only the 60 s timeout is checked. For example, with a start at t
        // the first tick at or after t + 60000 ms ends the attempt with the timeout message.
        if (credentialDeadline > 0) {
            if (System.currentTimeMillis() >= credentialDeadline) {
                finishAuthAttempt(R.string.auth_request_timeout);
            }
            return;
        }
        if (!homeReady()) return;
        HomeFrame frame = homeFrame;
        PendingAuthStore.SavedPendingAuth auth = frame.pending;
        // If a saved attempt differs from the one being tracked, by deadline or request ID,
        // nothing is done, so an older snapshot cannot replace the live attempt.
        if (authActive && pendingSession != null && pendingDeadline > 0
                && auth != null && (auth.deadlineMs != pendingDeadline
                || !auth.session.requestId.equals(pendingSession.requestId))) return;
        // No saved attempt: either a session is now usable, or the attempt reached a terminal
        // state that is reported once after resetting the controls.
        if (auth == null) {
            if (hasSavedSteamSession()) {
                showStoredSession();
                renderProfileIdentity();
            } else if (authActive || "expired".equals(frame.authState)
                    || "failed".equals(frame.authState) || "canceled".equals(frame.authState)) {
                String terminal = frame.authState;
                resetAuthControls();
                renderProfileIdentity();
                setAuthMessage("expired".equals(terminal)
                        ? R.string.auth_expired
                        : "canceled".equals(terminal)
                        ? R.string.auth_canceled
                        : R.string.auth_failed);
            }
            return;
        }
        // A saved attempt past its deadline is revoked and cleared instead of resumed.
        if (auth.deadlineMs <= System.currentTimeMillis()) {
            expirePending(auth);
            return;
        }
        // Seed is true the first time an attempt is seen or when its deadline changes.
        // Configuration, the approval service and identity rendering then run once per attempt,
        // while every tick only updates the countdown.
        boolean seed = pendingSession == null || pendingDeadline != auth.deadlineMs;
        pendingSession = auth.session;
        pendingDeadline = auth.deadlineMs;
        authActive = true;
        setAuthControlsActive(true);
        if (seed) {
            configureCredentialConfirmation(auth.session, false);
            startAuthApprovalService();
            renderProfileIdentity();
        }
        updateAuthProgress();
    }

    private void expirePending(PendingAuthStore.SavedPendingAuth auth) {
        // The job key combines the request ID and deadline, so repeated ticks for the same expired
        // attempt map to one clearing job.
        NexusAuthUiOperations.revoke(auth.session, auth.deadlineMs);
        Context app = getApplicationContext();
        if (logoutWork == null) logoutWork = new AppMutationWork<>(this);
        logoutWork.start(
                "auth-expire:" + auth.session.requestId + ":" + auth.deadlineMs,
                () -> NexusAuthUiOperations.clearAttempt(app, auth.session, auth.deadlineMs, "expired"));
        resetAuthControls();
        renderProfileIdentity();
        setAuthMessage(R.string.auth_expired);
    }

    private void startCredentialLogin() {
        // Login starts only when the boundary epoch is current, no attempt is active and a frame
        // is bound.
        if (!SessionBoundary.current(SessionBoundary.epoch()) || authActive
                || !homeReady()) return;
        String user = accountName.getText().toString().trim();
        // The password is copied into a char array and the field cleared right away, so the secret
        // does not remain in the widget.
        char[] secret = readSecret(password);
        password.getText().clear();
        // Missing input zeroes the copied array before returning.
        if (user.isEmpty() || secret.length == 0) {
            Arrays.fill(secret, '\0');
            setAuthMessage(R.string.auth_credentials_required);
            return;
        }
        // A new generation, so results from any earlier attempt are ignored.
        int generation = ++authGeneration;
        authActive = true;
        // The 60 s credential window that resumePendingAuthIfNeeded enforces on each tick.
        credentialDeadline = System.currentTimeMillis() + 60_000L;
        setAuthControlsActive(true);
        openConfirmation.setEnabled(false);
        hideGuardInput();
        hideAuthKeyboard();
        authProgress.setText(R.string.auth_requesting_credentials);
        renderProfileIdentity();
        setAuthMessage(R.string.auth_requesting_credentials);
        scheduleAuthRefresh();
        Context app = getApplicationContext();
        // The attempt gets the frame's binding and its raw saved pending entry, including an entry
        // that permits rejected.
        NexusAuthUiOperations.Credential attempt =
                NexusAuthUiOperations.begin(homeFrame.binding, homeFrame.cleanupPending);
        credentialIntent = attempt;
        credentialRequest = attempt.request;
        credentialSecret = secret;
        // Cancelling the request zeroes the same array the worker reads.
        attempt.request.onCancel(() -> Arrays.fill(secret, '\0'));
        if (!credentialWork.submit(
                () -> requestCredentials(app, attempt, user, secret),
                (activity, result) -> activity.applyCredentialResult(generation, result))) {
            // If the work cannot be submitted, the attempt is cancelled and treated as a failed
            // login.
            attempt.cancel();
            finishAuthAttempt(R.string.auth_failed);
        }
    }

    /**
     * A null session means the request failed or the session was not persisted; deadline is 0 on
     * failure.
     */
    private static final class CredentialResult {
        final NexusAuthUiOperations.Credential attempt;
        final AuthSession session;
        final long deadline;
        CredentialResult(NexusAuthUiOperations.Credential attempt, AuthSession session, long deadline) {
            this.attempt = attempt;
            this.session = session;
            this.deadline = deadline;
        }
    }

    private static CredentialResult requestCredentials(
            Context app, NexusAuthUiOperations.Credential attempt, String user, char[] secret) {
        // retained records whether persist took ownership of the attempt; when it did not, finally
        // finishes the attempt.
        boolean retained = false;
        long deadline = 0L;
        try {
            NexusAuthUiOperations.prepare(app, attempt);
            AuthSession session = SteamAuthClients.create(attempt.request)
                    .beginCredentials(user, secret);
            // Re-checks the request after the network call, so a cancel that arrived meanwhile
            // turns into an exception.
            attempt.request.check();
            // The deadline is at least 10 minutes ahead and strictly after any deadline already in
            // the status store. For example, a stored deadline of now + 700000 gives now + 700001,
            // so a new attempt never reuses an older deadline.
            deadline = Math.max(System.currentTimeMillis() + 600_000L,
                    new AuthAttemptStatusStore(app).deadline() + 1L);
            retained = NexusAuthUiOperations.persist(app, attempt, session, deadline);
            // The session is returned only if it was persisted; otherwise the caller sees a
            // failure.
            return new CredentialResult(attempt, retained ? session : null, deadline);
        } catch (Exception e) {
            // Any exception, including a cancel detected by check, becomes a failed result.
            return new CredentialResult(attempt, null, 0L);
        } finally {
            // The secret is zeroed on every path, whether the request succeeded, failed or was
            // cancelled.
            Arrays.fill(secret, '\0');
            if (!retained) attempt.finish();
        }
    }

    private void applyCredentialResult(int generation, CredentialResult result) {
        // Results for a replaced attempt or an older generation are dropped without touching the
        // UI.
        if (credentialIntent != result.attempt || !isCurrentAuthAttempt(generation)) return;
        if (!NexusAuthUiOperations.currentInput(result.attempt.input)
                || !result.attempt.display.visible()
                || result.session != null && !NexusAuthUiOperations.publicationVisible(result.attempt)) {
            // The screen, input or session changed while the request ran; only the live view resets.
            resetAuthControls();
            if (resumed) requestHomeFrame();
            return;
        }
        // The request has finished, and the secret was already zeroed by the worker, so both
        // references are released.
        credentialRequest = null;
        credentialSecret = null;
        if (result.session != null) {
            credentialIntent = null;
            // Bumped so a frame loaded during the credential phase is discarded by bindHomeFrame
            // and a fresh one is requested.
            authGeneration++;
            pendingSession = result.session;
            pendingDeadline = result.deadline;
            credentialDeadline = 0L;
            // openSteam is true only for a freshly created session, so the mobile app is opened
            // once, not on every resume.
            configureCredentialConfirmation(result.session, true);
            updateAuthProgress();
            scheduleAuthRefresh();
            requestHomeFrame();
        } else {
            finishAuthAttempt(R.string.auth_failed);
        }
    }

    private void cancelAuthInputRequests() {
        // Cancels the attempt, closes both requests, zeroes the secret and cancels both executors;
        // resetAuthControls and onDestroy both depend on this full teardown.
        if (credentialIntent != null) credentialIntent.cancel();
        credentialIntent = null;
        if (credentialRequest != null) credentialRequest.close();
        credentialRequest = null;
        if (guardRequest != null) guardRequest.close();
        guardRequest = null;
        if (credentialSecret != null) Arrays.fill(credentialSecret, '\0');
        credentialSecret = null;
        if (credentialWork != null) credentialWork.cancel();
        if (guardWork != null) guardWork.cancel();
    }

    private boolean isCurrentAuthAttempt(int generation) {
        // An attempt is current only if the activity is alive, an attempt is active and the
        // generation still matches.
        return !destroyed && authActive && authGeneration == generation;
    }

    private void setAuthControlsActive(boolean active) {
        // Only the credential inputs, the cancel button and the progress text change here; the
        // forget and confirmation buttons are handled by the callers.
        startLogin.setEnabled(!active);
        accountName.setEnabled(!active);
        password.setEnabled(!active);
        cancelLogin.setVisibility(active ? View.VISIBLE : View.GONE);
        authProgress.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    private void resetAuthControls() {
        // Bumped first, so every callback still running for the old attempt becomes stale.
        authGeneration++;
        cancelAuthInputRequests();
        authActive = false;
        credentialDeadline = 0L;
        pendingSession = null;
        pendingDeadline = 0L;
        pendingGuardType = AuthGuardType.UNKNOWN;
        guardSubmitting = false;
        authUi.removeCallbacks(authRefresh);
        setAuthControlsActive(false);
        openConfirmation.setEnabled(false);
        hideGuardInput();
    }

    private void updateAuthProgress() {
        // Rounds up to whole seconds: 61001 ms left gives (61001 + 999) / 1000 = 62 s, shown as 1
        // and 2; a deadline in the past gives 0.
        long seconds = Math.max(0L, (pendingDeadline - System.currentTimeMillis() + 999L) / 1000L);
        String state = homeReady() ? homeFrame.authState : "";
        // The title follows the status store's attempt state; any state other than retrying or
        // interacted shows the plain pending text.
        int title = "retrying".equals(state)
                ? R.string.auth_connection_retrying
                : "interacted".equals(state)
                ? R.string.auth_remote_interaction : R.string.auth_pending_progress;
        authProgress.setText(getString(title) + "\n"
                + getString(R.string.auth_remaining, seconds / 60L, seconds % 60L));
    }

    private void setAuthMessage(int resId) {
        TextView status = findViewById(R.id.homeAccountStatus);
        status.setText(resId);
    }

    private void hideAuthKeyboard() {
        // Focus is cleared and the keyboard hidden using the password field's window token, which
        // belongs to the same window as the guard field.
        View focused = getCurrentFocus();
        if (focused != null) focused.clearFocus();
        InputMethodManager input = getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(
                password.getWindowToken(), 0);
    }

    private void cancelPendingLogin() {
        finishAuthAttempt(R.string.auth_canceled);
    }

    private void finishAuthAttempt(int resId) {
        // The tracked pending session is used first. If there is none, the credential request's
        // publication is used, so a session persisted just as the cancel happened is still revoked
        // and cleared.
        AuthSession pending = pendingSession;
        long pendingUntil = pendingDeadline;
        NexusAuthUiOperations.Published input = credentialIntent == null
                ? null : credentialIntent.cancelAndPublication();
        if (pending == null && input != null) {
            pending = input.session();
            pendingUntil = input.deadline();
        }
        AuthSession session = pending;
        long deadline = pendingUntil;
        NexusAuthUiOperations.revoke(session, deadline);
        // The boundary change begins before the UI reset. The background job closes it through
        // try-with-resources, or it is closed immediately when start returns false.
        SessionBoundary.Change cleanup = SessionBoundary.begin();
        resetAuthControls();
        Context app = getApplicationContext();
        // Any message other than canceled is recorded as a failed outcome.
        String outcome = resId == R.string.auth_canceled ? "canceled" : "failed";
        if (logoutWork == null) logoutWork = new AppMutationWork<>(this);
        // The key includes the generation after the reset, so every finish is a distinct job even
        // for the same session and deadline.
        if (!logoutWork.start(
                "auth-cancel:" + (session == null ? "input" : session.requestId)
                        + ":" + deadline + ":" + authGeneration,
                () -> {
                    try (cleanup) {
                        if (session != null) {
                            NexusAuthUiOperations.clearAttempt(
                                    app, session, deadline, outcome);
                        } else {
                            // A credential step that saved no attempt keeps its outcome under the
                            // deadline prepare started, so the frame reloaded after this change
                            // reports it.
                            new AuthAttemptStatusStore(app).update(deadline, outcome);
                        }
                        return true;
                    }
                })) cleanup.close();
        // Cancels the notifier so no return notification remains for an attempt that ended.
        if (authReturnNotifier != null) authReturnNotifier.cancel();
        password.getText().clear();
        hideAuthKeyboard();
        authPanel.setVisibility(View.VISIBLE);
        renderProfileIdentity();
        setAuthMessage(resId);
    }

    private void configureCredentialConfirmation(AuthSession session, boolean openSteam) {
        // Status precedence: app confirmation, then email code, then device code, then email
        // confirmation, then a generic wait. The code input is shown whenever a code type is
        // supported, even when app confirmation is also offered.
        boolean hasAppPush = session.supports(AuthGuardType.DEVICE_CONFIRMATION);
        pendingGuardType = preferredCodeType(session);
        openConfirmation.setEnabled(hasAppPush);
        if (pendingGuardType != AuthGuardType.UNKNOWN) {
            guardCode.setVisibility(View.VISIBLE);
            submitGuard.setVisibility(View.VISIBLE);
        } else {
            hideGuardInput();
        }
        TextView status = findViewById(R.id.homeAccountStatus);
        if (hasAppPush) {
            status.setText(R.string.auth_waiting_mobile_confirmation);
            if (openSteam) openSteamMobileApp();
        } else if (pendingGuardType == AuthGuardType.EMAIL_CODE) {
            status.setText(R.string.auth_waiting_email_code);
        } else if (pendingGuardType == AuthGuardType.DEVICE_CODE) {
            status.setText(R.string.auth_waiting_device_code);
        } else if (session.supports(AuthGuardType.EMAIL_CONFIRMATION)) {
            status.setText(R.string.auth_waiting_email_confirmation);
        } else {
            status.setText(R.string.auth_waiting);
        }
    }

    private void openPendingConfirmation() {
        AuthSession session = pendingSession;
        if (session != null && session.supports(AuthGuardType.DEVICE_CONFIRMATION)) {
            openSteamMobileApp();
        }
    }

    private boolean openSteamMobileApp() {
        try {
            // The notifier is marked as waiting before launching the app. If the launch throws a
            // RuntimeException, the notifier is cancelled and false is returned.
            authReturnNotifier.waiting();
            return SteamMobileLauncher.openApp(this);
        } catch (RuntimeException ignored) {
            authReturnNotifier.cancel();
            return false;
        }
    }


    private void submitPendingGuardCode() {
        // guardSubmitting blocks a second submission while one is running.
        if (guardSubmitting || !authActive) return;
        AuthSession session = latestGuardSession();
        AuthGuardType type = pendingGuardType;
        // The code is trimmed and upper-cased and the field cleared before validation, so a
        // rejected code is not left in the field.
        String code = guardCode.getText().toString().trim().toUpperCase(Locale.ROOT);
        guardCode.getText().clear();
        if (session == null || type == AuthGuardType.UNKNOWN || code.isEmpty()) {
            setAuthMessage(R.string.auth_guard_code_required);
            return;
        }
        // Captured so the result is applied only if the same attempt is still active.
        int generation = authGeneration;
        guardSubmitting = true;
        submitGuard.setEnabled(false);
        hideAuthKeyboard();
        Context app = getApplicationContext();
        long deadline = pendingDeadline;
        AuthRequest request = new AuthRequest(
                () -> checkGuardAttempt(app, session, deadline),
                Math.max(1L, Math.min(60_000L, pendingDeadline - System.currentTimeMillis())));
        guardRequest = request;
        if (!guardWork.submit(
                () -> submitGuardRequest(app, deadline, request, session, code, type),
                (activity, result) -> activity.applyGuardResult(generation, request, result))) {
            // If the work cannot be submitted, the request is closed and the button restored
            // through the normal finish path with a failure message.
            request.close();
            guardRequest = null;
            finishGuardSubmission(generation, R.string.auth_guard_code_failed);
        }
    }

    private AuthSession latestGuardSession() {
        // A session is returned only while an attempt is active and its deadline has not passed.
        if (!authActive || pendingSession == null
                || System.currentTimeMillis() >= pendingDeadline) return null;
        return pendingSession;
    }

    private static void checkGuardAttempt(
            Context app, AuthSession session, long deadline) throws Exception {
        NexusAuthUiOperations.guardSession(app, session, deadline);
    }

    private static int submitGuardRequest(
            Context app,
            long deadline,
            AuthRequest request,
            AuthSession session,
            String code,
            AuthGuardType type) {
        try {
            // The request is checked first and the session revalidated against the saved deadline,
            // so a cancelled or superseded attempt throws before a code is sent.
            request.check();
            AuthSession current = NexusAuthUiOperations.guardSession(app, session, deadline);
            SteamAuthClients.create(request).submitGuardCode(current, code, type);
            return R.string.auth_guard_code_submitted;
        } catch (Exception ignored) {
            return R.string.auth_guard_code_failed;
        } finally {
            request.finish();
        }
    }

    private void applyGuardResult(int generation, AuthRequest request, int resId) {
        // Only the result of the request this screen still tracks is applied.
        if (guardRequest != request) return;
        guardRequest = null;
        finishGuardSubmission(generation, resId);
    }

    private void finishGuardSubmission(int generation, int resId) {
        // For a stale attempt nothing is touched here; resetAuthControls has already re-enabled
        // the button through hideGuardInput.
        if (!isCurrentAuthAttempt(generation) || pendingSession == null) return;
        guardSubmitting = false;
        submitGuard.setEnabled(true);
        setAuthMessage(resId);
    }

    private boolean startAuthApprovalService() {
        // If the foreground service cannot be started, the whole attempt ends as failed.
        try {
            Intent service = new Intent(this, AuthApprovalService.class)
                    .setAction("com.talnotia.skazkanexus.action.START_AUTH_APPROVAL");
            startForegroundService(service);
            return true;
        } catch (RuntimeException ignored) {
            finishAuthAttempt(R.string.auth_failed);
            return false;
        }
    }

    private void stopAuthApprovalService() {
        try {
            startService(new Intent(this, AuthApprovalService.class)
                    .setAction("com.talnotia.skazkanexus.action.STOP_AUTH_APPROVAL"));
        } catch (RuntimeException ignored) {
        }
    }

    private boolean hasSavedSteamSession() {
        // A saved session counts only when a frame is bound, its tokens are usable and the session
        // policy accepts the current state.
        return homeReady() && SessionAuthPolicy.canUseSavedSession(
                homeFrame.binding.expected.tokens != null && homeFrame.binding.expected.tokens.isUsable(),
                homeFrame.state);
    }

    /**
     * cleared reports whether the stored session was removed. error holds the last exception seen,
     * and binding is captured under the completed epoch.
     */
    private static final class LogoutResult {
        boolean cleared;
        Exception error;
        NexusPrivateUiWork.Binding binding;
    }

    private static LogoutResult logout(
            Context app, SteamSessionStore.Snapshot expected, AuthSession session,
            long deadline, SessionBoundary.Change cleanup) {
        LogoutResult result = new LogoutResult();
        SteamSessionStore.Snapshot stopped = null;
        // The boundary change closes when this block exits, before the stop intent is sent and the
        // new binding is captured.
        try (cleanup) {
            synchronized (SessionBoundary.EFFECTS) {
                SteamSessionStore sessions = new SteamSessionStore(app);
                // The store is cleared only if the snapshot shown when logout began is still
                // current, so a session replaced meanwhile is not wiped.
                if (expected != null && sessions.isCurrent(expected)) {
                    result.cleared = sessions.clearIfCurrent(expected);
                    if (result.cleared) {
                        // The post-clear snapshot is what the stop intent is sent for.
                        stopped = sessions.snapshot();
                        // Clear only the login attempt captured when logout began.
                        if (session != null) {
                            NexusAuthUiOperations.clearAttempt(app, session, deadline, "canceled");
                        }
                    }
                }
            }
        } catch (Exception replayed) {
            result.error = replayed;
        }
        if (result.cleared && stopped != null) {
            // Stop the session service only after the guarded clear has finished.
            try {
                app.startService(ServiceAccountHandoff.intent(app, stopped,
                        cleanup.completedEpoch(),
                        "com.talnotia.skazkanexus.action.STOP_SESSION"));
            } catch (Exception replayed) {
                result.error = replayed;
            }
        }
        try {
            // Captures a binding for the state after logout, so bindLogout can render it. Every
            // failure is recorded, with the last one kept, and the result is still returned.
            result.binding = NexusPrivateUiWork.capture(app, cleanup.completedEpoch());
        } catch (Exception replayed) {
            result.error = replayed;
        }
        return result;
    }

    private void forgetSteamSession() {
        if (logoutBusy) return;
        SteamSessionStore.Snapshot expected = displayedSession;
        // Logout needs a displayed snapshot with tokens, and the epoch it was captured under must
        // still be current.
        if (expected == null || expected.tokens == null
                || !SessionBoundary.current(displayedSessionEpoch)) return;
        AuthSession pending = pendingSession;
        long deadline = pendingDeadline;
        // The pending attempt is revoked at once; its stored record is cleared later inside
        // logout, and only if the session clear succeeds.
        NexusAuthUiOperations.revoke(pending, deadline);
        Context app = getApplicationContext();
        SessionBoundary.Change cleanup = SessionBoundary.begin();
        // From here requestHomeFrame and the state listener do nothing, until bindLogout or the
        // rollback below clears the flag.
        logoutBusy = true;
        displayedSession = null;
        resetAuthControls();
        password.getText().clear();
        renderLogoutAccount(null);
        startLogin.setEnabled(false);
        accountName.setEnabled(false);
        password.setEnabled(false);
        if (logoutWork == null) logoutWork = new AppMutationWork<>(this);
        // The key ties the job to the steamId and epoch, and the observer is registered under that
        // same key before the job starts.
        String key = "logout:" + expected.tokens.steamId + ":" + displayedSessionEpoch;
        logoutWork.observe(key, (activity, state) -> activity.bindLogout(state));
        if (!logoutWork.start(key,
                () -> logout(app, expected, pending, deadline, cleanup))) {
            // If the job cannot start, the boundary change is closed and the UI restored, then a
            // fresh frame is loaded.
            cleanup.close();
            logoutBusy = false;
            setAuthControlsActive(false);
            homeReading = false;
            homeFrame = null;
            requestHomeFrame();
            setAuthMessage(R.string.nexus_account_unavailable);
        }
    }

    private void bindLogout(AppMutationWork.State state) {
        // Intermediate states are ignored: the job is still busy, or it has neither a value nor a
        // failure to report.
        if (state.busy || state.value == null && !state.failed) return;
        logoutBusy = false;
        setAuthControlsActive(false);
        Object value = state.value;
        // Without a visible post-logout binding, the screen shows the unavailable message and
        // reloads from scratch.
        if (!(value instanceof LogoutResult) || ((LogoutResult) value).binding == null
                || !((LogoutResult) value).binding.visible()) {
            setAuthMessage(R.string.nexus_account_unavailable);
            homeReading = false;
            homeFrame = null;
            requestHomeFrame();
            return;
        }
        LogoutResult result = (LogoutResult) value;
        displayedSession = result.binding.expected;
        displayedSessionEpoch = result.binding.epoch;
        // Renders the tokens of the post-logout state; an error recorded along the way still shows
        // the unavailable message.
        renderLogoutAccount(result.binding.expected.tokens);
        if (result.error != null) setAuthMessage(R.string.nexus_account_unavailable);
        // The frame is dropped and reloaded, so every view reflects the state after logout.
        homeReading = false;
        homeFrame = null;
        requestHomeFrame();
    }

    private void renderLogoutAccount(AuthTokens tokens) {
        // Resets identity, cards, games and tasks to neutral values without needing a frame; the
        // price and health metrics keep their last text.
        boolean signedIn = tokens != null && tokens.isUsable();
        String fallbackAccount = signedIn
                ? (tokens.accountName.isBlank() ? tokens.steamId : tokens.accountName)
                : getString(R.string.nexus_profile_fallback);
        // During an active attempt, the panel and status line stay under the auth flow's control.
        if (!authActive) {
            authPanel.setVisibility(signedIn ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(R.id.homeAccountStatus)).setText(signedIn
                    ? getString(R.string.nexus_account_signed_in, fallbackAccount)
                    : getString(R.string.nexus_account_signed_out));
        }
        forgetSession.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.homeProfileName)).setText(fallbackAccount);
        ((TextView) findViewById(R.id.homeProfileMeta)).setText(
                R.string.nexus_profile_level_xp_unknown);
        ((TextView) findViewById(R.id.homeStatusChip)).setText(signedIn
                ? R.string.nexus_status_chip_signed_in : R.string.nexus_status_chip_signed_out);
        ((TextView) findViewById(R.id.homeAvatarFallback)).setText(
                signedIn ? avatarInitials(fallbackAccount) : "NX");
        ImageView avatar = findViewById(R.id.homeAvatar);
        // Any pending image load on the avatar is released before it is cleared and hidden.
        if (media != null) media.release(avatar);
        avatar.setImageDrawable(null);
        avatar.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.homeCardsSummary)).setText(getString(
                R.string.nexus_cards_summary, 0, 0, 0));
        ((TextView) findViewById(R.id.homeActivitySummary)).setText(
                R.string.nexus_activity_none);
        ((TextView) findViewById(R.id.homeMetricGamesValue)).setText("0");
        ((TextView) findViewById(R.id.homeMetricCardsValue)).setText("0");
        LinearLayout content = findViewById(R.id.responsive_content);
        LinearLayout tasks = (LinearLayout) content.findViewWithTag("home-tasks");
        if (tasks != null) tasks.removeAllViews();
    }

    private void hideGuardInput() {
        if (guardCode != null) {
            guardCode.getText().clear();
            guardCode.setVisibility(View.GONE);
        }
        if (submitGuard != null) {
            // The submit button is re-enabled while being hidden, so the next attempt starts with
            // a usable button.
            submitGuard.setEnabled(true);
            submitGuard.setVisibility(View.GONE);
        }
    }

    private static AuthGuardType preferredCodeType(AuthSession session) {
        // A device code is preferred over an email code when the session supports both.
        if (session.supports(AuthGuardType.DEVICE_CODE)) return AuthGuardType.DEVICE_CODE;
        if (session.supports(AuthGuardType.EMAIL_CODE)) return AuthGuardType.EMAIL_CODE;
        return AuthGuardType.UNKNOWN;
    }

    private static char[] readSecret(EditText field) {
        CharSequence text = field.getText();
        // Copies the field character by character without creating a String; a null text gives an
        // empty array.
        char[] secret = new char[text == null ? 0 : text.length()];
        for (int index = 0; index < secret.length; index++) secret[index] = text.charAt(index);
        return secret;
    }

    private void normalizeModuleGrid(GridLayout grid, int columns) {
        int gap = dpValue(4);
        for (int index = 0; index < grid.getChildCount(); index++) {
            View child = grid.getChildAt(index);
            // Row and column come from the child index. For example, with 2 columns, index 4 lands
            // at row 2, column 0.
            int row = index / columns;
            int column = index % columns;
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(row, 1f), GridLayout.spec(column, 1f));
            // Width 0 with a column weight of 1 gives every column an equal share of the width;
            // each cell is 60 dp high with 4 dp margins.
            params.width = 0;
            params.height = dpValue(60);
            params.setMargins(gap, gap, gap, gap);
            child.setMinimumWidth(0);
            child.setMinimumHeight(0);
            child.setLayoutParams(params);
        }
    }

    private int dpValue(int dp) {
        // Rounded conversion; for example, 4 dp at density 2.75 gives 11 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private static final class HomeProfileFetch implements Callable<ProfileRefresh.Result> {
        /**
         * The cancelled flag and the request reference let the main thread close a request the
         * worker created, whichever side runs first.
         */
        volatile boolean cancelled;
        final AtomicReference<ScreenNetworkRequest> request = new AtomicReference<>();
        final NexusPrivateUiWork.Binding binding;

        HomeProfileFetch(NexusPrivateUiWork.Binding binding) {
            this.binding = binding;
        }

        @Override
        public ProfileRefresh.Result call() throws Exception {
            // Throws if the binding is no longer valid, before any request is opened.
            binding.check();
            ScreenNetworkRequest current = new ScreenNetworkRequest(binding.app, binding.expected);
            request.set(current);
            // A cancel that raced the publication above still closes the request.
            if (cancelled) current.close();
            return ProfileRefresh.refresh(current);
        }

        void cancel() {
            cancelled = true;
            ScreenNetworkRequest current = request.get();
            if (current != null) current.close();
        }
    }

    /**
     * Snapshot built on the homeWork thread. The main thread reads only its final fields, and a
     * blank owner turns every per-account value into zero, null or empty.
     */
    private static final class HomeFrame {
        final NexusPrivateUiWork.Binding binding;
        final long input;
        final PendingAuthStore pendingStore;
        final SessionStateStore stateStore;
        final AuthAttemptStatusStore statusStore;
        final NexusMediaClient media;
        final AuthReturnNotifier notifier;
        final String state;
        final PendingAuthStore.SavedPendingAuth cleanupPending;
        final PendingAuthStore.SavedPendingAuth pending;
        final long authDeadline;
        final String authState;
        final String country;
        final String currency;
        final String resolvedCountry;
        final int queued;
        final int remaining;
        final int drops;
        final long lastActivity;
        final int games;
        final long libraryChecked;
        final SteamProfile profile;
        final SteamBadges badges;
        final int level;
        final boolean profileNeeded;
        final int dlcCount;
        final int reached;

        HomeFrame(NexusPrivateUiWork.Binding binding, NexusMediaClient client, AuthReturnNotifier notifier)
                throws Exception {
            this.binding = binding;
            // The input epoch is read first, so bindHomeFrame can tell whether auth input changed
            // while the rest was being loaded.
            input = NexusAuthUiOperations.inputEpoch();
            Context app = binding.app;
            String owner = binding.owner;
            pendingStore = new PendingAuthStore(app);
            stateStore = new SessionStateStore(app);
            statusStore = new AuthAttemptStatusStore(app);
            media = client == null ? new NexusMediaClient(app) : client;
            this.notifier = notifier == null ? new AuthReturnNotifier(app) : notifier;
            state = stateStore.state();
            // cleanupPending is the raw saved attempt, kept for cleanup; pending is the same entry
            // only if permits accepts it, and null otherwise.
            cleanupPending = pendingStore.load(0L);
            pending = NexusAuthUiOperations.permits(app, cleanupPending) ? cleanupPending : null;
            authDeadline = statusStore.deadline();
            authState = statusStore.state();
            country = SteamRegionPreferences.country(app);
            currency = SteamRegionPreferences.currency(app);
            resolvedCountry = SteamRegionPreferences.resolvedCountry(app);
            // All per-account store reads happen inside the render scope opened here.
            try (FarmAccountPreferences.Scope scope = FarmAccountPreferences.renderScope(app)) {
                FarmQueueStore queueStore = new FarmQueueStore(app, owner);
                FarmCatalogStore catalogStore = new FarmCatalogStore(app, owner);
                FarmStatusStore statusStore = new FarmStatusStore(app, owner);
                List<Integer> appIds = owner.isBlank()
                        ? Collections.emptyList()
                        : queueStore.orderedAppIds(catalogStore, null);
                queued = appIds.size();
                // Remaining drops for the queued apps, clamped at 0.
                remaining = owner.isBlank() ? 0 : Math.max(0, catalogStore.totalRemaining(appIds));
                drops = owner.isBlank() ? 0 : statusStore.observedDrops();
                lastActivity = owner.isBlank() ? 0L
                        : Math.max(statusStore.lastDropAt(), statusStore.lastDiscoveryAt());
                LibraryStore library = new LibraryStore(app);
                games = owner.isBlank() ? 0 : library.gamesById(owner).size();
                // The sync time counts only if the library belongs to this owner, so another
                // account's sync time is never shown.
                libraryChecked = owner.equals(library.ownerSteamId()) ? library.syncedAt() : 0L;
                ProfileStore profiles = new ProfileStore(app);
                profile = owner.isBlank() ? null : profiles.profile(owner);
                badges = owner.isBlank()
                        ? new SteamBadges(0, 0, 0, 0, Collections.emptyList())
                        : new BadgeStore(app).data(owner);
                // Level is the larger of the stored profile level and the badge data's level.
                level = owner.isBlank() ? 0 : Math.max(profiles.level(owner), badges.playerLevel);
                profileNeeded = !owner.isBlank() && ProfileRefresh.needed(profiles, owner);
                // Called even for a blank owner.
                dlcCount = FreeDlcController.cachedSelectableCount(app, owner);
                reached = owner.isBlank() ? 0 : new PriceWatchStore(app).targetReachedCount(owner);
            }
        }
    }
}
