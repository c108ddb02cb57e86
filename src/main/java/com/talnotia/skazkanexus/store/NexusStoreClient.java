/*
 * Builds HTTPS requests for catalog search, product detail, media lists, promotions and category
 * facts, and turns the JSON replies into the value types Query, Product, Price, Media and
 * SearchResult. Every public call goes through request(). With no transport it opens its own
 * HttpsURLConnection, retries a failed GET once, and neither validates nor caches. With a
 * transport it validates each reply against the URL that was sent, caches product and search
 * replies per account, and serves that cached copy if a later identical request fails.
 * responseOffline is cleared at the start of each request, so it describes only the most recent
 * call on this instance.
 */
package com.talnotia.skazkanexus.store;

import android.content.Context;

import com.talnotia.skazkanexus.net.NetworkFailure;
import com.talnotia.skazkanexus.net.ProductDataClient;
import com.talnotia.skazkanexus.prices.PriceHistoryClient;
import com.talnotia.skazkanexus.steam.AccountContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Typed, bounded client for the Nexus Store API. */
public final class NexusStoreClient implements AutoCloseable {
    /**
     * Prefix of every request URL and of absoluteDelivery results; validateResponse checks only
     * the path and query that follow it.
     */
    private static final String BASE = "https://product-api.example";
    /**
     * An 8 MiB cap passed to the transport and enforced by readBounded. In direct mode a larger
     * body fails with store_response_too_large.
     */
    private static final int MAX_RESPONSE = 8 * 1024 * 1024;
    /**
     * Null in the no-arg and transport-only constructors, so those instances never write cached
     * replies and never fall back to them.
     */
    private final StoreResponseCache cache;
    private final String cacheOwner;
    private final ProductDataClient transport;
    /**
     * Volatile so a thread calling responseOffline() sees the value written by the thread that ran
     * the request.
     */
    private volatile boolean responseOffline;

    /** True when the last response was served from the offline cache. */
    public boolean responseOffline() { return responseOffline; }

    /**
     * Direct mode with no cache. The empty cacheOwner is never used, because the transport-null
     * path returns before the cache key is built.
     */
    public NexusStoreClient() { transport = null; cache = null; cacheOwner = ""; }
    /**
     * Creates a ProductDataClient from the same context, which enables both the cache and the
     * offline fallback.
     */
    public NexusStoreClient(Context context) {
        this(context, new ProductDataClient(context));
    }
    public NexusStoreClient(Context context, ProductDataClient transport) {
        this.transport = transport;
        // Uses the application context, so the cache keeps no reference to a shorter-lived context
        // such as an Activity.
        cache = new StoreResponseCache(context.getApplicationContext());
        // Prefixes every cache key, so a cached reply is only served again under the same
        // AccountContext.id value.
        cacheOwner = AccountContext.id(context);
    }
    /**
     * Goes through the transport and validates replies, but has no cache, so a failure is always
     * thrown to the caller.
     */
    public NexusStoreClient(ProductDataClient transport) {
        this.transport = transport; cache = null; cacheOwner = "";
    }
    /**
     * Forwards only to the transport. In direct mode nothing is cancelled and an in-flight
     * connection runs until its timeouts.
     */
    public void cancel() { if (transport != null) transport.cancel(); }
    /**
     * Lets try-with-resources cancel transport work when the block exits.
     */
    @Override public void close() { cancel(); }

