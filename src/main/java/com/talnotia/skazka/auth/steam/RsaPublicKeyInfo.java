/*
 * The RSA key Steam hands out for encrypting a password: modulus and exponent as plain hex, and
 * the key's timestamp, which beginCredentials sends back verbatim.
 */
package com.talnotia.skazka.auth.steam;

public final class RsaPublicKeyInfo {
    public final String modulusHex;
    public final String exponentHex;
    public final String timestamp;

    public RsaPublicKeyInfo(String modulusHex, String exponentHex, String timestamp) {
        this.modulusHex = modulusHex;
        this.exponentHex = exponentHex;
        this.timestamp = timestamp;
    }
}
