/*
 * One trading card of a game's set: 1-based position, name, image, copies owned, whether it is
 * owned, its market listing URL and whether ownership is known at all (a parsed page knows it).
 * Strings are never null.
 */
package com.talnotia.skazkanexus.farm;

public final class BadgeCardDetail {
    public final int index;
    public final String name;
    public final String imageUrl;
    public final int quantity;
    public final boolean owned;
    public final String marketUrl;
    public final boolean ownershipKnown;

    public BadgeCardDetail(int index, String name, String imageUrl, int quantity, boolean owned, String marketUrl) {
        this(index, name, imageUrl, quantity, owned, marketUrl, true);
    }

    public BadgeCardDetail(int index, String name, String imageUrl, int quantity, boolean owned, String marketUrl,
            boolean ownershipKnown) {
        this.index = index;
        this.name = name == null ? "" : name;
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.quantity = quantity;
        this.owned = owned;
        this.marketUrl = marketUrl == null ? "" : marketUrl;
        this.ownershipKnown = ownershipKnown;
    }
}
