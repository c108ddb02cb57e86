/*
 * Encrypts a password with an RSA public key given as hex modulus and exponent and returns the
 * ciphertext as Base64, the form beginCredentials sends.
 */
package com.talnotia.skazka.auth.steam;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

public final class RsaPasswordEncryptor {
    private RsaPasswordEncryptor() {
    }

    public static String encrypt(char[] password, RsaPublicKeyInfo key) throws Exception {
        if (password == null || password.length == 0) {
            throw new IllegalArgumentException("password");
        }
        // Both parts are parsed as base-16, so the key strings must be plain hex without a prefix.
        BigInteger modulus = new BigInteger(key.modulusHex, 16);
        BigInteger exponent = new BigInteger(key.exponentHex, 16);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(modulus, exponent)
        );
        // Encoding straight from the char array avoids an intermediate String; the byte copy is
        // zeroed in the finally block even when encryption throws.
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] plainText = new byte[encoded.remaining()];
        encoded.get(plainText);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plainText));
        } finally {
            Arrays.fill(plainText, (byte) 0);
        }
    }
}
