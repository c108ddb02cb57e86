/*
 * Checks two input rules of the update adapter: which URIs UpdateAdapterSecurity.allowedUri
 * accepts for each purpose, and that an UpdateAdapter.Selection refuses a native manifest that
 * does not match its identity. The first test walks a list of URI forms that must all be refused,
 * and shows that only EXTERNAL_HANDOFF may carry a query. The second builds a Selection around one
 * matching manifest, then around variants that each change a single field.
 */
package com.talnotia.skazka.update.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talnotia.skazka.update.UpdateManifest;

import java.net.URI;
import java.util.List;

import org.junit.Test;

public class UpdateAdapterRulesTest {
    /**
     * A 64-character hex string, the length of a SHA-256 digest written in hex. Identity, manifest
     * and evidence all use it, so they agree unless a case changes one of them.
     */
    private static final String SHA = "ab".repeat(32);
    private static final String APK = "https://release-host.example/skazka-nexus/releases/1.1/app.apk";

    @Test
    public void onlyPlainHttpsUrisAreAllowed() {
        UpdateAdapter.Purpose image = UpdateAdapter.Purpose.IMAGE;
        assertTrue(UpdateAdapterSecurity.allowedUri(URI.create("https://media.example/a/b.png"), image));
        // The explicit port 443 is accepted while 8443 below is refused, so writing out the
        // default HTTPS port is the only port form that passes.
        assertTrue(UpdateAdapterSecurity.allowedUri(URI.create("https://media.example:443/a.png"), image));
        // Each refused form differs from an accepted one in one respect: scheme, user info,
        // fragment, port, query, percent-encoding, dot segment or empty host. The URI string is
        // the assertion message, so a failure names the form that got through.
        for (String refused : new String[] {
                "http://media.example/a.png",
                "https://user@media.example/a.png",
                "https://media.example/a.png#top",
                "https://media.example:8443/a.png",
                "https://media.example/a.png?size=2",
                "https://media.example/a%2e.png",
                "https://media.example/a/../b.png",
                "https:///a.png"}) {
            assertFalse(refused, UpdateAdapterSecurity.allowedUri(URI.create(refused), image));
        }
        assertFalse(UpdateAdapterSecurity.allowedUri(null, image));
        // Only a hand-off to an outside page may carry a query.
        assertTrue(UpdateAdapterSecurity.allowedUri(URI.create("https://store.example/app?id=1"),
                UpdateAdapter.Purpose.EXTERNAL_HANDOFF));
        // Media construction enforces the same rule by throwing rather than by returning false.
        assertThrows(IllegalArgumentException.class, () -> new UpdateAdapter.Media(
                URI.create("http://media.example/a.png"), SHA, SHA));
    }

    @Test
    public void nativeManifestMustMatchTheSelectedIdentity() {
        // Baseline: this manifest matches the identity in selection() field by field, so the
        // constructor must not throw. Each case in the loop below is only meaningful because this
        // one passes.
        selection(new UpdateManifest(1, "com.example.app", 11, "1.1", 33, 1024, SHA, APK, ""));
        // Variants: first field 2 instead of 1, another package, version code 12, another digest,
        // 0 where the baseline has 33, a size of 104,857,601 (one byte over 100 MiB), a plain-http
        // APK address, and null.
        for (UpdateManifest bad : new UpdateManifest[] {
                new UpdateManifest(2, "com.example.app", 11, "1.1", 33, 1024, SHA, APK, ""),
                new UpdateManifest(1, "com.example.other", 11, "1.1", 33, 1024, SHA, APK, ""),
                new UpdateManifest(1, "com.example.app", 12, "1.1", 33, 1024, SHA, APK, ""),
                new UpdateManifest(1, "com.example.app", 11, "1.1", 33, 1024, "cd".repeat(32), APK, ""),
                new UpdateManifest(1, "com.example.app", 11, "1.1", 0, 1024, SHA, APK, ""),
                new UpdateManifest(1, "com.example.app", 11, "1.1", 33, 100L * 1024 * 1024 + 1, SHA, APK, ""),
                new UpdateManifest(1, "com.example.app", 11, "1.1", 33, 1024, SHA, "http://release-host.example/a.apk", ""),
                null}) {
            // String.valueOf turns null into "null", so the message also works for the null case.
            assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> selection(bad));
        }
    }

    /**
     * Fixed identity (package com.example.app, version 1.1, code 11, digest SHA); only the
     * manifest varies between calls.
     */
    private static UpdateAdapter.Selection selection(UpdateManifest manifest) {
        return new UpdateAdapter.Selection(
                new UpdateAdapter.Identity("app", "com.example.app", "1.1", 11, SHA),
                "public", UpdateAdapter.Access.ALLOWED, true, UpdateAdapter.InstallMode.SYSTEM_INSTALLER,
                manifest, "v1.1", new UpdateAdapter.Notes("ru", "en"), "2025-01-01", List.of(),
                new UpdateAdapter.Evidence("registry", SHA, 1, 1000, 2000, ""));
    }
}
