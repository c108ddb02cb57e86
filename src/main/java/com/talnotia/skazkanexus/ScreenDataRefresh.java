/*
 * Runs the screen-triggered refreshes of one owner's library, inventory, trade offers and badges,
 * each given a ScreenNetworkRequest that is checked for cancellation between steps, told about
 * every cancellable client through watch, and always finished in a finally block. Each workflow
 * fetches remote data, parses it, passes the tokens it used to request.refreshTokens and replaces
 * the owner's rows in a local store. Any exception becomes a status through failed. Operation
 * wraps one workflow so a screen can run it and cancel it through close, getting back a Completion
 * that says whether the outcome still applies.
 */
package com.talnotia.skazkanexus;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazkanexus.badges.BadgeArtworkStore;
import com.talnotia.skazkanexus.badges.BadgeStore;
import com.talnotia.skazkanexus.farm.BadgeArtwork;
import com.talnotia.skazkanexus.farm.BadgePage;
import com.talnotia.skazkanexus.farm.BadgePageParser;
import com.talnotia.skazkanexus.farm.SteamCommunityClient;
import com.talnotia.skazkanexus.inventory.InventoryItem;
import com.talnotia.skazkanexus.inventory.InventoryJsonParser;
import com.talnotia.skazkanexus.inventory.InventoryStore;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.library.LibrarySync;
import com.talnotia.skazkanexus.library.LibrarySyncResult;
import com.talnotia.skazkanexus.net.NetworkFailure;
import com.talnotia.skazkanexus.net.NexusDeviceSnapshotClient;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.steam.SteamAuthClients;
import com.talnotia.skazkanexus.steam.SteamWebSessionRecovery;
import com.talnotia.skazkanexus.steam.webapi.SteamBadges;
import com.talnotia.skazkanexus.steam.webapi.SteamWebApiClient;
import com.talnotia.skazkanexus.trades.TradeOfferHtmlParser;
import com.talnotia.skazkanexus.trades.TradeOfferItem;
import com.talnotia.skazkanexus.trades.TradeStore;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

/** User-owned data refresh workflows. */
public final class ScreenDataRefresh {
	private ScreenDataRefresh() {}

	/**
	 * Cancellation is wired both ways: the sync gets request::check so it can stop itself, and
	 * watch registers sync::cancel so closing the request aborts it. The check right after watch
	 * catches a cancellation that arrived while registering. The result count is the number of
	 * games stored.
	 */
	public static Result library(ScreenNetworkRequest request) {
		try {
			request.check();
			LibrarySync sync = new LibrarySync(request::check);
			request.watch(sync::cancel);
			request.check();
			LibrarySyncResult result = sync.sync(request.expected.tokens);
			request.refreshTokens(result.tokens);
			new LibraryStore(request.app).replace(request.owner, result.games, System.currentTimeMillis());
			return new Result(request, R.string.library_sync_success, result.games.size());
		} catch (Exception exception) {
			return failed(request, exception, R.string.library_sync_failed);
		} finally {
			request.finish();
		}
	}

	/**
	 * The store's replace returns false for JSON that isComplete rejects or that the cache cannot
	 * hold. That is turned into an IOException, so the screen shows the failure status instead of
	 * success, and the snapshot is then never sent.
	 */
	public static Result inventory(ScreenNetworkRequest request) {
		try {
			AuthTokens tokens = webAccess(request);
			String json = community(request, tokens).inventoryJson();
			request.check();
			List<InventoryItem> items = InventoryJsonParser.parse(json);
			request.refreshTokens(tokens);
			if (!new InventoryStore(request.app).replace(
					request.owner,
					items,
					System.currentTimeMillis(),
					InventoryJsonParser.isComplete(json))) {
				throw new IOException("Steam inventory incomplete or exceeds cache capacity");
			}
			syncSnapshot(request);
			return new Result(request, R.string.common_sync_success, items.size());
		} catch (Exception exception) {
			return failed(request, exception, R.string.inventory_sync_failed);
		} finally {
			request.finish();
		}
	}

	/**
	 * Follows the inventory sequence, but no completeness result from the store is checked. The
	 * parsed offers replace the owner's stored offers wholesale.
	 */
	public static Result trades(ScreenNetworkRequest request) {
		try {
			AuthTokens tokens = webAccess(request);
			List<TradeOfferItem> offers = TradeOfferHtmlParser.parseComplete(community(request, tokens).tradeOffersPage());
			request.refreshTokens(tokens);
			new TradeStore(request.app).replace(request.owner, offers, System.currentTimeMillis());
			syncSnapshot(request);
			return new Result(request, R.string.common_sync_success, offers.size());
		} catch (Exception exception) {
			return failed(request, exception, R.string.trades_sync_failed);
		} finally {
			request.finish();
		}
	}

