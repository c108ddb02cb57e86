/*
 * The dashboard's check of the Steam connection: under one 30 000 ms attempt it tries the
 * directory's candidates in order, logs on anonymously over the TLS WebSocket, and reads at most
 * 12 frames (Multis expanded) for the logon response. The first OK logon gives the server, its
 * cell id and heartbeat interval; it then logs off and closes. A refused logon ends the check.
 */
package com.talnotia.skazkanexus.steam;

import com.talnotia.skazkanexus.steam.protocol.SteamCodec;
import com.talnotia.skazkanexus.steam.protocol.SteamFrame;
import com.talnotia.skazkanexus.steam.protocol.SteamLogonResponse;
import com.talnotia.skazkanexus.steam.protocol.SteamMessages;
import com.talnotia.skazkanexus.steam.protocol.SteamMulti;
import com.talnotia.skazkanexus.steam.ws.ConnectionAttempt;
import com.talnotia.skazkanexus.steam.ws.WebSocketTlsClient;

import java.util.concurrent.CancellationException;

public final class SteamAnonymousProbe {
    public SteamProbeResult run() throws Exception {
        try (ConnectionAttempt attempt = new ConnectionAttempt(30_000L)) {
            return attempt.execute(() -> {
                Exception last = null;
                for (CmServer server : new CmDirectoryClient().fetchCandidates(3, attempt)) {
                    try { return probe(server, attempt); }
                    catch (CancellationException | SteamLogonRejectedException stop) { throw stop; }
                    catch (Exception e) { last = e; }
                }
                if (last != null) throw last;
                throw new IllegalStateException("No Steam CM candidate");
            });
        }
    }

    private static SteamProbeResult probe(CmServer server, ConnectionAttempt attempt) throws Exception {
        try (WebSocketTlsClient socket = WebSocketTlsClient.connect(server.endpoint, attempt)) {
            socket.sendBinary(SteamMessages.anonymousLogonFrame());
            for (int i = 0; i < 12; i++) {
                attempt.remainingMillis(15_000);
                SteamLogonResponse logon = SteamAuthenticatedSession.findLogon(
                        SteamCodec.decode(socket.readBinary()), 0, new SteamMulti.ExpansionBudget());
                if (logon == null) continue;
                if (!logon.isOk()) throw new SteamLogonRejectedException(logon.result);
                try {
                    socket.sendBinary(SteamMessages.logoffFrame(logon.steamId, logon.sessionId));
                    socket.sendClose();
                } catch (Exception ignored) {
                }
                return new SteamProbeResult(server, logon.cellId, logon.heartbeatSeconds);
            }
            throw new IllegalStateException("Steam logon response timeout");
        }
    }
}
