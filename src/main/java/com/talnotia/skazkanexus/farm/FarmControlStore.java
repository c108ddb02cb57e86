/*
 * Keeps the farm mode of one account (RUNNING, PAUSED or STOPPED, default STOPPED) in the
 * account's farm file. The dashboard and the notification read it; the service and a queue clear
 * write it.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.account.FarmAccountPreferences;

public final class FarmControlStore {
    private static final String MODE = "control_mode";

    private final Context context;
    private final String owner;
    private SharedPreferences prefs;

    public FarmControlStore(Context context, String owner) {
        this.context = context.getApplicationContext();
        this.owner = owner;
    }

    /**
     * Opened on first use and kept, so the owner is resolved once, inside the render or
     * operation scope where the first read or write happens.
     */
    private SharedPreferences prefs() {
        if (prefs == null) prefs = FarmAccountPreferences.open(context, FarmQueueStore.BASE, owner);
        return prefs;
    }

    public String ownerSteamId() {
        return prefs().getString("account_owner", "");
    }

    /** An unknown stored name reads as STOPPED. */
    public FarmMode mode() {
        try {
            return FarmMode.valueOf(prefs().getString(MODE, FarmMode.STOPPED.name()));
        } catch (IllegalArgumentException unknown) {
            return FarmMode.STOPPED;
        }
    }

    public void setMode(FarmMode mode) {
        prefs().edit().putString(MODE, mode.name()).commit();
    }
}
