/*
 * Shows the value of the signed-in account's library. On each resume, a Prepared frame (region,
 * language, locale, theme and login) is read on the private worker. When that frame lands on the
 * UI thread, it may start one ValueOperation on the catalog worker, and apply renders the result.
 * The generation counter and the operation field decide which callbacks are still current, and
 * stale ones are dropped. onStop and availability changes tear everything down through cancelLoad
 * and then retireModel, and only a later prepareModel shows anything again.
 */
package com.talnotia.skazkanexus;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.store.ScreenCatalogRefresh;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.ExperienceViews;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Locale;

/** Shows the current and lowest known value of the signed-in account's games. */
public final class LibraryValueActivity extends BaseActivity {
    /**
     * owner, country and language copy the last applied frame; retireModel resets them to empty.
     */
    private String owner = "";
    private String country = "";
    private String language = "";
    /**
     * Theme key last built by bindPage. It starts empty and a frame's key always contains a colon,
     * so the first frame always rebuilds the page.
     */
    private String appliedTheme = "";
    private LinearLayout content;
    private LinearLayout results;
    private TextView status;
    private Button refresh;
    private CatalogWork<LibraryValueActivity> work;
    private NexusPrivateUiWork<LibraryValueActivity> privateWork;
    private Prepared frame;
    private boolean preparing;
    private boolean resumed;
    /**
     * Raised by every prepareModel and retireModel. A prepare callback whose captured value
     * differs from it is ignored.
     */
    private int generation;
    /**
     * Session epoch the page belongs to. A manual refresh is queued only while
     * SessionBoundary.current accepts it.
     */
    private long pageEpoch;
    /**
     * Manual refresh waiting for preparation. It runs only if its generation, its epoch and its
     * unexpired deadline all match the frame that arrives.
     */
    private ManualRefresh pendingManual;
    /**
     * autoPending, autoEpoch and autoDeadline hold the automatic load requested by onResume, and
     * the next prepared frame consumes it.
     */
    private boolean autoPending;
    private long autoEpoch;
    private long autoDeadline;
    /**
     * The single live value read. apply compares against it so that results of replaced operations
     * are discarded.
     */
    private ValueOperation operation;
    /**
     * Written from the worker in execute and cleared on the UI thread, hence volatile.
     */
    private volatile ScreenNetworkRequest request;

    /** One cancellable value read bound to a prepared frame and deadline. */
    private static final class ValueOperation {
        final Prepared frame;
        final long deadline;
        final WeakReference<LibraryValueActivity> target;
        /**
         * cancelled and scope are touched by both the UI thread (close) and the worker (execute),
         * hence volatile.
         */
        volatile boolean cancelled;
        volatile ScreenNetworkRequest scope;

        ValueOperation(Prepared frame, long deadline, WeakReference<LibraryValueActivity> target) {
            this.frame = frame;
            this.deadline = deadline;
            this.target = target;
        }

        /**
         * Runs on the catalog worker. Any exception yields null, which apply treats as failure:
         * retirement, a changed environment or a failed binding check. Once opened, the scope is
         * always finished in finally.
         */
        Outcome execute() {
            try {
                if (cancelled) throw new IOException("value_retired");
                frame.binding.check();
                scope = ScreenNetworkRequest.forAccountRead(
                        frame.binding.app, frame.binding.expected, deadline);
                // Checked again after opening. If close ran before scope was assigned, it found
                // nothing to close, but it had already set cancelled, so this branch closes the
                // scope instead.
                if (cancelled) {
                    scope.close();
                    throw new IOException("value_retired");
                }
                LibraryValueActivity current = target.get();
                // Only the still-current operation publishes its scope as the activity's request.
                // target is weak, so a pending read does not keep the activity alive.
                if (current != null && current.operation == this) current.request = scope;
                // The frame was read earlier on another worker. If the scope resolved a different
                // region, language or locale, the prices would not fit the page, so the read is
                // abandoned.
                if (!frame.country.equals(scope.country)
                        || !frame.language.equals(scope.language)
                        || !frame.locale.equals(scope.locale)) {
                    throw new IOException("value_environment_changed");
                }
                ScreenCatalogRefresh.ValueResult result =
                        ScreenCatalogRefresh.value(scope);
                // Everything is checked again after the network call, since the binding, the
                // cancel flag or the request context may have changed while it ran.
                frame.binding.check();
                if (cancelled || Thread.currentThread().isInterrupted()
                        || !scope.contextMatches()) {
                    throw new IOException("value_context_changed");
                }
                return new Outcome(result);
            } catch (Exception storeUnchanged) {
                return null;
            } finally {
                if (scope != null) scope.finish();
            }
        }

