/*
 * Builds and posts every notification for the background Steam session: one ongoing status
 * notification under a fixed ID, farm event notifications (card drops, completions, watchdog) and
 * per-game price alerts, each kind on its own channel. Status methods return a built Notification,
 * which the caller posts through update or uses directly. Event methods post their notification
 * themselves and then rebuild a group summary from the notifications that are currently active.
 * Texts come from DynamicStrings by resource entry name, with the bundled string as fallback.
 * ensureChannels recreates the channels whenever the strings' revision changes, so channel names
 * follow the chosen language. Drop lines live in instance state, so every drop for one batch must
 * go through the same instance.
 */
package com.talnotia.skazkanexus.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;

import com.talnotia.skazkanexus.HistoryActivity;
import com.talnotia.skazkanexus.MainActivity;
import com.talnotia.skazkanexus.PricesActivity;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.StoreProductActivity;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.farm.FarmMode;
import com.talnotia.skazkanexus.farm.FarmQueueStore;
import com.talnotia.skazkanexus.farm.FarmSettingsStore;
import com.talnotia.skazkanexus.i18n.DynamicStrings;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.net.ServiceAccountHandoff;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

/** All notification rendering for the background Steam session. */
public final class SessionNotification {
    public static final String CHANNEL_ID = "steam-session-v1";
    public static final String EVENT_CHANNEL_ID = "steam-farm-events-v1";
    public static final String PRICE_CHANNEL_ID = "steam-price-events-v1";
    /**
     * Slot of the single ongoing status notification; event IDs are offsets from EVENT_BASE, and
     * EVENT_BASE itself is kept for the farm group summary.
     */
    public static final int NOTIFICATION_ID = 1001;
    private static final int EVENT_BASE = 2100;

