/*
 * Stand-in for the managed-release service (update-core.example) and its APK host
 * (updates.example); it is not any real service. At start it makes the release's APK from
 * data/update/managed-release.properties, then answers the descriptor as those properties plus
 * currentSha256 and currentUrl computed from that file, and serves the APK at
 * /api/update/skazka-nexus/<channel>.apk.
 */
package standin;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

public final class ManagedReleases implements StandIn.Part {
    private Properties descriptor;
    private byte[] apk;

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        descriptor = UpdateReleases.properties(standIn.dataDir().resolve("update/managed-release.properties"));
        String packageId = descriptor.getProperty("packageId");
        descriptor.remove("packageId");
        apk = UpdateReleases.apk(packageId, descriptor.getProperty("currentVersion"),
                descriptor.getProperty("currentCode"));
        String apkPath = "/api/update/skazka-nexus/" + descriptor.getProperty("channel") + ".apk";
        descriptor.setProperty("currentSha256", UpdateReleases.sha256(apk));
        descriptor.setProperty("currentUrl", "https://updates.example" + apkPath);
        routes.on("update-core.example", "/api/update/skazka-nexus", request -> {
            StringWriter text = new StringWriter();
            descriptor.store(text, null);
            return Response.text("text/plain; charset=utf-8", text.toString());
        });
        routes.on("updates.example", apkPath,
                request -> Response.of(200, "application/vnd.android.package-archive", apk));
    }

    /** The SHA-256 of the APK the descriptor names, as lowercase hex. */
    public String apkSha256() {
        return descriptor.getProperty("currentSha256");
    }
}
