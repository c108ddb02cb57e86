/*
 * Defines the contract an application implements to find, verify and locate Android updates,
 * together with the validated value types that pass through it. Each record checks its fields in
 * its compact constructor, so a Snapshot returned from refresh or restore can only hold
 * well-formed identities, notes, media and history. A Selection ties the chosen artifact identity
 * to its verification evidence and, for system installs, to a native manifest that must match it
 * field for field. The default artifact method turns that manifest's APK URL into a Location that
 * expires with the evidence, and closing the Location drops its URI.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.update.UpdateManifest;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Application-specific update transport boundary. */
public interface UpdateAdapter {
  /**
   * Passed to UpdateAdapterSecurity.allowedUri and transportAccess; media URIs are checked as
   * IMAGE and a manifest's APK URL as METADATA.
   */
  enum Purpose {
    METADATA,
    APK,
    IMAGE,
    EXTERNAL_HANDOFF_METADATA,
    EXTERNAL_HANDOFF
  }

  enum InstallMode {
    SYSTEM_INSTALLER,
    EXTERNAL_HANDOFF
  }

  enum Access {
    ALLOWED,
    UNASSIGNED,
    AUTH_REQUIRED,
    REVOKED,
    RESTORE_PENDING,
    UNKNOWN
  }

  record Identity(
      String appId, String packageId, String versionName, long versionCode, String sha256) {
    /**
     * The package id needs at least two dot-separated segments that each start with a letter, so
     * "a.b" passes and "a" fails; the version name must start with a digit and stay within 64
     * characters.
     */
    public Identity {
      if (appId == null || !appId.matches("[a-z0-9-]{1,80}")
          || packageId == null
              || !packageId.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+")
          || versionName == null
              || !versionName.matches("[0-9][0-9A-Za-z._-]{0,63}")
          || versionCode < 1
          || sha256 == null
              || !sha256.matches("[a-f0-9]{64}")) {
        throw new IllegalArgumentException("Invalid update identity");
      }
    }
  }

  record Notes(String ru, String en) {
    public Notes {
      // Both languages are required and capped at 32,000 characters by the shared text rule.
      ru = text(ru, 32_000);
      en = text(en, 32_000);
    }
  }

  record Media(URI uri, String sha256, String artifactSha256, String locale) {
    public Media(URI uri, String sha256, String artifactSha256) {
      // Defaults the locale to the empty value, which the check below accepts alongside "ru" and
      // "en".
      this(uri, sha256, artifactSha256, "");
    }

    public Media {
      if (locale == null || !Set.of("", "ru", "en").contains(locale)) {
        throw new IllegalArgumentException("Invalid update media locale");
      }
      // The artifact digest names the APK this media belongs to; History and Selection compare it
      // against their own digest.
      if (!UpdateAdapterSecurity.allowedUri(uri, Purpose.IMAGE)
              || sha256 == null
              || !sha256.matches("[a-f0-9]{64}")
              || artifactSha256 == null
              || !artifactSha256.matches("[a-f0-9]{64}")) {
        throw new IllegalArgumentException("Invalid update media");
      }
    }
  }

  record History(
      String versionName,
      long versionCode,
      String artifactSha256,
      Notes notes,
      String publishedAt,
      List<Media> media) {
    public History(
        String versionName, long versionCode, String artifactSha256, Notes notes,
        String publishedAt) {
      this(versionName, versionCode, artifactSha256, notes, publishedAt, List.of());
    }

    public History {
      // Unlike Identity, a history row may have version code 0 and an empty artifact digest.
      if (versionName == null
          || !versionName.matches("[0-9][0-9A-Za-z._-]{0,63}")
              || versionCode < 0
              || artifactSha256 == null
              || (!artifactSha256.isEmpty() && !artifactSha256.matches("[a-f0-9]{64}"))) {
        throw new IllegalArgumentException("Invalid history row");
      }
      Objects.requireNonNull(notes);
      publishedAt = text(publishedAt, 80);
      // Copying first means the size and digest checks apply to a list the caller can no longer
      // change.
      media = List.copyOf(media);
      // Media digests are always 64 hex characters, so a row with an empty artifact digest is only
      // accepted with no media.
      if (media.size() > 10
          || media.stream().anyMatch(item -> !artifactSha256.equals(item.artifactSha256()))) {
        throw new IllegalArgumentException("History media identity mismatch");
      }
    }
  }

  record Evidence(
      String verifierId,
      String metadataSha256,
      long revision,
      long verifiedAt,
      long expiresAt,
      String bindingId) {
    public Evidence {
      // The expiry must be strictly after the verification time: verifiedAt 1000 with expiresAt
      // 1000 is rejected. The binding id may be empty.
      if (verifierId == null
          || !verifierId.matches("[A-Za-z0-9_.:-]{1,120}")
              || metadataSha256 == null
              || !metadataSha256.matches("[a-f0-9]{64}")
              || revision < 0
              || verifiedAt < 0
              || expiresAt <= verifiedAt
              || bindingId == null
              || !bindingId.matches("[A-Za-z0-9_.:-]{0,160}")) {
        throw new IllegalArgumentException("Invalid update verification receipt");
      }
    }
  }

