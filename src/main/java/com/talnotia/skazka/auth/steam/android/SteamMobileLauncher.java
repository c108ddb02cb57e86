/*
 * Starts the Steam app through the package manager's launch intent for its package name, returning
 * false when none is given; NEW_TASK lets it start from any Context.
 */
package com.talnotia.skazka.auth.steam.android;

import android.content.Context;
import android.content.Intent;

public final class SteamMobileLauncher {
    public static final String PACKAGE = "com.valvesoftware.android.steam.community";

    private SteamMobileLauncher() {
    }

    public static boolean openApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
