/*
 * Immutable library entry whose constructor enforces a positive app id and normalizes the other
 * fields.
 */
package com.talnotia.skazkanexus.library;

/** One game in the user's Steam library. */
public final class LibraryGame {
    public final int appId;
    public final String name;
    public final int playtimeMinutes;
    /** Key for community-visible stats; empty when there are none. */
    public final String statsKey;

    public LibraryGame(int appId, String name, int playtimeMinutes) {
        this(appId, name, playtimeMinutes, "");
    }

    public LibraryGame(int appId, String name, int playtimeMinutes, String statsKey) {
        // Throws for 0 or negative ids, so callers such as the store filter those out before
        // construction.
        if (appId <= 0) throw new IllegalArgumentException("appId");
        this.appId = appId;
        this.name = name == null ? "" : name.trim();
        // Names and stats keys are trimmed, and negative playtime becomes 0.
        this.playtimeMinutes = Math.max(0, playtimeMinutes);
        this.statsKey = statsKey == null ? "" : statsKey.trim();
    }

    public boolean hasCommunityStats() { return !statsKey.isEmpty(); }
}
