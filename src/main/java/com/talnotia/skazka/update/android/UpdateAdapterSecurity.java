/*
 * URL hygiene that holds for every update adapter, whatever its configuration: a URI is allowed
 * only as plain HTTPS with a host, no user info or fragment, the default port, no
 * percent-encoding and no dot segments. Only the external hand-off purposes may carry a query,
 * since they open pages outside the updater. Any failure, a null URI included, is a refusal and
 * never an exception, so record constructors can turn it into their own error.
 */
package com.talnotia.skazka.update.android;

import java.net.URI;

public final class UpdateAdapterSecurity {
    private UpdateAdapterSecurity() {
    }

    public static boolean allowedUri(URI uri, UpdateAdapter.Purpose purpose) {
        try {
            if (uri == null || purpose == null) return false;
            boolean handoff = purpose == UpdateAdapter.Purpose.EXTERNAL_HANDOFF
                    || purpose == UpdateAdapter.Purpose.EXTERNAL_HANDOFF_METADATA;
            String path = uri.getRawPath();
            return "https".equals(uri.getScheme())
                    && uri.getHost() != null && !uri.getHost().isEmpty()
                    && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && (handoff || uri.getRawQuery() == null)
                    && path != null && path.equals(uri.getPath())
                    && uri.normalize().equals(uri);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
