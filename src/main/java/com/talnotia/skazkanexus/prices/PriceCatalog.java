/*
 * Builds the filtered, sorted price list for one account and region. It reads wishlist, library
 * names, watched ids and price facts through Source. It turns each distinct app id into a Row,
 * keeps rows that pass the Options filters and the CollectionSnapshot check, and sorts them by the
 * chosen sort code. Between steps it keeps asking Source whether the options still match the live
 * account and region. If they no longer match, or the thread is interrupted, it gives up by
 * throwing CancellationException rather than returning a mixed result.
 */
package com.talnotia.skazkanexus.prices;

import com.android.tools.r8.RecordTag;
import com.talnotia.skazka.update.UpdateManifest$0;
import com.talnotia.skazkanexus.account.CollectionSnapshot;
import com.talnotia.skazkanexus.wishlist.WishlistItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

public final class PriceCatalog {
    private PriceCatalog() {}

    /**
     * Immutable set of query inputs. Equality covers all ten fields, so two requests with the same
     * filters compare equal.
     */
    public static final class Options extends RecordTag {
        private final String owner;
        private final String country;
        private final String currency;
        /**
         * Picks the comparator in comparator(); 0 and any unlisted code mean alphabetical.
         */
        private final int sort;
        private final boolean discount;
        private final boolean nearLow;
        private final boolean free;
        private final boolean missing;
        /**
         * Null means no price cap; otherwise only rows with a known price at or below it pass.
         */
        private final Integer maxPrice;
        private final boolean importWishlist;

        public Options(
                String owner,
                String country,
                String currency,
                int sort,
                boolean discount,
                boolean nearLow,
                boolean free,
                boolean missing,
                Integer maxPrice,
                boolean importWishlist) {
            this.owner = owner;
            this.country = country;
            this.currency = currency;
            this.sort = sort;
            this.discount = discount;
            this.nearLow = nearLow;
            this.free = free;
            this.missing = missing;
            this.maxPrice = maxPrice;
            this.importWishlist = importWishlist;
        }

        public String owner() {
            return owner;
        }

        public String country() {
            return country;
        }

        public String currency() {
            return currency;
        }

        public int sort() {
            return sort;
        }

        public boolean discount() {
            return discount;
        }

        public boolean nearLow() {
            return nearLow;
        }

        public boolean free() {
            return free;
        }

        public boolean missing() {
            return missing;
        }

        public Integer maxPrice() {
            return maxPrice;
        }

        public boolean importWishlist() {
            return importWishlist;
        }

        @Override
        public final boolean equals(Object object) {
            return recordEquals(object);
        }

        @Override
        public final int hashCode() {
            // Hashes the same ten fields that recordEquals compares, so equal Options hash alike.
            return UpdateManifest$0.m(
                    discount, nearLow, free, missing, importWishlist, sort, owner, country, currency, maxPrice);
        }

        @Override
        public final String toString() {
            return UpdateManifest$0.m(
                    recordFields(),
                    Options.class,
                    "owner;country;currency;sort;discount;nearLow;free;missing;maxPrice;importWishlist");
        }

        private boolean recordEquals(Object object) {
            if (object instanceof Options) {
                Options other = (Options) object;
                return discount == other.discount
                        && nearLow == other.nearLow
                        && free == other.free
                        && missing == other.missing
                        && importWishlist == other.importWishlist
                        && sort == other.sort
                        && Objects.equals(owner, other.owner)
                        && Objects.equals(country, other.country)
                        && Objects.equals(currency, other.currency)
                        && Objects.equals(maxPrice, other.maxPrice);
            }
            return false;
        }

        private Object[] recordFields() {
            return new Object[] {
                owner, country, currency, sort, discount, nearLow, free, missing, maxPrice, importWishlist
            };
        }
    }

    /**
     * One display row per app id, built in build() from a Fact. Price data takes precedence over
     * the Fact's own fields wherever both exist.
     */
    public static final class Row implements CollectionSnapshot.Item {
        public final int appId;
        public final String title;
        public final String country;
        public final PriceHistoryClient.PriceData data;
        public final PriceSnapshot current;
        public final String status;
        public final Integer low;
        public final Integer high;
        public final List<PriceSnapshot> history;
        public final String currency;
        public final long addedAt;
        public final boolean refreshFailed;
        /**
         * Joins the displayed values, refresh failure, current observation and freshness into one
         * string, so two rows for the same app can be compared for visible change by string
         * equality.
         */
        public final String signature;

