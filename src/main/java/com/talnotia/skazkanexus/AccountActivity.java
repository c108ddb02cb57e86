/*
 * Runs the cloud account screen, which shows the signed-in owner's synced settings and lets the
 * user verify, sync, save, restore and resolve a collection conflict. requestFrame asks the models
 * helper to build an immutable Frame in prepare, and its main-thread callback installs the Frame,
 * restyles the buttons and may start one ReadJob subscription. Every user action and every late
 * result is checked by current or privateCurrent against the installed frame's binding and
 * pageEpoch, so work from an earlier session or page is dropped. retire cancels the read and link
 * jobs and hides private state whenever the epoch, owner or visibility changes. Mutations run in
 * runAction while holding the SessionBoundary.EFFECTS lock and report back through actionComplete.
 */
package com.talnotia.skazkanexus;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.skazka.android.component.SkazkaButton;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.account.AccountCloudStore;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.stats.SharedFarmStatsClient;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class AccountActivity extends BaseActivity {
    /**
     * ReadJob results are posted through this main-looper handler because readComplete changes
     * views and activity fields.
     */
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());
    /**
     * One shared daemon thread fires the ReadJob deadlines for all instances, and being a daemon
     * it never keeps the process alive by itself.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES =
            new ScheduledThreadPoolExecutor(1, r -> {
                final var thread = new Thread(r, "nexus-account-ui-deadline");
                thread.setDaemon(true);
                return thread;
            });

    static {
        // post and close cancel every timer they find, so this policy drops the cancelled tasks
        // from the queue at once instead of keeping them until their delay runs out.
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    /**
     * Action codes for action and runAction: SAVE and RESTORE are tested by name, and any other
     * code resolves the conflict, passing true only for KEEP_LOCAL.
     */
    private static final int SAVE = 1;
    private static final int RESTORE = 2;
    private static final int USE_ACCOUNT = 3;
    private static final int KEEP_LOCAL = 4;

    /**
     * Random per instance, so each screen subscribes to the store under its own key.
     */
    private final String subscriberKey =
            "account:" + UUID.randomUUID();
    /**
     * Every button made by button() is recorded here so requestFrame can restyle all of them with
     * the palette of the new frame.
     */
    private final List<Button> styledButtons = new ArrayList<>();
    /**
     * Separate helpers: models builds frames, reads runs ReadJob, links runs LinkJob, and
     * mutations runs actions keyed by owner, so cancelling reads never touches a link in flight.
     */
    private NexusPrivateUiWork<AccountActivity> models;
    private CatalogWork<AccountActivity> reads;
    private CatalogWork<AccountActivity> links;
    private AppMutationWork<AccountActivity> mutations;
    private TextView identity;
    private TextView status;
    private Button conflict;
    private Button verifyButton;
    private Button saveButton;
    private Button restoreButton;
    /**
     * SessionBoundary epoch this page was built for; current() rejects frames whose binding
     * carries a different epoch.
     */
    private long pageEpoch;
    /**
     * Snapshot that is on screen, null while nothing private is shown; hidePrivateState clears it.
     */
    private Frame frame;
    private ReadJob read;
    private LinkJob link;
    /**
     * Limits the automatic read to one per resume or retire; both of those reset it.
     */
    private boolean autoReadAttempted;
    /**
     * True only between onResume and onStop or onDestroy, and every entry point and current()
     * require it.
     */
    private boolean uiActive;

    /**
     * Builds the view tree in code; the helpers are created before onResume uses them, the
     * conflict button starts hidden, and the private buttons start disabled until a frame with a
     * non-empty owner arrives.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        models = new NexusPrivateUiWork<>(this);
        reads = new CatalogWork<>(this);
        links = new CatalogWork<>(this);
        mutations = new AppMutationWork<>(this);
        final var scrollView = new ScrollView(this);
        final var page = new LinearLayout(this);
        page.setId(R.id.responsive_content);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dpValue(20), dpValue(20), dpValue(20), dpValue(32));
        scrollView.addView(page);
        setContentView(scrollView);
        final var back = button(getString(R.string.game_detail_back));
        back.setOnClickListener(v -> finish());
        page.addView(back);
        final var title = new TextView(this);
        title.setText(R.string.cloud_account);
        title.setTextSize(26);
        title.setPadding(0, dpValue(20), 0, dpValue(12));
        page.addView(title);
        identity = new TextView(this);
        identity.setText(R.string.game_metric_unknown);
        identity.setTextSize(14);
        identity.setSingleLine(true);
        identity.setTextIsSelectable(true);
        page.addView(identity);
        final var description = new TextView(this);
        description.setText(R.string.cloud_description);
        description.setPadding(0, dpValue(12), 0, dpValue(12));
        page.addView(description);
        status = new TextView(this);
        status.setPadding(0, dpValue(8), 0, dpValue(16));
        page.addView(status);
        conflict = button(getString(R.string.cloud_resolve));
        conflict.setVisibility(View.GONE);
        conflict.setOnClickListener(v -> showConflict());
        page.addView(conflict);
        verifyButton = button(getString(R.string.cloud_verify));
        verifyButton.setOnClickListener(v -> verify());
        page.addView(verifyButton);
        final var syncButton = button(getString(R.string.cloud_sync));
        syncButton.setOnClickListener(v -> refresh());
        page.addView(syncButton);
        saveButton = button(getString(R.string.cloud_save));
        saveButton.setOnClickListener(v -> save());
        page.addView(saveButton);
        restoreButton = button(getString(R.string.cloud_restore));
        restoreButton.setOnClickListener(v -> restore());
        page.addView(restoreButton);
        // Back and sync stay enabled; verify, save, restore and resolve wait for a signed-in
        // frame.
        enablePrivate(false);
    }

    /**
     * Each resume allows one new automatic read, drops a frame whose session epoch moved on or
     * whose binding is no longer visible, and then requests a fresh frame with autoRead on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        uiActive = true;
        autoReadAttempted = false;
        // The callback given to models.resume retires the page, adopts the current epoch and, only
        // when its captured flag is true, requests a frame again.
        models.resume((activity, captured) -> {
            activity.retire();
            activity.pageEpoch = SessionBoundary.epoch();
            if (captured) {
                activity.requestFrame("", true);
            }
        });
        final long currentEpoch = SessionBoundary.epoch();
        // A frame kept from before onStop is discarded when the session epoch changed in the
        // meantime or its binding stopped being visible, so stale owner data is never reused.
        if (pageEpoch != currentEpoch
                || (frame != null && !frame.binding.visible())) {
            retire();
        }
        pageEpoch = currentEpoch;
        requestFrame("", true);
    }

    /**
     * uiActive is cleared first so any callback that arrives during teardown fails current(); the
     * helpers are stopped, cancelled or detached, not closed, so the screen can resume.
     */
    @Override
    protected void onStop() {
        uiActive = false;
        cancelRead();
        cancelLink();
        if (models != null) models.stop();
        if (reads != null) reads.cancel();
        if (links != null) links.cancel();
        if (mutations != null) mutations.detach();
        super.onStop();
    }

    /**
     * Same teardown as onStop, except that the helpers are closed for good.
     */
    @Override
    protected void onDestroy() {
        uiActive = false;
        cancelRead();
        cancelLink();
        if (models != null) models.close();
        if (reads != null) reads.close();
        if (links != null) links.close();
        if (mutations != null) mutations.close();
        super.onDestroy();
    }

    /**
     * Every button must come from here to be restyled with the theme palette when a frame arrives.
     */
    private Button button(String text) {
        final var button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        styledButtons.add(button);
        return button;
    }

    private void enablePrivate(boolean enabled) {
        if (verifyButton != null) verifyButton.setEnabled(enabled);
        if (saveButton != null) saveButton.setEnabled(enabled);
        if (restoreButton != null) restoreButton.setEnabled(enabled);
        if (conflict != null) conflict.setEnabled(enabled);
    }

    /**
     * A candidate counts as current only if the screen is live, its binding is the same object as
     * the installed frame's binding, that binding's epoch equals pageEpoch, and the binding is
     * still visible. A ReadJob started on frame A is dropped once frame B with a new binding
     * replaced it; a frame rebuilt on A's binding keeps A's jobs current.
     */
    private boolean current(Frame candidate) {
        return uiActive && !isFinishing() && !isDestroyed()
                && candidate != null && frame != null
                && frame.binding == candidate.binding
                && pageEpoch == candidate.binding.epoch
                && candidate.binding.visible();
    }

    /**
     * Private actions also need a signed-in owner, which means a non-empty owner id on the store.
     */
    private boolean privateCurrent(Frame candidate) {
        return current(candidate)
                && !candidate.source.owner.isEmpty();
    }

    /**
     * Clearing frame first makes every later current() check fail, and the views fall back to
     * neutral placeholders with the private buttons disabled.
     */
    private void hidePrivateState() {
        frame = null;
        if (identity != null)
            identity.setText(R.string.game_metric_unknown);
        if (status != null) status.setText(R.string.common_syncing);
        if (conflict != null) conflict.setVisibility(View.GONE);
        enablePrivate(false);
    }

    /**
     * In-flight reads and links are cancelled before hiding so no late result can fill the page
     * again, and the reset flag lets the next frame start an automatic read.
     */
    private void retire() {
        cancelRead();
        cancelLink();
        autoReadAttempted = false;
        hidePrivateState();
    }

    /**
     * Rebuilds the Frame and does nothing while inactive or once the session epoch moved past
     * pageEpoch. error carries the last read or action outcome and picks the status text and
     * conflict visibility; autoRead allows one startRead after install.
     */
    private void requestFrame(String error, boolean autoRead) {
        if (!uiActive || models == null
                || !SessionBoundary.current(pageEpoch)) return;
        final long expectedEpoch = pageEpoch;
        // The worker reuses the retained binding when there is one, so the rebuilt frame still
        // matches by identity and jobs already running on it stay current; otherwise it takes the
        // latest binding.
        final Frame retained = frame;
        final NexusPrivateUiWork.Binding binding = retained == null
                ? null
                : retained.binding;
        // Syncing is shown only when nothing is on screen yet, so a rebuild doesn't blank
        // information the user already sees.
        if (retained == null)
            status.setText(R.string.common_syncing);
        final boolean submitted = models.submit(
                latest -> {
                    final var current = binding == null
                            ? latest
                            : binding;
                    // The latest binding's epoch must still equal the one captured on the main
                    // thread, otherwise the worker fails and the failure callback retires the
                    // page.
                    if (latest.epoch != expectedEpoch) {
                        throw new IOException(
                                "account_page_changed");
                    }
                    current.check();
                    final var prepared = prepare(current);
                    current.check();
                    return prepared;
                },
                (activity, prepared) -> {
                    // Epoch and visibility are checked again on the main thread, because the page
                    // may have changed while prepare ran.
                    if (activity.pageEpoch != expectedEpoch
                            || prepared.binding.epoch != expectedEpoch
                            || !prepared.binding.visible()) return;
                    activity.frame = prepared;
                    activity.identity.setText(
                            prepared.source.owner.isEmpty()
                                    ? activity.getString(
                                            R.string.cloud_sign_in)
                                    : "SteamID · "
                                            + prepared.source.owner);
                    for (final Button button
                            : activity.styledButtons) {
                        SkazkaButton.apply(
                                button,
                                prepared.palette,
                                SkazkaButton.Variant.SECONDARY);
                    }
                    activity.enablePrivate(
                            !prepared.source.owner.isEmpty());
                    // The resolve button appears only when the caller passed collection_changed
                    // and the store reported a conflicting mutation id.
                    activity.conflict.setVisibility(
                            "collection_changed".equals(error)
                                    && !prepared.conflict.mutation
                                            .isEmpty()
                                            ? View.VISIBLE
                                            : View.GONE);
                    // Status text: no owner gives sign-in; no error with pending changes gives
                    // pending; otherwise errorStatus(error), for example an empty error with
                    // pending 0 gives cloud_saved.
                    activity.status.setText(
                            prepared.source.owner.isEmpty()
                                    ? R.string.cloud_sign_in
                                    : error.isEmpty()
                                            && prepared.pending > 0
                                                    ? R.string.cloud_pending
                                                    : errorStatus(
                                                            error));
                    // Only the first frame after a resume or retire starts a read on its own;
                    // later rebuilds from readComplete pass autoRead false.
                    if (autoRead
                            && !activity.autoReadAttempted
                            && !prepared.source
                                    .owner.isEmpty()) {
                        activity.autoReadAttempted = true;
                        activity.startRead(prepared);
                    }
                },
                (activity, ignored) -> {
                    activity.retire();
                    activity.status.setText(
                            R.string.cloud_offline);
                });
        // If the helper refuses the work, the old frame stays on screen and only the status
        // changes to offline.
        if (!submitted)
            status.setText(R.string.cloud_offline);
    }

    /**
     * Runs inside the models worker. With an empty owner, all three JSON objects stay empty and
     * pending stays 0; otherwise it first confirms the store still belongs to that owner, then
     * reads the saved preferences, the conflicting operation, the saved collection for that
     * operation's id, and the pending count.
     */
    private static Frame prepare(
            NexusPrivateUiWork.Binding binding)
            throws Exception {
        binding.check();
        final var source = new AccountCloudStore(
                binding.app,
                binding.expected);
        var preferences = new JSONObject();
        var operation = new JSONObject();
        var collection = new JSONObject();
        int pending = 0;
        if (!source.owner.isEmpty()) {
            if (!source.ownerMatches())
                throw new IOException(
                        "account_owner_changed");
            preferences = source.savedPreferences();
            operation = source.conflictOperation();
            collection = source.savedCollection(
                    operation.optString("id"));
            pending = source.pendingCount();
        }
        // present is true only if the saved preferences have at least one key; theme and language
        // default to the device's current settings, and country defaults to the empty string from
        // optString.
        final var remote = new Remote(
                preferences.length() > 0,
                preferences.optString(
                        "theme",
                        ThemePreferences.mode(
                                binding.app)),
                preferences.optString(
                        "language",
                        LanguagePreferences.language(
                                binding.app)),
                preferences.optString("country"));
        final var operationJson =
                operation.optJSONObject("collection");
        // The operation's local name comes from its embedded collection's name when present,
        // otherwise from member, then op.
        final String operationName =
                operationJson == null
                        ? operation.optString(
                                "member",
                                operation.optString("op"))
                        : operationJson.optString("name");
        // An empty mutation id means there is no conflict. The account-side name falls back to the
        // deleted label when the saved collection lacks a name, and keep is true only for put or
        // delete operations, which controls whether keep-local is offered.
        final var conflict = new Conflict(
                operation.optString("mutationId"),
                collection.optString(
                        "name",
                        binding.app.getString(
                                R.string.cloud_deleted)),
                operationName,
                List.of("put", "delete")
                        .contains(
                                operation.optString("op")));
        final ThemePalette palette =
                ThemePreferences.palette(binding.app);
        // A last check keeps a Frame from being returned for a binding that became invalid during
        // the store reads.
        binding.check();
        return new Frame(
                binding,
                source,
                palette,
                remote,
                conflict,
                pending);
    }

    /**
     * Maps error codes to status strings; any unrecognised non-empty code such as owner_changed or
     * cloud_deadline shows offline.
     */
    private static int errorStatus(String error) {
        if (error.isEmpty()) return R.string.cloud_saved;
        if ("steam_verification_required".equals(error)) {
            return R.string.cloud_verify_needed;
        }
        if ("collection_changed".equals(error)) {
            return R.string.cloud_conflict;
        }
        return R.string.cloud_offline;
    }

    /**
     * Sync button handler: a signed-in current frame restarts the read, an empty page requests a
     * frame with autoRead on, and a frame without an owner or a stale frame only shows the sign-in
     * prompt.
     */
    private void refresh() {
        if (!uiActive) return;
        final boolean currentPrivate = privateCurrent(frame);
        final Frame retained = frame;
        if (currentPrivate) startRead(retained);
        else if (retained == null) requestFrame("", true);
        else status.setText(R.string.cloud_sign_in);
    }

    /**
     * Starts a read that replaces any earlier one. The deadline is compared with System.nanoTime,
     * and arm runs before submit so the timer reports cloud_deadline even if the worker never runs
     * the job.
     */
    private void startRead(Frame current) {
        if (!privateCurrent(current)) return;
        cancelRead();
        status.setText(R.string.cloud_pending);
        final var job = new ReadJob(
                this,
                current,
                subscriberKey,
                ScreenNetworkRequest
                        .publicFactsDeadline());
        read = job;
        job.arm();
        // The completion callback is empty because ReadJob reports on its own through post and
        // readComplete; if submit is refused, the job is closed so its timer can't fire.
        if (!reads.submit(job, (activity, result) -> {
        })) {
            read = null;
            job.close();
            status.setText(R.string.cloud_offline);
        }
    }

    /**
     * Results from a replaced job or a stale frame are ignored. owner_changed retires the page,
     * and any other outcome rebuilds the frame without auto-read so the status shows errorStatus,
     * for example cloud_deadline becomes offline.
     */
    private void readComplete(ReadJob job, String error) {
        if (read != job || !current(job.frame)) return;
        read = null;
        job.close();
        if ("owner_changed".equals(error)) {
            retire();
            status.setText(R.string.cloud_offline);
            return;
        }
        requestFrame(error, false);
    }

    /**
     * Closing the job cancels its timer and subscription, so any result it posts later fails the
     * read != job check.
     */
    private void cancelRead() {
        if (read != null) {
            read.close();
            read = null;
        }
        if (reads != null) reads.cancel();
    }

    /**
     * Starts a LinkJob that asks for an account-link URL for the current owner; linkComplete opens
     * it.
     */
    private void verify() {
        final var current = frame;
        if (!privateCurrent(current)) return;
        cancelLink();
        final var job = new LinkJob(
                current,
                ScreenNetworkRequest
                        .publicFactsDeadline());
        link = job;
        status.setText(R.string.cloud_pending);
        if (!links.submit(
                job,
                (activity, result) ->
                        activity.linkComplete(result))) {
            link = null;
            job.close();
            status.setText(R.string.cloud_offline);
        }
    }

    /**
     * Drops results from a replaced job or stale frame. An unauthorized result retires the page, a
     * failed but authorized one only shows offline, and success opens the URL with ACTION_VIEW.
     */
    private void linkComplete(LinkResult result) {
        if (link != result.job || !current(result.job.frame))
            return;
        link = null;
        if (!result.authorized) {
            retire();
            status.setText(R.string.cloud_offline);
            return;
        }
        if (result.failed) {
            status.setText(R.string.cloud_offline);
            return;
        }
        startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(result.url)));
    }

    private void cancelLink() {
        if (link != null) {
            link.close();
            link = null;
        }
        if (links != null) links.cancel();
    }

    /**
     * Saves this device's current theme, language and country to the account through action.
     */
    private void save() {
        if (privateCurrent(frame)) action(frame, SAVE);
    }

    /**
     * Restoring needs saved account preferences and a confirmation; the dialog callback checks
     * privateCurrent again because the page may have been retired while the dialog was open.
     */
    private void restore() {
        final var current = frame;
        if (!privateCurrent(current)) return;
        if (!current.remote.present) {
            status.setText(R.string.cloud_restore_empty);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.cloud_restore_title)
                .setMessage(R.string.cloud_restore_body)
                .setNegativeButton(
                        android.R.string.cancel,
                        null)
                .setPositiveButton(
                        R.string.cloud_restore,
                        (dialog, which) -> {
                            if (privateCurrent(current)) {
                                action(current, RESTORE);
                            }
                        })
                .show();
    }

    /**
     * Shows the account-side and local names of the conflicting collection; use-account is always
     * offered, keep-local only when conflict.keep is true, and each choice checks the frame again
     * before acting.
     */
    private void showConflict() {
        final var current = frame;
        if (!privateCurrent(current)
                || current.conflict.mutation.isEmpty()) return;
        final var conflict = current.conflict;
        final var dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.cloud_conflict_title)
                .setMessage(getString(
                        R.string.cloud_conflict_review,
                        conflict.current,
                        conflict.local))
                .setNegativeButton(
                        android.R.string.cancel,
                        null)
                .setNeutralButton(
                        R.string.cloud_use_account,
                        (ignored, which) -> {
                            if (privateCurrent(current)) {
                                action(
                                        current,
                                        USE_ACCOUNT);
                            }
                        });
        if (conflict.keep) {
            dialog.setPositiveButton(
                    R.string.cloud_keep_local,
                    (ignored, which) -> {
                        if (privateCurrent(current)) {
                            action(
                                    current,
                                    KEEP_LOCAL);
                        }
                    });
        }
        dialog.show();
    }

    /**
     * The mutation key is per owner, so a second action for the same account while one runs only
     * shows pending. The observer is registered before start so the state reaches actionComplete,
     * and the private buttons stay disabled until then.
     */
    private void action(Frame current, int action) {
        if (!privateCurrent(current)) return;
        final String key =
                "account-local:" + current.source.owner;
        if (AppMutationWork.running(key)) {
            status.setText(R.string.cloud_pending);
            return;
        }
        mutations.observe(
                key,
                (activity, state) ->
                        activity.actionComplete(
                                current, state));
        if (!mutations.start(
                key, () -> runAction(current, action))) {
            status.setText(R.string.cloud_offline);
            return;
        }
        enablePrivate(false);
        status.setText(R.string.cloud_pending);
    }

    /**
     * Runs on the mutations worker with the SessionBoundary.EFFECTS lock held for all checks and
     * writes, checking login and owner before and after. authorized is true only on the success
     * path; after an exception, detail takes the message or offline, and authorized is recomputed
     * from whether login and owner still hold.
     */
    private static ActionResult runAction(
            Frame current,
            int action) {
        String detail = "";
        boolean authorized = false;
        try {
            synchronized (SessionBoundary.EFFECTS) {
                current.binding.checkLogin();
                if (!current.source.ownerMatches()) {
                    throw new IOException(
                            "owner_changed");
                }
                // SAVE sends a preferences change for app nexus that patches theme, language and
                // the resolved country with the device's values.
                if (action == SAVE) {
                    final var patch = new JSONObject()
                            .put("theme",
                                    ThemePreferences.mode(
                                            current.binding.app))
                            .put("language",
                                    LanguagePreferences.language(
                                            current.binding.app))
                            .put("country",
                                    SteamRegionPreferences
                                            .resolvedCountry(
                                                    current.binding.app));
                    current.source.change(
                            new JSONObject()
                                    .put("op",
                                            "preferences")
                                    .put("app", "nexus")
                                    .put("patch", patch));
                } else if (action == RESTORE) {
                    final var remote = current.remote;
                    // RESTORE checks theme and language against the accepted values before writing
                    // anything; a bad value fails as invalid_preferences.
                    if (!List.of(
                                    "system",
                                    "light",
                                    "dark",
                                    "oled")
                            .contains(remote.theme)
                            || !List.of("ru", "en")
                            .contains(
                                    remote.language)) {
                        throw new IllegalStateException(
                                "invalid_preferences");
                    }
                    // Only a two-letter uppercase country is applied, for example DE; an empty
                    // string or de is skipped.
                    if (remote.country.matches(
                            "[A-Z]{2}")) {
                        SteamRegionPreferences
                                .setCountry(
                                        current.binding.app,
                                        remote.country);
                    }
                    // commit writes synchronously and returns false on failure, which becomes
                    // storage_failed; because of short-circuiting, language is not written if the
                    // theme commit fails.
                    if (!current.binding.app
                            .getSharedPreferences(
                                    "ui-theme-v1",
                                    MODE_PRIVATE)
                            .edit()
                            .putString(
                                    "mode",
                                    remote.theme)
                            .commit()
                            || !current.binding.app
                            .getSharedPreferences(
                                    "language-v1",
                                    MODE_PRIVATE)
                            .edit()
                            .putString(
                                    "language",
                                    remote.language)
                            .commit()) {
                        throw new IOException(
                                "storage_failed");
                    }
                } else {
                    // Any other code resolves the pending mutation: USE_ACCOUNT passes false and
                    // KEEP_LOCAL passes true.
                    current.source.resolveConflict(
                            current.conflict.mutation,
                            action == KEEP_LOCAL);
                }
                current.binding.checkLogin();
                authorized = true;
            }
        } catch (Exception exception) {
            detail = exception.getMessage() == null
                    ? "offline"
                    : exception.getMessage();
            try {
                current.binding.checkLogin();
                authorized =
                        current.source.ownerMatches();
            } catch (Exception ignored) {
            }
        }
        // The binding is held by a weak reference; actionComplete compares it by identity, and a
        // cleared reference never matches.
        return new ActionResult(
                new WeakReference<>(current.binding),
                action,
                detail,
                authorized);
    }

    /**
     * Ignores busy states, stale frames and states with neither a value nor a failure. Success
     * needs an ActionResult whose binding is the current one: unauthorized retires, an error code
     * sets the status, a RESTORE recreates the activity so the new theme and language apply, and
     * the rest syncs again. Every other outcome retires and shows offline.
     */
    private void actionComplete(
            Frame current,
            AppMutationWork.State state) {
        if (state.busy || !current(current)
                || (state.value == null && !state.failed)) return;
        if (!state.failed
                && state.value instanceof ActionResult result
                && result.binding.get() == current.binding) {
            if (!result.authorized) {
                retire();
                status.setText(R.string.cloud_offline);
                return;
            }
            enablePrivate(!current.source.owner.isEmpty());
            if (!result.error.isEmpty()) {
                status.setText(errorStatus(result.error));
                // Rebuilding with collection_changed shows the resolve button for the newly read
                // conflict.
                if ("collection_changed".equals(result.error)) {
                    requestFrame(result.error, false);
                }
                return;
            }
            if (result.kind == RESTORE) {
                Toast.makeText(
                        this,
                        R.string.cloud_restore_done,
                        Toast.LENGTH_LONG).show();
                recreate();
                return;
            }
            refresh();
            return;
        }
        retire();
        status.setText(R.string.cloud_offline);
    }

    /**
     * Converts dp to pixels with rounding, for example 20 dp at density 2.75 gives 55 px.
     */
    private int dpValue(int density) {
        return Math.round(
                density
                        * getResources()
                        .getDisplayMetrics()
                        .density);
    }

    /**
     * Immutable snapshot that prepare builds; all jobs and dialogs keep the Frame they started
     * with, and current() compares its binding by identity.
     */
    private record Frame(
            NexusPrivateUiWork.Binding binding,
            AccountCloudStore source,
            ThemePalette palette,
            Remote remote,
            Conflict conflict,
            int pending) {
    }

    /**
     * Account-side preferences; present is false when nothing was saved, and the other fields then
     * hold local defaults.
     */
    private record Remote(
            boolean present,
            String theme,
            String language,
            String country) {
    }

    /**
     * Conflict details: mutation is empty when there is no conflict, current and local are the two
     * names shown, and keep allows keep-local.
     */
    private record Conflict(
            String mutation,
            String current,
            String local,
            boolean keep) {
    }

    private record ActionResult(
            WeakReference<NexusPrivateUiWork.Binding> binding,
            int kind,
            String error,
            boolean authorized) {
    }

    /**
     * Opens a store subscription and delivers exactly one result to the main thread, from
     * whichever comes first: the subscription callback, a failure, or the deadline timer. The
     * completed flag is set by compare-and-set so there is only one delivery, and cancelled makes
     * later callbacks and admitted checks stop.
     */
    private static final class ReadJob
            implements Callable<Boolean>, AutoCloseable {
        /**
         * The activity is held weakly, so a posted result for a destroyed screen finds null and is
         * dropped.
         */
        private final WeakReference<AccountActivity> target;
        private final Frame frame;
        private final String key;
        private final long deadline;
        private final AtomicReference<AccountCloudStore.Subscription>
                subscription = new AtomicReference<>();
        private final AtomicBoolean completed =
                new AtomicBoolean();
        private volatile boolean cancelled;
        private volatile ScheduledFuture<?> timer;

        ReadJob(
                AccountActivity activity,
                Frame frame,
                String key,
                long deadline) {
            this.target = new WeakReference<>(activity);
            this.frame = frame;
            this.key = key;
            this.deadline = deadline;
        }

        /**
         * The delay is clamped to zero, so a deadline that has already passed fires at once.
         */
        void arm() {
            timer = DEADLINES.schedule(
                    () -> {
                        close();
                        post("cloud_deadline");
                    },
                    Math.max(
                            0,
                            deadline - System.nanoTime()),
                    TimeUnit.NANOSECONDS);
        }

        /**
         * Also given to subscribe as the admission predicate, so the store can stop delivering
         * once the job is closed, past its deadline or hidden.
         */
        boolean admitted() {
            return !cancelled
                    && System.nanoTime() < deadline
                    && frame.binding.visible();
        }

        /**
         * admitted is checked around the binding check so a job closed or expired meanwhile fails
         * early, and any exception reports offline. Always returns true.
         */
        @Override
        public Boolean call() {
            try {
                if (!admitted()) {
                    throw new IOException("cloud_cancelled");
                }
                frame.binding.check();
                if (!admitted()) {
                    throw new IOException("cloud_cancelled");
                }
                final var opened =
                        frame.source.subscribe(
                                key,
                                this::complete,
                                this::admitted);
                subscription.set(opened);
                // close may have run before the subscription was stored and found nothing, so the
                // job closes the new subscription itself when it is already cancelled or
                // completed.
                if (cancelled || completed.get()) opened.close();
            } catch (Exception exception) {
                complete("offline");
            }
            return true;
        }

        /**
         * Does nothing after close. A failed binding or owner check overrides any error with
         * owner_changed, so readComplete retires the page.
         */
        private void complete(String error) {
            if (cancelled) return;
            try {
                frame.binding.check();
                if (!frame.source.ownerMatches()) {
                    throw new IOException(
                            "owner_changed");
                }
            } catch (Exception exception) {
                error = "owner_changed";
            }
            post(error);
        }

        /**
         * Only the first of deadline and complete gets past the compare-and-set; it cancels the
         * timer so the other path can't fire later.
         */
        private void post(String error) {
            if (!completed.compareAndSet(false, true)) {
                return;
            }
            final var scheduled = timer;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
            MAIN.post(() -> {
                final var activity = target.get();
                if (activity != null) {
                    activity.readComplete(this, error);
                }
            });
        }

        /**
         * Sets cancelled first so late callbacks stop, and getAndSet means close itself releases
         * the subscription at most once.
         */
        @Override
        public void close() {
            cancelled = true;
            final var scheduled = timer;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
            final var opened = subscription.getAndSet(null);
            if (opened != null) opened.close();
        }
    }

    /**
     * Fetches an account-link URL for the frame's owner under a network request bound to the
     * deadline. close cancels both the client call and the request from any thread.
     */
    private static final class LinkJob
            implements Callable<LinkResult>, AutoCloseable {
        private final Frame frame;
        private final long deadline;
        private final SharedFarmStatsClient client =
                new SharedFarmStatsClient();
        private final AtomicReference<ScreenNetworkRequest>
                request = new AtomicReference<>();
        private volatile boolean cancelled;

        LinkJob(Frame frame, long deadline) {
            this.frame = frame;
            this.deadline = deadline;
        }

        /**
         * Checks cancellation, binding and owner, opens a request, registers the client's cancel
         * as its watcher, and stores it so close can reach it. Success gives failed false and
         * authorized true. An exception gives failed with authorized recomputed from the binding
         * and owner, and finally always finishes the request.
         */
        @Override
        public LinkResult call() {
            ScreenNetworkRequest active = null;
            try {
                if (cancelled) {
                    throw new IOException("link_cancelled");
                }
                frame.binding.check();
                if (!frame.source.ownerMatches()) {
                    throw new IOException(
                            "account_owner_changed");
                }
                active = ScreenNetworkRequest.forAccountRead(
                        frame.binding.app,
                        frame.binding.expected,
                        deadline);
                request.set(active);
                active.watch(client::cancelAccountLink);
                // close may have read request before it was set, so a cancellation noticed here
                // closes the new request directly.
                if (cancelled) active.close();
                active.check();
                final String url =
                        client.beginAccountLink(
                                active.app,
                                frame.source.owner,
                                active);
                active.check();
                frame.binding.check();
                return new LinkResult(
                        this,
                        url,
                        false,
                        true);
            } catch (Exception exception) {
                boolean authorized = false;
                try {
                    frame.binding.check();
                    authorized =
                            frame.source.ownerMatches();
                } catch (Exception ignored) {
                }
                return new LinkResult(
                        this,
                        "",
                        true,
                        authorized);
            } finally {
                if (active != null) active.finish();
            }
        }

        @Override
        public void close() {
            cancelled = true;
            client.cancelAccountLink();
            final var active = request.get();
            if (active != null) active.close();
        }
    }

    /**
     * failed and authorized are separate so linkComplete can tell a lost session, which retires
     * the page, from a network failure, which only shows offline.
     */
    private record LinkResult(
            LinkJob job,
            String url,
            boolean failed,
            boolean authorized) {
    }

}
