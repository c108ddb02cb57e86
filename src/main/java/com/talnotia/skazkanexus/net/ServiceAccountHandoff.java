/*
 * Hands a Steam session snapshot and an action to SteamSessionService without putting the snapshot
 * in the Intent. Callers get an Intent that carries only a random key, and the service calls take
 * to look up the Ticket in process-wide maps. One-shot tickets from intent stay in PENDING for
 * five minutes and are removed on their first take. Controls from controls mint reusable
 * per-action keys in CONTROL, which stay valid while the Controls is open and its owner is still
 * reachable. Both paths must run off the main thread and first pass Ticket.check against the
 * stored login, and each map is guarded by synchronizing on the map itself.
 */
package com.talnotia.skazkanexus.net;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.service.SteamSessionService;
import com.talnotia.skazkanexus.steam.SessionBoundary;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

public final class ServiceAccountHandoff {
  public static final String EXTRA_TICKET = "nexus_service_account_ticket";
  public static final String EXTRA_CONTROL = "nexus_service_control";

  /**
   * Caps both PENDING and CONTROL; when a map is full, the oldest insertion is evicted first
   * because LinkedHashMap iterates in insertion order.
   */
  private static final int MAX_PENDING = 32;
  private static final long TTL = TimeUnit.MINUTES.toNanos(5);
  /**
   * Shared counter that gives every Ticket a unique, increasing order, so a ticket built later
   * always has a higher value.
   */
  private static final AtomicLong ORDERS = new AtomicLong();
  /**
   * Nanosecond clock used for every deadline; only differences between its values carry meaning.
   */
  private static volatile LongSupplier clock = System::nanoTime;
  private static final LinkedHashMap<String, Ticket> PENDING = new LinkedHashMap<>();
  private static final LinkedHashMap<String, ControlRecord> CONTROL = new LinkedHashMap<>();
  private ServiceAccountHandoff() {}

  /**
   * The arguments are validated and the login is checked before anything is stored, so a rejected
   * request leaves PENDING unchanged.
   */
  public static Intent intent(Context context, SteamSessionStore.Snapshot expected, long epoch,
      String action) throws Exception {
    worker();
    validate(expected, epoch, action);
    Ticket ticket = new Ticket(expected, epoch, action, null);
    ticket.check(context);
    String id = UUID.randomUUID().toString();
    synchronized (PENDING) {
      // Expired tickets are dropped first, so a live ticket is evicted only when 32 unexpired
      // tickets remain.
      prunePending();
      while (PENDING.size() >= MAX_PENDING)
        PENDING.remove(PENDING.keySet().iterator().next());
      PENDING.put(id, ticket);
    }
    return opaque(context, action, EXTRA_TICKET, id);
  }

  /**
   * Returns a handle rather than a ticket: nothing enters CONTROL until Controls.intent is called
   * for an action, and the owner is held weakly.
   */
  public static Controls controls(Context context, Object owner, SteamSessionStore.Snapshot expected,
      long epoch) throws Exception {
    worker();
    validate(expected, epoch, "com.talnotia.skazkanexus.action.STOP_SESSION");
    // Unlike intent, a control handle requires tokens even though validate would let a stop
    // through without them.
    if (owner == null || expected.tokens == null)
      throw new IOException("service_control_invalid");
    // This throwaway ticket only runs the login check and is never stored.
    new Ticket(expected, epoch, "com.talnotia.skazkanexus.action.STOP_SESSION", null).check(context);
    return new Controls(owner, expected, epoch);
  }

  /**
   * Returns null when the key is unknown or expired, when the Controls is closed, or when the
   * Intent's action differs from the one the key was minted for.
   */
  public static Ticket take(Intent intent) {
    if (intent == null)
      return null;
    String token = intent.getStringExtra(EXTRA_TICKET);
    if (token != null) {
      synchronized (PENDING) {
        prunePending();
        // The key is removed before the action and liveness tests, so a mismatched or replayed
        // Intent also uses up the key.
        Ticket ticket = PENDING.remove(token);
        return ticket != null && ticket.action.equals(intent.getAction()) && ticket.live()
            ? ticket : null;
      }
    }
    String control = intent.getStringExtra(EXTRA_CONTROL);
    if (control == null)
      return null;
    // Control keys are not removed here, so the same Intent can be delivered repeatedly; each
    // delivery builds a fresh Ticket with a new order and deadline, which keeps its Controls for
    // owns.
    synchronized (CONTROL) {
      pruneControls();
      ControlRecord record = CONTROL.get(control);
      Controls controls = record == null ? null : record.controls.get();
      return controls == null || !controls.live() || !record.action.equals(intent.getAction())
          ? null
          : new Ticket(controls.expected, controls.epoch, record.action, controls);
    }
  }

  private static Intent opaque(Context context, String action, String extra, String id) {
    // setIdentifier makes each Intent distinct under Intent.filterEquals, so intents built from
    // different keys stay separate.
    return new Intent(context.getApplicationContext(), SteamSessionService.class).setAction(action)
        .setIdentifier(id).putExtra(extra, id);
  }

