/*
 * Reapplies the current locale to notifications: running session and approval services are
 * refreshed directly on the caller's thread, and the notification helpers are then rebuilt on one
 * daemon background thread.
 */
package com.talnotia.skazkanexus.service;

import android.content.Context;

import com.talnotia.skazkanexus.steam.auth.AuthReturnNotifier;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NotificationLocaleRefresh {
    private static final ThreadPoolExecutor WORKER =
            new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(1), runnable -> {
                        Thread thread = new Thread(runnable, "nexus-notification-locale");
                        thread.setDaemon(true);
                        return thread;
                    }, new ThreadPoolExecutor.DiscardOldestPolicy());

    private NotificationLocaleRefresh() {
    }

    public static void request(Context context) {
        Context app = context.getApplicationContext();
        SteamSessionService.refreshLocaleIfRunning();
        AuthApprovalService.refreshLocaleIfRunning();
        WORKER.execute(() -> {
            // Both objects are built only for what their constructors do and are then discarded.
            new SessionNotification(app);
            new AuthReturnNotifier(app);
        });
    }
}
