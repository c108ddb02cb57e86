/*
 * Carries the tokens to keep, an immutable copy of the games and a source tag: steam_web_api,
 * community_xml, or empty from the two-argument constructor.
 */
package com.talnotia.skazkanexus.library;

import com.talnotia.skazka.auth.steam.AuthTokens;

import java.util.Collections;
import java.util.List;

/** Outcome of a library synchronization. */
public final class LibrarySyncResult {
    public final AuthTokens tokens;
    public final List<LibraryGame> games;
    public final String source;

    public LibrarySyncResult(AuthTokens tokens, List<LibraryGame> games) {
        this(tokens, games, "");
    }

    public LibrarySyncResult(AuthTokens tokens, List<LibraryGame> games, String source) {
        this.tokens = tokens;
        // List.copyOf rejects null elements, and a null list becomes empty.
        this.games = games == null ? Collections.emptyList() : List.copyOf(games);
        this.source = source == null ? "" : source;
    }
}
