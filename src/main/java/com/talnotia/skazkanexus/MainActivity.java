/*
 * Runs the main farming dashboard for the signed-in Steam account, showing session state,
 * card-drop discovery, the farm queue, per-game and overall progress, and the next automatic step.
 * Account data is loaded off the main thread into an immutable MainModel through
 * NexusPrivateUiWork, which is tied to the current account binding. Every refresh method renders
 * from that model, and a model whose binding is no longer visible is swapped for
 * MainModel.empty(). User actions become account-scoped service intents, ordered by CommandOrder,
 * or queue mutations through FarmQueueCommand, and both run on one shared worker thread. While
 * resumed, a 3-second loop reloads and re-renders, and generation counters drop late results from
 * cancelled scans, commands and reads.
 */
package com.talnotia.skazkanexus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.AuthAppVisibility;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.account.FarmAccountPreferences;
import com.talnotia.skazkanexus.core.BuildInfo;
import com.talnotia.skazkanexus.core.RoutePolicy;
import com.talnotia.skazkanexus.core.SessionAuthPolicy;
import com.talnotia.skazkanexus.farm.AutoFlowState;
import com.talnotia.skazkanexus.farm.CardDropDiscoveryResult;
import com.talnotia.skazkanexus.farm.DiscoveryStateStore;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.farm.FarmControlStore;
import com.talnotia.skazkanexus.farm.FarmMode;
import com.talnotia.skazkanexus.farm.FarmQueueCommand;
import com.talnotia.skazkanexus.farm.FarmQueueStore;
import com.talnotia.skazkanexus.farm.FarmSettingsStore;
import com.talnotia.skazkanexus.farm.FarmStatusStore;
import com.talnotia.skazkanexus.i18n.DynamicStrings;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.net.ServiceAccountHandoff;
import com.talnotia.skazkanexus.service.SessionStateStore;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAnonymousProbe;
import com.talnotia.skazkanexus.steam.SteamProbeResult;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.ExperienceViews;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;
import com.talnotia.skazkanexus.update.DynamicUpdateEngine;
import com.talnotia.skazkanexus.update.DynamicUpdateObserver;
import com.talnotia.skazkanexus.update.RuntimeControl;
import com.talnotia.skazkanexus.update.UpdateAutomation;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Main Android Activity; it owns lifecycle wiring and delegates model/action work to small helpers. */
public final class MainActivity extends BaseActivity {
  /**
   * Request code passed with the notification permission request. onRequestPermissionsResult only
   * delegates to super, so nothing here reacts to the answer.
   */
  private static final int REQUEST_NOTIFICATIONS = 41;

  /**
   * One worker thread shared by every instance of this activity, because the field is static.
   * Service commands and queue mutations therefore run one at a time in submission order. The
   * bounded queue holds 16 tasks, and AbortPolicy throws RejectedExecutionException beyond that.
   * Both callers catch it and show a fallback status.
   */
  private static final ThreadPoolExecutor COMMANDS =
      new ThreadPoolExecutor(
          1,
          1,
          30,
          TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(16),
          runnable -> {
            // A daemon thread, so a command still waiting here never keeps the process alive on
            // its own.
            final var thread = new Thread(runnable, "nexus-main-command");
            thread.setDaemon(true);
            return thread;
          },
          new ThreadPoolExecutor.AbortPolicy());
  /**
   * Static like COMMANDS, so a command sent from a newer instance of this activity supersedes one
   * still pending from an older instance.
   */
  private static final CommandOrder commandOrder = new CommandOrder();
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  /**
   * Reposts itself every 3 seconds only while resumed and not destroyed. Returning early ends the
   * loop, and onResume starts it again after removing any copy still queued, so at most one copy
   * runs.
   */
  private final Runnable uiRefresh = new Runnable() {
    @Override
    public void run() {
      if (destroyed || !resumed) {
        return;
      }
      // The model read is asynchronous, so the refresh calls below still render the previous
      // model. They still matter because relative times and timeouts move with the clock. The new
      // model is rendered again when it arrives in acceptPrivateModel.
      requestPrivateModel();
      refreshServiceStatus();
      refreshFarmQueue();
      refreshFarmRuntime();
      refreshFarmMode();
      refreshDashboard();
      uiHandler.postDelayed(this, 3_000);
    }
  };
  /**
   * Created once in refreshDynamicUpdates. It is resumed in onResume, cancelled in onStop and
   * closed in onDestroy.
   */
  private DynamicUpdateObserver<MainActivity> dynamicObserver;
  private TextView connectionStatus;
  private TextView authStatus;
  private TextView serviceStatus;
  private TextView farmQueueStatus;
  private TextView farmRuntimeStatus;
  private TextView farmModeStatus;
  private TextView cardDropScanStatus;
  private TextView automationStatus;
  private TextView automationHint;
  private TextView automationNextAction;
  private TextView automationLastEvent;
  private TextView currentGameTitle;
  private TextView currentGameDetails;
  private TextView overallDetails;
  private ProgressBar automationProgress;
  private ProgressBar gameProgressBar;
  private ProgressBar overallProgressBar;
  private View authPanel;
  private View authCompactCard;
  private View authCompactLabel;
  private View progressCard;
  private View advancedPanel;
  private Button stepSession;
  private Button stepDiscovery;
  private Button stepFarming;
  private Button farmPrimaryAction;
  private Button stopFarmingButton;
  private Button toggleAdvanced;
  private Button automationRetry;
  private Button startFarmingButton;
  private Button pauseFarmingButton;
  private Button scanCardDrops;
  private Button cancelCardDropScan;
  private EditText farmAppId;
  private EditText farmConcurrency;
  private boolean advancedVisible;
  /**
   * Background runners created lazily: probeWork for the anonymous Steam check, privateWork for
   * account model reads and scanWork for manual card-drop scans.
   */
  private CatalogWork<MainActivity> probeWork;
  private NexusPrivateUiWork<MainActivity> privateWork;
  private CatalogWork<MainActivity> scanWork;
  private NexusMediaClient farmMedia;
  private ImageView farmHero;
  private TextView farmGamesMetric;
  private TextView farmRemainingMetric;
  private TextView farmObtainedMetric;
  /**
   * Set only in onDestroy. Every delayed callback checks it before touching views.
   */
  private volatile boolean destroyed;
  private boolean resumed;
  /**
   * Set by every onResume and consumed by the first model accepted afterwards. Launch automation
   * and session resume therefore run once per resume, and only against a freshly loaded model,
   * never the empty one.
   */
  private boolean resumeActionsPending;
  /**
   * Set once per activity instance, so auto-start fires at most once even across many resumes.
   */
  private boolean launchAutomationTriggered;
  private NexusPrivateUiWork.Binding scanBinding;
  /**
   * Raised by every scan start and every cancel. Worker results and progress posts carry the value
   * they started with and are ignored when it no longer matches.
   */
  private int scanGeneration;
  private ScanProgress scanProgress;
  private ManualCardDropScan manualScan;
  /**
   * shownFarmGame is the app id whose artwork is loaded, and -1 means none. farmGameId is the app
   * id that a tap on the artwork or title opens.
   */
  private int shownFarmGame = -1;
  private int farmGameId = -1;
  private DynamicStrings strings;
  /**
   * Immutable snapshot, always replaced whole. Starts empty, meaning no binding, not saved and
   * stopped, until the first read after onResume.
   */
  private MainModel model = MainModel.empty();
  /**
   * Read coalescing: at most one load is in flight and at most one more is remembered, however
   * many requests arrive in between.
   */
  private boolean modelReadInFlight;
  private boolean modelReadPending;
  private boolean concurrencyWatcherAttached;

  /**
   * concurrencyInputEdited marks user typing in the concurrency box. settingConcurrencyInput
   * suppresses that mark while code writes the box. concurrencyInputAccount is the session
   * snapshot the box was last filled for.
   */
  private boolean concurrencyInputEdited;
  private boolean settingConcurrencyInput;
  private SteamSessionStore.Snapshot concurrencyInputAccount;
  /**
   * Last stage resolved by refreshDashboardForOwner. The retry and primary-action handlers
   * dispatch on it, so they act on what the screen currently shows.
   */
  private AutoFlowState.Stage dashboardStage = AutoFlowState.Stage.WAITING;

