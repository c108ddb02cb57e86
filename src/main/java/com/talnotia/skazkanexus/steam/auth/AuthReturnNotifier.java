/*
 * Shows one high-priority status notification under a fixed id that follows an authorization
 * attempt through waiting, retrying, returning, success, failure and cancellation, and leads back
 * to MainActivity. Each stage method records the stage and then builds and posts text for it, so
 * refreshLocale can redraw the current stage after the language changes. The channel is recreated
 * whenever the dynamic strings revision changes, so its name follows the language too. bootstrap
 * builds a plain ongoing notification on the same channel from static resources, with no instance
 * needed. Posting is skipped when POST_NOTIFICATIONS is not granted, while cancel always runs.
 */
package com.talnotia.skazkanexus.steam.auth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talnotia.skazkanexus.MainActivity;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.i18n.DynamicStrings;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;

/**
 * User-facing authorization notifications with an explicit return action.
 */
public final class AuthReturnNotifier {
    public static final int NOTIFICATION_ID = 1002;
    private static final String CHANNEL_ID = "steam-auth-return-v2";
    private final Context context;
    private final DynamicStrings strings;
    private final NotificationManager manager;
    /**
     * Null until ensureChannel first runs, so the first call always creates the channel; after
     * that it holds the strings revision the channel was last named with.
     */
    private String channelRevision;
    private enum Stage { WAITING, RETRYING, RETURNING, SUCCESS, FAILURE, CANCELLED }
    /**
     * Starts as CANCELLED, so a refreshLocale before any stage only refreshes the channel and
     * posts nothing.
     */
    private volatile Stage stage = Stage.CANCELLED;

    public AuthReturnNotifier(Context context) {
        this.context = context.getApplicationContext();
        this.strings = new DynamicStrings(context);
        manager = context.getSystemService(NotificationManager.class);
        ensureChannel();
    }

    /**
     * Static and resource-based: it reads context.getString instead of DynamicStrings, sets no tap
     * action and leaves the stage untouched.
     */
    public static Notification bootstrap(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.auth_notification_channel), NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.auth_notification_waiting))
                .setOngoing(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build();
    }

    /**
     * Sets the stage and returns the notification without posting it; waiting() is the variant
     * that posts.
     */
    public synchronized Notification waitingNotification() {
        stage = Stage.WAITING;
        return build(strings.get("auth_notification_waiting", R.string.auth_notification_waiting), true);
    }

    public synchronized void waiting() {
        update(waitingNotification());
    }
    public synchronized void retrying() {
        stage = Stage.RETRYING;
        update(build(strings.get("auth_poll_retrying", R.string.auth_poll_retrying), true));
    }
    public synchronized void returning() {
        stage = Stage.RETURNING;
        update(build(strings.get("auth_notification_returning", R.string.auth_notification_returning), true));
    }
    public synchronized void success() {
        stage = Stage.SUCCESS;
        // Success and failure are built non-ongoing, so they auto-cancel when tapped and alert
        // every time they are posted, while the ongoing stages alert only once.
        notify(strings.get("auth_notification_success", R.string.auth_notification_success), false);
    }
    public synchronized void failure() {
        stage = Stage.FAILURE;
        notify(strings.get("auth_failed", R.string.auth_failed), false);
    }
    public synchronized void cancel() {
        stage = Stage.CANCELLED;
        manager.cancel(NOTIFICATION_ID);
    }

    /**
     * Re-runs the method for the recorded stage, which rebuilds the text with the current strings
     * and posts it again under the same id.
     */
    public synchronized void refreshLocale() {
        switch (stage) {
            case WAITING -> waiting();
            case RETRYING -> retrying();
            case RETURNING -> returning();
            case SUCCESS -> success();
            case FAILURE -> failure();
            case CANCELLED -> ensureChannel();
        }
    }

    /** Posts the given notification if notifications are permitted. */
    public synchronized void update(Notification notification) {
        // Does not change the stage, so refreshLocale keeps redrawing whatever the last stage
        // method recorded.
        if (canPost()) manager.notify(NOTIFICATION_ID, notification);
    }

    private void notify(String text, boolean ongoing) {
        if (!canPost()) return;
        manager.notify(NOTIFICATION_ID, build(text, ongoing));
    }

    private boolean canPost() {
        return context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                == PackageManager.PERMISSION_GRANTED;
    }

    private Notification build(String text, boolean ongoing) {
        ensureChannel();
        // The builder gets a language-wrapped context, while the visible texts come from
        // DynamicStrings.
        Context localized = LanguagePreferences.wrap(context);
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent,
        // used both for tapping the notification and for the return action.
        PendingIntent pending = PendingIntent.getActivity(context, 20, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(localized, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(strings.get("app_name", R.string.app_name)).setContentText(text)
                .setContentIntent(pending)
                .addAction(android.R.drawable.ic_menu_view,
                        strings.get("auth_notification_return_action", R.string.auth_notification_return_action), pending)
                .setAutoCancel(!ongoing).setOngoing(ongoing).setOnlyAlertOnce(ongoing)
                .setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPriority(Notification.PRIORITY_HIGH).build();
    }

    private synchronized void ensureChannel() {
        String revision = strings.revision();
        // Creating a channel with an existing id updates its name and description, but the
        // platform keeps the importance chosen at first creation.
        if (revision.equals(channelRevision)) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                strings.get("auth_notification_channel", R.string.auth_notification_channel),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(strings.get("app_name", R.string.app_name));
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        channelRevision = revision;
    }
}
