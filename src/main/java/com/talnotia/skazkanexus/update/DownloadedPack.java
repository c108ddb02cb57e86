/*
 * Raw manifest, signature and payload bytes of one pack, plus its source; payload is null when the
 * download was skipped, and route is never null.
 */
package com.talnotia.skazkanexus.update;

public final class DownloadedPack {
    public final byte[] manifest;
    public final byte[] signature;
    public final byte[] payload;
    public final String route;

    public DownloadedPack(byte[] manifest, byte[] signature, byte[] payload, String route) {
        this.manifest = manifest;
        this.signature = signature;
        this.payload = payload;
        this.route = route == null ? "" : route;
    }
}