        Row(
                int appId,
                String title,
                String country,
                Fact fact,
                long addedAt,
                boolean refreshFailed) {
            this.appId = appId;
            this.title = title;
            // Stable key "app:<id>", used for Result.keys and CollectionSnapshot lookups.
            identity = "app:" + appId;
            // Title plus app id, so a name search can also match the numeric id, for example
            // "Portal 400".
            queryName = title + ' ' + appId;
            this.country = country;
            data = fact.data();
            // Without PriceData the Fact's own current snapshot is used; with PriceData its
            // current field is used even when it is null.
            current = data == null ? fact.current() : data.current;
            // Falls back to "unknown" only when there is neither PriceData nor a current snapshot.
            status =
                    data != null
                            ? data.status
                            : current == null ? "unknown" : current.status;
            // The Fact's cached low is used only when there is no PriceData; high and history have
            // no such fallback and become null and empty.
            low = data == null ? fact.low() : data.historicalLow;
            high = data == null ? null : data.historicalHigh;
            history = data == null ? List.of() : data.history;
            // With no PriceData and no current snapshot, this falls through to the Fact's
            // currency.
            currency =
                    data != null
                            ? data.currency
                            : current != null
                                    ? current.currency
                                    : history.isEmpty() ? fact.currency() : history.get(history.size() - 1).currency;
            this.addedAt = addedAt;
            this.refreshFailed = refreshFailed;
            int observations = history.size();
            int historySignature = fact.historySignature();
            String currentSignature =
                    current == null
                            ? ""
                            : current.observedAt + ":" + current.finalPrice + ":" + current.currency;
            // Freshness adds to the signature only when PriceData exists; otherwise it contributes
            // an empty string.
            String freshness = data == null ? "" : data.currentFreshness();
            signature =
                    observations
                            + ":"
                            + title
                            + ":"
                            + status
                            + ":"
                            + low
                            + ":"
                            + high
                            + ":"
                            + historySignature
                            + ":"
                            + refreshFailed
                            + ":"
                            + currentSignature
                            + ":"
                            + freshness;
        }

        private final String identity;
        private final String queryName;

        @Override
        public String key() {
            return identity;
        }

        @Override
        public String name() {
            return queryName;
        }

        @Override
        public List<String> facet(String axis) {
            // Rows expose no facet values, so any facet filter in CollectionSnapshot finds nothing
            // on them.
            return List.of();
        }

        @Override
        public Boolean fact(String flag) {
            // Only the "all" flag is true; every other flag returns null rather than false.
            return "all".equals(flag) ? Boolean.TRUE : null;
        }

        /**
         * Long.MAX_VALUE marks an unknown price, so ascending sorts push such rows last. Any
         * status other than "priced" or "free" counts as unknown even if a snapshot exists.
         */
        long price() {
            if (current == null || !List.of("priced", "free").contains(status)) {
                return Long.MAX_VALUE;
            }
            // A free row costs 0 regardless of the snapshot's finalPrice.
            return "free".equals(status) ? 0 : current.finalPrice;
        }

        long low() {
            // Unknown lows also map to Long.MAX_VALUE, matching price().
            return low == null ? Long.MAX_VALUE : low;
        }

        int discount() {
            // -1 marks a row with no snapshot, so it sorts below a real 0% discount when sorting
            // by discount descending.
            return current == null ? -1 : current.discountPercent;
        }

        /**
         * Distance above the historical low, clamped at 0. Price 1500 with low 1200 gives 300;
         * price 1000 with low 1200 gives 0; either unknown gives Long.MAX_VALUE.
         */
        long deviation() {
            long currentPrice = price();
            long historicalLow = low();
            return currentPrice == Long.MAX_VALUE || historicalLow == Long.MAX_VALUE
                    ? Long.MAX_VALUE
                    : Math.max(0, currentPrice - historicalLow);
        }

