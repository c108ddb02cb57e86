/*
 * Stand-in for the product's price back end on product-api.example, not any real service: a small
 * replacement that works out every answer from the price checks in stubs/data/prices/ (and any a
 * test adds with observe): the regions priced in, per-app summaries with current price, lows, highs,
 * change points, freshness and provenance, the server history after a given time, deal signals with
 * their statistics and score, and regional comparisons converted with the rates in fx.txt.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PricesPart implements StandIn.Part {
    static final String HOST = "product-api.example";
    private static final long DAY = 86_400_000L;
    /** A price last checked within 12 hours is fresh. */
    private static final long FRESH = DAY / 2;
    /** A direct look at the store page is due a week after the last one. */
    private static final long AUDIT = 7 * DAY;

    /** One price check: the amounts in cents, and whether it looked at the store page itself. */
    record Check(long at, int base, int price, int discount, boolean direct) {
        String status() {
            return price == 0 ? "free" : "priced";
        }

        boolean samePrice(Check other) {
            return base == other.base && price == other.price && discount == other.discount;
        }
    }

    private final Map<String, List<Check>> checks = new ConcurrentHashMap<>();
    private final Map<String, String> currencies = new LinkedHashMap<>();
    private final Map<String, Double> perUsd = new LinkedHashMap<>();
    private final Map<String, String> rateDays = new LinkedHashMap<>();

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        Path dir = standIn.dataDir().resolve("prices");
        long start = System.currentTimeMillis();
        for (String[] f : rows(dir.resolve("observations.txt"))) {
            currencies.putIfAbsent(f[1], f[2]);
            add(Integer.parseInt(f[0]), f[1], new Check(start - Math.round(Double.parseDouble(f[3]) * DAY),
                    Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), "direct".equals(f[7])));
        }
        for (String[] f : rows(dir.resolve("fx.txt"))) {
            perUsd.put(f[0], Double.parseDouble(f[1]));
            rateDays.put(f[0], f[2]);
        }
        routes.on(HOST, "/api/v1/prices/regions", this::regions);
        routes.on(HOST, "/api/v1/prices/summaries", this::summaries);
        routes.on(HOST, "/api/v1/prices/", this::app);
    }

    /** Records a direct check made now, for tests that move a price. */
    public void observe(int appId, String country, int base, int price, int discount) {
        add(appId, country, new Check(System.currentTimeMillis(), base, price, discount, true));
    }

    private void add(int appId, String country, Check check) {
        List<Check> list = checks.computeIfAbsent(appId + ":" + country, key -> new CopyOnWriteArrayList<>());
        list.add(check);
        list.sort(Comparator.comparingLong(Check::at));
    }

    /** The checks of one app in one country, oldest first. */
    List<Check> checks(int appId, String country) {
        return checks.getOrDefault(appId + ":" + country, List.of());
    }

    /** The currency a country prices in, or null for a country the back end does not price. */
    String currency(String country) {
        return currencies.get(country);
    }

    /** The checks where the price changed (the first one included): the history a client sees. */
    static List<Check> changes(List<Check> rows) {
        List<Check> out = new ArrayList<>();
        for (Check row : rows) {
            if (out.isEmpty() || !out.get(out.size() - 1).samePrice(row)) out.add(row);
        }
        return out;
    }

    static Check last(List<Check> rows) {
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    static String freshness(List<Check> rows) {
        Check last = last(rows);
        return last == null ? "pending" : System.currentTimeMillis() - last.at() <= FRESH ? "fresh" : "stale";
    }

    /** The lowest price in force at any time since the given instant (0: all time). */
    static Integer low(List<Check> rows, long since) {
        Integer low = null;
        for (Check row : inForce(rows, since)) low = low == null ? row.price() : Math.min(low, row.price());
        return low;
    }

    static Integer high(List<Check> rows) {
        Integer high = null;
        for (Check row : rows) high = high == null ? row.price() : Math.max(high, row.price());
        return high;
    }

    /** The checks since the instant, led by the one whose price was in force at that instant. */
    private static List<Check> inForce(List<Check> rows, long since) {
        List<Check> out = new ArrayList<>();
        Check before = null;
        for (Check row : rows) {
            if (row.at() < since) before = row;
            else out.add(row);
        }
        if (before != null) out.add(0, before);
        return out;
    }

    /** When each sale began: a discounted check after an undiscounted one (or first of all). */
    private static List<Check> saleStarts(List<Check> rows) {
        List<Check> starts = new ArrayList<>();
        Check previous = null;
        for (Check row : rows) {
            if (row.discount() > 0 && (previous == null || previous.discount() == 0)) starts.add(row);
            previous = row;
        }
        return starts;
    }

    private Response regions(Request request) {
        StringJoiner items = new StringJoiner(",");
        currencies.forEach((country, currency) -> items.add("{\"country\":" + Json.str(country)
                + ",\"currency\":" + Json.str(currency) + "}"));
        return Response.json("{\"regions\":[" + items + "]}");
    }

    private Response summaries(Request request) {
        String country = request.param("country", "").toUpperCase(Locale.ROOT);
        StringJoiner items = new StringJoiner(",");
        if (currency(country) != null) {
            for (String id : request.param("appIds", "").split(",")) {
                if (id.matches("\\d{1,9}") && Integer.parseInt(id) > 0) {
                    items.add(summary(Integer.parseInt(id), country, 0));
                }
            }
        }
        return Response.json("{\"country\":" + Json.str(country) + ",\"items\":[" + items + "]}");
    }

    private Response app(Request request) {
        String[] parts = request.path().substring("/api/v1/prices/".length()).split("/");
        if (parts.length < 2 || !parts[0].matches("\\d{1,9}")) return Response.status(404, "unknown price path");
        int appId = Integer.parseInt(parts[0]);
        String country = request.param("country", "").toUpperCase(Locale.ROOT);
        String what = String.join("/", List.of(parts).subList(1, parts.length));
        if (what.equals("regions/analytics")) return regional(appId, request.param("base", "USD"));
        if (currency(country) == null) return Response.status(404, "country not priced");
        if (what.equals("history")) {
            return Response.json(summary(appId, country, Long.parseLong(request.param("since", "0"))));
        }
        if (what.equals("signals")) return Response.json(signals(appId, country));
        return Response.status(404, "unknown price path");
    }

    /** One app's summary; history rows only after since. */
    public String summary(int appId, String country, long since) {
        List<Check> rows = checks(appId, country);
        Check last = last(rows);
        StringBuilder out = new StringBuilder("{\"app_id\":").append(appId)
                .append(",\"country\":").append(Json.str(country))
                .append(",\"currency\":").append(Json.str(currency(country)))
                .append(",\"status\":").append(Json.str(last == null ? "unknown" : last.status()))
                .append(",\"freshness\":").append(Json.str(freshness(rows)));
        List<Check> changes = changes(rows);
        StringJoiner history = new StringJoiner(",");
        for (Check row : changes) {
            if (row.at() > since) history.add(row(row) + ",\"status\":" + Json.str(row.status()) + "}");
        }
        out.append(",\"history\":[").append(history).append(']');
        if (last == null) {
            return out.append(",\"provenance\":\"\",\"direct_audit_due\":true}").toString();
        }
        Check direct = null;
        for (Check row : rows) if (row.direct()) direct = row;
        long now = System.currentTimeMillis();
        out.append(",\"current\":").append(row(last)).append('}')
                .append(",\"historical_low\":").append(low(rows, 0))
                .append(",\"historical_high\":").append(high(rows))
                .append(",\"last_checked_at\":").append(Json.iso(last.at()))
                .append(",\"last_changed_at\":").append(Json.iso(last(changes).at()))
                .append(",\"provenance\":").append(Json.str(last.direct() ? "direct_steam_observation" : "catalog_unchanged"))
                .append(",\"evidence_at\":").append(Json.iso(last.at()))
                .append(",\"direct_audit_due\":").append(direct == null || now - direct.at() > AUDIT);
        if (direct != null) out.append(",\"direct_observed_at\":").append(Json.iso(direct.at()));
        Check monthAgo = null;
        for (Check row : rows) if (row.at() <= now - 30 * DAY) monthAgo = row;
        if (monthAgo != null) out.append(",\"change_30d\":").append(last.price() - monthAgo.price());
        return out.append('}').toString();
    }

    /** Amounts and time of a check, as an unclosed JSON object. */
    private static String row(Check row) {
        return "{\"base_price\":" + row.base() + ",\"final_price\":" + row.price() + ",\"discount_percent\":"
                + row.discount() + ",\"observed_at\":" + Json.iso(row.at());
    }

    private String signals(int appId, String country) {
        List<Check> rows = checks(appId, country);
        Check last = last(rows);
        StringBuilder out = new StringBuilder("{\"country\":").append(Json.str(country));
        if (last == null) return out.append(",\"history\":{\"complete\":false}}").toString();
        long now = System.currentTimeMillis();
        long span = now - rows.get(0).at();
        out.append(",\"current\":{\"currency\":").append(Json.str(currency(country)))
                .append(",\"status\":").append(Json.str(last.status()))
                .append(",\"base_price\":").append(last.base())
                .append(",\"final_price\":").append(last.price())
                .append(",\"discount_percent\":").append(last.discount()).append('}')
                .append(",\"history\":{\"complete\":").append(span >= 365 * DAY).append('}');
        int low = low(rows, 0);
        List<Check> starts = saleStarts(changes(rows));
        out.append(",\"stats\":{\"currency\":").append(Json.str(currency(country)))
                .append(",\"historical_low\":").append(low)
                .append(",\"historical_high\":").append(high(rows));
        for (Check row : rows) {
            if (row.price() == low) {
                out.append(",\"historical_low_day\":").append(Json.iso(row.at()));
                break;
            }
        }
        for (int days : new int[] {30, 90, 365}) {
            long since = now - days * DAY;
            int discount = 0;
            for (Check row : inForce(rows, since)) discount = Math.max(discount, row.discount());
            int sales = 0;
            for (Check row : starts) if (row.at() >= since) sales++;
            out.append(",\"low_").append(days).append("d\":").append(low(rows, since))
                    .append(",\"max_discount_").append(days).append("d\":").append(discount)
                    .append(",\"sales_").append(days).append("d\":").append(sales);
        }
        int maxDiscount = 0;
        for (Check row : rows) maxDiscount = Math.max(maxDiscount, row.discount());
        out.append(",\"max_discount_all_time\":").append(maxDiscount)
                .append(",\"sales_all_time\":").append(starts.size());
        if (!starts.isEmpty()) {
            Check started = last(starts);
            out.append(",\"last_sale_started_at\":").append(Json.iso(started.at()));
            for (Check row : rows) {
                if (row.at() > started.at() && row.discount() == 0) {
                    out.append(",\"last_sale_ended_at\":").append(Json.iso(row.at()));
                    break;
                }
            }
        }
        out.append('}');
        return out.append(",\"deal\":").append(deal(rows)).append('}').toString();
    }

    /**
     * The deal score out of 100: 40 for how close the price is to the all-time low, 30 for the
     * discount, 10 for how rare sales are (none in a year: 10; six or more: 0), 10 at a new low and
     * 10 for a fresh price (5 when stale). Under 90 days of history the score is provisional.
     */
    private static String deal(List<Check> rows) {
        Check last = last(rows);
        int low = low(rows, 0);
        int high = high(rows);
        long span = System.currentTimeMillis() - rows.get(0).at();
        int sales365 = 0;
        for (Check row : saleStarts(changes(rows))) if (row.at() >= System.currentTimeMillis() - 365 * DAY) sales365++;
        int maxDiscount = 0;
        for (Check row : rows) maxDiscount = Math.max(maxDiscount, row.discount());
        double proximity = last.price() == 0 ? 1 : Math.min(1, (double) low / last.price());
        double discount = last.discount() / 100.0;
        double rarity = 1 - Math.min(1, sales365 / 6.0);
        double record = last.price() <= low ? 1 : 0;
        double fresh = "fresh".equals(freshness(rows)) ? 1 : 0.5;
        double score = Math.round(1000 * (0.4 * proximity + 0.3 * discount + 0.1 * rarity + 0.1 * record
                + 0.1 * fresh)) / 10.0;
        StringBuilder out = new StringBuilder("{\"score\":").append(score)
                .append(",\"scoreMax\":100,\"provisional\":").append(span < 90 * DAY)
                .append(",\"confidence\":").append(Json.str(span >= 365 * DAY ? "high"
                        : span >= 90 * DAY ? "medium" : "insufficient_history"))
                .append(",\"effectiveDiscountPercent\":")
                .append(high == 0 ? 0 : Math.round(100.0 * (high - last.price()) / high))
                .append(",\"isHistoricalLow\":").append(last.price() <= low)
                .append(",\"nearHistoricalLow\":").append(last.price() <= Math.round(low * 1.05))
                .append(",\"sales365\":").append(sales365)
                .append(",\"maxDiscountAllTime\":").append(maxDiscount);
        if (low > 0) out.append(",\"atlGapPercent\":").append(Math.round(1000.0 * (last.price() - low) / low) / 10.0);
        return out.append(",\"components\":{\"priceProximity\":").append(proximity)
                .append(",\"discountStrength\":").append(discount).append(",\"rarity\":").append(rarity)
                .append(",\"recordBonus\":").append(record).append(",\"freshness\":").append(fresh)
                .append("}}").toString();
    }

    /**
     * The app's current price in every region, converted into the base currency; regions are ranked
     * from the cheapest (1) and indexed against the median converted price.
     */
    private Response regional(int appId, String baseCurrency) {
        String base = baseCurrency.toUpperCase(Locale.ROOT);
        Map<String, Double> converted = new LinkedHashMap<>();
        for (Map.Entry<String, String> region : currencies.entrySet()) {
            Check last = last(checks(appId, region.getKey()));
            if (last != null && perUsd.containsKey(base) && perUsd.containsKey(region.getValue())) {
                converted.put(region.getKey(), last.price() / 100.0 * perUsd.get(base) / perUsd.get(region.getValue()));
            }
        }
        List<Double> sorted = new ArrayList<>(converted.values());
        sorted.sort(null);
        double median = sorted.isEmpty() ? 0 : sorted.size() % 2 == 1 ? sorted.get(sorted.size() / 2)
                : (sorted.get(sorted.size() / 2 - 1) + sorted.get(sorted.size() / 2)) / 2;
        StringJoiner regions = new StringJoiner(",");
        for (Map.Entry<String, String> region : currencies.entrySet()) {
            List<Check> rows = checks(appId, region.getKey());
            Check last = last(rows);
            if (last == null) continue;
            StringBuilder item = new StringBuilder("{\"country\":").append(Json.str(region.getKey()))
                    .append(",\"currency\":").append(Json.str(region.getValue()))
                    .append(",\"marketKey\":").append(Json.str(region.getKey() + ":" + region.getValue()))
                    .append(",\"current\":{\"status\":").append(Json.str(last.status()))
                    .append(",\"final_price\":").append(last.price())
                    .append(",\"discount_percent\":").append(last.discount()).append('}')
                    .append(",\"history\":{\"complete\":")
                    .append(System.currentTimeMillis() - rows.get(0).at() >= 365 * DAY).append('}')
                    .append(",\"deal\":").append(deal(rows));
            Double amount = converted.get(region.getKey());
            if (amount != null) {
                item.append(",\"fx\":{\"baseCurrency\":").append(Json.str(base))
                        .append(",\"convertedAmount\":").append(Math.round(amount * 100) / 100.0)
                        .append(",\"rate\":").append(perUsd.get(base) / perUsd.get(region.getValue()))
                        .append(",\"asOf\":").append(Json.str(rateDays.get(region.getValue())))
                        .append(",\"stale\":false,\"regionalRank\":").append(sorted.indexOf(amount) + 1)
                        .append(",\"indexVsMedian\":").append(median == 0 ? "null" : Math.round(100 * amount / median) / 100.0)
                        .append(",\"path\":[{\"source\":\"stand-in rate table\"}]}");
            }
            regions.add(item.append('}').toString());
        }
        return Response.json("{\"baseCurrency\":" + Json.str(base) + ",\"comparableRegions\":" + converted.size()
                + ",\"medianConvertedPrice\":" + Math.round(median * 100) / 100.0 + ",\"regions\":[" + regions + "]}");
    }

    /** The lines of a '|'-separated data file, comments and blank lines left out. */
    static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
        }
        return rows;
    }
}
