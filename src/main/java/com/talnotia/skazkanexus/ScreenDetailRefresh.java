/*
 * Refreshes an owner's profile stats, one game's card registry and one game's badge detail page,
 * with the same check, watch and finish handling per ScreenNetworkRequest as the screen data
 * refreshes. badge is the involved path: it fetches the game cards page with retries and token
 * recovery, and parses it. When the card set state is undecided it looks up the game's store page.
 * The fresh detail is merged with the stored detail, saved, and its title or image is recorded as
 * artwork. If that fails, it tries to recover artwork from the Web API and reports partial success
 * when anything usable exists.
 */
package com.talnotia.skazkanexus;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazkanexus.badges.BadgeArtworkStore;
import com.talnotia.skazkanexus.badges.BadgeDetailStore;
import com.talnotia.skazkanexus.badges.BadgeStore;
import com.talnotia.skazkanexus.farm.BadgeArtwork;
import com.talnotia.skazkanexus.farm.BadgeCardSetPolicy;
import com.talnotia.skazkanexus.farm.BadgeDetailData;
import com.talnotia.skazkanexus.farm.BadgeDetailParser;
import com.talnotia.skazkanexus.farm.SteamCommunityClient;
import com.talnotia.skazkanexus.net.NetworkFailure;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.profile.ProfileStore;
import com.talnotia.skazkanexus.stats.CardRegistryClient;
import com.talnotia.skazkanexus.steam.SteamWebSessionRecovery;
import com.talnotia.skazkanexus.steam.webapi.SteamBadges;
import com.talnotia.skazkanexus.steam.webapi.SteamProfile;
import com.talnotia.skazkanexus.steam.webapi.SteamRecentGames;
import com.talnotia.skazkanexus.steam.webapi.SteamStoreApp;
import com.talnotia.skazkanexus.steam.webapi.SteamWebApiClient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Profile, registry and badge-page workflows owned by the active context request. */
public final class ScreenDetailRefresh {
	private ScreenDetailRefresh() {}

	/**
	 * Four Web API calls run with a check after each. Nothing is written until all four succeed,
	 * so a failure partway leaves both stores untouched. Both stores receive the same timestamp.
	 */
	public static Result stats(ScreenNetworkRequest request) {
		try {
			request.check();
			SteamWebApiClient client = new SteamWebApiClient();
			request.watch(client::cancel);
			SteamProfile profile = client.profile(request.owner);
			request.check();
			int level = client.level(request.owner);
			request.check();
			SteamRecentGames recent = client.recent(request.owner, 20);
			request.check();
			SteamBadges badges = client.badges(request.owner);
			request.check();
			long now = System.currentTimeMillis();
			new ProfileStore(request.app)
					.replace(request.owner, profile, level, recent, now);
			request.check();
			new BadgeStore(request.app).replace(request.owner, badges, now);
			return new Result(request, R.string.common_sync_success,
					(JSONObject) null);
		} catch (Exception exception) {
			return failed(request, exception, R.string.common_sync_failed);
		} finally {
			request.finish();
		}
	}

	/**
	 * Returns the refreshed registry JSON with status 0, so no message is chosen. On failure the
	 * registry is null.
	 */
	public static Result registry(ScreenNetworkRequest request, int appId) {
		try {
			request.check();
			JSONObject registry =
					new CardRegistryClient(
							request.app).refresh(appId, request);
			request.check();
			return new Result(request, 0, registry);
		} catch (Exception exception) {
			return failed(request, exception, R.string.badge_detail_failed);
		} finally {
			request.finish();
		}
	}

