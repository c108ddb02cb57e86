/*
 * Holds one immutable record of a game's library, wishlist, card-drop, achievement, store and
 * price facts, normalizing its input in the constructor. Null strings become trimmed empty text,
 * prices and playtime are clamped at zero, and the platform list is copied. contentKey turns the
 * fields into one pipe-joined string for comparing two records, and hasPrice reads the price
 * status.
 */
package com.talnotia.skazkanexus.game;

import java.util.Collections;
import java.util.List;

/** Immutable cross-module game facts keyed by one Steam app id. */
public final class UnifiedGameEntity {
    public final int appId;
    public final String name;
    public final boolean owned;
    public final boolean wishlisted;
    public final int playtimeMinutes;
    public final int dropsRemaining;
    public final int achievementsUnlocked;
    public final int achievementsTotal;
    public final String productType;
    public final String releaseDate;
    public final List<String> platforms;
    public final String priceStatus;
    public final String currency;
    public final int currentPrice;
    public final int discountPercent;
    public final int historicalLow;
    public final String previewDeliveryRef;
    public final String fallbackOrigin;

    public UnifiedGameEntity(
        int appId,
        String name,
        boolean owned,
        boolean wishlisted,
        int playtimeMinutes,
        int dropsRemaining,
        int achievementsUnlocked,
        int achievementsTotal,
        String productType,
        String releaseDate,
        List<String> platforms,
        String priceStatus,
        String currency,
        int currentPrice,
        int discountPercent,
        int historicalLow,
        String previewDeliveryRef,
        String fallbackOrigin
    ) {
        // App ids must be positive; zero or a negative id throws before any field is set.
        if (appId <= 0) {
            throw new IllegalArgumentException("appId");
        }
        this.appId = appId;
        this.name = text(name);
        this.owned = owned;
        this.wishlisted = wishlisted;
        this.playtimeMinutes = Math.max(0, playtimeMinutes);
        // Drop and achievement counts are stored as given, not clamped, so a -1 the caller uses
        // for unknown survives here.
        this.dropsRemaining = dropsRemaining;
        this.achievementsUnlocked = achievementsUnlocked;
        this.achievementsTotal = achievementsTotal;
        this.productType = text(productType);
        this.releaseDate = text(releaseDate);
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // show through; it throws on null elements.
        this.platforms = platforms == null
            ? Collections.emptyList()
            : List.copyOf(platforms);
        this.priceStatus = text(priceStatus);
        this.currency = text(currency);
        this.currentPrice = Math.max(0, currentPrice);
        this.discountPercent = Math.max(0, discountPercent);
        this.historicalLow = Math.max(0, historicalLow);
        this.previewDeliveryRef = text(previewDeliveryRef);
        this.fallbackOrigin = text(fallbackOrigin);
    }

    /**
     * Joins every field except fallbackOrigin with "|"; for appId 10, name "X", owned and not
     * wishlisted the key starts "10|X|true|false|", so two records with equal facts give equal
     * keys.
     */
    public String contentKey() {
        return appId + "|"
            + name + "|"
            + owned + "|"
            + wishlisted + "|"
            + playtimeMinutes + "|"
            + dropsRemaining + "|"
            + achievementsUnlocked + "|"
            + achievementsTotal + "|"
            + productType + "|"
            + releaseDate + "|"
            + platforms + "|"
            + priceStatus + "|"
            + currency + "|"
            + currentPrice + "|"
            + discountPercent + "|"
            + historicalLow + "|"
            + previewDeliveryRef;
    }

    public boolean hasPrice() {
        // Only these exact lowercase statuses count, since text trims but does not change case; an
        // empty status means no price.
        return "priced".equals(priceStatus) || "free".equals(priceStatus);
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }
}
