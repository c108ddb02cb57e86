/*
 * Fetches one game's achievements for a signed-in account, trying the official web API first and
 * falling back to the community XML feed. Every network step is bracketed by check(), and cancel()
 * can run on another thread. It sets a flag and aborts whichever auth request or client is active,
 * so a blocked call ends and the next check throws. When built with a ScreenNetworkRequest, that
 * request's own check also applies on every step. The result carries tokens, items and a source
 * tag that AchievementStore uses for expiry.
 */
package com.talnotia.skazkanexus.achievements;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.SteamAuthApi;
import com.talnotia.skazka.auth.steam.SteamTokenClaims;
import com.talnotia.skazkanexus.farm.SteamCommunityClient;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryXmlParser;
import com.talnotia.skazkanexus.net.AuthRequest;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.steam.SteamAuthClients;
import com.talnotia.skazkanexus.steam.webapi.SteamAchievement;
import com.talnotia.skazkanexus.steam.webapi.SteamAchievements;
import com.talnotia.skazkanexus.steam.webapi.SteamWebApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AchievementSync {
    private final SteamAuthApi auth;
    private final SteamWebApiClient official;
    /**
     * These volatile fields are written by the sync thread and read by cancel() on another thread.
     */
    private volatile boolean cancelled;
    private volatile AuthRequest activeAuth;
    private volatile SteamCommunityClient activeCommunity;
    private ScreenNetworkRequest lifetime;


    public AchievementSync(ScreenNetworkRequest lifetime) {
        this();
        this.lifetime = lifetime;
        lifetime.watch(this::cancel);
    }

    public void cancel() {
        cancelled = true;
        // Each field is read once into a local, so a concurrent reset to null between the test and
        // the call can't throw.
        AuthRequest auth = activeAuth;
        if (auth != null) auth.close();
        official.cancel();
        SteamCommunityClient community = activeCommunity;
        if (community != null) community.cancel();
    }

    private void check() throws IOException {
        // Cancellation is reported as an IOException, so callers handle it like a network error.
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("achievement_sync_cancelled");
        ScreenNetworkRequest owner = lifetime;
        if (owner != null) owner.check();
    }


    public AchievementSync() {
        this(null, new SteamWebApiClient());
    }

    /**
     * A null auth means a fresh auth client is created from the current AuthRequest on each sync.
     */
    AchievementSync(SteamAuthApi auth, SteamWebApiClient official) {
        this.auth = auth;
        this.official = official;
    }

    public AchievementSyncResult sync(AuthTokens tokens, int appId, String requestedStatsKey) throws Exception {
        check();
        if (tokens == null || !tokens.isUsable()) {
            throw new IllegalArgumentException("tokens");
        }
        if (appId <= 0) {
            throw new IllegalArgumentException("appId");
        }
        // Falls back to the id in the refresh token's claims when the tokens carry none. If both
        // are blank, the official API is skipped.
        String steamId = tokens.steamId.isBlank() ? SteamTokenClaims.steamId(tokens.refreshToken) : tokens.steamId;
        if (!steamId.isBlank()) {
            try {
                check();
                SteamAchievements achievements = official.achievements(steamId, appId);
                check();
                ArrayList<AchievementItem> current = new ArrayList<>(achievements.items.size());
                for (SteamAchievement achievement : achievements.items) {
                    current.add(new AchievementItem(
                            achievement.apiName,
                            achievement.name,
                            achievement.description,
                            achievement.achieved,
                            achievement.unlockTime,
                            achievement.iconUrl,
                            achievement.iconGrayUrl,
                            achievement.hidden));
                }
                // The official path returns the caller's tokens unchanged and tags the result
                // steam_web_api.
                return new AchievementSyncResult(tokens, List.copyOf(current), "steam_web_api");
            } catch (Exception ignored) {
                // Fall back to the community XML.
                check();
            }
        }
        AuthRequest authRequest = new AuthRequest(this::check);
        activeAuth = authRequest;
        AuthTokens ready;
        try {
            check();
            // The tokens returned here, not the input ones, feed the community client and are
            // returned in the result.
            ready = (auth == null ? SteamAuthClients.create(authRequest) : auth).ensureWebAccess(tokens);
            check();
        } finally {
            authRequest.finish();
            // Cleared only while it still points at this request, so cancel() has nothing stale to
            // close.
            if (activeAuth == authRequest) activeAuth = null;
        }
        SteamCommunityClient client = new SteamCommunityClient(ready.steamId, ready.accessToken);
        activeCommunity = client;
        check();
        String statsKey = requestedStatsKey == null ? "" : requestedStatsKey.trim();
        // A blank or @official stats key means the key must be looked up by app id in the
        // account's games XML. The first matching game wins.
        if (statsKey.isBlank() || "@official".equals(statsKey)) {
            check();
            String gamesXml = client.gamesXml();
            check();
            for (LibraryGame game : LibraryXmlParser.parse(gamesXml)) {
                check();
                if (game.appId == appId) {
                    statsKey = game.statsKey;
                    break;
                }
            }
        }
        if (statsKey.isBlank() || "@official".equals(statsKey)) {
            // With still no usable key, the game is treated as having none. The no_achievements
            // tag lets the store retry after its TTL.
            return new AchievementSyncResult(ready, Collections.emptyList(), "no_achievements");
        }
        check();
        String achievementsXml = client.achievementsXml(statsKey);
        check();
        return new AchievementSyncResult(ready, AchievementXmlParser.parse(achievementsXml), "community_xml");
    }
}
