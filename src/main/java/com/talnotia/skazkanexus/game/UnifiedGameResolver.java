/*
 * Builds UnifiedGameEntity objects for one Steam account by joining the library, wishlist,
 * card-drop, achievement and price stores around an app id. The constructor loads the library map
 * and wishlist id set once, so this instance does not see later changes to them, while card drops,
 * achievements and prices are read on every call. fromLibrary takes prices from PriceWatchStore
 * and fromStore takes them from the store product; both pass into build, which fills in
 * achievements, title, ownership and the image origin.
 */
package com.talnotia.skazkanexus.game;

import android.content.Context;

import com.talnotia.skazkanexus.achievements.AchievementStore;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.prices.PriceSnapshot;
import com.talnotia.skazkanexus.prices.PriceWatchStore;
import com.talnotia.skazkanexus.store.NexusStoreClient;
import com.talnotia.skazkanexus.wishlist.WishlistStore;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** Joins existing module snapshots into one app-id entity. */
public final class UnifiedGameResolver {
    private final Map<Integer, LibraryGame> libraryById;
    private final FarmCatalogStore cards;
    private final AchievementStore achievements;
    private final Set<Integer> wishlistIds;
    private final PriceWatchStore prices;
    private final String steamId;

    public UnifiedGameResolver(Context context, String steamId) {
        libraryById = new LibraryStore(context).gamesById(steamId);
        cards = new FarmCatalogStore(context, steamId);
        achievements = new AchievementStore(context);
        wishlistIds = new WishlistStore(context).appIds(steamId);
        prices = new PriceWatchStore(context);
        // A null steamId becomes empty so build can call isBlank on it and mark achievements as
        // unknown.
        this.steamId = steamId == null
            ? ""
            : steamId;
    }

    public UnifiedGameEntity fromLibrary(LibraryGame game) {
        if (game == null) {
            throw new IllegalArgumentException("game");
        }
        PriceSnapshot price = prices.current(game.appId);
        // A snapshot with finalPrice 0 is "free", any other is "priced", and no snapshot leaves
        // the status empty, so hasPrice is false.
        String priceStatus = price == null
            ? ""
            : price.finalPrice == 0
                ? "free"
                : "priced";
        return build(
            game.appId,
            game.name,
            game,
            null,
            priceStatus,
            price == null
                ? ""
                : price.currency,
            price == null
                ? 0
                : price.finalPrice,
            price == null
                ? 0
                : price.discountPercent,
            prices.minObserved(game.appId),
            ""
        );
    }

    public UnifiedGameEntity fromStore(NexusStoreClient.Product product) {
        if (product == null || product.appId <= 0) {
            throw new IllegalArgumentException("product");
        }
        // Ownership and playtime come from the library snapshot even for store products.
        LibraryGame game = libraryGame(product.appId);
        NexusStoreClient.Price price = product.price;
        NexusStoreClient.Media media = product.media.isEmpty()
            ? null
            : product.media.get(0);
        return build(
            product.appId,
            product.name,
            game,
            product,
            price == null
                ? ""
                : price.status,
            price == null
                ? ""
                : price.currency,
            price == null
                ? 0
                : price.current,
            price == null
                ? 0
                : price.discount,
            price == null || price.historicalLow == null
                ? 0
                : price.historicalLow,
            media == null
                ? ""
                : media.deliveryRef
        );
    }

    /**
     * Ownership means presence in the library map loaded at construction.
     */
    public boolean isOwned(int appId) {
        return libraryGame(appId) != null;
    }

    private UnifiedGameEntity build(
        int appId,
        String name,
        LibraryGame library,
        NexusStoreClient.Product product,
        String priceStatus,
        String currency,
        int currentPrice,
        int discountPercent,
        int historicalLow,
        String previewDeliveryRef
    ) {
        int unlocked;
        int total;
        // Achievement counts use -1 for unknown and 0 of 0 for a game whose source is
        // "no_achievements"; stored counts are used only once a positive sync time is recorded.
        if (steamId.isBlank()) {
            unlocked = -1;
            total = -1;
        } else if ("no_achievements".equals(achievements.source(steamId, appId))) {
            unlocked = total = 0;
        } else if (achievements.syncedAt(steamId, appId) > 0) {
            total = achievements.count(steamId, appId);
            unlocked = achievements.unlockedCount(steamId, appId);
        } else {
            unlocked = total = -1;
        }
        // The title prefers the given name, then the library name, then a placeholder; for appId
        // 440 with blank names and no library game it becomes "AppID 440".
        String title = name != null && !name.isBlank()
            ? name
            : library != null && !library.name.isBlank()
                ? library.name
                : "AppID " + appId;
        return new UnifiedGameEntity(
            appId,
            title,
            library != null,
            isWishlisted(appId),
            library == null
                ? 0
                : library.playtimeMinutes,
            cards.dropsRemaining(appId),
            unlocked,
            total,
            product == null
                ? ""
                : product.type,
            product == null
                ? ""
                : product.releaseDate,
            product == null
                ? Collections.emptyList()
                : product.platforms,
            priceStatus,
            currency,
            currentPrice,
            discountPercent,
            historicalLow,
            previewDeliveryRef,
            "https://cdn.akamai.steamstatic.com/steam/apps/" + appId + "/header.jpg"
        );
    }

    private LibraryGame libraryGame(int appId) {
        return libraryById.get(appId);
    }

    private boolean isWishlisted(int appId) {
        return wishlistIds.contains(appId);
    }
}
