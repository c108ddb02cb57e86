/*
 * Stand-in for the store site's signed-in pages (store.steampowered.com), not any real service: a
 * plain stand-in for a game's server that lets the app's store session run for the stand-in
 * account. The steamLoginSecure cookie ("<SteamID>||<access token>") must carry a token the sign-in
 * stand-in issued for that SteamID; posts must repeat the cookie's sessionid. It serves the account
 * page's account id, the userdata (wishlist, owned apps from stubs/data/web/games.txt and their
 * packages), and wishlist add and remove, starting from stubs/data/store/wishlist.txt. The same
 * wishlist answers the product API's public wishlist read. For anyone it serves the app and package
 * records and an app's page (its packages, a package free right now as a free-to-keep offer) from
 * the store part's catalog and current prices, with the owned games' categories; a signed-in post
 * for a package that is free right now adds its apps to the owned ones.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public final class StoreSitePart implements StandIn.Part {
    private static final String HOST = "store.steampowered.com";

    /** App id to the time it was added, in epoch seconds, in the order added. */
    private final Map<Integer, Long> wishlist = new LinkedHashMap<>();
    private final List<Integer> owned = new ArrayList<>();
    private Map<Integer, SteamData.Game> games;
    private StandIn standIn;

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        this.standIn = standIn;
        long start = System.currentTimeMillis() / 1000L;
        for (String[] f : PricesPart.rows(standIn.dataDir().resolve("store/wishlist.txt"))) {
            wishlist.put(Integer.parseInt(f[0]), start - Long.parseLong(f[1]) * 86_400L);
        }
        games = new SteamData(standIn.dataDir().resolve("web")).games;
        owned.addAll(games.keySet());
        routes.on(HOST, "/account/", this::account);
        routes.on(HOST, "/dynamicstore/userdata/", this::userdata);
        routes.on(HOST, "/api/addtowishlist", request -> change(request, true));
        routes.on(HOST, "/api/removefromwishlist", request -> change(request, false));
        routes.on(PricesPart.HOST, "/api/steam", this::publicWishlist);
        routes.on(HOST, "/api/appdetails", this::appDetails);
        routes.on(HOST, "/api/packagedetails", this::packageDetails);
        routes.on(HOST, "/app/", this::appPage);
        routes.on(HOST, "/freelicense/addfreelicense/", this::addFreeLicense);
    }

    /** The apps the account owns, those it claimed included. */
    public synchronized List<Integer> owned() {
        return List.copyOf(owned);
    }

    /** The wishlisted app ids, in the order added. */
    public synchronized List<Integer> wishlist() {
        return List.copyOf(wishlist.keySet());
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

    private StorePart store() {
        return standIn.part(StorePart.class);
    }

    private static String country(Request request) {
        return request.param("cc", "US").toUpperCase(Locale.ROOT);
    }

    private static int id(String text) {
        return text.matches("\\d{1,9}") ? Integer.parseInt(text) : 0;
    }

    /** An app's store record: type, release, base game, packages and, for an owned game, its categories. */
    private Response appDetails(Request request) {
        String id = request.param("appids", "");
        if (id(id) <= 0) return Response.json("null");
        StorePart.Product product = store().product(id(id));
        SteamData.Game game = games.get(id(id));
        if (product == null && game == null) return Response.json("{" + Json.str(id) + ":{\"success\":false}}");
        StringJoiner facts = new StringJoiner(",");
        if (product != null) {
            StorePart.Product base = store().product(product.baseApp());
            StringJoiner subs = new StringJoiner(",");
            for (StorePart.Sale sale : store().sales(product.appId(), country(request))) {
                subs.add("{\"packageid\":" + sale.packageId() + ",\"option_text\":" + Json.str(sale.name())
                        + ",\"is_free_license\":" + sale.free()
                        + (sale.price() == null ? "" : ",\"price_in_cents_with_discount\":" + sale.price()) + "}");
            }
            PricesPart.Check price = PricesPart.last(standIn.part(PricesPart.class).checks(product.appId(), country(request)));
            facts.add("\"type\":" + Json.str(product.type()) + ",\"name\":" + Json.str(product.name())
                    + ",\"steam_appid\":" + product.appId() + ",\"is_free\":" + (price != null && price.base() == 0)
                    + ",\"release_date\":{\"coming_soon\":" + product.comingSoon() + ",\"date\":" + Json.str(product.releaseDay()) + "}"
                    + (base == null ? "" : ",\"fullgame\":{\"appid\":" + base.appId() + ",\"name\":" + Json.str(base.name()) + "}")
                    + ",\"package_groups\":[{\"name\":\"default\",\"subs\":[" + subs + "]}]");
        }
        if (game != null) {
            StringJoiner ids = new StringJoiner(",");
            for (int category : game.categories()) ids.add("{\"id\":" + category + "}");
            facts.add("\"categories\":[" + ids + "]");
        }
        return Response.json("{" + Json.str(id) + ":{\"success\":true,\"data\":{" + facts + "}}}");
    }

    /** A package's record: its apps and, where they are priced in the country, its price. */
    private Response packageDetails(Request request) {
        String id = request.param("packageids", "");
        StorePart.Sale sale = store().sale(id(id), country(request));
        if (sale == null) return Response.json("{" + Json.str(id) + ":{\"success\":false}}");
        StringJoiner apps = new StringJoiner(",");
        for (int appId : sale.appIds()) {
            StorePart.Product product = store().product(appId);
            apps.add("{\"id\":" + appId + ",\"name\":" + Json.str(product == null ? "" : product.name()) + "}");
        }
        String currency = standIn.part(PricesPart.class).currency(country(request));
        return Response.json("{" + Json.str(id) + ":{\"success\":true,\"data\":{\"name\":" + Json.str(sale.name())
                + ",\"apps\":[" + apps + "]" + (sale.price() == null ? "" : ",\"price\":{\"currency\":" + Json.str(currency)
                + ",\"initial\":" + sale.base() + ",\"final\":" + sale.price() + "}") + "}}}");
    }

    /** An app's page: a purchase block for each package, a free one as a free-to-keep offer with its licence form. */
    private Response appPage(Request request) {
        String[] path = request.path().substring("/app/".length()).split("/");
        StorePart.Product product = store().product(id(path[0]));
        if (product == null) return Response.status(404, "no such app");
        StringBuilder page = new StringBuilder("<!doctype html><html><head><title>").append(SteamData.escape(product.name()))
                .append("</title></head><body><h1>").append(SteamData.escape(product.name())).append("</h1>");
        for (StorePart.Sale sale : store().sales(product.appId(), "US")) {
            String name = SteamData.escape(sale.name());
            page.append("<div class=\"game_area_purchase_game\"><h2 class=\"title\" id=\"game_area_purchase_section_add_to_cart_title_")
                    .append(sale.packageId()).append("\">").append(sale.free() ? "Get " : "Buy ").append(name).append("</h2>");
            if (sale.free() && sale.base() > 0) {
                page.append("<p class=\"game_purchase_discount_quantity \">Free to keep when you get it before the offer ends.</p>")
                        .append("<form name=\"add_to_cart_").append(sale.packageId())
                        .append("\" action=\"https://store.steampowered.com/freelicense/addfreelicense/\" method=\"POST\">")
                        .append("<input type=\"hidden\" name=\"subid\" value=\"").append(sale.packageId()).append("\"></form>");
            }
            page.append("</div>");
        }
        return Response.text("text/html; charset=utf-8", page.append("</body></html>").toString());
    }

    /** Adds the apps of a package that is free right now to the account's owned apps. */
    private synchronized Response addFreeLicense(Request request) {
        StorePart.Sale sale = store().sale(id(request.path().substring("/freelicense/addfreelicense/".length())), "US");
        if (!signedIn(request) || !request.param("sessionid", "").equals(request.cookies().get("sessionid"))
                || sale == null || !sale.free()) {
            return Response.json("{\"success\":false}");
        }
        for (int appId : sale.appIds()) if (!owned.contains(appId)) owned.add(appId);
        return Response.json("{\"success\":true}");
    }
}
