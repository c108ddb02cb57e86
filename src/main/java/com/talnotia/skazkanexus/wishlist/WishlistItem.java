/*
 * Immutable wishlist entry whose constructor clamps negative app ids, priorities and timestamps to
 * 0 and turns a null name into "".
 */
package com.talnotia.skazkanexus.wishlist;

public final class WishlistItem {
    public final int appId;
    public final String name;
    public final int priority;
    public final long addedAt;

    public WishlistItem(int appId, String name, int priority, long addedAt) {
        this.appId = Math.max(0, appId);
        this.name = name == null ? "" : name;
        this.priority = Math.max(0, priority);
        this.addedAt = Math.max(0, addedAt);
    }
}
