/*
 * Process-wide resumed flag held in an AtomicBoolean so any thread can set it;
 * SteamAuthReturnController polls it through resumed().
 */
package com.talnotia.skazka.auth.steam.android;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AuthAppVisibility {
    private static final AtomicBoolean RESUMED = new AtomicBoolean(false);

    private AuthAppVisibility() {
    }

    public static void setResumed(boolean resumed) {
        RESUMED.set(resumed);
    }

    public static boolean resumed() {
        return RESUMED.get();
    }
}