        boolean atLow() {
            // True when the current price is at or below the recorded low; both must be known.
            return price() != Long.MAX_VALUE && low() != Long.MAX_VALUE && price() <= low();
        }

        /**
         * Prefers a positive lastCheckedAt, then the snapshot's observation time, else 0, so
         * unchecked rows sort last in the newest-first sort.
         */
        long checked() {
            if (data != null && data.lastCheckedAt > 0) {
                return data.lastCheckedAt;
            }
            return current == null ? 0 : current.observedAt;
        }
    }

    /**
     * Raw price inputs that Source hands to build() for one app; Row resolves them against
     * PriceData.
     */
    public static final class Fact extends RecordTag {
        private final PriceHistoryClient.PriceData data;
        private final PriceSnapshot current;
        private final Integer low;
        private final int historySignature;
        private final String currency;

        public Fact(
                PriceHistoryClient.PriceData data,
                PriceSnapshot current,
                Integer low,
                int historySignature,
                String currency) {
            this.data = data;
            this.current = current;
            this.low = low;
            this.historySignature = historySignature;
            this.currency = currency;
        }

        /**
         * Derives currency from PriceData, then from the current snapshot, else an empty string.
         */
        public Fact(
                PriceHistoryClient.PriceData data,
                PriceSnapshot current,
                Integer low,
                int historySignature) {
            this(
                    data,
                    current,
                    low,
                    historySignature,
                    data != null
                            ? data.currency
                            : current == null ? "" : current.currency);
        }

        public PriceHistoryClient.PriceData data() {
            return data;
        }

        public PriceSnapshot current() {
            return current;
        }

        public Integer low() {
            return low;
        }

        public int historySignature() {
            return historySignature;
        }

        public String currency() {
            return currency;
        }

        @Override
        public final boolean equals(Object object) {
            return recordEquals(object);
        }

        @Override
        public final int hashCode() {
            return UpdateManifest$0.m(historySignature, data, current, low, currency);
        }

        @Override
        public final String toString() {
            return UpdateManifest$0.m(recordFields(), Fact.class, "data;current;low;historySignature;currency");
        }

        private boolean recordEquals(Object object) {
            if (object instanceof Fact) {
                Fact other = (Fact) object;
                return historySignature == other.historySignature
                        && Objects.equals(data, other.data)
                        && Objects.equals(current, other.current)
                        && Objects.equals(low, other.low)
                        && Objects.equals(currency, other.currency);
            }
            return false;
        }

        private Object[] recordFields() {
            return new Object[] {data, current, low, historySignature, currency};
        }
    }

    /**
     * Data access used by build(). current() must return false once the account, country or
     * currency no longer match the options, which cancels the build.
     */
    public interface Source {
        boolean current(Options options);

        List<WishlistItem> wishlist(String owner);

        Map<Integer, String> libraryNames(String owner);

        List<Integer> watched();

        /**
         * Called only when Options.importWishlist is set, after a fresh current() check.
         */
        void importWishlist(String owner, List<Integer> appIds);

        String name(int appId);

        boolean failed(int appId);

        /**
         * Called once per distinct id; the result must not be null, since Row reads it directly.
         */
        Fact fact(int appId);
    }

    /**
     * Immutable result: rows holds only matching rows in sorted order, while byId and names cover
     * every scanned id, filtered out or not.
     */
    public static final class Result {
        public final Options options;
        public final List<Row> rows;
        public final List<String> keys;
        public final Map<Integer, Row> byId;
        public final Map<Integer, String> names;
        public final List<Integer> watched;
        public final int wishlistCount;
        public final CollectionSnapshot.Prepared<Row> prepared;

        Result(
                Options options,
                List<Row> rows,
                Map<Integer, Row> byId,
                Map<Integer, String> names,
                List<Integer> watched,
                int wishlistCount,
                CollectionSnapshot.Prepared<Row> prepared) {
            this.options = options;
            this.rows = List.copyOf(rows);
            // Keys follow row order, so keys.get(i) belongs to rows.get(i).
            keys = List.copyOf(rows.stream().map(Row::key).collect(Collectors.toList()));
            this.byId = Map.copyOf(byId);
            this.names = Map.copyOf(names);
            this.watched = List.copyOf(watched);
            this.wishlistCount = wishlistCount;
            this.prepared = prepared;
        }
    }

