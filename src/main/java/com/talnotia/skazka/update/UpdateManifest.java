/*
 * The native install target of one update: the package and version an APK must carry, the lowest
 * Android API it runs on, its exact size and lowercase SHA-256, and where it is fetched from.
 * AppUpdateInstaller builds one for the file it has just verified and hands it to
 * PackageInstallerFlow; UpdateAdapter.Selection requires it to match the selected identity field
 * for field. The last component is the signer digest, left empty when none is pinned.
 */
package com.talnotia.skazka.update;

public record UpdateManifest(
        int schema,
        String packageName,
        long versionCode,
        String versionName,
        int minSdk,
        long size,
        String sha256,
        String apkUrl,
        String signerSha256
) {
}
