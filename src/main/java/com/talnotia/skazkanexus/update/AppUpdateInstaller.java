/*
 * Downloads an update APK into the app's private cache, checks it against the release's SHA-256
 * and hands it to the Android package installer. downloadAndInstall chains downloadVerified and
 * then installPrepared; downloadVerified validates the release, reuses a cached file when
 * preparedFile re-hashes it successfully, and otherwise downloads and hashes a new copy. Every
 * entry point re-runs validateRelease, which allows stable releases only when they are marked
 * private and pins non-stable channels to one host and a channel-named path. Failures surface as
 * exceptions carrying short message codes, which errorCode maps to categories.
 */
package com.talnotia.skazkanexus.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazka.update.UpdateManifest;
import com.talnotia.skazka.update.android.PackageInstallerFlow;
import com.talnotia.skazkanexus.UpdateInstallReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/** Verified private APK downloader and Android package-installer launcher. */
public final class AppUpdateInstaller {
    /**
     * The cap is 120 MiB (125,829,120 bytes) and applies to cached files, to installs and to the
     * download request.
     */
    private static final int MAX_APK_BYTES = 120 * 1024 * 1024;

    private AppUpdateInstaller() { }

    public interface Listener {
        /** Reports the current update stage and its progress percent. */
        void onStatus(String stage, int percent);
    }

    /**
     * Throws before installing if validation, download or hashing fails; listener may be null.
     */
    public static void downloadAndInstall(Activity activity, ReleaseChannel release, Listener listener) throws Exception {
        File apk = downloadVerified(activity, release, listener);
        if (listener != null) listener.onStatus("install", 100);
        installPrepared(activity, apk, release);
    }

    /** Downloads or reuses the verified APK without touching the package installer. */
    public static File downloadVerified(Context context, ReleaseChannel release, Listener listener) throws Exception {
        // Release codes of 95 or lower are rejected as not newer before any file is touched; the
        // same 95 is sent as the X-Skazka-App-Code header.
        validateNewerRelease(release);
        File apk = updateFile(context, release);
        File prepared = preparedFile(context, release);
        // preparedFile returns the same path as apk once it re-hashes correctly, so a verified
        // cached copy skips the download.
        if (prepared != null) return apk;
        if (listener != null) listener.onStatus("download", 0);
        download(context, release, apk, listener);
        // A mismatch deletes the file, so a later preparedFile call cannot reuse it.
        verifySha(apk, release.currentSha256);
        return apk;
    }

