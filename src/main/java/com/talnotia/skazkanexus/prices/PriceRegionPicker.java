/*
 * Loads the list of price regions off the main thread, then shows a searchable dialog where the
 * user picks one country and currency pair or an automatic entry. Each show call creates a Pending
 * request and stores it per activity, replacing and cancelling any earlier one. It registers the
 * request for lifecycle callbacks and runs it on a new thread. That thread captures a binding,
 * opens a network scope, fetches the regions and posts back to the main thread to build the
 * dialog. A tapped row is saved under SessionBoundary.EFFECTS before the caller is told;
 * dismissal, failure or the activity stopping cancel the request.
 */
package com.talnotia.skazkanexus.prices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public final class PriceRegionPicker {
    public interface Listener { void onSelected(String country, String currency); }
    public record Selection(String country, String currency) {}
    private record Entry(String country, String currency, String label) {}
    /**
     * Common callback that both show variants adapt their listener to, so Pending delivers a
     * selection one way.
     */
    private interface Delivery { void selected(Activity owner, Entry entry); }

    private PriceRegionPicker() {}
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most one request per activity, and access is guarded by synchronizing on the map itself.
     * Weak keys let a finished activity be collected even if its entry is never removed.
     */
    private static final Map<Activity, Pending> pending = new WeakHashMap<>();

    /**
     * The listener may be null; the region is then still saved but nobody is notified. With no
     * binding passed, the worker thread captures one from the application context and the current
     * epoch.
     */
    public static void show(Activity activity, Listener listener) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        start(activity, new Pending(activity, null, (owner, entry) -> { if (listener != null) listener.onSelected(entry.country(), entry.currency()); }));
    }

    /**
     * The listener is called without a null check when a selection is delivered, so it must not be
     * null.
     */
    public static <O extends Activity> void show(O owner, NexusPrivateUiWork.Binding binding, BiConsumer<O, Selection> listener) {
        if (owner == null || owner.isFinishing() || owner.isDestroyed()) return;
        start(owner, new Pending(owner, binding,
                (ui, entry) -> listener.accept((O) ui, new Selection(entry.country(), entry.currency()))));
    }

    /**
     * Cancelling the old request inside the lock is safe even though cancel locks the map again,
     * because the lock is reentrant. That cancel does not remove the new entry, since the map no
     * longer points to the old request. Callbacks are registered before the thread starts so a
     * stop during loading still cancels it.
     */
    private static void start(Activity activity, Pending request) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        synchronized (pending) {
            Pending old = pending.put(activity, request);
            if (old != null) old.cancel();
        }
        request.application.registerActivityLifecycleCallbacks(request);
        new Thread(request, "nexus-price-region-picker").start();
    }

    /**
     * Runs on the main thread. The automatic entry comes first with an empty country and currency,
     * and regions with a blank country or currency are skipped.
     */
    private static void showLoaded(Activity activity, List<PriceHistoryClient.Region> regions, Pending request) {
        if (activity.isFinishing()) return;
        ArrayList<Entry> all = new ArrayList<>();
        all.add(new Entry("", "", activity.getString(R.string.prices_region_auto)));
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        if (regions != null) {
            for (PriceHistoryClient.Region region : regions) {
                if (region == null || region.country.isBlank() || region.currency.isBlank()) continue;
                String name;
                try { name = new Locale("", region.country).getDisplayCountry(locale); }
                catch (Exception ignored) { name = ""; }
                // For example, country DE and currency EUR under an English locale give "DE ·
                // Germany · EUR"; if the display name is blank the label is "DE · EUR".
                all.add(new Entry(region.country, region.currency, region.country
                        + (name.isBlank() ? "" : " · " + name) + " · " + region.currency));
            }
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Turns 18dp into pixels; at density 2 this is 36 px.
        int inset = Math.round(18f * activity.getResources().getDisplayMetrics().density);
        root.setPadding(inset, 0, inset, 0);
        EditText filter = new EditText(activity);
        filter.setSingleLine(true);
        filter.setHint(R.string.prices_region_search);
        root.addView(filter, new LinearLayout.LayoutParams(-1, -2));
        ListView view = new ListView(activity);
        root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Rows in the adapter match this list by position, so a click position indexes into it;
        // refresh rebuilds both together to keep them in step.
        ArrayList<Entry> filtered = new ArrayList<>(all);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels(filtered));
        view.setAdapter(adapter);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.prices_region_title).setView(root).setNegativeButton(android.R.string.cancel, null).create();
        Runnable refresh = () -> {
            // The needle is lowercased with the same locale as the text it is matched against. An
            // empty needle restores every entry, including the automatic one.
            String needle = filter.getText() == null ? "" : filter.getText().toString().trim().toLowerCase(locale);
            filtered.clear();
            for (Entry entry : all) if (needle.isEmpty() || (entry.country() + ' ' + entry.currency() + ' ' + entry.label()).toLowerCase(locale).contains(needle))
                filtered.add(entry);
            adapter.clear(); adapter.addAll(labels(filtered)); adapter.notifyDataSetChanged();
        };
        filter.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { refresh.run(); }
            public void afterTextChanged(Editable s) {}
        });
        view.setOnItemClickListener((parent, item, position, id) -> {
            // A tap is ignored if the request was cancelled or the binding is missing or no longer
            // visible.
            if (position < 0 || position >= filtered.size()) return;
            Entry entry = filtered.get(position);
            NexusPrivateUiWork.Binding binding = request.binding;
            if (request.cancelled || binding == null || !binding.visible()) return;
            // Disabling the list stops a second tap from queuing another save while one is in
            // flight.
            view.setEnabled(false);
            request.selectionQueued = request.selectionWork.submit(() -> {
                synchronized (SessionBoundary.EFFECTS) {
                    try {
                        binding.check();
                        // Any exception, including a failed binding check, is turned into false
                        // and goes to the same failure path as an unsuccessful save.
                        return SteamRegionPreferences.setSelection(binding.app, entry.country(), entry.currency());
                    } catch (Exception ex) {
                        return false;
                    }
                }
            }, (ui, ok) -> request.selected(ui, entry, ok));
            // When the work could not be queued, the list is enabled again so the user can retry.
            if (!request.selectionQueued) {
                view.setEnabled(true); Toast.makeText(activity, R.string.common_sync_failed, Toast.LENGTH_SHORT).show();
            }
        });
        // Weak references keep the request from holding the dialog and list alive.
        request.dialog = new WeakReference<>(dialog);
        request.list = new WeakReference<>(view);
        // Any dismissal, whether cancel, back or the dismiss after a successful pick, cancels the
        // request.
        dialog.setOnDismissListener(d -> request.cancel());
        dialog.setOnShowListener(d -> {
            // The list takes 58% of the screen height, but at least 220dp.
            int height = Math.round(activity.getResources().getDisplayMetrics().heightPixels * .58f);
            // For example, a 1000 px tall screen gives 580 px, but at density 3 the 220dp floor is
            // 660 px, so 660 is used.
            view.getLayoutParams().height = Math.max(Math.round(220f * activity.getResources().getDisplayMetrics().density), height);
            view.requestLayout();
        });
        dialog.show();
    }

    private static List<String> labels(List<Entry> entries) {
        ArrayList<String> out = new ArrayList<>(entries.size());
        for (Entry entry : entries) out.add(entry.label());
        return out;
    }
    /**
     * Serves as both the worker runnable and the lifecycle observer for one picker. Fields shared
     * between the worker thread and the main thread are volatile.
     */
    private static final class Pending implements Runnable, Application.ActivityLifecycleCallbacks {

        private final WeakReference<Activity> target;
        private final Context app; private final Application application;
        private final long epoch, deadline;
        private volatile NexusPrivateUiWork.Binding binding;
        private volatile Delivery delivery;
        private final CatalogWork<Activity> selectionWork;
        private volatile boolean cancelled, selectionQueued;
        private volatile PriceHistoryClient client; private volatile ScreenNetworkRequest scope;
        private WeakReference<AlertDialog> dialog = new WeakReference<>(null);
        private WeakReference<ListView> list = new WeakReference<>(null);
        Pending(Activity owner, NexusPrivateUiWork.Binding binding, Delivery delivery) {
            target = new WeakReference<>(owner); app = owner.getApplicationContext(); application = owner.getApplication();
            this.binding = binding; this.delivery = delivery;
            selectionWork = new CatalogWork<>(owner);
            // Without a binding, the epoch of the current session is taken now so a later capture
            // is tied to it.
            epoch = binding == null ? SessionBoundary.epoch() : binding.epoch;
            // One shared 20-second deadline for the whole region lookup.
            deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        }
        @Override public void run() {
            ScreenNetworkRequest activeScope = null;
            PriceHistoryClient activeClient = null;
            try {
                // Checking cancelled between steps stops a dismissed picker before it captures a
                // binding or opens a network scope.
                if (cancelled) return; NexusPrivateUiWork.Binding activeBinding = binding;
                if (activeBinding == null) { activeBinding = NexusPrivateUiWork.capture(app, epoch); binding = activeBinding; }
                if (cancelled) return; activeBinding.check();
                activeScope = ScreenNetworkRequest.forPublicFacts(app, activeBinding.expected, deadline); scope = activeScope;
                // A picker dismissed in the meantime closes its scope right away.
                if (cancelled) activeScope.close(); activeScope.check();
                activeClient = new PriceHistoryClient(app, 20_000L); client = activeClient;
                // Watching the scope with api::cancel means closing the scope aborts an in-flight
                // region request.
                ScreenNetworkRequest current = activeScope; PriceHistoryClient api = activeClient; current.watch(api::cancel); current.check();
                // Checking again after the fetch ensures the scope and binding are still valid
                // before anything is shown.
                List<PriceHistoryClient.Region> loaded = api.regions(); current.check(); activeBinding.check();
                MAIN.post(() -> {
                    Activity owner = target.get();
                    // The activity and binding are checked again on the main thread because they
                    // may have changed while the post was queued.
                    if (owner == null || cancelled || owner.isDestroyed() || owner.isFinishing() || !binding.visible()) { cancel(); return; }
                    showLoaded(owner, loaded, this);
                });
            } catch (Exception e) {
                MAIN.post(() -> {
                    // The failure toast is shown only when the picker is still live.
                    Activity owner = target.get(); if (owner != null && !cancelled && !owner.isDestroyed()) Toast.makeText(owner, R.string.common_sync_failed, Toast.LENGTH_SHORT).show();
                    cancel();
                });
            } finally {
                // The client and scope are released whatever the outcome; cancel may already have
                // closed the scope.
                if (activeClient != null) activeClient.close();
                if (activeScope != null) activeScope.finish();
            }
        }
        void selected(Activity owner, Entry entry, boolean ok) {
            if (cancelled || binding == null || !binding.visible()) return;
            // On failure the dialog stays open and the list is enabled again so the user can pick
            // again.
            if (!ok) { ListView view = list.get(); if (view != null) view.setEnabled(true); Toast.makeText(owner, R.string.common_sync_failed, Toast.LENGTH_SHORT).show(); return; }
            // The caller is told before the dialog is dismissed and the request cancelled, because
            // cancel clears delivery.
            Delivery callback = delivery; if (callback != null) callback.selected(owner, entry);
            AlertDialog current = dialog.get(); if (current != null) current.dismiss(); cancel();
        }
        void cancel() {
            // Clearing delivery and setting cancelled prevents any late callback from reaching the
            // caller.
            cancelled = true; delivery = null; PriceHistoryClient api = client; if (api != null) api.cancel();
            ScreenNetworkRequest request = scope; if (request != null) request.close();
            // When a save was already queued, its work is left open rather than closed here;
            // selected then ignores its result because cancelled is set.
            if (!selectionQueued) selectionWork.close();
            application.unregisterActivityLifecycleCallbacks(this);
            // The entry is removed only if it still maps to this request, so a newer request for
            // the same activity stays.
            synchronized (pending) { Activity owner = target.get(); if (owner != null && pending.get(owner) == this) pending.remove(owner); }
        }
        /**
         * Stopping the owning activity cancels loading and any pending delivery.
         */
        @Override public void onActivityStopped(Activity activity) { if (target.get() == activity) cancel(); }
        @Override public void onActivityDestroyed(Activity activity) { if (target.get() == activity) cancel(); }
        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    }
}
