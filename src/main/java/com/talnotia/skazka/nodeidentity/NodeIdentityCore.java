/*
 * The identity of this install ("node") towards the product's own servers. On first use it makes
 * an Ed25519 key pair from a random 32-byte seed kept in private preferences, so the identity lasts
 * until the app's data is cleared. nodeRef is a short, stable, non-secret name derived from the
 * public key ("n1-" and the first 16 bytes of its SHA-256 in hex). authorizeConnection signs the
 * request method, URL and the current time in seconds and sends them as headers with the public
 * key, so a server can check both the signature and that the key belongs to the named node without
 * any prior registration:
 *   X-Skazka-Node            nodeRef
 *   X-Skazka-Node-Key        public key, base64url without padding
 *   X-Skazka-Node-Time       seconds since the epoch
 *   X-Skazka-Node-Signature  Ed25519 over "METHOD\nURL\nTIME", base64url without padding
 * coreVersion names this scheme and goes out as X-Skazka-Node-Core.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.crypto.tink.subtle.Ed25519Sign;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/** Per-install node identity and request signing. */
public final class NodeIdentityCore {
    private static final int CORE_VERSION = 1;
    private static final String PREFS = "skazka-node-identity-v1";
    private static final String SEED = "seed";
    private static final Object LOCK = new Object();
    private static volatile Identity identity;

    private record Identity(String nodeRef, String publicKey, Ed25519Sign signer) {}

    private NodeIdentityCore() {}

    /** Makes sure the identity exists; cheap after the first call. */
    public static void initialize(Context context) {
        identity(context);
    }

    public static String nodeRef(Context context) {
        return identity(context).nodeRef;
    }

    public static int coreVersion() {
        return CORE_VERSION;
    }

    /** Adds the node headers; call it once the request method is set and before connecting. */
    public static void authorizeConnection(Context context, HttpURLConnection connection) {
        Identity node = identity(context);
        String time = Long.toString(System.currentTimeMillis() / 1000L);
        byte[] signed = (connection.getRequestMethod() + "\n" + connection.getURL() + "\n" + time)
                .getBytes(StandardCharsets.UTF_8);
        try {
            connection.setRequestProperty("X-Skazka-Node", node.nodeRef);
            connection.setRequestProperty("X-Skazka-Node-Key", node.publicKey);
            connection.setRequestProperty("X-Skazka-Node-Time", time);
            connection.setRequestProperty("X-Skazka-Node-Signature",
                    Base64.getUrlEncoder().withoutPadding().encodeToString(node.signer.sign(signed)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("node_sign_failed", e);
        }
    }

    /**
     * Loads the seed, or makes and stores a new one, under one lock; commit writes it before the
     * identity is used, so a crash cannot leave two identities.
     */
    private static Identity identity(Context context) {
        Identity current = identity;
        if (current != null) return current;
        synchronized (LOCK) {
            if (identity != null) return identity;
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String stored = prefs.getString(SEED, "");
            byte[] seed;
            if (stored.isEmpty()) {
                seed = new byte[32];
                new SecureRandom().nextBytes(seed);
                prefs.edit().putString(SEED, Base64.getEncoder().encodeToString(seed)).commit();
            } else {
                seed = Base64.getDecoder().decode(stored);
            }
            try {
                Ed25519Sign.KeyPair pair = Ed25519Sign.KeyPair.newKeyPairFromSeed(seed);
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(pair.getPublicKey());
                StringBuilder ref = new StringBuilder("n1-");
                for (int i = 0; i < 16; i++) ref.append(String.format("%02x", hash[i] & 0xff));
                identity = new Identity(ref.toString(),
                        Base64.getUrlEncoder().withoutPadding().encodeToString(pair.getPublicKey()),
                        new Ed25519Sign(pair.getPrivateKey()));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("node_identity_unavailable", e);
            }
            return identity;
        }
    }
}
