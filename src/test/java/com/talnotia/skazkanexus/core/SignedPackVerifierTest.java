/*
 * Signs a pack manifest in memory and checks SignedPackVerifier against it. An Ed25519 key pair is
 * generated, and a manifest naming the payload's SHA-256 and an app version range of 90 to 99 is
 * signed. Each later assertion changes one input from the accepted case.
 */
package com.talnotia.skazkanexus.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;

/** Pack signatures through the runtime Ed25519 verifier, with a key made here for the test. */
public class SignedPackVerifierTest {
    @Test
    public void onlyAnUntouchedPackSignedByTheGivenKeyForThisVersionPasses() throws Exception {
        // A key made fresh on each run, so whatever key verify uses could not have signed this
        // manifest.
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        byte[] payload = "route.1.name=SERVER\n".getBytes(StandardCharsets.UTF_8);
        // Only the manifest is signed; the payload is bound through its hash in payloadSha256.
        // expiresAt lies far beyond now, so expiry never decides these results.
        byte[] manifest = ("schemaVersion=1\npackType=REG\npackVersion=3\nminAppVersionCode=90\n"
                + "maxAppVersionCode=99\npayloadSha256=" + SignedPackVerifier.sha256(payload)
                + "\ncreatedAt=2020-01-01T00:00:00Z\nexpiresAt=2100-01-01T00:00:00Z\n")
                .getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(manifest);
        byte[] signature = signer.sign();
        Instant now = Instant.now();

        // 95 lies inside minAppVersionCode 90 and maxAppVersionCode 99.
        assertTrue(SignedPackVerifier.verifyWithPublicKey(publicKey, manifest, signature, payload, 95, now));
        // The built-in key does not accept it, nor another app version, nor a changed manifest.
        assertFalse(SignedPackVerifier.verify(manifest, signature, payload, 95, now));
        // 100 is just above maxAppVersionCode 99.
        assertFalse(SignedPackVerifier.verifyWithPublicKey(publicKey, manifest, signature, payload, 100, now));
        byte[] changed = manifest.clone();
        // Changes the character before the final newline, the end of expiresAt, so the signed
        // bytes no longer match.
        changed[changed.length - 2] ^= 1;
        assertFalse(SignedPackVerifier.verifyManifestWithPublicKey(publicKey, changed, signature, 95, now));
        // This mutates the signature array in place, so it has to come last; the original manifest
        // and payload must now fail.
        signature[0] ^= 1;
        assertFalse(SignedPackVerifier.verifyWithPublicKey(publicKey, manifest, signature, payload, 95, now));
    }
}
