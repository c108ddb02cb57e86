/*
 * Tracks background jobs in a static map keyed by string, runs them on a shared two-thread pool,
 * and delivers each job's State on the main thread to whichever instance last observed or started
 * that key. An Activity calls observe to rebind to a running or finished job, or to receive an
 * idle state, and start to launch one; a recreated Activity therefore picks up the result.
 * Finished jobs stay for up to ten minutes for late observers, and detach or close stops delivery
 * to an instance.
 */
package com.talnotia.skazkanexus.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Runs keyed background jobs in process scope and delivers their state to a
 * weakly held Activity, so a job survives Activity recreation.
 */
public final class AppMutationWork<O extends Activity> implements AutoCloseable {

	public static final class State {
		public final boolean busy;
		public final boolean failed;
		public final Object value;

		State(boolean busy, boolean failed, Object value) {
			this.busy = busy;
			this.failed = failed;
			this.value = value;
		}
	}

	/**
	 * Two threads and a queue of 16; past that, AbortPolicy throws, and start reports the
	 * rejection as false after removing the entry it just added.
	 */
	private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
		2, 2, 30, TimeUnit.SECONDS,
		new ArrayBlockingQueue<>(16),
		runnable -> {
			Thread thread = new Thread(runnable, "nexus-account-mutation");
			thread.setDaemon(true);
			return thread;
		},
		new ThreadPoolExecutor.AbortPolicy()
	);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static final LinkedHashMap<String, Flight> JOBS = new LinkedHashMap<>();

	private static final class Flight {
		final String key;
		WeakReference<AppMutationWork<?>> observer = new WeakReference<>(null);
		/**
		 * A new flight starts busy, so running() and start() treat it as in progress before the
		 * pool even picks it up.
		 */
		State state = new State(true, false, null);
		long finishedAt;

		Flight(String key) {
			this.key = key;
		}
	}

	private final WeakReference<O> owner;
	private BiConsumer<O, State> deliver;
	private String key = "";
	private boolean active;
	private boolean closed;

	public AppMutationWork(O owner) {
		this.owner = new WeakReference<>(owner);
	}

	public void observe(String key, BiConsumer<O, State> deliver) {
		this.key = key;
		this.deliver = deliver;
		active = true;
		synchronized (JOBS) {
			prune();
			Flight flight = JOBS.get(key);
			if (flight != null) {
				flight.observer = new WeakReference<>(this);
				post(flight);
			} else {
				postIdle();
			}
		}
	}

	public static boolean running(String key) {
		synchronized (JOBS) {
			Flight flight = JOBS.get(key);
			return flight != null && flight.state.busy;
		}
	}

	public boolean start(String key, Callable<?> work) {
		if (closed) return false;
		synchronized (JOBS) {
			prune();
			Flight flight = JOBS.get(key);
			// A key that is already busy is never run twice; this caller becomes the observer and
			// receives the current state instead.
			if (flight != null && flight.state.busy) {
				flight.observer = new WeakReference<>(this);
				post(flight);
				return true;
			}
			Flight created = new Flight(key);
			created.observer = new WeakReference<>(this);
			JOBS.put(key, created);
			try {
				IO.execute(() -> {
					boolean failed = true;
					Object value = null;
					try {
						value = work.call();
						failed = false;
					} catch (Exception ignored) {
					}
					// The final state is swapped in under the lock and then posted, so any earlier
					// busy post that lands later is dropped by bindFlight.
					synchronized (JOBS) {
						created.state = new State(false, failed, value);
						created.finishedAt = System.currentTimeMillis();
						post(created);
						prune();
					}
				});
				post(created);
				return true;
			} catch (RejectedExecutionException full) {
				JOBS.remove(key);
				return false;
			}
		}
	}

	private static void prune() {
		long now = System.currentTimeMillis();
		var iterator = JOBS.entrySet().iterator();
		while (iterator.hasNext()) {
			Flight flight = iterator.next().getValue();
			// && binds tighter than ||: a finished flight is removed while the map holds more than
			// 32 entries or once it finished over ten minutes ago. Iteration is in insertion
			// order, so the oldest finished flights go first.
			if (!flight.state.busy && JOBS.size() > 32
				|| (!flight.state.busy && now - flight.finishedAt > 600_000L)) {
				iterator.remove();
			}
		}
	}

	private static void post(Flight flight) {
		// Observer and state are captured at post time so that bindFlight can tell whether the
		// flight has changed since.
		WeakReference<AppMutationWork<?>> observer = flight.observer;
		State state = flight.state;
		MAIN.post(() -> {
			AppMutationWork<?> target = observer.get();
			if (target != null) target.bindFlight(flight, state);
		});
	}

	private void bindFlight(Flight flight, State state) {
		synchronized (JOBS) {
			// Drops the post if the key now maps to a newer flight or if the state changed after
			// posting.
			if (JOBS.get(flight.key) != flight || flight.state != state) return;
		}
		bind(flight.key, state);
	}

	private void postIdle() {
		WeakReference<AppMutationWork<O>> self = new WeakReference<>(this);
		String expectedKey = key;
		MAIN.post(() -> {
			AppMutationWork<O> target = self.get();
			if (target == null) return;
			synchronized (JOBS) {
				// If a job for this key was registered between observe and this callback, the idle
				// state is suppressed and the job's own post wins.
				if (JOBS.containsKey(expectedKey)) return;
			}
			target.bind(expectedKey, new State(false, false, null));
		});
	}

	private void bind(String boundKey, State state) {
		O activity = owner.get();
		// The key check stops states for a key observed earlier from reaching a callback that now
		// belongs to another key.
		if (closed || !active || !key.equals(boundKey)
			|| activity == null || activity.isDestroyed() || activity.isFinishing()) {
			return;
		}
		BiConsumer<O, State> callback = deliver;
		if (callback != null) callback.accept(activity, state);
	}

	public void detach() { active = false; }

	@Override
	public void close() {
		closed = true;
		active = false;
		deliver = null;
		owner.clear();
	}
}
