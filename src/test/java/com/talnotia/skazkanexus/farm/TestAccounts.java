package com.talnotia.skazkanexus.farm;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;

import standin.StandIn;

/** Signs a stand-in account in the way the app commits a new login. */
final class TestAccounts {
    private TestAccounts() {}

    /** Saves tokens for the SteamID inside a boundary change and returns the binding a screen captures. */
    static NexusPrivateUiWork.Binding signIn(Context app, String steamId) throws Exception {
        StandIn standIn = StandIn.start();
        SessionBoundary.Change change = SessionBoundary.begin();
        try {
            new SteamSessionStore(app).save(new AuthTokens(steamId, "farm-" + steamId,
                    standIn.accounts().issue(steamId, 3600, "renew"),
                    standIn.accounts().issue(steamId, 3600, "web")));
        } finally {
            change.close();
        }
        return NexusPrivateUiWork.capture(app, change.completedEpoch());
    }
}
