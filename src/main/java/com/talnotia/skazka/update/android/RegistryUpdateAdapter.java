/*
 * The updater's own UpdateAdapter: it reads the release registry named by an UpdateConfiguration
 * and turns its one current release into a Selection for the system installer. The registry is
 * a JSON object {schema: 1, appId, revision, release: {packageId, versionName, versionCode,
 * sha256, size, minSdk, apkUrl, channel, assetTag, publishedAt, notes: {ru, en}}}; a registry
 * without a release selects nothing. Its evidence is the SHA-256 of the registry bytes read, valid
 * for one check interval. Every transfer goes through HttpTransferClient with a URI policy per
 * purpose: the registry URL itself for metadata, and the configuration's asset root for the APK.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazka.update.UpdateManifest;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

final class RegistryUpdateAdapter implements UpdateAdapter {
    private static final int MAX_REGISTRY_BYTES = 256 * 1024;

    private final Context app;
    private final UpdateConfiguration config;

    RegistryUpdateAdapter(Context app, UpdateConfiguration config) {
        this.app = app;
        this.config = config;
    }

    @Override
    public Snapshot refresh(UpdateIo io) throws Exception {
        io.check();
        URI registry = URI.create(config.registryUrl());
        File file = File.createTempFile("registry", ".json", app.getCacheDir());
        byte[] raw;
        String digest;
        try (UpdateTransportAccess access = transportAccess(Purpose.METADATA)) {
            transfer(access, registry, MAX_REGISTRY_BYTES, "application/json", file, io);
            raw = Files.readAllBytes(file.toPath());
            digest = Hashing.sha256(file.toPath());
        } finally {
            file.delete();
        }
        JSONObject root = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        if (root.optInt("schema") != 1 || !config.appId().equals(root.optString("appId"))) {
            throw new IOException("update_registry_invalid");
        }
        JSONObject release = root.optJSONObject("release");
        if (release == null) return new Snapshot(null, List.of());
        long now = System.currentTimeMillis();
        Evidence evidence = new Evidence("registry:" + registry.getHost(), digest,
                root.getLong("revision"), now, now + checkIntervalMillis(), "");
        Identity identity = new Identity(config.appId(), release.getString("packageId"),
                release.getString("versionName"), release.getLong("versionCode"),
                release.getString("sha256"));
        UpdateManifest manifest = new UpdateManifest(1, identity.packageId(), identity.versionCode(),
                identity.versionName(), release.getInt("minSdk"), release.getLong("size"),
                identity.sha256(), release.getString("apkUrl"), "");
        JSONObject notes = release.getJSONObject("notes");
        return new Snapshot(new Selection(identity, release.optString("channel", "public"),
                Access.ALLOWED, true, InstallMode.SYSTEM_INSTALLER, manifest,
                release.getString("assetTag"), new Notes(notes.getString("ru"), notes.getString("en")),
                release.getString("publishedAt"), List.of(), evidence), List.of());
    }

    /** The selection is current while the registry still selects the same artifact. */
    @Override
    public void assertCurrent(Selection selected, UpdateIo io) throws Exception {
        Snapshot now = refresh(io);
        if (now.selected() == null || !now.selected().identity().equals(selected.identity())) {
            throw new IOException("update_selection_changed");
        }
    }

    @Override
    public UpdateTransportAccess transportAccess(Purpose purpose) {
        return () -> uri -> UpdateAdapterSecurity.allowedUri(uri, purpose)
                && (purpose == Purpose.METADATA
                        ? uri.toString().equals(config.registryUrl())
                        : config.allows(uri.toString()));
    }

    /** Streams one object into file under the access's policy, stopping when io says so. */
    static void transfer(UpdateTransportAccess access, URI uri, long maxBytes, String contentType,
            File file, UpdateIo io) throws IOException {
        HttpTransferClient client = new HttpTransferClient(access.uriPolicy(), io::check,
                (target, failures, reduced) -> { }, millis -> { }, access.headers(), access.lifecycle());
        client.download(new HttpTransferRequest(uri, Map.of("User-Agent", "Skazka Updater"),
                maxBytes, 3, 15_000, 30_000, contentType, false), file.toPath());
    }
}
