/*
 * Validates and canonicalises the HTTPS base URLs that routes name. A URL passes only with the
 * https scheme, a host, no user info, query or fragment, port 443 or none, no percent-encoding
 * and no dot segments; anything else throws IllegalArgumentException. The scheme and host are
 * lower-cased and an explicit :443 dropped. A directory base, one that paths are appended to,
 * also gets a trailing slash. The result passes again unchanged.
 */
package com.talnotia.skazka.runtime;

import java.net.URI;
import java.util.Locale;

public final class HttpsEndpointPolicy {
    private HttpsEndpointPolicy() {}

    public static String normalize(String url, boolean directory) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception invalid) {
            throw new IllegalArgumentException("endpoint_invalid", invalid);
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getRawPath().contains("%")
                || !uri.normalize().getRawPath().equals(uri.getRawPath())) {
            throw new IllegalArgumentException("endpoint_rejected");
        }
        String path = uri.getRawPath();
        if (directory && !path.endsWith("/")) path = path + "/";
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + path;
    }
}
