/*
 * Bundles what an HttpTransferClient transfer needs from the updater. Only the URI policy must be
 * implemented; every other hook defaults to empty or no-op behaviour, so a plain implementation
 * adds no headers, credentials or gating and has nothing to release on close.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.download.HttpTransferClient;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.Set;

public interface UpdateTransportAccess extends AutoCloseable {
    HttpTransferClient.UriPolicy uriPolicy();

    default Set<URI> credentialOrigins() {
        return Collections.emptySet();
    }

    default HttpTransferClient.HeaderProvider headers() {
        return uri -> Collections.emptyMap();
    }

    default HttpTransferClient.ConnectionLifecycle lifecycle() {
        return new HttpTransferClient.ConnectionLifecycle() {
        };
    }

    default HttpTransferClient.Gate gate() {
        return () -> { };
    }

    default void authorize(URI uri, HttpURLConnection connection) {
    }

    @Override
    default void close() {
    }
}
