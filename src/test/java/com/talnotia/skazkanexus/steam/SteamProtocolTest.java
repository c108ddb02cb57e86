/*
 * Checks the CM packet code against bytes the tests build with the CmBytes helpers.
 * SteamCodec.decode turns a packet into a SteamFrame with emsg, steamId, sessionId and body.
 * SteamMessages builds outgoing frames and parses the bodies of decoded frames. SteamMulti.expand
 * unpacks a Multi frame into its inner frames. An ExpansionBudget handed to expand keeps its count
 * across every call that gets the same instance.
 */
package com.talnotia.skazkanexus.steam;

import static com.talnotia.skazkanexus.steam.CmBytes.concat;
import static com.talnotia.skazkanexus.steam.CmBytes.field;
import static com.talnotia.skazkanexus.steam.CmBytes.hex;
import static com.talnotia.skazkanexus.steam.CmBytes.multi;
import static com.talnotia.skazkanexus.steam.CmBytes.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talnotia.skazkanexus.steam.protocol.SteamCodec;
import com.talnotia.skazkanexus.steam.protocol.SteamFrame;
import com.talnotia.skazkanexus.steam.protocol.SteamLogonResponse;
import com.talnotia.skazkanexus.steam.protocol.SteamMessages;
import com.talnotia.skazkanexus.steam.protocol.SteamMulti;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** The CM packet rules on bytes the tests make: header, protobuf fields, Multi and its budget. */
public class SteamProtocolTest {
    /**
     * One SteamID shared by the tests, so a decoded header or parsed body can be compared with the
     * value that went in.
     */
    private static final long STEAM_ID = 76561197960265729L;

    @Test
    public void packetsFollowTheHeaderAndFieldRules() throws Exception {
        // The expected values below are the assertions themselves; the empty body shows the header
        // accounts for every byte of this packet.
        SteamFrame heartbeat = SteamCodec.decode(hex("bf020080 0c000000 090100000001001001 10b960"));
        assertEquals(703, heartbeat.emsg);
        assertEquals(STEAM_ID, heartbeat.steamId);
        assertEquals(12345, heartbeat.sessionId);
        assertEquals(0, heartbeat.body.length);

        // Each app id is one games_played entry with a fixed64 game_id.
        assertArrayEquals(hex("22150080 0c000000 090100000001001001 10b960"
                        + "0a0911b801000000000000 0a0911da02000000000000"),
                SteamMessages.gamesPlayedFrame(STEAM_ID, 12345, 440, 730));
        // The refresh token goes in field 108, after protocol_version 65580.
        assertArrayEquals(hex("8a150080 0b000000 090100000001001001 1000 08ac8004e20603616263"),
                SteamMessages.authorizedLogonFrame(STEAM_ID, "abc"));
        // A negative int32 session id is a ten-byte varint and comes back as it was.
        assertEquals(-2, SteamCodec.decode(SteamMessages.heartbeatFrame(STEAM_ID, -2)).sessionId);
    }

    @Test
    public void messagesReadTheirFieldsSkipUnknownOnesAndDefaultTheResult() throws Exception {
        // Field 2 carries 9 and field 7 carries 42, the values asserted below, and field 1 is 1.
        // The raw hex pieces and field 9 sit between and around them, and the parser must get past
        // them without failing.
        byte[] body = concat(hex("2d 01020304"), field(9, new byte[] {1, 2}), field(1, 1),
                field(2, 9), field(7, 42), hex("a101 0100000000000000"));
        // steamId and sessionId are asserted to equal the values packet() put in the header
        // (STEAM_ID, 77), not anything in the body.
        SteamLogonResponse logon = SteamMessages.parseLogonResponse(
                SteamCodec.decode(packet(751, STEAM_ID, 77, body)));
        assertTrue(logon.isOk());
        assertEquals(STEAM_ID, logon.steamId);
        assertEquals(77, logon.sessionId);
        assertEquals(42, logon.cellId);
        // Without heartbeat_seconds the legacy interval counts.
        assertEquals(9, logon.heartbeatSeconds);

        // An empty LoggedOff body still parses, and the result falls back to 2.
        assertEquals(2, SteamMessages.parseLoggedOffResult(SteamCodec.decode(packet(757, 0, 0, new byte[0]))));
        // An empty logon response body gives a result for which isOk is false.
        assertFalse(SteamMessages.parseLogonResponse(SteamCodec.decode(packet(751, 0, 0, new byte[0]))).isOk());
        // field(2, 1) is read as blocked = true and field(3, 570) as appId 570.
        SteamMessages.PlayingSessionState state = SteamMessages.parsePlayingSessionState(
                SteamCodec.decode(packet(9600, 0, 0, concat(field(2, 1), field(3, 570)))));
        assertTrue(state.blocked);
        assertEquals(570L, state.appId);
    }

