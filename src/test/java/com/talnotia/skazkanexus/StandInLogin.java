package com.talnotia.skazkanexus;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import standin.Accounts;
import standin.StandIn;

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

    /**
     * Signs the SteamID in under the account name the way the app commits a new login (tokens saved
     * inside a boundary change) and returns the binding a screen captures.
     */
    public static NexusPrivateUiWork.Binding signIn(Context app, String steamId, String accountName)
            throws Exception {
        Accounts accounts = StandIn.start().accounts();
        SessionBoundary.Change change = SessionBoundary.begin();
        try {
            new SteamSessionStore(app).save(new AuthTokens(steamId, accountName,
                    accounts.issue(steamId, 3600, "renew"), accounts.issue(steamId, 3600, "web")));
        } finally {
            change.close();
        }
        return NexusPrivateUiWork.capture(app, change.completedEpoch());
    }
}
