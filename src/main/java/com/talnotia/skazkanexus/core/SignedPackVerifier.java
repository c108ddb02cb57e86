/*
 * Accepts an update pack only when its manifest parses, applies to this app version and time, and
 * carries an Ed25519 signature for the given or built-in public key. Full packs also require the
 * manifest to name the payload's SHA-256. Every public check catches all exceptions and returns
 * false. Signature checking tries the runtime Ed25519Signatures first and uses Tink only if that
 * call throws.
 */
package com.talnotia.skazkanexus.core;

import com.google.crypto.tink.subtle.Ed25519Verify;
import com.talnotia.skazka.runtime.AppVersionRange;
import com.talnotia.skazka.runtime.Ed25519Signatures;

import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

public final class SignedPackVerifier {
  /**
   * Default key for verify and verifyManifest. It is Base64-decoded only during a check, so a
   * malformed value makes every check return false.
   */
  public static final String ROOT_PUBLIC_KEY_BASE64 =
      "MCowBQYDK2VwAyEAIMy9lWZYoTPGHl39YSi/5T3QKQA4prKGyt/rOaA+Zcs=";

  private SignedPackVerifier() {}

  public static boolean verify(
      byte[] manifest,
      byte[] signature,
      byte[] payload,
      int appVersionCode,
      Instant now) {
    return verifyWithPublicKey(
        ROOT_PUBLIC_KEY_BASE64, manifest, signature, payload, appVersionCode, now);
  }

  public static boolean verifyWithPublicKey(
      String publicKeyBase64,
      byte[] manifest,
      byte[] signature,
      byte[] payload,
      int appVersionCode,
      Instant now) {
    try {
      PackManifest parsed = PackManifest.parse(manifest);
      // Both sides are lowercase hex, so an exact match is required, and a mismatch rejects the
      // pack before the signature is examined.
      if (!parsed.payloadSha256.equals(sha256(payload))) return false;
      return verifyManifestWithPublicKey(
          publicKeyBase64, manifest, signature, appVersionCode, now);
    } catch (Exception ignored) {
      return false;
    }
  }

  public static boolean verifyManifest(
      byte[] manifest, byte[] signature, int appVersionCode, Instant now) {
    return verifyManifestWithPublicKey(
        ROOT_PUBLIC_KEY_BASE64, manifest, signature, appVersionCode, now);
  }

  public static boolean verifyManifestWithPublicKey(
      String publicKeyBase64,
      byte[] manifest,
      byte[] signature,
      int appVersionCode,
      Instant now) {
    try {
      PackManifest parsed = PackManifest.parse(manifest);
      if (!parsed.isCompatible(appVersionCode, now)) return false;
      // Repeats the version-range check through AppVersionRange after isCompatible has already
      // passed.
      AppVersionRange range =
          new AppVersionRange(
              parsed.minAppVersionCode, parsed.maxAppVersionCode);
      if (!range.supports(appVersionCode)) return false;

      byte[] publicKey = Base64.getDecoder().decode(publicKeyBase64);

      // Try the runtime Ed25519 verifier first
      try {
        // A false result is returned at once; only an exception falls through to Tink.
        return Ed25519Signatures.verify(manifest, signature, publicKey);
      } catch (Exception runtimeException) {
        // Fall back to Tink's Ed25519Verify
        return verifyWithTink(publicKey, manifest, signature);
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  private static boolean verifyWithTink(byte[] publicKeyBytes, byte[] message, byte[] signature) {
    try {
      // Derive raw 32-byte Ed25519 public key from SPKI encoding (last 32 bytes)
      if (publicKeyBytes == null || publicKeyBytes.length < 32) return false;
      byte[] rawKey = Arrays.copyOfRange(publicKeyBytes, publicKeyBytes.length - 32, publicKeyBytes.length);
      Ed25519Verify verify = new Ed25519Verify(rawKey);
      // Tink reports a bad signature by throwing, and the catch turns that into false.
      verify.verify(signature, message);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static String sha256(byte[] value) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] hash = digest.digest(value);
    StringBuilder result = new StringBuilder(hash.length * 2);
    // Masking with 0xff makes a byte such as -1 print as ff, giving 64 hex characters for the
    // 32-byte hash.
    for (byte b : hash) result.append(String.format("%02x", b & 0xff));
    return result.toString();
  }
}
