/*
 * Shows a month-by-month release calendar for the signed-in account. It offers scope filters for
 * games, wishlist and owned DLC, a toggle for unscheduled titles, pages of 300 rows and a reminder
 * star on each row. Every load goes through loadPage or load, which bump a generation token,
 * cancel pending work and submit a CalendarCatalog.Request through CatalogWork. complete applies
 * the result only when valid confirms that the owner, region, language, scope, month and
 * unscheduled flag still match. The scope is stored per owner locally and synced through
 * AccountCloudStore, and preferenceGeneration discards stale cloud callbacks. onStop invalidates
 * all in-flight work and releases the window and media, and onResume rebuilds them.
 */
package com.talnotia.skazkanexus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnotia.skazkanexus.account.AccountCloudStore;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.prices.PriceWatchScheduler;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.store.CalendarCatalog;
import com.talnotia.skazkanexus.ui.CatalogWindow;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.ExperienceViews;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.lang.ref.WeakReference;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class ReleaseCalendarActivity extends BaseActivity {
    /**
     * Cloud subscription callbacks are posted through this main-looper handler before they read or
     * change activity fields or views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The random suffix gives each activity instance its own subscription key, so two open
     * calendars never share one.
     */
    private final String cloudKey = "calendar:" + UUID.randomUUID();
    private AccountCloudStore cloud;
    private AccountCloudStore.Subscription cloudSubscription;
    private LinearLayout list, controls;
    private TextView title, status;
    private Button more, previousPage;
    private NexusMediaClient media;
    private CatalogWindow window;
    private CatalogWork<ReleaseCalendarActivity> work;
    private CalendarCatalog.Request request;
    private YearMonth month = YearMonth.now();
    /**
     * restoreScope keeps a scope restored from saved state from being replaced by the stored
     * preference on the first bindOwner; retryAppend remembers that the last load was an append,
     * so a retry appends again.
     */
    private boolean unknown, loading, uiActive, closed, restoreScope, retryAppend;
    /**
     * generation rises on every load and on stop or destroy, and completions carrying an older
     * token are dropped; preferenceGeneration does the same for cloud scope callbacks;
     * restoreOffset is the saved window start, consumed once by onResume.
     */
    private int generation, offset, windowStart, restoreOffset, preferenceGeneration;
    /**
     * renderedCountry and renderedLanguage record the region and language the current rows were
     * fetched for; onResume compares them to decide between re-rendering and reloading.
     */
    private String owner = "", scope = "games", renderedCountry = "", renderedLanguage = "";
    private List<CalendarCatalog.Row> items = Collections.emptyList();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); media = new NexusMediaClient(this); work = new CatalogWork<>(this);
        if (state != null) {
            // A missing or malformed month string makes parse throw, which leaves the current
            // month in place.
            try { month = YearMonth.parse(state.getString("month", "")); } catch (Exception ignored) {}
            unknown = state.getBoolean("unknown"); owner = state.getString("owner", "");
            // The restored offset is clamped to zero or more, and restoreScope protects the
            // restored scope from being overwritten in bindOwner.
            scope = validScope(state.getString("scope", "games")); restoreOffset = Math.max(0, state.getInt("windowStart", 0)); restoreScope = true;
        }
        setContentView(R.layout.activity_release_calendar);
        LinearLayout content = findViewById(R.id.responsive_content);
        ExperienceViews.action(this, content, R.string.game_detail_back, this::finish, false).setId(R.id.gameDetailBack);
        content.addView(ExperienceViews.text(this, getString(R.string.browse_calendar), 26));
        content.addView(ExperienceViews.text(this, getString(R.string.calendar_note), 13));
        controls = ExperienceViews.column(this); content.addView(controls);
        title = ExperienceViews.text(this, "", 20); content.addView(title);
        status = ExperienceViews.text(this, "", 13); content.addView(status);
        list = ExperienceViews.column(this); content.addView(list);
        // Steps back one 300-row window and never goes below zero: a windowStart of 300 gives 0,
        // and 150 also gives 0.
        previousPage = ExperienceViews.action(this, content, R.string.calendar_previous_page, () -> loadPage(Math.max(0, windowStart - 300)), false);
        previousPage.setVisibility(View.GONE);
        // Appends when rows are shown or a failed append is being retried; otherwise it re-runs
        // the first load at the current offset.
        more = ExperienceViews.action(this, content, R.string.store_show_more, () -> load(retryAppend || !items.isEmpty()), false);
    }
    /**
     * windowStart is saved so a recreated activity reopens the same 300-row window instead of the
     * first one.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("month", month.toString()); state.putBoolean("unknown", unknown); state.putString("owner", owner); state.putString("scope", scope); state.putInt("windowStart", windowStart); }

    @Override protected void onResume() {
        // The window is created here, not in onCreate, because onStop closes it and sets it to
        // null.
        super.onResume(); uiActive = true; if (status == null) return; if (window == null) window = new CatalogWindow(list, media, 110);
        String nextOwner = AccountContext.id(this), country = SteamRegionPreferences.resolvedCountry(this), language = LanguagePreferences.language(this);
        // On an account switch, the old subscription, scope, rows and restored offset are dropped
        // so nothing from the previous owner is shown or restored.
        if (!owner.equals(nextOwner)) {
            if (cloudSubscription != null) { cloudSubscription.close(); cloudSubscription = null; }
            owner = nextOwner; scope = "games"; restoreScope = false; items = Collections.emptyList(); restoreOffset = 0; cloud = null; window.clear();
        }
        bindOwner(nextOwner);
        // Cached rows are reused only when region and language are unchanged; otherwise the page
        // reloads from the restored offset, which is reset so it applies only once.
        boolean rendered = !items.isEmpty() && country.equals(renderedCountry) && language.equals(renderedLanguage);
        if (rendered) { loading = false; controls(); render(); more.setEnabled(true); }
        else { int start = restoreOffset; restoreOffset = 0; loadPage(start); }
    }
    @Override protected void onStop() {
        // Bumping both counters makes valid and the cloud callback reject anything that was queued
        // before the stop.
        uiActive = false; generation++; preferenceGeneration++; cancelRequest(); loading = false;
        if (cloudSubscription != null) { cloudSubscription.close(); cloudSubscription = null; }
        if (window != null) { window.close(); window = null; } if (media != null) media.releaseAll(); super.onStop();
    }
    /**
     * closed makes later load calls and posted cloud callbacks no-ops even if they arrive after
     * destruction.
     */
    @Override protected void onDestroy() { closed = true; generation++; cancelRequest(); if (work != null) work.close(); if (cloudSubscription != null) cloudSubscription.close(); if (window != null) window.close(); if (media != null) media.releaseAll(); super.onDestroy(); }

    /**
     * Cancels both the catalog request and the CatalogWork submission, so neither one can deliver
     * a snapshot later.
     */
    private void cancelRequest() { if (request != null) { request.cancel(); request = null; } if (work != null) work.cancel(); }

    /**
     * A new store, and the owner's stored scope, are taken only when the owner differs from the
     * current store's owner; a restored scope survives this once because restoreScope is then
     * cleared.
     */
    private void bindOwner(String nextOwner) {
        if (cloud == null || !cloud.owner.equals(nextOwner)) {
            cloud = new AccountCloudStore(this);
            if (!restoreScope) scope = validScope(getSharedPreferences("calendar-ui-" + nextOwner, MODE_PRIVATE).getString("scope", "games"));
            restoreScope = false;
        }
        // Signed-out owners get no subscription; the captured store, scope and generation let the
        // callback detect any later change, and the weak reference keeps the activity from being
        // held by the subscription.
        if (nextOwner.isBlank()) return; AccountCloudStore store = cloud; String localScope = scope; int localGeneration = ++preferenceGeneration; WeakReference<ReleaseCalendarActivity> activity = new WeakReference<>(this);
        // Apply the synced scope only if nothing changed the owner, store or scope since subscribing.
        cloudSubscription = store.subscribe(cloudKey, changed -> { if (!changed.isEmpty()) return; String value = store.preference("calendar.scope", localScope);
            MAIN.post(() -> { ReleaseCalendarActivity current = activity.get(); if (current == null || !current.uiActive || current.closed || current.cloud != store || current.preferenceGeneration != localGeneration || !nextOwner.equals(AccountContext.id(current))) return;
                // Bumping preferenceGeneration here makes later callbacks from this subscription
                // stale, and the new scope restarts at the first window.
                String effective = current.validScope(value); if (!effective.equals(current.scope)) { current.preferenceGeneration++; current.scope = effective; current.loadPage(0); } }); });
    }

    /**
     * Any value outside the three scopes falls back to games, so "dlc" becomes "games".
     */
    private String validScope(String value) { return List.of("games", "wishlist", "owned_dlc").contains(value) ? value : "games"; }
    private void setScope(String value) {
        // If the signed-in account changed, the choice is not saved; load detects the switch and
        // rebinds the new owner instead.
        if (!owner.equals(AccountContext.id(this))) { load(false); return; }
        // Invalidates any pending cloud value so it cannot override the scope the user just
        // picked.
        preferenceGeneration++;
        scope = validScope(value); getSharedPreferences("calendar-ui-" + owner, MODE_PRIVATE).edit().putString("scope", scope).apply();
        // Cloud write failures are ignored; the local preference written above still holds the
        // choice.
        try { cloud.preferences(new JSONObject().put("calendar.scope", scope)); } catch (Exception ignored) {} loadPage(0); }

    /**
     * Rebuilds the whole control bar on every load, so the month label, selected scope button and
     * toggle text always reflect the current state.
     */
    private void controls() {
        controls.removeAllViews();
        LinearLayout months = new LinearLayout(this); controls.addView(months);
        // Moving the month also clears the unscheduled mode and restarts at the first window; the
        // centre button below jumps back to the current month.
        Button previous = ExperienceViews.button(this, "‹", () -> { month = month.minusMonths(1); unknown = false; loadPage(0); }, false);
        previous.setContentDescription(getString(R.string.calendar_previous));
        months.addView(previous, new LinearLayout.LayoutParams(0, ExperienceViews.dp(this, 48), 1));
        months.addView(ExperienceViews.button(this, month.format(DateTimeFormatter.ofPattern("LLLL yyyy", LanguagePreferences.locale(this))), () -> { month = YearMonth.now(); unknown = false; loadPage(0); }, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        Button next = ExperienceViews.button(this, "›", () -> { month = month.plusMonths(1); unknown = false; loadPage(0); }, false);
        next.setContentDescription(getString(R.string.calendar_next));
        months.addView(next, new LinearLayout.LayoutParams(0, ExperienceViews.dp(this, 48), 1));
        HorizontalScrollView scopes = new HorizontalScrollView(this); scopes.setHorizontalScrollBarEnabled(false); LinearLayout row = new LinearLayout(this); scopes.addView(row); controls.addView(scopes);
        String[] values = {"games", "wishlist", "owned_dlc"}; int[] labels = {R.string.calendar_scope_games, R.string.calendar_scope_wishlist, R.string.calendar_scope_dlc};
        for (int i = 0; i < values.length; i++) { String value = values[i]; Button button = ExperienceViews.button(this, getString(labels[i]), () -> setScope(value), scope.equals(value)); button.setTextSize(13); row.addView(button); }
        // The toggle's label names the mode it switches to, and it is shown as selected while
        // unscheduled mode is on.
        ExperienceViews.action(this, controls, unknown ? R.string.calendar_all : R.string.calendar_unscheduled, () -> { unknown = !unknown; loadPage(0); }, unknown);
        title.setText(unknown ? getString(R.string.calendar_unscheduled) : month.format(DateTimeFormatter.ofPattern("LLLL yyyy", LanguagePreferences.locale(this))));
    }

    /**
     * Starts a fresh window at the clamped offset with no rows, so the following load replaces
     * rather than appends.
     */
    private void loadPage(int page) { offset = Math.max(0, page); items = Collections.emptyList(); windowStart = offset; load(false); }
    private void load(boolean append) {
        // An append is ignored while a load is running, but a non-append load preempts it through
        // cancelRequest; the token identifies this load for valid.
        if (!uiActive || closed || append && loading) return; cancelRequest(); loading = true; int token = ++generation; String nextOwner = AccountContext.id(this);
        // If the account changed since the last load, the scope resets to games, the owner is
        // rebound, and the load restarts at zero as a replacement.
        if (!owner.equals(nextOwner)) { if (cloudSubscription != null) { cloudSubscription.close(); cloudSubscription = null; } owner = nextOwner; scope = "games"; cloud = null; bindOwner(nextOwner); offset = windowStart = 0; append = false; }
        if (!append) { items = Collections.emptyList(); if (window != null) window.clear(); }
        // The region and language are recorded before the request, so the values onResume compares
        // are exactly those the rows were fetched with.
        renderedCountry = SteamRegionPreferences.resolvedCountry(this); renderedLanguage = LanguagePreferences.language(this); controls(); status.setText(R.string.collection_loading); more.setEnabled(false); retryAppend = append;
        // Current rows are passed in so an append can extend them; offset is where fetching
        // continues, and windowStart is where the displayed window begins.
        CalendarCatalog.Input input = new CalendarCatalog.Input(owner, renderedCountry, renderedLanguage, scope, month.toString(), unknown, offset, windowStart, items);
        CalendarCatalog.Request work = new CalendarCatalog.Request(getApplicationContext(), input); request = work;
        // If CatalogWork refuses the submission, the load is treated as failed at once and the
        // retry button is offered.
        if (!this.work.submit(work, (activity, snapshot) -> { if (activity.valid(token, input)) activity.complete(snapshot); })) { work.cancel(); request = null; loading = false; status.setText(R.string.collection_failed); more.setText(R.string.store_offer_retry); more.setVisibility(View.VISIBLE); more.setEnabled(true); }
    }

    /**
     * Every input field must still match live state. For example, if the user moves to the next
     * month while a load runs, the month strings differ and the snapshot is dropped.
     */
    private boolean valid(int token, CalendarCatalog.Input input) { return uiActive && !closed && !isFinishing() && !isDestroyed() && token == generation && input.owner().equals(AccountContext.id(this)) && input.country().equals(SteamRegionPreferences.resolvedCountry(this)) && input.language().equals(LanguagePreferences.language(this)) && input.scope().equals(scope) && input.month().equals(month.toString()) && input.unknown() == unknown; }
    private void complete(CalendarCatalog.Snapshot snapshot) {
        request = null; loading = false; more.setEnabled(true);
        // On error the shown rows are kept, and retryAppend still holds so the retry repeats the
        // same kind of load.
        if (!snapshot.error().isEmpty()) { status.setText(R.string.collection_failed); more.setText(R.string.store_offer_retry); more.setVisibility(View.VISIBLE); return; }
        // movedWindow is computed before windowStart is overwritten, because afterwards the two
        // values would always be equal.
        boolean movedWindow = windowStart != snapshot.windowStart(); items = snapshot.rows(); windowStart = snapshot.windowStart(); offset = snapshot.nextOffset(); retryAppend = false; render();
        // A window holding 300 or more rows turns the button into next page; without hasMore the
        // button is hidden.
        previousPage.setVisibility(windowStart > 0 ? View.VISIBLE : View.GONE); more.setText(items.size() >= 300 ? R.string.calendar_next_page : R.string.store_show_more); more.setVisibility(snapshot.hasMore() ? View.VISIBLE : View.GONE);
        // For example, windowStart 300 with 50 rows reports rows 301 to 350.
        String text = snapshot.personalEmpty() ? getString(R.string.calendar_personal_empty) : !items.isEmpty() ? getString(R.string.calendar_results_window, windowStart + 1, windowStart + items.size()) : getString(R.string.calendar_empty);
        status.setText(snapshot.offline() ? text + "\n" + getString(R.string.common_sync_offline) : text);
        // After the window moved, scroll the enclosing ScrollView back to the top.
        if (movedWindow) { View parent = list; while (true) { ViewParent next = parent.getParent(); if (!(next instanceof View) || parent instanceof ScrollView) break; parent = (View) next; } if (parent instanceof ScrollView) ((ScrollView) parent).scrollTo(0, 0); }
    }

    private void render() {
        // With no rows the window is cleared; a window closed by onStop is skipped until onResume
        // recreates it.
        if (window == null) return; if (items.isEmpty()) { window.clear(); return; }
        String cloudEpoch = owner + "|" + renderedCountry + "|" + renderedLanguage;
        // Rows are keyed by app id with their signature and grouped under their day; a blank day
        // is grouped under the unscheduled label.
        window.submitGrouped(items, false, false, cloudEpoch, row -> Integer.toString(row.appId()), row -> row.signature(), this::createRow, row -> row.day().isBlank() ? getString(R.string.calendar_unscheduled) : row.day());
    }

    private View createRow(CalendarCatalog.Row row) {
        LinearLayout item = new LinearLayout(this); item.setGravity(Gravity.CENTER_VERTICAL); item.setPadding(ExperienceViews.dp(this, 10), ExperienceViews.dp(this, 10), ExperienceViews.dp(this, 8), ExperienceViews.dp(this, 10));
        // A tinted library icon is shown first and replaced by the delivery image when the row has
        // a reference.
        ImageView icon = new ImageView(this); icon.setScaleType(ImageView.ScaleType.CENTER_CROP); icon.setImageResource(R.drawable.ic_nav_library); icon.setImageTintList(ColorStateList.valueOf(ThemePreferences.palette(this).onSurfaceSecondary)); LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ExperienceViews.dp(this, 88), ExperienceViews.dp(this, 44)); iconParams.rightMargin = ExperienceViews.dp(this, 10); item.addView(icon, iconParams); if (!row.deliveryRef().isBlank()) media.loadDelivery(icon, row.deliveryRef(), "calendar:" + row.appId(), 460, 215);
        LinearLayout text = ExperienceViews.column(this); TextView name = ExperienceViews.text(this, row.name(), 15); name.setTypeface(name.getTypeface(), Typeface.BOLD); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); text.addView(name);
        String type = getString("dlc".equals(row.type()) ? R.string.calendar_type_dlc : R.string.calendar_type_game);
        // A DLC subtitle names its parent game, or says the parent is unknown when none is given.
        if ("dlc".equals(row.type())) type = row.parent().isBlank() ? getString(R.string.calendar_parent_unknown) : getString(R.string.calendar_dlc_for, row.parent());
        TextView subtitle = ExperienceViews.text(this, type, 12); subtitle.setTextColor(ThemePreferences.palette(this).onSurfaceSecondary); subtitle.setMaxLines(2); subtitle.setEllipsize(TextUtils.TruncateAt.END); text.addView(subtitle); item.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        item.setOnClickListener(view -> startActivity(new Intent(this, StoreProductActivity.class).putExtra("app_id", row.appId())));
        item.setClickable(true); item.setFocusable(true); item.setContentDescription(row.name() + ", " + type);
        // Reminders are offered only on coming-soon rows and only to a signed-in owner.
        if (row.comingSoon() && !owner.isBlank()) addReminder(item, row); NexusDesignSystem.styleSurface(this, item, ThemePreferences.palette(this), 14); return item;
    }

    private void addReminder(LinearLayout item, CalendarCatalog.Row row) {
        // The key is owner:appId, so reminders stay separate per account; the presence of the key
        // means the reminder is on.
        String nextOwner = owner; String key = nextOwner + ":" + row.appId(); SharedPreferences prefs = getSharedPreferences("release-reminders", MODE_PRIVATE);
        // The action is a no-op placeholder; the real click listener is set below once the button
        // exists.
        Button button = ExperienceViews.button(this, prefs.contains(key) ? "★" : "☆", () -> {}, false);
        button.setContentDescription(getString(prefs.contains(key) ? R.string.calendar_reminded : R.string.calendar_remind));
        item.addView(button, new LinearLayout.LayoutParams(ExperienceViews.dp(this, 48), ExperienceViews.dp(this, 48)));
        // Clicks are ignored if the account changed after the row was built; after a toggle, the
        // scheduler is resynced and notification permission is requested.
        button.setOnClickListener(view -> { if (!nextOwner.equals(AccountContext.id(this))) return; boolean on = !prefs.contains(key); SharedPreferences.Editor p = prefs.edit(); if (on) p.putString(key, row.name()); else p.remove(key); p.apply(); button.setText(on ? "★" : "☆"); button.setContentDescription(getString(on ? R.string.calendar_reminded : R.string.calendar_remind)); PriceWatchScheduler.sync(this); PriceWatchScheduler.requestNotificationPermission(this); });
    }
}
