/*
 * Keeps interactive credential entry and the saved pending authorization attempt consistent, so
 * that only the newest input can start, publish or keep an attempt alive. begin opens a
 * Credential, advances a global input epoch and revokes the attempt being replaced. prepare then
 * clears that predecessor, and persist saves the new session, tags it as the last attempt, starts
 * AuthApprovalService and publishes it to the credential before finish releases the slot. The
 * shared static state (epoch, current credential, last tag and revoked set) is read by permits,
 * guardSession and publicationVisible to decide whether a saved attempt may still be used, and
 * store and service effects run under SessionBoundary.EFFECTS.
 */
package com.talnotia.skazkanexus.steam.auth;

import android.content.Context;
import android.content.Intent;

import com.talnotia.skazka.auth.steam.AuthSession;
import com.talnotia.skazka.auth.steam.android.PendingAuthStore;
import com.talnotia.skazkanexus.net.AuthRequest;
import com.talnotia.skazkanexus.service.AuthApprovalService;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class NexusAuthUiOperations {
    /** A credential input attempt bound to a display. */
    public static final class Credential {
        /**
         * The epoch taken at construction; the credential stays authoritative only while INPUT
         * still equals it and CURRENT still points to it.
         */
        public final long input;
        public final NexusPrivateUiWork.Binding display;
        public final PendingAuthStore.SavedPendingAuth pendingBefore;
        private final Attempt predecessor;
        public final AuthRequest request;
        private volatile boolean cancelled;
        private volatile boolean accepted;
        private volatile Published published;

        private Credential(NexusPrivateUiWork.Binding display, PendingAuthStore.SavedPendingAuth pending,
                           Attempt predecessor) {
            this.input = INPUT.incrementAndGet();
            this.display = display;
            this.pendingBefore = pending;
            this.predecessor = predecessor;
            // The check handed to AuthRequest throws "credential_intent_replaced" once this
            // credential is cancelled or superseded. The actor is checked again after
            // display.checkLogin, so a replacement that arrives during the login check is also
            // caught.
            this.request = new AuthRequest(() -> {
                checkActor();
                display.checkLogin();
                checkActor();
            });
        }

        private void checkActor() throws IOException {
            if (cancelled || INPUT.get() != input || CURRENT.get() != this) {
                throw new IOException("credential_intent_replaced");
            }
        }

        /** Cancels unless already accepted; returns the publication if it was accepted. */
        public Published cancelAndPublication() {
            synchronized (INTENTS) {
                if (accepted) return published;
                cancelled = true;
                // Clears the slot only if it is still this credential, and advances the epoch only
                // if no newer input has moved it. For example, cancelling input 5 while INPUT is 5
                // makes it 6; if INPUT is already 6, nothing changes, so a stale cancel cannot
                // invalidate a newer input.
                if (CURRENT.compareAndSet(this, null)) INPUT.compareAndSet(input, input + 1);
            }
            request.close();
            return null;
        }

        public void cancel() { cancelAndPublication(); }

        public Published published() { return published; }

        private void accept(AuthSession session, long deadline) throws IOException {
            // Acceptance and cancellation share the INTENTS lock, so only one wins. After accept,
            // cancelAndPublication returns the publication instead of cancelling; after a cancel,
            // checkActor here throws.
            synchronized (INTENTS) {
                checkActor();
                published = new Published(session, deadline);
                accepted = true;
            }
        }

        /** Releases the current credential slot and finishes the request. */
        public void finish() {
            // The epoch is not advanced, so an accepted publication stays visible to
            // publicationVisible after the slot is released.
            synchronized (INTENTS) { CURRENT.compareAndSet(this, null); }
            request.finish();
        }
    }

    /** An accepted session together with its deadline. */
    public record Published(AuthSession session, long deadline) {}
    public record Attempt(String request, long deadline) {}
    private record Tag(String request, long deadline, long input) {}

    private static final Object INTENTS = new Object();
    private static final AtomicLong INPUT = new AtomicLong();
    private static final AtomicReference<Credential> CURRENT = new AtomicReference<>();
    private static final LinkedHashSet<Attempt> REVOKED = new LinkedHashSet<>();
    private static volatile Tag last;
    /**
     * Only ever set to true. Once the revoked set is full, revoked() accepts no attempt except the
     * last tag of the current input.
     */
    private static volatile boolean unknownPendingRevoked;

    private NexusAuthUiOperations() {}

    public static void revoke(AuthSession session, long deadline) {
        if (session != null) revoke(new Attempt(session.requestId, deadline));
    }

    private static void revoke(Attempt revoked) {
        if (revoked == null) return;
        synchronized (REVOKED) {
            // Expired entries are pruned first. If 32 unexpired entries remain, the new attempt is
            // not stored; the flag is raised instead.
            REVOKED.removeIf(old -> old.deadline() < System.currentTimeMillis());
            if (REVOKED.size() >= 32) unknownPendingRevoked = true;
            else REVOKED.add(revoked);
        }
        AuthApprovalService.retirePending(revoked.request, revoked.deadline);
    }

    private static boolean revoked(AuthSession session, long deadline) {
        synchronized (REVOKED) {
            Tag recent = last;
            // An attempt counts as revoked if it is listed, or if the set overflowed and it is not
            // exactly the last tag recorded by the current input.
            return REVOKED.contains(new Attempt(session.requestId, deadline))
                    || (unknownPendingRevoked && (recent == null || recent.input != INPUT.get()
                    || !recent.request.equals(session.requestId) || recent.deadline != deadline));
        }
    }

    public static Credential begin(NexusPrivateUiWork.Binding display,
                                   PendingAuthStore.SavedPendingAuth pending) {
        Credential replacement;
        Credential previous;
        synchronized (INTENTS) {
            Tag recent = last;
            // Prefer the last published attempt when it belongs to the current input,
            // otherwise fall back to the saved pending attempt.
            Attempt predecessor = recent != null && recent.input == INPUT.get()
                    ? new Attempt(recent.request, recent.deadline)
                    : pending == null ? null : new Attempt(pending.session.requestId, pending.deadlineMs);
            replacement = new Credential(display, pending, predecessor);
            previous = CURRENT.getAndSet(replacement);
        }
        // The old request is closed outside the lock. The predecessor is revoked and the service's
        // pending work retired only after the swap, so the old attempt cannot be resumed under the
        // new input.
        if (previous != null) previous.request.close();
        revoke(replacement.predecessor);
        AuthApprovalService.retireForNewCredential();
        return replacement;
    }

    public static long inputEpoch() { return INPUT.get(); }
    public static boolean currentInput(long input) { return INPUT.get() == input; }
    public static boolean hasInteractiveInput() { return CURRENT.get() != null; }

    /** Whether the credential's publication is still current, unexpired and not revoked. */
    public static boolean publicationVisible(Credential credential) {
        Published replacement = credential.published();
        return currentInput(credential.input)
                && replacement != null
                && System.currentTimeMillis() < replacement.deadline()
                && !revoked(replacement.session(), replacement.deadline());
    }

    public static Attempt knownAttempt() {
        Tag recent = last;
        return recent == null ? null : new Attempt(recent.request, recent.deadline);
    }

    /** Allowed when no credential input is active or the last attempt belongs to the current input. */
    public static boolean serviceStartAllowed() {
        Tag recent = last;
        return CURRENT.get() == null || (recent != null && recent.input == INPUT.get());
    }

    public static boolean permits(Context context, PendingAuthStore.SavedPendingAuth pending) {
        if (pending == null || revoked(pending.session, pending.deadlineMs)) return false;
        Tag recent = last;
        // The same attempt was tagged by an older input, which means a newer credential has begun
        // since it was saved.
        if (recent != null && recent.request.equals(pending.session.requestId)
                && recent.deadline == pending.deadlineMs && recent.input != INPUT.get()) return false;
        Credential credential = CURRENT.get();
        // While credential entry is active, only the attempt that this input itself persisted is
        // permitted.
        if (credential != null && (recent == null || !recent.request.equals(pending.session.requestId)
                || recent.deadline != pending.deadlineMs || recent.input != INPUT.get())) return false;
        AuthAttemptStatusStore status = new AuthAttemptStatusStore(context);
        // The status store vetoes only when it tracks this same deadline, and only for canceled,
        // failed or expired. A different deadline, such as 0 after prepare, does not block.
        return status.deadline() != pending.deadlineMs || (!AuthAttemptStatusStore.CANCELED.equals(status.state())
                && !AuthAttemptStatusStore.FAILED.equals(status.state())
                && !AuthAttemptStatusStore.EXPIRED.equals(status.state()));
    }

    public static boolean sameAttempt(PendingAuthStore.SavedPendingAuth pending, AuthSession session,
                                      long deadline) {
        return pending != null && session != null && pending.deadlineMs == deadline
                && pending.session.requestId.equals(session.requestId);
    }

    public static boolean clearAttempt(Context context, AuthSession session, long deadline,
                                       String terminal) throws Exception {
        return session != null && clearAttempt(context, new Attempt(session.requestId, deadline), terminal);
    }

    private static boolean sameAttempt(PendingAuthStore.SavedPendingAuth pending, Attempt attempt) {
        return pending != null && attempt != null && pending.deadlineMs == attempt.deadline
                && pending.session.requestId.equals(attempt.request);
    }

    private static boolean clearAttempt(Context context, Attempt attempt, String terminal) throws Exception {
        synchronized (SessionBoundary.EFFECTS) {
            PendingAuthStore store = new PendingAuthStore(context);
            // The store is checked again after retirePending because the saved attempt may change
            // in between. The status moves to the terminal state only after clearIfCurrent has
            // removed that exact entry.
            if (!sameAttempt(store.load(0), attempt)) return false;
            AuthApprovalService.retirePending(attempt.request, attempt.deadline);
            PendingAuthStore.SavedPendingAuth again = store.load(0);
            if (!sameAttempt(again, attempt) || !store.clearIfCurrent(again)) return false;
            new AuthAttemptStatusStore(context).update(attempt.deadline, terminal);
            return true;
        }
    }

    /** Clears the predecessor attempt and resets the status store before a new attempt. */
    public static void prepare(Context context, Credential credential) throws Exception {
        credential.request.check();
        if (credential.predecessor != null) clearAttempt(context, credential.predecessor,
                AuthAttemptStatusStore.CANCELED);
        credential.request.check();
        // start(0) resets the state to waiting under deadline 0, so later updates that still carry
        // the old deadline are ignored by the store.
        new AuthAttemptStatusStore(context).start(0);
    }

    /** Saves the new attempt, starts the approval service and publishes the attempt to the credential. */
    public static boolean persist(Context context, Credential credential, AuthSession session,
                                  long recoveredDeadline) throws Exception {
        boolean wrote = false, accepted = false;
        try {
            synchronized (SessionBoundary.EFFECTS) {
                credential.request.check();
                PendingAuthStore store = new PendingAuthStore(context);
                PendingAuthStore.SavedPendingAuth current = store.load(0);
                // Proceeds only when nothing is saved or the saved entry is the predecessor;
                // anything else means another flow wrote an attempt meanwhile.
                if (current != null && !sameAttempt(current, credential.predecessor)) {
                    throw new IOException("pending_attempt_replaced");
                }
                new AuthAttemptStatusStore(context).start(recoveredDeadline);
                store.save(session, recoveredDeadline);
                wrote = true;
                credential.request.check();
                synchronized (REVOKED) {
                    // The attempt is taken off the revoked list and tagged with this input before
                    // the service starts, so permits and serviceStartAllowed accept it.
                    REVOKED.remove(new Attempt(session.requestId, recoveredDeadline));
                    last = new Tag(session.requestId, recoveredDeadline, credential.input);
                }
                credential.request.check();
                context.startForegroundService(new Intent(context, AuthApprovalService.class)
                        .setAction("com.talnotia.skazkanexus.action.START_AUTH_APPROVAL"));
                credential.request.check();
                // Acceptance comes last: a failed check at any earlier step leaves the attempt
                // written but unaccepted, which the finally block rolls back.
                credential.accept(session, recoveredDeadline);
                accepted = true;
                return true;
            }
        } finally {
            // The rollback marks the saved attempt canceled, and its errors are swallowed so that
            // finish always runs and frees the slot.
            if (wrote && !accepted) try { clearAttempt(context, session, recoveredDeadline,
                    AuthAttemptStatusStore.CANCELED); } catch (Exception ignored) {}
            credential.finish();
        }
    }

    /** Returns the saved session if it is still the same, unexpired and permitted attempt. */
    public static AuthSession guardSession(Context context, AuthSession session,
                                           long deadline) throws Exception {
        PendingAuthStore.SavedPendingAuth pending = new PendingAuthStore(context).load(0);
        // Throws "guard_attempt_replaced" unless the store still holds this request and deadline,
        // the deadline has not passed and permits agrees. The session object returned is the
        // stored one, not the argument.
        if (!sameAttempt(pending, session, deadline) || System.currentTimeMillis() >= deadline
                || !permits(context, pending)) throw new IOException("guard_attempt_replaced");
        return pending.session;
    }
}