  /**
   * Returns the trimmed value only when it parses to a number above zero. Null, blank,
   * non-numeric, zero, negative and out-of-int-range input all give -1. For example, " 4 " gives
   * 4, while "0" and "abc" both give -1.
   */
  private static int parsePositiveInt(String rawValue) {
    try {
      final int parsed = Integer.parseInt(rawValue == null ? "" : rawValue.trim());
      if (parsed > 0) {
        return parsed;
      }
    } catch (NumberFormatException ignored) {
      // fail closed below
    }
    return -1;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Observability is set up before anything below records a feature event.
    Observability.initialize(this);
    // Must exist before any refresh below, because every render reads its texts from strings.
    strings = new DynamicStrings(this);

    // The same view is kept as connectionStatus and is also captured by the Steam check click
    // handler.
    final var status = (TextView) findViewById(R.id.status);
    connectionStatus = status;
    authStatus = (TextView) findViewById(R.id.authStatus);
    serviceStatus = (TextView) findViewById(R.id.serviceStatus);
    farmQueueStatus = (TextView) findViewById(R.id.farmQueueStatus);
    farmRuntimeStatus = (TextView) findViewById(R.id.farmRuntimeStatus);
    farmModeStatus = (TextView) findViewById(R.id.farmModeStatus);
    cardDropScanStatus = (TextView) findViewById(R.id.cardDropScanStatus);
    automationStatus = (TextView) findViewById(R.id.automationStatus);
    automationHint = (TextView) findViewById(R.id.automationHint);
    automationNextAction = (TextView) findViewById(R.id.automationNextAction);
    automationLastEvent = (TextView) findViewById(R.id.automationLastEvent);
    currentGameTitle = (TextView) findViewById(R.id.currentGameTitle);
    currentGameDetails = (TextView) findViewById(R.id.currentGameDetails);
    overallDetails = (TextView) findViewById(R.id.overallDetails);
    automationProgress = (ProgressBar) findViewById(R.id.automationProgress);
    gameProgressBar = (ProgressBar) findViewById(R.id.gameProgressBar);
    overallProgressBar = (ProgressBar) findViewById(R.id.overallProgressBar);
    findViewById(R.id.title).setVisibility(View.VISIBLE);
    findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
    authPanel = findViewById(R.id.authPanel);
    authCompactCard = findViewById(R.id.authCompactCard);
    authCompactLabel = findViewById(R.id.authCompactLabel);
    // Hidden only until the first dashboard render, which always makes the compact card visible
    // again.
    authCompactCard.setVisibility(View.GONE);
    progressCard = findViewById(R.id.progressCard);
    // Must run after progressCard, automationProgress and both progress bars are found, because it
    // inserts views into those containers and tints the bars. It must also run before the
    // refreshes below, which write to the views it creates.
    initFarmPresentation();
    advancedPanel = findViewById(R.id.advancedPanel);
    stepSession = (Button) findViewById(R.id.stepSession);
    stepDiscovery = (Button) findViewById(R.id.stepDiscovery);
    stepFarming = (Button) findViewById(R.id.stepFarming);
    farmPrimaryAction = (Button) findViewById(R.id.farmPrimaryAction);
    stopFarmingButton = (Button) findViewById(R.id.stopFarming);
    toggleAdvanced = (Button) findViewById(R.id.toggleAdvanced);
    automationRetry = (Button) findViewById(R.id.automationRetry);
    startFarmingButton = (Button) findViewById(R.id.startFarming);
    pauseFarmingButton = (Button) findViewById(R.id.pauseFarming);
    farmAppId = (EditText) findViewById(R.id.farmAppId);
    farmConcurrency = (EditText) findViewById(R.id.farmConcurrency);
    scanCardDrops = (Button) findViewById(R.id.scanCardDrops);
    cancelCardDropScan = (Button) findViewById(R.id.cancelCardDropScan);
    status.setText(strings.get("status_ready", R.string.status_ready));
    ((TextView) findViewById(R.id.versions)).setText(BuildInfo.versionSummary());
    ((TextView) findViewById(R.id.routes)).setText(RoutePolicy.displayChain());
    findViewById(R.id.checkSteam)
        .setOnClickListener(view -> checkSteamConnection(status));
    findViewById(R.id.startSessionService)
        .setOnClickListener(view -> requestStartSessionService());
    findViewById(R.id.stopSessionService)
        .setOnClickListener(view -> stopSessionService());
    findViewById(R.id.openSteamAuth)
        .setOnClickListener(view -> openCanonicalSteamAuth());
    scanCardDrops.setOnClickListener(view -> scanCardDrops());
    cancelCardDropScan.setOnClickListener(view -> cancelCardDropScan());
    startFarmingButton.setOnClickListener(view -> startFarming());
    pauseFarmingButton.setOnClickListener(view -> pauseFarming());
    stopFarmingButton.setOnClickListener(view -> stopFarming());
    farmPrimaryAction.setOnClickListener(view -> togglePrimaryFarmingAction());
    // The session step and the farming step reuse the handlers of the primary action, so all entry
    // points agree on what a stage means.
    stepSession.setOnClickListener(view -> handleSessionStep());
    stepDiscovery.setOnClickListener(view -> requestDiscoverNow());
    stepFarming.setOnClickListener(view -> togglePrimaryFarmingAction());
    toggleAdvanced.setOnClickListener(view -> toggleAdvancedControls());
    automationRetry.setOnClickListener(view -> retryAutoFlowNow());
    findViewById(R.id.addFarmApp).setOnClickListener(view -> addFarmApp());
    findViewById(R.id.clearFarmQueue).setOnClickListener(view -> clearFarmQueue());
    findViewById(R.id.applyFarmConcurrency)
        .setOnClickListener(view -> applyFarmConcurrency());
    findViewById(R.id.openFarmQueue)
        .setOnClickListener(view -> startActivity(new Intent(this, QueueActivity.class)));
    findViewById(R.id.openFarmHistory)
        .setOnClickListener(view -> startActivity(new Intent(this, HistoryActivity.class)));
    findViewById(R.id.openDataDiagnostics)
        .setOnClickListener(view -> startActivity(new Intent(this, DataDiagnosticsActivity.class)));
    // Writes the default "1" before the watcher is attached, so this initial value is not counted
    // as a user edit.
    watchConcurrencyInput();
    cancelCardDropScan.setEnabled(false);
    // No model has been read yet because privateWork is created in onResume, so these calls render
    // the empty, signed-out state.
    showStoredSession();
    refreshServiceStatus();
    refreshFarmQueue();
    refreshFarmRuntime();
    refreshFarmMode();
    refreshDashboard();
    // Creates the update observer and triggers a non-forced refresh. Its callback re-renders the
    // farm mode once the update engine stops running.
    refreshDynamicUpdates();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AuthAppVisibility.setResumed(true);
    if (dynamicObserver != null) {
      dynamicObserver.resume();
    }
    // Set before requestPrivateModel, which returns at once while not resumed.
    resumed = true;
    resumeActionsPending = true;
    // Created once and reused across resumes. onPause only stops it, and onDestroy closes it.
    if (privateWork == null) {
      privateWork = new NexusPrivateUiWork<>(this);
    }
    // Reads from the previous resume were stopped in onPause. A leftover in-flight flag would make
    // every new request wait for a callback that never comes.
    modelReadInFlight = false;
    modelReadPending = false;
    // Starts the reader with the identity-change callback, which clears the screen and reloads
    // when the bound account changes.
    privateWork.resume(MainActivity::privateIdentityChanged);
    requestPrivateModel();
    // These renders show the model that onPause cleared, so account data from before the pause
    // never reappears before the fresh read lands.
    if (strings != null) {
      showStoredSession();
      refreshServiceStatus();
      refreshFarmQueue();
      refreshFarmRuntime();
      refreshFarmMode();
    }
    refreshDashboard();
    uiHandler.removeCallbacks(uiRefresh);
    // The first tick comes after 1.5 seconds, then uiRefresh keeps a 3-second period.
    uiHandler.postDelayed(uiRefresh, 1_500);
    UpdateAutomation.run(this, true, null);
  }

  @Override
  protected void onPause() {
    // Cleared first, so callbacks that land during or after the pause see the activity as hidden
    // and drop their results.
    resumed = false;
    modelReadInFlight = false;
    modelReadPending = false;
    if (probeWork != null) {
      probeWork.cancel();
    }
    if (privateWork != null) {
      privateWork.stop();
    }
    // Stops any manual scan before the model is cleared. clearPrivateModel cancels again, which
    // only bumps the generation once more.
    cancelCardDropScan();
    // Removes account data from the screen while the activity is not in the foreground.
    clearPrivateModel();
    AuthAppVisibility.setResumed(false);
    uiHandler.removeCallbacks(uiRefresh);
    super.onPause();
  }

  /**
   * Marks itself triggered even when no session is saved. Auto-start then only reveals the sign-in
   * panel and is not retried later in the same instance.
   */
  private void runLaunchAutomationIfNeeded() {
    if (launchAutomationTriggered || !model.settings.autoStart()) {
      return;
    }
    launchAutomationTriggered = true;
    if (!hasSavedSteamSession()) {
      if (authPanel != null) {
        authPanel.setVisibility(View.VISIBLE);
      }
      refreshDashboard();
      return;
    }
    requestAutomatedSession();
  }

