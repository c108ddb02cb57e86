/*
 * Tests HttpsEndpointPolicy.normalize and its use by RuntimeRegistry.parse. Accepted URLs come
 * back in a canonical form, with lowercase scheme and host and the default port 443 dropped.
 * Normalizing that form again returns it unchanged. With true a trailing slash is added, and with
 * false the path is kept as written.
 */
package com.talnotia.skazka.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.talnotia.skazkanexus.update.ControlPlaneClient;
import com.talnotia.skazkanexus.update.RouteEndpoint;
import com.talnotia.skazkanexus.update.RuntimeRegistry;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Which route URLs the policy takes, in what form, and which it refuses. */
public class HttpsEndpointPolicyTest {
    @Test
    public void acceptedUrlsAreCanonicalAndStayUnchangedWhenNormalizedAgain() {
        assertEquals("https://primary.example/skazka-nexus/",
                HttpsEndpointPolicy.normalize("HTTPS://Primary.Example:443/skazka-nexus", true));
        assertEquals("https://product-api.example",
                HttpsEndpointPolicy.normalize("https://product-api.example", false));
        assertEquals("https://product-api.example/",
                HttpsEndpointPolicy.normalize("https://product-api.example/", false));
        // Every usable bootstrap route's base URL must already be canonical under both settings.
        for (RouteEndpoint route : ControlPlaneClient.bootstrapRoutes()) {
            if (route.usable()) {
                assertEquals(route.baseUrl, HttpsEndpointPolicy.normalize(route.baseUrl, true));
                assertEquals(route.baseUrl, HttpsEndpointPolicy.normalize(route.baseUrl, false));
            }
        }
    }

    @Test
    public void refusedUrlsThrowAndRejectTheRegistryThatNamesThem() {
        // Refused: plain http, no host, user info, a port other than 443, a query, a fragment, dot
        // segments written plainly or percent-encoded, and text that is not a URL.
        String[] refused = {
                "http://primary.example/",
                "https:///path",
                "https://user@primary.example/",
                "https://primary.example:8443/",
                "https://primary.example/?q=1",
                "https://primary.example/#top",
                "https://primary.example/a/../b/",
                "https://primary.example/%2e%2e/",
                "not a url",
        };
        for (String url : refused) {
            assertThrows(url, IllegalArgumentException.class, () -> HttpsEndpointPolicy.normalize(url, true));
        }
        byte[] registry = ("route.1.name=SERVER\nroute.1.url=http://primary.example/\n"
                + "route.1.clientUsable=true\n").getBytes(StandardCharsets.UTF_8);
        // parse throws on a registry that names one refused URL.
        assertThrows(IllegalArgumentException.class, () -> RuntimeRegistry.parse(registry));
    }
}
