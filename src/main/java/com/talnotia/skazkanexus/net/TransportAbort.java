/*
 * Runs connection disconnects and stream closes on a small background pool, so the caller does not
 * block on them. An identity set records each owner with an abort queued or running, so repeated
 * requests for the same object merge into one until that abort finishes.
 */
package com.talnotia.skazkanexus.net;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TransportAbort {
  /**
   * Identity-based, so two objects that are equal but distinct are tracked separately.
   */
  private static final Set<Object> PENDING = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Two daemon threads and a 16-slot queue; once both are full, execute throws
   * RejectedExecutionException instead of running the abort on the caller's thread.
   */
  private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(2, 2, 30L,
      TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), action -> {
        Thread thread = new Thread(action, "nexus-transport-abort");
        thread.setDaemon(true);
        return thread;
      });

  private TransportAbort() {}

  public static boolean disconnect(HttpURLConnection connection) {
    return submit(connection, connection::disconnect);
  }

  public static boolean close(Closeable closeable) {
    return submit(closeable, () -> {
      // Close failures are swallowed; the result only reports whether the abort was scheduled.
      try {
        closeable.close();
      } catch (Exception ignored) {
      }
    });
  }

  // Returns true if an abort for this owner is queued or already in flight.
  private static boolean submit(Object owner, Runnable abort) {
    synchronized (PENDING) {
      if (!PENDING.add(owner)) return true;
    }
    try {
      WORKERS.execute(() -> {
        try {
          abort.run();
        } finally {
          synchronized (PENDING) {
            PENDING.remove(owner);
          }
        }
      });
      return true;
    } catch (RejectedExecutionException ignored) {
      // The owner is released so a later call can retry, and false tells the caller that nothing
      // was scheduled.
      synchronized (PENDING) {
        PENDING.remove(owner);
      }
      return false;
    }
  }
}
