/*
 * Runs the network work behind the store screens: game details with a live player count, library
 * value totals, free-game offers, free-promotion claims and facet counts. Each entry point takes a
 * ScreenNetworkRequest, calls check() between steps so a cancelled request stops early, registers
 * cancel hooks through watch(), and calls finish() in a finally block. Failures become flags on
 * the returned record (partial, failed, offline, ownershipUnknown) instead of propagating, so
 * callers always get a result. Catalogue lookups go through a NexusStoreClient that store() builds
 * fresh for each call.
 */
package com.talnotia.skazkanexus.store;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.core.FreeDlcClaim;
import com.talnotia.skazkanexus.core.FreePromotionClaim;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.net.AccountMutationRequest;
import com.talnotia.skazkanexus.net.NetworkFailure;
import com.talnotia.skazkanexus.net.ProductDataClient;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.PriceSnapshot;
import com.talnotia.skazkanexus.prices.PriceWatchStore;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.steam.SteamAuthClients;
import com.talnotia.skazkanexus.steam.webapi.SteamWebApiClient;
import com.talnotia.skazkanexus.wishlist.SteamStoreSessionClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScreenCatalogRefresh {
    /**
     * online is -1 when the player count could not be read, and product is null when metadata
     * failed; either case sets partial.
     */
    public record GameResult(ScreenNetworkRequest request, NexusStoreClient.Product product, int online, boolean partial, boolean offline) {
    }

    /**
     * current and low are sums over many apps in one ISO-style currency; low only covers apps that
     * reported a historical low.
     */
    public record Amount(String currency, long current, long low) {
    }

    /**
     * known counts apps with a free or usable priced status, lowKnown those that also add to a low
     * sum, total is the library size and minutes is the summed playtime.
     */
    public record ValueResult(ScreenNetworkRequest request, List<Amount> amounts, int known, int lowKnown, int total, int unplayed, long minutes, boolean failed) {
    }

    public record Offer(int appId, int packageId, String name, String deadline) {
    }

    /**
     * checkedAt, stale and partial are copied from the promotions payload; ownershipUnknown means
     * offers may include games the owner already has.
     */
    public record OffersResult(ScreenNetworkRequest request, List<Offer> items, String checkedAt, boolean stale, boolean partial, boolean unavailable, boolean ownershipUnknown, boolean failed) {
    }

    /**
     * outcome is null with failed true when the claim was never dispatched, and UNCONFIRMED when
     * it may have been sent.
     */
    public record ClaimResult(ScreenNetworkRequest request, FreeDlcClaim.Result outcome, boolean failed) {
    }

    public record PromotionResult(String owner, int appId, FreeDlcClaim.Result outcome, boolean failed) {
    }

    public record FacetValue(String value, int count) {
    }

    public record FacetResult(ScreenNetworkRequest request, List<FacetValue> values, int total, boolean more, boolean failed) {
    }

    private ScreenCatalogRefresh() {
    }

    /**
     * Builds a new catalogue client on every call; check() runs both before and after the cancel
     * hook is registered, so a cancellation landing during setup is still seen.
     */
    private static NexusStoreClient store(ScreenNetworkRequest request) throws IOException {
        request.check();
        ProductDataClient client = new ProductDataClient(request.app);
        // Cancelling the request also cancels the catalogue client.
        request.watch(client::cancel);
        request.check();
        return new NexusStoreClient(request.app, client);
    }

    /**
     * Loads the player count, then the product, catching each failure separately so one missing
     * source still lets the other through.
     */
    public static GameResult game(ScreenNetworkRequest request, int appId) {
        try {
            request.check();
            SteamWebApiClient counts = new SteamWebApiClient();
            request.watch(counts::cancel);
            request.check();
            int online;
            Exception onlineFailure = null;
            try {
                online = counts.currentPlayers(appId);
            } catch (Exception error) {
                // check() inside the catch lets a cancellation escape to the outer handler instead
                // of being reported as a partial result.
                request.check();
                onlineFailure = error;
                online = -1;
            }
            request.check();
            NexusStoreClient.Product product;
            Exception metadataFailure = null;
            try {
                product = store(request).product(appId, request.country, request.language);
            } catch (Exception error) {
                request.check();
                metadataFailure = error;
                product = null;
            }
            request.check();
            // Record a confirmed price; otherwise drop the stored current price for this country.
            if (product != null && product.price != null) {
                NexusStoreClient.Price price = product.price;
                PriceWatchStore watches = new PriceWatchStore(request.app);
                // A snapshot needs a positive check time and a "priced" or "free" status; for
                // example a "priced" product with lastCheckedAt 0 invalidates the stored current
                // price instead.
                if (price.lastCheckedAt > 0 && ("priced".equals(price.status) || "free".equals(price.status))) {
                    watches.record(new PriceSnapshot(appId, price.lastCheckedAt, price.currency, price.base, price.current, price.discount, request.country, price.status), product.name);
                } else {
                    watches.invalidateCurrent(appId, request.country);
                }
            }
            // Partial when either the player count or the product could not be loaded.
            boolean partial = online < 0 || product == null;
            // Offline is set when either captured failure was a connectivity error, so a
            // player-count timeout alone still marks the screen offline while the product may be
            // shown.
            boolean offline = NetworkFailure.isConnectivityFailure(onlineFailure) || NetworkFailure.isConnectivityFailure(metadataFailure);
            return new GameResult(request, product, online, partial, offline);
        } catch (Exception error) {
            // An unexpected failure, including cancellation, yields an empty partial result that
            // is never flagged offline.
            return new GameResult(request, null, -1, true, false);
        } finally {
            request.finish();
        }
    }

    /**
     * Reads the owner's library for counts and playtime, then prices every app through batched,
     * paged catalogue searches, summing per currency.
     */
    public static ValueResult value(ScreenNetworkRequest request) {
        try {
            Map<String, long[]> totals = new TreeMap<>();
            long hours = 0;
            int games = 0;
            int unplayed = 0;
            int known = 0;
            int lowKnown = 0;
            Set<Integer> counted = new HashSet<>();
            try {
                request.check();
                List<LibraryGame> library = AccountContext.library(request.app, request.owner);
                games = library.size();
                ArrayList<Integer> appIds = new ArrayList<>();
                for (LibraryGame game : library) {
                    appIds.add(game.appId);
                    // Playtime is accumulated in minutes, and games with zero minutes count as
                    // unplayed.
                    hours += game.playtimeMinutes;
                    if (game.playtimeMinutes == 0) {
                        unplayed++;
                    }
                }
                // Sorting fixes which app ids fall into each batch for a given library.
                appIds.sort(Integer::compareTo);
                NexusStoreClient store = store(request);
                // Look up prices in batches of app ids.
                int batchSize = 500;
                // For example 1,203 apps give batches starting at 0, 500 and 1000, the last
                // holding 203 ids, each fetched 100 rows per page.
                for (int start = 0; start < appIds.size(); start += batchSize) {
                    request.check();
                    NexusStoreClient.Query query = new NexusStoreClient.Query();
                    query.country = request.country;
                    query.language = request.language;
                    query.limit = 100;
                    query.appIds = List.copyOf(appIds.subList(start, Math.min(start + batchSize, appIds.size())));
                    Set<Integer> expected = new HashSet<>(query.appIds);
                    for (int page = 0; ; page++) {
                        request.check();
                        // Give up on a batch that still has more results after 50 pages.
                        if (page >= 50) {
                            throw new IOException("value_page_bound");
                        }
                        NexusStoreClient.SearchResult searchResult = store.search(query);
                        request.check();
                        for (NexusStoreClient.Product product : searchResult.items) {
                            // Ignore rows outside the requested batch and count each app once.
                            if (expected.contains(product.appId) && counted.add(product.appId) && product.price != null) {
                                NexusStoreClient.Price price = product.price;
                                if ("free".equals(price.status)) {
                                    known++;
                                    lowKnown++;
                                } else if ("priced".equals(price.status) && price.current > 0 && price.currency.matches("[A-Z]{3}")) {
                                    long[] sums = totals.computeIfAbsent(price.currency, cur -> new long[2]);
                                    sums[0] += price.current;
                                    known++;
                                    // Only rows with a historical low add to the low sum, so the
                                    // low total can cover fewer apps than the current total;
                                    // lowKnown says how many.
                                    if (price.historicalLow != null) { sums[1] += price.historicalLow; lowKnown++; }
                                }
                            }
                        }
                        if (!searchResult.hasMore) break;
                        // The offset must advance on each page, otherwise the loop would fetch the
                        // same page again; a non-advancing offset ends the run as a failure.
                        if (searchResult.nextOffset <= query.offset) throw new IOException("value_pagination");
                        query.offset = searchResult.nextOffset;
                    }
                }
                request.check();
            } catch (Exception error) {
                // Facts collected before the failure stay in the result.
                List<Amount> amounts = new ArrayList<>();
                // totals is a TreeMap, so amounts come out ordered by currency code in both the
                // failed and the successful result.
                totals.forEach((currency, sums) -> amounts.add(new Amount(currency, sums[0], sums[1])));
                return new ValueResult(request, List.copyOf(amounts), known, lowKnown, games, unplayed, hours, true);
            }
            ArrayList<Amount> amounts = new ArrayList<>();
            totals.forEach((currency, sums) -> amounts.add(new Amount(currency, sums[0], sums[1])));
            return new ValueResult(request, List.copyOf(amounts), known, lowKnown, games, unplayed, hours, false);
        } finally {
            request.finish();
        }
    }

    /**
     * weekend selects rows of kind "weekend", otherwise "keep"; ownership is looked up only when
     * an owner is set.
     */
    public static OffersResult offers(ScreenNetworkRequest request, boolean weekend) {
        try {
            request.check();
            JSONObject payload = store(request).promotions(request.country);
            request.check();
            Set<Integer> owned = Set.of();
            boolean ownershipUnknown = false;
            if (!request.owner.isBlank()) {
                try {
                    // Tokens are refreshed for web access and stored back on the request before
                    // the store session uses the new access token.
                    AuthTokens fresh = SteamAuthClients.create(request).ensureWebAccess(request.expected.tokens);
                    request.refreshTokens(fresh);
                    SteamStoreSessionClient session = new SteamStoreSessionClient(request.owner, fresh.accessToken, request);
                    // Cancelling the request also cancels the ownership lookup.
                    request.watch(session::cancel);
                    request.check();
                    owned = session.ownedApps();
                    request.check();
                } catch (Exception error) {
                    // Offers are still listed, flagged as having unknown ownership.
                    request.check();
                    ownershipUnknown = true;
                }
            }
            ArrayList<Offer> principal = new ArrayList<>();
            JSONArray items = payload.optJSONArray("items");
            Set<Integer> seen = new HashSet<>();
            if (items != null) for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                int appId = item.optInt("appId");
                // Rows need a positive app id and the matching kind, must not be owned, and are
                // taken only at the first occurrence of an id; since the duplicate check runs
                // before the type check, a non-game row claims its id and a later game row with
                // that id is skipped.
                if (appId <= 0 || !(weekend ? "weekend" : "keep").equals(item.optString("kind")) || owned.contains(appId) || !seen.add(appId)) continue;
                if (!"game".equals(item.optString("type"))) continue;
                principal.add(new Offer(appId, item.optInt("packageId"), item.optString("name"), item.optString("deadline")));
            }
            request.check();
            // unavailable is true only when the payload status is exactly "unavailable".
            return new OffersResult(request, List.copyOf(principal), payload.optString("checkedAt"), payload.optBoolean("stale"), payload.optBoolean("partial"), "unavailable".equals(payload.optString("status")), ownershipUnknown, false);
        } catch (Exception error) {
            // Any failure, including cancellation, reports an empty list marked partial,
            // unavailable and failed.
            return new OffersResult(request, List.of(), "", false, true, true, false, true);
        } finally {
            request.finish();
        }
    }

    /**
     * The mutation is created and hooked to cancellation before the try, so finish() always runs
     * on it, ahead of the request's own finish().
     */
    public static ClaimResult claim(ScreenNetworkRequest request, int appId, int packageId) {
        AccountMutationRequest mutation = new AccountMutationRequest(request.app, request.expected);
        request.watch(mutation::cancelPending);
        try {
            request.check();
            // canContinue is passed to the claim so it can stop between its steps.
            FreeDlcClaim.Result outcome = FreePromotionClaim.claim(mutation.client(), appId, packageId, mutation::canContinue);
            return new ClaimResult(request, outcome, false);
        } catch (Exception error) {
            // A claim that may have been sent is unconfirmed; one that was never sent failed.
            return new ClaimResult(request, mutation.wasDispatched() ? FreeDlcClaim.Result.UNCONFIRMED : null, !mutation.wasDispatched());
        } finally {
            mutation.finish();
            request.finish();
        }
    }

    /**
     * Same claim flow as claim but without a screen request, so nothing can cancel it from
     * outside; the owner in the result comes from the mutation.
     */
    public static PromotionResult claimPromotion(Context app, SteamSessionStore.Snapshot expected, int appId, int packageId) {
        AccountMutationRequest mutation = new AccountMutationRequest(app, expected);
        try {
            FreeDlcClaim.Result outcome = FreePromotionClaim.claim(mutation.client(), appId, packageId, mutation::canContinue);
            return new PromotionResult(mutation.owner, appId, outcome, false);
        } catch (Exception error) {
            return new PromotionResult(mutation.owner, appId, mutation.wasDispatched() ? FreeDlcClaim.Result.UNCONFIRMED : null, !mutation.wasDispatched());
        } finally {
            mutation.finish();
        }
    }

    /**
     * Sets country and language on the caller's query object, then reads the facet values of a
     * single search.
     */
    public static FacetResult facet(ScreenNetworkRequest request, NexusStoreClient.Query query, List<String> zeroValues) {
        try {
            request.check();
            query.country = request.country;
            query.language = request.language;
            NexusStoreClient.SearchResult searchResult = store(request).search(query);
            request.check();
            // Keep up to 200 facet values in the server's order.
            LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
            JSONObject facet = searchResult.facet;
            JSONArray values = facet == null ? null : facet.optJSONArray("values");
            // Insertion order keeps the server's order, and a repeated value overwrites its count
            // while staying in its first position.
            if (values != null) for (int i = 0; i < values.length() && counts.size() < 200; i++) {
                JSONObject value = values.optJSONObject(i);
                if (value != null) counts.put(value.optString("value"), value.optInt("count"));
            }
            if (facet != null && facet.optInt("unknown") > 0 && query.facetQuery.isEmpty()) {
                // Items without a value are listed only when no facet query is set.
                counts.put("__unknown__", facet.optInt("unknown"));
            }
            for (String value : zeroValues) {
                // Requested values missing from the response get a zero count.
                counts.putIfAbsent(value, 0);
            }
            List<FacetValue> items = new ArrayList<>();
            counts.forEach((value, count) -> items.add(new FacetValue(value, count)));
            // more reflects only the facet's hasMore flag, not the 200-value cap applied here.
            return new FacetResult(request, List.copyOf(items), searchResult.total, facet != null && facet.optBoolean("hasMore"), false);
        } catch (Exception error) {
            // On failure the result is empty with total 0, failed set and the zero values dropped.
            return new FacetResult(request, List.of(), 0, false, true);
        } finally {
            request.finish();
        }
    }
}
