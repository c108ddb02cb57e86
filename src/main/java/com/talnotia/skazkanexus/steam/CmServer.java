/*
 * One CM server from the directory, immutable: its WebSocket endpoint as "host:port".
 */
package com.talnotia.skazkanexus.steam;

public final class CmServer {
    public final String endpoint;

    CmServer(String endpoint) {
        this.endpoint = endpoint;
    }
}
