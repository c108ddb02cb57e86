/*
 * Thrown when a logon response is not OK; carries its result code and ends connect without trying
 * another server.
 */
package com.talnotia.skazkanexus.steam;

public final class SteamLogonRejectedException extends Exception {
    public final int result;

    public SteamLogonRejectedException(int result) {
        super("Steam logon result " + result);
        this.result = result;
    }
}