    /**
     * A mutable bag of search parameters that search() reads directly. Every string filter except
     * language is sent even when it is empty.
     */
    public static final class Query {
        public String country = "US";
        /** Store language; blank omits the language parameter. */
        public String language = "";
        /** Base app IDs sent with the freeDlc filter. */
        public List<Integer> freeDlcBaseAppIds = List.of();
        /**
         * Free-text query, always sent; an empty string yields "&q=".
         */
        public String q = "";
        /**
         * These defaults are sent verbatim, for example "type=all" and "sort=relevance".
         */
        public String type = "all", priceMode = "all", genre = "", category = "",
                platform = "", developer = "", publisher = "", release = "all", releaseMonth = "",
                sort = "relevance", facetMode = "all", facetQuery = "", facetField = "";
        /**
         * Goes into the POST body together with facetMode, and only when it holds at least one
         * entry.
         */
        public JSONArray facets = new JSONArray();
        /**
         * A null list is left out of the body. An empty but non-null list is still sent as [],
         * which is enough to turn the request into a POST.
         */
        public java.util.List<Integer> appIds, excludeAppIds, dlcBaseAppIds, personalAppIds;
        /**
         * Null means no bound. Negative prices are sent as 0, and minDiscount is clamped to
         * 0..100.
         */
        public Integer minPrice, maxPrice, minDiscount;
        public boolean onSale, nearLow;
        /**
         * search sends limit clamped to 1..100 and offset clamped to at least 0. The server must
         * echo those clamped values back.
         */
        public int limit = 40, offset;
        /**
         * Copies the lists with List.copyOf, so the copy shares no list with the original.
         * freeDlcBaseAppIds is copied without a null check, so it must not be null.
         */
        public Query copy() {
            Query q = new Query();
            q.country = country; q.language = language; q.freeDlcBaseAppIds = List.copyOf(freeDlcBaseAppIds);
            q.appIds = appIds == null ? null : List.copyOf(appIds);
            q.excludeAppIds = excludeAppIds == null ? null : List.copyOf(excludeAppIds);
            q.dlcBaseAppIds = dlcBaseAppIds == null ? null : List.copyOf(dlcBaseAppIds);
            q.personalAppIds = personalAppIds == null ? null : List.copyOf(personalAppIds);
            // Deep-copies the facets by serializing and reparsing them. If that fails, the copy
            // keeps the empty array it was built with.
            try { q.facets = new JSONArray(facets.toString()); } catch (Exception ignored) {}
            q.facetMode = facetMode; q.facetField = facetField; q.facetQuery = facetQuery;
            q.q = this.q; q.type = type; q.priceMode = priceMode; q.minPrice = minPrice;
            q.maxPrice = maxPrice; q.minDiscount = minDiscount; q.onSale = onSale; q.nearLow = nearLow;
            q.genre = genre; q.category = category; q.platform = platform; q.developer = developer;
            q.publisher = publisher; q.release = release; q.releaseMonth = releaseMonth; q.sort = sort;
            q.limit = limit; q.offset = offset; return q;
        }
    }
    /**
     * Media stores each string trimmed through text(), so a literal "null" becomes empty. metadata
     * is never null.
     */
    public static final class Media { public final String assetId, role, deliveryRef, tier; public final JSONObject metadata;
        Media(String id, String r, String d, String t, JSONObject m){assetId=text(id);role=text(r);deliveryRef=text(d);tier=text(t);metadata=m==null?new JSONObject():m;}
    }
    /**
     * Amounts are whole ints. historicalLow and historicalHigh stay null when unknown, and the
     * timestamps are epoch milliseconds, or 0 when unparsable.
     */
    public static final class Price { public final String currency,status,freshness;
        public final int base,current,discount; public final Integer historicalLow,historicalHigh;
        public final long lastCheckedAt,lastChangedAt;
        Price(String c,String s,int b,int cu,int d,Integer low,Integer high,long checked,long changed,String f){
            // Negative amounts become 0 and the discount is clamped to 0..100, so 130 becomes 100
            // and -5 becomes 0.
            currency=text(c);status=text(s);base=Math.max(0,b);current=Math.max(0,cu);discount=Math.max(0,Math.min(100,d));
            historicalLow=low;historicalHigh=high;lastCheckedAt=Math.max(0,checked);lastChangedAt=Math.max(0,changed);freshness=text(f);
        }
    }
    /**
     * The list fields are immutable copies that are never null. releaseDay stays mutable because
     * only parseSearchProduct fills it, after construction.
     */
    public static final class Product { public final int appId; public final String name,type,description;
        public final java.util.List<String> developers,publishers,genres,categories,platforms;
        public final boolean comingSoon; public final String releaseDate; public String releaseDay="";
        public final Price price; public final java.util.List<Media> media; public final JSONObject metadata;
        Product(int id,String n,String t,String d,java.util.List<String> dev,java.util.List<String> pub,
                java.util.List<String> g,java.util.List<String> c,java.util.List<String> p,String release,
                boolean soon,JSONObject meta,Price price,java.util.List<Media> media){
            appId=id;name=text(n);type=text(t);description=text(d);developers=copy(dev);publishers=copy(pub);
            genres=copy(g);categories=copy(c);platforms=copy(p);releaseDate=text(release);comingSoon=soon;
            metadata=meta==null?new JSONObject():meta;this.price=price;this.media=media==null?java.util.List.of():java.util.List.copyOf(media);
        }
        /**
         * Matches the role ignoring case, returns the first match in list order, and returns null
         * when nothing matches.
         */
        public Media firstMedia(String role){for(Media m:media)if(m.role.equalsIgnoreCase(role))return m;return null;}
    }
    /**
     * total stays -1 unless search() sets it from the reply. hasMore and nextOffset are filled in
     * by search().
     */
    public static final class SearchResult { public final java.util.List<Product> items; public final int offset,limit;
        public int total=-1,nextOffset; public boolean hasMore; public JSONObject facet;
        public int freeDlcCatalogVersion, freeDlcPending;
        /**
         * The limit is floored at 1 even if the server or the query gave 0.
         */
        SearchResult(java.util.List<Product> i,int o,int l){items=i==null?java.util.List.of():java.util.List.copyOf(i);
            offset=Math.max(0,o);limit=Math.max(1,l);}
    }

