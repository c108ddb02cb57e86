/*
 * Reads and writes CM packets and the protobuf fields inside them. A packet starts with its
 * message number; with the protobuf flag set, a length and a CMsgProtoBufHeader follow (field 1
 * steamid, field 2 client_sessionid), otherwise the 36-byte extended header. The body comes after
 * the header; header integers are little-endian. Fields follow the proto2 wire rules: a varint tag
 * (field number and wire type) before each value, unknown fields skipped by their wire type, and
 * the last value of a field wins.
 */
package com.talnotia.skazkanexus.steam.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SteamCodec {
    static final int PROTO_FLAG = 0x80000000;
    private static final int EXTENDED_HEADER = 36;

    private SteamCodec() {}

    /** Decodes one whole packet; a short or malformed packet throws. */
    public static SteamFrame decode(byte[] packet) throws IOException {
        if (packet.length < 8) throw new IOException("cm_packet_short");
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        int emsg = in.getInt(0);
        if ((emsg & PROTO_FLAG) == 0) {
            // emsg, header size, header version, target job, source job, canary, steamid, session.
            if (packet.length < EXTENDED_HEADER || packet[4] != EXTENDED_HEADER) {
                throw new IOException("cm_header_invalid");
            }
            return new SteamFrame(emsg, in.getLong(24), in.getInt(32),
                    Arrays.copyOfRange(packet, EXTENDED_HEADER, packet.length));
        }
        int headerLength = in.getInt(4);
        if (headerLength < 0 || headerLength > packet.length - 8) throw new IOException("cm_header_length");
        byte[] header = Arrays.copyOfRange(packet, 8, 8 + headerLength);
        return new SteamFrame(emsg & ~PROTO_FLAG, number(header, 1, 0L), (int) number(header, 2, 0L),
                Arrays.copyOfRange(packet, 8 + headerLength, packet.length));
    }

    /** A protobuf packet whose header carries the SteamID and session id. */
    static byte[] encode(int emsg, long steamId, int sessionId, byte[] body) {
        byte[] header = new Writer().fixed64(1, steamId).varint(2, sessionId).toByteArray();
        ByteBuffer out = ByteBuffer.allocate(8 + header.length + body.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(emsg | PROTO_FLAG).putInt(header.length).put(header).put(body);
        return out.array();
    }

    /** The last varint or fixed value of the field, or the fallback when it is absent. */
    static long number(byte[] message, int field, long fallback) throws IOException {
        List<Object> values = values(message, field);
        if (values.isEmpty()) return fallback;
        Object last = values.get(values.size() - 1);
        if (!(last instanceof Long)) throw new IOException("proto_wire_type");
        return (Long) last;
    }

    /** The last length-delimited value of the field, or null when it is absent. */
    static byte[] bytes(byte[] message, int field) throws IOException {
        List<Object> values = values(message, field);
        if (values.isEmpty()) return null;
        Object last = values.get(values.size() - 1);
        if (!(last instanceof byte[])) throw new IOException("proto_wire_type");
        return (byte[]) last;
    }

    /** Every value of the field in order: Long for varint and fixed types, byte[] otherwise. */
    static List<Object> values(byte[] message, int field) throws IOException {
        List<Object> values = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (in.hasRemaining()) {
                long tag = varint(in);
                int number = (int) (tag >>> 3);
                if (number <= 0) throw new IOException("proto_field_number");
                Object value;
                switch ((int) (tag & 7)) {
                    case 0: value = varint(in); break;
                    case 1: value = in.getLong(); break;
                    case 5: value = in.getInt() & 0xFFFFFFFFL; break;
                    case 2:
                        long length = varint(in);
                        if (length < 0 || length > in.remaining()) throw new IOException("proto_truncated");
                        byte[] data = new byte[(int) length];
                        in.get(data);
                        value = data;
                        break;
                    default: throw new IOException("proto_wire_type");
                }
                if (number == field) values.add(value);
            }
        } catch (java.nio.BufferUnderflowException e) {
            throw new IOException("proto_truncated", e);
        }
        return values;
    }

    private static long varint(ByteBuffer in) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            byte b = in.get();
            value |= (long) (b & 0x7F) << shift;
            if (b >= 0) return value;
        }
        throw new IOException("proto_varint");
    }

    /** Writes protobuf fields in the order they are added. */
    static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /** An int32 is sign-extended, so a negative one takes ten bytes. */
        Writer varint(int field, long value) {
            raw(field << 3);
            raw(value);
            return this;
        }

        Writer fixed64(int field, long value) {
            raw(field << 3 | 1);
            for (int i = 0; i < 8; i++) out.write((int) (value >>> (8 * i)));
            return this;
        }

        Writer bytes(int field, byte[] value) {
            raw(field << 3 | 2);
            raw(value.length);
            out.write(value, 0, value.length);
            return this;
        }

        Writer string(int field, String value) {
            return bytes(field, value.getBytes(StandardCharsets.UTF_8));
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }

        private void raw(long value) {
            while ((value & ~0x7FL) != 0) {
                out.write((int) (value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.write((int) value);
        }
    }
}