    /**
     * Order matters: the wishlist is read before the optional import, watched ids are read after
     * it, and every row is built before filtering so that prepare() sees the full set.
     */
    public static Result build(Options options, Source source, CollectionSnapshot snapshots) {
        requireCurrent(options, source);
        // A blank owner yields an empty result after the first currency check, without touching
        // any other Source method.
        if (options.owner.isBlank()) {
            return new Result(
                    options,
                    List.of(),
                    Map.of(),
                    Map.of(),
                    List.of(),
                    0,
                    snapshots.prepare(List.of()));
        }
        List<WishlistItem> wishlist = source.wishlist(options.owner);
        // Library names come first and non-blank wishlist names overwrite them; a non-blank
        // Source.name later takes precedence over both.
        Map<Integer, String> names = new HashMap<>(source.libraryNames(options.owner));
        Map<Integer, Long> addedAt = new HashMap<>();
        List<Integer> wishlistIds = new ArrayList<>();
        for (WishlistItem item : wishlist) {
            if (!item.name.isBlank()) {
                names.put(item.appId, item.name);
            }
            // For an id listed twice in the wishlist, the later addedAt wins; non-wishlist ids
            // later default to 0.
            addedAt.put(item.appId, item.addedAt);
            wishlistIds.add(item.appId);
        }
        if (options.importWishlist) {
            requireCurrent(options, source);
            source.importWishlist(options.owner, wishlistIds);
        }
        List<Integer> watched = source.watched();
        // Watched ids keep their order and come first; wishlist ids are appended only if not
        // already present, so each app id yields exactly one row.
        Set<Integer> identities = new LinkedHashSet<>(watched);
        identities.addAll(wishlistIds);
        List<Row> rows = new ArrayList<>(identities.size());
        Map<Integer, Row> byId = new HashMap<>();
        int scanned = 0;
        for (int appId : identities) {
            // Re-check the account and region once every 128 items.
            if ((scanned++ & 127) == 0) {
                requireCurrent(options, source);
            }
            String title = source.name(appId);
            // A blank stored name falls back to the library or wishlist name, then to "AppID
            // <id>", for example "AppID 570".
            if (title.isBlank()) {
                title = names.getOrDefault(appId, "AppID " + appId);
            }
            // Records the final title so Result.names matches the row titles.
            names.put(appId, title);
            Row row =
                    new Row(
                            appId,
                            title,
                            options.country,
                            source.fact(appId),
                            addedAt.getOrDefault(appId, 0L),
                            source.failed(appId));
            rows.add(row);
            byId.put(appId, row);
        }
        // Prepared over all rows, not just matches, so later lookups can reach filtered-out rows
        // too.
        CollectionSnapshot.Prepared<Row> prepared = snapshots.prepare(rows);
        List<Row> matches = new ArrayList<>();
        for (Row row : rows) {
            // The counter carries on from the first loop, so checks stay 128 items apart overall.
            // With 200 ids, the checks fall on items 0 and 128 of the first loop and on row 56 of
            // this one.
            if ((scanned++ & 127) == 0) {
                requireCurrent(options, source);
            }
            // A row must pass both the Options filters and the snapshot's own acceptance test.
            if (matches(options, row) && snapshots.accepts(row)) {
                matches.add(row);
            }
        }
        matches.sort(comparator(options.sort));
        // A final check after sorting, so a result is never returned for options that went stale
        // during the last stretch.
        requireCurrent(options, source);
        return new Result(options, matches, byId, names, watched, wishlist.size(), prepared);
    }

    private static void requireCurrent(Options options, Source source) {
        // isInterrupted() leaves the interrupt flag set for the caller to see.
        if (Thread.currentThread().isInterrupted() || !source.current(options)) {
            throw new CancellationException("price_catalog_changed");
        }
    }