    @Test
    public void malformedPacketsAreRefused() {
        // The first six bytes of the valid heartbeat above; decode must throw IOException instead
        // of returning a frame.
        assertThrows(IOException.class, () -> SteamCodec.decode(hex("bf020080 0c00")));
        // Differs from the heartbeat decoded in the first test in one header byte, and that alone
        // must make decode refuse it.
        assertThrows(IOException.class, () -> SteamCodec.decode(hex("bf020080 0d000000 090100000001001001 10b960")));
        // The lambda both decodes and parses, so the test passes whichever of the two throws the
        // IOException.
        byte[] truncatedField = packet(757, 0, 0, hex("0a05 0102"));
        assertThrows(IOException.class, () -> SteamMessages.parseLoggedOffResult(SteamCodec.decode(truncatedField)));
        // A body of a single byte, which the message parser is expected to refuse with
        // IOException.
        byte[] group = packet(757, 0, 0, hex("0b"));
        assertThrows(IOException.class, () -> SteamMessages.parseLoggedOffResult(SteamCodec.decode(group)));
    }

    @Test
    public void multiExpandsRawAndGzipPayloads() throws Exception {
        // The nesting is a gzip Multi holding a heartbeat and a raw Multi, and that raw Multi
        // holds a LoggedOff with field 1 = 6.
        byte[] logoff = packet(757, STEAM_ID, 5, field(1, 6));
        byte[] inner = multi(false, logoff);
        // One expand call unpacks a single level: the inner Multi comes back as a frame with emsg
        // 1, not as its contents.
        List<SteamFrame> frames = SteamMulti.expand(SteamCodec.decode(multi(true, packet(703, 0, 0, new byte[0]), inner)),
                new SteamMulti.ExpansionBudget(), 0);
        assertEquals(2, frames.size());
        assertEquals(703, frames.get(0).emsg);
        assertEquals(1, frames.get(1).emsg);
        // Expanding that inner frame with a third argument of 1 yields the LoggedOff, whose parsed
        // result is the 6 from field 1.
        SteamFrame nested = SteamMulti.expand(frames.get(1), new SteamMulti.ExpansionBudget(), 1).get(0);
        assertEquals(6, SteamMessages.parseLoggedOffResult(nested));
    }

    @Test
    public void multiRefusesWrongSizesTruncatedRecordsAndAnExhaustedBudget() throws Exception {
        byte[] heartbeat = packet(703, 0, 0, new byte[0]);
        // One record: a 4-byte little-endian length followed by the heartbeat bytes.
        byte[] payload = concat(CmBytes.le(4, heartbeat.length), heartbeat);
        // Field 1 declares a size one byte larger than the payload that field 2 gzips, and expand
        // must reject the mismatch.
        byte[] wrongSize = packet(1, 0, 0, concat(field(1, payload.length + 1), field(2, CmBytes.gzip(payload))));
        assertThrows(IOException.class, () -> SteamMulti.expand(SteamCodec.decode(wrongSize),
                new SteamMulti.ExpansionBudget(), 0));
        // The record's length prefix says 40 bytes, but only the heartbeat follows. The test
        // relies on the heartbeat being shorter than 40 bytes, so the record runs past the end.
        byte[] truncated = packet(1, 0, 0, field(2, concat(CmBytes.le(4, 40), heartbeat)));
        assertThrows(IOException.class, () -> SteamMulti.expand(SteamCodec.decode(truncated),
                new SteamMulti.ExpansionBudget(), 0));

        // Two Multis of 10 MiB each fit a fresh budget but not one shared budget.
        SteamFrame large = SteamCodec.decode(multi(true, packet(703, 0, 0, new byte[10 << 20])));
        // 10 << 20 is 10,485,760 bytes. The first expand against this budget succeeds, and the
        // second with the same instance must throw, so the budget's limit lies between one and two
        // such expansions.
        SteamMulti.ExpansionBudget shared = new SteamMulti.ExpansionBudget();
        assertEquals(1, SteamMulti.expand(large, shared, 0).size());
        assertThrows(IOException.class, () -> SteamMulti.expand(large, shared, 1));
        // A new budget starts from zero again, so the earlier failure came from the accumulated
        // budget and not from this frame.
        assertEquals(1, SteamMulti.expand(large, new SteamMulti.ExpansionBudget(), 0).size());
    }
}
