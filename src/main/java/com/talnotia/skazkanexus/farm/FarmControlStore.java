/*
 * Keeps the farm mode of one account (RUNNING, PAUSED or STOPPED, default STOPPED) in the
 * account's farm file. The dashboard and the notification read it; the service and a queue clear
 * write it.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;

public final class FarmControlStore {
    private static final String MODE = "control_mode";

    private final FarmAccountFile file;

    public FarmControlStore(Context context, String owner) {
        file = new FarmAccountFile(context, FarmQueueStore.BASE, owner);
    }

    public String ownerSteamId() {
        return file.ownerSteamId();
    }

    /** An unknown stored name reads as STOPPED. */
    public FarmMode mode() {
        try {
            return FarmMode.valueOf(file.prefs().getString(MODE, FarmMode.STOPPED.name()));
        } catch (IllegalArgumentException unknown) {
            return FarmMode.STOPPED;
        }
    }

    public void setMode(FarmMode mode) {
        file.prefs().edit().putString(MODE, mode.name()).commit();
    }
}
