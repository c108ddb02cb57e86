/*
 * Lets an activity start or follow a refresh and receive each new snapshot on the main thread.
 * refresh and resume replace the handle, clear the last delivered snapshot and poll at once. poll
 * reschedules itself every 250 ms while the snapshot is running, and it stops when the activity is
 * finishing, destroyed or collected.
 */
package com.talnotia.skazkanexus.update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.function.BiConsumer;

/** Polls a refresh handle on the main thread and delivers snapshot changes to a weakly held activity. */
public final class DynamicUpdateObserver<O extends Activity> implements AutoCloseable {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final WeakReference<O> owner;
    private final Context application;
    private final BiConsumer<O, DynamicUpdateEngine.Snapshot> deliver;
    /**
     * Kept as a single instance, so removeCallbacks matches the Runnable that postDelayed queued
     * on the shared handler.
     */
    private final Runnable tick = this::poll;
    private DynamicUpdateEngine.Handle handle;
    private DynamicUpdateEngine.Snapshot last;
    private boolean active;
    private boolean closed;

    public DynamicUpdateObserver(O owner, BiConsumer<O, DynamicUpdateEngine.Snapshot> deliver) {
        this.owner = new WeakReference<>(owner);
        this.application = owner.getApplicationContext();
        this.deliver = deliver;
    }

    public void refresh(boolean force) {
        if (closed) return;
        cancel();
        active = true;
        last = null;
        // Starts a refresh or reuses a result finished within REUSE_MS. A failure is reused for at
        // most 30 s.
        handle = new DynamicUpdateEngine(application)
                .start(force, DynamicUpdateEngine.REUSE_MS);
        poll();
    }

    public void resume() {
        if (closed) return;
        cancel();
        active = true;
        last = null;
        // Only attaches to a running refresh. With no running flight, the idle or last snapshot is
        // delivered once and polling stops.
        handle = new DynamicUpdateEngine(application).observe();
        poll();
    }

    private void poll() {
        if (!active || closed) return;
        O view = owner.get();
        if (view == null || view.isFinishing() || view.isDestroyed()) { cancel(); return; }
        DynamicUpdateEngine.Snapshot current = handle.snapshot();
        // Comparing references is enough because each change creates a new Snapshot. Because
        // refresh and resume clear last, the first poll always delivers.
        if (current != last) {
            last = current;
            deliver.accept(view, current);
        }
        if (active && current.running) MAIN.postDelayed(tick, 250L);
    }

    public void cancel() {
        active = false;
        MAIN.removeCallbacks(tick);
    }

    @Override
    public void close() {
        cancel();
        // After close, refresh and resume return at once, so the observer cannot be reused.
        closed = true;
        owner.clear();
        handle = null;
        last = null;
    }
}
