/*
 * Tests NodeIdentityCore's request signing. After initialize, authorizeConnection must add headers
 * for the node ref, the public key, the time and an Ed25519 signature, and leave the node ref
 * unchanged. The test rebuilds the ref from the key, checks the time, and verifies the signature
 * with Tink.
 */
package com.talnotia.skazka.nodeidentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.crypto.tink.subtle.Ed25519Verify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class NodeIdentityCoreTest {
    @Test
    public void requestsCarryASignatureThatTheNamedNodesKeyVerifies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // initialize runs before nodeRef and authorizeConnection are used.
        NodeIdentityCore.initialize(context);
        String node = NodeIdentityCore.nodeRef(context);
        // Plain http: an https connection made before the stand-in writes its trust store would
        // leave this JVM's default TLS context broken for the tests that follow.
        URL url = new URL("http://telemetry.example/api/observability");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");

        NodeIdentityCore.authorizeConnection(context, connection);

        assertEquals(node, NodeIdentityCore.nodeRef(context));
        assertEquals(node, connection.getRequestProperty("X-Skazka-Node"));
        // The key header is URL-safe Base64.
        byte[] key = Base64.getUrlDecoder().decode(connection.getRequestProperty("X-Skazka-Node-Key"));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key);
        // The node ref is "n1-" followed by the first 16 bytes of the key's SHA-256 as 32
        // lowercase hex digits, so the ref names exactly this key.
        StringBuilder expected = new StringBuilder("n1-");
        for (int i = 0; i < 16; i++) expected.append(String.format("%02x", hash[i] & 0xff));
        assertEquals(expected.toString(), node);
        String time = connection.getRequestProperty("X-Skazka-Node-Time");
        // The time header is in Unix seconds and must lie within 60 s of now.
        assertTrue(Math.abs(Long.parseLong(time) - System.currentTimeMillis() / 1000L) < 60);
        // Throws when the signature does not match method, URL and time.
        new Ed25519Verify(key).verify(
                Base64.getUrlDecoder().decode(connection.getRequestProperty("X-Skazka-Node-Signature")),
                ("POST\n" + url + "\n" + time).getBytes(StandardCharsets.UTF_8));
    }
}
