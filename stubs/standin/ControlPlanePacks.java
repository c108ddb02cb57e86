/*
 * Stand-in for the control plane's pack objects (primary.example and legacy.example, under
 * /skazka-nexus/packs/<type>/current/); it is not any real service. Every folder under
 * data/update/packs/ is one pack type: its payload.bin is served as it is, and its pack.properties
 * gives packVersion and the app-code range. At start the manifest is computed from them (payload
 * SHA-256, created now, valid for validDays) and signed with an Ed25519 key made at start. That
 * key is the stand-in's own, so the app's built-in key refuses every pack served here. It counts
 * the objects it serves.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ControlPlanePacks implements StandIn.Part {
    private static final String PREFIX = "/skazka-nexus/packs/";

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final AtomicInteger served = new AtomicInteger();
    private KeyPair key;

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        try {
            key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException("Ed25519 unavailable", e);
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        try (DirectoryStream<Path> packs = Files.newDirectoryStream(standIn.dataDir().resolve("update/packs"))) {
            for (Path pack : packs) {
                place(pack.getFileName().toString(), UpdateReleases.properties(pack.resolve("pack.properties")),
                        Files.readAllBytes(pack.resolve("payload.bin")), now);
            }
        }
        for (String host : new String[] {"primary.example", "legacy.example"}) {
            routes.on(host, PREFIX, request -> {
                byte[] body = objects.get(request.path().substring(PREFIX.length()));
                if (body == null) {
                    return Response.status(404, "no such pack object");
                }
                served.incrementAndGet();
                return Response.of(200, "application/octet-stream", body);
            });
        }
    }

    /** How many pack objects have been served so far. */
    public int served() {
        return served.get();
    }

    private void place(String type, Properties pack, byte[] payload, Instant now) throws IOException {
        Instant expires = now.plus(Duration.ofDays(Long.parseLong(pack.getProperty("validDays"))));
        byte[] manifest = ("schemaVersion=1\n"
                + "packType=" + type.toUpperCase(Locale.ROOT) + "\n"
                + "packVersion=" + pack.getProperty("packVersion") + "\n"
                + "minAppVersionCode=" + pack.getProperty("minAppVersionCode") + "\n"
                + "maxAppVersionCode=" + pack.getProperty("maxAppVersionCode") + "\n"
                + "payloadSha256=" + UpdateReleases.sha256(payload) + "\n"
                + "createdAt=" + now + "\n"
                + "expiresAt=" + expires + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] signature;
        try {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(key.getPrivate());
            signer.update(manifest);
            signature = signer.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException("signing failed", e);
        }
        String base = type.toLowerCase(Locale.ROOT) + "/current/";
        objects.put(base + "manifest.properties", manifest);
        objects.put(base + "manifest.sig", signature);
        objects.put(base + "payload.bin", payload);
    }
}
