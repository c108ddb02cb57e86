/*
 * Fetches a Steam account's profile, level, up to 20 recent games and badges through
 * SteamWebApiClient, then writes them to ProfileStore and BadgeStore under one shared timestamp.
 * needed decides from the cached data whether that fetch is due. The ScreenNetworkRequest overload
 * checks its request between steps and reports the outcome as a string resource id. The Context
 * overload runs the same fetch without checks and lets every exception reach the caller.
 */
package com.talnotia.skazkanexus.profile;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.badges.BadgeStore;
import com.talnotia.skazkanexus.net.NetworkFailure;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;
import com.talnotia.skazkanexus.steam.webapi.SteamBadges;
import com.talnotia.skazkanexus.steam.webapi.SteamProfile;
import com.talnotia.skazkanexus.steam.webapi.SteamRecentGames;
import com.talnotia.skazkanexus.steam.webapi.SteamWebApiClient;

public final class ProfileRefresh {
    /**
     * Thirty minutes in milliseconds, 1,800,000: a cache synced 31 minutes ago is 1,860,000 ms old
     * and counts as stale.
     */
    private static final long MAX_AGE_MS = 30L * 60_000L;

    public static final class Result {
        public final ScreenNetworkRequest request;
        public final int status;

        Result(ScreenNetworkRequest request, int status) {
            this.request = request;
            this.status = status;
        }
    }

    private ProfileRefresh() {
    }

    public static boolean needed(ProfileStore store, String steamId) {
        if (store == null || steamId == null || steamId.isBlank()) return false;
        SteamProfile profile = store.profile(steamId);
        long synced = store.syncedAt(steamId);
        // ProfileStore returns null when it holds another owner, and empty fields when the last
        // write had no profile, so both cases force a refresh.
        return profile == null
                || profile.avatarMedium.isBlank()
                || synced <= 0L
                || System.currentTimeMillis() - synced > MAX_AGE_MS;
    }

    public static Result refresh(ScreenNetworkRequest sync) {
        try {
            // Each check() sits between network calls, so an exception from it skips every later
            // call and write and ends in the catch below.
            sync.check();
            SteamWebApiClient api = new SteamWebApiClient();
            sync.watch(api::cancel);
            sync.check();
            SteamProfile profile = api.profile(sync.owner);
            sync.check();
            int level = api.level(sync.owner);
            sync.check();
            SteamRecentGames recent = api.recent(sync.owner, 20);
            sync.check();
            SteamBadges badges = api.badges(sync.owner);
            sync.refreshTokens(sync.expected.tokens);
            long time = System.currentTimeMillis();
            // The profile is stored before the last check, so a failure there leaves new profile
            // data beside old badges.
            new ProfileStore(sync.app).replace(sync.owner, profile, level, recent, time);
            sync.check();
            new BadgeStore(sync.app).replace(sync.owner, badges, time);
            return new Result(sync, R.string.common_sync_success);
        } catch (Exception e) {
            // Connectivity failures get the offline message; every other exception, including one
            // from check(), gets the generic failure message.
            return new Result(sync, NetworkFailure.isConnectivityFailure(e)
                    ? R.string.common_sync_offline : R.string.common_sync_failed);
        } finally {
            // Runs after success and after every failure, so the request is always finished once
            // refresh returns.
            sync.finish();
        }
    }

    public static void refresh(Context context, AuthTokens tokens) throws Exception {
        if (context == null || tokens == null || !tokens.isUsable()) {
            throw new IllegalArgumentException("tokens");
        }
        String steamId = SteamAccountUtil.steamId(tokens);
        // Nothing is fetched or stored for a blank id; any API exception below propagates before
        // either store is touched.
        if (steamId.isBlank()) throw new IllegalArgumentException("steamId");
        SteamWebApiClient api = new SteamWebApiClient();
        SteamProfile profile = api.profile(steamId);
        int level = api.level(steamId);
        SteamRecentGames recent = api.recent(steamId, 20);
        SteamBadges badges = api.badges(steamId);
        long time = System.currentTimeMillis();
        new ProfileStore(context).replace(steamId, profile, level, recent, time);
        new BadgeStore(context).replace(steamId, badges, time);
    }
}
