/*
 * Immutable record of one inventory entry, built by the JSON parser and rebuilt by the store from
 * saved preferences. The constructor normalizes its input, so readers never see null strings or
 * negative counts.
 */
package com.talnotia.skazkanexus.inventory;

public final class InventoryItem {
    public final String assetId;
    public final String classId;
    public final String instanceId;
    public final int amount;
    public final int marketFeeAppId;
    public final String name;
    public final String marketHashName;
    public final String type;
    public final boolean tradable;
    public final boolean marketable;
    public final String iconUrl;

    public InventoryItem(String assetId, String classId, String instanceId, int amount, int marketFeeAppId,
                         String name, String marketHashName, String type, boolean tradable,
                         boolean marketable, String iconUrl) {
        this.assetId = assetId == null ? "" : assetId;
        this.classId = classId == null ? "" : classId;
        this.instanceId = instanceId == null ? "" : instanceId;
        // Negative counts clamp to 0, so -3 becomes 0. The parser itself never passes an amount
        // below 1.
        this.amount = Math.max(0, amount);
        this.marketFeeAppId = Math.max(0, marketFeeAppId);
        this.name = name == null ? "" : name;
        this.marketHashName = marketHashName == null ? "" : marketHashName;
        this.type = type == null ? "" : type;
        this.tradable = tradable;
        this.marketable = marketable;
        this.iconUrl = iconUrl == null ? "" : iconUrl;
    }
}
