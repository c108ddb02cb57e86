/*
 * Ties background reads of private account data to an Activity's lifecycle, the current
 * SessionBoundary epoch and the Steam login captured when the work starts. resume registers a
 * SessionBoundary observer and stores a visibility callback; submit runs a Reader through
 * CatalogWork and delivers its result only while still active, not closed, and in the same epoch.
 * stop cancels queued work and drops the observer so resume can start again, while close is final.
 * submit returns false unless resume ran first.
 */
package com.talnotia.skazkanexus.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazka.update.UpdateManifest$0;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.function.BiConsumer;

/** One owner for Activity visibility, login identity, Steam-logout callbacks and private workers. */
public final class NexusPrivateUiWork<O extends Activity> implements AutoCloseable {
    /**
     * Observer callbacks are reposted to the main looper, so changed() and the visibility callback
     * always run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Records which login (expected) and which session epoch a read belongs to; owner is the Steam
     * id derived from the snapshot's tokens.
     */
    public static final class Binding {
        public final Context app;
        public final SteamSessionStore.Snapshot expected;
        public final long epoch;
        public final String owner;

        private Binding(Context app, SteamSessionStore.Snapshot expected, long epoch) {
            this.app = app;
            this.expected = expected;
            this.epoch = epoch;
            owner = SteamAccountUtil.steamId(expected.tokens);
        }

        public boolean visible() { return SessionBoundary.current(epoch); }
        /**
         * Visibility is checked both before and after the login comparison, so a transition that
         * happens while the store is being read is still caught.
         */
        public void check() throws Exception {
            if (!visible()) throw new IOException("private_ui_transition");
            checkLogin();
            if (!visible()) throw new IOException("private_ui_transition");
        }
        public void checkLogin() throws Exception {
            SteamSessionStore current = new SteamSessionStore(app);
            // A snapshot with null tokens stands for a logged-out state, which still matches only
            // if the store loads nothing now; otherwise the store must confirm the same session
            // via isCurrent.
            boolean same = expected.tokens == null
                    ? current.load() == null : current.isCurrent(expected);
            if (!same) throw new IOException("private_ui_login_changed");
        }
    }

    @FunctionalInterface
    public interface Reader<T> { T read(Binding binding) throws Exception; }
    /**
     * Carries either a value or an error back from the worker, together with the epoch it was
     * submitted under for the final staleness test.
     */
    private static final class Result<T> {
        Binding binding; long epoch; T value; Exception error;
    }

    public static Binding capture(Context context) throws Exception {
        return capture(context, SessionBoundary.epoch());
    }

    /**
     * Fails fast when the given epoch is already stale, then takes a fresh login snapshot and runs
     * the full check, which can still throw if the login or epoch changes meanwhile.
     */
    public static Binding capture(Context context, long epoch) throws Exception {
        Context app = context.getApplicationContext();
        if (!SessionBoundary.current(epoch)) throw new IOException("private_ui_transition");
        Binding binding = new Binding(
                app, new SteamSessionStore(app).snapshot(), epoch);
        binding.check();
        return binding;
    }

    private final Context app;
    /**
     * The Activity is held weakly so that queued work and the session observer do not keep a
     * finished Activity alive.
     */
    private final WeakReference<O> owner;
    private final CatalogWork<O> work;
    private final Runnable observer;
    private AutoCloseable registration;
    private BiConsumer<O, Boolean> visibility;
    private boolean active;
    private boolean closed;

    public NexusPrivateUiWork(O owner) {
        app = owner.getApplicationContext();
        this.owner = new WeakReference<>(owner);
        work = new CatalogWork<>(owner);
        // The observer lambda captures only a weak reference to this object, so a registration
        // that outlives it does not keep it reachable.
        WeakReference<NexusPrivateUiWork<O>> self = new WeakReference<>(this);
        observer = () -> MAIN.post(() -> {
            NexusPrivateUiWork<O> p = self.get();
            if (p != null) p.changed();
        });
    }

    /**
     * May be called repeatedly: each call replaces the callback, but the observer is registered
     * only once until stop clears the registration.
     */
    public void resume(BiConsumer<O, Boolean> onVisibilityChanged) {
        if (closed) return;
        visibility = onVisibilityChanged;
        active = true;
        if (registration == null) {
            registration = SessionBoundary.observe(observer);
        }
    }

    private void changed() {
        O o = owner.get();
        // Change notifications are dropped while stopped or closed, or once the Activity is gone,
        // finishing or destroyed.
        if (!active || closed || o == null || o.isFinishing() || o.isDestroyed()) return;
        BiConsumer<O, Boolean> callback = visibility;
        if (callback != null) callback.accept(o, SessionBoundary.current(SessionBoundary.epoch()));
    }

    public <T> boolean submit(
            Reader<T> reader, BiConsumer<O, T> onReady, BiConsumer<O, Exception> onError) {
        if (!active || closed) return false;
        Context app = this.app;
        // The epoch is fixed at submit time, so work queued before a session transition is
        // rejected even if it runs afterwards.
        long submittedEpoch = SessionBoundary.epoch();
        if (!SessionBoundary.current(submittedEpoch)) return false;
        return work.submit(() -> {
            Result<T> result = new Result<>();
            result.epoch = submittedEpoch;
            try {
                // The login snapshot is taken inside the work rather than at submit time, so the
                // Binding reflects the account as it is when the read starts.
                SteamSessionStore.Snapshot account = new SteamSessionStore(app).snapshot();
                Binding binding = new Binding(app, account, submittedEpoch);
                binding.check();
                result.binding = binding;
                result.value = reader.read(binding);
                // Re-checking after the read turns a logout, account switch or transition during
                // the read into an error, and the value is discarded.
                binding.check();
            } catch (Exception e) {
                result.error = e;
            }
            return result;
        }, (o, result) -> {
            // Stale or stopped results reach neither callback; an error also disappears silently
            // when onError is null.
            if (!active || closed || !SessionBoundary.current(result.epoch)) return;
            if (result.error != null) {
                if (onError != null) onError.accept(o, result.error);
            } else {
                onReady.accept(o, result.value);
            }
        });
    }

    /**
     * Reversible pause: after stop, a later resume sets a new callback and registers again.
     */
    public void stop() {
        active = false;
        work.cancel();
        visibility = null;
        AutoCloseable r = registration;
        if (r != null) {
            try { UpdateManifest$0.m(r); }
            catch (Exception ignored) {} finally { registration = null; }
        }
    }

    /**
     * Permanent shutdown: closed blocks any later resume and submit, and the Activity reference is
     * cleared.
     */
    @Override public void close() {
        stop();
        closed = true;
        work.close();
        owner.clear();
    }
}