    public SearchResult search(Query q) throws IOException {
        // A null query runs a search with all the Query defaults.
        if (q == null) q = new Query();
        // country() throws IllegalArgumentException for anything that is not two letters, before
        // any network work starts.
        StringBuilder u = new StringBuilder(BASE).append("/api/v1/store?country=").append(enc(country(q.country)))
            .append("&summary=1&facet=").append(enc(q.facetField)).append("&facetQuery=").append(enc(q.facetQuery))
            .append("&q=").append(enc(q.q)).append("&type=").append(enc(q.type)).append("&priceMode=")
            .append(enc(q.priceMode)).append("&genre=").append(enc(q.genre)).append("&category=")
            .append(enc(q.category)).append("&platform=").append(enc(q.platform)).append("&developer=")
            .append(enc(q.developer)).append("&publisher=").append(enc(q.publisher)).append("&release=")
            .append(enc(q.release)).append("&releaseMonth=").append(enc(q.releaseMonth))
            .append("&sort=").append(enc(q.sort)).append("&limit=").append(Math.max(1,Math.min(100,q.limit)))
            .append("&offset=").append(Math.max(0,q.offset)).append("&onSale=").append(q.onSale?'1':'0')
            .append("&nearLow=").append(q.nearLow?'1':'0');
        // Reduces any language to one of two values: "ru-RU" becomes ru, while "de" or "EN" become
        // en.
        if (!q.language.isBlank()) u.append("&language=")
            .append(q.language.toLowerCase(Locale.ROOT).startsWith("ru") ? "ru" : "en");
        if (!q.freeDlcBaseAppIds.isEmpty()) {
            // More than 100 IDs, or any ID of 0 or below, is rejected before a request is made. A
            // null element fails when it is unboxed.
            if (q.freeDlcBaseAppIds.size() > 100) throw new IllegalArgumentException("baseAppIds");
            u.append("&freeDlc=1&baseAppIds=");
            for (int i = 0; i < q.freeDlcBaseAppIds.size(); ++i) {
                int id = q.freeDlcBaseAppIds.get(i); if (id <= 0) throw new IllegalArgumentException("baseAppId");
                // Joins the IDs with commas, so [10, 20] is sent as baseAppIds=10,20.
                if (i != 0) u.append(','); u.append(id);
            }
        }
        if (q.minPrice != null) u.append("&minPrice=").append(Math.max(0,q.minPrice));
        if (q.maxPrice != null) u.append("&maxPrice=").append(Math.max(0,q.maxPrice));
        // onSale raises the minimum discount to at least 1. A null minDiscount becomes 1, 0
        // becomes 1, and 25 stays 25.
        Integer discount = q.minDiscount; if (q.onSale) discount = discount == null ? 1 : Math.max(1,discount);
        // Clamped after the onSale adjustment, so 150 is sent as 100.
        if (discount != null) u.append("&minDiscount=").append(Math.max(0,Math.min(100,discount)));
        // When the selection ends up non-empty, it becomes the POST body; otherwise the request is
        // a GET. In direct mode a POST is never retried.
        JSONObject selection = new JSONObject();
        try {
            if (q.facets.length() > 0) selection.put("facets", q.facets).put("facetMode", q.facetMode);
            if (q.appIds != null) selection.put("appIds", new JSONArray(q.appIds));
            if (q.excludeAppIds != null) selection.put("excludeAppIds", new JSONArray(q.excludeAppIds));
            if (q.dlcBaseAppIds != null) selection.put("dlcBaseAppIds", new JSONArray(q.dlcBaseAppIds));
            if (q.personalAppIds != null) selection.put("personalAppIds", new JSONArray(q.personalAppIds));
        } catch (org.json.JSONException e) { throw new IOException("store_selection_invalid", e); }
        // In transport mode the reply has already been validated and may be the cached copy; check
        // responseOffline() to tell.
        JSONObject o = json(request(u.toString(), selection.length() == 0 ? null : selection.toString()));
        JSONArray arr = o.optJSONArray("items"); java.util.ArrayList<Product> items = new java.util.ArrayList<>();
        // Array entries that are not objects are skipped silently.
        if (arr != null) for (int i = 0; i < arr.length(); ++i) {
            JSONObject it = arr.optJSONObject(i); if (it != null) items.add(parseSearchProduct(it));
        }
        // Prefers the server's offset and limit. The fallbacks are the unclamped query values,
        // which the SearchResult constructor floors.
        SearchResult r = new SearchResult(items,o.optInt("offset",q.offset),o.optInt("limit",q.limit));
        r.total = o.optInt("total",-1); r.facet = o.optJSONObject("facet");
        r.freeDlcCatalogVersion = o.optInt("freeDlcCatalogVersion", 0);
        r.freeDlcPending = o.optInt("freeDlcPending", 0);
        // When the server omits hasMore, a full page counts as "more": 40 items with a limit of 40
        // gives true. Validated replies always carry hasMore.
        r.hasMore = o.optBoolean("hasMore", items.size() >= r.limit);
        // When nextOffset is missing it is offset plus the item count: 40 + 25 gives 65.
        r.nextOffset = o.optInt("nextOffset", r.offset + items.size());
        return r;
    }

