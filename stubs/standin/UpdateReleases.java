/*
 * Stand-in for the public update registry and its release assets (release-host.example); it is not
 * any real service. At start it makes the release's APK from data/update/release.properties: a
 * small zip of its own whose one entry names the package and version, so each version has its own
 * bytes, size and SHA-256. The registry JSON is computed from those properties and that file, and
 * the APK is served at the URL the registry gives. apk() is shared with the managed-release part.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateReleases implements StandIn.Part {
    static final String HOST = "release-host.example";

    private Properties release;
    private byte[] apk;
    private String apkPath;

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        release = properties(standIn.dataDir().resolve("update/release.properties"));
        apk = apk(release.getProperty("packageId"), release.getProperty("versionName"),
                release.getProperty("versionCode"));
        apkPath = "/skazka-nexus/releases/" + release.getProperty("versionName") + "/skazka-nexus.apk";
        routes.on(HOST, "/api/nexus/update-registry", request -> Response.json(registry()));
        routes.on(HOST, "/skazka-nexus/releases/", request -> apkPath.equals(request.path())
                ? Response.of(200, "application/vnd.android.package-archive", apk)
                : Response.status(404, "no such release asset"));
    }

    /** The SHA-256 of the APK the registry names, as lowercase hex. */
    public String apkSha256() {
        return sha256(apk);
    }

    private String registry() {
        return "{\"schema\":1,\"appId\":" + Json.str(release.getProperty("appId"))
                + ",\"revision\":" + release.getProperty("revision")
                + ",\"release\":{\"packageId\":" + Json.str(release.getProperty("packageId"))
                + ",\"versionName\":" + Json.str(release.getProperty("versionName"))
                + ",\"versionCode\":" + release.getProperty("versionCode")
                + ",\"sha256\":\"" + sha256(apk) + "\",\"size\":" + apk.length
                + ",\"minSdk\":" + release.getProperty("minSdk")
                + ",\"apkUrl\":\"https://" + HOST + apkPath + "\""
                + ",\"channel\":" + Json.str(release.getProperty("channel"))
                + ",\"assetTag\":" + Json.str(release.getProperty("assetTag"))
                + ",\"publishedAt\":" + Json.str(release.getProperty("publishedAt"))
                + ",\"notes\":{\"ru\":" + Json.str(release.getProperty("notes.ru"))
                + ",\"en\":" + Json.str(release.getProperty("notes.en")) + "}}}";
    }

    /** A zip made here, with one entry naming the package and version. */
    static byte[] apk(String packageName, String versionName, String versionCode) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + packageName + "\" versionName=\"" + versionName
                    + "\" versionCode=\"" + versionCode + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Properties properties(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }
}
