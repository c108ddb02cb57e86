/*
 * Installs signed packs under the app's no-backup directory and serves the installed copy. update
 * reads the verified installed manifest, then fetches and verifies a newer pack through
 * ControlPlaneClient without holding the shared lock. It then takes the lock and moves the pack
 * through incoming into current, keeping the old copy in previous so rollback can restore it. A
 * generation counter shared per storage directory rises on every install or rollback. update gives
 * up if that counter or the installed manifest changed during the fetch, and readers re-verify the
 * installed files on every read.
 */
package com.talnotia.skazkanexus.update;

import android.content.Context;

import com.talnotia.skazkanexus.core.PackManifest;
import com.talnotia.skazkanexus.core.SignedPackVerifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class DynamicPackManager {
    /**
     * An optional extra check run on the payload just before install; any exception it throws
     * aborts the update.
     */
    public interface PayloadValidator {
        void validate(byte[] payload) throws Exception;
    }

    private final Context context;
    /**
     * The map is static and keyed by the no-backup path, so all managers in the process that use
     * the same storage share one AtomicLong.
     */
    private static final ConcurrentHashMap<String, AtomicLong> GENERATIONS =
            new ConcurrentHashMap<>();
    /**
     * state is both the generation counter and the monitor that guards every read and change of
     * the pack directories.
     */
    private final AtomicLong state;
    private final ControlPlaneClient client;

    public DynamicPackManager(Context context) {
        this(context, new ControlPlaneClient());
    }

    DynamicPackManager(Context context, ControlPlaneClient client) {
        this.context = context.getApplicationContext();
        this.client = client;
        // The key comes from the context passed in, which resolves to the same no-backup directory
        // as the application context stored above.
        this.state = GENERATIONS.computeIfAbsent(
                cacheKey(context), key -> new AtomicLong());
    }

    /**
     * Returns true only when a strictly newer pack was installed. It returns false when the pack
     * is unchanged, not newer or raced by another change, and it throws on fetch, verification,
     * type or validation failure.
     */
    public boolean update(
            String packType,
            int minimumVersion,
            RuntimeRegistry registry,
            PayloadValidator validator) throws Exception {
        // The instance lock serializes updates; the state lock is held only around disk work, so
        // the slow network fetch never blocks currentPack readers.
        synchronized (this) {
            long observed;
            byte[] installedBefore;
            synchronized (state) {
                observed = state.get();
                installedBefore = verifiedInstalledManifest(packType, minimumVersion);
            }

            DownloadedPack pack = fetchVerified(
                    packType,
                    minimumVersion,
                    registry,
                    installedBefore);
            PackManifest manifest = PackManifest.parse(pack.manifest);
            // The signed manifest must name the requested type, ignoring case, so a pack signed
            // for another type is never installed in this type's directory.
            if (!manifest.packType.equalsIgnoreCase(packType)) {
                throw new SecurityException("Pack type mismatch");
            }
            client.checkDeadline();

            synchronized (state) {
                client.checkDeadline();
                byte[] installedAfter = verifiedInstalledManifest(packType, minimumVersion);
                // If another manager installed or rolled back during the fetch, this result is
                // stale and is dropped instead of overwriting that change.
                if (state.get() != observed || !Arrays.equals(installedBefore, installedAfter)) {
                    return false;
                }
                // A null payload means the server still serves the installed manifest, so there is
                // nothing to install.
                if (pack.payload == null) return false;

                // With no valid installed pack the version counts as 0, so any pack of version 1
                // or more is newer; installed 7 against fetched 7 returns false.
                long installedVersion = installedBefore == null
                        ? 0
                        : PackManifest.parse(installedBefore).packVersion;
                if (manifest.packVersion <= installedVersion) return false;
                if (validator != null) validator.validate(pack.payload);
                client.checkDeadline();

                File root = packRoot(packType);
                File incoming = new File(root, "incoming");
                File current = new File(root, "current");
                File previous = new File(root, "previous");
                // Removes anything left in incoming by an earlier update that was interrupted.
                deleteTree(incoming);
                // mkdirs also returns false when the directory already exists, so isDirectory
                // tells that case apart from a real failure.
                if (!incoming.mkdirs() && !incoming.isDirectory()) {
                    throw new IllegalStateException("Cannot create incoming pack directory");
                }
                Files.write(new File(incoming, "manifest.properties").toPath(), pack.manifest);
                Files.write(new File(incoming, "manifest.sig").toPath(), pack.signature);
                Files.write(new File(incoming, "payload.bin").toPath(), pack.payload);
                // Writes a ".complete" marker into incoming after the three pack files.
                fsyncLike(incoming);
                client.checkDeadline();

                // The order is: clear previous, move current to previous, then incoming to
                // current. If the last move fails and current is gone, previous is moved back
                // before rethrowing.
                deleteTree(previous);
                if (current.isDirectory()) move(current, previous);
                try {
                    move(incoming, current);
                } catch (Exception e) {
                    if (previous.isDirectory() && !current.exists()) move(previous, current);
                    throw e;
                }
                // The counter is raised only after the swap succeeds, which makes concurrent
                // updates that started earlier return false.
                state.incrementAndGet();
                return true;
            }
        }
    }

    public static String cacheKey(Context context) {
        return context.getNoBackupFilesDir().getAbsolutePath();
    }

    public long generation() {
        return state.get();
    }

    private byte[] verifiedInstalledManifest(String packType, int minimumVersion) {
        DownloadedPack installed = readInstalledPack(packType, minimumVersion);
        return installed == null ? null : installed.manifest;
    }

    /**
     * Returns null on any failure: a missing or oversized file, a parse error, a wrong pack type
     * or a failed signature check. The manifest's own createdAt is passed as the verification
     * time.
     */
    private DownloadedPack readInstalledPack(String packType, int minimumVersion) {
        try {
            File current = new File(packRoot(packType), "current");
            byte[] manifest = readBounded(new File(current, "manifest.properties"), 64 * 1024);
            byte[] signature = readBounded(new File(current, "manifest.sig"), 4096);
            byte[] payload = readBounded(new File(current, "payload.bin"), 4 * 1024 * 1024);
            PackManifest parsed = PackManifest.parse(manifest);
            if (parsed.packType.equalsIgnoreCase(packType)
                    && SignedPackVerifier.verify(
                            manifest,
                            signature,
                            payload,
                            minimumVersion,
                            parsed.createdAt)) {
                return new DownloadedPack(manifest, signature, payload, "installed");
            }
        } catch (Exception ignored) {}
        return null;
    }

    public DownloadedPack currentPack(String packType) {
        // The state lock keeps readers from seeing current while a swap or rollback is half done.
        synchronized (state) {
            return readInstalledPack(packType, 95);
        }
    }

    /**
     * Makes up to two fetches. It accepts a payload-less reply whose manifest equals the installed
     * one and passes verifyManifest, or otherwise a pack that passes full verify.
     */
    private DownloadedPack fetchVerified(
            String packType,
            int minimumVersion,
            RuntimeRegistry registry,
            byte[] installedManifest) throws Exception {
        SecurityException last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            DownloadedPack pack = client.fetch(packType, registry, installedManifest);
            // An unchanged manifest comes without payload; otherwise the full pack is verified.
            boolean verified = pack.payload == null
                            && installedManifest != null
                            && ControlPlaneClient.sameManifest(
                                    pack.manifest,
                                    installedManifest)
                            && SignedPackVerifier.verifyManifest(
                                    pack.manifest,
                                    pack.signature,
                                    minimumVersion,
                                    Instant.now())
                    || SignedPackVerifier.verify(
                            pack.manifest,
                            pack.signature,
                            pack.payload,
                            minimumVersion,
                            Instant.now());
            if (verified) {
                return pack;
            }
            last = new SecurityException("Signed pack verification failed on " + pack.route
                    + " attempt " + (attempt + 1));
        }
        throw last != null ? last : new SecurityException("Signed pack verification failed");
    }

    /**
     * Puts previous back as current, parks the displaced current in failed and then deletes it.
     * previous is used up, so a second rollback returns false.
     */
    public boolean rollback(String packType) throws Exception {
        synchronized (this) {
            synchronized (state) {
                File root = packRoot(packType);
                File current = new File(root, "current");
                File previous = new File(root, "previous");
                if (!previous.isDirectory()) return false;
                File failed = new File(root, "failed");
                deleteTree(failed);
                if (current.isDirectory()) move(current, failed);
                move(previous, current);
                deleteTree(failed);
                state.incrementAndGet();
                return true;
            }
        }
    }

    public byte[] currentPayload(String packType) throws Exception {
        DownloadedPack pack = currentPack(packType);
        return pack == null ? null : pack.payload;
    }

    public PackManifest currentManifest(String packType) throws Exception {
        DownloadedPack pack = currentPack(packType);
        return pack == null ? null : PackManifest.parse(pack.manifest);
    }

    /**
     * Reads only the current manifest, without its signature or payload, and returns 0 when it is
     * missing or cannot be parsed.
     */
    public long installedVersion(String packType) {
        try {
            File manifest = new File(new File(packRoot(packType), "current"), "manifest.properties");
            return manifest.isFile()
                    ? PackManifest.parse(Files.readAllBytes(manifest.toPath())).packVersion
                    : 0L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static byte[] readBounded(File file, int limit) throws Exception {
        // The length check rejects large files early, and reading limit + 1 bytes catches a file
        // that grew after that check: with a limit of 4096, 4097 bytes read throws.
        if (file.length() > limit) throw new IOException("Installed pack exceeds memory bound");
        try (InputStream input = Files.newInputStream(file.toPath())) {
            byte[] data = input.readNBytes(limit + 1);
            if (data.length > limit) throw new IOException("Installed pack exceeds memory bound");
            return data;
        }
    }

    private File packRoot(String packType) {
        // Lowercases the name and strips characters outside a-z, 0-9, _ and -, so "Main Pack!"
        // becomes "mainpack" and the path stays under dynamic/packs.
        String safe = packType.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        File root = new File(context.getNoBackupFilesDir(), "dynamic/packs/" + safe);
        if (!root.exists()) root.mkdirs();
        return root;
    }

    /**
     * Tries an atomic rename first and falls back to a plain replacing move when the file system
     * does not support atomic moves.
     */
    private static void move(File source, File target) throws Exception {
        try {
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void fsyncLike(File directory) throws Exception {
        Files.write(new File(directory, ".complete").toPath(), "ok\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Deletes depth-first and throws on the first entry that cannot be removed; a null from
     * listFiles is treated as having no children.
     */
    private static void deleteTree(File target) throws Exception {
        if (!target.exists()) return;
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) for (File child : children) deleteTree(child);
        }
        if (!target.delete()) throw new IllegalStateException("Cannot delete " + target);
    }
}