    /** Fetches category facts for the given app IDs. */
    public org.json.JSONArray categoryFacts(java.util.List<Integer> appIds) throws IOException {
        // Always a POST, and returns null when the reply has no items array. Its path is not
        // checked by validateResponse, but a reply with items is still cached.
        try {
            return json(request(BASE + "/api/v1/catalog/category-facts",
                new JSONObject().put("appIds", new JSONArray(appIds)).toString())).optJSONArray("items");
        } catch (org.json.JSONException e) { throw new IOException("catalog_selection_invalid", e); }
    }

    /**
     * Returns the raw reply. Promotions are cached only if the reply happens to contain product or
     * items.
     */
    public JSONObject promotions(String country) throws IOException {
        return json(request(BASE + "/api/v1/store/promotions?country=" + enc(country(country))));
    }
    /**
     * Defaults the language to English.
     */
    public Product product(int appId, String country) throws IOException {
        return product(appId, country, "en");
    }
    public Product product(int appId, String country, String language) throws IOException {
        if (appId <= 0) throw new IllegalArgumentException("appId");
        // Null or blank language becomes en; anything starting with "ru", in any case, becomes ru.
        String storeLanguage = text(language).toLowerCase(Locale.ROOT).startsWith("ru") ? "ru" : "en";
        JSONObject o = json(request(BASE + "/api/v1/store/products/" + appId + "?country="
            + enc(country(country)) + "&language=" + enc(storeLanguage)));
        // A validated reply always has a product, so this check only matters in direct mode.
        JSONObject p = o.optJSONObject("product"); if (p == null) throw new IOException("store_product_missing");
        return parseProduct(p, parseMedia(o.optJSONArray("media")));
    }
    /**
     * A blank or null role leaves the filter out. The returned list is immutable, and entries
     * whose deliveryRef is outside the asset path are dropped.
     */
    public java.util.List<Media> media(int appId, String role) throws IOException {
        if (appId <= 0) throw new IllegalArgumentException("appId");
        String q = role == null || role.isBlank() ? "" : "?role=" + enc(role.toUpperCase());
        return java.util.List.copyOf(parseMedia(json(request(BASE + "/api/v1/store/products/" + appId + "/media" + q)).optJSONArray("media")));
    }
    /**
     * Accepts only paths under the asset prefix and returns "" for anything else. For example,
     * "/api/v1/media/assets/x" becomes BASE plus that path, while a full URL becomes "".
     */
    public static String absoluteDelivery(String relative) {
        String p = text(relative); if (!p.startsWith("/api/v1/media/assets/")) return ""; return BASE + p;
    }

