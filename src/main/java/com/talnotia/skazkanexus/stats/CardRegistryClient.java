/*
 * Fetches a per-app card registry from the stats service for the current Steam account and
 * selected currency, checks it, and caches the raw body in shared preferences under an account,
 * app and currency key. A shared generation counter is bumped by every refresh and every currency
 * change, so a response that finishes after either is discarded instead of cached. Static helpers
 * then pick a card, a set and freshness verdicts out of a registry object, whether it was just
 * fetched or came from cached().
 */
package com.talnotia.skazkanexus.stats;

import android.content.Context;
import android.os.Build;

import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CardRegistryClient {
    private static final String BASE = "https://stats.example/api/v1/steam-cards/";
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; a body of exactly that size still passes because the
     * check runs before each write.
     */
    private static final int LIMIT = 2 * 1024 * 1024;
    private final Context context;
    /**
     * A refresh keeps the value it claimed and only caches if the counter has not moved since.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Holds the last stage a refresh entered, so a caller can tell where a failure stopped; it is
     * not reset between calls.
     */
    private volatile String failureStage = "prepare";
    public CardRegistryClient(Context value) { context = value.getApplicationContext(); }
    public String failureStage() { return failureStage; }
    /**
     * Any failure loading the session yields an empty id, which still goes into preference keys
     * and the request query.
     */
    private String steamId() { try { return new SteamSessionStore(context).load().steamId; } catch (Exception e) { return ""; } }
    /**
     * Defaults to 0 when no currency was chosen for this account; 0 also disables the currency
     * check on the response in refresh.
     */
    public int selectedCurrency() { return context.getSharedPreferences("card-market-v1", Context.MODE_PRIVATE).getInt("currency." + steamId(), 0); }
    public void selectCurrency(int currencyId) {
        if (currencyId < 0 || currencyId > 10000) throw new IllegalArgumentException("currencyId");
        // Bumping before the write makes a refresh already in flight fail as superseded instead of
        // caching a body priced in the old currency.
        generation.incrementAndGet();
        context.getSharedPreferences("card-market-v1", Context.MODE_PRIVATE).edit().putInt("currency." + steamId(), currencyId).apply();
    }
    /**
     * Because the selected currency is part of the key, switching currency makes cached() miss
     * entries stored for another currency.
     */
    private String cacheKey(int appId) { return "account." + steamId() + ".app." + appId + ".currency." + selectedCurrency(); }
    /**
     * Returns an empty object when nothing is cached or the stored text does not parse, so callers
     * never get null.
     */
    public JSONObject cached(int appId) { try { return new JSONObject(context.getSharedPreferences("card-registry-v2", Context.MODE_PRIVATE).getString(cacheKey(appId), "{}")); } catch (Exception ignored) { return new JSONObject(); } }
    public JSONObject refresh(int appId) throws Exception {
        return refresh(appId, new HttpTransferClient.ConnectionLifecycle() { });
    }
    public JSONObject refresh(
        int appId,
        HttpTransferClient.ConnectionLifecycle observer
    ) throws Exception {
        if (appId <= 0) throw new IllegalArgumentException("appId");
        String owner = steamId();
        int currency = selectedCurrency();
        // Claiming a new generation also supersedes any earlier refresh still running.
        long snapshotGeneration = generation.incrementAndGet();
        URI uri = URI.create(BASE + appId + "?steamId=" + owner + "&currencyId=" + currency);
        // beforeOpen doubles as a cancellation checkpoint throughout the transfer
        observer.beforeOpen(uri);
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        try {
            observer.opened(uri, connection);
            observer.beforeOpen(uri);
            failureStage = "headers";
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Skazka-Client", "skazka-nexus");
        connection.setRequestProperty("X-Skazka-Package", context.getPackageName());
        connection.setRequestProperty("X-Skazka-App-Version", "0.8.85");
        connection.setRequestProperty("X-Skazka-App-Code", Integer.toString(95));
        connection.setRequestProperty("X-Skazka-Android-Api", Integer.toString(Build.VERSION.SDK_INT));
        connection.setRequestProperty("X-Skazka-Node-Core", Integer.toString(NodeIdentityCore.coreVersion()));
            failureStage = "authorize";
            NodeIdentityCore.authorizeConnection(context, connection);
            failureStage = "response";
            if (connection.getResponseCode() != 200)
                throw new IOException("card_registry_http_" + connection.getResponseCode());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    observer.beforeOpen(uri);
                    if (output.size() + read > LIMIT) throw new IOException("card_registry_too_large");
                    output.write(buffer, 0, read);
                }
            }
            failureStage = "decode";
            String body = output.toString(StandardCharsets.UTF_8);
            JSONObject registry = new JSONObject(body);
            // The body must report ok and name the requested app; a reply for app 440 to a request
            // for 730 is rejected.
            if (!registry.optBoolean("ok") || registry.optInt("appId") != appId)
                throw new IOException("card_registry_identity");
            failureStage = "owner_currency";
            // Rejects the body if the signed-in account changed during the transfer.
            if (!owner.equals(steamId())) throw new IOException("account_changed");
            // a newer refresh or a currency change makes this response obsolete
            if (snapshotGeneration != generation.get() || currency != selectedCurrency()) {
                throw new IOException("card_registry_superseded");
            }
            // With a chosen currency the server must echo it; with currency 0 any currencyId is
            // accepted.
            if (currency > 0 && registry.optInt("currencyId") != currency) {
                throw new IOException("card_registry_currency");
            }
        observer.beforeOpen(uri);
            failureStage = "cache";
            // Owner and currency were just shown to match the current ones, so this key equals
            // cacheKey and cached() will find the body.
            context.getSharedPreferences("card-registry-v2", Context.MODE_PRIVATE).edit()
                .putString("account." + owner + ".app." + appId + ".currency." + currency, body)
                .apply();
            return registry;
        } finally {
            // The nested finally tells the observer closed even if disconnect throws.
            try { connection.disconnect(); }
            finally { observer.closed(uri, connection); }
        }
    }
    /**
     * Only cards with the requested foil flag count. A marketHash equal to the hash from
     * listingUrl wins at once; only when no hash could be taken from the URL is a single
     * case-insensitive name match returned. Two name matches, or a hash matching nothing, give
     * null, even if a name matches.
     */
    public static JSONObject card(JSONObject registry, boolean foil, String listingUrl, String expectedName) {
        JSONArray cards = registry.optJSONArray("cards");
        if (cards == null) return null;
        String targetHash = marketHash(listingUrl);
        JSONObject unique = null; boolean ambiguous = false;
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null || card.optBoolean("foil") != foil) continue;
            if (!targetHash.isBlank() && targetHash.equals(card.optString("marketHash"))) return card;
            if (!expectedName.isBlank() && expectedName.equalsIgnoreCase(card.optString("name"))) {
                if (unique != null) ambiguous = true; else unique = card;
            }
        }
        return targetHash.isBlank() && !ambiguous ? unique : null;
    }
    /**
     * Returns the decoded segment after /market/listings/753/ only for an https URL on
     * steamcommunity.com with no port or user info, else an empty string. Plus signs become %2B
     * first because URLDecoder reads + as a space, so A+B%20C decodes to A+B C.
     */
    public static String marketHash(String listingUrl) {
        try {
            URI uri = URI.create(listingUrl);
            if (!"https".equals(uri.getScheme()) || !"steamcommunity.com".equalsIgnoreCase(uri.getHost()) ||
                uri.getPort() != -1 || uri.getRawUserInfo() != null) return "";
            String raw = uri.getRawPath();
            if (raw == null || !raw.startsWith("/market/listings/753/")) return "";
            return URLDecoder.decode(raw.substring("/market/listings/753/".length()).replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (Exception ignored) { return ""; }
    }
    /**
     * When the registry has no card of that foil kind, only a set whose state is NONE qualifies;
     * no match gives null.
     */
    public static JSONObject visibleSet(JSONObject registry, boolean foil) {
        JSONArray cards = registry.optJSONArray("cards");
        boolean concrete = false;
        if (cards != null) for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card != null && card.optBoolean("foil") == foil) { concrete = true; break; }
        }
        JSONArray sets = registry.optJSONArray("sets");
        if (sets != null) for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.optJSONObject(i);
            if (set != null && set.optBoolean("foil") == foil &&
                (concrete || "NONE".equals(set.optString("state")))) return set;
        }
        return null;
    }
    /**
     * True only if the server marks ownership fresh and the observation time parses and lies
     * between now and 15 minutes (900,000 ms) ago; a future time or parse error gives false.
     */
    public static boolean ownershipFresh(JSONObject registry) {
        try {
            long age = System.currentTimeMillis() - Instant.parse(registry.optString("ownershipObservedAt")).toEpochMilli();
            return registry.optBoolean("ownershipFresh") && age >= 0L && age <= 15 * 60 * 1000L;
        } catch (Exception ignored) { return false; }
    }
    /**
     * Stale when observedAt is missing, unparsable, in the future or over 6 hours (21,600,000 ms)
     * old.
     */
    public static boolean stale(JSONObject registry) {
        try {
            long age = System.currentTimeMillis() - Instant.parse(registry.optString("observedAt")).toEpochMilli();
            return age < 0L || age > 6 * 60 * 60 * 1000L;
        } catch (Exception ignored) { return true; }
    }
}
