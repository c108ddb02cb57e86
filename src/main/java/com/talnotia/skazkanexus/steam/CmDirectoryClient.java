/*
 * Asks the Steam directory for CM servers that take WebSocket connections and returns at most
 * maxCount of them in the directory's order. The call runs under the connection attempt: its
 * timeouts come from the attempt's remaining time, and the attempt disconnects it when it expires
 * or is cancelled.
 */
package com.talnotia.skazkanexus.steam;

import com.talnotia.skazkanexus.steam.ws.ConnectionAttempt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class CmDirectoryClient {
    private static final String CM_LIST =
            "https://api.steampowered.com/ISteamDirectory/GetCMListForConnect/v1/?cellid=0&cmtype=websockets";

    public List<CmServer> fetchCandidates(int maxCount, ConnectionAttempt attempt) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CM_LIST).openConnection();
        attempt.register(connection::disconnect);
        try {
            connection.setConnectTimeout(attempt.remainingMillis(15_000));
            connection.setReadTimeout(attempt.remainingMillis(15_000));
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("cm_directory_http_" + status);
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONArray list = new JSONObject(body).getJSONObject("response").optJSONArray("serverlist");
            List<CmServer> servers = new ArrayList<>();
            for (int i = 0; list != null && i < list.length() && servers.size() < maxCount; i++) {
                JSONObject entry = list.getJSONObject(i);
                String endpoint = entry.optString("endpoint", "");
                if ("websockets".equals(entry.optString("type")) && !endpoint.isEmpty()) {
                    servers.add(new CmServer(endpoint));
                }
            }
            return servers;
        } finally {
            connection.disconnect();
        }
    }
}
