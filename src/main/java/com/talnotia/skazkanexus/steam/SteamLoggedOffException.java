/*
 * Thrown by readFrame when a received frame reports a logoff; carries that result code.
 */
package com.talnotia.skazkanexus.steam;

public final class SteamLoggedOffException extends Exception {
    public final int result;

    public SteamLoggedOffException(int result) {
        super("steam_logged_off_" + result);
        this.result = result;
    }
}