  // Epoch must be -1 or a non-negative even value; without tokens only a stop is allowed.
  private static void validate(SteamSessionStore.Snapshot expected, long epoch, String action)
      throws IOException {
    // For example, epochs 4 and -1 pass, while 3 and -2 fail.
    if (expected == null || epoch < -1 || epoch >= 0 && (epoch & 1) != 0 || action == null
        || !action.startsWith("com.talnotia.skazkanexus.action.")
        || expected.tokens == null && !"com.talnotia.skazkanexus.action.STOP_SESSION".equals(action))
      throw new IOException("service_handoff_invalid");
  }

  private static void prunePending() {
    for (Iterator<Ticket> it = PENDING.values().iterator(); it.hasNext();)
      if (!it.next().live())
        it.remove();
  }

  private static void pruneControls() {
    for (Iterator<ControlRecord> it = CONTROL.values().iterator(); it.hasNext();) {
      Controls control = it.next().controls.get();
      if (control == null || !control.live())
        it.remove();
    }
  }

  private static void worker() throws IOException {
    Looper main = Looper.getMainLooper();
    // When there is no main looper, every thread passes.
    if (main != null && main.isCurrentThread())
      throw new IOException("service_handoff_worker_only");
  }

  public static final class Ticket {
    public final SteamSessionStore.Snapshot expected;
    public final long epoch;
    public final String action;
    public final long order;
    private final long deadline;
    private final Controls controls;
    private Ticket(SteamSessionStore.Snapshot expected, long epoch, String action, Controls controls) {
      this.expected=expected;
      this.epoch=epoch;
      this.action=action;
      this.controls=controls;
      order=ORDERS.incrementAndGet();
      // Five minutes from creation; for a control ticket this limits only the Ticket, while its
      // Controls key lasts until it is closed.
      deadline=clock.getAsLong()+TTL;
    }

    // Difference-based comparison stays correct across nanoTime overflow.
    public boolean live() { return clock.getAsLong() - deadline < 0; }
    public boolean owns(Object owner) {
      // The owner is compared by identity, and only tickets that came through a control key can
      // match.
      return controls != null && controls.live() && controls.owner.get() == owner;
    }

    public void check(Context context) throws Exception {
      worker();
      // The comparison runs while holding SessionBoundary.EFFECTS, so it is ordered against any
      // other code that synchronizes on that object.
      synchronized (SessionBoundary.EFFECTS) {
        if (!live())
          throw new IOException("service_handoff_expired");
        SteamSessionStore current = new SteamSessionStore(context.getApplicationContext());
        // A snapshot without tokens stands for signed-out, and it matches only when the store
        // loads null.
        boolean same = expected.tokens == null
            ? current.load() == null : current.isCurrent(expected);
        if (!same)
          throw new IOException("service_handoff_login_changed");
        // Liveness and interruption are tested again after the store comparison, so a ticket that
        // expires meanwhile fails instead of passing.
        if (!live() || Thread.currentThread().isInterrupted())
          throw new IOException("service_handoff_expired");
      }
    }
  }

  public static final class Controls implements AutoCloseable {
    private final WeakReference<Object> owner;
    private final SteamSessionStore.Snapshot expected;
    private final long epoch;
    /**
     * Maps each action to its current CONTROL key; read and written only under the CONTROL lock.
     */
    private final LinkedHashMap<String, String> keys = new LinkedHashMap<>();
    /**
     * Volatile so that live sees a close made on another thread without taking the lock.
     */
    private volatile boolean closed;
    private Controls(Object owner, SteamSessionStore.Snapshot expected, long epoch) {
      this.owner=new WeakReference<>(owner);
      this.expected=expected;
      this.epoch=epoch;
    }

    private boolean live() {
      return !closed && owner.get() != null;
    }

    public Intent intent(Context context, String action) throws IOException {
      validate(expected, epoch, action);
      synchronized (CONTROL) {
        pruneControls();
        if (!live())
          throw new IOException("service_control_closed");
        String key = keys.get(action);
        // An existing key is reused while CONTROL still holds it; a key evicted by the global cap
        // gets replaced.
        if (key == null || !CONTROL.containsKey(key)) {
          // Each handle keeps at most 16 actions, and the oldest action's key is removed from both
          // maps before a new one is added.
          while (keys.size() >= 16)
            CONTROL.remove(keys.remove(keys.keySet().iterator().next()));
          while (CONTROL.size() >= MAX_PENDING)
            CONTROL.remove(CONTROL.keySet().iterator().next());
          key = UUID.randomUUID().toString();
          keys.put(action, key);
          CONTROL.put(key, new ControlRecord(this, action));
        }
        return opaque(context, action, EXTRA_CONTROL, key);
      }
    }

    @Override public void close() {
      // Set before taking the lock, so a concurrent live check fails at once.
      closed=true;
      synchronized (CONTROL) {
        for (String key : keys.values())
          CONTROL.remove(key);
        keys.clear();
      }
      owner.clear();
    }
  }

  private static final class ControlRecord {
    final WeakReference<Controls> controls;
    final String action;
    ControlRecord(Controls controls, String action) {
      this.controls=new WeakReference<>(controls);
      this.action=action;
    }
  }
}
