/*
 * Parses a pack manifest from properties-format bytes into immutable fields and decides whether it
 * applies to a given app version and moment. Every field is required, so a missing, blank or badly
 * formatted value makes parse throw rather than return a partial manifest.
 */
package com.talnotia.skazkanexus.core;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.Properties;

public final class PackManifest {
  public final int schemaVersion;
  public final String packType;
  public final long packVersion;
  public final int minAppVersionCode;
  public final int maxAppVersionCode;
  public final String payloadSha256;
  public final Instant createdAt;
  public final Instant expiresAt;

  private PackManifest(Properties properties) {
    schemaVersion = Integer.parseInt(required(properties, "schemaVersion"));
    packType = required(properties, "packType");
    packVersion = Long.parseLong(required(properties, "packVersion"));
    minAppVersionCode = Integer.parseInt(required(properties, "minAppVersionCode"));
    maxAppVersionCode = Integer.parseInt(required(properties, "maxAppVersionCode"));
    // Lowercased so it compares equal to the lowercase hex from SignedPackVerifier.sha256.
    payloadSha256 = required(properties, "payloadSha256").toLowerCase();
    createdAt = Instant.parse(required(properties, "createdAt"));
    expiresAt = Instant.parse(required(properties, "expiresAt"));
  }

  public static PackManifest parse(byte[] bytes) throws Exception {
    Properties properties = new Properties();
    try (ByteArrayInputStream input = new ByteArrayInputStream(bytes)) {
      properties.load(input);
    }
    return new PackManifest(properties);
  }

  /**
   * Schema must be 1, the version must fall inside the inclusive min–max range, and now must be at
   * or after createdAt and strictly before expiresAt.
   */
  public boolean isCompatible(int appVersionCode, Instant now) {
    return schemaVersion == 1
        && appVersionCode >= minAppVersionCode
        && appVersionCode <= maxAppVersionCode
        && !now.isBefore(createdAt)
        && now.isBefore(expiresAt);
  }

  private static String required(Properties properties, String key) {
    String value = properties.getProperty(key);
    if (value == null || value.isBlank()) throw new IllegalArgumentException("Missing manifest field: " + key);
    return value.trim();
  }
}
