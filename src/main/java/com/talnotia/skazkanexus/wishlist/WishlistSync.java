/*
 * Loads one Steam account's wishlist and, only while that same account and session snapshot are
 * still current, replaces the stored wishlist and registers price watches for its app ids. sync
 * fixes the expected snapshot and account id, checks them, and loads through a Source without
 * holding the SessionBoundary.EFFECTS lock. It then rechecks inside that lock before each write.
 * cancel sets a volatile flag that every check reads and passes the cancel on to the source.
 * NetworkSource tries a public aggregate endpoint first and falls back to an authenticated store
 * session only for the active account.
 */
package com.talnotia.skazkanexus.wishlist;

import android.content.Context;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.net.AuthRequest;
import com.talnotia.skazkanexus.net.ProductDataClient;
import com.talnotia.skazkanexus.prices.PriceWatchStore;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/** Authenticated wishlist synchronization. The Source interface allows the loading step to be replaced. */
public final class WishlistSync {
  private final Context context;
  private final SteamSessionStore.Snapshot original;
  private final Source source;
  private volatile boolean cancelled;

  public WishlistSync(Context context) { this(context, null, new NetworkSource(context.getApplicationContext(), null)); }

  public WishlistSync(Context context, SteamSessionStore.Snapshot original) {
    this(context, original, new NetworkSource(context.getApplicationContext(), original));
  }

  public WishlistSync(Context context, Source source) { this(context, null, source); }

  public WishlistSync(Context context, SteamSessionStore.Snapshot original, Source source) {
    this.context = context.getApplicationContext();
    this.original = original;
    this.source = source;
  }

  public int sync() throws Exception {
    SteamSessionStore store = new SteamSessionStore(context);
    // Without a given snapshot, the store's current snapshot becomes the baseline, so any later
    // session change fails the checks.
    SteamSessionStore.Snapshot expected = original != null ? original : store.snapshot();
    String expectedAccount = original == null
        ? AccountContext.id(context)
        : SteamAccountUtil.steamId(expected.tokens);
    // Checking before the fetch keeps a stale or cancelled sync from doing any network work.
    requireCurrent(store, expected, expectedAccount);
    // Fetch off the gate. A concurrent switch can abandon this read but never store its result.
    List<WishlistItem> items = source.load(expectedAccount);
    synchronized (SessionBoundary.EFFECTS) {
      // The load ran outside the lock, so the account may have switched meanwhile; this check
      // stops the write in that case.
      requireCurrent(store, expected, expectedAccount);
      new WishlistStore(context).replace(expectedAccount, items, System.currentTimeMillis());
      // This second check can stop the sync after the wishlist was replaced but before any price
      // watches are added.
      requireCurrent(store, expected, expectedAccount);
      new PriceWatchStore(context)
          .watchAll(expectedAccount, items.stream().map(item -> item.appId).collect(Collectors.toList()));
    }
    // The count of loaded items; 0 means an empty wishlist was stored.
    return items.size();
  }

  /** Verify that the sync is not cancelled and the account and session snapshot are still current. */
  private void requireCurrent(SteamSessionStore store, SteamSessionStore.Snapshot expected, String owner)
      throws IOException {
    // A blank owner fails here as well, and every failing condition throws the same IOException.
    if (cancelled || Thread.currentThread().isInterrupted() || owner.isBlank()
        || !owner.equals(AccountContext.id(context))
        || !AccountContext.current(store, expected)) {
      throw new IOException("account_changed_or_cancelled");
    }
  }

  public void cancel() {
    cancelled = true;
    source.cancel();
  }

  public interface Source {
    List<WishlistItem> load(String expectedSteamId) throws Exception;
    void cancel();
  }

  private static final class NetworkSource implements Source {
    private final Context context;
    private final SteamSessionStore.Snapshot original;
    private final ProductDataClient publicClient;
    private volatile SteamStoreSessionClient authenticated;
    private volatile AuthRequest authRequest;
    private volatile boolean cancelled;

    NetworkSource(Context context, SteamSessionStore.Snapshot original) {
      this.context = context;
      this.original = original;
      publicClient = new ProductDataClient(context, 60_000L);
    }

    /**
     * With no original snapshot, only cancellation and interruption are checked.
     */
    private void checkOriginal() throws IOException {
      if (cancelled || Thread.currentThread().isInterrupted() || (original != null
          && !AccountContext.current(new SteamSessionStore(context), original)))
        throw new IOException("wishlist_cancelled_or_stale");
    }

    @Override public List<WishlistItem> load(String expectedSteamId) throws Exception {
      checkOriginal();
      // Prefer Skazka's aggregate; fall back to the authenticated store only for the current account.
      try {
        String path = "/api/steam?action=wishlist&steamid=" + expectedSteamId;
        // The response is capped at 8 * 1024 * 1024 = 8 MiB.
        return WishlistJsonParser.parseSkazka(publicClient.get(path, 8 * 1024 * 1024));
      } catch (IOException publicFailure) {
        // The fallback is skipped after a cancel or an account switch, and the public failure is
        // rethrown.
        if (cancelled || Thread.currentThread().isInterrupted()
            || !expectedSteamId.equals(AccountContext.id(context))) throw publicFailure;
        SteamSessionStore store = new SteamSessionStore(context);
        SteamSessionStore.Snapshot scope = original != null ? original : store.snapshot();
        // The callback repeats the cancel, account and session test, and request.check() runs it
        // both before and after the session is created.
        AuthRequest request = new AuthRequest(() -> {
          if (cancelled || !expectedSteamId.equals(AccountContext.id(context))
              || !AccountContext.current(store, scope)) throw new IOException("wishlist_cancelled_or_stale");
        });
        // Published so that cancel() on another thread can close the request while it is in
        // flight.
        authRequest = request;
        try {
          request.check();
          authenticated = original != null
              ? AccountContext.store(context, original, request)
              : AccountContext.store(context, expectedSteamId, request);
          request.check();
          return authenticated.wishlist();
        } finally {
          request.finish();
          // Cleared only if no newer request has replaced it.
          if (authRequest == request) authRequest = null;
        }
      }
    }

    @Override public void cancel() {
      cancelled = true;
      AuthRequest r = authRequest;
      if (r != null) r.close();
      publicClient.cancel();
      // authenticated is not cleared after load, so a later cancel still cancels the last session
      // client.
      SteamStoreSessionClient store = authenticated;
      if (store != null) store.cancel();
    }
  }
}
