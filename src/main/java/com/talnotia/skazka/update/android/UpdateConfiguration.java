/*
 * Holds one application's update identity, registry and asset origins and display colours, and
 * rejects at construction any origin that is not a plain HTTPS URL. The allows method then applies
 * the same URL shape rules to a candidate, plus a host, port and asset-root prefix match.
 */
package com.talnotia.skazka.update.android;

import java.net.URI;

/** Immutable non-secret configuration for one update-enabled application. */
public record UpdateConfiguration(
    String appId,
    String registryUrl,
    String assetRoot,
    boolean english,
    boolean light,
    int background,
    int surface,
    int text,
    int muted,
    int accent)
{
    public interface Source { UpdateConfiguration updateConfiguration(); }

    public UpdateConfiguration
    {
        if (appId == null || !appId.matches("[a-z0-9-]{1,80}"))
            throw new IllegalArgumentException("Invalid app identity");
        URI registry = URI.create(registryUrl);
        URI asset = URI.create(assetRoot);
        // Each origin must be HTTPS with a host, no user info, query or fragment, port absent or
        // 443, no percent-encoding and no dot segments.
        for (URI origin : new URI[] { registry, asset })
            if (!"https".equals(origin.getScheme()) || origin.getHost() == null
                    || origin.getUserInfo() != null || origin.getQuery() != null
                    || origin.getFragment() != null
                    || (origin.getPort() != -1 && origin.getPort() != 443)
                    || !origin.getRawPath().equals(origin.getPath())
                    || !origin.normalize().equals(origin))
                throw new IllegalArgumentException("An explicit HTTPS origin is required");
        if (!assetRoot.endsWith("/"))
            throw new IllegalArgumentException("Asset root must end with a slash");
    }

    /** Checks that a candidate URL is a plain HTTPS location under the asset root. */
    public boolean allows(String candidate)
    {
        try {
            URI uri = URI.create(candidate);
            URI root = URI.create(assetRoot);
            // Ports are compared as written: a root without a port has port -1, so a candidate
            // that spells out :443 is refused.
            return "https".equals(uri.getScheme()) && root.getHost().equals(uri.getHost())
                    && uri.getPort() == root.getPort() && uri.getUserInfo() == null
                    && uri.getQuery() == null && uri.getFragment() == null
                    && uri.getRawPath().equals(uri.getPath()) && uri.normalize().equals(uri)
                    && candidate.startsWith(assetRoot);
        } catch (RuntimeException ignored) {
            // Malformed or null candidates make URI.create throw, and this turns that into a plain
            // refusal.
            return false;
        }
    }
}
