/*
 * Fetches the user's owned games, first from the official Web API and, if that yields nothing or
 * fails, from the community games XML after ensuring the tokens allow web access. cancel sets a
 * flag and closes whatever request is in flight. check runs between steps and also guards the auth
 * request. The guard given at construction lets the caller abort a sync by throwing.
 */
package com.talnotia.skazkanexus.library;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.SteamAuthApi;
import com.talnotia.skazka.auth.steam.SteamTokenClaims;
import com.talnotia.skazkanexus.farm.SteamCommunityClient;
import com.talnotia.skazkanexus.net.AuthRequest;
import com.talnotia.skazkanexus.steam.SteamAuthClients;
import com.talnotia.skazkanexus.steam.webapi.SteamOwnedGame;
import com.talnotia.skazkanexus.steam.webapi.SteamWebApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Syncs the Steam library through the Web API or, failing that, the community XML feed. */
public final class LibrarySync {
    private final SteamAuthApi auth;
    private final SteamWebApiClient official;
    /**
     * No-op guard by default; any non-IOException it throws is reported as library_owner_changed.
     */
    private AuthRequest.Guard lifetime = () -> { };
    private volatile boolean cancelled;
    private volatile AuthRequest activeAuth;
    private volatile SteamCommunityClient community;

    public LibrarySync() { this(null, new SteamWebApiClient()); }
    LibrarySync(SteamAuthApi auth, SteamWebApiClient official) {
        this.auth = auth;
        this.official = official;
    }
    public LibrarySync(AuthRequest.Guard lifetime) { this(); this.lifetime = lifetime; }
    public void cancel() {
        cancelled = true;
        AuthRequest request = activeAuth;
        // Each field is read into a local first, so a sync clearing it concurrently cannot cause a
        // null dereference between the test and the call.
        if (request != null) request.close();
        official.cancel();
        SteamCommunityClient client = community;
        if (client != null) client.cancel();
    }
    private void check() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("library_sync_cancelled");
        try { lifetime.check(); } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) { throw new IOException("library_owner_changed", exception); }
    }

    public LibrarySyncResult sync(AuthTokens input) throws Exception {
        check();
        if (input == null || !input.isUsable()) throw new IllegalArgumentException("tokens");
        // Try the official Web API first; an empty or failed result falls back to the community XML feed.
        String ownerSteamId = input.steamId.isBlank() ? SteamTokenClaims.steamId(input.refreshToken) : input.steamId;
        if (!ownerSteamId.isBlank()) {
            try {
                List<SteamOwnedGame> ownedGames = official.library(ownerSteamId);
                if (!ownedGames.isEmpty()) {
                    ArrayList<LibraryGame> result = new ArrayList<>(ownedGames.size());
                    for (SteamOwnedGame game : ownedGames) {
                        result.add(new LibraryGame(game.appId, game.name, game.playtimeMinutes,
                                game.hasCommunityVisibleStats ? "@official" : ""));
                    }
                    return new LibrarySyncResult(input, result, "steam_web_api");
                }
            } catch (Exception ignored) { }
        }
        AuthRequest request = new AuthRequest(this::check);
        activeAuth = request;
        AuthTokens tokens;
        try {
            check();
            // The tokens returned here may differ from the input tokens, and they are what the
            // result carries.
            tokens = (auth == null ? SteamAuthClients.create(request) : auth).ensureWebAccess(input);
            check();
        } finally {
            request.finish();
            // activeAuth is cleared only if no other sync has replaced it in the meantime, so
            // cancel() can still reach a newer request.
            if (activeAuth == request) activeAuth = null;
        }
        community = new SteamCommunityClient(tokens.steamId, tokens.accessToken);
        check();
        return new LibrarySyncResult(tokens, LibraryXmlParser.parse(community.gamesXml()), "community_xml");
    }
}
