/*
 * Stand-in for the store site's signed-in pages (store.steampowered.com), not any real service: a
 * plain stand-in for a game's server that lets the app's store session run for the stand-in
 * account. The steamLoginSecure cookie ("<SteamID>||<access token>") must carry a token the sign-in
 * stand-in issued for that SteamID; posts must repeat the cookie's sessionid. It serves the account
 * page's account id, the userdata (wishlist, owned apps from stubs/data/web/games.txt and their
 * packages), and wishlist add and remove, starting from stubs/data/store/wishlist.txt. The same
 * wishlist answers the product API's public wishlist read. An app's page shows its packages of the
 * catalog, one that costs nothing now as a free-to-keep offer with its licence form; a free licence
 * for such a package adds its apps to the owned ones, and so does a product key from
 * stubs/data/store/keys.txt that is still valid; a key registers once.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public final class StoreSitePart implements StandIn.Part {
    private static final String HOST = "store.steampowered.com";

    /** App id to the time it was added, in epoch seconds, in the order added. */
    private final Map<Integer, Long> wishlist = new LinkedHashMap<>();
    private final List<Integer> owned = new ArrayList<>();
    /** Product key to its package id, and the keys that were registered (or came used). */
    private final Map<String, Integer> keys = new LinkedHashMap<>();
    private final Set<String> usedKeys = new HashSet<>();
    private StandIn standIn;

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        this.standIn = standIn;
        long start = System.currentTimeMillis() / 1000L;
        for (String[] f : PricesPart.rows(standIn.dataDir().resolve("store/wishlist.txt"))) {
            wishlist.put(Integer.parseInt(f[0]), start - Long.parseLong(f[1]) * 86_400L);
        }
        owned.addAll(standIn.steamData().games.keySet());
        for (String[] f : PricesPart.rows(standIn.dataDir().resolve("store/keys.txt"))) {
            keys.put(f[0], Integer.parseInt(f[1]));
            if ("used".equals(f[2])) usedKeys.add(f[0]);
        }
        routes.on(HOST, "/account/", this::account);
        routes.on(HOST, "/account/ajaxregisterkey/", this::registerKey);
        routes.on(HOST, "/app/", this::appPage);
        routes.on(HOST, "/freelicense/addfreelicense/", this::freeLicense);
        routes.on(HOST, "/dynamicstore/userdata/", this::userdata);
        routes.on(HOST, "/api/addtowishlist", request -> change(request, true));
        routes.on(HOST, "/api/removefromwishlist", request -> change(request, false));
        routes.on(PricesPart.HOST, "/api/steam", this::publicWishlist);
    }

    /** The wishlisted app ids, in the order added. */
    public synchronized List<Integer> wishlist() {
        return List.copyOf(wishlist.keySet());
    }

    /** The apps the account owns now: its games and what free licences and keys added. */
    public synchronized List<Integer> owned() {
        return List.copyOf(owned);
    }

    /** True when the cookie names the stand-in account with a token issued for it. */
    private boolean signedIn(Request request) {
        String[] login = request.cookies().getOrDefault("steamLoginSecure", "").split("\\|\\|", 2);
        Accounts accounts = standIn.accounts();
        return login.length == 2 && login[0].equals(accounts.steamId) && login[0].equals(accounts.steamIdOf(login[1]));
    }

    private long accountId() {
        return Long.parseLong(standIn.accounts().steamId) & 0xffffffffL;
    }

    private Response account(Request request) {
        String script = signedIn(request) ? "g_AccountID = " + accountId() + ";" : "g_AccountID = 0;";
        return Response.text("text/html; charset=utf-8", "<!doctype html><html><head><script>" + script
                + "</script></head><body>Account</body></html>");
    }

    private synchronized Response userdata(Request request) {
        if (!signedIn(request) || !String.valueOf(accountId()).equals(request.param("id", ""))) {
            return Response.json("{\"rgWishlist\":[],\"rgOwnedApps\":[],\"rgOwnedPackages\":[]}");
        }
        return Response.json("{\"rgWishlist\":" + wishlist.keySet() + ",\"rgOwnedApps\":" + owned
                + ",\"rgOwnedPackages\":" + standIn.part(StorePart.class).packagesOf(owned) + "}");
    }

    private synchronized Response change(Request request, boolean add) {
        String appId = request.param("appid", "");
        if (!signedIn(request) || !appId.matches("\\d{1,9}") || Integer.parseInt(appId) <= 0
                || !request.param("sessionid", "").equals(request.cookies().get("sessionid"))) {
            return Response.json("{\"success\":false}");
        }
        if (add) wishlist.putIfAbsent(Integer.parseInt(appId), System.currentTimeMillis() / 1000L);
        else wishlist.remove(Integer.parseInt(appId));
        return Response.json("{\"success\":true,\"wishlistCount\":" + wishlist.size() + "}");
    }

    /** A signed-in post for a package that costs nothing now adds its apps to the owned ones. */
    private synchronized Response freeLicense(Request request) {
        String id = request.path().substring("/freelicense/addfreelicense/".length());
        StorePart store = standIn.part(StorePart.class);
        StorePart.Offer pack = signedIn(request) && request.param("sessionid", "").equals(request.cookies().get("sessionid"))
                && id.matches("\\d{1,9}") ? store.pack(Integer.parseInt(id)) : null;
        if (pack == null || !Integer.valueOf(0).equals(store.packagePrice(pack, "US"))) return Response.json("{\"success\":2}");
        for (int appId : pack.appIds()) if (!owned.contains(appId)) owned.add(appId);
        return Response.json("{\"success\":1}");
    }

    /** Result 14 is an unknown key, 15 one that was registered before (53: not a signed-in post). */
    private synchronized Response registerKey(Request request) {
        String key = request.param("product_key", "");
        if (!"POST".equals(request.method()) || !signedIn(request)
                || !request.param("sessionid", "").equals(request.cookies().get("sessionid"))) {
            return Response.json("{\"success\":2,\"purchase_result_details\":53}");
        }
        if (!keys.containsKey(key)) return Response.json("{\"success\":2,\"purchase_result_details\":14}");
        if (!usedKeys.add(key)) return Response.json("{\"success\":2,\"purchase_result_details\":15}");
        StorePart.Offer pack = standIn.part(StorePart.class).pack(keys.get(key));
        for (int appId : pack.appIds()) if (!owned.contains(appId)) owned.add(appId);
        return Response.json("{\"success\":1,\"purchase_result_details\":0,\"purchase_receipt_info\":{\"line_items\":[{\"packageid\":"
                + pack.id() + ",\"line_item_description\":" + Json.str(pack.name()) + "}]}}");
    }

    /** The public wishlist read of the product API: the stand-in account's list, nobody else's. */
    private synchronized Response publicWishlist(Request request) {
        if (!"wishlist".equals(request.param("action", ""))
                || !standIn.accounts().steamId.equals(request.param("steamid", ""))) {
            return Response.json("{\"ok\":false,\"error\":\"unknown_account\"}");
        }
        StringJoiner items = new StringJoiner(",");
        int priority = 0;
        for (Map.Entry<Integer, Long> entry : wishlist.entrySet()) {
            items.add("{\"appId\":" + entry.getKey() + ",\"priority\":" + priority++ + ",\"dateAdded\":" + entry.getValue() + "}");
        }
        return Response.json("{\"ok\":true,\"items\":[" + items + "]}");
    }

    /** A package that costs nothing now although its apps have a price: a free-to-keep offer. */
    private boolean freeToKeep(StorePart.Offer pack) {
        PricesPart prices = standIn.part(PricesPart.class);
        if (!Integer.valueOf(0).equals(standIn.part(StorePart.class).packagePrice(pack, "US"))) return false;
        for (int appId : pack.appIds()) if (PricesPart.last(prices.checks(appId, "US")).base() > 0) return true;
        return false;
    }

    /** An app's page: a purchase block for each package, a free-to-keep one with its licence form. */
    private Response appPage(Request request) {
        String id = request.path().substring("/app/".length()).split("/")[0];
        StorePart store = standIn.part(StorePart.class);
        StorePart.Product product = id.matches("\\d{1,9}") ? store.product(Integer.parseInt(id)) : null;
        if (product == null) return Response.status(404, "no such app");
        StringBuilder page = new StringBuilder("<!doctype html><html><head><title>").append(SteamData.escape(product.name()))
                .append("</title></head><body><h1>").append(SteamData.escape(product.name())).append("</h1>");
        for (StorePart.Offer pack : store.packs(product.appId())) {
            page.append("<div class=\"game_area_purchase_game\"><h2 class=\"title\" id=\"game_area_purchase_section_add_to_cart_title_")
                    .append(pack.id()).append("\">").append(SteamData.escape(pack.name())).append("</h2>");
            if (freeToKeep(pack)) {
                page.append("<p class=\"game_purchase_discount_quantity \">Free to keep when you get it before the offer ends.</p>")
                        .append("<form name=\"add_to_cart_").append(pack.id())
                        .append("\" action=\"https://store.steampowered.com/freelicense/addfreelicense/\" method=\"POST\">")
                        .append("<input type=\"hidden\" name=\"subid\" value=\"").append(pack.id()).append("\"></form>");
            }
            page.append("</div>");
        }
        return Response.text("text/html; charset=utf-8", page.append("</body></html>").toString());
    }
}
