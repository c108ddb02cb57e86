/*
 * Immutable holder of a CM server with its cell id and heartbeat interval in seconds, all set once
 * at construction.
 */
package com.talnotia.skazkanexus.steam;

public final class SteamProbeResult {
    public final CmServer server;
    public final int cellId;
    public final int heartbeatSeconds;

    public SteamProbeResult(CmServer server, int cellId, int heartbeatSeconds) {
        this.server = server;
        this.cellId = cellId;
        this.heartbeatSeconds = heartbeatSeconds;
    }
}
