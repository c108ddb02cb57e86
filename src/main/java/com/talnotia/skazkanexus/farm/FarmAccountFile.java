/*
 * One account's farm file for the farm stores: opened on first use and kept, so the owner is
 * resolved once, inside the render or operation scope where the first read or write happens.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.account.FarmAccountPreferences;

final class FarmAccountFile {
    private final Context context;
    private final String base;
    private final String owner;
    private SharedPreferences prefs;

    FarmAccountFile(Context context, String base, String owner) {
        this.context = context.getApplicationContext();
        this.base = base;
        this.owner = owner;
    }

    SharedPreferences prefs() {
        if (prefs == null) prefs = FarmAccountPreferences.open(context, base, owner);
        return prefs;
    }

    /** The account the file belongs to, "" when none. */
    String ownerSteamId() {
        return prefs().getString("account_owner", "");
    }
}