  /**
   * Shows the sign-in panel instead of sending anything when no saved session is bound. The
   * notification permission is asked for, but the AUTOMATE command is sent right away without
   * waiting for the answer.
   */
  private void requestAutomatedSession() {
    if (!hasSavedSteamSession()) {
      if (authPanel != null) {
        authPanel.setVisibility(View.VISIBLE);
      }
      refreshDashboard();
      return;
    }

    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
    }
    startAutomatedSessionService();
  }

  private void startAutomatedSessionService() {
    sendServiceCommand("com.talnotia.skazkanexus.action.AUTOMATE");
  }

  /**
   * Without a saved session the sign-in screen opens instead. Otherwise the service is asked to
   * run discovery now.
   */
  private void requestDiscoverNow() {
    if (!hasSavedSteamSession()) {
      openCanonicalSteamAuth();
      return;
    }
    sendServiceCommand("com.talnotia.skazkanexus.action.DISCOVER_NOW");
  }

  /**
   * With a saved session the step retries the connection. Without one it opens the sign-in screen.
   */
  private void handleSessionStep() {
    if (hasSavedSteamSession()) {
      retrySessionNow();
      return;
    }
    openCanonicalSteamAuth();
  }

  /**
   * Repeats the saved-session check because this is reached directly from retryAutoFlowNow and
   * resumeDesiredSessionIfNeeded paths as well as from handleSessionStep.
   */
  private void retrySessionNow() {
    if (!hasSavedSteamSession()) {
      openCanonicalSteamAuth();
      return;
    }
    sendServiceCommand("com.talnotia.skazkanexus.action.RETRY_NOW");
  }

  /**
   * Ordinals 3 to 5 and any above 11 fall to the default and do nothing. Ordinal 6 resubmits the
   * farm plan through an empty queue mutation. Ordinals 10 and 11 rerun discovery only when a
   * discovery retry is pending on a connected service, and otherwise retry the session.
   */
  private void retryAutoFlowNow() {
    // Dispatch follows the declaration order of AutoFlowState.Stage.
    switch (dashboardStage.ordinal()) {
      case 0 -> handleSessionStep();
      case 1, 2 -> retrySessionNow();
      case 6 -> notifyFarmPlanChanged();
      case 7, 9 -> startFarming();
      case 8 -> requestDiscoverNow();
      case 10, 11 -> {
        if (model.discovery.active() && "connected".equals(model.service.state())) {
          requestDiscoverNow();
        } else {
          retrySessionNow();
        }
      }
      default -> {
        // Other stages expose their own passive status.
      }
    }
  }

  /**
   * Acts on the same action that refreshDashboardForOwner printed on the button. WAIT reaches the
   * empty default, and the button is disabled for WAIT anyway.
   */
  private void togglePrimaryFarmingAction() {
    switch (AutoFlowState.primaryAction(dashboardStage)) {
      case SIGN_IN -> handleSessionStep();
      case CHECK_NOW -> requestDiscoverNow();
      case RETRY -> retryAutoFlowNow();
      case START, RESUME -> startFarming();
      case PAUSE -> pauseFarming();
      default -> {
      }
    }
  }

  /**
   * Flips the panel and relabels the toggle, using the dynamic string with a bundled resource as
   * fallback.
   */
  private void toggleAdvancedControls() {
    advancedVisible = !advancedVisible;
    advancedPanel.setVisibility(advancedVisible ? View.VISIBLE : View.GONE);
    toggleAdvanced.setText(
        strings.get(
            advancedVisible ? "advanced_hide" : "advanced_show",
            advancedVisible ? R.string.advanced_hide : R.string.advanced_show));
  }

  /**
   * Runs the anonymous Steam probe in the background. Any exception becomes a null result, which
   * shows the failure text. The callback gets the activity as a parameter and checks resumed and
   * destroyed again, since the probe can finish after a pause. If submit is refused, the failure
   * text is shown at once.
   */
  private void checkSteamConnection(TextView status) {
    if (!resumed || destroyed) {
      return;
    }
    Observability.feature(this, "steam_connection_check");
    connectionStatus = status;
    status.setText(strings.get("checking_steam", R.string.checking_steam));
    if (probeWork == null) {
      probeWork = new CatalogWork<>(this);
    }
    if (!probeWork.submit(
        () -> {
          try {
            return new ProbeOutcome(new SteamAnonymousProbe().run());
          } catch (Exception ignored) {
            return new ProbeOutcome(null);
          }
        },
        (activity, result) -> {
          if (!activity.resumed || activity.destroyed) {
            return;
          }
          final SteamProbeResult probe = result.result;
          activity.connectionStatus.setText(
              probe == null
                  ? activity.strings.get("steam_cm_fail", R.string.steam_cm_fail)
                  : activity.strings.format(
                      "steam_cm_ok",
                      R.string.steam_cm_ok,
                      probe.server.endpoint,
                      probe.cellId,
                      probe.heartbeatSeconds));
        })) {
      status.setText(strings.get("steam_cm_fail", R.string.steam_cm_fail));
    }
  }

  /**
   * Panel and label follow model.saved. When not saved, a bound account whose service reports
   * auth_required gets that message, and everything else reads as signed out. An empty model
   * always shows signed out.
   */
  private void showStoredSession() {
    if (model.binding != null && !model.binding.visible()) {
      model = MainModel.empty();
    }
    if (authPanel != null) {
      authPanel.setVisibility(model.saved ? View.GONE : View.VISIBLE);
    }
    authStatus.setText(
        model.saved
            ? strings.format("auth_saved", R.string.auth_saved, model.accountName)
            : model.binding != null
                    && "auth_required".equals(model.service.state())
                ? strings.get("service_auth_required", R.string.service_auth_required)
                : strings.get("auth_signed_out", R.string.auth_signed_out));
  }

  private void openCanonicalSteamAuth() {
    Observability.feature(this, "steam_auth_open_canonical");
    startActivity(new Intent(this, NexusHomeActivity.class));
  }

  /**
   * All three parts are needed. A binding that went invisible after an account switch must not
   * count as signed in, even if the stale model still says saved.
   */
  private boolean hasSavedSteamSession() {
    return model.binding != null && model.binding.visible() && model.saved;
  }

  /**
   * Same gate as requestAutomatedSession. Without a saved session the sign-in screen opens, and
   * otherwise notifications are requested and START_SESSION is sent without waiting.
   */
  private void requestStartSessionService() {
    Observability.feature(this, "session_start");
    if (!hasSavedSteamSession()) {
      openCanonicalSteamAuth();
      return;
    }
    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
    }
    startSessionService();
  }

  private void startSessionService() {
    sendServiceCommand("com.talnotia.skazkanexus.action.START_SESSION");
  }

  /**
   * Restarts the session only when the service is marked desired for this owner and is not already
   * active or on its way there. For example, state "interrupted" sends START_SESSION, while
   * "reconnecting" sends nothing because the service is already working on it.
   */
  private void resumeDesiredSessionIfNeeded() {
    if (!hasSavedSteamSession() || !model.service.desired()) {
      return;
    }
    final String state = model.service.state();
    if (!"connected".equals(state)
        && !"starting".equals(state)
        && !"connecting".equals(state)
        && !"reconnecting".equals(state)) {
      startSessionService();
    }
  }

  private void stopSessionService() {
    Observability.feature(this, "session_stop");
    sendServiceCommand("com.talnotia.skazkanexus.action.STOP_SESSION");
  }

  /**
   * Maps the service state to a string key, then the key to its bundled fallback resource.
   * "stopped" and any unknown state both show service_stopped. A new state needs matching entries
   * in both switches.
   */
  private void refreshServiceStatus() {
    if (model.binding != null && !model.binding.visible()) {
      model = MainModel.empty();
    }
    final String stateKey =
        switch (model.service.state()) {
          case "connected" -> "service_connected";
          case "restore_pending",
              "interrupted",
              "reconnecting" -> "service_reconnecting_plain";
          case "activating" -> "service_activating";
          case "starting",
              "connecting",
              "restoring" -> "service_starting";
          case "auth_required" -> "service_auth_required";
          case "playing_blocked" -> "service_playing_blocked";
          case "session_conflict" -> "service_session_conflict";
          default -> "service_stopped";
        };
    final int fallback =
        switch (stateKey) {
          case "service_connected" -> R.string.service_connected;
          case "service_reconnecting_plain" -> R.string.service_reconnecting_plain;
          case "service_activating" -> R.string.service_activating;
          case "service_starting" -> R.string.service_starting;
          case "service_auth_required" -> R.string.service_auth_required;
          case "service_playing_blocked" -> R.string.service_playing_blocked;
          case "service_session_conflict" -> R.string.service_session_conflict;
          default -> R.string.service_stopped;
        };
    serviceStatus.setText(strings.get(stateKey, fallback));
  }

  /**
   * Any earlier scan is cancelled first, so only one scan runs at a time. The binding is captured
   * so the worker scans for the account that was bound at the click, even if the model changes
   * meanwhile.
   */
  private void scanCardDrops() {
    Observability.feature(this, "card_drop_scan");
    cancelCardDropScan();
    final NexusPrivateUiWork.Binding binding = model.binding;
    if (binding == null || !binding.visible() || !model.saved) {
      return;
    }
    // The new generation is stored before submitting, so progress posts and the result from older
    // scans no longer match.
    final int generation = scanGeneration + 1;
    scanGeneration = generation;
    scanBinding = binding;
    final ScanProgress progress = new ScanProgress(this, uiHandler, generation);
    final Context worker = getApplicationContext();
    scanCardDrops.setEnabled(false);
    cancelCardDropScan.setEnabled(true);
    if (scanWork == null) {
      scanWork = new CatalogWork<>(this);
    }
    if (!scanWork.submit(
        () -> {
          // Called before any scan object exists, and it runs on the worker thread.
          binding.check();
          final var scan = new ManualCardDropScan(worker, binding.expected, progress::page);
          // The scan is published before the canceled check. A cancel that ran before publishing
          // is still seen by the check, and a cancel that runs after publishing can reach the scan
          // through active.
          progress.active.set(scan);
          if (progress.canceled.get()) {
            scan.close();
            return null;
          }
          try {
            return scan.run();
          } finally {
            scan.close();
          }
        },
        (activity, outcome) -> {
          // The result is applied only if no newer scan or cancel happened, the account binding is
          // still visible and the activity is resumed. manualScan is set to this scan so the
          // identity check in cardDropScanFinished accepts the outcome.
          if (activity.scanGeneration == generation
              && binding.visible()
              && activity.resumed) {
            activity.manualScan = progress.active.get();
            activity.cardDropScanFinished(outcome);
          }
        })) {
      // Submit refused: restore the buttons, since no worker will do it.
      scanCardDrops.setEnabled(true);
      cancelCardDropScan.setEnabled(false);
    }
    // Stored even when submit was refused, so a later cancel still reaches this progress object.
    scanProgress = progress;
  }

  /**
   * Ignores outcomes from any scan other than the one just stored. Buttons and scan fields are
   * always reset, but the result text is written only while the scan's account is still visible. A
   * failure or null result shows failed. An unfinished scan shows pages scanned and targets so
   * far. A finished scan with no targets shows none, and otherwise targets and pages.
   */
  private void cardDropScanFinished(ManualCardDropScan.Outcome outcome) {
    if (outcome == null || manualScan != outcome.scan) {
      return;
    }
    final boolean visible = resumed && scanBinding != null && scanBinding.visible();
    this.manualScan = null;
    this.scanProgress = null;
    this.scanCardDrops.setEnabled(true);
    this.cancelCardDropScan.setEnabled(false);
    if (!visible) {
      return;
    }
    final CardDropDiscoveryResult result = outcome.result;
    if (outcome.error != null || result == null) {
      this.cardDropScanStatus.setText(
          strings.get("scan_card_drops_failed", R.string.scan_card_drops_failed));
    } else if (!result.completed) {
      this.cardDropScanStatus.setText(
          strings.format(
              "scan_card_drops_paused",
              R.string.scan_card_drops_paused,
              result.pagesScanned,
              result.targets.size()));
    } else if (result.targets.isEmpty()) {
      this.cardDropScanStatus.setText(
          strings.get("scan_card_drops_none", R.string.scan_card_drops_none));
    } else {
      this.cardDropScanStatus.setText(
          strings.format(
              "scan_card_drops_found",
              R.string.scan_card_drops_found,
              result.targets.size(),
              result.pagesScanned));
    }
    // Reloads the model so the dashboard shows whatever the scan added to the queue.
    requestPrivateModel();
  }

  /**
   * Bumps the generation first, which makes any in-flight result or queued progress post stale. It
   * then marks the progress as canceled and asks a running scan to stop at once. The null checks
   * on the buttons let this run before the views are bound.
   */
  private void cancelCardDropScan() {
    scanGeneration++;
    final ScanProgress progress = scanProgress;
    scanProgress = null;
    scanBinding = null;
    if (progress != null) {
      progress.canceled.set(true);
      final ManualCardDropScan active = progress.active.get();
      if (active != null) {
        active.cancelNow();
      }
    }
    manualScan = null;
    if (scanWork != null) {
      scanWork.cancel();
    }
    if (cancelCardDropScan != null) {
      cancelCardDropScan.setEnabled(false);
    }
    if (scanCardDrops != null) {
      scanCardDrops.setEnabled(true);
    }
  }

  private void refreshDynamicUpdates() {
    if (dynamicObserver == null) {
      dynamicObserver = new DynamicUpdateObserver<>(this, MainActivity::onDynamicUpdate);
    }
    dynamicObserver.refresh(false);
  }

  /**
   * Only a finished update, one no longer running, triggers a re-render of the farm mode text.
   */
  private void onDynamicUpdate(DynamicUpdateEngine.Snapshot snapshot) {
    if (!snapshot.running && strings != null) {
      refreshFarmMode();
    }
  }

  /**
   * The remote farming switch from RuntimeControl, read during model load, blocks the start first.
   * There is no separate start command: starting farming sends AUTOMATE for a saved session, and
   * otherwise opens sign-in.
   */
  private void startFarming() {
    Observability.feature(this, "farm_start");
    if (!model.farmingAllowed) {
      farmModeStatus.setText(strings.get("farm_disabled_remote", R.string.farm_disabled_remote));
      return;
    }
    if (hasSavedSteamSession()) {
      requestAutomatedSession();
      return;
    }
    openCanonicalSteamAuth();
  }

  private void pauseFarming() {
    Observability.feature(this, "farm_pause");
    sendServiceCommand("com.talnotia.skazkanexus.action.PAUSE_FARM");
  }

  private void stopFarming() {
    Observability.feature(this, "farm_stop");
    sendServiceCommand("com.talnotia.skazkanexus.action.STOP_FARM");
  }

  /**
   * In RUNNING mode, idle means no active apps are reported. The checks run in this order:
   * discovery running, then a pending discovery retry, then a finished discovery that found
   * nothing with an empty queue, then plain waiting. Only a reported active app reads as running.
   */
  private void refreshFarmMode() {
    if (model.binding != null && !model.binding.visible()) {
      model = MainModel.empty();
    }
    final FarmMode mode = model.control.mode();
    if (mode == FarmMode.RUNNING) {
      final boolean idle = model.status.activeApps() == null || model.status.activeApps().isBlank();
      if (model.discovery.running() && idle) {
        farmModeStatus.setText(strings.get("farm_mode_scanning", R.string.farm_mode_scanning));
      } else if (model.discovery.active() && idle) {
        farmModeStatus.setText(
            strings.get("farm_mode_search_retrying", R.string.farm_mode_search_retrying));
      } else if (idle
          && model.queue.orderedAppIds(model.catalog, model.settings).isEmpty()
          && model.status.lastDiscoveryAt() > 0L
          && model.status.lastDiscoveredCount() == 0) {
        farmModeStatus.setText(strings.get("farm_mode_no_cards", R.string.farm_mode_no_cards));
      } else if (idle) {
        farmModeStatus.setText(
            strings.get("farm_mode_waiting", R.string.farm_mode_waiting));
      } else {
        farmModeStatus.setText(strings.get("farm_mode_running", R.string.farm_mode_running));
      }
    } else if (mode == FarmMode.PAUSED) {
      farmModeStatus.setText(strings.get("farm_mode_paused", R.string.farm_mode_paused));
    } else {
      farmModeStatus.setText(strings.get("farm_mode_stopped", R.string.farm_mode_stopped));
    }
  }

  private void refreshDashboard() {
    if (model.binding != null && !model.binding.visible()) {
      model = MainModel.empty();
    }
    refreshDashboardForOwner();
  }

  /**
   * Returns before the views exist. Everything below reads one model snapshot and one timestamp,
   * so all parts of the dashboard agree.
   */
  private void refreshDashboardForOwner() {
    if (automationStatus == null) {
      return;
    }
    final long now = System.currentTimeMillis();
    final boolean saved = hasSavedSteamSession();
    final String state = model.service.state();
    final boolean connected = "connected".equals(state);
    final boolean discovering = model.discovery.running();
    final boolean retryQueued = model.discovery.active();
    // When a discovery retry is pending, the count is the pages done, nextPage minus one and never
    // below zero. Otherwise it is 100 once any discovery has finished, else 0. For example,
    // nextPage 7 gives 6.
    final int scanned = retryQueued
        ? Math.max(0, model.discovery.nextPage() - 1)
        : model.status.lastDiscoveryAt() > 0L ? 100 : 0;
    // Clamps the page count into 0..100 and uses it directly as the percent against the 100 shown
    // as the total. For example, 6 gives 6, and 140 gives 100.
    final int progress = Math.min(100, Math.max(0, scanned * 100 / 100));
    final FarmMode mode = model.control.mode();
    final List<Integer> gameIds = model.queue.orderedAppIds(model.catalog, model.settings);
    final int[] activeGameIds = model.queue.activeAppIds(model.catalog, model.settings);
    // Counts as farming only in RUNNING mode with at least one active app id in the queue and a
    // non-blank active-apps report from the status store.
    final boolean farming = mode == FarmMode.RUNNING
        && activeGameIds.length > 0
        && model.status.activeApps() != null
        && !model.status.activeApps().isBlank();
    final String statusError = model.service.lastError();
    // Observation errors from the service always win. Otherwise, while connected, the discovery
    // error takes over, even when it is null. For example, connected with service error "x" and no
    // discovery error gives null.
    final String effectiveError =
        statusError != null && statusError.contains("farm_observation_")
            ? statusError
            : connected ? model.discovery.lastError() : statusError;
    final boolean connectionTimedOut =
        AutoFlowState.connectionTimedOut(state, model.service.stateChangedAt(), now);
    // Known error codes become friendly texts. The two steam_result codes share the
    // session-conflict text. A connection timeout is shown only when no error text exists, and
    // anything else is shortened by shortError.
    final String error =
        effectiveError != null
                && (effectiveError.contains("farm_observation_")
                    || "farm_clock_pause_failed".equals(effectiveError))
            ? strings.get("automation_observation_retry", R.string.automation_observation_retry)
            : "steam_result_6".equals(effectiveError) || "steam_result_50".equals(effectiveError)
            ? strings.get("automation_session_conflict", R.string.automation_session_conflict)
            : "steam_playing_blocked".equals(effectiveError)
            ? strings.get("automation_playing_blocked", R.string.automation_playing_blocked)
            : "local_activation_timeout".equals(effectiveError)
            ? strings.get("automation_activation_timeout", R.string.automation_activation_timeout)
            : "network_retry".equals(effectiveError)
            ? strings.get("automation_search_network_retry", R.string.automation_search_network_retry)
            : connectionTimedOut && (effectiveError == null || effectiveError.isBlank())
            ? strings.get("automation_connection_timeout", R.string.automation_connection_timeout)
            : shortError(effectiveError);

    // The stage is derived from the whole snapshot. The action button, the retry dispatch and the
    // texts below all follow this value.
    dashboardStage = AutoFlowState.resolve(
        saved,
        model.service.desired(),
        state,
        discovering,
        mode,
        farming,
        gameIds.isEmpty(),
        model.status.lastDiscoveryAt(),
        effectiveError,
        model.service.stateChangedAt(),
        now);
    // Running mode with a farm observation error on a connected, saved session is forced to
    // ATTENTION, whatever resolve chose.
    if (saved
        && connected
        && mode == FarmMode.RUNNING
        && effectiveError != null
        && effectiveError.contains("farm_observation_")) {
      dashboardStage = AutoFlowState.Stage.ATTENTION;
    }

    if (!saved || dashboardStage == AutoFlowState.Stage.NEED_AUTH) {
      stepSession.setText(strings.get("step_session_needed", R.string.step_session_needed));
    } else if (connected) {
      stepSession.setText(strings.get("step_session_done", R.string.step_session_done));
    } else {
      stepSession.setText(strings.get("step_session_working", R.string.step_session_working));
    }

    if (discovering) {
      stepDiscovery.setText(
          strings.format("step_discovery_working", R.string.step_discovery_working, progress));
    } else if (retryQueued) {
      stepDiscovery.setText(strings.get("step_discovery_retry", R.string.step_discovery_retry));
    } else if (model.status.lastDiscoveryAt() > 0L) {
      stepDiscovery.setText(strings.get("step_discovery_done", R.string.step_discovery_done));
    } else {
      stepDiscovery.setText(strings.get("step_discovery", R.string.step_discovery));
    }

    if (mode == FarmMode.PAUSED) {
      stepFarming.setText(strings.get("step_farming_paused", R.string.step_farming_paused));
    } else if (farming) {
      stepFarming.setText(strings.get("step_farming_running", R.string.step_farming_running));
    } else if (dashboardStage == AutoFlowState.Stage.QUEUEING) {
      stepFarming.setText(strings.get("step_farming_preparing", R.string.step_farming_preparing));
    } else if (!discovering && !retryQueued) {
      stepFarming.setText(
          dashboardStage == AutoFlowState.Stage.IDLE
              ? strings.get("step_farming_empty", R.string.step_farming_empty)
              : strings.get("step_farming_waiting", R.string.step_farming_waiting));
    } else {
      stepFarming.setText(strings.get("step_farming_after_search", R.string.step_farming_after_search));
    }

    // Found ids are counted only while a discovery retry is pending. Otherwise the counters show
    // 0.
    final var found = retryQueued ? model.discovery.foundIds() : Collections.<Integer>emptyList();
    final String scanTitle =
        strings.format(
            "automation_scan_progress",
            R.string.automation_scan_progress,
            scanned,
            100,
            found.size());

    // The FARMING, PAUSED, STOPPED and WAITING hints copy the farmModeStatus text, and CONNECTING
    // copies serviceStatus. So refreshFarmMode and refreshServiceStatus must run before this
    // method, as they do in uiRefresh and renderPrivateModel.
    switch (dashboardStage) {
      case DISCOVERING -> {
        automationStatus.setText(strings.get("automation_scanning", R.string.automation_scanning));
        automationHint.setText(scanTitle);
      }
      case FARMING_REFRESHING -> {
        automationStatus.setText(
            strings.get("automation_farming_refreshing", R.string.automation_farming_refreshing));
        automationHint.setText(scanTitle);
      }
      case QUEUEING -> {
        automationStatus.setText(strings.get("automation_queueing", R.string.automation_queueing));
        automationHint.setText(
            strings.get("automation_queueing_detail", R.string.automation_queueing_detail));
      }
      case FARMING -> {
        automationStatus.setText(strings.get("automation_farming", R.string.automation_farming));
        automationHint.setText(farmModeStatus.getText());
      }
      case PAUSED -> {
        automationStatus.setText(strings.get("automation_paused", R.string.automation_paused));
        automationHint.setText(farmModeStatus.getText());
      }
      case STOPPED -> {
        automationStatus.setText(strings.get("automation_stopped", R.string.automation_stopped));
        automationHint.setText(farmModeStatus.getText());
      }
      case IDLE -> {
        automationStatus.setText(strings.get("automation_idle", R.string.automation_idle));
        automationHint.setText(strings.get("automation_idle_detail", R.string.automation_idle_detail));
      }
      case CONNECTING -> {
        automationStatus.setText(strings.get("automation_connecting", R.string.automation_connecting));
        automationHint.setText(serviceStatus.getText());
      }
      case RECONNECTING -> {
        automationStatus.setText(strings.get("automation_reconnecting", R.string.automation_reconnecting));
        automationHint.setText(
            effectiveError == null || effectiveError.isBlank()
                ? serviceStatus.getText()
                : strings.format("automation_attention_detail", R.string.automation_attention_detail, error));
      }
      case ATTENTION -> {
        if (retryQueued && connected) {
          automationStatus.setText(
              strings.get("automation_search_retrying", R.string.automation_search_retrying));
          automationHint.setText(
              strings.format(
                  "automation_search_retrying_detail",
                  R.string.automation_search_retrying_detail,
                  scanned,
                  100,
                  found.size(),
                  error));
        } else {
          automationStatus.setText(strings.get("automation_error", R.string.automation_error));
          automationHint.setText(
              strings.format("automation_attention_detail", R.string.automation_attention_detail, error));
        }
      }
      case WAITING -> {
        if (retryQueued && connected) {
          automationStatus.setText(
              strings.get("automation_search_retrying", R.string.automation_search_retrying));
          automationHint.setText(
              strings.format(
                  "overall_retrying",
                  R.string.overall_retrying,
                  scanned,
                  100,
                  found.size()));
        } else {
          automationStatus.setText(strings.get("automation_waiting", R.string.automation_waiting));
          automationHint.setText(farmModeStatus.getText());
        }
      }
      case NEED_AUTH -> {
        automationStatus.setText(strings.get("automation_need_auth", R.string.automation_need_auth));
        automationHint.setText(strings.get("automation_hint_default", R.string.automation_hint_default));
      }
    }
    // AutoFlowState maps the stage and the scan percent to the single automation bar value.
    automationProgress.setProgress(AutoFlowState.progress(dashboardStage, progress), true);
    renderNextAction(dashboardStage, now, scanned, found.size());
    renderLastAutomaticEvent();

    // The last-event line and the scan status are hidden while a discovery retry is pending, and
    // the retry button is always kept hidden and disabled.
    automationLastEvent.setVisibility(retryQueued ? View.GONE : View.VISIBLE);

    automationRetry.setVisibility(View.GONE);
    automationRetry.setEnabled(false);
    cardDropScanStatus.setVisibility(retryQueued ? View.GONE : View.VISIBLE);

    // The game shown is the first active app, else the first queued app, else -1 for none.
    final int currentGame = activeGameIds.length > 0 ? activeGameIds[0]
        : !gameIds.isEmpty() ? gameIds.get(0) : -1;
    farmGameId = currentGame;
    if (farmHero != null) {
      farmHero.setVisibility(currentGame > 0 ? View.VISIBLE : View.GONE);
      // Artwork is reloaded only when the chosen game changes. Earlier loads are released first,
      // and the tinted placeholder icon stays until the preview arrives.
      if (currentGame != shownFarmGame) {
        shownFarmGame = currentGame;
        farmMedia.releaseAll();
        farmHero.setImageResource(R.drawable.ic_nav_cards);
        farmHero.setImageTintList(ColorStateList.valueOf(model.heroTint));
        if (currentGame > 0) {
          // Loads the app's header artwork at 460 by 215, cached under a key built from the app
          // id.
          farmMedia.loadPreview(
              farmHero,
              "https://cdn.akamai.steamstatic.com/steam/apps/" + currentGame + "/header.jpg",
              "farm-hero:" + currentGame,
              460,
              215);
        }
      }
    }
    if (currentGame > 0) {
      // Unknown games report -1, which clamps to 0. Initial is at least remaining, and obtained is
      // the difference. For example, remaining 2 and initial 5 give obtained 3 on a bar of 5,
      // while an unknown game gives 0 of 0 on a bar with max 1.
      final int remaining = Math.max(0, model.catalog.dropsRemaining(currentGame));
      final int initial = Math.max(remaining, model.catalog.initialDrops(currentGame));
      final int obtained = Math.max(0, initial - remaining);
      currentGameTitle.setText(model.catalog.displayName(currentGame));
      currentGameDetails.setText(
          strings.format("farm_current_progress", R.string.farm_current_progress, obtained, initial, remaining));
      gameProgressBar.setMax(Math.max(1, initial));
      gameProgressBar.setProgress(Math.min(initial, obtained), true);
    } else if (discovering) {
      currentGameTitle.setText(strings.get("current_game_searching", R.string.current_game_searching));
      currentGameDetails.setText(
          strings.format("current_game_search_progress", R.string.current_game_search_progress, scanned, 100, found.size()));
      gameProgressBar.setMax(100);
      gameProgressBar.setProgress(progress, true);
    } else if (retryQueued) {
      currentGameTitle.setText(strings.get("current_game_retrying", R.string.current_game_retrying));
      currentGameDetails.setText(
          strings.format("current_game_retry_detail", R.string.current_game_retry_detail, Math.max(1, model.discovery.nextPage()), 100));
      gameProgressBar.setMax(100);
      gameProgressBar.setProgress(progress, true);
    } else if (dashboardStage == AutoFlowState.Stage.IDLE) {
      currentGameTitle.setText(strings.get("current_game_none", R.string.current_game_none));
      currentGameDetails.setText(strings.get("current_game_none_detail", R.string.current_game_none_detail));
      gameProgressBar.setMax(1);
      gameProgressBar.setProgress(0, true);
    } else {
      currentGameTitle.setText(strings.get("current_game_waiting", R.string.current_game_waiting));
      currentGameDetails.setText(strings.get("current_game_no_data", R.string.current_game_no_data));
      gameProgressBar.setMax(1);
      gameProgressBar.setProgress(0, true);
    }

    // Initial uses the persisted queue total when it is positive, else the catalog sum, but is
    // never below remaining plus obtained. For example, persisted 0, catalog 10, remaining 6 and
    // obtained 3 give initial 10 and obtained max(3, 10 - 6) = 4.
    final int queuedRemaining = model.queue.totalRemaining;
    final int queuedObtained = model.status.queueObtainedDrops();
    final int queuedInitial = model.status.queueInitialDrops();
    final int totalQueuedInitial = Math.max(
        queuedInitial <= 0 ? model.queue.totalInitial : queuedInitial,
        queuedRemaining + queuedObtained);
    final int totalQueuedObtained = Math.max(queuedObtained, totalQueuedInitial - queuedRemaining);
    // With no totals and no queued games, the overall line falls back to discovery progress, the
    // empty-result count or no data.
    if (totalQueuedInitial <= 0 && gameIds.isEmpty()) {
      if (discovering) {
        overallDetails.setText(
            strings.format("overall_scanning", R.string.overall_scanning, scanned, 100, found.size()));
        overallProgressBar.setMax(100);
        overallProgressBar.setProgress(progress, true);
      } else if (retryQueued) {
        overallDetails.setText(
            strings.format("overall_retrying", R.string.overall_retrying, scanned, 100, found.size()));
        overallProgressBar.setMax(100);
        overallProgressBar.setProgress(progress, true);
      } else if (dashboardStage == AutoFlowState.Stage.IDLE) {
        overallDetails.setText(
            strings.format(
                "overall_empty_result",
                R.string.overall_empty_result,
                model.status.lastDiscoveredCount()));
        overallProgressBar.setMax(100);
        overallProgressBar.setProgress(100, true);
      } else {
        overallDetails.setText(strings.get("overall_no_data", R.string.overall_no_data));
        overallProgressBar.setMax(1);
        overallProgressBar.setProgress(0, true);
      }
    } else {
      overallDetails.setText(
          strings.format(
              "overall_progress",
              R.string.overall_progress,
              totalQueuedObtained,
              totalQueuedInitial,
              queuedRemaining,
              gameIds.size()));
      overallProgressBar.setMax(Math.max(1, totalQueuedInitial));
      overallProgressBar.setProgress(Math.min(totalQueuedInitial, totalQueuedObtained), true);
    }
    farmGamesMetric.setText(Integer.toString(gameIds.size()));
    farmRemainingMetric.setText(Integer.toString(queuedRemaining));
    farmObtainedMetric.setText(Integer.toString(totalQueuedObtained));

    // In every branch the mode, runtime and queue lines stay hidden, and only the overall block
    // toggles. Those hidden texts are still written, because the hints above copy them.
    final boolean discoveryOnlyRunning = currentGame <= 0 && retryQueued;
    final boolean readyWithoutGames =
        currentGame <= 0
            && dashboardStage == AutoFlowState.Stage.IDLE
            && gameIds.isEmpty();
    if (discoveryOnlyRunning) {
      overallDetails.setVisibility(View.GONE);
      overallProgressBar.setVisibility(View.GONE);
      farmModeStatus.setVisibility(View.GONE);
      farmRuntimeStatus.setVisibility(View.GONE);
      farmQueueStatus.setVisibility(View.GONE);
    } else if (readyWithoutGames) {
      // When there is no active target yet, keep the dashboard compact and focus on the
      // high-priority status + next action. Secondary blocks stay hidden until useful.
      overallDetails.setVisibility(View.GONE);
      overallProgressBar.setVisibility(View.GONE);
      farmModeStatus.setVisibility(View.GONE);
      farmRuntimeStatus.setVisibility(View.GONE);
      farmQueueStatus.setVisibility(View.GONE);
    } else {
      overallDetails.setVisibility(View.VISIBLE);
      overallProgressBar.setVisibility(View.VISIBLE);
      farmModeStatus.setVisibility(View.GONE);
      farmRuntimeStatus.setVisibility(View.GONE);
      farmQueueStatus.setVisibility(View.GONE);
    }

    // The progress card shows whenever there is a current game, a pending retry, queued games or
    // active farming.
    final boolean showProgressCard =
        currentGame > 0 || retryQueued || !gameIds.isEmpty() || farming;
    if (progressCard != null) {
      progressCard.setVisibility(showProgressCard ? View.VISIBLE : View.GONE);
    }
    if (authCompactCard != null) {
      // Keep one compact sign-in affordance regardless of acquired state.
      authCompactCard.setVisibility(View.VISIBLE);
    }
    if (authCompactLabel != null) {
      authCompactLabel.setVisibility(saved ? View.GONE : View.VISIBLE);
    }
    // The service line shows only when signed out and the stage is not NEED_AUTH, which already
    // explains itself.
    serviceStatus.setVisibility(
        !saved && dashboardStage != AutoFlowState.Stage.NEED_AUTH ? View.VISIBLE : View.GONE);
    farmPrimaryAction.setText(
        switch (AutoFlowState.primaryAction(dashboardStage)) {
          case SIGN_IN -> strings.get("steam_auth_open_canonical", R.string.steam_auth_open_canonical);
          case CHECK_NOW -> strings.get("farm_check_now", R.string.farm_check_now);
          case RETRY -> strings.get("automation_retry", R.string.automation_retry);
          case START -> strings.get("farm_start", R.string.farm_start);
          case PAUSE -> strings.get("farm_pause", R.string.farm_pause);
          case RESUME -> strings.get("farm_resume", R.string.farm_resume);
          case WAIT -> strings.get("farm_connecting", R.string.farm_connecting);
        });
    // The label switch covers every action, and only WAIT leaves the button disabled.
    farmPrimaryAction.setEnabled(AutoFlowState.primaryAction(dashboardStage) != AutoFlowState.Action.WAIT);
    // Start, pause and stop buttons follow the mode. Discovery and scanning need a saved,
    // connected session that is not already discovering.
    stopFarmingButton.setVisibility(mode == FarmMode.STOPPED ? View.GONE : View.VISIBLE);
    stopFarmingButton.setEnabled(mode != FarmMode.STOPPED);
    startFarmingButton.setEnabled(mode != FarmMode.RUNNING);
    pauseFarmingButton.setEnabled(mode == FarmMode.RUNNING);
    stepDiscovery.setEnabled(saved && connected && !discovering);
    scanCardDrops.setEnabled(saved && connected && !discovering);
    stepFarming.setEnabled(saved);
    if (authPanel != null && saved) {
      authPanel.setVisibility(View.GONE);
    }
  }

  /**
   * Builds views that the layout does not have. The artwork goes first inside progressCard, which
   * must be a LinearLayout for the cast. The metrics row is inserted into automationCard just
   * before automationProgress. Both progress bars take the theme's primary color.
   */
  private void initFarmPresentation() {
    farmMedia = new NexusMediaClient(this);
    final var parent = (LinearLayout) progressCard;
    farmHero = new ImageView(this);
    farmHero.setScaleType(ImageView.ScaleType.CENTER_CROP);
    farmHero.setContentDescription(getString(R.string.farm_game_art));
    NexusDesignSystem.styleSurface(this, farmHero, ThemePreferences.palette(this), 18);
    farmHero.setClipToOutline(true);
    final var heroParams =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            ExperienceViews.dp(this, 144));
    heroParams.bottomMargin = ExperienceViews.dp(this, 12);
    parent.addView(farmHero, 0, heroParams);
    farmHero.setVisibility(View.GONE);
    farmHero.setOnClickListener(view -> openFarmGame());
    currentGameTitle.setOnClickListener(view -> openFarmGame());

    final var metrics = new LinearLayout(this);
    farmGamesMetric = farmMetric(metrics, R.string.queue_metric_games);
    farmRemainingMetric = farmMetric(metrics, R.string.farm_metric_remaining);
    farmObtainedMetric = farmMetric(metrics, R.string.farm_metric_obtained);
    final var automationCard = (LinearLayout) findViewById(R.id.automationCard);
    final var metricParams =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    metricParams.topMargin = ExperienceViews.dp(this, 12);
    automationCard.addView(
        metrics,
        automationCard.indexOfChild(automationProgress),
        metricParams);
    ((TextView) findViewById(R.id.title)).setText(R.string.farm_dashboard_title);
    ((TextView) findViewById(R.id.subtitle)).setText(R.string.farm_dashboard_description);
    gameProgressBar.setProgressTintList(
        ColorStateList.valueOf(ThemePreferences.palette(this).primary));
    // Copies the tint already set on the game bar, so both bars always match.
    overallProgressBar.setProgressTintList(gameProgressBar.getProgressTintList());
  }

  /**
   * Each tile gets weight 1 and zero width, so the three metrics share the row equally. The bold
   * value view is returned so the dashboard can update the number.
   */
  private TextView farmMetric(LinearLayout parent, int titleRes) {
    final var tile = ExperienceViews.column(this);
    final int padding = ExperienceViews.dp(this, 8);
    tile.setPadding(padding, padding, padding, padding);
    NexusDesignSystem.styleSurface(
        this,
        tile,
        ThemePreferences.palette(this),
        14);
    final var value = ExperienceViews.text(this, "0", 24);
    value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    tile.addView(value);
    tile.addView(ExperienceViews.text(this, getString(titleRes), 12));
    final var params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    params.setMarginEnd(ExperienceViews.dp(this, 4));
    parent.addView(tile, params);
    return value;
  }

  /**
   * Does nothing until a dashboard render has picked a positive app id.
   */
  private void openFarmGame() {
    if (farmGameId > 0) {
      startActivity(new Intent(this, GameDetailActivity.class).putExtra("app_id", farmGameId));
    }
  }

  /**
   * Writes the next-step text for the given stage. IDLE and WAITING use the time AutoFlowState
   * derives from the next attempt and the last discovery. ATTENTION prefers a future discovery
   * attempt, then a future reconnect, else a generic retry. FARMING shows the next drop check when
   * one is scheduled.
   */
  private void renderNextAction(
      AutoFlowState.Stage stage, long now, int scanned, int found) {
    switch (stage) {
      case NEED_AUTH ->
          automationNextAction.setText(
              strings.get("automation_next_auth", R.string.automation_next_auth));
      case IDLE -> {
        final long discoveryAt = AutoFlowState.nextDiscoveryAt(
            model.discovery.nextAttemptAt(), model.status.lastDiscoveryAt());
        automationNextAction.setText(
            strings.format(
                "automation_next_discovery",
                R.string.automation_next_discovery,
                relativeFuture(discoveryAt, now)));
      }
      case ATTENTION -> {
        final long attemptAt = model.discovery.nextAttemptAt();
        final long reconnectAt = model.service.nextReconnectAt();
        if (attemptAt > now) {
          automationNextAction.setText(
              strings.format(
                  "automation_next_discovery",
                  R.string.automation_next_discovery,
                  relativeFuture(attemptAt, now)));
        } else if (reconnectAt > now) {
          automationNextAction.setText(
              strings.format(
                  "automation_next_reconnect",
                  R.string.automation_next_reconnect,
                  relativeFuture(reconnectAt, now)));
        } else {
          automationNextAction.setText(
              strings.get("automation_next_retry", R.string.automation_next_retry));
        }
      }
      case WAITING -> {
        final long discoveryAt = AutoFlowState.nextDiscoveryAt(
            model.discovery.nextAttemptAt(), model.status.lastDiscoveryAt());
        automationNextAction.setText(
            discoveryAt > now
                ? strings.format(
                    "automation_next_discovery",
                    R.string.automation_next_discovery,
                    relativeFuture(discoveryAt, now))
                : strings.get("automation_next_retry", R.string.automation_next_retry));
      }
      case RECONNECTING -> {
        final long reconnectAt = model.service.nextReconnectAt();
        automationNextAction.setText(
            reconnectAt <= now
                ? strings.get("automation_connecting_now", R.string.automation_connecting_now)
                : strings.format(
                    "automation_next_reconnect",
                    R.string.automation_next_reconnect,
                    relativeFuture(reconnectAt, now)));
      }
      case QUEUEING ->
          automationNextAction.setText(
              strings.get("automation_next_applying", R.string.automation_next_applying));
      case DISCOVERING ->
          automationNextAction.setText(
              strings.get("automation_next_after_search", R.string.automation_next_after_search));
      case CONNECTING ->
          automationNextAction.setText(
              strings.get("automation_connecting_now", R.string.automation_connecting_now));
      case PAUSED ->
          automationNextAction.setText(
              strings.get("automation_next_paused", R.string.automation_next_paused));
      case STOPPED ->
          automationNextAction.setText(
              strings.get("automation_next_stopped", R.string.automation_next_stopped));
      case FARMING_REFRESHING ->
          automationNextAction.setText(
              strings.get("automation_next_refresh_queue", R.string.automation_next_refresh_queue));
      case FARMING -> {
        final long dropCheckAt = model.status.nextDropCheckAt();
        automationNextAction.setText(
            dropCheckAt > 0L
                ? strings.format(
                    "automation_next_drop_check",
                    R.string.automation_next_drop_check,
                    relativeFuture(dropCheckAt, now))
                : strings.get("automation_next_applying", R.string.automation_next_applying));
      }
    }
  }

  /**
   * The newest of last drop, last discovery and last connection is shown. Ties favor the drop,
   * then discovery. For example, drop 0, discovery 100 and connected 100 show the discovery.
   */
  private void renderLastAutomaticEvent() {
    final long dropAt = model.status.lastDropAt();
    final long discoveryAt = model.status.lastDiscoveryAt();
    final long connectedAt = model.service.lastConnectedAt();
    if (dropAt > 0L && dropAt >= discoveryAt && dropAt >= connectedAt) {
      automationLastEvent.setText(
          strings.format(
              "automation_last_drop",
              R.string.automation_last_drop,
              model.catalog.displayName(model.status.lastDropAppId()),
              formatClock(dropAt)));
    } else if (discoveryAt > 0L && discoveryAt >= connectedAt) {
      automationLastEvent.setText(
          strings.format(
              "automation_last_discovery",
              R.string.automation_last_discovery,
              model.status.lastDiscoveredCount(),
              formatClock(discoveryAt)));
    } else if (connectedAt > 0L) {
      automationLastEvent.setText(
          strings.format("automation_last_connected", R.string.automation_last_connected, formatClock(connectedAt)));
    } else {
      automationLastEvent.setText(strings.get("automation_no_event", R.string.automation_no_event));
    }
  }

  /**
   * Times at or before zero, or under 1.5 seconds away, read as now. Each unit rounds up from the
   * one below. For example, 59,500 ms gives 60 s and therefore 1 minute, 61,000 ms gives 61 s and
   * therefore 2 minutes, and 3,600,001 ms gives 61 minutes and therefore 2 hours.
   */
  private String relativeFuture(long at, long now) {
    final long delayMs = Math.max(0L, at - now);
    if (at <= 0L || delayMs < 1_500L) {
      return strings.get("relative_now", R.string.relative_now);
    }
    final long seconds = (delayMs + 999L) / 1_000L;
    if (seconds < 60L) {
      return strings.format("relative_seconds", R.string.relative_seconds, seconds);
    }
    final long minutes = (seconds + 59L) / 60L;
    if (minutes < 60L) {
      return strings.format("relative_minutes", R.string.relative_minutes, minutes);
    }
    return strings.format("relative_hours", R.string.relative_hours, (minutes + 59L) / 60L);
  }

  /**
   * Compares era, year and day of year in the default time zone. An instant from today prints time
   * only, and any other day prints date and time, both in the model's locale.
   */
  private String formatClock(long instant) {
    final var now = Calendar.getInstance();
    final var then = Calendar.getInstance();
    then.setTimeInMillis(instant);
    final boolean today =
        now.get(Calendar.ERA) == then.get(Calendar.ERA)
            && now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
            && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    final var formatter =
        today
            ? DateFormat.getTimeInstance(DateFormat.SHORT, model.locale)
            : DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, model.locale);
    return formatter.format(new Date(instant));
  }

  /**
   * Blank or null becomes a dash. Line breaks become spaces, and the trimmed text is cut to its
   * first 120 characters.
   */
  private static String shortError(String value) {
    if (value == null || value.isBlank()) {
      return "—";
    }
    final String compact = value.replace('\n', ' ').replace('\r', ' ').trim();
    return compact.substring(0, Math.min(120, compact.length()));
  }

  /**
   * The mutation runs asynchronously, so the refresh here still shows the old queue. The new one
   * appears when the mutation callback requests a model.
   */
  private void addFarmApp() {
    Observability.feature(this, "farm_queue_add");
    final int appId = parsePositiveInt(farmAppId.getText().toString());
    if (appId <= 0) {
      farmQueueStatus.setText(strings.get("farm_invalid_app_id", R.string.farm_invalid_app_id));
      return;
    }
    queueMutation(store -> store.add(appId));
    farmAppId.setText("");
    refreshFarmQueue();
  }

  /**
   * Taking the next command generation invalidates any service command still pending or waiting
   * for the lock, so it cannot start after the clear. The worker empties the queue, stops farming,
   * clears queue progress and records an empty plan for the bound owner.
   */
  private void clearFarmQueue() {
    Observability.feature(this, "farm_queue_clear");
    final NexusPrivateUiWork.Binding binding = model.binding;
    if (binding == null || !binding.visible()) {
      return;
    }
    commandOrder.next();
    final Context context = getApplicationContext();
    queueMutation(
        store -> {
          store.clear();
          new FarmControlStore(context, binding.owner).setMode(FarmMode.STOPPED);
          final var statusStore = new FarmStatusStore(context, binding.owner);
          statusStore.clearQueueProgress();
          statusStore.markPlan(new int[0], System.currentTimeMillis());
        });
    refreshFarmQueue();
    refreshFarmRuntime();
    refreshFarmMode();
  }

  /**
   * Accepts 1 to 32. The value is also passed along so the callback can tell whether the box still
   * shows what was saved.
   */
  private void applyFarmConcurrency() {
    Observability.feature(this, "farm_concurrency_apply");
    final int concurrency = parsePositiveInt(farmConcurrency.getText().toString());
    if (concurrency < 1 || concurrency > 32) {
      farmQueueStatus.setText(strings.get("farm_invalid_concurrency", R.string.farm_invalid_concurrency));
      return;
    }
    queueMutation(store -> store.setMaxConcurrent(concurrency), concurrency);
    refreshFarmQueue();
  }

  /**
   * Messages are checked in order: a search building the queue shows its found count, a finished
   * search that found nothing says so, then an empty queue. A filled queue shows its description
   * with the active count in auto strategy, or with the configured maximum otherwise.
   */
  private void refreshFarmQueue() {
    if (model.binding != null && !model.binding.visible()) {
      model = MainModel.empty();
    }
    model.queue.orderedAppIds(model.catalog, model.settings);
    final String description = model.queue.description;
    if (description.isEmpty() && model.discovery.running()) {
      farmQueueStatus.setText(
          strings.format("farm_queue_building", R.string.farm_queue_building, model.discovery.foundIds().size()));
      return;
    }
    if (description.isEmpty()
        && !model.discovery.active()
        && model.status.lastDiscoveryAt() > 0L
        && model.status.lastDiscoveredCount() == 0) {
      farmQueueStatus.setText(
          strings.get("farm_queue_empty_after_search", R.string.farm_queue_empty_after_search));
      return;
    }
    if (description.isEmpty()) {
      farmQueueStatus.setText(strings.get("farm_queue_empty", R.string.farm_queue_empty));
      return;
    }
    if (model.settings.autoStrategy()) {
      farmQueueStatus.setText(
          strings.format(
              "farm_queue_value_auto",
              R.string.farm_queue_value_auto,
              description,
              model.queue.activeAppIds(model.catalog, model.settings).length));
    } else {
      farmQueueStatus.setText(
          strings.format("farm_queue_value", R.string.farm_queue_value, description, model.queue.maxConcurrent()));
    }
  }

  /**
   * Describes runtime in order: a search with no plan or active apps shows page progress and
   * pending drop checks. A pending retry shows its next page and time. A finished search that
   * found nothing shows no cards, plus the next attempt if one is in the future. Otherwise the
   * text is idle, or a summary.
   */
  private void refreshFarmRuntime() {
    if (model.binding != null && !model.binding.visible()) {
      model = MainModel.empty();
    }
    final String active = model.status.activeApps();
    final var plannedIds =
        model.queue.orderedAppIds(model.catalog, model.settings);
    final boolean searchRunning = model.discovery.running();
    final boolean hasActive = active != null && !active.isBlank();
    final boolean hasPlan = !plannedIds.isEmpty();
    if (searchRunning && !hasPlan && !hasActive) {
      final var running = new StringBuilder(
          strings.format(
              "farm_runtime_scanning",
              R.string.farm_runtime_scanning,
              Math.max(0, model.discovery.nextPage() - 1),
              100,
              model.discovery.foundIds().size()));
      running.append('\n').append(strings.get("farm_drop_checks_pending", R.string.farm_drop_checks_pending));
      farmRuntimeStatus.setText(running.toString());
      return;
    }
    if (model.discovery.active() && !searchRunning && !hasPlan && !hasActive) {
      farmRuntimeStatus.setText(
          strings.format(
              "farm_search_retry_pending",
              R.string.farm_search_retry_pending,
              Math.max(1, model.discovery.nextPage()),
              100,
              relativeFuture(model.discovery.nextAttemptAt(), System.currentTimeMillis())));
      return;
    }
    if (!model.discovery.active() && !hasPlan && !hasActive
        && model.status.lastDiscoveryAt() > 0L && model.status.lastDiscoveredCount() == 0) {
      final var empty = new StringBuilder(
          strings.get("farm_runtime_no_cards", R.string.farm_runtime_no_cards));
      final long nextAttemptAt = model.discovery.nextAttemptAt();
      if (nextAttemptAt > System.currentTimeMillis()) {
        empty.append('\n').append(
                strings.format(
                    "farm_next_discovery",
                    R.string.farm_next_discovery,
                    relativeFuture(nextAttemptAt, System.currentTimeMillis())));
      }
      farmRuntimeStatus.setText(empty.toString());
      return;
    }
    if (!hasPlan && !hasActive) {
      farmRuntimeStatus.setText(
          strings.get("farm_runtime_idle", R.string.farm_runtime_idle));
      return;
    }
    final int remaining = model.queue.totalRemaining;
    final int obtained = model.status.queueObtainedDrops();
    final int persistedInitial = model.status.queueInitialDrops();
    // Same totals rule as the dashboard. The persisted initial or the catalog sum is used, and
    // never less than remaining plus obtained.
    final int initial =
        Math.max(persistedInitial <= 0 ? model.queue.totalInitial : persistedInitial, remaining + obtained);
    final int completed = Math.max(obtained, initial - remaining);

    final var summary = new StringBuilder();
    summary.append(hasActive
        ? strings.format("farm_runtime_active", R.string.farm_runtime_active, active)
        : strings.get("farm_runtime_idle", R.string.farm_runtime_idle));
    if (initial <= 0 && remaining <= 0 && completed <= 0) {
      summary.append('\n').append(
          strings.get("farm_cards_pending", R.string.farm_cards_pending));
    } else {
      summary.append('\n').append(
              strings.format(
                  "farm_cards_summary",
                  R.string.farm_cards_summary,
                  initial,
                  remaining,
                  completed));
    }
    final var currentActiveIds = model.queue.activeAppIds(model.catalog, model.settings);
    if (hasActive && currentActiveIds.length > 0) {
      final int appId = currentActiveIds[0];
      final int appRemaining = Math.max(0, model.catalog.dropsRemaining(appId));
      final int appInitial = Math.max(appRemaining, model.catalog.initialDrops(appId));
      final int appCompleted = Math.max(0, appInitial - appRemaining);
      if (appInitial > 0 || appRemaining > 0 || appCompleted > 0) {
        summary.append('\n').append(
                strings.format(
                    "farm_current_game_summary",
                    R.string.farm_current_game_summary,
                    model.catalog.displayName(appId),
                    appInitial,
                    appRemaining,
                    appCompleted));
      }
    }
    // Check times older than the latest discovery or plan belong to an earlier plan and are
    // hidden. For example, plan at 1000, last check at 900 and next check at 1200 show only the
    // next check.
    final long planAt = model.status.lastPlanAt();
    final long activityAt = Math.max(model.status.lastDiscoveryAt(), planAt);
    long lastCheck = model.status.lastDropCheckAt();
    if (lastCheck <= 0L || (activityAt > 0L && lastCheck < activityAt)) {
      lastCheck = 0L;
    }
    long nextCheck = model.status.nextDropCheckAt();
    if (nextCheck <= 0L || (activityAt > 0L && nextCheck < activityAt)) {
      nextCheck = 0L;
    }
    if (lastCheck > 0L || nextCheck > 0L) {
      final String lastCheckText = lastCheck > 0L ? formatClock(lastCheck) : "—";
      final String nextCheckText = nextCheck > 0L ? formatClock(nextCheck) : "—";
      summary.append('\n');
      summary.append(
          strings.format(
              "farm_check_schedule",
              R.string.farm_check_schedule,
              lastCheckText,
              nextCheckText));
    }
    farmRuntimeStatus.setText(summary.toString());
  }

  /**
   * An empty mutation still goes through FarmQueueCommand for the bound account, so the result is
   * reported and the model reloads.
   */
  private void notifyFarmPlanChanged() {
    queueMutation(store -> {});
  }

  /**
   * Without an input snapshot, sameInputLogin is always false.
   */
  private static MainModel loadModel(NexusPrivateUiWork.Binding binding) throws Exception {
    return loadModel(binding, null);
  }

  /**
   * Runs on the reader thread while holding SessionBoundary.EFFECTS, the same lock that service
   * command dispatch holds, so a read never interleaves with a command launch. binding.check()
   * runs before any store is read and again before the result is returned.
   */
  private static MainModel loadModel(
      NexusPrivateUiWork.Binding binding, SteamSessionStore.Snapshot expectedInput)
      throws Exception {
    synchronized (SessionBoundary.EFFECTS) {
      binding.check();
      final Context app = binding.app;
      final var sessionStore = new SessionStateStore(app);
      final var queue = new FarmQueueStore(app, binding.owner);
      final var catalog = new FarmCatalogStore(app, binding.owner);
      final var control = new FarmControlStore(app, binding.owner);
      final var status = new FarmStatusStore(app, binding.owner);
      final var discovery = new DiscoveryStateStore(app, binding.owner);
      final var settings = new FarmSettingsStore(app);
      try (var sessionScope = FarmAccountPreferences.renderScope(app)) {
        // Copies and clones make the model a snapshot that later store changes cannot alter.
        final var orderedIds = List.copyOf(queue.orderedAppIds(catalog, settings));
        final var found = List.copyOf(discovery.foundIds());
        final int[] active = queue.activeAppIds(catalog, settings).clone();
        // Catalog entries are loaded only for ids the screen can show: the queue, found, active
        // and last-drop apps. Non-positive ids are skipped, so CatalogView falls back to the plain
        // id and -1 for them.
        final Set<Integer> interesting = new HashSet<>(orderedIds);
        interesting.addAll(found);
        for (final int appId : active) {
          interesting.add(appId);
        }
        interesting.add(status.lastDropAppId());
        final Map<Integer, GameView> games = new HashMap<>();
        for (final int appId : interesting) {
          if (appId > 0) {
            games.put(
                appId,
                new GameView(
                    catalog.displayName(appId),
                    catalog.dropsRemaining(appId),
                    catalog.initialDrops(appId)));
          }
        }
        final AuthTokens tokens = binding.expected.tokens;
        // The concurrency input belongs to the same login only when the snapshot it was
        // filled for is still the current session.
        final boolean sameInputLogin =
            expectedInput != null
                && (expectedInput.tokens == null
                    ? tokens == null
                    : new SteamSessionStore(app).isCurrent(expectedInput));
        final boolean usable = tokens != null && tokens.isUsable();
        // An empty owner is never desired, so a missing account cannot resume a session.
        final boolean desired =
            !binding.owner.isEmpty() && sessionStore.desiredForOwner(binding.owner);
        // Without tokens the state is reported as stopped, whatever the store holds.
        final String state = tokens == null ? "stopped" : sessionStore.state();
        final MainModel result =
            new MainModel(
                binding,
                SessionAuthPolicy.canUseSavedSession(usable, state),
                tokens == null
                    ? ""
                    : tokens.accountName.isEmpty() ? tokens.steamId : tokens.accountName,
                new SessionView(
                    desired,
                    state,
                    sessionStore.stateChangedAt(),
                    sessionStore.lastError(),
                    sessionStore.lastConnectedAt(),
                    sessionStore.nextReconnectAt()),
                new ControlView(control.mode()),
                new SettingsView(settings.autoStart(), settings.autoStrategy()),
                new StatusView(
                    status.activeApps(),
                    status.lastDiscoveryAt(),
                    status.lastDiscoveredCount(),
                    status.queueInitialDrops(),
                    status.queueObtainedDrops(),
                    status.lastPlanAt(),
                    status.lastDropCheckAt(),
                    status.nextDropCheckAt(),
                    status.lastDropAt(),
                    status.lastDropAppId()),
                new DiscoveryView(
                    discovery.running(),
                    discovery.active(),
                    discovery.nextPage(),
                    found,
                    discovery.nextAttemptAt(),
                    discovery.lastError()),
                new QueueView(
                    orderedIds,
                    active,
                    queue.maxConcurrent(),
                    catalog.totalRemaining(orderedIds),
                    catalog.totalInitial(orderedIds),
                    catalog.describeQueue(orderedIds)),
                new CatalogView(Map.copyOf(games)),
                new RuntimeControl(app).farmingAllowed(),
                LanguagePreferences.locale(app),
                ThemePreferences.palette(app).onSurfaceSecondary,
                sameInputLogin);
        binding.check();
        return result;
      }
    }
  }

  /**
   * Attaches only once. Any text change not made by code marks the box as user-edited, so model
   * reloads stop overwriting it.
   */
  private void watchConcurrencyInput() {
    if (concurrencyWatcherAttached) {
      return;
    }
    concurrencyWatcherAttached = true;
    farmConcurrency.setText("1");
    farmConcurrency.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable edited) {
            if (!settingConcurrencyInput) {
              concurrencyInputEdited = true;
            }
          }
        });
  }

  /**
   * The box takes the stored value when the user has not edited it, or when it was filled for a
   * different login. For example, "8" typed under account A is replaced by B's stored value after
   * a switch. The account snapshot is updated afterwards for the next read.
   */
  private void acceptPrivateModel(MainModel result) {
    if (!concurrencyInputEdited
        || (concurrencyInputAccount != null && !result.sameInputLogin)) {
      settingConcurrencyInput = true;
      try {
        farmConcurrency.setText(Integer.toString(result.queue.maxConcurrent));
      } finally {
        settingConcurrencyInput = false;
      }
      concurrencyInputEdited = false;
    }
    concurrencyInputAccount = result.binding.expected;
    model = result;
    renderPrivateModel();
    // On the first launch with auto-start, the launch path handles the session, so resume is
    // skipped. Otherwise, including every later resume, a desired session that is not running is
    // restarted.
    if (resumeActionsPending) {
      resumeActionsPending = false;
      final boolean launchHandled = launchAutomationTriggered;
      runLaunchAutomationIfNeeded();
      if (launchHandled || !launchAutomationTriggered) {
        resumeDesiredSessionIfNeeded();
      }
    }
  }

  /**
   * Any identity change restarts the reader and clears the screen. A new read is started only when
   * the new identity matches what is expected.
   */
  private void privateIdentityChanged(boolean expectedMatches) {
    if (!resumed || destroyed) {
      return;
    }
    restartPrivateReader();
    clearPrivateModel();
    if (expectedMatches) {
      requestPrivateModel();
    }
  }

  /**
   * Flags are reset so the next request starts a fresh read instead of waiting behind the one that
   * was stopped.
   */
  private void restartPrivateReader() {
    modelReadInFlight = false;
    modelReadPending = false;
    if (privateWork != null) {
      privateWork.stop();
      privateWork.resume(MainActivity::privateIdentityChanged);
    }
  }

  /**
   * Runs one remembered request, if any, after a read finishes either way, so bursts of requests
   * end in a single final read.
   */
  private void finishModelRead() {
    if (!modelReadPending) {
      return;
    }
    modelReadPending = false;
    requestPrivateModel();
  }

  /**
   * The input account is captured at submit time, because loadModel compares against the snapshot
   * the box was filled for. Success and error both clear the in-flight flag and run any pending
   * request. A refused submit drops both flags.
   */
  private void requestPrivateModel() {
    if (!resumed || destroyed || privateWork == null) {
      return;
    }
    if (modelReadInFlight) {
      modelReadPending = true;
      return;
    }
    modelReadInFlight = true;
    final var expectedInput = concurrencyInputAccount;
    if (!privateWork.submit(
        binding -> loadModel(binding, expectedInput),
        (activity, result) -> {
          activity.modelReadInFlight = false;
          activity.acceptPrivateModel(result);
          activity.finishModelRead();
        },
        (activity, error) -> {
          activity.modelReadInFlight = false;
          // Fail closed instead of retaining a potentially accountless model after a switch.
          if (activity.model.binding != null && !activity.model.binding.visible()) {
            activity.clearPrivateModel();
          }
          activity.finishModelRead();
        })) {
      modelReadInFlight = false;
      modelReadPending = false;
    }
  }

  /**
   * Also cancels the scan and releases artwork. Resetting the shown game makes the next render
   * load artwork afresh. Rendering is skipped until the views exist.
   */
  private void clearPrivateModel() {
    model = MainModel.empty();
    cancelCardDropScan();
    if (authStatus != null) {
      renderPrivateModel();
    }
    if (farmMedia != null) {
      farmMedia.releaseAll();
    }
    shownFarmGame = -1;
    farmGameId = -1;
  }

  /**
   * The order matters: the dashboard copies texts from the service and farm mode lines, so those
   * are rendered before it.
   */
  private void renderPrivateModel() {
    if (model.binding != null && !model.binding.visible()) {
      model = MainModel.empty();
    }
    showStoredSession();
    refreshServiceStatus();
    refreshFarmQueue();
    refreshFarmRuntime();
    refreshFarmMode();
    refreshDashboard();
  }

  /**
   * Each command takes a new generation, and older commands that have not launched yet become
   * stale. On the worker, the generation is checked under the EFFECTS lock both before and after
   * the account-scoped intent is built. STOP_SESSION uses a plain service start and every other
   * action a foreground start. A failed start or a full queue shows the reconnecting text, and a
   * successful start reloads the model.
   */
  private void sendServiceCommand(String action) {
    final NexusPrivateUiWork.Binding binding = model.binding;
    if (binding == null || !binding.visible()) {
      return;
    }
    final long generation = commandOrder.next();
    final Context context = getApplicationContext();
    // Held weakly so a queued command does not keep a finished activity alive.
    final var activity = new WeakReference<>(MainActivity.this);
    try {
      commandOrder.submit(
          () -> {
            boolean started = false;
            try {
              synchronized (SessionBoundary.EFFECTS) {
                if (!commandOrder.current(generation)) {
                  return;
                }
                final var intent =
                    ServiceAccountHandoff.intent(
                        context, binding.expected, binding.epoch, action);
                if (!commandOrder.current(generation)) {
                  return;
                }
                if ("com.talnotia.skazkanexus.action.STOP_SESSION".equals(action)) {
                  context.startService(intent);
                } else {
                  context.startForegroundService(intent);
                }
                started = true;
              }
            } catch (Exception ignored) {
              // A failed start is reported on the main thread below.
            }
            final boolean success = started;
            new Handler(Looper.getMainLooper())
                .post(
                    () -> {
                      final MainActivity visible = activity.get();
                      // A superseded command neither shows its failure nor triggers a reload. Only
                      // the latest command's outcome reaches the screen.
                      if (visible != null
                          && !visible.destroyed
                          && visible.resumed
                          && binding.visible()
                          && commandOrder.current(generation)) {
                        if (!success) {
                          visible.serviceStatus.setText(
                              visible.strings.get(
                                  "service_reconnecting_plain", R.string.service_reconnecting_plain));
                        }
                        visible.requestPrivateModel();
                      }
                    });
          });
    } catch (RejectedExecutionException ignored) {
      serviceStatus.setText(
          strings.get("service_reconnecting_plain", R.string.service_reconnecting_plain));
    }
  }

  /**
   * Zero means no concurrency value was submitted, so the input box bookkeeping is skipped.
   */
  private void queueMutation(FarmQueueCommand.Mutation mutation) {
    queueMutation(mutation, 0);
  }

  /**
   * Unlike service commands, mutations go straight to COMMANDS without superseding, so every one
   * runs. The result is reported only while the activity and binding are still visible. A full
   * queue is reported as DEFERRED.
   */
  private void queueMutation(FarmQueueCommand.Mutation mutation, int submittedConcurrency) {
    final NexusPrivateUiWork.Binding binding = model.binding;
    if (binding == null || !binding.visible()) {
      return;
    }
    final Context context = getApplicationContext();
    final var activity = new WeakReference<>(MainActivity.this);
    try {
      COMMANDS.execute(
          () -> {
            final FarmQueueCommand.Result result =
                FarmQueueCommand.execute(context, binding.expected, binding.epoch, mutation);
            new Handler(Looper.getMainLooper())
                .post(
                    () -> {
                      final MainActivity visible = activity.get();
                      if (visible == null
                          || visible.destroyed
                          || !visible.resumed
                          || !binding.visible()) {
                        return;
                      }
                      FarmQueueCommand.report(visible, result);
                      // Only a saved or refresh-requested result whose value still matches the box
                      // clears the edit mark and restarts the reader. The next read then writes
                      // the stored value back into the box.
                      if (submittedConcurrency > 0
                          && (result == FarmQueueCommand.Result.SAVED
                              || result == FarmQueueCommand.Result.REFRESH_REQUESTED)
                          && parsePositiveInt(visible.farmConcurrency.getText().toString())
                              == submittedConcurrency) {
                        // The saved value matches the input, so the next read may overwrite it.
                        visible.concurrencyInputEdited = false;
                        visible.restartPrivateReader();
                      }
                      visible.requestPrivateModel();
                    });
          });
    } catch (RejectedExecutionException ignored) {
      FarmQueueCommand.report(MainActivity.this, FarmQueueCommand.Result.DEFERRED);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Stops the probe, scan and update observer when the activity leaves the screen. privateWork was
   * already stopped in onPause.
   */
  @Override
  protected void onStop() {
    if (probeWork != null) {
      probeWork.cancel();
    }
    cancelCardDropScan();
    if (dynamicObserver != null) {
      dynamicObserver.cancel();
    }
    UpdateAutomation.detach(this);
    super.onStop();
  }

  /**
   * Each runner is closed rather than cancelled, and the refresh loop is removed, so nothing posts
   * to this instance afterwards.
   */
  @Override
  protected void onDestroy() {
    if (dynamicObserver != null) {
      dynamicObserver.close();
    }
    UpdateAutomation.detach(this);
    destroyed = true;
    resumed = false;
    if (privateWork != null) {
      privateWork.close();
    }
    cancelCardDropScan();
    if (scanWork != null) {
      scanWork.close();
    }
    if (probeWork != null) {
      probeWork.close();
    }
    if (farmMedia != null) {
      farmMedia.releaseAll();
    }
    uiHandler.removeCallbacks(uiRefresh);
    super.onDestroy();
  }

  /**
   * Wraps the probe result so a failed probe can travel to the callback as null.
   */
  private record ProbeOutcome(SteamProbeResult result) {}

  /**
   * Two parts: a generation counter that marks the newest command, and a single-slot mailbox where
   * a newly submitted command replaces one not yet started. For example, if A is running when B
   * and C arrive, B is replaced by C, so only C runs after A. If the executor rejects the drain,
   * the slot is reset and the exception goes back to the caller.
   */
  private static final class CommandOrder {
    private final AtomicLong value = new AtomicLong();
    private Runnable pending;
    private boolean scheduled;

    long next() {
      return value.incrementAndGet();
    }

    boolean current(long token) {
      return value.get() == token;
    }

    void submit(Runnable command) {
      synchronized (this) {
        pending = command;
        // A drain is already scheduled or running and will pick up the replaced command, so no
        // second task is queued.
        if (scheduled) {
          return;
        }
        scheduled = true;
      }
      try {
        COMMANDS.execute(this::drain);
      } catch (RejectedExecutionException rejected) {
        synchronized (this) {
          pending = null;
          scheduled = false;
        }
        throw rejected;
      }
    }

    /**
     * Keeps running commands until the slot is empty. The scheduled flag is cleared under the same
     * lock, so a submit either lands in this loop or schedules a new drain.
     */
    private void drain() {
      while (true) {
        final Runnable next;
        synchronized (this) {
          next = pending;
          pending = null;
          if (next == null) {
            scheduled = false;
            return;
          }
        }
        next.run();
      }
    }
  }

  /**
   * Everything the screen renders, read together under one binding. binding is null only in the
   * empty model. sameInputLogin tells acceptPrivateModel whether the concurrency box belongs to
   * the current login.
   */
  private record MainModel(
      NexusPrivateUiWork.Binding binding,
      boolean saved,
      String accountName,
      SessionView service,
      ControlView control,
      SettingsView settings,
      StatusView status,
      DiscoveryView discovery,
      QueueView queue,
      CatalogView catalog,
      boolean farmingAllowed,
      Locale locale,
      int heroTint,
      boolean sameInputLogin) {
    /**
     * The empty state reads as signed out and stopped: no binding, auto strategy on, maximum
     * concurrency 1 and discovery at page 1, so renders without an account still show sane
     * defaults.
     */
    static MainModel empty() {
      return new MainModel(
          null,
          false,
          "",
          new SessionView(false, "stopped", 0L, "", 0L, 0L),
          new ControlView(FarmMode.STOPPED),
          new SettingsView(false, true),
          new StatusView("", 0L, 0, 0, 0, 0L, 0L, 0L, 0L, 0),
          new DiscoveryView(false, false, 1, Collections.emptyList(), 0L, ""),
          new QueueView(Collections.emptyList(), new int[0], 1, 0, 0, ""),
          new CatalogView(Collections.emptyMap()),
          false,
          Locale.getDefault(),
          0,
          false);
    }
  }

  /**
   * Turns page callbacks from the scan thread into at most one pending main-thread post. Only the
   * latest numbers are shown. active and canceled are shared with cancelCardDropScan, so a cancel
   * can reach the running scan.
   */
  private static final class ScanProgress implements Runnable {
    final AtomicReference<ManualCardDropScan> active = new AtomicReference<>();
    final AtomicBoolean canceled = new AtomicBoolean();
    private final WeakReference<MainActivity> owner;
    private final Handler handler;
    private final int generation;
    private int page;
    private int found;
    private int drops;
    private boolean posted;

    ScanProgress(MainActivity owner, Handler handler, int generation) {
      this.owner = new WeakReference<>(owner);
      this.handler = handler;
      this.generation = generation;
    }

    /**
     * Called on the scan thread. It stores the latest counts and posts only when no post is
     * pending. If the handler refuses the post, the flag is cleared so a later page can try again.
     */
    synchronized void page(int completedPage, int uniqueFound, int grantedDrops) {
      page = completedPage;
      found = uniqueFound;
      drops = grantedDrops;
      if (posted) {
        return;
      }
      posted = true;
      if (!handler.post(this)) {
        posted = false;
      }
    }

    /**
     * Copies the counts and clears the pending flag under the lock, so pages reported while the UI
     * updates trigger a new post. Nothing is shown once the generation, binding or resumed state
     * no longer fits this scan.
     */
    @Override
    public void run() {
      final int completedPage;
      final int uniqueFound;
      final int grantedDrops;
      synchronized (this) {
        completedPage = page;
        uniqueFound = found;
        grantedDrops = drops;
        posted = false;
      }
      final MainActivity activity = owner.get();
      if (activity == null
          || activity.destroyed
          || activity.scanGeneration != generation
          || !activity.resumed
          || activity.scanBinding == null
          || !activity.scanBinding.visible()) {
        return;
      }
      activity.cardDropScanStatus.setText(
          activity.strings.format(
              "scan_card_drops_progress",
              R.string.scan_card_drops_progress,
              completedPage,
              100,
              uniqueFound,
              grantedDrops));
      // Reloads the model so queue numbers follow the scan while it runs. requestPrivateModel
      // merges these requests.
      activity.requestPrivateModel();
    }
  }

  private record SessionView(
      boolean desired,
      String state,
      long stateChangedAt,
      String lastError,
      long lastConnectedAt,
      long nextReconnectAt) {}

  private record ControlView(FarmMode mode) {}

  private record SettingsView(boolean autoStart, boolean autoStrategy) {}

  private record StatusView(
      String activeApps,
      long lastDiscoveryAt,
      int lastDiscoveredCount,
      int queueInitialDrops,
      int queueObtainedDrops,
      long lastPlanAt,
      long lastDropCheckAt,
      long nextDropCheckAt,
      long lastDropAt,
      int lastDropAppId) {}

  private record DiscoveryView(
      boolean running,
      boolean active,
      int nextPage,
      List<Integer> foundIds,
      long nextAttemptAt,
      String lastError) {}

  /**
   * Holds ids fixed at load time. activeAppIds returns a clone, so callers cannot change the
   * stored array.
   */
  private record QueueView(
      List<Integer> ordered,
      int[] active,
      int maxConcurrent,
      int totalRemaining,
      int totalInitial,
      String description) {
    List<Integer> orderedAppIds(CatalogView catalog, SettingsView settings) {
      return ordered;
    }

    int[] activeAppIds(CatalogView catalog, SettingsView settings) {
      return active.clone();
    }
  }

  /**
   * Looks up only the games loaded for the model. An unknown id shows as its number and reports -1
   * counts, which callers clamp to zero.
   */
  private record CatalogView(Map<Integer, GameView> games) {
    String displayName(int appId) {
      final var game = games.get(appId);
      return game == null ? Integer.toString(appId) : game.name;
    }

    int dropsRemaining(int appId) {
      final var game = games.get(appId);
      return game == null ? -1 : game.drops;
    }

    int initialDrops(int appId) {
      final var game = games.get(appId);
      return game == null ? -1 : game.initial;
    }
  }

  /**
   * drops holds the remaining drops and initial the starting count, both as read from the catalog.
   */
  private record GameView(String name, int drops, int initial) {}
}
