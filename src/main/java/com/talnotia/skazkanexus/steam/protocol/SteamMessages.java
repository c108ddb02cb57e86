/*
 * Builds the CM packets the client sends (logon with a refresh token or as an anonymous user,
 * games played, heartbeat, logoff), each one whole packet ready to send, and reads the bodies of
 * those it receives (logon response, logged off, playing-session state). A missing result field
 * reads as 2 (Fail), the protobuf default.
 */
package com.talnotia.skazkanexus.steam.protocol;

import java.io.IOException;

public final class SteamMessages {
    private static final int HEARTBEAT = 703;
    private static final int LOG_OFF = 706;
    private static final int GAMES_PLAYED = 5410;
    private static final int LOGON = 5514;
    private static final int PROTOCOL_VERSION = 65580;
    /** An anonymous user in the public universe: universe 1, account type 10, account 0. */
    private static final long ANONYMOUS_STEAM_ID = 0x01A0000000000000L;

    private SteamMessages() {}

    /** Another session of the account plays (blocked) and which app it plays. */
    public static final class PlayingSessionState {
        public final boolean blocked;
        public final long appId;

        public PlayingSessionState(boolean blocked, long appId) {
            this.blocked = blocked;
            this.appId = appId;
        }
    }

    /** ClientLogon with the refresh token as its access token; steamId 0 leaves it to the CM. */
    public static byte[] authorizedLogonFrame(long steamId, String refreshToken) {
        return SteamCodec.encode(LOGON, steamId, 0, new SteamCodec.Writer()
                .varint(1, PROTOCOL_VERSION).string(108, refreshToken).toByteArray());
    }

    public static byte[] anonymousLogonFrame() {
        return SteamCodec.encode(LOGON, ANONYMOUS_STEAM_ID, 0,
                new SteamCodec.Writer().varint(1, PROTOCOL_VERSION).toByteArray());
    }

    /** One games_played entry per app id, in order; no ids plays nothing. */
    public static byte[] gamesPlayedFrame(long steamId, int sessionId, int... appIds) {
        SteamCodec.Writer body = new SteamCodec.Writer();
        for (int appId : appIds) {
            body.bytes(1, new SteamCodec.Writer().fixed64(2, appId & 0xFFFFFFFFL).toByteArray());
        }
        return SteamCodec.encode(GAMES_PLAYED, steamId, sessionId, body.toByteArray());
    }

    public static byte[] heartbeatFrame(long steamId, int sessionId) {
        return SteamCodec.encode(HEARTBEAT, steamId, sessionId, new byte[0]);
    }

    public static byte[] logoffFrame(long steamId, int sessionId) {
        return SteamCodec.encode(LOG_OFF, steamId, sessionId, new byte[0]);
    }

    /**
     * SteamID and session id come from the packet header; the heartbeat interval is
     * heartbeat_seconds, or the legacy out-of-game interval when that is absent.
     */
    public static SteamLogonResponse parseLogonResponse(SteamFrame frame) throws IOException {
        long heartbeat = SteamCodec.number(frame.body, 3, 0L);
        if (heartbeat <= 0) heartbeat = SteamCodec.number(frame.body, 2, 0L);
        return new SteamLogonResponse((int) SteamCodec.number(frame.body, 1, 2L), frame.steamId,
                frame.sessionId, (int) SteamCodec.number(frame.body, 7, 0L), (int) heartbeat);
    }

    public static int parseLoggedOffResult(SteamFrame frame) throws IOException {
        return (int) SteamCodec.number(frame.body, 1, 2L);
    }

    public static PlayingSessionState parsePlayingSessionState(SteamFrame frame) throws IOException {
        return new PlayingSessionState(SteamCodec.number(frame.body, 2, 0L) != 0,
                SteamCodec.number(frame.body, 3, 0L) & 0xFFFFFFFFL);
    }
}
