/*
 * Holds a named route whose base URL is passed through HttpsEndpointPolicy.normalize only when the
 * route is marked usable by clients. usable() then needs both the flag and a non-empty URL.
 */
package com.talnotia.skazkanexus.update;

import com.talnotia.skazka.runtime.HttpsEndpointPolicy;

public final class RouteEndpoint {
    public final String name;
    public final String baseUrl;
    public final boolean clientUsable;

    public RouteEndpoint(String name, String baseUrl, boolean clientUsable) {
        this.name = name == null ? "" : name;
        // A null URL becomes "" and is never normalized, so that route reports not usable.
        String raw = baseUrl == null ? "" : baseUrl.trim();
        this.baseUrl = clientUsable && !raw.isEmpty()
                ? HttpsEndpointPolicy.normalize(raw, true) : raw;
        this.clientUsable = clientUsable;
    }

    public boolean usable() { return clientUsable && !baseUrl.isEmpty(); }
}