	public static Result badge(
			ScreenNetworkRequest request,
			int appId,
			int refreshBadgeId,
			boolean foil) {
		// The stores are created before the try so that the catch block can read stored detail and
		// merge recovered artwork.
		BadgeDetailStore detailStore = new BadgeDetailStore(request.app);
		BadgeArtworkStore artworkStore = new BadgeArtworkStore(request.app);
		try {
			request.check();
			AuthTokens tokens = SteamWebSessionRecovery.ensure(request.expected.tokens, request);
			request.refreshTokens(tokens);
			String html;
			// The cards page is tried with ensured tokens, then with force-refreshed tokens, then
			// anonymously. Each attempt has its own single network retry, so at most six requests
			// are made.
			try {
				html = gameCardsPageWithRetry(
						request, community(request, tokens), appId, foil);
			} catch (IOException recoverable) {
				request.check();
				tokens = SteamWebSessionRecovery.forceFresh(request.expected.tokens, request);
				request.refreshTokens(tokens);
				try {
					html = gameCardsPageWithRetry(
							request, community(request, tokens), appId, foil);
				} catch (IOException allowUnauthenticated) {
					request.check();
					html = gameCardsPageWithRetry(request,
							community(request, null), appId, foil);
				}
			}
			BadgeDetailData data = BadgeDetailParser.parse(html, appId, foil);
			request.check();
			// A page with no title, no image, no cards and a negative drop count is treated as a
			// failure, which sends control to the recovery path below.
			if (data.badgeTitle.isBlank() && data.badgeImageUrl.isBlank()
					&& data.cards.isEmpty() && data.dropsRemaining < 0) {
				throw new IOException("Steam badge page contains no usable data");
			}
			// Card set state still undecided: consult the store page categories.
			if (data.cardSetState == 0) {
				// A failed store lookup is logged and the undecided state is kept; only a
				// cancellation escapes through the check.
				try {
					SteamWebApiClient client = new SteamWebApiClient();
					request.watch(client::cancel);
					request.check();
					SteamStoreApp store =
							client.store(appId, request.country);
					request.check();
					if (store != null) {
						data = BadgeCardSetPolicy.applyStoreEvidence(data, store.categories);
					}
				} catch (Exception failure) {
					request.check();
					Observability.failure(
							request.app, "badge_card_set_store_evidence", failure);
				}
			}
			request.refreshTokens(tokens);
			// Stored detail only fills gaps, so a page that lost its card list does not wipe cards
			// that were fetched earlier.
			BadgeDetailData merged = mergePreservingCards(
					data, detailStore.data(request.owner, appId, foil));
			request.check();
			detailStore.save(
					request.owner, merged, System.currentTimeMillis());
			request.check();
			// The artwork entry uses the caller's refreshBadgeId together with this game and foil
			// flag.
			if (!merged.badgeImageUrl.isBlank() || !merged.badgeTitle.isBlank()) {
				artworkStore.merge(List.of(new BadgeArtwork(
						refreshBadgeId, appId, foil,
						merged.badgeTitle, merged.badgeImageUrl)));
			}
			return new Result(request, R.string.badge_detail_updated,
					(JSONObject) null);
		} catch (Exception exception) {
			// Any failure inside this recovery block, a cancellation included, is swallowed and
			// the status is built from the original exception.
			try {
				request.check();
				Observability.failure(
						request.app, "badge_detail_refresh", exception);
				boolean artworkRecovered;
				try {
					artworkRecovered = recoverArtwork(
							request, appId, refreshBadgeId, foil, artworkStore);
				} catch (Exception nonCritical) {
					request.check();
					artworkRecovered = false;
				}
				request.check();
				BadgeDetailData stored = detailStore.data(request.owner, appId, foil);
				// Stored detail counts as usable if it has a title, an image, a decided card set
				// state or a known drop count.
				boolean detailUsable = stored != null
						&& (!stored.badgeTitle.isBlank()
						|| !stored.badgeImageUrl.isBlank()
						|| stored.hasCardSet() || stored.hasNoCardSet()
						|| stored.dropsRemaining >= 0);
				if (artworkRecovered || detailUsable) {
					return new Result(request,
						artworkRecovered
							? R.string.badge_detail_artwork_recovered
							: R.string.badge_detail_partial_success,
						(JSONObject) null);
				}
			} catch (Exception recoveryFailure) {
				// Preserve the primary communication diagnosis below.
			}
			return failed(request, exception, R.string.badge_detail_failed);
		} finally {
			request.finish();
		}
	}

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

