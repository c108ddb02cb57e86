/*
 * Reads the price regions, per-app price summaries and server price histories of the product API
 * through a ProductDataClient, and turns the JSON replies into Region and PriceData values. A
 * summary is one app's price in one region: the current observation, its known low and high, the
 * history rows, when it was last checked and changed, and where the price came from. encodeSummary
 * and decodeSummary keep a summary in the same JSON form the server sends, so PriceWatchStore can
 * cache it and read it back; freshness and ages are worked out from the stored times each time they
 * are asked for, so a cached summary goes stale as it ages.
 */
package com.talnotia.skazkanexus.prices;

import android.content.Context;

import com.talnotia.skazkanexus.net.ProductDataClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PriceHistoryClient {
    /** Replies are capped at 8 MiB, the transport's own ceiling. */
    private static final int MAX_RESPONSE = 8 * 1024 * 1024;
    /**
     * A price the server called fresh stays fresh for 12 hours after its last check; a summary
     * cached at 08:00 reads as stale from 20:00 on.
     */
    private static final long FRESH_MS = 12L * 60 * 60 * 1000;
    private final ProductDataClient transport;

    public PriceHistoryClient(ProductDataClient transport) {
        this.transport = transport;
    }

    /** Owns a client of its own with the given timeout, which close releases. */
    public PriceHistoryClient(Context context, long timeoutMillis) {
        this(new ProductDataClient(context, timeoutMillis));
    }

    /** One storefront country and the currency it prices in, both upper-case and never blank. */
    public static final class Region {
        public final String country;
        public final String currency;

        Region(String country, String currency) {
            this.country = country;
            this.currency = currency;
        }
    }

    /**
     * One app's price summary for one region. current is null while the app has no priced or free
     * observation; history rows all carry this app, country and currency, oldest first.
     */
    public static final class PriceData {
        public final String country;
        public final String currency;
        public final String status;
        public final PriceSnapshot current;
        public final Integer historicalLow;
        public final Integer historicalHigh;
        public final List<PriceSnapshot> history;
        public final long lastCheckedAt;
        public final long lastChangedAt;
        /** Current final price less the one 30 days ago; -500 means 5.00 cheaper. Null if unknown. */
        public final Integer change30d;
        public final String provenance;
        public final long evidenceAt;
        public final boolean directAuditDue;
        final int appId;
        private final String freshness;
        private final long directObservedAt;

        PriceData(JSONObject value) throws IOException {
            Integer id = nullableInt(value, "app_id", "appId");
            appId = id == null ? 0 : id;
            country = text(value, "country").toUpperCase(Locale.ROOT);
            currency = text(value, "currency").toUpperCase(Locale.ROOT);
            if (appId <= 0 || !country.matches("[A-Z]{2}") || !currency.matches("[A-Z]{3}")) {
                throw new IOException("price_summary_invalid");
            }
            String returned = text(value, "status");
            JSONObject now = value.optJSONObject("current");
            PriceSnapshot snapshot = now == null ? null : snapshot(now, returned);
            // A priced or free status needs an observation to stand on; without one it is unknown.
            status = snapshot == null ? "unknown" : snapshot.status;
            current = snapshot;
            historicalLow = nullableInt(value, "historical_low", "historicalLow");
            historicalHigh = nullableInt(value, "historical_high", "historicalHigh");
            change30d = signedInt(value, "change_30d");
            ArrayList<PriceSnapshot> rows = new ArrayList<>();
            JSONArray items = value.optJSONArray("history");
            if (items != null) {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    PriceSnapshot row = item == null ? null : snapshot(item, text(item, "status"));
                    if (row != null) rows.add(row);
                }
            }
            rows.sort((left, right) -> Long.compare(left.observedAt, right.observedAt));
            history = List.copyOf(rows);
            lastCheckedAt = instant(value, "last_checked_at");
            lastChangedAt = instant(value, "last_changed_at");
            provenance = text(value, "provenance");
            evidenceAt = instant(value, "evidence_at");
            directObservedAt = instant(value, "direct_observed_at");
            directAuditDue = value.optBoolean("direct_audit_due", false);
            freshness = text(value, "freshness");
        }

        /** A priced or free row with its time; anything else gives null. */
        private PriceSnapshot snapshot(JSONObject row, String rowStatus) {
            Integer finalPrice = nullableInt(row, "final_price", "finalPrice");
            long at = instant(row, "observed_at");
            if (finalPrice == null || at <= 0 || !List.of("priced", "free").contains(rowStatus)) return null;
            Integer base = nullableInt(row, "base_price", "basePrice");
            Integer discount = nullableInt(row, "discount_percent", "discountPercent");
            return new PriceSnapshot(appId, at, currency, base == null ? finalPrice : base, finalPrice,
                    discount == null ? 0 : discount, country, rowStatus);
        }

        /**
         * "pending" until there is a current price; the server's "fresh" turns "stale" once the last
         * check is older than 12 hours or of unknown age; any other label passes through.
         */
        public String currentFreshness() {
            if (current == null) return "pending";
            if (!"fresh".equals(freshness)) return freshness;
            long age = currentAgeMs();
            return age >= 0 && age <= FRESH_MS ? "fresh" : "stale";
        }

        /** Time since the last check, else since the current observation; -1 when unknown. */
        public long currentAgeMs() {
            long checked = lastCheckedAt > 0 ? lastCheckedAt : current == null ? 0 : current.observedAt;
            return checked <= 0 ? -1 : Math.max(0, System.currentTimeMillis() - checked);
        }

        /** Time since the last direct observation on Steam; -1 when there was none. */
        public long currentDirectAgeMs() {
            return directObservedAt <= 0 ? -1 : Math.max(0, System.currentTimeMillis() - directObservedAt);
        }

        /** The summary in the server's own form, which the constructor reads back unchanged. */
        private JSONObject json() throws JSONException {
            JSONObject value = new JSONObject().put("app_id", appId).put("country", country)
                    .put("currency", currency).put("status", status).put("provenance", provenance)
                    .put("direct_audit_due", directAuditDue).put("freshness", freshness);
            if (current != null) value.put("current", row(current));
            if (historicalLow != null) value.put("historical_low", historicalLow);
            if (historicalHigh != null) value.put("historical_high", historicalHigh);
            if (change30d != null) value.put("change_30d", change30d);
            JSONArray rows = new JSONArray();
            for (PriceSnapshot snapshot : history) rows.put(row(snapshot).put("status", snapshot.status));
            value.put("history", rows);
            putInstant(value, "last_checked_at", lastCheckedAt);
            putInstant(value, "last_changed_at", lastChangedAt);
            putInstant(value, "evidence_at", evidenceAt);
            putInstant(value, "direct_observed_at", directObservedAt);
            return value;
        }

        private static JSONObject row(PriceSnapshot snapshot) throws JSONException {
            return new JSONObject().put("base_price", snapshot.initial).put("final_price", snapshot.finalPrice)
                    .put("discount_percent", snapshot.discountPercent)
                    .put("observed_at", Instant.ofEpochMilli(snapshot.observedAt).toString());
        }
    }

    /** Every region the server prices in, in reply order; malformed entries are left out. */
    public List<Region> regions() throws IOException {
        JSONArray items = json(transport.get("/api/v1/prices/regions", MAX_RESPONSE)).optJSONArray("regions");
        if (items == null) throw new IOException("price_regions_missing");
        ArrayList<Region> regions = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            String country = text(item, "country").toUpperCase(Locale.ROOT);
            String currency = text(item, "currency").toUpperCase(Locale.ROOT);
            if (country.matches("[A-Z]{2}") && currency.matches("[A-Z]{3}")) regions.add(new Region(country, currency));
        }
        return List.copyOf(regions);
    }

    /**
     * Summaries for the given apps in one country, keyed by app id. Apps the server does not know,
     * and entries for apps or countries that were not asked for, are left out of the map.
     */
    public Map<Integer, PriceData> summaries(List<Integer> appIds, String regionCountry) throws IOException {
        String country = country(regionCountry);
        LinkedHashSet<Integer> wanted = new LinkedHashSet<>();
        for (Integer appId : appIds) if (appId != null && appId > 0) wanted.add(appId);
        if (wanted.isEmpty()) return Collections.emptyMap();
        StringBuilder ids = new StringBuilder();
        for (int appId : wanted) ids.append(ids.length() == 0 ? "" : ",").append(appId);
        JSONArray items = json(transport.get("/api/v1/prices/summaries?country=" + country
                + "&appIds=" + URLEncoder.encode(ids.toString(), StandardCharsets.UTF_8), MAX_RESPONSE))
                .optJSONArray("items");
        if (items == null) throw new IOException("price_summaries_missing");
        LinkedHashMap<Integer, PriceData> result = new LinkedHashMap<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            try {
                PriceData data = new PriceData(item);
                if (wanted.contains(data.appId) && country.equals(data.country)) result.put(data.appId, data);
            } catch (IOException ignored) {
                // One malformed entry costs only that app.
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The server's history of one app in one country, with only the rows observed after since
     * (epoch ms; 0 asks for all of it).
     */
    public PriceData history(int appId, String regionCountry, long since) throws IOException {
        if (appId <= 0) throw new IllegalArgumentException("appId");
        String country = country(regionCountry);
        PriceData data = new PriceData(json(transport.get("/api/v1/prices/" + appId + "/history?country="
                + country + "&since=" + Math.max(0, since), MAX_RESPONSE)));
        if (data.appId != appId || !country.equals(data.country)) throw new IOException("price_history_scope");
        return data;
    }

    /** Aborts the request in flight; the client refuses every later one. */
    public void cancel() {
        transport.cancel();
    }

    public void close() {
        transport.close();
    }

    /**
     * The whole non-negative number under key, else under alternateKey; null when both are absent,
     * JSON null, fractional, negative, out of int range or not numbers. 1999 gives 1999, while
     * 19.99, -5 and "1999" give null.
     */
    public static Integer nullableInt(JSONObject value, String key, String alternateKey) {
        Integer found = whole(value, key, 0);
        return found != null ? found : whole(value, alternateKey, 0);
    }

    public static String encodeSummary(PriceData data) throws IOException {
        try {
            return data.json().toString();
        } catch (JSONException | RuntimeException failure) {
            throw new IOException("price_summary_encode", failure);
        }
    }

    /** Throws for text that is no summary, or one for another app. */
    public static PriceData decodeSummary(String encoded, int appId) throws IOException {
        PriceData data = new PriceData(json(encoded));
        if (data.appId != appId) throw new IOException("price_summary_app");
        return data;
    }

    private static Integer signedInt(JSONObject value, String key) {
        return whole(value, key, Integer.MIN_VALUE);
    }

    private static Integer whole(JSONObject value, String key, int minimum) {
        Object raw = value == null || key == null ? null : value.opt(key);
        if (!(raw instanceof Number)) return null;
        double number = ((Number) raw).doubleValue();
        return number == Math.rint(number) && number >= minimum && number <= Integer.MAX_VALUE
                ? (int) number : null;
    }

    private static JSONObject json(String text) throws IOException {
        try {
            return new JSONObject(text);
        } catch (JSONException | RuntimeException failure) {
            throw new IOException("price_json_invalid", failure);
        }
    }

    private static String country(String value) {
        String country = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if (!country.matches("[A-Z]{2}")) throw new IllegalArgumentException("country");
        return country;
    }

    /** Missing fields and JSON null give "", never "null". */
    private static String text(JSONObject value, String key) {
        return value == null || value.isNull(key) ? "" : value.optString(key, "").trim();
    }

    /** ISO-8601 instant as epoch ms; 0 when absent or unparsable. */
    private static long instant(JSONObject value, String key) {
        try {
            return Instant.parse(text(value, key)).toEpochMilli();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static void putInstant(JSONObject value, String key, long at) throws JSONException {
        if (at > 0) value.put(key, Instant.ofEpochMilli(at).toString());
    }
}