    /**
     * Static, so it can run before an instance exists: it creates only the status channel, using
     * the bundled label rather than DynamicStrings, and returns a plain "starting" notification
     * with no actions.
     */
    public static Notification bootstrap(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_session_status),
                NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_cards)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_starting))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    private final Context context;
    private final NotificationManager manager;
    private final ServiceAccountHandoff.Controls controls;
    private final String owner;
    private final DynamicStrings strings;
    /**
     * Insertion-ordered lines of the current drop batch, keyed by the cleaned game name and capped
     * at six, with the oldest evicted first.
     */
    private final LinkedHashMap<String, Drop> dropLines = new LinkedHashMap<>();
    /**
     * Time of the previous drop, used to decide whether a new drop continues the batch; batchDrops
     * sums quantities across the batch.
     */
    private long lastDropNoticeAt;
    private int batchDrops;
    /**
     * DynamicStrings revision the channels were last created with; it stays null until the first
     * ensureChannels, so that first call always creates them.
     */
    private String channelRevision;

    public SessionNotification(Context context) {
        this(context, null, null);
    }

    public SessionNotification(
            Context context,
            ServiceAccountHandoff.Controls controls,
            String owner) {
        this.controls = controls;
        this.owner = owner;
        // Only the application context is kept, so notifications and PendingIntents outlive
        // whatever component built this instance.
        this.context = context.getApplicationContext();
        strings = new DynamicStrings(context);
        manager = context.getSystemService(NotificationManager.class);
        // Channels must exist before anything is posted to them.
        ensureChannels();
    }

    /**
     * Turns a resource ID into its entry name (for example R.string.notification_steam_ready
     * becomes "notification_steam_ready") and asks DynamicStrings for that key, falling back to
     * the resource; format is used only when arguments are given.
     */
    private String localized(int fallback, Object... arguments) {
        String key = context.getResources().getResourceEntryName(fallback);
        return arguments.length == 0
                ? strings.get(key, fallback)
                : strings.format(key, fallback, arguments);
    }

    public Notification starting() {
        return build(strings.get("notification_starting", R.string.notification_starting), true, null);
    }

    public Notification connected(String account) {
        return build(localized(R.string.notification_steam_ready), true, null);
    }

    /**
     * With more than one eligible queued game, the text shows the game count and the remaining
     * total across the selected queue, and the progress bar runs from totalInitial. For example,
     * 10 initial and 4 remaining shows 6 of 10. Otherwise the text names the single game with its
     * hours clamped at zero.
     */
    public Notification farming(String game, int hours, int minutes, FarmMode mode) {
        FarmQueueStore queue = new FarmQueueStore(context, owner);
        FarmCatalogStore catalog = new FarmCatalogStore(context, owner);
        List<Integer> selected = queue.appIds();
        int eligible = queue.activeAppIds(catalog, new FarmSettingsStore(context)).length;
        String text = eligible > 1
                ? localized(R.string.notification_farm_summary, eligible, catalog.totalRemaining(selected))
                : localized(R.string.notification_farm_game, clean(game), Math.max(0, hours));
        Notification notification = build(text, true, mode);
        int total = eligible > 1 ? catalog.totalInitial(selected) : Math.max(minutes, hours);
        int done = eligible > 1 ? catalog.totalRemaining(selected) : Math.max(0, hours);
        // build returns a finished Notification, so it is reopened as a builder to add the
        // progress bar and subtext on top of the status layout and actions.
        Notification.Builder builder = Notification.Builder.recoverBuilder(
                LanguagePreferences.wrap(context), notification);
        // A total of zero leaves the notification without a progress bar.
        if (total > 0) {
            builder.setProgress(total, Math.max(0, total - done), false);
        }
        builder.setSubText(localized(R.string.app_name));
        return builder.build();
    }
    /**
     * Rounds the delay up to whole seconds, never below one. For example, 1500 ms gives
     * (1500+999)/1000 = 2, and 0 ms gives 0, raised to 1.
     */
    public Notification reconnecting(long delayMillis) {
        return build(strings.format(
                "notification_reconnecting",
                R.string.notification_reconnecting,
                Math.max(1L, (delayMillis + 999L) / 1_000L)), true, null);
    }
    /**
     * Not ongoing, so the user can dismiss it; authRequired is built the same way.
     */
    public Notification sessionConflict() {
        return build(
                localized(R.string.automation_session_conflict),
                false,
                null);
    }

    public Notification playingBlocked() {
        return build(
                localized(R.string.automation_playing_blocked),
                true,
                null);
    }

    public Notification authRequired() {
        return build(strings.get(
                "notification_auth_required",
                R.string.notification_auth_required),
                false, null);
    }

    /**
     * A RuntimeException from notify is swallowed, so a failed post drops this update without
     * reaching the caller.
     */
    public void update(Notification notification) {
        try {
            manager.notify(NOTIFICATION_ID, notification);
        } catch (RuntimeException ignored) {
        }
    }

    /** Adds one drop line to the bounded drop summary. */
    public synchronized void cardDropped(String game, int quantity, int remaining) {
        long now = System.currentTimeMillis();
        // A drop more than 60 s after the previous one starts a new batch and clears both the
        // lines and the running count. Within the window, a repeat for the same game replaces its
        // line but keeps the line's position, because re-putting an existing LinkedHashMap key
        // does not reorder it.
        boolean freshBatch = now - lastDropNoticeAt > 60_000L;
        if (freshBatch) {
            dropLines.clear();
            batchDrops = 0;
        }
        lastDropNoticeAt = now;
        batchDrops += Math.max(0, quantity);
        // The key is the raw name, so "Foo [123]" and "Foo" share one line, and all unknown or
        // placeholder names share the "" line.
        String key = rawGame(game);
        dropLines.put(key, new Drop(key, Math.max(0, quantity), Math.max(0, remaining)));
        // Evicts the oldest entries until six remain, matching the number of lines the inbox
        // shows.
        while (dropLines.size() > 6) {
            dropLines.remove(dropLines.keySet().iterator().next());
        }
        Notification.InboxStyle style = new Notification.InboxStyle();
        for (Drop drop : dropLines.values()) {
            style.addLine(dropLine(drop));
        }
        String title = localized(R.string.notification_drop_title, batchDrops);
        try {
            // The collapsed text is the oldest line in the batch. setOnlyAlertOnce(!freshBatch)
            // makes only the first drop of a batch alert, while later drops update it silently.
            manager.notify(EVENT_BASE + 1, base(EVENT_CHANNEL_ID, dropLine(
                    dropLines.values().iterator().next()))
                    .setContentTitle(title)
                    .setStyle(style)
                    .setContentIntent(historyIntent(EVENT_BASE + 1))
                    .setOnlyAlertOnce(!freshBatch)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_EVENT)
                    .setGroup("nexus-farm-events")
                    .build());
            // Each new child may push the group past one member, so the summary is re-evaluated
            // after every post.
            updateFarmGroup();
        } catch (RuntimeException ignored) {
        }
    }

    private static String rawGame(String value) {
        // Removes a trailing "[digits]" and surrounding spaces, so "Portal 2 [620]" becomes
        // "Portal 2". Null, blank and names of the form "AppID 440" all become "".
        String game = value == null ? "" : value.replaceFirst("\\s*\\[\\d+\\]$", "").trim();
        return game.isBlank() || game.matches("(?i)AppID\\s+\\d+") ? "" : game;
    }

    /**
     * Same as rawGame, but an empty result is replaced with the localized unknown-game label for
     * display.
     */
    private String clean(String value) {
        String game = rawGame(value);
        return game.isEmpty() ? localized(R.string.notification_unknown_game) : game;
    }

    private String dropLine(Drop drop) {
        return localized(
                R.string.notification_drop_line,
                clean(drop.game),
                drop.count,
                drop.remaining);
    }

    /**
     * The request code is the notification ID, so each notification keeps its own PendingIntent
     * instead of sharing one; FLAG_UPDATE_CURRENT refreshes a matching intent in place.
     */
    private PendingIntent historyIntent(int requestCode) {
        return PendingIntent.getActivity(context, requestCode,
                new Intent(context, HistoryActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private record Drop(String game, int count, int remaining) {
    }

    /**
     * Each event kind has a fixed ID (game done +2, queue done +3, watchdog +4), so a newer event
     * of the same kind replaces the older one.
     */
    public void gameCompleted(String game) {
        event(EVENT_BASE + 2, strings.format(
                "notification_game_complete",
                R.string.notification_game_complete,
                clean(game)));
    }

    public void queueCompleted() {
        event(EVENT_BASE + 3, strings.get(
                "notification_queue_complete",
                R.string.notification_queue_complete));
    }

    public void watchdog(String game) {
        event(EVENT_BASE + 4, strings.format(
                "notification_watchdog",
                R.string.notification_watchdog,
                clean(game)));
    }

    /**
     * The three price methods differ only in the body template passed to priceEvent.
     */
    public void priceDrop(int appId, String game, String price, int discount) {
        priceEvent(appId, game, price, discount, R.string.notification_price_drop_body);
    }

    public void priceNewLow(int appId, String game, String price, int discount) {
        priceEvent(appId, game, price, discount, R.string.notification_price_low_body);
    }

    public void priceTargetReached(int appId, String game, String price, int discount) {
        priceEvent(appId, game, price, discount, R.string.notification_price_target_body);
    }
    /**
     * The title follows mode: RUNNING and PAUSED get their own titles, and anything else,
     * including null, gets the session status title. Actions appear only when controls were
     * supplied: pause or resume plus stop farm when a mode is given, and a stop-session action on
     * any ongoing status. Distinct request codes 21–24 keep each action's PendingIntent separate.
     */
    private Notification build(String text, boolean ongoing, FarmMode mode) {
        Notification.Builder builder = base(CHANNEL_ID, text)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .setGroup("nexus-farm-service")
                .setContentTitle(localized(mode == FarmMode.RUNNING
                        ? R.string.notification_farm_running
                        : mode == FarmMode.PAUSED ? R.string.notification_farm_paused
                        : R.string.notification_session_status));
        if (controls != null && mode != null) {
            if (mode == FarmMode.RUNNING) {
                builder.addAction(action(
                        android.R.drawable.ic_media_pause,
                        strings.get("notification_pause", R.string.notification_pause),
                        "com.talnotia.skazkanexus.action.PAUSE_FARM", 21));
            } else {
                builder.addAction(action(
                        android.R.drawable.ic_media_play,
                        strings.get("notification_resume", R.string.notification_resume),
                        "com.talnotia.skazkanexus.action.RESUME_FARM", 22));
            }
            builder.addAction(action(
                    android.R.drawable.ic_delete,
                    strings.get("notification_stop_farm", R.string.notification_stop_farm),
                    "com.talnotia.skazkanexus.action.STOP_FARM", 23));
        }
        if (controls != null && ongoing) {
            builder.addAction(action(
                    android.R.drawable.ic_delete,
                    strings.get("notification_stop", R.string.notification_stop),
                    "com.talnotia.skazkanexus.action.STOP_SESSION", 24));
        }
        return builder.build();
    }

    /**
     * Called only when controls is non-null. An IOException from controls.intent is rethrown
     * unchecked, so it leaves the status builder uncaught.
     */
    private Notification.Action action(
            int icon,
            String label,
            String actionName,
            int requestCode) {
        PendingIntent intent;
        try {
            intent = PendingIntent.getService(
                    context,
                    requestCode,
                    controls.intent(context, actionName),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Notification.Action.Builder(
                Icon.createWithResource(context, icon),
                label,
                intent)
                .build();
    }

    private Notification.Builder base(String channel, String text) {
        // Runs on every post, so a language switch renames the channels before the next
        // notification appears.
        ensureChannels();
        // Every notification built here opens MainActivity through the same request code 10.
        // Callers override the content intent, title and style where they need different ones.
        PendingIntent intent = PendingIntent.getActivity(
                context,
                10,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Private visibility hides the text on a secure lock screen; BigTextStyle lets long text
        // expand.
        return new Notification.Builder(LanguagePreferences.wrap(context), channel)
                .setSmallIcon(R.drawable.ic_notification_cards)
                .setContentTitle(localized(R.string.app_name))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(intent)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
    }

    private void event(int id, String text) {
        try {
            // The title is chosen from the ID: game done for +2, queue done for +3, and attention
            // for everything else, which covers the watchdog.
            manager.notify(id, base(EVENT_CHANNEL_ID, text)
                    .setContentTitle(localized(
                            id == EVENT_BASE + 2
                                    ? R.string.notification_game_done_title
                                    : id == EVENT_BASE + 3
                                    ? R.string.notification_queue_done_title
                                    : R.string.notification_farm_attention))
                    .setContentIntent(historyIntent(id))
                    .setGroup("nexus-farm-events")
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .build());
            updateFarmGroup();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Counts this app's active notifications in the farm events group, skipping the summary
     * itself. The status notification is in a different group, so it is never counted. The first
     * six titles become inbox lines. With fewer than two children the summary is cancelled;
     * otherwise it is posted or refreshed.
     */
    private void updateFarmGroup() {
        Notification.InboxStyle style = new Notification.InboxStyle();
        StatusBarNotification[] active = manager.getActiveNotifications();
        int children = 0;
        for (StatusBarNotification item : active) {
            Notification notification = item.getNotification();
            if (item.getId() == EVENT_BASE || !"nexus-farm-events".equals(notification.getGroup())) {
                continue;
            }
            children++;
            if (children <= 6) {
                style.addLine(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            }
        }
        if (children < 2) {
            manager.cancel(EVENT_BASE);
            return;
        }
        manager.notify(EVENT_BASE, base(EVENT_CHANNEL_ID, localized(R.string.notification_farm_group))
                .setContentTitle(localized(R.string.notification_farm_group))
                .setStyle(style)
                .setGroup("nexus-farm-events")
                .setGroupSummary(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(historyIntent(EVENT_BASE))
                .setAutoCancel(true)
                .build());
    }

    /**
     * Channels are ensured before the appId check, so they exist even when the alert is skipped. A
     * non-positive appId posts nothing.
     */
    private void priceEvent(
            int appId,
            String game,
            String price,
            int discount,
            int bodyFallback) {
        ensureChannels();
        if (appId <= 0) {
            return;
        }
        try {
            String title = clean(game);
            // The discount is clamped to 0..100 before formatting.
            String body = localized(bodyFallback, price, Math.max(0, Math.min(100, discount)));
            // The request code is the appId, so each game's alert opens its own store page.
            PendingIntent intent = PendingIntent.getActivity(context, appId,
                    new Intent(context, StoreProductActivity.class)
                            .putExtra("app_id", appId)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Clears any untagged notifications at 2200 and 3000 plus appId mod 700. For example,
            // appId 730 clears IDs 2230 and 3030.
            manager.cancel(2200 + Math.floorMod(appId, 700));
            manager.cancel(3000 + Math.floorMod(appId, 700));
            // Tag plus ID identify the notification, so every game has one slot at ID 2200 and a
            // new alert for the same game replaces the previous one.
            manager.notify("nexus-price:" + appId, 2200, new Notification.Builder(
                    LanguagePreferences.wrap(context), PRICE_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_cards)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSubText(SteamRegionPreferences.resolvedCountry(context))
                    .setOnlyAlertOnce(true)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(intent)
                    .setGroup("nexus-price-events")
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_EVENT)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build());
            updatePriceGroup();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Tagged price alerts all use ID 2200, so only the 2199 summary is skipped. Each line reads
     * "title · text", the count covers all children, and the summary opens PricesActivity.
     */
    private void updatePriceGroup() {
        Notification.InboxStyle style = new Notification.InboxStyle();
        StatusBarNotification[] active = manager.getActiveNotifications();
        int children = 0;
        for (StatusBarNotification item : active) {
            Notification notification = item.getNotification();
            if (item.getId() == 2199
                    || !"nexus-price-events".equals(notification.getGroup())) {
                continue;
            }
            children++;
            if (children <= 6) {
                style.addLine(notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " · "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        if (children < 2) {
            manager.cancel(2199);
            return;
        }
        String summary = localized(R.string.notification_prices_group_title, children);
        PendingIntent intent = PendingIntent.getActivity(context, 2199,
                new Intent(context, PricesActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(2199, new Notification.Builder(
                LanguagePreferences.wrap(context), PRICE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_cards)
                .setContentTitle(summary)
                .setContentText(summary)
                .setContentIntent(intent)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setStyle(style)
                .setGroup("nexus-price-events")
                .setGroupSummary(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build());
    }

    /** Posts an event that opens the given activity for the app. */
    public void collectionEvent(int appId, String body, Class<?> target) {
        try {
            String type = target.getName();
            // The ID mixes the target class name's hash with the appId into the range
            // 20000–119999. The same class and app replace an earlier event, while different pairs
            // can land on the same ID.
            int id = 20_000 + Math.floorMod(type.hashCode() + appId, 100_000);
            PendingIntent intent = PendingIntent.getActivity(context, id,
                    new Intent(context, target).putExtra("app_id", appId)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // No group or title is set, so the post keeps base's app-name title and stays outside
            // both summaries.
            manager.notify(id, base(EVENT_CHANNEL_ID, body)
                    .setContentIntent(intent).setAutoCancel(true).build());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Synchronized because posts can come from several threads. Skips the work while the revision
     * is unchanged; otherwise it recreates all three channels with current names. Status uses low
     * importance without a badge, and events and prices use default importance.
     */
    private synchronized void ensureChannels() {
        String revision = strings.revision();
        if (revision.equals(channelRevision)) {
            return;
        }
        NotificationChannel status = new NotificationChannel(
                CHANNEL_ID,
                strings.get("notification_channel", R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW);
        status.setDescription(localized(R.string.notification_status_description));
        status.setShowBadge(false);
        manager.createNotificationChannel(status);

        NotificationChannel events = new NotificationChannel(
                EVENT_CHANNEL_ID,
                strings.get("notification_events_channel", R.string.notification_events_channel),
                NotificationManager.IMPORTANCE_DEFAULT);
        events.setDescription(localized(R.string.notification_events_description));
        manager.createNotificationChannel(events);

        NotificationChannel prices = new NotificationChannel(
                PRICE_CHANNEL_ID,
                localized(R.string.notification_price_channel),
                NotificationManager.IMPORTANCE_DEFAULT);
        prices.setDescription(localized(R.string.notification_price_description));
        manager.createNotificationChannel(prices);
        // Recorded last, so an exception midway leaves the old revision and the next call tries
        // again.
        channelRevision = revision;
    }
}
