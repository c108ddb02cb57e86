/*
 * Stand-in for the product's media back end, not any real service: it serves the store media
 * listed in stubs/data/media/media.txt from media-api.example by asset id (the SHA-256 of the role,
 * a colon and the image's bytes), a trailer's player page from media-origin.example, and the image
 * proxy that fetches a store CDN image from its origin URL and hands on its bytes. The store part
 * lists a product's media through media().
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaPart implements StandIn.Part {
    private static final String ASSETS = "/api/v1/media/assets/";

    record Asset(String id, int appId, String role, byte[] image, int movieId, String name) {
        String json() {
            StringBuilder metadata = new StringBuilder();
            if (movieId > 0) metadata.append("\"movieId\":").append(movieId);
            if (!name.isBlank()) metadata.append(metadata.length() == 0 ? "" : ",").append("\"name\":").append(Json.str(name));
            return "{\"assetId\":" + Json.str(id) + ",\"role\":" + Json.str(role) + ",\"deliveryRef\":"
                    + Json.str(ASSETS + id) + ",\"storageTier\":\"PERSISTENT\",\"metadata\":{" + metadata + "}}";
        }
    }

    private final Map<String, Asset> assets = new LinkedHashMap<>();

    @Override
    public void register(StandIn standIn, Routes routes) throws IOException {
        Path dir = standIn.dataDir().resolve("media");
        for (String[] f : PricesPart.rows(dir.resolve("media.txt"))) {
            byte[] image = Files.readAllBytes(dir.resolve(f[2]));
            String id = sha256(f[1] + ":", image);
            assets.put(id, new Asset(id, Integer.parseInt(f[0]), f[1], image, Integer.parseInt(f[3]), f[4]));
        }
        routes.on("media-api.example", ASSETS, this::image);
        routes.on("media-api.example", "/api/media/v1/image/steam/", this::proxy);
        routes.on("media-origin.example", ASSETS, this::player);
    }

    /** One app's media, of one role or (blank role) of every role. */
    List<Asset> media(int appId, String role) {
        List<Asset> out = new ArrayList<>();
        for (Asset asset : assets.values()) {
            if (asset.appId() == appId && (role.isBlank() || asset.role().equalsIgnoreCase(role))) out.add(asset);
        }
        return out;
    }

    private Asset asset(Request request) {
        return assets.get(request.path().substring(ASSETS.length()));
    }

    private Response image(Request request) {
        Asset asset = asset(request);
        return asset == null ? Response.status(404, "unknown asset") : Response.of(200, "image/png", asset.image());
    }

    /** A trailer's page: its poster image and name, for the gallery's player view. */
    private Response player(Request request) {
        Asset asset = asset(request);
        if (asset == null || !"VIDEO".equals(asset.role())) return Response.status(404, "no such trailer");
        String name = asset.name().replace("&", "&amp;").replace("<", "&lt;");
        return Response.text("text/html; charset=utf-8", "<!doctype html><html><head><title>" + name
                + "</title></head><body style=\"margin:0;background:#000;color:#fff\"><img style=\"width:100%\" src=\""
                + "data:image/png;base64," + Base64.getEncoder().encodeToString(asset.image()) + "\"><p>" + name
                + "</p></body></html>");
    }

    /** Fetches the origin image named in the query and hands its bytes on; 502 when it fails. */
    private Response proxy(Request request) throws IOException {
        URI origin;
        try {
            origin = URI.create(request.param("origin", ""));
        } catch (IllegalArgumentException e) {
            return Response.status(400, "bad origin");
        }
        if (!"https".equals(origin.getScheme())) return Response.status(400, "bad origin");
        HttpURLConnection connection = (HttpURLConnection) origin.toURL().openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(10_000);
        try {
            String type = connection.getContentType();
            if (connection.getResponseCode() != 200 || type == null || !type.startsWith("image/")) {
                return Response.status(502, "origin image unavailable");
            }
            try (InputStream in = connection.getInputStream()) {
                return Response.of(200, type, in.readAllBytes());
            }
        } catch (IOException e) {
            return Response.status(502, "origin image unavailable");
        } finally {
            connection.disconnect();
        }
    }

    private static String sha256(String prefix, byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(prefix.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
