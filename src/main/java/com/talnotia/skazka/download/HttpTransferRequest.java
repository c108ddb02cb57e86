/*
 * One transfer for HttpTransferClient: the URI, extra request headers, the most bytes the body may
 * have, how many times a failed attempt is retried, the connect and read timeouts in
 * milliseconds, the Content-Type prefix the reply must have ("" takes any), and whether a partial
 * file left by an earlier attempt may be resumed.
 */
package com.talnotia.skazka.download;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

public record HttpTransferRequest(
        URI uri,
        Map<String, String> headers,
        long maxBytes,
        int retries,
        int connectTimeoutMs,
        int readTimeoutMs,
        String expectedContentType,
        boolean resume
) {
    public HttpTransferRequest {
        Objects.requireNonNull(uri, "uri");
        headers = headers == null ? Map.of() : Map.copyOf(headers);
        expectedContentType = expectedContentType == null ? "" : expectedContentType;
    }
}
