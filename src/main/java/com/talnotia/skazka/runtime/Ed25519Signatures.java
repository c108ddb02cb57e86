/*
 * Checks an Ed25519 signature with the platform's own provider. The public key is an X.509
 * SubjectPublicKeyInfo; a wrong signature gives false, while a platform without Ed25519 or a key
 * it cannot read throws, so the caller can turn to another verifier.
 */
package com.talnotia.skazka.runtime;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class Ed25519Signatures {
    private Ed25519Signatures() {}

    public static boolean verify(byte[] message, byte[] signature, byte[] publicKey)
            throws GeneralSecurityException {
        PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(publicKey));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(signature);
    }
}
