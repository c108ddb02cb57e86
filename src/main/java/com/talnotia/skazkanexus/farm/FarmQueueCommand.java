/*
 * Applies one edit of the farm queue for the account a screen was bound to, and tells a running
 * farm to re-plan. execute refuses (DEFERRED) when the session epoch moved on, the login changed
 * or the account is not the live one, and on any failure. Otherwise, holding SessionBoundary.EFFECTS,
 * it runs the mutation on that account's FarmQueueStore inside a farm operation scope (which first
 * settles any pending drop observation) under the account's mutation lock. When a session is
 * wanted for the account, it then sends REFRESH_FARM_PLAN to the service and answers
 * REFRESH_REQUESTED; else SAVED. report shows the result as a short toast.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;
import android.widget.Toast;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.account.FarmAccountPreferences;
import com.talnotia.skazkanexus.net.ServiceAccountHandoff;
import com.talnotia.skazkanexus.service.SessionStateStore;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;

public final class FarmQueueCommand {
    private static final String REFRESH_FARM_PLAN = "com.talnotia.skazkanexus.action.REFRESH_FARM_PLAN";

    public enum Result {
        SAVED,
        REFRESH_REQUESTED,
        DEFERRED
    }

    @FunctionalInterface
    public interface Mutation {
        void apply(FarmQueueStore store);
    }

    private FarmQueueCommand() {}

    public static Result execute(Context app, SteamSessionStore.Snapshot expected, long epoch,
            Mutation mutation) {
        try {
            synchronized (SessionBoundary.EFFECTS) {
                String owner = SteamAccountUtil.steamId(expected.tokens);
                if (!SessionBoundary.current(epoch) || owner.isEmpty()
                        || !AccountContext.current(new SteamSessionStore(app), expected)
                        || !owner.equals(AccountContext.id(app))) return Result.DEFERRED;
                try (FarmAccountPreferences.Scope ignored = FarmAccountPreferences.operation(app, owner)) {
                    synchronized (FarmAccountPreferences.mutationLock(app, owner)) {
                        mutation.apply(new FarmQueueStore(app, owner));
                    }
                }
                if (!new SessionStateStore(app).desiredForOwner(owner)) return Result.SAVED;
                try {
                    app.startService(ServiceAccountHandoff.intent(app, expected, epoch, REFRESH_FARM_PLAN));
                    return Result.REFRESH_REQUESTED;
                } catch (Exception notStarted) {
                    // The edit is saved; the farm picks it up at its next plan.
                    return Result.SAVED;
                }
            }
        } catch (Exception refused) {
            return Result.DEFERRED;
        }
    }

    /** A deferred edit asks for sign-in when no account is signed in, else reports a failure. */
    public static void report(Context context, Result result) {
        int text = switch (result) {
            case SAVED -> R.string.common_sync_success;
            case REFRESH_REQUESTED -> R.string.farm_queue_refresh_pending;
            case DEFERRED -> AccountContext.id(context).isEmpty()
                    ? R.string.farm_queue_sign_in_required : R.string.common_sync_failed;
        };
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
