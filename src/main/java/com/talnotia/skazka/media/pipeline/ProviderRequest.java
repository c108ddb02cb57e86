/*
 * A URI with its headers; both are required, and the header map is stored as an unmodifiable copy.
 */
package com.talnotia.skazka.media.pipeline;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

public record ProviderRequest(URI uri, Map<String, String> headers) {
    public ProviderRequest {
        Objects.requireNonNull(uri, "uri");
        headers = Map.copyOf(Objects.requireNonNull(headers, "headers"));
    }
}
