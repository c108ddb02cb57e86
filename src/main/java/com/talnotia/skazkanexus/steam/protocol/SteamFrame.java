/*
 * One decoded CM packet: its message number (without the protobuf flag), the SteamID and session
 * id from its header, and the body that follows the header.
 */
package com.talnotia.skazkanexus.steam.protocol;

public final class SteamFrame {
    public final int emsg;
    public final long steamId;
    public final int sessionId;
    public final byte[] body;

    SteamFrame(int emsg, long steamId, int sessionId, byte[] body) {
        this.emsg = emsg;
        this.steamId = steamId;
        this.sessionId = sessionId;
        this.body = body;
    }
}
