/*
 * The CM's answer to a logon: its result code, the SteamID and session id that every later packet
 * repeats, the cell id, and the heartbeat interval in seconds.
 */
package com.talnotia.skazkanexus.steam.protocol;

public final class SteamLogonResponse {
    public final int result;
    public final long steamId;
    public final int sessionId;
    public final int cellId;
    public final int heartbeatSeconds;

    SteamLogonResponse(int result, long steamId, int sessionId, int cellId, int heartbeatSeconds) {
        this.result = result;
        this.steamId = steamId;
        this.sessionId = sessionId;
        this.cellId = cellId;
        this.heartbeatSeconds = heartbeatSeconds;
    }

    /** Result 1 is OK; every other code is a refusal. */
    public boolean isOk() {
        return result == 1;
    }
}