  record Selection(
      Identity identity,
      String channel,
      Access access,
      boolean rolloutAllowed,
      InstallMode mode,
      UpdateManifest nativeManifest,
      String assetTag,
      Notes notes,
      String publishedAt,
      List<Media> media,
      Evidence evidence) {
    public Selection {
      Objects.requireNonNull(identity);
      Objects.requireNonNull(access);
      Objects.requireNonNull(mode);
      Objects.requireNonNull(notes);
      Objects.requireNonNull(evidence);
      if (!Set.of("public", "stable", "preview", "private-test", "private", "test")
              .contains(channel) || assetTag == null
              || !assetTag.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,79}")) {
        throw new IllegalArgumentException("Invalid update channel/tag");
      }
      publishedAt = text(publishedAt, 80);
      media = List.copyOf(media);
      if (media.size() > 10
          || media.stream().anyMatch(item -> !identity.sha256().equals(item.artifactSha256()))) {
        throw new IllegalArgumentException("Media differs from selected artifact");
      }
      // The size limit is 100 × 1024 × 1024 = 104,857,600 bytes. The APK URL goes through
      // URI.create, so malformed syntax also ends in IllegalArgumentException.
      if (mode == InstallMode.SYSTEM_INSTALLER) {
        if (nativeManifest == null
            || nativeManifest.schema() != 1
                || !identity.packageId().equals(nativeManifest.packageName())
                || !identity.versionName().equals(nativeManifest.versionName())
                || identity.versionCode() != nativeManifest.versionCode()
                || !identity.sha256().equals(nativeManifest.sha256())
                || nativeManifest.minSdk() < 1
                || nativeManifest.minSdk() > 10_000
                || nativeManifest.size() < 1
                || nativeManifest.size() > 100L * 1024L * 1024L
                || !UpdateAdapterSecurity.allowedUri(
                    java.net.URI.create(nativeManifest.apkUrl()), Purpose.METADATA)) {
          throw new IllegalArgumentException("Native manifest differs from selected identity");
        }
      } else if (nativeManifest != null) {
        throw new IllegalArgumentException("External profile cannot carry a native target");
      }
    }
  }

  /** Owning reference to one expiring APK location. */
  final class Location implements AutoCloseable {
    private final Identity identity;
    /**
     * Not final so that close can clear it.
     */
    private URI uri;
    private final long expiresAt;

    public Location(Identity identity, URI uri, long expiresAt) {
      this.identity = Objects.requireNonNull(identity);
      this.uri = Objects.requireNonNull(uri);
      this.expiresAt = expiresAt;
    }

    public Identity identity() {
      return identity;
    }

    /**
     * Synchronized with close, so a caller sees either the live URI or the closed state, never a
     * partly closed object.
     */
    public synchronized URI uri() {
      if (uri == null) throw new IllegalStateException("Location closed");
      return uri;
    }

    public long expiresAt() {
      return expiresAt;
    }

    @Override
    public synchronized void close() {
      uri = null;
    }

    @Override
    public String toString() {
      // Keeps the expiring URI out of logs and string output.
      return "UpdateLocation[redacted]";
    }
  }

  record Snapshot(Selection selected, List<History> history) {
    public Snapshot {
      history = List.copyOf(history);
      // The 1,000-row limit is checked on the copy.
      if (history.size() > 1_000) throw new IllegalArgumentException("Too much history");
    }
  }

  Snapshot refresh(UpdateIo io) throws Exception;

  default Snapshot restore(UpdateIo io) throws Exception {
    // Returns null by default, meaning there is no stored snapshot to restore.
    return null;
  }

  default void checkCurrent(Selection selected) throws IOException {
    // The default only passes a selection with an empty binding id on the "public" channel;
    // adapters using bindings or other channels must override it.
    if (!selected.evidence().bindingId().isEmpty() || !selected.channel().equals("public")) {
      throw new IOException("A local access binding guard is required");
    }
  }

  void assertCurrent(Selection selected, UpdateIo io) throws Exception;

  default Location artifact(Selection selected, UpdateIo io) throws Exception {
    // The io.check() call runs before the manifest is read. The URI's lifetime comes from the
    // evidence expiry, not the manifest.
    io.check();
    if (selected.nativeManifest() == null) throw new IOException("Native artifact unavailable");
    return new Location(
        selected.identity(),
        java.net.URI.create(selected.nativeManifest().apkUrl()),
        selected.evidence().expiresAt());
  }

  default Location handoff(Selection selected, UpdateIo io) throws Exception {
    throw new IOException("External profile unavailable");
  }

  default Path retainedDownload(Selection selected) throws Exception {
    return null;
  }

  default long checkIntervalMillis() {
    // 60 × 60 × 1,000 = 3,600,000 ms, one hour.
    return 60L * 60L * 1_000L;
  }

  UpdateTransportAccess transportAccess(Purpose purpose) throws Exception;

  private static String text(String input, int max) {
    // Rejects null, text longer than max, and control characters below code 32 other than tab,
    // line feed and carriage return; valid input is returned unchanged.
    if (input == null
        || input.length() > max
            || input.chars().anyMatch(c -> c < 32 && c != '\n' && c != '\t' && c != '\r')) {
      throw new IllegalArgumentException("Invalid update text");
    }
    return input;
  }
}
