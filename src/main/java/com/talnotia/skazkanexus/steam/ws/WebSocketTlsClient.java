/*
 * A WebSocket client (RFC 6455) over TLS for one CM connection. connect opens TLS to the endpoint's
 * host and port with host name verification, upgrades GET /cmsocket/ and checks the server's
 * accept key. Every frame sent is masked with a fresh key; sends hold a write lock, and a gated
 * send asks its gate once, under that lock, just before writing, and throws when it refuses.
 * readBinary returns the next whole binary message, answering pings and a close on the way, and
 * refuses masked or malformed server frames. close shuts the socket at once from any thread, which
 * ends a blocked read or write.
 */
package com.talnotia.skazkanexus.steam.ws;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class WebSocketTlsClient implements Closeable {
    /**
     * Appended to the client key before SHA-1 hashing in acceptKey; the server must send back the
     * Base64 of that digest.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * 16 << 20 is 16,777,216 bytes, the limit for one message with all its fragments joined.
     */
    private static final int MAX_MESSAGE = 16 << 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * close shuts this plain socket directly, which makes a read or write blocked on the TLS
     * streams above it fail.
     */
    private final Socket raw;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Holding this around each frame write keeps pongs, close replies and sends from interleaving
     * their bytes.
     */
    private final Object writeLock = new Object();
    /**
     * Makes sure at most one close frame is written, whether from sendClose or as the reply to a
     * server close.
     */
    private final AtomicBoolean closeSent = new AtomicBoolean();

    private WebSocketTlsClient(Socket raw, SSLSocket tls) throws IOException {
        this.raw = raw;
        // The handshake and frame reads share this buffer, so any bytes that arrive right after
        // the response head stay available to readBinary.
        this.in = new BufferedInputStream(tls.getInputStream());
        this.out = tls.getOutputStream();
    }

    /** Connects to "host:port" (443 when no port is given) under the attempt. */
    public static WebSocketTlsClient connect(String endpoint, ConnectionAttempt attempt) throws IOException {
        // lastIndexOf splits "host:27020" into "host" and 27020; a non-numeric port throws before
        // any socket exists.
        int colon = endpoint.lastIndexOf(':');
        String host = colon < 0 ? endpoint : endpoint.substring(0, colon);
        int port = colon < 0 ? 443 : Integer.parseInt(endpoint.substring(colon + 1));
        Socket raw = new Socket();
        attempt.register(raw);
        try {
            raw.connect(new InetSocketAddress(host, port), attempt.remainingMillis(Integer.MAX_VALUE));
            // Layers TLS over the connected socket; the true flag makes closing the TLS socket
            // close raw too.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(raw, host, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            // "HTTPS" makes the handshake check the certificate's names against host.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            WebSocketTlsClient client = new WebSocketTlsClient(raw, tls);
            // The Host header leaves out port 443 and otherwise carries it, e.g. "host:27020".
            client.upgrade(port == 443 ? host : host + ":" + port);
            return client;
        } catch (IOException | RuntimeException e) {
            try {
                raw.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    private void upgrade(String hostHeader) throws IOException {
        // 16 random bytes encode to the 24-character key the protocol requires.
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        String key = Base64.getEncoder().encodeToString(nonce);
        out.write(("GET /cmsocket/ HTTP/1.1\r\nHost: " + hostHeader + "\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
        String[] lines = readHead().split("\r\n");
        // "HTTP/1.1 101 Switching Protocols" splits so that status[1] is "101".
        String[] status = lines[0].split(" ");
        if (status.length < 2 || !status[0].startsWith("HTTP/1.") || !"101".equals(status[1])) {
            throw new IOException("ws_upgrade_refused: " + lines[0]);
        }
        String upgrade = "";
        String connection = "";
        String accept = "";
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines without a colon, or starting with one, are skipped, including the blank lines
            // at the end of the head.
            if (colon <= 0) continue;
            String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = lines[i].substring(colon + 1).trim();
            if (name.equals("upgrade")) upgrade = value;
            else if (name.equals("connection")) connection = value.toLowerCase(Locale.ROOT);
            else if (name.equals("sec-websocket-accept")) accept = value;
        }
        boolean upgraded = false;
        // Connection may carry several tokens, so "keep-alive, Upgrade" passes once lowercased and
        // trimmed.
        for (String token : connection.split(",")) upgraded |= token.trim().equals("upgrade");
        if (!upgrade.equalsIgnoreCase("websocket") || !upgraded || !accept.equals(acceptKey(key))) {
            throw new IOException("ws_upgrade_invalid");
        }
    }

    private String readHead() throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        // matched counts how much of CR LF CR LF has been seen; a stray CR restarts the count at
        // 1, so "\r\r\n\r\n" still ends the head.
        while (matched < 4) {
            int b = in.read();
            if (b < 0) throw new EOFException("ws_upgrade_eof");
            // Checked before each write, so the head never exceeds 8192 bytes.
            if (head.size() >= 8192) throw new IOException("ws_upgrade_too_large");
            head.write(b);
            matched = b == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        // ISO-8859-1 maps every byte to one char, so decoding cannot fail.
        return head.toString(StandardCharsets.ISO_8859_1.name());
    }

    private static String acceptKey(String key) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The payload of the next binary message, its fragments joined. A ping is answered with a
     * pong and a pong is ignored; a close from the server is answered and ends the read with
     * EOFException.
     */
    public byte[] readBinary() throws IOException {
        // Stays null until a binary frame opens a message; a continuation before that is a
        // protocol error.
        ByteArrayOutputStream message = null;
        while (true) {
            int first = readByte();
            int second = readByte();
            int opcode = first & 0x0F;
            boolean fin = (first & 0x80) != 0;
            // Nonzero reserved bits, or the mask bit set by the server, fail the read and close
            // the socket.
            if ((first & 0x70) != 0 || (second & 0x80) != 0) throw fail("ws_protocol_error");
            long length = second & 0x7F;
            // 126 means a 16-bit length follows and 127 a 64-bit one; a 64-bit value with its top
            // bit set reads as negative and is rejected further down.
            if (length == 126) length = readLength(2);
            else if (length == 127) length = readLength(8);
            if (opcode >= 8) {
                // Control frames may arrive between fragments but must be unfragmented and at most
                // 125 bytes.
                if (!fin || length > 125) throw fail("ws_protocol_error");
                byte[] payload = readPayload((int) length);
                if (opcode == 0x9) {
                    synchronized (writeLock) {
                        writeFrame(0xA, payload);
                    }
                } else if (opcode == 0x8) {
                    if (closeSent.compareAndSet(false, true)) {
                        synchronized (writeLock) {
                            // Only the two-byte status code is echoed; any reason text is dropped.
                            writeFrame(0x8, payload.length >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0]);
                        }
                    }
                    close();
                    // A payload of 0x03 0xE8 yields "ws_closed_1000"; with no status the code is
                    // 1005.
                    throw new EOFException("ws_closed_" + (payload.length >= 2
                            ? ((payload[0] & 0xFF) << 8 | payload[1] & 0xFF) : 1005));
                } else if (opcode != 0xA) {
                    throw fail("ws_protocol_error");
                }
                continue;
            }
            // Text frames and unknown data opcodes fall to the error branch, so only binary
            // messages are returned.
            if (opcode == 0x2 && message == null) message = new ByteArrayOutputStream();
            else if (opcode != 0x0 || message == null) throw fail("ws_protocol_error");
            // Subtracting the bytes already joined bounds the whole message: after 16,000,000
            // bytes, a frame over 777,216 bytes fails.
            if (length < 0 || length > MAX_MESSAGE - message.size()) throw fail("ws_message_too_large");
            message.write(readPayload((int) length));
            if (fin) return message.toByteArray();
        }
    }

    /** Sends one binary message when the gate, asked under the write lock, allows it. */
    public void sendBinary(byte[] payload, BooleanSupplier gate) throws IOException {
        synchronized (writeLock) {
            // Checking inside the lock means no other frame can be written between the gate's
            // answer and this write; a refusal throws an unchecked CancellationException.
            if (!gate.getAsBoolean()) throw new CancellationException("ws_send_gate_closed");
            writeFrame(0x2, payload);
        }
    }

    public void sendBinary(byte[] payload) throws IOException {
        synchronized (writeLock) {
            writeFrame(0x2, payload);
        }
    }

    /** Sends a close with status 1000, once. */
    public void sendClose() throws IOException {
        // A second call, or one made after a server close was answered, writes nothing.
        if (!closeSent.compareAndSet(false, true)) return;
        synchronized (writeLock) {
            // 0x03 0xE8 is status 1000 in network byte order.
            writeFrame(0x8, new byte[] {0x03, (byte) 0xE8});
        }
    }

    @Override
    public void close() {
        try {
            raw.close();
        } catch (IOException ignored) {
        }
    }

    private void writeFrame(int opcode, byte[] payload) throws IOException {
        int length = payload.length;
        // e.g. a 300-byte payload gives 126 in the second byte, then 0x01 0x2C.
        int lengthBytes = length < 126 ? 0 : length < 65536 ? 2 : 8;
        byte[] frame = new byte[2 + lengthBytes + 4 + length];
        frame[0] = (byte) (0x80 | opcode);
        frame[1] = (byte) (0x80 | (lengthBytes == 0 ? length : lengthBytes == 2 ? 126 : 127));
        for (int i = 0; i < lengthBytes; i++) {
            // The cast to long keeps the shifts of 32 and more in the 8-byte form correct, so its
            // top four bytes come out zero.
            frame[2 + i] = (byte) ((long) length >>> (8 * (lengthBytes - 1 - i)));
        }
        int maskAt = 2 + lengthBytes;
        byte[] mask = new byte[4];
        RANDOM.nextBytes(mask);
        System.arraycopy(mask, 0, frame, maskAt, 4);
        for (int i = 0; i < length; i++) {
            // i & 3 cycles through the four mask bytes.
            frame[maskAt + 4 + i] = (byte) (payload[i] ^ mask[i & 3]);
        }
        out.write(frame);
        out.flush();
    }

    private IOException fail(String reason) {
        // Any protocol failure closes the connection; the caller throws the returned exception.
        close();
        return new IOException(reason);
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException("ws_eof");
        return b;
    }

    private long readLength(int bytes) throws IOException {
        long length = 0;
        for (int i = 0; i < bytes; i++) length = length << 8 | readByte();
        return length;
    }

    private byte[] readPayload(int length) throws IOException {
        // readNBytes returns fewer bytes only at end of stream, which is turned into EOFException.
        byte[] payload = in.readNBytes(length);
        if (payload.length != length) throw new EOFException("ws_eof");
        return payload;
    }
}