	/**
	 * With refreshCollection false only artwork is filled in and status 0 comes back, so no sync
	 * message is chosen. Artwork errors are logged rather than failing the refresh. The check
	 * inside that catch still lets a cancellation escape to the outer catch.
	 */
	public static Result badges(ScreenNetworkRequest request, boolean refreshCollection) {
		try {
			request.check();
			if (refreshCollection) {
				SteamWebApiClient client = new SteamWebApiClient();
				request.watch(client::cancel);
				request.check();
				SteamBadges badges = client.badges(request.owner);
				request.refreshTokens(request.expected.tokens);
				new BadgeStore(request.app).replace(request.owner, badges, System.currentTimeMillis());
			}
			try {
				hydrateArtwork(request);
			} catch (Exception exception) {
				request.check();
				Observability.failure(request.app, "badge_artwork_hydration", exception);
			}
			request.check();
			return new Result(request, refreshCollection ? R.string.common_sync_success : 0, 0);
		} catch (Exception exception) {
			return failed(request, exception, R.string.common_sync_failed);
		} finally {
			request.finish();
		}
	}

	/**
	 * The possibly renewed tokens go to refreshTokens before any community call is made, and the
	 * same tokens are returned for building the client.
	 */
	private static AuthTokens webAccess(ScreenNetworkRequest request) throws Exception {
		request.check();
		AuthTokens tokens = SteamAuthClients.create(request).ensureWebAccess(request.expected.tokens);
		request.refreshTokens(tokens);
		return tokens;
	}

	/**
	 * Null tokens build an unauthenticated client, which the artwork fallback uses as its last
	 * attempt. Registering cancel before the second check lets close abort the client's in-flight
	 * calls.
	 */
	private static SteamCommunityClient community(
			ScreenNetworkRequest request,
			AuthTokens tokens) throws IOException {
		request.check();
		SteamCommunityClient client = tokens == null
				? new SteamCommunityClient(request.owner)
				: new SteamCommunityClient(request.owner, tokens.accessToken);
		request.watch(client::cancel);
		request.check();
		return client;
	}

	/**
	 * Delivery errors are swallowed. The check in the catch rethrows if the request was cancelled
	 * meanwhile, so a cancellation still fails the refresh.
	 */
	private static void syncSnapshot(ScreenNetworkRequest request) throws IOException {
		request.check();
		try {
			new NexusDeviceSnapshotClient().sync(request.app, request.owner, request);
		} catch (Exception ignored) {
			request.check();
			// A failed snapshot delivery does not fail the refresh.
		}
	}

	/**
	 * Tries the Web API first and returns if it stored anything. Otherwise it reads community
	 * pages with ensured tokens, then with force-refreshed tokens, then anonymously. Only the
	 * anonymous attempt's IOException reaches the caller. The final refreshTokens passes whichever
	 * tokens were obtained last, even when the anonymous client succeeded.
	 */
	private static void hydrateArtwork(ScreenNetworkRequest request) throws Exception {
		try {
			if (hydrateArtworkFromCore(request)) return;
		} catch (Exception ignored) {
			request.check();
			// The bounded community-page fallback below performs its own recovery.
		}
		request.check();
		AuthTokens tokens = SteamWebSessionRecovery.ensure(
			request.expected.tokens, request);
		request.refreshTokens(tokens);
		try {
			hydrateArtworkPages(request, community(request, tokens));
		} catch (IOException firstFailure) {
			request.check();
			tokens = SteamWebSessionRecovery.forceFresh(
				request.expected.tokens, request);
			request.refreshTokens(tokens);
			try {
				hydrateArtworkPages(request, community(request, tokens));
			} catch (IOException allowUnauthenticated) {
				request.check();
				hydrateArtworkPages(request, community(request, null));
			}
		}
		request.refreshTokens(tokens);
	}

	/**
	 * Reads at most four pages and stops at the first empty one. For example, pages 1 and 2 with
	 * artwork and page 3 empty give two merges and true. An empty page 1 gives false, which sends
	 * the caller to the community fallback.
	 */
	private static boolean hydrateArtworkFromCore(ScreenNetworkRequest request)
			throws Exception {
		SteamWebApiClient client = new SteamWebApiClient();
		request.watch(client::cancel);
		BadgeArtworkStore store = new BadgeArtworkStore(request.app);
		boolean usable = false;
		for (int page = 1; page <= 4; page++) {
			request.check();
			List<BadgeArtwork> artwork = client.badgeArtwork(request.owner, page);
			request.check();
			if (artwork.isEmpty()) break;
			store.merge(artwork);
			usable = true;
		}
		return usable;
	}

