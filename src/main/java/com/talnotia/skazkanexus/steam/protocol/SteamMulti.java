/*
 * Expands a Multi packet (CMsgMulti: field 1 size_unzipped, field 2 message_body) into the packets
 * it carries. A body with size_unzipped above 0 is gzip and must inflate to exactly that many
 * bytes; the payload is a run of records, each a little-endian uint32 length and one packet. The
 * budget for one received frame is shared by every Multi nested inside it and is charged before
 * anything is inflated; nesting deeper than MAX_DEPTH is refused.
 */
package com.talnotia.skazkanexus.steam.protocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class SteamMulti {
    static final int MAX_DEPTH = 4;

    private SteamMulti() {}

    /** Inflated bytes that one received frame may expand to, over all its nested Multis. */
    public static final class ExpansionBudget {
        static final long BYTES = 16L << 20;
        private long remaining = BYTES;

        public ExpansionBudget() {}

        void charge(long bytes) throws IOException {
            if (bytes > remaining) throw new IOException("cm_multi_budget");
            remaining -= bytes;
        }
    }

    public static List<SteamFrame> expand(SteamFrame multi, ExpansionBudget budget, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("Nested Multi depth");
        long sizeUnzipped = SteamCodec.number(multi.body, 1, 0L) & 0xFFFFFFFFL;
        byte[] body = SteamCodec.bytes(multi.body, 2);
        if (body == null) body = new byte[0];
        byte[] payload = sizeUnzipped > 0 ? inflate(body, sizeUnzipped, budget) : body;
        List<SteamFrame> frames = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        while (in.hasRemaining()) {
            int length = in.remaining() < 4 ? -1 : in.getInt();
            if (length < 0 || length > in.remaining()) throw new IOException("cm_multi_truncated");
            byte[] packet = new byte[length];
            in.get(packet);
            frames.add(SteamCodec.decode(packet));
        }
        return frames;
    }

    private static byte[] inflate(byte[] body, long size, ExpansionBudget budget) throws IOException {
        budget.charge(size);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            byte[] out = in.readNBytes((int) size);
            if (out.length != size || in.read() != -1) throw new IOException("cm_multi_size");
            return out;
        }
    }
}
