/*
 * Builds the SteamAuthApi the app signs in and renews tokens with: the device name that Steam
 * shows in its confirmation, the app's User-Agent, and the caller's connection lifecycle, so the
 * caller's guard, deadline and cancellation reach every request. A new client is built per call.
 */
package com.talnotia.skazkanexus.steam;

import com.talnotia.skazka.auth.steam.FormHttpClient;
import com.talnotia.skazka.auth.steam.SteamAuthApi;
import com.talnotia.skazka.download.HttpTransferClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

public final class SteamAuthClients {
    private static final String DEVICE_NAME = "Skazka Nexus";
    private static final String USER_AGENT = "Skazka Nexus/0.8.85";

    private SteamAuthClients() {}

    public static SteamAuthApi create(HttpTransferClient.ConnectionLifecycle lifecycle) {
        return new SteamAuthApi(DEVICE_NAME, USER_AGENT, new FormHttpClient.ConnectionLifecycle() {
            @Override
            public void beforeOpen(URI uri) throws IOException {
                lifecycle.beforeOpen(uri);
            }

            @Override
            public void opened(URI uri, HttpURLConnection connection) {
                lifecycle.opened(uri, connection);
            }

            @Override
            public void closed(URI uri, HttpURLConnection connection) {
                lifecycle.closed(uri, connection);
            }
        });
    }
}
