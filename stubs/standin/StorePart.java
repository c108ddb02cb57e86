/*
 * Stand-in for the product's store back end on product-api.example, not any real service: a small
 * replacement that answers from the catalog and offers in stubs/data/store/, the price checks of
 * PricesPart and the media of MediaPart. It searches the catalog (text, type, price, facet, release,
 * release month or unscheduled, sale and id filters from the query and the posted selection;
 * sorting, the calendar's by release day included, facet counts and pages), serves product
 * details, media lists and category facts, prices packages and bundles from the current prices of
 * the apps they hold, and lists the games that are free to keep right now. The same catalog gives
 * the store site's app and package records (appRecord, packageRecord).
 */
package standin;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public final class StorePart implements StandIn.Part {
    private static final String HOST = PricesPart.HOST;
    private static final String PRODUCTS = "/api/v1/store/products/";

    record Product(int appId, String name, String type, String description, List<String> developers,
            List<String> publishers, List<String> genres, List<String> categories, List<String> platforms,
            String releaseDay, boolean comingSoon, int baseApp, String metadata) {
        List<String> values(String field) {
            return switch (field) {
                case "genre" -> genres;
                case "category" -> categories;
                case "developer" -> developers;
                case "publisher" -> publishers;
                case "platform" -> platforms;
                case "type" -> List.of(type);
                default -> List.of();
            };
        }
    }

    record Offer(String type, int id, String name, boolean set, List<Integer> appIds, int bundleDiscount) {
    }

    private final Map<Integer, Product> products = new LinkedHashMap<>();
    private final List<Offer> offers = new ArrayList<>();
    private StandIn standIn;

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        this.standIn = standIn;
        for (String[] f : PricesPart.rows(standIn.dataDir().resolve("store/products.txt"))) {
            products.put(Integer.parseInt(f[0]), new Product(Integer.parseInt(f[0]), f[1], f[2], f[3], list(f[4]),
                    list(f[5]), list(f[6]), list(f[7]), list(f[8]), f[9], "1".equals(f[10]), Integer.parseInt(f[11]), f[12]));
        }
        for (String[] f : PricesPart.rows(standIn.dataDir().resolve("store/offers.txt"))) {
            List<Integer> ids = new ArrayList<>();
            for (String id : f[4].split(",")) ids.add(Integer.parseInt(id));
            offers.add(new Offer(f[0], Integer.parseInt(f[1]), f[2], "1".equals(f[3]), ids, Integer.parseInt(f[5])));
        }
        routes.on(HOST, "/api/v1/store", this::search);
        routes.on(HOST, PRODUCTS, this::product);
        routes.on(HOST, "/api/v1/store/promotions", this::promotions);
        routes.on(HOST, "/api/v1/catalog/category-facts", this::categoryFacts);
    }

    private static List<String> list(String field) {
        List<String> out = new ArrayList<>();
        for (String value : field.split(",")) if (!value.isBlank()) out.add(value.strip());
        return out;
    }

    private PricesPart prices() {
        return standIn.part(PricesPart.class);
    }

    private List<PricesPart.Check> checks(int appId, String country) {
        return prices().checks(appId, country);
    }

    private static String country(Request request) {
        return request.param("country", "US").toUpperCase(Locale.ROOT);
    }

    /** One catalog entry with its flat price fields for a country, as the search lists it. */
    private String item(Product product, String country) {
        StringBuilder out = new StringBuilder(facts(product));
        List<PricesPart.Check> rows = checks(product.appId(), country);
        PricesPart.Check last = PricesPart.last(rows);
        if (last != null) {
            out.append(",\"price_status\":").append(Json.str(last.status()))
                    .append(",\"currency\":").append(Json.str(prices().currency(country)))
                    .append(",\"base_price\":").append(last.base()).append(",\"final_price\":").append(last.price())
                    .append(",\"discount_percent\":").append(last.discount())
                    .append(",\"historical_low\":").append(PricesPart.low(rows, 0))
                    .append(",\"historical_high\":").append(PricesPart.high(rows))
                    .append(",\"last_checked_at\":").append(Json.iso(last.at()))
                    .append(",\"last_changed_at\":").append(Json.iso(PricesPart.last(PricesPart.changes(rows)).at()));
        }
        for (String role : List.of("CAPSULE", "HEADER")) {
            List<MediaPart.Asset> media = standIn.part(MediaPart.class).media(product.appId(), role);
            if (!media.isEmpty()) {
                out.append(",\"preview_asset_id\":").append(Json.str(media.get(0).id())).append(",\"preview_media_role\":").append(Json.str(role));
                break;
            }
        }
        return out.append('}').toString();
    }

    /** The product's own fields, as an unclosed JSON object; a DLC's metadata names its base game. */
    private String facts(Product product) {
        Product base = products.get(product.baseApp());
        Map<String, Object> metadata = JsonTree.object(JsonTree.parse(product.metadata()));
        if (base != null) {
            metadata.put("baseAppId", (long) base.appId());
            metadata.put("baseGameName", base.name());
        }
        return "{\"app_id\":" + product.appId() + ",\"name\":" + Json.str(product.name())
                + ",\"product_type\":" + Json.str(product.type())
                + ",\"short_description\":" + Json.str(product.description())
                + ",\"developers\":" + Json.strings(product.developers())
                + ",\"publishers\":" + Json.strings(product.publishers())
                + ",\"genres\":" + Json.strings(product.genres())
                + ",\"categories\":" + Json.strings(product.categories())
                + ",\"platforms\":" + Json.strings(product.platforms())
                + ",\"release_date\":" + Json.str(product.releaseDay())
                + ",\"release_day\":" + Json.str(product.releaseDay())
                + ",\"coming_soon\":" + product.comingSoon() + ",\"metadata\":" + JsonTree.write(metadata);
    }

    /** The price in force for a product, or null when it was never checked in the country. */
    private PricesPart.Check price(Product product, String country) {
        return PricesPart.last(checks(product.appId(), country));
    }

    private Response search(Request request) {
        String country = country(request);
        Map<?, ?> selection = request.body().length == 0 ? Map.of() : (Map<?, ?>) JsonTree.parse(request.text());
        List<Integer> appIds = Json.ints(selection.get("appIds"));
        List<Integer> excluded = Json.ints(selection.get("excludeAppIds"));
        List<Integer> dlcBases = Json.ints(selection.get("dlcBaseAppIds"));
        List<Integer> personal = Json.ints(selection.get("personalAppIds"));
        List<Integer> freeDlcBases = new ArrayList<>();
        if ("1".equals(request.param("freeDlc", ""))) {
            for (String id : request.param("baseAppIds", "").split(",")) if (!id.isBlank()) freeDlcBases.add(Integer.parseInt(id));
        }
        String q = request.param("q", "").strip().toLowerCase(Locale.ROOT);
        Integer minDiscount = number(request, "minDiscount");
        Integer minPrice = number(request, "minPrice");
        Integer maxPrice = number(request, "maxPrice");
        String priceMode = request.param("priceMode", "all");
        String release = request.param("release", "all");
        List<Product> found = new ArrayList<>();
        for (Product product : products.values()) {
            PricesPart.Check price = price(product, country);
            boolean keep = (q.isEmpty() || product.name().toLowerCase(Locale.ROOT).contains(q)
                            || q.equals(String.valueOf(product.appId())))
                    && ("all".equals(request.param("type", "all")) || product.type().equals(request.param("type", "all")))
                    && ("all".equals(priceMode) || ("unpriced".equals(priceMode) ? price == null : price != null
                            && ("free".equals(priceMode) ? price.price() == 0 : price.price() > 0)))
                    && ("all".equals(release) || ("coming".equals(release) == product.comingSoon()))
                    && ("unknown".equals(request.param("releaseMonth", "")) ? product.releaseDay().isBlank()
                            : product.releaseDay().startsWith(request.param("releaseMonth", "")))
                    && (minDiscount == null || price != null && price.discount() >= minDiscount)
                    && (minPrice == null || price != null && price.price() >= minPrice)
                    && (maxPrice == null || price != null && price.price() <= maxPrice)
                    && (!"1".equals(request.param("nearLow", "0")) || price != null
                            && price.price() <= Math.round(PricesPart.low(checks(product.appId(), country), 0) * 1.05))
                    && (appIds == null || appIds.contains(product.appId()))
                    && (excluded == null || !excluded.contains(product.appId()))
                    && (dlcBases == null || "dlc".equals(product.type()) && dlcBases.contains(product.baseApp()))
                    && (freeDlcBases.isEmpty() || "dlc".equals(product.type()) && freeDlcBases.contains(product.baseApp())
                            && price != null && price.price() == 0)
                    && facets(selection, product);
            for (String field : List.of("genre", "category", "developer", "publisher", "platform")) {
                String wanted = request.param(field, "");
                keep &= wanted.isBlank() || product.values(field).stream().anyMatch(wanted::equalsIgnoreCase);
            }
            if (keep) found.add(product);
        }
        found.sort(order(request.param("sort", "relevance"), country, personal == null ? List.of() : personal));
        int limit = Math.max(1, Math.min(100, number(request, "limit") == null ? 40 : number(request, "limit")));
        int offset = Math.max(0, number(request, "offset") == null ? 0 : number(request, "offset"));
        StringJoiner items = new StringJoiner(",");
        List<Product> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        for (Product product : page) items.add(item(product, country));
        boolean more = offset + page.size() < found.size();
        StringBuilder out = new StringBuilder("{\"ok\":true,\"partial\":false,\"items\":[").append(items)
                .append("],\"offset\":").append(offset).append(",\"limit\":").append(limit)
                .append(",\"nextOffset\":").append(offset + page.size()).append(",\"total\":").append(found.size())
                .append(",\"hasMore\":").append(more).append(",\"country\":").append(Json.str(country))
                .append(",\"freeDlcCatalogVersion\":1,\"freeDlcPending\":0");
        String field = request.param("facet", "");
        if (!field.isBlank()) out.append(",\"facet\":").append(facetCounts(found, field, request.param("facetQuery", "")));
        return Response.json(out.append('}').toString());
    }

    private static Integer number(Request request, String name) {
        String value = request.param(name, "");
        return value.matches("-?\\d{1,9}") ? Integer.parseInt(value) : null;
    }

    /** The posted facets: in "all" mode every one must match, in "any" mode one; exclude inverts one. */
    private static boolean facets(Map<?, ?> selection, Product product) {
        if (!(selection.get("facets") instanceof List<?> facets) || facets.isEmpty()) return true;
        boolean any = "any".equals(selection.get("facetMode"));
        for (Object raw : facets) {
            Map<?, ?> facet = (Map<?, ?>) raw;
            List<?> values = (List<?>) facet.get("values");
            boolean hit = product.values(String.valueOf(facet.get("field"))).stream()
                    .anyMatch(value -> values.stream().anyMatch(wanted -> value.equalsIgnoreCase(String.valueOf(wanted))));
            if (Boolean.TRUE.equals(facet.get("exclude"))) hit = !hit;
            if (any && hit) return true;
            if (!any && !hit) return false;
        }
        return !any;
    }

    private static String facetCounts(List<Product> found, String field, String query) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        int unknown = 0;
        for (Product product : found) {
            if (product.values(field).isEmpty()) unknown++;
            for (String value : product.values(field)) {
                if (value.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) counts.merge(value, 1, Integer::sum);
            }
        }
        StringJoiner values = new StringJoiner(",");
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(entry -> values.add("{\"value\":" + Json.str(entry.getKey()) + ",\"count\":" + entry.getValue() + "}"));
        return "{\"field\":" + Json.str(field) + ",\"values\":[" + values + "],\"unknown\":" + unknown + ",\"hasMore\":false}";
    }

    /** Sort orders; unknown prices and lows go last, ties keep catalog order. */
    private Comparator<Product> order(String sort, String country, List<Integer> personal) {
        Comparator<Product> byPrice = Comparator.comparingLong(product -> {
            PricesPart.Check price = price(product, country);
            return price == null ? Long.MAX_VALUE : price.price();
        });
        return switch (sort) {
            case "name" -> Comparator.comparing(product -> product.name().toLowerCase(Locale.ROOT));
            case "price_asc" -> byPrice;
            case "price_desc" -> Comparator.comparingLong(product -> {
                PricesPart.Check price = price(product, country);
                return price == null ? Long.MAX_VALUE : -price.price();
            });
            case "discount" -> Comparator.comparingInt(product -> {
                PricesPart.Check price = price(product, country);
                return price == null ? 1 : -price.discount();
            });
            case "historical_low" -> Comparator.comparingLong(product -> {
                Integer low = PricesPart.low(checks(product.appId(), country), 0);
                return low == null ? Long.MAX_VALUE : low;
            });
            case "release_date" -> Comparator.comparing(Product::releaseDay, Comparator.reverseOrder());
            case "calendar" -> Comparator.comparing(Product::releaseDay).thenComparing(Product::name);
            case "price_changed" -> Comparator.comparingLong(product -> {
                PricesPart.Check changed = PricesPart.last(PricesPart.changes(checks(product.appId(), country)));
                return changed == null ? Long.MAX_VALUE : -changed.at();
            });
            case "newest_discovered" -> Comparator.comparingInt(product -> -product.appId());
            default -> Comparator.comparingInt(product -> personal.contains(product.appId()) ? 0 : 1);
        };
    }

    private Response product(Request request) {
        String[] parts = request.path().substring(PRODUCTS.length()).split("/");
        Product product = parts[0].matches("\\d{1,9}") ? products.get(Integer.parseInt(parts[0])) : null;
        if (product == null) return Response.status(404, "unknown product");
        String country = country(request);
        if (parts.length == 2 && parts[1].equals("media")) {
            return Response.json("{\"ok\":true,\"media\":" + media(product.appId(), request.param("role", "")) + "}");
        }
        if (parts.length == 2 && parts[1].equals("offers")) return offers(product, country);
        if (parts.length != 1) return Response.status(404, "unknown product path");
        StringBuilder out = new StringBuilder("{\"ok\":true,\"product\":").append(facts(product));
        List<PricesPart.Check> rows = checks(product.appId(), country);
        PricesPart.Check last = PricesPart.last(rows);
        if (last != null) {
            out.append(",\"price\":{\"current\":{\"currency\":").append(Json.str(prices().currency(country)))
                    .append(",\"status\":").append(Json.str(last.status()))
                    .append(",\"base_price\":").append(last.base()).append(",\"final_price\":").append(last.price())
                    .append(",\"discount_percent\":").append(last.discount())
                    .append(",\"last_checked_at\":").append(Json.iso(last.at()))
                    .append(",\"last_changed_at\":").append(Json.iso(PricesPart.last(PricesPart.changes(rows)).at()))
                    .append("},\"historical_low\":").append(PricesPart.low(rows, 0))
                    .append(",\"historical_high\":").append(PricesPart.high(rows))
                    .append(",\"freshness\":").append(Json.str(PricesPart.freshness(rows))).append('}');
        }
        return Response.json(out.append("},\"media\":").append(media(product.appId(), "")).append('}').toString());
    }

    private String media(int appId, String role) {
        StringJoiner items = new StringJoiner(",", "[", "]");
        for (MediaPart.Asset asset : standIn.part(MediaPart.class).media(appId, role)) items.add(asset.json());
        return items.toString();
    }

    Product product(int appId) {
        return products.get(appId);
    }

    /** The package offer with the id, or null. */
    Offer pack(int packageId) {
        for (Offer offer : offers) if ("package".equals(offer.type()) && offer.id() == packageId) return offer;
        return null;
    }

    /** The package offers that hold the app. */
    List<Offer> packs(int appId) {
        List<Offer> out = new ArrayList<>();
        for (Offer offer : offers) if ("package".equals(offer.type()) && offer.appIds().contains(appId)) out.add(offer);
        return out;
    }

    /** A package's price in the country: the sum of its apps' current prices; null if one is unpriced. */
    Integer packagePrice(Offer offer, String country) {
        int sum = 0;
        for (int appId : offer.appIds()) {
            PricesPart.Check last = PricesPart.last(checks(appId, country));
            if (last == null) return null;
            sum += last.price();
        }
        return sum;
    }

    /**
     * The store site's app record of a catalog product (the fields of app details' "data", unclosed):
     * type, whether it is free, release, base game and the packages that sell it; null when unknown.
     */
    String appRecord(int appId, String country) {
        Product product = products.get(appId);
        if (product == null) return null;
        PricesPart.Check price = price(product, country);
        Product base = products.get(product.baseApp());
        StringJoiner subs = new StringJoiner(",");
        for (Offer offer : packs(appId)) {
            Integer cost = packagePrice(offer, country);
            subs.add("{\"packageid\":" + offer.id() + ",\"option_text\":" + Json.str(offer.name())
                    + ",\"is_free_license\":" + Integer.valueOf(0).equals(cost)
                    + (cost == null ? "" : ",\"price_in_cents_with_discount\":" + cost) + "}");
        }
        // This record carries only type, name, app id, is_free, release date, base game and
        // package groups. The store's real app details data also includes descriptions, images,
        // price_overview, platforms and more.
        return "\"type\":" + Json.str(product.type()) + ",\"name\":" + Json.str(product.name())
                + ",\"steam_appid\":" + appId + ",\"is_free\":" + (price != null && price.base() == 0)
                + ",\"release_date\":{\"coming_soon\":" + product.comingSoon() + ",\"date\":" + Json.str(product.releaseDay()) + "}"
                + (base == null ? "" : ",\"fullgame\":{\"appid\":" + base.appId() + ",\"name\":" + Json.str(base.name()) + "}")
                + ",\"package_groups\":[{\"name\":\"default\",\"subs\":[" + subs + "]}]";
    }

    /** The store site's package record (the fields of package details' "data", unclosed), or null. */
    String packageRecord(int packageId, String country) {
        Offer offer = pack(packageId);
        if (offer == null) return null;
        StringJoiner apps = new StringJoiner(",");
        int base = 0;
        for (int appId : offer.appIds()) {
            Product product = products.get(appId);
            apps.add("{\"id\":" + appId + ",\"name\":" + Json.str(product == null ? "" : product.name()) + "}");
            PricesPart.Check last = PricesPart.last(checks(appId, country));
            base += last == null ? 0 : last.base();
        }
        Integer cost = packagePrice(offer, country);
        // The price object here has only currency, initial and final. The store's real package
        // details price also reports a discount percent, and its data carries further fields such
        // as platforms and release date.
        return "\"name\":" + Json.str(offer.name()) + ",\"apps\":[" + apps + "]" + (cost == null ? ""
                : ",\"price\":{\"currency\":" + Json.str(prices().currency(country)) + ",\"initial\":" + base
                + ",\"final\":" + cost + "}");
    }

    /** The packages whose apps are all among the given ones. */
    List<Integer> packagesOf(List<Integer> appIds) {
        List<Integer> out = new ArrayList<>();
        for (Offer offer : offers) if ("package".equals(offer.type()) && appIds.containsAll(offer.appIds())) out.add(offer.id());
        return out;
    }

    /**
     * The packages and bundles that hold the product. A bundle costs the sum of its apps' current
     * prices less its bundle discount; an offer with an app never priced in the country has no price.
     */
    private Response offers(Product product, String country) {
        StringJoiner items = new StringJoiner(",");
        String currency = prices().currency(country);
        for (Offer offer : offers) {
            if (!offer.appIds().contains(product.appId())) continue;
            int base = 0;
            int sum = 0;
            long checked = Long.MAX_VALUE;
            boolean priced = currency != null;
            boolean fresh = true;
            StringJoiner contents = new StringJoiner(",");
            StringJoiner packages = new StringJoiner(",");
            for (int appId : offer.appIds()) {
                Product item = products.get(appId);
                contents.add("{\"app_id\":" + appId + ",\"name\":" + Json.str(item == null ? "" : item.name())
                        + ",\"type\":" + Json.str(item == null ? "" : item.type()) + "}");
                for (Offer other : offers) {
                    if ("package".equals(other.type()) && other.appIds().equals(List.of(appId))) packages.add(String.valueOf(other.id()));
                }
                List<PricesPart.Check> rows = checks(appId, country);
                PricesPart.Check last = PricesPart.last(rows);
                if (last == null) {
                    priced = false;
                    continue;
                }
                base += last.base();
                sum += last.price();
                checked = Math.min(checked, last.at());
                fresh &= "fresh".equals(PricesPart.freshness(rows));
            }
            int price = Math.round(sum * (100 - offer.bundleDiscount()) / 100f);
            StringBuilder out = new StringBuilder("{\"offer_type\":").append(Json.str(offer.type()))
                    .append(",\"offer_id\":").append(offer.id()).append(",\"name\":").append(Json.str(offer.name()))
                    .append(",\"must_purchase_as_set\":").append(offer.set())
                    .append(",\"bundle_discount_percent\":").append(offer.bundleDiscount())
                    .append(",\"included_app_ids\":").append(offer.appIds())
                    .append(",\"included_package_ids\":[").append("bundle".equals(offer.type()) ? packages : "").append(']')
                    .append(",\"contents\":[").append(contents).append(']')
                    .append(",\"country\":").append(Json.str(country))
                    .append(",\"composition_status\":\"verified\",\"composition_country\":").append(Json.str(country));
            if (!priced) {
                items.add(out.append(",\"price_status\":\"unknown\",\"freshness\":\"pending\"}").toString());
                continue;
            }
            String freshness = fresh ? "fresh" : "stale";
            out.append(",\"currency\":").append(Json.str(currency)).append(",\"base_price\":").append(base)
                    .append(",\"final_price\":").append(price).append(",\"price_status\":")
                    .append(Json.str(price == 0 ? "free" : "priced")).append(",\"discount_percent\":")
                    .append(base == 0 ? 0 : Math.round(100f * (base - price) / base))
                    .append(",\"freshness\":").append(Json.str(freshness))
                    .append(",\"composition_freshness\":").append(Json.str(freshness))
                    .append(",\"composition_checked_at\":").append(Json.iso(checked))
                    .append(",\"last_checked_at\":").append(Json.iso(checked));
            if (offer.appIds().size() == 1) {
                List<PricesPart.Check> rows = checks(offer.appIds().get(0), country);
                out.append(",\"historical_low\":").append(PricesPart.low(rows, 0))
                        .append(",\"historical_high\":").append(PricesPart.high(rows));
            }
            items.add(out.append('}').toString());
        }
        return Response.json("{\"offers\":[" + items + "]}");
    }

    /** Games free to keep now: a regular price, and a final price of 0 in the country. */
    private Response promotions(Request request) {
        String country = country(request);
        StringJoiner items = new StringJoiner(",");
        long checked = 0;
        for (Product product : products.values()) {
            PricesPart.Check price = price(product, country);
            if (price == null || price.base() == 0 || price.price() != 0) continue;
            checked = Math.max(checked, price.at());
            int packageId = 0;
            for (Offer offer : offers) if ("package".equals(offer.type()) && offer.appIds().equals(List.of(product.appId()))) packageId = offer.id();
            items.add("{\"kind\":\"keep\",\"appId\":" + product.appId() + ",\"packageId\":" + packageId
                    + ",\"name\":" + Json.str(product.name()) + ",\"type\":" + Json.str(product.type())
                    + ",\"deadline\":" + Json.str(deadline(product, price)) + "}");
        }
        return Response.json("{\"items\":[" + items + "],\"status\":\"ok\",\"stale\":false,\"partial\":false"
                + (checked > 0 ? ",\"checkedAt\":" + Json.iso(checked) : "") + "}");
    }

    /** The day a promotion ends: its metadata's freeDays after the check that found it free, "" without. */
    private static String deadline(Product product, PricesPart.Check price) {
        Object days = JsonTree.object(JsonTree.parse(product.metadata())).get("freeDays");
        if (!(days instanceof Number count)) return "";
        return LocalDate.ofInstant(Instant.ofEpochMilli(price.at()).plus(Duration.ofDays(count.longValue())), ZoneOffset.UTC).toString();
    }

    private Response categoryFacts(Request request) {
        List<Integer> ids = Json.ints(((Map<?, ?>) JsonTree.parse(request.text())).get("appIds"));
        StringJoiner items = new StringJoiner(",");
        for (int appId : ids == null ? List.<Integer>of() : ids) {
            Product product = products.get(appId);
            if (product != null) items.add(facts(product) + "}");
        }
        return Response.json("{\"items\":[" + items + "]}");
    }
}