    /**
     * Passes statuses through, except that "priced" becomes "unknown" when nullableInt finds no
     * final_price or the currency is not three uppercase letters (for example "usd").
     */
    private static String priceStatus(JSONObject source, String field) {
        String status = jsonText(source, field);
        if ("priced".equals(status) && (PriceHistoryClient.nullableInt(source, "final_price", "final_price") == null
                || !jsonText(source, "currency").matches("[A-Z]{3}"))) return "unknown";
        return status;
    }
    /**
     * Reads the flat price fields of a search item. A blank price_status gives a null price, and
     * freshness is always empty here.
     */
    private static Product parseSearchProduct(JSONObject it) {
        String status = priceStatus(it, "price_status"); Price price = status.isBlank() ? null
            : new Price(jsonText(it, "currency"), status,
                it.optInt("base_price", 0), it.optInt("final_price", 0), it.optInt("discount_percent", 0),
                PriceHistoryClient.nullableInt(it, "historical_low", "historical_low"),
                PriceHistoryClient.nullableInt(it, "historical_high", "historical_high"),
                instant(jsonText(it, "last_checked_at")), instant(jsonText(it, "last_changed_at")), "");
        // A preview id counts only if it is exactly 64 lowercase hex characters. From it a Media
        // is built with a delivery path derived from the id, a default role of CAPSULE and tier
        // PERSISTENT.
        String preview = it.optString("preview_asset_id", "").trim();
        java.util.List<Media> previewMedia = preview.matches("[a-f0-9]{64}") ? java.util.List.of(new Media(
            preview, it.optString("preview_media_role", "CAPSULE"), "/api/v1/media/assets/" + preview,
            "PERSISTENT", new JSONObject())) : java.util.List.of();
        Product product = new Product(it.optInt("app_id", 0), it.optString("name", ""), it.optString("product_type", ""),
            it.optString("short_description", ""), strings(it.optJSONArray("developers")), strings(it.optJSONArray("publishers")),
            strings(it.optJSONArray("genres")), strings(it.optJSONArray("categories")), strings(it.optJSONArray("platforms")),
            it.optString("release_date", ""), it.optBoolean("coming_soon", false), it.optJSONObject("metadata"), price, previewMedia);
        // Search items are the only source of releaseDay; product() leaves it empty.
        product.releaseDay = jsonText(it, "release_day"); return product;
    }
    /**
     * The price comes from price.current, while the history bounds and freshness come from the
     * enclosing price object under either camelCase or snake_case names.
     */
    private static Product parseProduct(JSONObject p, java.util.List<Media> media) {
        // With no price object or no current entry the product's price is null.
        JSONObject precv = p.optJSONObject("price"); JSONObject cur = precv == null ? null : precv.optJSONObject("current"); Price pr = cur == null ? null : new Price(
            cur.optString("currency", ""), priceStatus(cur, "status"),
            cur.optInt("base_price", 0), cur.optInt("final_price", 0), cur.optInt("discount_percent", 0),
            PriceHistoryClient.nullableInt(precv, "historicalLow", "historical_low"), PriceHistoryClient.nullableInt(precv, "historicalHigh", "historical_high"),
            instant(cur.optString("last_checked_at", "")), instant(cur.optString("last_changed_at", "")),
            precv.optString("freshness", ""));
        return new Product(p.optInt("app_id", 0), p.optString("name", ""), p.optString("product_type", ""),
            p.optString("short_description", ""), strings(p.optJSONArray("developers")), strings(p.optJSONArray("publishers")),
            strings(p.optJSONArray("genres")), strings(p.optJSONArray("categories")), strings(p.optJSONArray("platforms")),
            p.optString("release_date", ""), p.optBoolean("coming_soon", false), p.optJSONObject("metadata"), pr, media);
    }
    /**
     * Skips non-object entries and any deliveryRef outside the asset path. It returns a mutable
     * list, which media() copies.
     */
    private static java.util.ArrayList<Media> parseMedia(JSONArray a){java.util.ArrayList<Media> out=new java.util.ArrayList<>();
        if(a!=null)for(int i=0;i<a.length();++i){JSONObject m=a.optJSONObject(i);if(m==null)continue;
            String ref=m.optString("deliveryRef","");if(!ref.startsWith("/api/v1/media/assets/"))continue;
            out.add(new Media(m.optString("assetId",""),m.optString("role",""),ref,m.optString("storageTier",""),m.optJSONObject("metadata")));}return out;}

