/*
 * Checks, for the stand-in's product back ends, the node headers that the app's NodeIdentityCore
 * adds to a request: the node's public key (Ed25519, base64url), the node name made from that key
 * ("n1-" and the first 16 bytes of its SHA-256 in hex), a time within five minutes, and the
 * signature over "METHOD\nURL\nTIME". It needs no registration: any install's key is accepted,
 * as long as the request is signed by it.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

final class NodeRequests {
    /** The DER prefix that makes a raw 32-byte Ed25519 key an X.509 SubjectPublicKeyInfo. */
    private static final byte[] ED25519_PREFIX = HexFormat.of().parseHex("302a300506032b6570032100");

    private NodeRequests() {}

    /** The node name of a correctly signed request, else null. */
    static String node(Request request) {
        String node = request.header("X-Skazka-Node");
        String key = request.header("X-Skazka-Node-Key");
        String time = request.header("X-Skazka-Node-Time");
        String signature = request.header("X-Skazka-Node-Signature");
        if (node == null || key == null || time == null || signature == null) return null;
        try {
            if (Math.abs(Long.parseLong(time) - System.currentTimeMillis() / 1000L) > 300L) return null;
            byte[] raw = Base64.getUrlDecoder().decode(key);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(raw);
            if (raw.length != 32 || !node.equals("n1-" + HexFormat.of().formatHex(hash, 0, 16))) return null;
            byte[] encoded = new byte[ED25519_PREFIX.length + raw.length];
            System.arraycopy(ED25519_PREFIX, 0, encoded, 0, ED25519_PREFIX.length);
            System.arraycopy(raw, 0, encoded, ED25519_PREFIX.length, raw.length);
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded)));
            verifier.update((request.method() + "\n" + url(request) + "\n" + time).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getUrlDecoder().decode(signature)) ? node : null;
        } catch (Exception unsigned) {
            return null;
        }
    }

    /** The answer to a request whose node headers do not check out. */
    static Response refused() {
        return Response.json(401, "{\"error\":\"node_auth_invalid\",\"retryable\":false}");
    }

    /** The URL the app signed; the query is rebuilt from its fields (the back ends' are plain). */
    private static String url(Request request) {
        StringBuilder url = new StringBuilder("https://").append(request.host()).append(request.path());
        char separator = '?';
        for (Map.Entry<String, String> field : request.query().entrySet()) {
            url.append(separator).append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return url.toString();
    }
}