	private static String gameCardsPageWithRetry(
			ScreenNetworkRequest request,
			SteamCommunityClient client,
			int appId,
			boolean foil) throws IOException {
		request.check();
		try {
			return client.gameCardsPage(appId, foil);
		} catch (IOException first) {
			request.check();
			if (!NetworkFailure.shouldRetry(first)) throw first;
		}
		try {
			Thread.sleep(350L);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new IOException("badge_page_retry_interrupted", interrupted);
		}
		request.check();
		return client.gameCardsPage(appId, foil);
	}

	/**
	 * A candidate matches on the same app and foil flag, or on badge id when badgeId is positive.
	 * With badgeId 0, only the app match applies. The first match on up to four pages is merged
	 * and ends the search with true.
	 */
	private static boolean recoverArtwork(
			ScreenNetworkRequest request,
			int appId,
			int badgeId,
			boolean foil,
			BadgeArtworkStore store) throws Exception {
		SteamWebApiClient client = new SteamWebApiClient();
		request.watch(client::cancel);
		for (int page = 1; page <= 4; page++) {
			request.check();
			List<BadgeArtwork> artwork = client.badgeArtwork(request.owner, page);
			request.check();
			if (artwork.isEmpty()) break;
			for (BadgeArtwork candidate : artwork) {
				if (candidate == null) continue;
				boolean matchedApp = candidate.appId == appId
						&& candidate.foil == foil;
				boolean matchedBadge = badgeId > 0
						&& candidate.badgeId == badgeId;
				if (matchedApp || matchedBadge) {
					store.merge(List.of(candidate));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Connectivity failures map to the offline message; the registry is always null here.
	 */
	private static Result failed(
			ScreenNetworkRequest request,
			Exception exception,
			int fallbackStatus) {
		int status = NetworkFailure.isConnectivityFailure(exception)
				? R.string.common_sync_offline
				: fallbackStatus;
		return new Result(request, status, null);
	}

	/**
	 * The fresh data wins; the stored data only fills in what the fresh data
	 * lacks. Card set states: 0 unknown, 1 present, 2 absent.
	 */
	private static BadgeDetailData mergePreservingCards(
			BadgeDetailData primary, BadgeDetailData secondary) {
		// Level and xp of 0 or less, and drops below 0, count as missing and are taken from
		// secondary. If primary's state is undecided and secondary has a present set with an empty
		// card list, the result stays undecided and keeps primary's cards.
		if (primary == null) return secondary;
		if (secondary == null) return primary;
		String title = primary.badgeTitle.isBlank()
				? secondary.badgeTitle : primary.badgeTitle;
		String image = primary.badgeImageUrl.isBlank()
				? secondary.badgeImageUrl : primary.badgeImageUrl;
		int level = primary.level > 0 ? primary.level : secondary.level;
		int xp = primary.xp > 0 ? primary.xp : secondary.xp;
		int drops = primary.dropsRemaining >= 0
				? primary.dropsRemaining : secondary.dropsRemaining;
		if (primary.hasNoCardSet()) {
			return new BadgeDetailData(
					primary.appId, primary.foil, title, image,
					level, xp, drops, 2,
					Collections.emptyList());
		}
		if (primary.hasCardSet()) {
			return new BadgeDetailData(
					primary.appId, primary.foil, title, image,
					level, xp, drops, 1,
					primary.cards);
		}
		if (secondary.hasNoCardSet()) {
			return new BadgeDetailData(
					primary.appId, primary.foil, title, image,
					level, xp, drops, 2,
					Collections.emptyList());
		}
		if (secondary.hasCardSet() && !secondary.cards.isEmpty()) {
			return new BadgeDetailData(
					primary.appId, primary.foil, title, image,
					level, xp, drops, 1,
					secondary.cards);
		}
		return new BadgeDetailData(
				primary.appId, primary.foil, title, image,
				level, xp, drops, 0,
				primary.cards);
	}

	/**
	 * registry is set only by the registry workflow; the others leave it null.
	 */
	public static final class Result {
		public final ScreenNetworkRequest request;
		public final int status;
		public final JSONObject registry;

		Result(
				ScreenNetworkRequest request,
				int status,
				JSONObject registry) {
			this.request = request;
			this.status = status;
			this.registry = registry;
		}
	}
}
