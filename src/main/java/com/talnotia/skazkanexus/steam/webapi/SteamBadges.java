/*
 * An account's badges with its XP totals: XP, level, the XP still needed for the next level and
 * the XP at which the current level began. A null list becomes empty; nulls in it are kept.
 */
package com.talnotia.skazkanexus.steam.webapi;

import java.util.Collections;
import java.util.List;

public final class SteamBadges {
    public final int playerXp;
    public final int playerLevel;
    public final int playerXpNeededToLevelUp;
    public final int playerXpNeededCurrentLevel;
    public final List<SteamBadge> badges;

    public SteamBadges(int playerXp, int playerLevel, int playerXpNeededToLevelUp,
            int playerXpNeededCurrentLevel, List<SteamBadge> badges) {
        this.playerXp = playerXp;
        this.playerLevel = playerLevel;
        this.playerXpNeededToLevelUp = playerXpNeededToLevelUp;
        this.playerXpNeededCurrentLevel = playerXpNeededCurrentLevel;
        this.badges = badges == null ? Collections.emptyList() : Collections.unmodifiableList(badges);
    }
}
