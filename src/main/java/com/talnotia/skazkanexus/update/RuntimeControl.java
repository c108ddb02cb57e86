/*
 * Answers runtime questions from the current downloaded packs: configuration, route registry,
 * release channel, and whether farming or an update is allowed for this node. Parsed packs sit in
 * a snapshot shared through a static map by every instance with the same cache key. The snapshot
 * is reset whenever the pack manager's generation changes, and all reads and resets happen while
 * holding the snapshot's lock. When a pack is missing or unreadable, built-in defaults or
 * bootstrap routes are used. A managed release from ManagedReleaseStore can take precedence over
 * the release pack.
 */
package com.talnotia.skazkanexus.update;

import android.content.Context;

import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazkanexus.core.PackManifest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class RuntimeControl {
    private static final String DEFAULT_CONFIG =
            "formatVersion=1\n" +
                    "killSwitch=false\n" +
                    "canaryPercent=100\n" +
                    "feature.farming=true\n" +
                    "feature.dynamicUpdates=true\n" +
                    "feature.telegramOps=true\n" +
                    "minSupportedAppCode=1\n";

    /**
     * Keyed by DynamicPackManager.cacheKey, so every RuntimeControl for the same key shares one
     * snapshot.
     */
    private static final ConcurrentHashMap<String, CacheSnapshot> CACHE = new ConcurrentHashMap<>();

    private final Context app;
    private final DynamicPackManager packs;
    private final CacheSnapshot cached;

    private static final class CacheSnapshot {
        RuntimeConfig config;
        RuntimeRegistry registry;
        PackManifest registryManifest;
        ReleaseChannel release;
        boolean releaseLoaded;
        /**
         * Starts at -1 so the first prepareCache call always resets and records the real
         * generation.
         */
        long generation = -1L;
    }

    public RuntimeControl(Context context) {
        app = context.getApplicationContext();
        packs = new DynamicPackManager(app);
        cached = CACHE.computeIfAbsent(DynamicPackManager.cacheKey(app), ignored -> new CacheSnapshot());
    }

    /**
     * Callers must hold the snapshot lock; a generation change clears every parsed pack,
     * releaseLoaded included.
     */
    private void prepareCache() {
        long generation = packs.generation();
        if (cached.generation == generation) return;
        cached.config = null;
        cached.registry = null;
        cached.registryManifest = null;
        cached.release = null;
        cached.releaseLoaded = false;
        cached.generation = generation;
    }

    /**
     * Loads at most once per generation; later calls return the same object until the generation
     * changes.
     */
    public RuntimeConfig config() {
        synchronized (cached) {
            prepareCache();
            if (cached.config == null) cached.config = loadConfig();
            return cached.config;
        }
    }

    private RuntimeConfig loadConfig() {
        try {
            byte[] pack = packs.currentPayload("CFG");
            if (pack != null) return RuntimeConfig.parse(pack);
        } catch (Exception ignored) {}
        try { return RuntimeConfig.parse(DEFAULT_CONFIG.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    public RuntimeRegistry registry() {
        synchronized (cached) {
            prepareCache();
            if (cached.registry == null) cached.registry = loadRegistry();
            return cached.registry;
        }
    }

    public List<RouteEndpoint> productRoutes() {
        synchronized (cached) {
            // registry() takes the same lock again, which is reentrant, and fills registryManifest
            // as a side effect, so the manifest read here matches that registry.
            return productRoutes(registry(), cached.registryManifest, Instant.now());
        }
    }

    static List<RouteEndpoint> productRoutes(
            RuntimeRegistry registry, PackManifest manifest, Instant now) {
        // Product routes are returned only when a REG manifest exists and isCompatible(95, now)
        // holds; with the bootstrap fallback the manifest stays null and the list is empty.
        boolean trusted = manifest != null
                && "REG".equalsIgnoreCase(manifest.packType)
                && manifest.isCompatible(95, now);
        return trusted ? registry.productRoutes : Collections.emptyList();
    }

    private RuntimeRegistry loadRegistry() {
        try {
            DownloadedPack pack = packs.currentPack("REG");
            if (pack != null) {
                cached.registryManifest = PackManifest.parse(pack.manifest);
                return RuntimeRegistry.parse(pack.payload);
            }
        } catch (Exception ignored) {}
        try {
            // Renders the bootstrap routes as properties text numbered from 1, so they go through
            // the same parser as a downloaded registry, with its limit of 16 routes.
            StringBuilder b = new StringBuilder("formatVersion=1\n");
            int i = 1;
            for (RouteEndpoint r : ControlPlaneClient.bootstrapRoutes()) {
                b.append("route.").append(i).append(".name=").append(r.name).append('\n');
                b.append("route.").append(i).append(".url=").append(r.baseUrl).append('\n');
                b.append("route.").append(i).append(".clientUsable=").append(r.clientUsable).append('\n');
                i++;
            }
            return RuntimeRegistry.parse(b.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public ReleaseChannel releaseChannel() {
        ReleaseChannel signedChannel;
        synchronized (cached) {
            prepareCache();
            if (!cached.releaseLoaded) {
                try {
                    byte[] pack = packs.currentPayload("RELEASE");
                    if (pack != null) cached.release = ReleaseChannel.parse(pack);
                } catch (Exception ignored) {
                }
                // Set even when parsing fails, so a bad RELEASE pack is not parsed again until the
                // generation changes.
                cached.releaseLoaded = true;
            }
            signedChannel = cached.release;
        }
        // Read outside the lock on every call. A managed channel other than "stable" wins over the
        // pack. Without a pack, the managed one is returned, even if stable or null.
        ReleaseChannel managed = ManagedReleaseStore.load(app);
        if (managed != null && !"stable".equals(managed.channel)) return managed;
        return signedChannel != null ? signedChannel : managed;
    }

    public String assignedUpdateChannel() {
        return ManagedReleaseStore.channel(app);
    }

    public boolean refreshAssignedUpdateChannel() throws Exception {
        return ManagedReleaseClient.refresh(app);
    }
    public boolean farmingAllowed() {
        RuntimeConfig c = config();
        // Every condition must hold: no kill switch, a minimum code of at most 95, the farming
        // feature on (default true) and a bucket below canaryPercent. canaryPercent=0 therefore
        // turns farming off for all nodes.
        return !c.killSwitch
                && 95 >= c.minSupportedAppCode
                && c.feature("farming", true)
                && canaryBucket() < c.canaryPercent;
    }
    public boolean updateEligible() {
        ReleaseChannel r = releaseChannel();
        // Needs a release whose currentCode exceeds 95 and a bucket below the release's own
        // canaryPercent.
        return r != null && r.currentCode > 95 && canaryBucket() < r.canaryPercent;
    }
    // Stable 0..99 bucket derived from the node identity.
    public int canaryBucket() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(NodeIdentityCore.nodeRef(app).getBytes(StandardCharsets.UTF_8));
            // Reads the first two hash bytes as an unsigned 0..65535 number and takes it mod 100.
            // Bytes 0x01 0x2C give 300, then 0. Any failure returns bucket 0, which passes every
            // canaryPercent above 0.
            return ((hash[0] & 0xff) << 8 | (hash[1] & 0xff)) % 100;
        } catch (Exception ignored) { return 0; }
    }
}
