package com.talnotia.skazkanexus;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;

import standin.Accounts;

/** Stores a session for the stand-in account, with tokens as its sign-in part issues them. */
public final class StandInLogin {
    private StandInLogin() {
    }

    public static SteamSessionStore.Snapshot signIn(Context app, Accounts accounts) throws Exception {
        SteamSessionStore store = new SteamSessionStore(app);
        store.save(new AuthTokens(accounts.steamId, accounts.accountName,
                accounts.issue(accounts.steamId, 3600, "renew", "derive"), accounts.issue(accounts.steamId, 600, "web")));
        return store.snapshot();
    }
}
