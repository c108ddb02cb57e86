/*
 * Ties a remote account write to one stored session snapshot and owner ID, and runs it under a
 * ScreenNetworkRequest lifetime. Until beforeMutation sets dispatched, every check reloads the
 * session store and compares owner and snapshot. client() builds a store session client with
 * web-access tokens, persisting refreshed tokens only while the snapshot is current. The client
 * then reports through the lifecycle callbacks here, and finish ends the lifetime.
 */
package com.talnotia.skazkanexus.net;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;
import com.talnotia.skazkanexus.steam.SteamAuthClients;
import com.talnotia.skazkanexus.wishlist.SteamStoreSessionClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Fixed account identity and lifetime for remote account writes.
 *
 * The stored session is re-checked on every lifecycle edge until the mutation is dispatched.
 * After that boundary only the request lifetime can stop the operation.
 */
public final class AccountMutationRequest implements SteamStoreSessionClient.MutationLifecycle {
    public final Context app;
    public final SteamSessionStore.Snapshot expected;
    public final String owner;

    private final ScreenNetworkRequest lifetime;
    /**
     * Both flags are volatile because cancellation and the lifecycle callbacks may run on
     * different threads.
     */
    private volatile boolean cancelPending;
    private volatile boolean dispatched;

    public AccountMutationRequest(Context context, SteamSessionStore.Snapshot snapshot) {
        // Uses a default deadline of 60000.
        this(context, snapshot, 60000L);
    }

    AccountMutationRequest(Context context, SteamSessionStore.Snapshot snapshot, long deadline) {
        this(new ScreenNetworkRequest(context, snapshot, deadline));
    }

    public static long admissionDeadline() {
        return ScreenNetworkRequest.publicFactsDeadline();
    }

    public static AccountMutationRequest forAdmission(
            Context context,
            SteamSessionStore.Snapshot snapshot,
            long deadline) {
        // Builds the lifetime through the account-read factory instead of the plain constructor.
        return new AccountMutationRequest(ScreenNetworkRequest.forAccountRead(context, snapshot, deadline));
    }

    private AccountMutationRequest(ScreenNetworkRequest lifetime) {
        this.lifetime = lifetime;
        app = lifetime.app;
        expected = lifetime.expected;
        owner = lifetime.owner;
    }

    public void checkOwner() throws IOException {
        // The lifetime is checked before any store access, so an expired request fails without
        // reading the session.
        lifetime.checkLifetime();
        try {
            // A fresh store is built on each call so the comparison sees the session as currently
            // persisted.
            SteamSessionStore store = new SteamSessionStore(app);
            if (cancelPending || !owner.equals(SteamAccountUtil.steamId(store.load()))
                    || !store.isCurrent(expected)) {
                throw new IOException("mutation_account_changed_or_cancelled");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("mutation_account_unavailable", e);
        }
    }

    public SteamStoreSessionClient client() throws Exception {
        // The owner is checked again after each blocking step, so a session switch during token
        // work fails before a client exists.
        checkOwner();
        SteamSessionStore store = new SteamSessionStore(app);
        AuthTokens current = store.load();
        checkOwner();
        AuthTokens ready = SteamAuthClients.create(this).ensureWebAccess(current);
        checkOwner();
        // ensureWebAccess may return refreshed tokens; they must still belong to the owner, and
        // refreshIfCurrent stores them only if the snapshot is still current.
        if (!owner.equals(SteamAccountUtil.steamId(ready))
                || !new SteamSessionStore(app).refreshIfCurrent(expected, ready)) {
            throw new IOException("mutation_account_changed");
        }
        SteamStoreSessionClient client = new SteamStoreSessionClient(owner, ready.accessToken, this);
        // Closing the lifetime now also cancels the client; the last check covers changes made
        // while it was being registered.
        lifetime.watch(client::cancel);
        checkOwner();
        return client;
    }

    public void watch(Runnable close) {
        lifetime.watch(close);
    }

    public void checkReadContext() throws IOException {
        checkOwner();
        lifetime.check();
    }

    public boolean wasDispatched() {
        return dispatched;
    }

    public boolean canContinue() {
        try {
            // Gives a boolean in place of an exception, with the same dispatched/undispatched
            // split as beforeOpen.
            if (dispatched) {
                lifetime.checkLifetime();
            } else {
                checkOwner();
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /** Returns whether the request's account and session are still current. */
    public boolean current() {
        // Any exception, not only IOException, counts as not current.
        try {
            checkOwner();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Fails future lifecycle checks immediately. Before the write boundary it also closes the
     * request so no pending transfer is left running merely to discover the user's cancellation.
     */
    public void cancelPending() {
        cancelPending = true;
        // After dispatch the lifetime is left open, and beforeOpen and canContinue stop reading
        // the cancelPending flag.
        if (!dispatched) lifetime.close();
    }

    @Override
    public void beforeMutation() throws IOException {
        // The owner check comes before the flag is set, so the last account check happens right
        // before the write boundary.
        checkOwner();
        dispatched = true;
    }

    @Override
    public void beforeOpen(URI uri) throws IOException {
        if (dispatched) lifetime.checkLifetime();
        else checkOwner();
    }

    @Override
    public void opened(URI uri, HttpURLConnection connection) {
        // Forwarded so the lifetime can track, and on close abort, the open connection.
        lifetime.opened(uri, connection);
    }

    @Override
    public void closed(URI uri, HttpURLConnection connection) {
        lifetime.closed(uri, connection);
    }

    public void finish() {
        lifetime.finish();
    }
}