    /**
     * Any parse failure becomes IOException("store_json_invalid") with the parser error as its
     * cause, so callers only handle IOException.
     */
    private static JSONObject json(String v) throws IOException { try { return new JSONObject(v); }
        catch (Exception e) { throw new IOException("store_json_invalid", e); } }
    private String request(String url) throws IOException { return request(url, null); }
    private String request(String url, String body) throws IOException {
        // Cleared before any work, so a thrown error also leaves it false.
        responseOffline = false;
        // Direct mode skips validateResponse and the cache entirely.
        if (transport == null) {
            try { return requestOnce(url, body); }
            catch (IOException first) {
                // Only a GET whose failure NetworkFailure.shouldRetry accepts is retried, once,
                // after 350 ms. Any other failure is thrown at once.
                if (body != null || !NetworkFailure.shouldRetry(first)) throw first;
                try { Thread.sleep(350L); }
                catch (InterruptedException interrupted) {
                    // Restores the interrupt flag before turning the interruption into an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("store_retry_interrupted", interrupted);
                }
                try { return requestOnce(url, null); }
                catch (IOException retry) { retry.addSuppressed(first); throw retry; }
            }
        }
        // Account, URL and body are joined with newlines, so the same URL under another account or
        // with another body uses a separate entry.
        String key = cacheOwner + "\n" + url + "\n" + (body == null ? "" : body);
        try {
            String response = body == null ? transport.get(url, MAX_RESPONSE)
                : transport.post(url, body, MAX_RESPONSE);
            // The reply is validated before it is cached, so a mismatched reply is never stored. A
            // validation failure is an IOException and reaches the fallback below.
            JSONObject parsed = json(response);
            validateResponse(url, parsed);
            // Only replies carrying a product object or an items array are cached.
            if (cache != null && (parsed.optJSONObject("product") != null
                || parsed.optJSONArray("items") != null)) cache.write(key, response);
            return response;
        } catch (IOException controlled) {
            // Falls back to a cached response when the network request fails.
            if (Thread.currentThread().isInterrupted()) throw controlled;
            String offline = cache == null ? null : cache.read(key);
            if (offline == null) throw controlled;
            // The cached copy is rechecked against this URL, and its failure is thrown instead of
            // the network error.
            validateResponse(url, json(offline));
            responseOffline = true;
            return offline;
        }
    }
    /**
     * Accepts only JSON numbers that are whole and within int range. 40.0 gives 40, while 40.5,
     * NaN, and the string "40" all give absent.
     */
    private static int integer(JSONObject object, String field, int absent) {
        Object value = object.opt(field); if (!(value instanceof Number n)) return absent;
        double d = n.doubleValue();
        return Double.isFinite(d) && d == Math.rint(d) && d >= Integer.MIN_VALUE
            && d <= Integer.MAX_VALUE ? (int) d : absent;
    }

