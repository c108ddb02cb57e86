/*
 * Connects PriceCatalog.Source to the app's price, wishlist and library stores and to the live
 * account and region settings. Price data and failure keys passed in at construction are copied
 * once, so later changes to those collections do not reach this object. fact() prefers that price
 * data when it matches the requested country and currency, and otherwise reads the price store.
 */
package com.talnotia.skazkanexus.prices;

import android.content.Context;

import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.wishlist.WishlistItem;
import com.talnotia.skazkanexus.wishlist.WishlistStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PriceCatalogRepository implements PriceCatalog.Source {
    private final Context context;
    private final PriceCatalog.Options options;
    private final Map<String, PriceHistoryClient.PriceData> memory;
    private final PriceWatchStore prices;
    private final WishlistStore wishlist;
    private final LibraryStore library;
    private final Set<String> failed;

    public PriceCatalogRepository(
            Context context,
            PriceCatalog.Options options,
            Map<String, PriceHistoryClient.PriceData> memory,
            Set<String> failed) {
        // Stores the application context, so the repository keeps no reference to the caller's
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.options = options;
        // Map.copyOf and Set.copyOf give immutable snapshots and reject null keys, values or
        // elements.
        this.memory = Map.copyOf(memory);
        this.failed = Set.copyOf(failed);
        prices = new PriceWatchStore(this.context);
        wishlist = new WishlistStore(this.context);
        library = new LibraryStore(this.context);
    }

    /**
     * Compares the options against the live account id, resolved country and currency; any
     * mismatch makes PriceCatalog cancel the build.
     */
    @Override
    public boolean current(PriceCatalog.Options current) {
        return current.owner().equals(AccountContext.id(context))
                && current.country().equals(SteamRegionPreferences.resolvedCountry(context))
                && current.currency().equals(SteamRegionPreferences.currency(context));
    }

    @Override
    public List<WishlistItem> wishlist(String owner) {
        return wishlist.items(owner);
    }

    @Override
    public Map<Integer, String> libraryNames(String owner) {
        Map<Integer, String> names = new HashMap<>();
        library.gamesById(owner).forEach((id, game) -> names.put(id, game.name));
        return names;
    }

    @Override
    public List<Integer> watched() {
        return prices.watched();
    }

    @Override
    public void importWishlist(String owner, List<Integer> appIds) {
        prices.watchAll(owner, appIds);
    }

    @Override
    public String name(int appId) {
        return prices.name(appId);
    }

    @Override
    public boolean failed(int appId) {
        // Failure keys have the form "<country>:<appId>", for example "US:570".
        return failed.contains(options.country() + ':' + appId);
    }

    @Override
    public PriceCatalog.Fact fact(int appId) {
        PriceHistoryClient.PriceData data =
                memory.get(options.country() + ':' + appId);
        // A preloaded entry is dropped if it is for another country, or if a currency was
        // requested and the entry's differs; a blank requested currency accepts any currency.
        if (data != null
                && (!options.country().equals(data.country)
                        || (!options.currency().isBlank()
                                && !options.currency().equals(data.currency)))) {
            data = null;
        }
        // Falls back to the price store's summary for the same country and currency.
        if (data == null) {
            data = prices.summary(appId, options.country(), options.currency());
        }
        // The store's current snapshot is used only when no PriceData was found.
        PriceSnapshot current =
                data == null
                        ? prices.current(appId, options.country())
                        : data.current;
        // Row uses the cached min and currency only when data is null; the history signature
        // always feeds the row signature.
        return new PriceCatalog.Fact(
                data,
                current,
                prices.cachedMin(
                        appId, options.country(), options.currency()),
                prices.historySignature(appId, options.country()),
                prices.cachedCurrency(appId, options.country()));
    }
}
