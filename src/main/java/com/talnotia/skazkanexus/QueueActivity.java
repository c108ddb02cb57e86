/*
 * Shows the current owner's farm queue. It reads ordered app ids, names and remaining counts
 * through NexusPrivateUiWork and builds a card for each one. Reorder, blacklist and sort changes
 * go through AppMutationWork. Every loaded snapshot carries its Binding, and mutations, dialogs
 * and results only act while that binding is still the bound one, is visible, and the screen is
 * resumed. onResume and onStop clear the screen so no earlier data stays visible, and onDestroy
 * closes both workers.
 */
package com.talnotia.skazkanexus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.farm.FarmQueueCommand;
import com.talnotia.skazkanexus.farm.FarmQueueStore;
import com.talnotia.skazkanexus.farm.FarmSettingsStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.ExperienceViews;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class QueueActivity extends BaseActivity {
    private FarmCatalogStore catalog;
    private FarmQueueStore queue;
    private FarmSettingsStore settings;
    private NexusPrivateUiWork<QueueActivity> queueWork;
    private AppMutationWork<QueueActivity> queueMutations;
    /**
     * Binding of the last bound snapshot; mutation observers compare against it to drop stale
     * results.
     */
    private NexusPrivateUiWork.Binding queueBinding;
    private NexusMediaClient media;
    /**
     * Latest loaded snapshot, or null while the screen is cleared.
     */
    private QueueView queueView;
    private TextView status;
    private TextView gamesValue;
    private TextView blacklistValue;
    private TextView sortValue;
    private EditText appId;
    private View manualPanel;
    private Button manualToggle;
    private LinearLayout queueCards;
    /**
     * Number of rows to read and render; starts at 20 and grows by 20 on each "show more".
     */
    private int visibleLimit = 20;
    private boolean manualVisible;
    /**
     * True between onResume and onStop; refresh, binding, retry and mutations all check it.
     */
    private boolean queueResumed;
    /**
     * Static counter that makes every sort tap a distinct intent string. Row actions, by contrast,
     * repeat the same key for the same app and choice.
     */
    private static final AtomicLong sortIntentSequence = new AtomicLong();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_queue);
        queueWork = new NexusPrivateUiWork<>(this);
        queueMutations = new AppMutationWork<>(this);
        status = findViewById(R.id.queueDetails);
        status.setMinHeight(ExperienceViews.dp(this, 48));
        gamesValue = findViewById(R.id.queueGamesValue);
        blacklistValue = findViewById(R.id.queueBlacklistValue);
        sortValue = findViewById(R.id.queueSortValue);
        appId = findViewById(R.id.queueAppId);
        manualPanel = findViewById(R.id.queueManualPanel);
        manualToggle = findViewById(R.id.toggleQueueManual);
        findViewById(R.id.queueBack).setOnClickListener(view -> finish());
        manualToggle.setOnClickListener(view -> toggleManual());
        findViewById(R.id.queuePriority).setOnClickListener(view -> act("front"));
        findViewById(R.id.queueEnd).setOnClickListener(view -> act("end"));
        findViewById(R.id.queueBlacklist).setOnClickListener(view -> act("blacklist"));
        findViewById(R.id.queueRestore).setOnClickListener(view -> act("restore"));
        findViewById(R.id.queueSort).setOnClickListener(view -> cycleSort());
        media = new NexusMediaClient(this);
        queueCards = ExperienceViews.column(this);
        ((ViewGroup) status.getParent()).addView(queueCards);
        // Returns at once here because queueResumed is still false; the first real load happens in
        // onResume.
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        queueResumed = true;
        // Clears first, so the loading text is shown instead of earlier data.
        clearQueueView();
        // When capability changes, the view is cleared and then reloaded; on other notifications
        // it is only cleared.
        queueWork.resume((activity, capabilityChanged) -> {
            activity.clearQueueView();
            if (capabilityChanged) activity.refresh();
        });
        if (status != null) refresh();
    }

    @Override protected void onStop() {
        queueResumed = false;
        clearQueueView();
        queueWork.stop();
        queueMutations.detach();
        if (media != null) media.releaseAll();
        super.onStop();
    }

    private void toggleManual() {
        manualVisible = !manualVisible;
        manualPanel.setVisibility(manualVisible ? View.VISIBLE : View.GONE);
        manualToggle.setText(manualVisible ? R.string.queue_manual_hide : R.string.queue_manual_show);
        if (!manualVisible) appId.clearFocus();
    }

    private int id() {
        // Empty, non-numeric or overflowing input gives -1, which act rejects.
        try { return Integer.parseInt(appId.getText().toString().trim()); } catch (Exception e) { return -1; }
    }

    private void act(String kind) {
        int id = id();
        if (id <= 0) return;
        // Uses the last bound binding. For example, "front" with id 440 becomes the intent
        // "queue:<owner>:<epoch>:manual:front:440".
        mutateQueue(queueBinding, "manual:" + kind + ":" + id, store -> {
            switch (kind) {
                case "front" -> store.moveToFront(id);
                case "end" -> store.moveToEnd(id);
                case "blacklist" -> store.blacklist(id);
                case "restore" -> store.unblacklist(id);
                default -> {
                }
            }
        });
    }

    private void cycleSort() {
        QueueView current = queueView;
        if (current == null) return;
        NexusPrivateUiWork.Binding binding = current.binding;
        Context app = binding.app;
        // The binding comes from the displayed snapshot, so the sort change is tied to what the
        // user sees.
        mutateQueue(binding, "sort:" + sortIntentSequence.incrementAndGet(), store -> {
            FarmSettingsStore settings = new FarmSettingsStore(app);
            FarmSettingsStore.SortMode[] modes = FarmSettingsStore.SortMode.values();
            // Moves to the next mode and wraps around. The exhaustive switch in bindQueue shows
            // five modes, so ordinal 4 becomes (4+1)%5 = 0.
            settings.setSortMode(modes[(settings.sortMode().ordinal() + 1) % modes.length]);
        });
    }

    private void mutateQueue(NexusPrivateUiWork.Binding binding,
            String operationDiscriminator, FarmQueueCommand.Mutation mutation) {
        // Nothing is started while paused, without a bound view, when the binding is hidden, or
        // when the owner is empty.
        if (!queueResumed || binding == null || !binding.visible()
                || binding.owner.isEmpty()) return;
        // The owner and epoch in the key keep one owner or epoch from sharing an intent with
        // another.
        String intent = "queue:" + binding.owner + ":" + binding.epoch + ":"
                + operationDiscriminator;
        // A result is reported only once the work is no longer busy and the same binding is still
        // bound and visible. A failure is reported as DEFERRED, and the list is then reloaded.
        queueMutations.observe(intent, (activity, mutationState) -> {
            if (!activity.queueResumed || activity.queueBinding != binding
                    || !binding.visible() || mutationState.busy) return;
            FarmQueueCommand.report(activity, mutationState.failed
                    ? FarmQueueCommand.Result.DEFERRED : (FarmQueueCommand.Result) mutationState.value);
            activity.refresh();
        });
        // The work runs under the SessionBoundary.EFFECTS lock and checks the binding again before
        // executing. If start refuses the intent, DEFERRED is reported at once.
        if (!queueMutations.start(intent, () -> {
            synchronized (SessionBoundary.EFFECTS) {
                binding.check();
                return FarmQueueCommand.execute(binding.app, binding.expected,
                        binding.epoch, mutation);
            }
        })) FarmQueueCommand.report(this,
                FarmQueueCommand.Result.DEFERRED);
    }

    private void clearQueueView() {
        // Dropping the binding makes pending observers see a mismatch and stay silent.
        queueBinding = null;
        queueView = null;
        if (media != null) media.releaseAll();
        if (queueCards != null) queueCards.removeAllViews();
        if (appId != null) appId.setText("");
        if (gamesValue != null) gamesValue.setText("—");
        if (blacklistValue != null) blacklistValue.setText("—");
        if (sortValue != null) sortValue.setText("—");
        if (status != null) {
            status.setOnClickListener(null);
            status.setClickable(false);
            status.setFocusable(false);
            status.setText(R.string.collection_loading);
            status.setVisibility(View.VISIBLE);
        }
    }

    private void refresh() {
        if (queueWork == null || !queueResumed) return;
        // The limit is captured so the background read uses the value from submit time.
        int limit = visibleLimit;
        status.setOnClickListener(null);
        status.setClickable(false);
        status.setFocusable(false);
        // If submit is refused, the retry prompt is shown at once. A failed read first clears the
        // screen and then offers retry.
        if (!queueWork.submit(binding -> QueueView.read(binding, limit),
                (activity, loaded) -> activity.bindQueue(loaded),
                (activity, failure) -> {
                    activity.clearQueueView();
                    activity.showQueueRetry();
                })) showQueueRetry();
    }

    private void showQueueRetry() {
        if (!queueResumed) return;
        status.setText(R.string.store_offer_retry);
        status.setVisibility(View.VISIBLE);
        // Tapping the status text starts a new load.
        status.setOnClickListener(view -> refresh());
        status.setClickable(true);
        status.setFocusable(true);
    }

    private void bindQueue(QueueView loaded) {
        // Results for a binding that is hidden, or that arrive after onStop, are discarded.
        if (!queueResumed || !loaded.binding.visible()) return;
        status.setOnClickListener(null);
        status.setClickable(false);
        status.setFocusable(false);
        // This is the binding that later mutations and their observers compare against.
        queueBinding = loaded.binding;
        queueView = loaded;
        List<Integer> ordered = loaded.ordered();
        gamesValue.setText(Integer.toString(ordered.size()));
        blacklistValue.setText(Integer.toString(loaded.blacklist()));
        sortValue.setText(switch (loaded.sort()) {
            case SMART -> R.string.queue_sort_smart;
            case REMAINING_ASC -> R.string.queue_sort_remaining_asc;
            case REMAINING_DESC -> R.string.queue_sort_remaining_desc;
            case PLAYTIME_ASC -> R.string.queue_sort_playtime;
            case NAME -> R.string.library_sort_name;
        });
        renderQueue(ordered);
        // The status text is only visible when the queue is empty; its text is still set below.
        status.setVisibility(ordered.isEmpty() ? View.VISIBLE : View.GONE);
        String description = loaded.description();
        // A null or blank description falls back to the empty-queue message.
        status.setText(description == null || description.isBlank()
                ? getString(R.string.farm_queue_empty) : description);
    }

    private void renderQueue(List<Integer> ordered) {
        if (media == null) return;
        media.releaseAll();
        queueCards.removeAllViews();
        QueueView loaded = queueView;
        if (loaded == null) return;
        NexusPrivateUiWork.Binding binding = loaded.binding();
        // A row is null when its id lies past the limit used by the read, for example after
        // visibleLimit grew and before the reload finished; such ids are skipped.
        for (int index = 0; index < Math.min(visibleLimit, ordered.size()); index++) {
            int appId = ordered.get(index);
            QueueRow row = loaded.rows().get(appId);
            if (row == null) continue;
            LinearLayout card = ExperienceViews.card(this, queueCards);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            ImageView preview = new ImageView(this);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setImageResource(R.drawable.ic_nav_cards);
            card.addView(preview, new LinearLayout.LayoutParams(ExperienceViews.dp(this, 76),
                    ExperienceViews.dp(this, 48)));
            // The cache key depends only on the app id, and 460×215 is the requested decode size.
            media.loadPreview(preview,
                    "https://cdn.akamai.steamstatic.com/steam/apps/" + appId + "/header.jpg",
                    "queue-preview:" + appId, 460, 215);
            LinearLayout details = ExperienceViews.column(this);
            details.setPadding(ExperienceViews.dp(this, 10), 0, 0, 0);
            // Numbering starts at 1.
            TextView title = ExperienceViews.text(this, (index + 1) + ". " + row.name(), 15);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            details.addView(title);
            details.addView(ExperienceViews.text(this, getString(R.string.farm_queue_remaining,
                    row.remaining() < 0 ? "—" : Integer.toString(row.remaining())), 12));
            card.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The button captures this snapshot's binding, so the dialog opens only if the
            // snapshot is still current.
            Button actions = ExperienceViews.button(this, "⋮", () -> showGameActions(binding, appId), false);
            actions.setMinWidth(0);
            actions.setContentDescription(getString(R.string.farm_queue_actions, row.name()));
            card.addView(actions, new LinearLayout.LayoutParams(ExperienceViews.dp(this, 48),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            card.setOnClickListener(view -> startActivity(new Intent(this,
                    GameDetailActivity.class).putExtra("app_id", appId)));
            card.setClickable(true);
            card.setFocusable(true);
        }
        // With 45 queued ids, the screen shows 20 rows, then 40, then all 45 as more is requested.
        if (ordered.size() > visibleLimit) ExperienceViews.action(this, queueCards, R.string.store_show_more,
                () -> {
                    visibleLimit += 20;
                    refresh();
                }, false);
    }

    private void showGameActions(NexusPrivateUiWork.Binding binding, int appId) {
        QueueView current = queueView;
        // Nothing happens if a newer snapshot has replaced this one or the binding is hidden.
        if (current == null || current.binding != binding || !binding.visible()) return;
        QueueRow row = current.rows().get(appId);
        if (row == null) return;
        String[] labels = new String[] {getString(R.string.queue_move_first),
                getString(R.string.queue_move_last), getString(R.string.queue_block_game)};
        new AlertDialog.Builder(this).setTitle(row.name()).setItems(labels,
                        (dialog, choice) -> mutateQueue(binding,
                                "row:" + appId + ":" + choice, store -> {
                            switch (choice) {
                                case 0 -> store.moveToFront(appId);
                                case 1 -> store.moveToEnd(appId);
                                case 2 -> store.blacklist(appId);
                                default -> {
                                }
                            }
                        }))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override protected void onDestroy() {
        if (queueWork != null) queueWork.close();
        if (queueMutations != null) queueMutations.close();
        if (media != null) media.releaseAll();
        super.onDestroy();
    }

    /**
     * An immutable snapshot of one load, tied to the binding it was read under.
     */
    private record QueueView(NexusPrivateUiWork.Binding binding, List<Integer> ordered,
            Map<Integer, QueueRow> rows, int blacklist,
            FarmSettingsStore.SortMode sort, String description) {
        static QueueView read(NexusPrivateUiWork.Binding binding, int limit)
                throws Exception {
            // The binding is checked before and after the reads, so a binding invalidated mid-read
            // throws instead of returning data.
            binding.check();
            FarmQueueStore store = new FarmQueueStore(binding.app, binding.owner);
            FarmCatalogStore catalog = new FarmCatalogStore(binding.app, binding.owner);
            FarmSettingsStore settings = new FarmSettingsStore(binding.app);
            // List.copyOf gives an unmodifiable copy that the UI thread can share.
            List<Integer> ordered = List.copyOf(store.orderedAppIds(catalog, settings));
            Map<Integer, QueueRow> rows = new LinkedHashMap<>();
            // Only the first limit ids get a name and a remaining count; the full ordered list is
            // still kept for the total.
            for (int index = 0; index < Math.min(limit, ordered.size()); index++) {
                int appId = ordered.get(index);
                rows.put(appId, new QueueRow(catalog.displayName(appId),
                        catalog.dropsRemaining(appId)));
            }
            // Map.copyOf does not keep the insertion order, which is fine because rows are only
            // looked up by id.
            QueueView loaded = new QueueView(binding, ordered, Map.copyOf(rows),
                    store.blacklistIds().size(), settings.sortMode(),
                    catalog.describeQueue(ordered));
            binding.check();
            return loaded;
        }
    }

    /**
     * A negative remaining count is displayed as a dash.
     */
    private record QueueRow(String name, int remaining) {
    }
}
