/*
 * Turns three JSON wishlist shapes into immutable WishlistItem lists: an object keyed by app id, a
 * response with an ok flag and an items array, and the rgWishlist id array of account userdata.
 * The first two skip entries they cannot use, while parseAuthenticated rejects the whole response
 * on any bad, duplicate or excess entry. Field values go through the lenient helpers at the
 * bottom, which turn missing or malformed values into 0 or an empty string.
 */
package com.talnotia.skazkanexus.wishlist;

import com.talnotia.skazkanexus.net.SimpleJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class WishlistJsonParser {
    private WishlistJsonParser() {}

    public static List<WishlistItem> parse(String json) throws IOException {
        Map<String, Object> root;
        // Any runtime failure from SimpleJson becomes an IOException, so callers handle one
        // checked error type.
        try { root = SimpleJson.object(json); }
        catch (RuntimeException invalid) { throw new IOException("Invalid Steam wishlist JSON", invalid); }
        ArrayList<WishlistItem> items = new ArrayList<>();
        for (Map.Entry<String, Object> entry : root.entrySet()) {
            final int appId;
            try {
                // Non-numeric keys and ids of 0 or below are skipped instead of failing the parse,
                // as are entries whose value is not an object.
                appId = Integer.parseInt(entry.getKey());
                if (appId <= 0) continue;
            } catch (NumberFormatException reserved) { continue; }
            Object value = entry.getValue();
            if (!(value instanceof Map<?, ?>)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) value;
            items.add(new WishlistItem(appId, string(item.get("name")), integer(item.get("priority")), number(item.get("added"))));
        }
        return List.copyOf(items);
    }

    public static List<WishlistItem> parseSkazka(String json) throws IOException {
        Map<String, Object> root;
        try { root = SimpleJson.object(json); }
        catch (RuntimeException invalid) { throw new IOException("Invalid Skazka wishlist JSON", invalid); }
        // A missing ok counts as false, as does any string other than "true" in any letter case;
        // true or a nonzero number passes.
        if (!bool(root.get("ok"))) throw new IOException("Skazka wishlist request failed");
        Object rawItems = root.get("items");
        if (!(rawItems instanceof List<?>)) throw new IOException("Skazka wishlist incomplete");
        ArrayList<WishlistItem> items = new ArrayList<>();
        for (Object raw : (List<?>) rawItems) {
            if (!(raw instanceof Map<?, ?>)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) raw;
            int appId = integer(item.get("appId"));
            if (appId <= 0) continue;
            // This shape carries no names, so every item gets an empty one.
            items.add(new WishlistItem(appId, "", integer(item.get("priority")), number(item.get("dateAdded"))));
        }
        return List.copyOf(items);
    }

    /** Parses the rgWishlist app ids of Steam's authenticated userdata response; timestamps stay 0. */
    public static List<WishlistItem> parseAuthenticated(String json) throws java.io.IOException {
        Map<String, Object> root;
        try { root = SimpleJson.object(json); }
        catch (RuntimeException ex) { throw new java.io.IOException("wishlist_invalid", ex); }
        Object payload = root.get("rgWishlist");
        if (!(payload instanceof List<?>)) throw new java.io.IOException("wishlist_unverified");
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        for (Object value : (List<?>) payload) {
            // Only positive whole numbers in int range pass, each once: 2.5 fails because its
            // double and int views differ, and a repeat fails because ids.add returns false.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue() ||
                    ((Number) value).intValue() <= 0 || !ids.add(((Number) value).intValue()))
                throw new java.io.IOException("wishlist_incomplete");
        }
        // Checked only after every entry is validated; 5000 is also WishlistStore's limit.
        if (ids.size() > 5000) throw new java.io.IOException("wishlist_too_large");
        ArrayList<WishlistItem> items = new ArrayList<>(ids.size());
        // LinkedHashSet keeps the response order; name and priority carry no data in this shape.
        for (int id : ids) items.add(new WishlistItem(id, "", 0, 0));
        return List.copyOf(items);
    }

    private static String string(Object value) { return value == null ? "" : String.valueOf(value); }
    private static long number(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        // Non-numbers are parsed from their text, so "42" gives 42 while null, "" or "4.5" give 0;
        // a Number such as 3.9 is truncated to 3.
        try { return Long.parseLong(string(value)); } catch (Exception ignored) { return 0; }
    }
    private static int integer(Object value) {
        long v = number(value);
        // Clamps into 0..Integer.MAX_VALUE: 5000000000 gives Integer.MAX_VALUE and -2 gives 0.
        if (v > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (v < 0) return 0;
        return (int) v;
    }
    private static boolean bool(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).longValue() != 0;
        return Boolean.parseBoolean(string(value));
    }
}