	/**
	 * Artworks are merged before rowCount is tested, so a page's artworks are kept even when that
	 * page ends the loop. Without a zero-row page, four pages are read.
	 */
	private static void hydrateArtworkPages(
			ScreenNetworkRequest request,
			SteamCommunityClient client) throws IOException {
		BadgeArtworkStore store = new BadgeArtworkStore(request.app);
		for (int page = 1; page <= 4; page++) {
			request.check();
			BadgePage parsed = BadgePageParser.parse(
					badgePageWithRetry(request, client, page));
			request.check();
			store.merge(parsed.artworks);
			if (parsed.rowCount == 0) break;
		}
	}

	/**
	 * Retries once after 350 ms, and only when shouldRetry accepts the first error; other errors
	 * are rethrown unchanged. An interrupt during the pause restores the thread's flag and
	 * surfaces as an IOException, so callers treat it as a failed fetch.
	 */
	private static String badgePageWithRetry(
			ScreenNetworkRequest request,
			SteamCommunityClient client,
			int page) throws IOException {
		request.check();
		try {
			return client.badgesPage(page);
		} catch (IOException first) {
			request.check();
			if (!NetworkFailure.shouldRetry(first)) throw first;
		}
		try {
			Thread.sleep(350L);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new IOException("badge_artwork_retry_interrupted", interrupted);
		}
		request.check();
		return client.badgesPage(page);
	}

	/**
	 * A connectivity failure replaces the workflow-specific status with the shared offline
	 * message. The count is always 0.
	 */
	private static Result failed(
			ScreenNetworkRequest request,
			Exception exception,
			int fallbackStatus) {
		int status = NetworkFailure.isConnectivityFailure(exception)
				? R.string.common_sync_offline
				: fallbackStatus;
		return new Result(request, status, 0);
	}

	/** One in-flight owner-bound workflow, cancellable through close(). */
	public static final class Operation implements AutoCloseable {
		public final NexusPrivateUiWork.Binding binding;
		private final Function<ScreenNetworkRequest, Result> producer;
		private final int failureStatus;
		private final int signedOutStatus;
		/**
		 * Set by close. It is volatile because run reads it outside the monitor.
		 */
		private volatile boolean cancelled;
		/**
		 * Guarded by this object's monitor. run publishes the live request here so close can close
		 * it.
		 */
		private ScreenNetworkRequest request;

		public Operation(
				NexusPrivateUiWork.Binding binding,
				Function<ScreenNetworkRequest, Result> producer,
				int failureStatus,
				int signedOutStatus) {
			this.binding = binding;
			this.producer = producer;
			this.failureStatus = failureStatus;
			this.signedOutStatus = signedOutStatus;
		}

		/**
		 * Cancellation is tested before and after binding.check. Missing or unusable tokens, or a
		 * blank owner, return signedOutStatus without any network call. Inside the synchronized
		 * block, either close has already set cancelled and run closes its own request, or run
		 * publishes the request for close to find. A Completion is current only when the operation
		 * is not cancelled, the binding is visible and the request's context still matches. Any
		 * exception yields failureStatus.
		 */
		public Completion run() {
			ScreenNetworkRequest active = null;
			try {
				if (cancelled || Thread.currentThread().isInterrupted()) {
					throw new java.io.IOException("screen_cancelled");
				}
				binding.check();
				if (cancelled || Thread.currentThread().isInterrupted()) {
					throw new java.io.IOException("screen_cancelled");
				}
				if (binding.expected.tokens == null
						|| !binding.expected.tokens.isUsable()
						|| binding.owner.isBlank()) {
					return new Completion(this, signedOutStatus, 0, binding.visible());
				}
				active = new ScreenNetworkRequest(binding.app, binding.expected);
				synchronized (this) {
					if (cancelled) {
						active.close();
						throw new java.io.IOException("screen_cancelled");
					}
					request = active;
				}
				active.check();
				Result result = producer.apply(active);
				return new Completion(this, result.status, result.count,
						!cancelled && binding.visible() && active.contextMatches());
			} catch (Exception ignored) {
				return new Completion(this,
						failureStatus, 0, !cancelled && binding.visible());
			} finally {
				if (active != null) active.finish();
			}
		}

		/**
		 * The request is closed outside the monitor, after the field is cleared, so a concurrent
		 * run cannot hand the same request to close twice.
		 */
		@Override public void close() {
			ScreenNetworkRequest active;
			synchronized (this) {
				cancelled = true;
				active = request;
				request = null;
			}
			if (active != null) active.close();
		}

		/**
		 * current tells the caller whether the status and count may still be applied to the
		 * screen.
		 */
		public record Completion(Operation operation, int status, int count, boolean current) {}
	}

	/**
	 * status is a string resource id, or 0 when no message is wanted; count is 0 on failure.
	 */
	public static final class Result {
		public final ScreenNetworkRequest request;
		public final int status;
		public final int count;

		Result(ScreenNetworkRequest request, int status, int count) {
			this.request = request;
			this.status = status;
			this.count = count;
		}
	}
}
