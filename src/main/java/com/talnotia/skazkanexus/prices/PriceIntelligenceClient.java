/*
 * Fetches price signals, store offers and per-region price analytics for a product over HTTPS and
 * turns the JSON replies into immutable value objects. Each public query checks its arguments,
 * builds a URL and sends it through request. It parses the body with json and hands the resulting
 * object to a nested type's constructor. request uses the injected ProductDataClient when there is
 * one and otherwise opens its own size-capped connection. The nested constructors share the static
 * helpers text, number, instant and ints, which turn missing or malformed fields into empty
 * strings, zero or empty lists instead of failing.
 */
package com.talnotia.skazkanexus.prices;

import android.content.Context;

import com.talnotia.skazkanexus.net.ProductDataClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads server-computed price signals, offers and regional analytics. */
public final class PriceIntelligenceClient {
    /**
     * Every request URL starts with this root; signal, offers and regional append their own path
     * and query string.
     */
    private static final String BASE = "https://product-api.example";
    /**
     * Response ceiling of 8 * 1024 * 1024 = 8,388,608 bytes, passed to the transport and enforced
     * by readBounded on direct connections.
     */
    private static final int MAX_RESPONSE = 8 * 1024 * 1024;
    /**
     * When null, request falls back to a direct HttpsURLConnection, and cancel and close then do
     * nothing.
     */
    private final ProductDataClient transport;

    /**
     * Leaves transport null, so every query takes the direct connection path in request.
     */
    public PriceIntelligenceClient() {
        transport = null;
    }

    public PriceIntelligenceClient(ProductDataClient transport) {
        this.transport = transport;
    }

    /**
     * Builds a ProductDataClient from the context, which close later forwards to.
     */
    public PriceIntelligenceClient(Context context) {
        transport = new ProductDataClient(context);
    }

    /**
     * Forwards to the transport only; a direct connection opened by request is not touched here.
     */
    public void cancel() {
        if (transport != null) {
            transport.cancel();
        }
    }

    public void close() {
        if (transport != null) {
            transport.close();
        }
    }

