/*
 * Acts as a signed-in user on the Steam Store web endpoints. The client is built from a numeric
 * Steam id and an access token sent in a cookie, along with a random per-instance session id that
 * is also posted in every form. All requests go through get or post, which share the cancellation
 * flag and the single active-connection slot that cancel uses, and consult the lifecycle hooks at
 * each stage. Account-dependent reads, including wishlist changes, first confirm that the store
 * account page reports the same account id, so a cookie for another account fails before any data
 * is used.
 */
package com.talnotia.skazkanexus.wishlist;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazkanexus.core.FreeDlcClaim;
import com.talnotia.skazkanexus.core.FreePromotionClaim;
import com.talnotia.skazkanexus.net.SimpleJson;
import com.talnotia.skazkanexus.net.TransportAbort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class SteamStoreSessionClient implements FreePromotionClaim.Gateway {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Upper bound on a response body, 16 MiB, checked by readBounded as chunks arrive.
     */
    private static final int MAX_RESPONSE = 16 * 1024 * 1024;

    private final String steamId;
    private final String sessionId;
    private final String cookie;
    private final HttpTransferClient.ConnectionLifecycle lifecycle;
    /**
     * Connection currently in flight, published so cancel on another thread can disconnect it;
     * volatile because cancel reads it without a lock.
     */
    private volatile HttpsURLConnection active;
    /**
     * Once set it is never cleared, so every later request on this instance fails with
     * steam_store_cancelled.
     */
    private volatile boolean cancelled;

    /**
     * post calls this extra hook just before writing the request body, so a lifecycle of this type
     * can stop changes without affecting plain reads.
     */
    public interface MutationLifecycle extends HttpTransferClient.ConnectionLifecycle {
        default void beforeMutation() throws IOException {}
    }

    public SteamStoreSessionClient(String steamId, String accessToken) {
        this(steamId, accessToken, new HttpTransferClient.ConnectionLifecycle() {});
    }

    public SteamStoreSessionClient(String steamId, String accessToken, HttpTransferClient.ConnectionLifecycle lifecycle) {
        this.lifecycle = lifecycle;
        // The id must be 5 to 20 decimal digits, since it is later parsed as a number and embedded
        // in the cookie.
        if (steamId == null || !steamId.matches("\\d{5,20}")) throw new IllegalArgumentException("steamId");
        if (accessToken == null || accessToken.isBlank()) throw new IllegalArgumentException("accessToken");
        this.steamId = steamId;
        this.sessionId = randomSessionId();
        // URLEncoder turns the two '|' separators into %7C%7C; the same sessionId travels both in
        // this cookie and as the sessionid form field of each post.
        this.cookie = "steamLoginSecure=" + URLEncoder.encode(steamId + "||" + accessToken, StandardCharsets.UTF_8) +
                "; sessionid=" + sessionId;
    }

    public String registerKey(String productKey) throws IOException {
        // Null becomes empty and fails the length check; otherwise spaces are trimmed and letters
        // uppercased, so ' ab-cd ' becomes 'AB-CD', five characters, and passes.
        String key = productKey == null ? "" : productKey.trim().toUpperCase(Locale.ROOT);
        if (key.length() < 5 || key.length() > 80 || !key.matches("[A-Z0-9-]+")) throw new IllegalArgumentException("productKey");
        // Returns the raw response body uninterpreted; only a non-200 status raises an error.
        return post("https://store.steampowered.com/account/ajaxregisterkey/",
                "product_key=" + URLEncoder.encode(key, StandardCharsets.UTF_8) +
                        "&sessionid=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8));
    }

    @Override
    public Set<Integer> ownedApps() throws IOException {
        return ownership().apps();
    }

    @Override
    public FreeDlcClaim.Ownership ownership() throws IOException {
        // Keeps the low 32 bits of the numeric id; for steamId 4294967297 that is 1, and the
        // account page must then show g_AccountID = 1.
        long accountId = Long.parseLong(steamId) & 0xffffffffL;
        String account = get("https://store.steampowered.com/account/?l=english");
        Matcher owner = Pattern.compile("\\bg_AccountID\\s*=\\s*(\\d+)\\s*;").matcher(account);
        // A page with no g_AccountID assignment, or with a different number, means the cookie does
        // not belong to steamId, so the userdata below is never fetched.
        if (!owner.find() || !Long.toString(accountId).equals(owner.group(1))) {
            throw new IOException("Steam Store session rejected");
        }
        // The millisecond value in v makes each userdata URL distinct between calls.
        return FreeDlcClaim.parseOwnership(get("https://store.steampowered.com/dynamicstore/userdata/?id=" + accountId +
                "&v=" + System.currentTimeMillis()));
    }

    @Override
    public String appDetails(int appId) throws IOException {
        if (appId <= 0) throw new IllegalArgumentException("appId");
        return get("https://store.steampowered.com/api/appdetails?appids=" + appId + "&l=english");
    }

    @Override
    public String packageDetails(int packageId) throws IOException {
        if (packageId <= 0) throw new IllegalArgumentException("packageId");
        return get("https://store.steampowered.com/api/packagedetails?packageids=" + packageId + "&l=english");
    }

    @Override
    public void addFreeLicense(int packageId) throws IOException {
        if (packageId <= 0) throw new IllegalArgumentException("packageId");
        String response = post("https://store.steampowered.com/freelicense/addfreelicense/" + packageId,
                "ajax=true&sessionid=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8));
        // A blank body counts as success; otherwise success must be absent, true or numerically 1,
        // so {"success":2} or {"success":false} is rejected.
        if (!response.isBlank()) try {
            Object success = SimpleJson.object(response).get("success");
            if (success != null && !Boolean.TRUE.equals(success) &&
                    (!(success instanceof Number) || ((Number) success).doubleValue() != 1d)) {
                throw new IOException("Steam free license rejected");
            }
        } catch (RuntimeException invalid) {
            throw new IOException("Steam free license response invalid", invalid);
        }
    }

    @Override
    public String storePage(int appId) throws IOException {
        if (appId <= 0) throw new IllegalArgumentException("appId");
        return get("https://store.steampowered.com/app/" + appId + "/?l=english");
    }

    public void setWishlist(int appId, boolean wanted) throws IOException {
        if (appId <= 0) throw new IllegalArgumentException("appId");
        // Called only for its account-id check; the returned set is discarded.
        ownedApps();
        post(wanted ? "https://store.steampowered.com/api/addtowishlist"
                        : "https://store.steampowered.com/api/removefromwishlist",
                "appid=" + appId + "&sessionid=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8));
        // Reads the userdata back to confirm the change: the app must appear in rgWishlist after
        // an add and be absent after a remove.
        Object rawWishlist = SimpleJson.object(get("https://store.steampowered.com/dynamicstore/userdata/?id=" +
                (Long.parseLong(steamId) & 0xffffffffL) + "&v=" + System.currentTimeMillis())).get("rgWishlist");
        if (!(rawWishlist instanceof List<?>)) throw new IOException("wishlist_unverified");
        boolean found = false;
        for (Object value : (List<?>) rawWishlist) {
            if (value instanceof Number && ((Number) value).doubleValue() == appId) found = true;
        }
        if (found != wanted) throw new IOException("wishlist_unverified");
    }

    public List<WishlistItem> wishlist() throws IOException {
        ownedApps();
        long accountId = Long.parseLong(steamId) & 0xffffffffL;
        return WishlistJsonParser.parseAuthenticated(get("https://store.steampowered.com/dynamicstore/userdata/?id=" +
                accountId + "&v=" + System.currentTimeMillis()));
    }

    public void cancel() {
        cancelled = true;
        HttpsURLConnection connection = active;
        // Aborts the request in flight through TransportAbort; the flag covers requests that have
        // not opened yet.
        if (connection != null) TransportAbort.disconnect(connection);
    }

    private String get(String address) throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("steam_store_cancelled");
        URI uri = URI.create(address);
        lifecycle.beforeOpen(uri);
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        // Published before the second flag check, so a cancel that ran after the first check but
        // found no active connection is still caught on the next line.
        active = connection;
        if (cancelled) { connection.disconnect(); throw new IOException("steam_store_cancelled"); }
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        // A redirect is not followed, so it surfaces as a non-200 status and fails.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "Skazka Nexus/Store");
        connection.setRequestProperty("Accept", "application/json");
        // Asks for an uncompressed body because readBounded decodes the raw bytes as UTF-8 without
        // decompressing.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cookie", cookie);
        try {
            lifecycle.opened(uri, connection);
            lifecycle.beforeOpen(uri);
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("Steam Store HTTP " + status);
            return readBounded(connection.getInputStream(), uri);
        } finally {
            // Cleared first so a later cancel does not touch this finished connection; the nested
            // finally makes closed run even if disconnect throws.
            active = null;
            try { connection.disconnect(); } finally { lifecycle.closed(uri, connection); }
        }
    }

    private String post(String address, String form) throws IOException {
        byte[] body = form.getBytes(StandardCharsets.UTF_8);
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("steam_store_cancelled");
        URI uri = URI.create(address);
        lifecycle.beforeOpen(uri);
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        active = connection;
        if (cancelled) { connection.disconnect(); throw new IOException("steam_store_cancelled"); }
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", "Skazka Nexus/Store");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setRequestProperty("Cookie", cookie);
        // Fixed-length streaming requires exactly body.length bytes, which is why the form is
        // encoded once above.
        connection.setFixedLengthStreamingMode(body.length);
        try {
            lifecycle.opened(uri, connection);
            lifecycle.beforeOpen(uri);
            // Last hook before the body is written, so only this path gives a MutationLifecycle a
            // chance to stop the change.
            if (lifecycle instanceof MutationLifecycle) ((MutationLifecycle) lifecycle).beforeMutation();
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            // A 2xx code reads the normal stream and anything else the error stream; a 2xx other
            // than 200 is still read and then rejected below.
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            // An error response may come without a body.
            String response = stream == null ? "" : readBounded(stream, uri);
            if (status != 200) throw new IOException("Steam Store HTTP " + status);
            return response;
        } finally {
            active = null;
            try { connection.disconnect(); } finally { lifecycle.closed(uri, connection); }
        }
    }

    private String readBounded(InputStream input, URI uri) throws IOException {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int read; (read = input.read(buffer)) >= 0; ) {
                if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("steam_store_cancelled");
                lifecycle.beforeOpen(uri);
                total += read;
                // Counted before writing, so at most MAX_RESPONSE bytes are buffered; one byte
                // over fails the whole response.
                if (total > MAX_RESPONSE) throw new IOException("Steam Store response too large");
                output.write(buffer, 0, read);
            }
            // Decoding happens only after the whole body is read, so multibyte characters split
            // across chunks decode correctly.
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    private static String randomSessionId() {
        byte[] raw = new byte[12];
        RANDOM.nextBytes(raw);
        StringBuilder value = new StringBuilder(24);
        // Each byte is masked to 0 to 255 and written as two lowercase hex digits, e.g. -1 gives
        // ff, so 12 bytes yield a 24-character id.
        for (byte item : raw) value.append(String.format("%02x", item & 0xff));
        return value.toString();
    }
}
