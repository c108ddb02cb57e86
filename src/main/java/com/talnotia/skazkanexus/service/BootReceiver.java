/*
 * Restores the saved Steam session after the device boots, on one daemon background thread, while
 * goAsync keeps the broadcast open. It records the session epoch on receipt, and the request's
 * check throws once that epoch is no longer current, which stops the restore between steps. Under
 * the SessionBoundary.EFFECTS lock it settles pending stop commands, reads the session snapshot,
 * and starts the foreground restore service only if the tokens are present and current and the
 * restore is wanted for that owner.
 */
package com.talnotia.skazkanexus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.net.AuthRequest;
import com.talnotia.skazkanexus.net.ServiceAccountHandoff;
import com.talnotia.skazkanexus.prices.PriceWatchScheduler;
import com.talnotia.skazkanexus.steam.SessionBoundary;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BootReceiver extends BroadcastReceiver {
    /**
     * One thread and a one-slot queue with AbortPolicy: a third broadcast while one task runs and
     * one waits is rejected and handled below.
     */
    private static final ThreadPoolExecutor WORK =
            new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(1), r -> {
                        Thread t = new Thread(r, "nexus-boot-restore");
                        t.setDaemon(true);
                        return t;
                    }, new ThreadPoolExecutor.AbortPolicy());

    static {
        // Lets the single thread end after 30 idle seconds.
        WORK.allowCoreThreadTimeOut(true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null
                || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        Context app = context.getApplicationContext();
        long epoch = SessionBoundary.epoch();
        PendingResult result = goAsync();
        // Cancellation, normal completion and rejection can each call finish; the flag makes
        // result.finish() run exactly once.
        AtomicBoolean done = new AtomicBoolean();
        Runnable finish = () -> {
            if (done.compareAndSet(false, true)) result.finish();
        };
        // Aborts the restore once the signed-in session changes since boot.
        AuthRequest request = new AuthRequest(() -> {
            if (!SessionBoundary.current(epoch)) throw new IOException("boot_identity_changed");
        }, 8_000L);
        request.onCancel(finish);
        try {
            WORK.execute(() -> {
                try {
                    request.check();
                    PriceWatchScheduler.sync(app);
                    synchronized (SessionBoundary.EFFECTS) {
                        // Queued stop commands are applied before the snapshot is read, so a
                        // restore never acts on a session a stop has already ended.
                        ServiceCommandQueue.settlePendingStops();
                        request.check();
                        SteamSessionStore sessions = new SteamSessionStore(app);
                        SteamSessionStore.Snapshot snapshot = sessions.snapshot();
                        request.check();
                        if (snapshot.tokens == null
                                || !sessions.isCurrent(snapshot)
                                || !new SessionStateStore(app)
                                .desiredForOwner(snapshot.tokens.steamId)) return;
                        Intent restore = ServiceAccountHandoff.intent(app, snapshot, epoch,
                                "com.talnotia.skazkanexus.action.RESTORE_SESSION");
                        request.check();
                        app.startForegroundService(restore);
                    }
                } catch (Exception ignored) {
                } finally {
                    request.finish();
                    finish.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // A rejected task never runs its finally, so the request and broadcast are finished
            // here instead.
            request.finish();
            finish.run();
        }
    }
}
