/*
 * Runs Steam account mutations, registering a product key or changing a wishlist entry, against an
 * expected session snapshot through AccountMutationRequest, and always calls finish on the
 * request. Each call returns a Result that records the owner, the expected snapshot and whether
 * anything threw. The caller can then use current to check that the same account is still signed
 * in before it acts on the result.
 */
package com.talnotia.skazkanexus;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.keys.KeyActivationJsonParser;
import com.talnotia.skazkanexus.keys.KeyActivationResult;
import com.talnotia.skazkanexus.net.AccountMutationRequest;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;
import com.talnotia.skazkanexus.wishlist.WishlistItem;
import com.talnotia.skazkanexus.wishlist.WishlistStore;

import java.util.ArrayList;

public final class ScreenAccountActions {
    /**
     * This lock serializes read-modify-write updates of the local wishlist cache made by
     * concurrent calls.
     */
    private static final Object WISHLIST_CACHE = new Object();
    private ScreenAccountActions() { }

    /**
     * Any exception, from the network call or from parsing, yields a failed Result with a null
     * key.
     */
    public static Result key(Context context, SteamSessionStore.Snapshot expected, String value) {
        AccountMutationRequest request = new AccountMutationRequest(context, expected);
        try {
            return new Result(request, KeyActivationJsonParser.parse(request.client().registerKey(value)), false);
        } catch (Exception ignored) {
            return new Result(request, null, true);
        } finally {
            request.finish();
        }
    }

    /**
     * The local cache is changed only after the remote call returns, so a remote failure leaves it
     * untouched.
     */
    public static Result wishlist(Context context, SteamSessionStore.Snapshot expected, int appId, String name, boolean wanted) {
        AccountMutationRequest request = new AccountMutationRequest(context, expected);
        try {
            request.client().setWishlist(appId, wanted);
            // Locks are taken in the order EFFECTS, then the wishlist cache, and current is
            // checked before the read and again before the write.
            synchronized (SessionBoundary.EFFECTS) {
                synchronized (WISHLIST_CACHE) {
                    if (request.current()) {
                        WishlistStore store = new WishlistStore(request.app);
                        ArrayList<WishlistItem> items = new ArrayList<>(store.items(request.owner));
                        // The existing entry is removed before re-adding, so toggling the same app
                        // never leaves duplicates.
                        items.removeIf(item -> item.appId == appId);
                        if (wanted) items.add(new WishlistItem(appId, name, 0, System.currentTimeMillis() / 1000L));
                        if (request.current()) store.replace(request.owner, items, System.currentTimeMillis());
                    }
                }
            }
            return new Result(request, null, false);
        } catch (Exception ignored) {
            return new Result(request, null, true);
        } finally {
            request.finish();
        }
    }

    public static final class Result {
        public final String owner;
        public final SteamSessionStore.Snapshot expected;
        public final KeyActivationResult key;
        public final boolean failed;
        Result(AccountMutationRequest request, KeyActivationResult key, boolean failed) {
            owner = request.owner; expected = request.expected; this.key = key; this.failed = failed;
        }
        /**
         * Any failure to load or read the session counts as not current.
         */
        public boolean current(Context context) {
            try { return owner.equals(SteamAccountUtil.steamId(new SteamSessionStore(context).load())); } catch (Exception ignored) { return false; }
        }
    }
}