    /**
     * Each OfferContent parses its own "contents" array through this method, so nested listings
     * are read recursively to whatever depth the JSON has. Non-object entries are skipped, as are
     * entries where neither app_id nor package_id is positive. Because number clamps negatives to
     * 0, an entry with app_id -5 and no package_id is dropped. A null array gives an empty
     * immutable list.
     */
    private static List<OfferContent> offerContents(JSONArray values) {
        ArrayList<OfferContent> result = new ArrayList<>();
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                JSONObject value = values.optJSONObject(index);
                if (value == null) {
                    continue;
                }
                if (number(value, "app_id") <= 0
                        && number(value, "package_id") <= 0) {
                    continue;
                }
                result.add(new OfferContent(value));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Rejects appId 0 or below before any network use; country throws IllegalArgumentException for
     * codes that are not two letters, while network and parse failures surface as IOException.
     */
    public Signal signal(int appId, String countryCode) throws IOException {
        if (appId <= 0) {
            throw new IllegalArgumentException("appId");
        }
        String country = country(countryCode);
        // The country has already been checked and normalised, so " de " is sent as country=DE.
        String url = BASE + "/api/v1/prices/" + appId
                + "/signals?country=" + enc(country);
        return new Signal(json(request(url)));
    }

    /**
     * Reads the current offers of a product for a country.
     */
    public List<Offer> offers(int appId, String countryCode)
            throws IOException {
        // Defaults the language to English.
        return offers(appId, countryCode, "en");
    }

    public List<Offer> offers(
            int appId, String countryCode, String languageCode)
            throws IOException {
        if (appId <= 0) {
            throw new IllegalArgumentException("appId");
        }
        String country = country(countryCode);
        // Any value other than exactly "ru", including null or "RU", is sent as "en", so only
        // these two values ever reach the server.
        String language = "ru".equals(languageCode) ? "ru" : "en";
        String url = BASE + "/api/v1/store/products/" + appId
                + "/offers?country=" + enc(country)
                + "&language=" + language;
        // A reply without an "offers" array is an error, whereas an empty array yields an empty
        // list.
        JSONArray offers = json(request(url)).optJSONArray("offers");
        if (offers == null) {
            throw new IOException("price_offers_missing");
        }
        ArrayList<Offer> result = new ArrayList<>();
        if (offers != null) {
            for (int index = 0; index < offers.length(); index++) {
                JSONObject value = offers.optJSONObject(index);
                // Non-object entries are dropped rather than failing the whole list.
                if (value != null) {
                    result.add(new Offer(value));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Works like signal but checks a three-letter base currency instead of a country, so "usd" is
     * sent as base=USD.
     */
    public Regional regional(int appId, String baseCurrency) throws IOException {
        if (appId <= 0) {
            throw new IllegalArgumentException("appId");
        }
        String base = currency(baseCurrency);
        String url = BASE + "/api/v1/prices/" + appId
                + "/regions/analytics?base=" + enc(base);
        return new Regional(json(request(url)));
    }

    /**
     * Current price state for one country; missing "current" data reads as status "unpriced", an
     * empty currency and zero prices. stats stays null when the reply has no "stats" object, while
     * deal is never null and falls back to Deal's defaults.
     */
    public static final class Signal {
        public final String country;
        public final String currency;
        public final String status;
        public final int basePrice;
        public final int finalPrice;
        public final int discount;
        public final boolean historyComplete;
        public final Stats stats;
        public final Deal deal;

        Signal(JSONObject value) {
            country = value.optString("country", "");
            JSONObject current = value.optJSONObject("current");
            currency = current == null ? "" : current.optString("currency", "");
            status = current == null
                    ? "unpriced" : current.optString("status", "unpriced");
            basePrice = number(current, "base_price");
            finalPrice = number(current, "final_price");
            discount = number(current, "discount_percent");
            JSONObject history = value.optJSONObject("history");
            historyComplete = history != null
                    && history.optBoolean("complete", false);
            JSONObject stat = value.optJSONObject("stats");
            stats = stat == null ? null : new Stats(stat);
            deal = new Deal(value.optJSONObject("deal"));
        }
    }

    /**
     * Regional analytics with regions kept in reply order; non-object entries are skipped and the
     * list is immutable.
     */
    public static final class Regional {
        public final String baseCurrency;
        public final int comparableRegions;
        public final double medianConvertedPrice;
        public final List<Region> regions;

        Regional(JSONObject value) {
            baseCurrency = value.optString("baseCurrency", "");
            comparableRegions = value.optInt("comparableRegions", 0);
            medianConvertedPrice = value.optDouble("medianConvertedPrice", 0);
            ArrayList<Region> values = new ArrayList<>();
            JSONArray array = value.optJSONArray("regions");
            if (array != null) {
                for (int index = 0; index < array.length(); index++) {
                    JSONObject item = array.optJSONObject(index);
                    if (item != null) {
                        values.add(new Region(item));
                    }
                }
            }
            regions = List.copyOf(values);
        }

        /**
         * Starts the shortlist with RU, KZ and localCountry, in that order and only if present in
         * regions. It then fills with regions ranked by fx.regionalRank ascending, skipping
         * missing fx, stale rates and ranks of 0 or below. The limit is max(3, maximum) and
         * applies only to the ranked fill, so pinned regions are always kept. Example: maximum 5
         * with RU, KZ and DE present gives those three plus the two best-ranked others not already
         * listed; maximum 1 still allows three.
         */
        public List<Region> featured(String localCountry, int maximum) {
            ArrayList<Region> result = new ArrayList<>();
            addCountry(result, "RU");
            addCountry(result, "KZ");
            addCountry(result, localCountry);
            ArrayList<Region> ranked = new ArrayList<>();
            for (Region region : regions) {
                if (region.fx != null && !region.fx.stale
                        && region.fx.regionalRank > 0) {
                    ranked.add(region);
                }
            }
            // List.sort is stable, so regions sharing a rank keep their reply order.
            ranked.sort(Comparator.comparingInt(item -> item.fx.regionalRank));
            for (Region region : ranked) {
                if (result.size() >= Math.max(3, maximum)) {
                    break;
                }
                if (!containsCountry(result, region.country)) {
                    result.add(region);
                }
            }
            return List.copyOf(result);
        }

        /**
         * Adds the first region whose country matches case-insensitively; null or blank codes and
         * countries already listed are ignored, so a localCountry of "ru" does not add RU twice.
         */
        private void addCountry(ArrayList<Region> result, String wanted) {
            if (wanted == null || wanted.isBlank()
                    || containsCountry(result, wanted)) {
                return;
            }
            for (Region region : regions) {
                if (wanted.equalsIgnoreCase(region.country)) {
                    result.add(region);
                    return;
                }
            }
        }
    }

    /**
     * Matches case-insensitively; country must be non-null, and callers pass either a checked code
     * or Region.country, which text never leaves null.
     */
    private static boolean containsCountry(List<Region> values, String country) {
        for (Region value : values) {
            if (country.equalsIgnoreCase(value.country)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One region's price and conversion data; text fields are trimmed and never null, fx is null
     * when the entry lacks an "fx" object, and deal always exists.
     */
    public static final class Region {
        public final String country;
        public final String currency;
        public final String marketKey;
        public final String status;
        public final int finalPrice;
        public final int discount;
        public final boolean historyComplete;
        public final Fx fx;
        public final Deal deal;

        Region(JSONObject value) {
            country = text(value, "country");
            currency = text(value, "currency");
            marketKey = text(value, "marketKey");
            JSONObject current = value.optJSONObject("current");
            status = current == null
                    ? "unpriced" : current.optString("status", "unpriced");
            finalPrice = number(current, "final_price");
            discount = number(current, "discount_percent");
            JSONObject history = value.optJSONObject("history");
            historyComplete = history != null
                    && history.optBoolean("complete", false);
            JSONObject item = value.optJSONObject("fx");
            fx = item == null ? null : new Fx(item);
            deal = new Deal(value.optJSONObject("deal"));
        }
    }

    /**
     * One listing inside an offer, with a positive app_id or package_id guaranteed by
     * offerContents. checkedAt is epoch milliseconds, or 0 when the timestamp is missing or not in
     * ISO-8601 instant form.
     */
    public static final class OfferContent {
        public final int appId;
        public final int packageId;
        public final String name;
        public final String type;
        public final String compositionStatus;
        public final String compositionFreshness;
        public final String compositionCountry;
        public final long checkedAt;
        /** Nested listings contained in this listing. */
        public final List<OfferContent> contents;

        OfferContent(JSONObject value) {
            appId = number(value, "app_id");
            packageId = number(value, "package_id");
            name = text(value, "name");
            type = text(value, "type");
            compositionStatus = text(value, "composition_status");
            compositionFreshness = text(value, "composition_freshness");
            compositionCountry = text(value, "composition_country");
            checkedAt = instant(text(value, "composition_checked_at"));
            contents = offerContents(value.optJSONArray("contents"));
        }
    }

    /**
     * One purchasable offer of a product; prices and historical bounds are Integer and may be
     * null, which the status rule below relies on.
     */
    public static final class Offer {
        public final String type;
        public final int id;
        public final String name;
        public final boolean mustPurchaseAsSet;
        public final String currency;
        public final Integer basePrice;
        public final Integer finalPrice;
        public final String status;
        public final int discount;
        public final int bundleDiscount;
        public final Integer historicalLow;
        public final Integer historicalHigh;
        public final long compositionCheckedAt;
        public final List<Integer> includedAppIds;
        public final List<Integer> includedPackageIds;
        /** Listings contained in this offer. */
        public final List<OfferContent> contents;
        /** Packages included in this offer. */
        public final List<OfferContent> includedPackages;
        public final String compositionStatus;
        public final String compositionFreshness;
        public final String compositionCountry;
        public final String country;
        public final String freshness;
        public final long lastCheckedAt;

        Offer(JSONObject value) {
            type = text(value, "offer_type");
            id = number(value, "offer_id");
            name = text(value, "name");
            mustPurchaseAsSet = value.optBoolean(
                    "must_purchase_as_set", false);
            currency = text(value, "currency");
            basePrice = PriceHistoryClient.nullableInt(
                    value, "base_price", "base_price");
            finalPrice = PriceHistoryClient.nullableInt(
                    value, "final_price", "final_price");
            String returnedStatus = text(value, "price_status");
            // && binds tighter than ||, so status becomes "unknown" when "priced" comes without a
            // final price, or when "free" comes with no final price or a nonzero one. For example,
            // "free" with final_price 499 gives "unknown", "free" with 0 keeps "free", and any
            // other status passes through unchanged.
            status = "priced".equals(returnedStatus) && finalPrice == null
                    || "free".equals(returnedStatus)
                    && (finalPrice == null || finalPrice != 0)
                    ? "unknown" : returnedStatus;
            discount = number(value, "discount_percent");
            bundleDiscount = number(value, "bundle_discount_percent");
            historicalLow = PriceHistoryClient.nullableInt(
                    value, "historical_low", "historical_low");
            historicalHigh = PriceHistoryClient.nullableInt(
                    value, "historical_high", "historical_high");
            compositionCheckedAt = instant(text(
                    value, "composition_checked_at"));
            // ints drops zero, negative, non-numeric and repeated ids while keeping first-seen
            // order.
            includedAppIds = ints(value.optJSONArray("included_app_ids"));
            includedPackageIds = ints(value.optJSONArray(
                    "included_package_ids"));
            contents = offerContents(value.optJSONArray("contents"));
            includedPackages = offerContents(
                    value.optJSONArray("included_packages"));
            compositionStatus = text(value, "composition_status");
            compositionFreshness = text(value, "composition_freshness");
            compositionCountry = text(value, "composition_country");
            country = text(value, "country");
            freshness = text(value, "freshness");
            lastCheckedAt = instant(text(value, "last_checked_at"));
        }
    }

    /**
     * Currency conversion data for a region. hasIndex tells an absent or null indexVsMedian apart
     * from a real 0. source comes only from the first element of "path" and is empty when that
     * array is missing or its first entry is not an object.
     */
    public static final class Fx {
        public final String baseCurrency;
        public final double convertedAmount;
        public final double rate;
        public final String asOf;
        public final boolean stale;
        public final int regionalRank;
        public final boolean hasIndex;
        public final double indexVsMedian;
        public final String source;

        Fx(JSONObject value) {
            baseCurrency = text(value, "baseCurrency");
            convertedAmount = value.optDouble("convertedAmount", 0);
            rate = value.optDouble("rate", 0);
            asOf = text(value, "asOf");
            stale = value.optBoolean("stale", false);
            regionalRank = value.optInt("regionalRank", 0);
            hasIndex = value.has("indexVsMedian")
                    && !value.isNull("indexVsMedian");
            indexVsMedian = hasIndex
                    ? value.optDouble("indexVsMedian", 0) : 0;
            JSONArray path = value.optJSONArray("path");
            JSONObject first = path == null ? null : path.optJSONObject(0);
            source = first == null ? "" : first.optString("source", "");
        }
    }

    /**
     * Deal score breakdown, built even from a null object so callers need no null check. The
     * defaults are then no score, scoreMax 100, provisional true, confidence
     * "insufficient_history" and every number 0.
     */
    public static final class Deal {
        public final boolean hasScore;
        public final double score;
        public final int scoreMax;
        public final boolean provisional;
        public final String confidence;
        public final int effectiveDiscount;
        public final boolean hasAtlGap;
        public final double atlGapPercent;
        public final boolean historicalLow;
        public final boolean nearHistoricalLow;
        public final int sales365;
        public final int maxDiscountAllTime;
        public final double priceProximity;
        public final double discountStrength;
        public final double rarity;
        public final double recordBonus;
        public final double freshness;

        Deal(JSONObject value) {
            // hasScore lets a score of 0 be told apart from an absent or JSON-null score;
            // hasAtlGap does the same for atlGapPercent.
            hasScore = value != null && value.has("score")
                    && !value.isNull("score");
            score = hasScore ? value.optDouble("score", 0) : 0;
            scoreMax = value == null ? 100 : value.optInt("scoreMax", 100);
            provisional = value == null
                    || value.optBoolean("provisional", true);
            confidence = value == null
                    ? "insufficient_history"
                    : value.optString(
                            "confidence", "insufficient_history");
            effectiveDiscount = value == null ? 0
                    : value.optInt("effectiveDiscountPercent", 0);
            hasAtlGap = value != null && value.has("atlGapPercent")
                    && !value.isNull("atlGapPercent");
            atlGapPercent = hasAtlGap
                    ? value.optDouble("atlGapPercent", 0) : 0;
            historicalLow = value != null
                    && value.optBoolean("isHistoricalLow", false);
            nearHistoricalLow = value != null
                    && value.optBoolean("nearHistoricalLow", false);
            sales365 = value == null ? 0 : value.optInt("sales365", 0);
            maxDiscountAllTime = value == null ? 0
                    : value.optInt("maxDiscountAllTime", 0);
            // Each component reads 0 when the "components" object or its field is missing.
            JSONObject part = value == null
                    ? null : value.optJSONObject("components");
            priceProximity = component(part, "priceProximity");
            discountStrength = component(part, "discountStrength");
            rarity = component(part, "rarity");
            recordBonus = component(part, "recordBonus");
            freshness = component(part, "freshness");
        }

        private static double component(JSONObject part, String field) {
            return part == null ? 0 : part.optDouble(field, 0);
        }
    }

    /**
     * Historical statistics: lows are Integer like Offer's, counts and discounts are non-negative
     * ints from number, and the day and sale timestamps are epoch milliseconds or 0 when absent or
     * unparsable.
     */
    public static final class Stats {
        public final String currency;
        public final Integer historicalLow;
        public final Integer historicalHigh;
        public final long historicalLowDay;
        public final Integer low30d;
        public final Integer low90d;
        public final Integer low365d;
        public final int maxDiscountAllTime;
        public final int maxDiscount30d;
        public final int maxDiscount90d;
        public final int maxDiscount365d;
        public final int salesAllTime;
        public final int sales30d;
        public final int sales90d;
        public final int sales365d;
        public final long lastSaleStartedAt;
        public final long lastSaleEndedAt;

        Stats(JSONObject value) {
            currency = text(value, "currency");
            historicalLow = PriceHistoryClient.nullableInt(
                    value, "historical_low", "historical_low");
            historicalHigh = PriceHistoryClient.nullableInt(
                    value, "historical_high", "historical_high");
            historicalLowDay = instant(text(value, "historical_low_day"));
            low30d = PriceHistoryClient.nullableInt(
                    value, "low_30d", "low_30d");
            low90d = PriceHistoryClient.nullableInt(
                    value, "low_90d", "low_90d");
            low365d = PriceHistoryClient.nullableInt(
                    value, "low_365d", "low_365d");
            maxDiscountAllTime = number(value, "max_discount_all_time");
            maxDiscount30d = number(value, "max_discount_30d");
            maxDiscount90d = number(value, "max_discount_90d");
            maxDiscount365d = number(value, "max_discount_365d");
            salesAllTime = number(value, "sales_all_time");
            sales30d = number(value, "sales_30d");
            sales90d = number(value, "sales_90d");
            sales365d = number(value, "sales_365d");
            lastSaleStartedAt = instant(
                    text(value, "last_sale_started_at"));
            lastSaleEndedAt = instant(
                    text(value, "last_sale_ended_at"));
        }
    }

    /**
     * Delegates to the transport with the same size cap when one is set. Otherwise it connects
     * directly with an 8 s connect timeout and a 25 s read timeout and does not follow redirects,
     * so a 3xx reply ends as an error.
     */
    private String request(String url) throws IOException {
        if (transport != null) {
            return transport.get(url, MAX_RESPONSE);
        }
        URL parsed = new URL(url);
        HttpsURLConnection connection =
                (HttpsURLConnection) parsed.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(25000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty(
                "User-Agent", "Skazka-Nexus/PriceIntelligence");
        try {
            int status = connection.getResponseCode();
            // Non-2xx bodies come from the error stream, which may be null; readBounded turns null
            // into an empty string, and the size cap applies either way.
            String body = readBounded(status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream());
            // Only 200 succeeds; any other code, including other 2xx values such as 204, throws
            // price_intelligence_http_ followed by the code, e.g. price_intelligence_http_404.
            if (status != 200) {
                throw new IOException(
                        "price_intelligence_http_" + status);
            }
            return body;
        } finally {
            // Runs after success and failure alike, releasing the connection even when reading or
            // the status check throws.
            connection.disconnect();
        }
    }

    /**
     * Wraps any parse failure as IOException, so callers handle network and format errors through
     * one checked type.
     */
    private static JSONObject json(String text) throws IOException {
        try {
            return new JSONObject(text);
        } catch (Exception error) {
            throw new IOException("price_intelligence_invalid", error);
        }
    }

    /**
     * Trims and upper-cases, then requires exactly two letters A to Z; null, "USA" or "D1" throw
     * IllegalArgumentException.
     */
    private static String country(String value) {
        String result = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if (!result.matches("[A-Z]{2}")) {
            throw new IllegalArgumentException("country");
        }
        return result;
    }

    /**
     * Applies the same rule with three letters, so " eur" passes as EUR and null fails.
     */
    private static String currency(String value) {
        String result = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if (!result.matches("[A-Z]{3}")) {
            throw new IllegalArgumentException("currency");
        }
        return result;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Never returns null: a null object or missing field gives an empty string, and values are
     * trimmed.
     */
    private static String text(JSONObject value, String field) {
        return value == null ? "" : value.optString(field, "").trim();
    }

    /**
     * Returns a non-negative int. Missing, null or unparsable fields give 0, and numbers are
     * truncated by intValue, so 12.9 gives 12. Numeric strings are parsed, so "15" gives 15 but
     * "15.5" gives 0. Negatives are clamped to 0.
     */
    private static int number(JSONObject value, String field) {
        if (value == null || !value.has(field) || value.isNull(field)) {
            return 0;
        }
        Object raw = value.opt(field);
        if (raw instanceof Number) {
            return Math.max(0, ((Number) raw).intValue());
        }
        try {
            return Math.max(0, Integer.parseInt(String.valueOf(raw)));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Expects an ISO-8601 instant in UTC form; anything Instant.parse rejects, including null or
     * missing text, yields 0.
     */
    private static long instant(String value) {
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * A null array gives an immutable empty list; otherwise duplicates and non-positive entries
     * are dropped, so [3, 0, 3, -1, 7] gives [3, 7].
     */
    private static List<Integer> ints(JSONArray values) {
        if (values == null) {
            return Collections.emptyList();
        }
        ArrayList<Integer> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            int value = values.optInt(index, 0);
            if (value > 0 && !result.contains(value)) {
                result.add(value);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Closes the stream when done. The running total is checked before each chunk is stored, so a
     * body of 8,388,609 bytes fails with price_intelligence_too_large while exactly the cap is
     * accepted. Bytes are decoded as UTF-8 only after the whole body is read, so characters split
     * across chunk boundaries decode correctly.
     */
    private static String readBounded(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = source.read(buffer)) >= 0) {
                total += read;
                if (total > MAX_RESPONSE) {
                    throw new IOException("price_intelligence_too_large");
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8);
        }
    }
}