        void close() {
            cancelled = true;
            ScreenNetworkRequest current = scope;
            if (current != null) current.close();
        }
    }

    private record Outcome(ScreenCatalogRefresh.ValueResult result) {}
    /**
     * generation is the prepare generation the refresh must match. deadline is on the
     * System.nanoTime scale.
     */
    private record ManualRefresh(long epoch, long deadline, int generation) {}

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Epoch taken before anything is prepared; onResume replaces it while no frame exists.
        pageEpoch = SessionBoundary.epoch();
        work = new CatalogWork<>(this);
        privateWork = new NexusPrivateUiWork<>(this);
        // Placeholder layout shown until the first frame, after which bindPage replaces content,
        // status, refresh and results with themed views.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = ExperienceViews.column(this);
        int pad = ExperienceViews.dp(this, 18);
        content.setPadding(pad, pad, pad, pad);
        Button back = new Button(this);
        back.setText(R.string.game_detail_back);
        back.setOnClickListener(v -> finish());
        content.addView(back);
        status = new TextView(this);
        status.setText(R.string.collection_loading);
        content.addView(status);
        refresh = new Button(this);
        refresh.setText(R.string.collection_refresh);
        refresh.setOnClickListener(v -> load());
        content.addView(refresh);
        results = ExperienceViews.column(this);
        content.addView(results);
        scroll.addView(content);
        setContentView(scroll);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        autoPending = true;
        autoEpoch = SessionBoundary.epoch();
        // A page that already has a frame keeps its epoch; otherwise it adopts the current one.
        if (frame == null) pageEpoch = autoEpoch;
        // The automatic load's deadline starts now, so time spent preparing counts against it.
        autoDeadline = ScreenNetworkRequest.publicFactsDeadline();
        // Runs when private access changes. Everything is dropped, and the page is rebuilt with a
        // fresh epoch only if access is available.
        privateWork.resume((activity, available) -> {
            activity.autoPending = false;
            activity.cancelLoad();
            activity.retireModel();
            if (available) {
                activity.pageEpoch = SessionBoundary.epoch();
                activity.prepareModel();
            }
        });
        prepareModel();
    }

    @Override protected void onStop() {
        // resumed is cleared first, so callbacks that arrive during or after teardown are ignored.
        resumed = false;
        autoPending = false;
        cancelLoad();
        retireModel();
        privateWork.stop();
        super.onStop();
    }

    @Override protected void onDestroy() {
        pendingManual = null;
        cancelLoad();
        if (work != null) work.close();
        if (privateWork != null) privateWork.close();
        super.onDestroy();
    }

    /**
     * Closes the live operation and cancels queued catalog work. Anything still delivered is
     * ignored by apply, because operation is now null.
     */
    private void cancelLoad() {
        ValueOperation current = operation;
        operation = null;
        if (current != null) current.close();
        request = null;
        if (work != null) work.cancel();
    }

    private void retireModel() {
        pendingManual = null;
        // Bumping generation makes any in-flight prepare callback stale. Clearing preparing lets
        // the next prepareModel start. The views may not exist yet, hence the null check.
        generation++;
        preparing = false;
        frame = null;
        owner = country = language = "";
        if (results != null) {
            results.removeAllViews();
            status.setText(R.string.collection_loading);
            refresh.setEnabled(true);
        }
    }

    private void prepareModel() {
        // Only one preparation runs at a time; a second call while preparing returns and relies on
        // the running one.
        if (!resumed || preparing || isFinishing() || isDestroyed()) return;
        preparing = true;
        int current = ++generation;
        // The previous binding lets Prepared.read tell whether the same login is still in place. A
        // first preparation always reports sameLogin as false.
        Prepared previous = frame;
        NexusPrivateUiWork.Binding previousBinding =
                previous == null ? null : previous.binding;
        if (!privateWork.submit(
                binding -> Prepared.read(binding, previousBinding), (activity, prepared) -> {
                    // Results of superseded preparations, or ones finishing after onStop, are
                    // dropped without touching the UI.
                    if (current != activity.generation || !activity.resumed) return;
                    activity.preparing = false;
                    // After a login change, old results and any running read belong to another
                    // account, so they are discarded.
                    if (!prepared.sameLogin) {
                        activity.cancelLoad();
                        activity.results.removeAllViews();
                    }
                    activity.bindPage(prepared);
                    activity.frame = prepared;
                    activity.owner = prepared.binding.owner;
                    activity.country = prepared.country;
                    activity.language = prepared.language;
                    ManualRefresh queued = activity.pendingManual;
                    activity.pendingManual = null;
                    activity.pageEpoch = prepared.binding.epoch;
                    // Example: the current generation is 5, and the refresh was queued with
                    // generation 5, the same epoch and a deadline 2 s ahead of nanoTime, so manual
                    // is true. The subtraction form stays correct if nanoTime wraps.
                    boolean manual = queued != null
                            && queued.generation == current
                            && queued.epoch == prepared.binding.epoch
                            && System.nanoTime() - queued.deadline < 0L;
                    // The automatic load is used only when no manual refresh was queued, even an
                    // expired one, and only for the epoch captured at resume.
                    boolean automatic = queued == null && activity.autoPending
                            && activity.autoEpoch == prepared.binding.epoch;
                    long autoDeadline = activity.autoDeadline;
                    activity.autoPending = false;
                    if (prepared.binding.owner.isBlank()) {
                        activity.results.removeAllViews();
                        activity.status.setText(R.string.common_sign_in_required);
                        activity.refresh.setEnabled(true);
                        return;
                    }
                    if (manual) activity.startLoad(prepared, queued.deadline);
                    else if (automatic) activity.startLoad(prepared, autoDeadline);
                    else {
                        // Neither load applies, for example an expired manual request or an
                        // automatic request from another epoch, so the user must press refresh.
                        activity.status.setText(R.string.collection_failed);
                        activity.refresh.setEnabled(true);
                    }
                }, (activity, unavailable) -> {
                    // Stale failures are ignored. Otherwise the model is retired and the failure
                    // shown, with no retry until load or the next resume.
                    if (current != activity.generation) return;
                    activity.preparing = false;
                    activity.autoPending = false;
                    activity.cancelLoad();
                    activity.retireModel();
                    activity.status.setText(R.string.collection_failed);
                })) {
            // Submission was refused, so no callback will ever clear preparing; it is reset here.
            pendingManual = null;
            preparing = false;
            autoPending = false;
            status.setText(R.string.collection_failed);
            refresh.setEnabled(true);
        }
    }

    private void bindPage(Prepared prepared) {
        // An unchanged theme key skips the rebuild, so the existing results stay in place.
        if (prepared.theme.equals(appliedTheme)) return;
        appliedTheme = prepared.theme;
        content = ExperienceViews.page(this, R.string.collection_value, prepared.palette);
        content.addView(ExperienceViews.text(this,
                getString(R.string.collection_value_note), 14, prepared.palette));
        status = ExperienceViews.text(this, "", 14, prepared.palette);
        content.addView(status);
        refresh = ExperienceViews.action(this, content, R.string.collection_refresh,
                this::load, true, prepared.palette);
        results = ExperienceViews.column(this);
        content.addView(results);
    }

    private void load() {
        if (!resumed) return;
        Prepared current = frame;
        if (current == null || !current.binding.visible()) {
            autoPending = false;
            // Queue a manual refresh that runs once the model has been prepared.
            if (SessionBoundary.current(pageEpoch) && pendingManual == null) {
                // Example: generation is 4 and nothing is preparing, so the refresh is queued with
                // 5, which prepareModel below assigns to its run. If a preparation is already
                // running, its generation is used instead.
                pendingManual = new ManualRefresh(pageEpoch,
                        ScreenNetworkRequest.publicFactsDeadline(),
                        preparing ? generation : generation + 1);
            }
            prepareModel();
            return;
        }
        pendingManual = null;
        if (current.binding.owner.isBlank()) {
            status.setText(R.string.common_sign_in_required);
            return;
        }
        // A ready frame loads at once, with a fresh deadline.
        startLoad(current, ScreenNetworkRequest.publicFactsDeadline());
    }

    private void startLoad(Prepared current, long deadline) {
        // Any earlier operation is closed first, so only one read is ever live.
        cancelLoad();
        if (!resumed || !current.binding.visible()) return;
        ValueOperation active = new ValueOperation(current, deadline,
                new WeakReference<>(this));
        operation = active;
        refresh.setEnabled(false);
        status.setText(R.string.collection_loading);
        // If submission is refused, the operation is closed and the controls are restored.
        if (!work.submit(active::execute, (activity, result) ->
                activity.apply(active, result))) {
            active.close();
            operation = null;
            request = null;
            refresh.setEnabled(true);
            status.setText(R.string.collection_failed);
        }
    }

    private void apply(ValueOperation active, Outcome result) {
        // Late results from replaced operations, a stopped screen or an invisible binding are
        // dropped.
        if (operation != active || !resumed || !active.frame.binding.visible()) return;
        operation = null;
        request = null;
        refresh.setEnabled(true);
        // A failed read retires the model and prepares again. pendingManual and autoPending are
        // both cleared by then, so the new frame does not start another read, and failures do not
        // loop.
        if (result == null) {
            retireModel();
            status.setText(R.string.collection_failed);
            prepareModel();
            return;
        }
        ScreenCatalogRefresh.ValueResult value = result.result();
        results.removeAllViews();
        // An empty library with no failure shows the none message. A failed read with a total of
        // zero still shows the coverage line plus the failure line.
        if (value.total() == 0 && !value.failed()) {
            status.setText(R.string.collection_none);
            return;
        }
        status.setText(getString(R.string.collection_value_coverage,
                value.known(), value.total(), value.request().country)
                + (value.failed() ? "\n" + getString(R.string.collection_failed) : ""));
        // None of the games has a known price, so no cards are drawn.
        if (value.known() == 0) {
            results.addView(ExperienceViews.text(this,
                    getString(R.string.collection_never_checked), 16, frame.palette));
            return;
        }
        LinearLayout current = ExperienceViews.card(this, results, frame.palette);
        LinearLayout low = ExperienceViews.card(this, results, frame.palette);
        current.addView(ExperienceViews.text(this,
                getString(R.string.collection_value_current), 18, frame.palette));
        low.addView(ExperienceViews.text(this, getString(R.string.collection_value_low)
                + " · " + value.lowKnown() + "/" + value.total(), 18, frame.palette));
        // amounts holds one entry per currency. Each entry adds a current line, and a low line
        // only when its low value is above zero.
        if (value.amounts().isEmpty()) current.addView(ExperienceViews.text(this, "0", 26, frame.palette));
        for (ScreenCatalogRefresh.Amount amount : value.amounts()) {
            current.addView(ExperienceViews.text(this,
                    money(amount.current(), amount.currency()), 26, frame.palette));
            if (amount.low() > 0L) low.addView(ExperienceViews.text(this,
                    money(amount.low(), amount.currency()), 26, frame.palette));
        }
        results.addView(ExperienceViews.text(this, getString(R.string.collection_unplayed)
                + ": " + value.unplayed(), 16, frame.palette));
        // Playtime is shown in whole hours by integer division; for example, 150 minutes shows 2.
        results.addView(ExperienceViews.text(this, getString(R.string.collection_playtime,
                value.minutes() / 60), 16, frame.palette));
    }

    private record Prepared(NexusPrivateUiWork.Binding binding, String country,
            String language, String locale, ThemePalette palette, String theme,
            boolean sameLogin) {
        static Prepared read(NexusPrivateUiWork.Binding binding,
                NexusPrivateUiWork.Binding previous) throws Exception {
            // Runs on the private worker. The binding is checked before and after reading
            // preferences, so a binding invalidated meanwhile throws instead of producing a frame.
            binding.check();
            String country = SteamRegionPreferences.resolvedCountry(binding.app);
            String language = LanguagePreferences.language(binding.app);
            String mode = ThemePreferences.mode(binding.app);
            // Dark mode comes from the night bits of the app configuration's uiMode.
            boolean dark = (binding.app
                    .getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            ThemePalette palette = SkazkaThemeCore.resolve(mode, dark);
            boolean sameLogin = false;
            // sameLogin is true only when the previous binding's checkLogin completes without
            // throwing.
            if (previous != null) {
                try {
                    previous.checkLogin();
                    sameLogin = true;
                } catch (Exception ignored) {
                    sameLogin = false;
                }
            }
            binding.check();
            // The theme key joins the mode and the dark flag, so a change in either triggers
            // bindPage. The default locale tag is kept for comparison with the request scope.
            return new Prepared(binding, country, language,
                    Locale.getDefault().toLanguageTag(), palette, mode + ":" + dark,
                    sameLogin);
        }
    }

    /** Formats an amount given in minor units with its currency code; no conversion is done. */
    public static String money(long minor, String currency) {
        // Always places two decimals: 1999 with "USD" gives "USD 19.99", and 5 gives "USD 0.05".
        return currency + " " + BigDecimal.valueOf(minor).movePointLeft(2).toPlainString();
    }
}