    /** Checks that a response matches the requested product or search page, pagination and country. */
    private static void validateResponse(String requestUrl, JSONObject response) throws IOException {
        // Parses the query of the URL this client built. Pieces without "=" are ignored, and
        // values are URL-decoded.
        URI uri = URI.create(requestUrl); String path = uri.getPath();
        HashMap<String,String> query = new HashMap<>();
        if (uri.getRawQuery() != null) for (String part : uri.getRawQuery().split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) query.put(pair[0], java.net.URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        // Only the product detail path; the /media sub-path does not match and is not checked.
        if (path.matches("/api/v1/store/products/[0-9]+")) {
            int requestedAppId;
            // A run of digits too long for an int fails to parse and is reported as
            // store_product_identity.
            try { requestedAppId = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)); }
            catch (Exception error) { throw new IOException("store_product_identity"); }
            JSONObject product = response.optJSONObject("product");
            // Requires ok=true, a product whose app_id equals the requested one, and a media
            // array. If the product has a country field, it must equal the requested country.
            if (!response.optBoolean("ok", false) || product == null
                    || integer(product, "app_id", 0) != requestedAppId
                    || response.optJSONArray("media") == null
                    || product.has("country") && !product.optString("country")
                    .equals(query.getOrDefault("country", "US"))) {
                throw new IOException("store_product_identity_or_schema");
            }
            return;
        }
        // Paths other than product detail and store search, such as promotions and category-facts,
        // are accepted unchecked.
        if (!path.equals("/api/v1/store")) return;
        JSONArray items = response.optJSONArray("items");
        int offset = integer(response, "offset", -1), limit = integer(response, "limit", 0),
            nextOffset = integer(response, "nextOffset", -1), total = integer(response, "total", -1);
        // Checks the page structure. For example, offset 0 and limit 40 with 41 items fails, as
        // does hasMore=true with nextOffset equal to offset, or partial=true.
        if (!response.optBoolean("ok", false) || items == null || offset < 0 || limit < 1 || limit > 100
                || nextOffset < offset || total < 0 || !(response.opt("hasMore") instanceof Boolean)
                || response.optBoolean("partial", false) || items.length() > limit
                || response.optBoolean("hasMore", false)
                && (items.length() == 0 || nextOffset <= offset)) {
            throw new IOException("store_search_incomplete_or_schema");
        }
        int requestedOffset, requestedLimit;
        try {
            // The defaults match Query's, but search() always sends both values, so in practice
            // the clamped request values are compared.
            requestedOffset = Integer.parseInt(query.getOrDefault("offset", "0"));
            requestedLimit = Integer.parseInt(query.getOrDefault("limit", "40"));
        } catch (NumberFormatException error) { throw new IOException("store_request_pagination"); }
        // The server must echo the exact scope: a Query limit of 500 is sent as 100, so the reply
        // must also say 100.
        if (offset != requestedOffset || limit != requestedLimit
                || !response.optString("country", "").equals(query.getOrDefault("country", "US"))) {
            throw new IOException("store_response_scope_mismatch");
        }
        // Every item must be an object with a positive app_id, and no app_id may appear twice on a
        // page.
        java.util.HashSet<Integer> appIds = new java.util.HashSet<>();
        for (int index = 0; index < items.length(); ++index) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || integer(item, "app_id", 0) <= 0
                    || !appIds.add(integer(item, "app_id", 0))) {
                throw new IOException("store_search_item_identity");
            }
        }
    }
    /**
     * Makes a single attempt and leaves retrying to request().
     */
    private static String requestOnce(String url,String body) throws IOException { HttpsURLConnection c=(HttpsURLConnection)new URL(url).openConnection();
        // Timeouts are 7 s to connect and 15 s to read. Because redirects are not followed, a 3xx
        // status ends up as store_http_3xx.
        c.setConnectTimeout(7000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        // Asks for an uncompressed body, so the byte cap in readBounded counts body bytes as sent.
        c.setRequestProperty("Accept","application/json"); c.setRequestProperty("Accept-Encoding","identity");
        c.setRequestProperty("User-Agent","Skazka-Nexus/Store"); try{
            // A fixed-length body of the exact UTF-8 byte count is sent as a POST.
            if(body!=null){byte[] data=body.getBytes(StandardCharsets.UTF_8);c.setRequestMethod("POST");c.setDoOutput(true);
                c.setRequestProperty("Content-Type","application/json; charset=UTF-8");c.setFixedLengthStreamingMode(data.length);
                try(OutputStream out=c.getOutputStream()){out.write(data);}}
            // The body is read even on failure, so the size cap applies to error bodies too. Any
            // status other than 200, including other 2xx codes, throws store_http_ plus the code
            // and discards the body.
            int status=c.getResponseCode(); String v=readBounded(status>=200&&status<300?
                c.getInputStream():c.getErrorStream()); if(status!=200)throw new IOException("store_http_"+status);return v;
        } finally{c.disconnect();} }
    /**
     * A null stream yields "". The stream is always closed, reading stops with an exception once
     * the total passes 8 MiB, and the bytes are decoded as UTF-8.
     */
    private static String readBounded(InputStream in) throws IOException {if(in==null)return "";try(in;
        ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[8192];int n,t=0;
            while((n=in.read(b))>=0){t+=n;if(t>MAX_RESPONSE)throw new IOException("store_response_too_large");out.write(b,0,n);}return out.toString(StandardCharsets.UTF_8);}}
    /**
     * Trims each entry and drops blanks and literal "null", returning an immutable list.
     */
    private static java.util.List<String> strings(JSONArray a){if(a==null)return java.util.List.of();java.util.ArrayList<String> out=new java.util.ArrayList<>();
        for(int i=0;i<a.length();++i){String s=text(a.optString(i,""));if(!s.isBlank())out.add(s);}return java.util.List.copyOf(out);}
    /**
     * Turns null into an empty list; otherwise makes an immutable copy.
     */
    private static java.util.List<String> copy(java.util.List<String> v){return v==null?java.util.List.of():java.util.List.copyOf(v);}
    /**
     * Parses ISO-8601 instants such as "2020-01-01T00:00:00Z" into epoch milliseconds; anything
     * unparsable, blank included, gives 0.
     */
    private static long instant(String v){try{return java.time.Instant.parse(v).toEpochMilli();}catch(Exception e){return 0;}}
    /**
     * Trims and uppercases, so " us " becomes "US". "USA" or null throws IllegalArgumentException.
     */
    private static String country(String v){String c=text(v).toUpperCase(Locale.ROOT);if(!c.matches("[A-Z]{2}"))throw new IllegalArgumentException("country");return c;}
    /**
     * Runs the value through text() and then form-encodes it, so a space becomes "+" and null
     * becomes empty.
     */
    private static String enc(String v){return URLEncoder.encode(text(v),StandardCharsets.UTF_8);}
    /**
     * Missing fields and JSON null both become "", never the string "null".
     */
    private static String jsonText(JSONObject object, String field){
        return object == null || field == null || object.isNull(field) ? "" : text(object.optString(field,""));
    }
    /**
     * Trims the value and maps null, or the word "null" in any case, to "".
     */
    private static String text(String v){String t=v==null?"":v.trim();return t.equalsIgnoreCase("null")?"":t;}
}
