/*
 * Turns a Steam inventory response into merged InventoryItem entries and, separately, judges
 * whether a response covers the whole inventory with a typed description for every asset. parse
 * joins each asset to its description by classid and instanceid. It then folds assets that share a
 * market identity into one entry with a summed amount. isComplete only inspects the response and
 * never builds items. Both share lenient string, number and integer helpers that turn missing or
 * malformed values into empty strings or zero.
 */
package com.talnotia.skazkanexus.inventory;

import com.talnotia.skazkanexus.net.SimpleJson;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InventoryJsonParser {
    private InventoryJsonParser() {}

    /**
     * Malformed JSON becomes an IOException. A missing or non-numeric success field reads as 0 and
     * is also rejected, while any other value is accepted. The returned list is immutable and
     * keeps the order in which each group's first asset appeared.
     */
    public static List<InventoryItem> parse(String json) throws IOException {
        Map<String, Object> root;
        try { root = SimpleJson.object(json); } catch (RuntimeException exception) {
            throw new IOException("Invalid Steam inventory JSON", exception);
        }
        if (number(root.get("success")) == 0) throw new IOException("Steam inventory unavailable");
        // Descriptions are indexed by classid:instanceid, the same key assets use, so each lookup
        // is one map read. A later duplicate description replaces an earlier one.
        Map<String, Map<String, Object>> descriptions = new HashMap<>();
        Object rawDescriptions = root.get("descriptions");
        if (rawDescriptions instanceof List<?> list) {
            for (Object value : list) if (value instanceof Map<?, ?> map) {
                @SuppressWarnings("unchecked") Map<String, Object> description = (Map<String, Object>) map;
                descriptions.put(string(description.get("classid")) + ':' + string(description.get("instanceid")),
                        description);
            }
        }
        // LinkedHashMap keeps groups in first-seen order while letting a later asset replace its
        // group's entry.
        Map<String, InventoryItem> result = new LinkedHashMap<>();
        Object rawAssets = root.get("assets");
        if (rawAssets instanceof List<?> assets) for (Object value : assets) if (value instanceof Map<?, ?> map) {
            @SuppressWarnings("unchecked") Map<String, Object> asset = (Map<String, Object>) map;
            String classId = string(asset.get("classid"));
            String instanceId = string(asset.get("instanceid"));
            // An asset with no matching description still yields an item, with empty name, hash
            // name, type and icon, app id 0 and both flags false.
            Map<String, Object> description = descriptions.get(classId + ':' + instanceId);
            String name = description == null ? "" : string(description.get("name"));
            String hashName = description == null ? "" : string(description.get("market_hash_name"));
            String type = description == null ? "" : string(description.get("type"));
            String marketFeeApp = description == null ? "" : string(description.get("market_fee_app"));
            int marketFeeAppId = integer(marketFeeApp);
            // Only a value of exactly 1 counts as true; missing, 0 or unparsable values leave the
            // flag false.
            boolean tradable = description != null && number(description.get("tradable")) == 1;
            boolean marketable = description != null && number(description.get("marketable")) == 1;
            int amount = integer(asset.get("amount"));
            // A missing, zero or negative amount counts as one unit, so every asset adds at least
            // 1 to its group.
            if (amount < 1) amount = 1;
            // Group by market identity, or by class and instance when no market hash name is known; amounts add up.
            String key = hashName.isBlank()
                    ? "class:" + classId + ':' + instanceId
                    : "market:" + marketFeeApp + '|' + hashName + '|' + type + '|' + tradable + '|' + marketable;
            // A merged entry keeps the first asset's ids, names and icon, and only its amount
            // changes. For example, amounts 3 and 2 under the same key give one item with amount
            // 5.
            InventoryItem existing = result.get(key);
            if (existing == null) {
                result.put(key, new InventoryItem(string(asset.get("assetid")), classId, instanceId, amount,
                        marketFeeAppId, name, hashName, type, tradable, marketable,
                        description == null ? "" : string(description.get("icon_url"))));
            } else {
                // The sum is taken in long and clamped, so two amounts near Integer.MAX_VALUE give
                // Integer.MAX_VALUE instead of wrapping negative.
                long total = (long) existing.amount + amount;
                amount = total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
                result.put(key, new InventoryItem(existing.assetId, existing.classId, existing.instanceId, amount,
                        existing.marketFeeAppId, existing.name, existing.marketHashName, existing.type,
                        existing.tradable, existing.marketable, existing.iconUrl));
            }
        }
        return List.copyOf(result.values());
    }

    /** True only when the response holds the whole inventory and every asset has a typed description. */
    public static boolean isComplete(String json) {
        try {
            Map<String, Object> root = SimpleJson.object(json);
            // success must be exactly 1 and more_items must read as 0, which a missing more_items
            // does. The count key must be present even though its value is read leniently.
            if (number(root.get("success")) != 1 || number(root.get("more_items")) != 0
                    || !root.containsKey("total_inventory_count")) return false;
            Object rawAssets = root.get("assets");
            long total = number(root.get("total_inventory_count"));
            // A non-numeric count reads as 0, so it passes only with no assets or an empty asset
            // list.
            if (total == 0) return rawAssets == null || rawAssets instanceof List<?> assets && assets.isEmpty();
            // The asset count must equal the reported total exactly; total 3 with 2 assets returns
            // false.
            if (!(rawAssets instanceof List<?> assets) || assets.size() != total) return false;

            // Only descriptions with a non-blank type count.
            Object rawDescriptions = root.get("descriptions");
            if (!(rawDescriptions instanceof List<?> descriptions)) return false;
            Set<String> describedClasses = new HashSet<>();
            for (Object value : descriptions) if (value instanceof Map<?, ?> map) {
                @SuppressWarnings("unchecked") Map<String, Object> description = (Map<String, Object>) map;
                if (!string(description.get("type")).isBlank()) describedClasses.add(string(description.get("classid"))
                        + ':' + string(description.get("instanceid")));
            }
            for (Object value : assets) {
                // A non-object entry in assets fails the whole check, whereas parse skips it.
                if (!(value instanceof Map<?, ?> map)) return false;
                @SuppressWarnings("unchecked") Map<String, Object> asset = (Map<String, Object>) map;
                // Each asset needs a decimal id of up to 24 digits and a typed description.
                if (!string(asset.get("assetid")).matches("\\d{1,24}")) return false;
                if (!describedClasses.contains(string(asset.get("classid")) + ':'
                        + string(asset.get("instanceid")))) return false;
            }
            return true;
        } catch (RuntimeException ignored) {
            // Malformed input cannot prove completeness.
            return false;
        }
    }

    private static String string(Object value) { return value == null ? "" : String.valueOf(value); }
    /**
     * Takes a Number's long value or parses the text, giving 0 when parsing fails, so "12" is 12
     * while "1.5" and null are 0.
     */
    private static long number(Object value) {
        if (value instanceof Number number) return number.longValue();
        try { return Long.parseLong(string(value)); } catch (Exception ignored) { return 0; }
    }
    /**
     * Clamps into 0..Integer.MAX_VALUE, so -5 becomes 0 and 3000000000 becomes 2147483647.
     */
    private static int integer(Object value) {
        long number = number(value);
        return number > Integer.MAX_VALUE ? Integer.MAX_VALUE : number < 0 ? 0 : (int) number;
    }
}
