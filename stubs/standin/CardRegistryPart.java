/*
 * Stand-in for the product's card registry on the stats service (stats.example/api/v1/steam-cards/),
 * not the real one. For an app it lists the normal and foil cards of its set (the stand-in's card
 * sets in stubs/data/web/cards.txt), prices each from the market data in stubs/data/cards/ in the
 * asked currency, and counts the copies the account owns in the newest inventory its device
 * snapshots posted to the device API stand-in: ownership is fresh for 15 minutes after that
 * inventory was synced, and unknown without one. Per set it works out the craftable sets and what
 * the missing cards cost.
 */
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CardRegistryPart implements StandIn.Part {
    private static final String HOST = "stats.example";
    private static final String PATH = "/api/v1/steam-cards/";
    private static final long FRESH_MS = 15L * 60L * 1000L;

    private record Currency(int id, String code, BigDecimal perDollar) {}

    private StandIn standIn;
    private SteamData data;
    private final Map<Integer, Currency> currencies = new LinkedHashMap<>();
    /** US cents by "appId|name|foil"; absent when the card has no listing. */
    private final Map<String, Integer> cents = new HashMap<>();

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        this.standIn = standIn;
        data = standIn.steamData();
        Path dir = standIn.dataDir().resolve("cards");
        for (String[] f : PricesPart.rows(dir.resolve("currencies.txt"))) {
            currencies.put(Integer.parseInt(f[0]), new Currency(Integer.parseInt(f[0]), f[1], new BigDecimal(f[2])));
        }
        for (String[] f : PricesPart.rows(dir.resolve("prices.txt"))) {
            if (!f[2].isBlank()) cents.put(f[0] + "|" + f[1] + "|false", Integer.parseInt(f[2]));
            if (!f[3].isBlank()) cents.put(f[0] + "|" + f[1] + "|true", Integer.parseInt(f[3]));
        }
        routes.on(HOST, PATH, this::registry);
    }

    private Response registry(Request request) {
        if (!"GET".equals(request.method())) return error(405, "method");
        if (NodeRequests.node(request) == null) return NodeRequests.refused();
        int appId;
        int currencyId;
        try {
            appId = Integer.parseInt(request.path().substring(PATH.length()));
            currencyId = Integer.parseInt(request.param("currencyId", "0"));
        } catch (NumberFormatException e) {
            return error(400, "appId");
        }
        String steamId = request.param("steamId", "");
        if (appId <= 0) return error(400, "appId");
        if (!steamId.isEmpty() && !steamId.matches("\\d{17}")) return error(400, "steamId");
        Currency currency = currencyId == 0 ? currencies.values().iterator().next() : currencies.get(currencyId);
        if (currency == null) return error(400, "currencyId");
        String now = Instant.now().toString();

        // Ownership comes from the newest complete inventory the account's device posted.
        Map<String, Object> inventory = steamId.isEmpty() ? null
                : standIn.part(DeviceSnapshotPart.class).inventory(steamId);
        boolean known = inventory != null && Boolean.TRUE.equals(inventory.get("complete"));
        long syncedAt = JsonTree.number(inventory, "syncedAt", 0);
        boolean fresh = known && System.currentTimeMillis() - syncedAt <= FRESH_MS;
        String observed = known ? Instant.ofEpochMilli(syncedAt).toString() : "";
        Map<String, Long> copies = new HashMap<>();
        if (known) for (Object value : JsonTree.array(inventory.get("items"))) {
            Map<String, Object> item = JsonTree.object(value);
            copies.merge(JsonTree.string(item, "marketHashName", ""), Math.max(1, JsonTree.number(item, "amount", 1)), Long::sum);
        }

        List<String> cards = new ArrayList<>();
        List<String> sets = new ArrayList<>();
        for (boolean foil : new boolean[] {false, true}) {
            int size = 0;
            long craftable = Long.MAX_VALUE;
            BigDecimal missing = BigDecimal.ZERO;
            boolean missingPriced = true;
            boolean complete = true;
            for (SteamData.Card card : data.cards) {
                if (card.appId() != appId) continue;
                size++;
                String hash = appId + "-" + card.name() + (foil ? " (Foil)" : "");
                long owned = copies.getOrDefault(hash, 0L);
                craftable = Math.min(craftable, owned);
                Integer price = cents.get(appId + "|" + card.name() + "|" + foil);
                String amount = price == null ? null : amount(price, currency);
                if (owned == 0) {
                    complete = false;
                    if (amount == null) missingPriced = false;
                    else missing = missing.add(new BigDecimal(amount));
                }
                String quote = amount == null ? "null" : "{\"amount\":\"" + amount + "\",\"lowestPrice\":\"" + amount
                        + "\",\"currency\":\"" + currency.code() + "\",\"currencyId\":" + currency.id()
                        + ",\"observedAt\":\"" + now + "\"}";
                cards.add("{\"foil\":" + foil + ",\"name\":" + Json.str(card.name() + (foil ? " (Foil)" : ""))
                        + ",\"marketHash\":" + Json.str(hash) + ",\"marketUrl\":" + Json.str(
                        "https://steamcommunity.com/market/listings/753/"
                                + URLEncoder.encode(hash, StandardCharsets.UTF_8).replace("+", "%20"))
                        + ",\"owned\":" + (known ? owned : "null") + ",\"ownershipFresh\":" + fresh
                        + ",\"ownershipObservedAt\":\"" + observed + "\",\"quote\":" + quote + "}");
            }
            String status = !known ? "unknown" : complete ? "complete" : missingPriced ? "known" : "unknown";
            sets.add("{\"foil\":" + foil + ",\"state\":\"" + (size == 0 ? "NONE" : "KNOWN") + "\",\"setSize\":" + size
                    + ",\"compositionComplete\":true,\"ownershipKnown\":" + fresh + ",\"craftableSets\":"
                    + (known && size > 0 ? craftable : 0) + ",\"missingCost\":{\"status\":\"" + status
                    + "\",\"amount\":\"" + (status.equals("known") ? missing.toPlainString() : "") + "\",\"currency\":\""
                    + currency.code() + "\",\"observedAt\":\"" + now + "\"}}");
        }
        List<String> available = new ArrayList<>();
        for (Currency c : currencies.values()) {
            available.add("{\"currencyId\":" + c.id() + ",\"currency\":\"" + c.code() + "\"}");
        }
        return Response.json("{\"ok\":true,\"appId\":" + appId + ",\"steamId\":\"" + steamId + "\",\"currencyId\":"
                + currency.id() + ",\"currency\":\"" + currency.code() + "\",\"availableCurrencies\":["
                + String.join(",", available) + "],\"cards\":[" + String.join(",", cards) + "],\"sets\":["
                + String.join(",", sets) + "],\"ownershipFresh\":" + fresh + ",\"ownershipObservedAt\":\"" + observed
                + "\",\"observedAt\":\"" + now + "\"}");
    }

    /** US cents in the currency, with two decimals. */
    private static String amount(int cents, Currency currency) {
        return BigDecimal.valueOf(cents).multiply(currency.perDollar())
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).toPlainString();
    }

    private static Response error(int status, String code) {
        return Response.json(status, "{\"error\":\"" + code + "\"}");
    }
}
