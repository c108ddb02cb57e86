/*
 * Decides a badge's undecided card set from the store's categories for the game: category 29
 * (trading cards) means the set exists, any other known categories mean it does not. Without
 * categories the data stays as it is.
 */
package com.talnotia.skazkanexus.farm;

import java.util.List;

public final class BadgeCardSetPolicy {
    private static final int TRADING_CARDS = 29;

    private BadgeCardSetPolicy() {
    }

    public static BadgeDetailData applyStoreEvidence(BadgeDetailData data, List<Integer> categories) {
        if (data == null || categories == null || categories.isEmpty()) return data;
        boolean cards = categories.contains(TRADING_CARDS);
        return new BadgeDetailData(data.appId, data.foil, data.badgeTitle, data.badgeImageUrl, data.level, data.xp,
                data.dropsRemaining, cards ? 1 : 2, cards ? data.cards : List.of());
    }
}