    /**
     * Every enabled filter must pass. Discount needs a positive percent, so rows with no snapshot
     * (-1) fail; free needs status "free"; missing keeps only rows with an unknown price.
     */
    private static boolean matches(Options options, Row row) {
        boolean knownPrice = row.price() != Long.MAX_VALUE;
        if ((options.discount && row.discount() <= 0)
                || (options.free && !row.status.equals("free"))
                || (options.missing && knownPrice)) {
            return false;
        }
        // Near-low allows up to 5% above the low, rounded: with low 2000 the limit is
        // Math.round(2100.0f) = 2100, so 2100 passes and 2101 fails.
        if (options.nearLow
                && (!knownPrice
                        || row.low == null
                        || row.current.finalPrice > Math.round(row.low * 1.05f))) {
            return false;
        }
        // With a cap set, unknown-price rows are dropped. A known price guarantees current is
        // non-null here.
        return options.maxPrice == null
                || (knownPrice && row.current.finalPrice <= options.maxPrice);
    }

    /**
     * Builds the primary order from the sort code, then always breaks ties by case-insensitive
     * title and finally app id, so the order is total and repeatable.
     */
    private static Comparator<Row> comparator(int sort) {
        Comparator<Row> alphabetical =
                Comparator.comparing(row -> row.title, String.CASE_INSENSITIVE_ORDER);
        Comparator<Row> primary;
        switch (sort) {
            case 1:
                // Sort 1 reverses only the primary key; the trailing tie-break stays A to Z.
                primary = alphabetical.reversed();
                break;
            case 2:
                // Sort 2 is cheapest first; unknown prices sort last because they are
                // Long.MAX_VALUE.
                primary = Comparator.comparingLong(Row::price);
                break;
            case 3:
                // Sort 3 is most expensive first, with unknown prices still kept last.
                primary =
                        (left, right) ->
                                presentDescending(
                                        left.price(),
                                        right.price());
                break;
            case 4:
                // Sort 4 is highest discount first; rows without a snapshot (-1) come last.
                primary = Comparator.comparingInt(Row::discount).reversed();
                break;
            case 5:
                // Sort 5 is lowest 30-day change first; rows without that figure sort last.
                primary =
                        Comparator.comparingLong(
                                row ->
                                        row.data == null || row.data.change30d == null
                                                ? Long.MAX_VALUE
                                                : row.data.change30d);
                break;
            case 6:
                // Sorts 6 and 7 rank by lowest recorded low and by smallest gap to it, with
                // unknown values last.
                primary = Comparator.comparingLong(Row::low);
                break;
            case 7:
                primary = Comparator.comparingLong(Row::deviation);
                break;
            case 8:
                // Sort 8 is most recently changed first; rows without PriceData count as 0 and
                // sink to the bottom.
                primary =
                        Comparator.comparingLong(
                                        (Row row) ->
                                                row.data == null
                                                        ? 0L
                                                        : row.data.lastChangedAt)
                                .reversed();
                break;
            case 9:
                // Sorts 9 and 10 are newest first by wishlist add time and by last check; 0 values
                // sink.
                primary = Comparator.comparingLong((Row row) -> row.addedAt).reversed();
                break;
            case 10:
                primary = Comparator.comparingLong(Row::checked).reversed();
                break;
            case 11:
                primary =
                        Comparator.comparingInt((Row row) -> row.discount() > 0 ? 0 : 1)
                                .thenComparing(Comparator.<Row>comparingInt(Row::discount).reversed());
                break;
            case 12:
                primary =
                        Comparator.comparingInt((Row row) -> row.atLow() ? 0 : 1)
                                .thenComparingLong(Row::deviation);
                break;
            default:
                primary = alphabetical;
        }
        return primary.thenComparing(alphabetical).thenComparingInt(row -> row.appId);
    }

    /**
     * Descending order that still keeps Long.MAX_VALUE (unknown) last: 500 before 300, and both
     * before unknown.
     */
    private static int presentDescending(long left, long right) {
        if (left == Long.MAX_VALUE) {
            return right == Long.MAX_VALUE ? 0 : 1;
        }
        if (right == Long.MAX_VALUE) {
            return -1;
        }
        return Long.compare(right, left);
    }
}
