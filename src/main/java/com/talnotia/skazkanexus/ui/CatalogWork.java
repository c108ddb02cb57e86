/*
 * Runs an Activity's background reads off the main thread and hands each result back on the main
 * thread. One instance runs its tasks one at a time, in the order they were submitted, on a pool
 * shared by all instances, so results of one instance never overtake each other and a screen that
 * wants parallel work uses several instances. A result is delivered only while the instance is
 * open, nothing was cancelled since the task was submitted, and the owner, held weakly, is neither
 * finishing nor destroyed. A task that throws delivers nothing: tasks that need to report a
 * failure return it as their result. cancel drops the queued tasks, interrupts the running one
 * and suppresses every earlier result, and the instance stays usable; close does the same for good.
 */
package com.talnotia.skazkanexus.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/** Serial background work per Activity, with results on the main thread. */
public final class CatalogWork<O extends Activity> implements AutoCloseable {
    /**
     * Each instance occupies at most one thread at a time, so the queue holds at most one drain
     * per instance and needs no bound; idle threads end after 30 seconds.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            6, 6, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            runnable -> {
                Thread thread = new Thread(runnable, "nexus-catalog-work");
                thread.setDaemon(true);
                return thread;
            });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Tasks waiting in one instance; past this, submit refuses. */
    static final int MAX_PENDING = 16;

    static {
        IO.allowCoreThreadTimeOut(true);
    }

    private final WeakReference<O> owner;
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    /** Bumped by cancel and close; a result is delivered only under the generation it was submitted in. */
    private long generation;
    private boolean draining;
    private boolean closed;
    /** The pool thread running one of this instance's tasks, so cancel can interrupt it. */
    private Thread runner;

    public CatalogWork(O owner) {
        this.owner = new WeakReference<>(owner);
    }

    /**
     * Queues the task; returns false, and runs nothing, once closed or while MAX_PENDING tasks are
     * already waiting. May be called from any thread.
     */
    public <T> boolean submit(Callable<T> task, BiConsumer<O, T> onMain) {
        synchronized (this) {
            if (closed || pending.size() >= MAX_PENDING) return false;
            long submitted = generation;
            pending.add(() -> run(task, onMain, submitted));
            if (!draining) {
                draining = true;
                IO.execute(this::drain);
            }
            return true;
        }
    }

    private void drain() {
        while (true) {
            Runnable next;
            synchronized (this) {
                next = pending.poll();
                if (next == null) {
                    draining = false;
                    return;
                }
                runner = Thread.currentThread();
            }
            try {
                next.run();
            } finally {
                synchronized (this) {
                    runner = null;
                }
                // An interrupt meant for this task must not reach the next one.
                Thread.interrupted();
            }
        }
    }

    private <T> void run(Callable<T> task, BiConsumer<O, T> onMain, long submitted) {
        synchronized (this) {
            if (submitted != generation) return;
        }
        T value;
        try {
            value = task.call();
        } catch (Exception failed) {
            return;
        }
        MAIN.post(() -> deliver(onMain, value, submitted));
    }

    /** Runs on the main thread, so a cancel made there before this point always wins. */
    private <T> void deliver(BiConsumer<O, T> onMain, T value, long submitted) {
        synchronized (this) {
            if (closed || submitted != generation) return;
        }
        O activity = owner.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        onMain.accept(activity, value);
    }

    public synchronized void cancel() {
        generation++;
        pending.clear();
        if (runner != null) runner.interrupt();
    }

    @Override
    public void close() {
        synchronized (this) {
            closed = true;
        }
        cancel();
        owner.clear();
    }
}
