/*
 * Holds the outcome of one sync: the tokens to keep using, an immutable item list and a source
 * tag. A null list becomes empty, and a null source becomes an empty string.
 */
package com.talnotia.skazkanexus.achievements;

import com.talnotia.skazka.auth.steam.AuthTokens;

import java.util.Collections;
import java.util.List;

public final class AchievementSyncResult {
    public final AuthTokens tokens;
    public final List<AchievementItem> items;
    public final String source;

    public AchievementSyncResult(AuthTokens tokens, List<AchievementItem> items) {
        this(tokens, items, "");
    }

    public AchievementSyncResult(AuthTokens tokens, List<AchievementItem> items, String source) {
        this.tokens = tokens;
        this.items = items == null ? Collections.emptyList() : List.copyOf(items);
        this.source = source == null ? "" : source;
    }
}