    /** Returns a revalidated APK already present in the private update cache, or null. */
    public static File preparedFile(Context context, ReleaseChannel release) {
        // Every failure, including a hash mismatch that deletes the file, returns null, so callers
        // fall back to downloading.
        if (release == null || release.currentCode <= 95) return null;
        try {
            validateRelease(release);
            File apk = updateFile(context, release);
            if (!apk.isFile() || apk.length() <= 0 || apk.length() > MAX_APK_BYTES) return null;
            verifySha(apk, release.currentSha256);
            return apk;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The size bounds and the release are checked again here, because the file may come from an
     * earlier call.
     */
    public static void installPrepared(Activity activity, File apk, ReleaseChannel release) throws Exception {
        if (activity == null || release == null || apk == null || !apk.isFile()
                || apk.length() <= 0 || apk.length() > MAX_APK_BYTES) {
            throw new IllegalArgumentException("update_apk_missing");
        }
        validateRelease(release);
        // The manifest carries the lowercased hash and the file's current length; install results
        // go to UpdateInstallReceiver through the status action intent.
        PackageInstallerFlow.launch(activity, apk, new UpdateManifest(
                1,
                activity.getPackageName(),
                release.currentCode,
                release.currentVersion,
                33,
                apk.length(),
                release.currentSha256.toLowerCase(Locale.ROOT),
                release.currentUrl,
                ""
        ), new Intent(activity, UpdateInstallReceiver.class)
                .setAction("com.talnotia.skazkanexus.action.UPDATE_INSTALL_STATUS"));
    }

    private static File updateFile(Context c, ReleaseChannel release) {
        File dir = new File(c.getCacheDir(), "updates");
        // Throws with the code update_cache, which errorCode reports as STORAGE.
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("update_cache");
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // 1.2 beta/x gives skazka-nexus-1.2_beta_x.apk inside the updates directory.
        String safe = release.currentVersion.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(dir, "skazka-nexus-" + safe + ".apk");
    }

    private static void validateNewerRelease(ReleaseChannel release) throws Exception {
        if (release == null || release.currentCode <= 95) {
            throw new IllegalArgumentException("no_newer_release");
        }
        validateRelease(release);
    }

    private static void validateRelease(ReleaseChannel release) throws Exception {
        // A stable release passes this check only when privateChannel is set, and it then skips
        // the host and path pin below.
        if ("stable".equals(release.channel) && !release.privateChannel) {
            // Public stable releases are not installed through this path.
            throw new SecurityException("public_update_requires_shared_coordinator");
        }
        URL u = new URL(release.currentUrl);
        if (!"https".equalsIgnoreCase(u.getProtocol())) throw new SecurityException("update_https_required");
        // Accepts exactly 64 hex digits in either case; installPrepared lowercases them for the
        // manifest.
        if (!release.currentSha256.matches("(?i)[0-9a-f]{64}")) throw new SecurityException("update_sha256_invalid");
        if (!"stable".equals(release.channel)) {
            // For channel beta the path must be exactly /api/update/skazka-nexus/beta.apk on the
            // one allowed host; only the host is compared case-insensitively.
            String legacyFork = "/api/update/skazka-nexus/" + release.channel + ".apk";
            if (!"updates.example".equalsIgnoreCase(u.getHost())
                    || !legacyFork.equals(u.getPath())) {
                throw new SecurityException("managed_update_url_invalid");
            }
        }
    }

    private static void verifySha(File apk, String expectedSha) throws Exception {
        String actual;
        try {
            // Only linkage errors trigger the fallback; I/O failures still propagate.
            actual = Hashing.sha256(apk.toPath());
        } catch (NoClassDefFoundError | ExceptionInInitializerError linkageFailure) {
            // Fall back to a plain JDK digest when the hashing library cannot be loaded.
            actual = sha256Compat(apk);
        }
        // The comparison ignores case because the expected hash may be in either case.
        if (!actual.equalsIgnoreCase(expectedSha)) {
            apk.delete();
            throw new SecurityException("update_sha256_mismatch");
        }
    }

    /**
     * Streams the file in 32 KiB chunks, so the APK is never held in memory whole.
     */
    private static String sha256Compat(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        byte[] bytes = digest.digest();
        char[] hex = new char[bytes.length * 2];
        final char[] alphabet = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff stops negative bytes from sign-extending; byte 0xAB becomes the
            // characters a and b.
            int value = bytes[i] & 0xff;
            hex[i * 2] = alphabet[value >>> 4];
            hex[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(hex);
    }

    private static void download(Context c, ReleaseChannel release, File out, Listener listener) throws Exception {
        URI uri = URI.create(release.currentUrl);
        // Only https targets are allowed, the other callbacks do nothing, and every request
        // carries the updater User-Agent.
        HttpTransferClient client = new HttpTransferClient(
                target -> target != null && "https".equalsIgnoreCase(target.getScheme()),
                () -> { },
                (target, failures, reduced) -> { },
                line -> { },
                target -> Map.of("User-Agent", "Skazka Nexus Updater"),
                new HttpTransferClient.ConnectionLifecycle() {
                    @Override
                    public void opened(URI target, HttpURLConnection connection) {
                        // Only managed channels get the client identity headers.
                        if ("stable".equals(release.channel)) return;
                        // Private stable releases therefore download with only the User-Agent
                        // header.
                        connection.setRequestProperty("X-Skazka-Client", "skazka-nexus");
                        connection.setRequestProperty("X-Skazka-Package", c.getPackageName());
                        connection.setRequestProperty("X-Skazka-App-Version", "0.8.85");
                        connection.setRequestProperty("X-Skazka-App-Code", Integer.toString(95));
                        connection.setRequestProperty("X-Skazka-Node-Core",
                                Integer.toString(NodeIdentityCore.coreVersion()));
                        NodeIdentityCore.authorizeConnection(c, connection);
                    }
                });
        // The request adds no extra headers and caps the body at MAX_APK_BYTES.
        HttpTransferRequest request = new HttpTransferRequest(
                uri, Collections.emptyMap(), MAX_APK_BYTES, 5, 15_000, 30_000, "", false);
        if (listener != null) listener.onStatus("download", 0);
        // A failed transfer deletes the partial file before rethrowing, so no truncated APK is
        // left for preparedFile.
        try {
            client.download(request, out.toPath());
        } catch (Exception e) {
            out.delete();
            throw e;
        }
        // Download progress is reported only at 0 and 99; 100 belongs to the install stage in
        // downloadAndInstall.
        if (listener != null) listener.onStatus("download", 99);
    }

    /** Maps an update failure to a short error category. */
    public static String errorCode(Throwable e) {
        // Message checks run in order before the type checks, so update_sha256_mismatch gives
        // INTEGRITY and update_cache gives STORAGE, while update_https_required contains no http_
        // and falls through to SECURITY.
        if (e == null) return "UNKNOWN";
        String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        if (m.contains("sha256")) return "INTEGRITY";
        if (m.contains("http_") || m.contains("unknownhost") || m.contains("timeout")
                || m.contains("connection")) return "NETWORK";
        if (m.contains("too_large") || m.contains("cache") || m.contains("move")
                || m.contains("replace")) return "STORAGE";
        if (m.contains("permission") || m.contains("not allowed")) return "PERMISSION";
        if (m.contains("files still open")) return "INSTALLER_STREAM";
        if (e instanceof SecurityException) return "SECURITY";
        if (e instanceof IOException) return "IO";
        // Unmatched errors use the upper-cased class name, so the IllegalArgumentException for
        // no_newer_release gives ILLEGALARGUMENTEXCEPTION.
        return e.getClass().getSimpleName().toUpperCase(Locale.ROOT);
    }
}
