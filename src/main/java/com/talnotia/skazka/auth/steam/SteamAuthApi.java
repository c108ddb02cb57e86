/*
 * Talks to Steam's authentication web service for two login flows, QR and account credentials.
 * Each begin call returns an AuthSession whose client and request ids feed poll. A credential
 * login first fetches the RSA key and encrypts the password, and may then need submitGuardCode.
 * poll yields an AuthPollResult that holds AuthTokens once a refresh token appears, and
 * ensureWebAccess later trades that refresh token for a fresh web access token when needed. Every
 * reply passes through response, which unwraps the JSON response object, and lenient helpers
 * coerce its loosely typed values.
 */
package com.talnotia.skazka.auth.steam;

import com.talnotia.skazkanexus.net.SimpleJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SteamAuthApi {
    private static final String ROOT = "https://api.steampowered.com/IAuthenticationService/";
    private final FormHttpClient http;
    private final String deviceFriendlyName;

    public SteamAuthApi() {
        this("Skazka", "Skazka Steam Auth/0.1");
    }

    public SteamAuthApi(String deviceFriendlyName, String userAgent) {
        this(new FormHttpClient(10_000, 15_000, userAgent), deviceFriendlyName);
    }

    public SteamAuthApi(
            String deviceFriendlyName,
            String userAgent,
            FormHttpClient.ConnectionLifecycle connectionLifecycle
    ) {
        this(
                new FormHttpClient(10_000, 15_000, userAgent, connectionLifecycle),
                deviceFriendlyName
        );
    }

    /**
     * Null or blank names fall back to the same default the no-argument constructor uses.
     */
    SteamAuthApi(FormHttpClient http, String deviceFriendlyName) {
        this.http = http;
        this.deviceFriendlyName = deviceFriendlyName == null || deviceFriendlyName.isBlank()
                ? "Skazka"
                : deviceFriendlyName;
    }

    /**
     * Modulus, exponent and timestamp are all required; a missing or empty one throws IOException
     * through str.
     */
    public RsaPublicKeyInfo getPasswordKey(String accountName) throws IOException {
        Map<String, Object> root = response(http.get(
                ROOT + "GetPasswordRSAPublicKey/v1/",
                FormHttpClient.params("account_name", accountName)
        ));
        return new RsaPublicKeyInfo(
                str(root, "publickey_mod"),
                str(root, "publickey_exp"),
                str(root, "timestamp")
        );
    }

    /**
     * The QR flow sends no account details; the returned session's challengeUrl is what
     * canOpenConfirmation checks.
     */
    public AuthSession beginQr() throws IOException {
        return session(response(http.post(ROOT + "BeginAuthSessionViaQR/v1/", FormHttpClient.params(
                "device_friendly_name", deviceFriendlyName,
                "platform_type", "1",
                "website_id", "Client"
        ))));
    }

    /**
     * The key fetched here supplies both the encryption and the timestamp sent with it, so the two
     * always come from the same key reply; encryption errors propagate as Exception.
     */
    public AuthSession beginCredentials(String accountName, char[] password) throws Exception {
        RsaPublicKeyInfo key = getPasswordKey(accountName);
        String encrypted = RsaPasswordEncryptor.encrypt(password, key);
        return session(response(http.post(ROOT + "BeginAuthSessionViaCredentials/v1/", FormHttpClient.params(
                "device_friendly_name", deviceFriendlyName,
                "account_name", accountName,
                "encrypted_password", encrypted,
                "encryption_timestamp", key.timestamp,
                "remember_login", "true",
                "platform_type", "1",
                "persistence", "1",
                "website_id", "Client",
                "guard_data", "",
                "language", "0",
                "qos_level", "2"
        ))));
    }

    /**
     * Fails before any request when the session lacks a steamId; code_type carries the enum's
     * numeric code, e.g. EMAIL_CODE is sent as "2". The reply is checked only for a valid response
     * envelope.
     */
    public void submitGuardCode(AuthSession session, String code, AuthGuardType type) throws IOException {
        if (session.steamId.isEmpty()) {
            throw new IllegalStateException("SteamID is missing");
        }
        response(http.post(ROOT + "UpdateAuthSessionWithSteamGuardCode/v1/", FormHttpClient.params(
                "client_id", session.clientId,
                "steamid", session.steamId,
                "code", code,
                "code_type", Integer.toString(type.code)
        )));
    }

    public AuthPollResult poll(AuthSession session) throws IOException {
        Map<String, Object> root = response(http.post(ROOT + "PollAuthSessionStatus/v1/", FormHttpClient.params(
                "client_id", session.clientId,
                "request_id", session.requestId
        )));
        // An empty or absent refresh_token means the login is still pending, so tokens stays null
        // and authenticated is false; a SteamID missing from the session is read from the refresh
        // token's claims.
        String refreshToken = optionalString(root.get("refresh_token"));
        AuthTokens tokens = null;
        if (!refreshToken.isEmpty()) {
            String steamId = session.steamId.isEmpty() ? SteamTokenClaims.steamId(refreshToken) : session.steamId;
            tokens = new AuthTokens(
                    steamId,
                    optionalString(root.get("account_name")),
                    refreshToken,
                    optionalString(root.get("access_token"))
            );
        }
        return new AuthPollResult(
                tokens,
                optionalString(root.get("new_client_id")),
                bool(root.get("had_remote_interaction")),
                optionalString(root.get("new_guard_data")),
                optionalString(root.get("agreement_session_url"))
        );
    }

    /** Returns the tokens unchanged while the access token is a web token valid for over a minute. */
    public AuthTokens ensureWebAccess(AuthTokens tokens) throws IOException {
        if (tokens == null || !tokens.isUsable()) {
            throw new IllegalArgumentException("tokens");
        }
        long now = System.currentTimeMillis() / 1000L;
        long expiresAt = SteamTokenClaims.expiresAtEpochSeconds(tokens.accessToken);
        // An expiry of 0 counts as valid. For example, with now at 1000 and expiry at 1050 the
        // check fails the 60-second margin, since 1050 is not above 1060, so a new token is
        // requested.
        if (!tokens.accessToken.isEmpty()
                && SteamTokenClaims.hasAudience(tokens.accessToken, "web")
                && (expiresAt == 0L || expiresAt > now + 60L)) {
            return tokens;
        }
        String steamId = tokens.steamId.isEmpty() ? SteamTokenClaims.steamId(tokens.refreshToken) : tokens.steamId;
        // Checked before any request because the token call needs a SteamID.
        if (steamId.isEmpty()) {
            throw new IOException("SteamID missing");
        }
        Map<String, Object> root = response(http.post(
                ROOT + "GenerateAccessTokenForApp/v1/",
                FormHttpClient.params("refresh_token", tokens.refreshToken, "steamid", steamId)
        ));
        // access_token must be present, but refresh_token is optional: when the reply omits it the
        // old refresh token is kept.
        String access = str(root, "access_token");
        String rotatedRefresh = optionalString(root.get("refresh_token"));
        return new AuthTokens(
                steamId,
                tokens.accountName,
                rotatedRefresh.isEmpty() ? tokens.refreshToken : rotatedRefresh,
                access
        );
    }

    /**
     * Parse errors become IOException so callers handle one checked type; the body must be a JSON
     * object whose response member is itself an object, e.g. {"response":{}} passes with no
     * fields.
     */
    private static Map<String, Object> response(String body) throws IOException {
        Object parsed;
        try {
            parsed = SimpleJson.parse(body);
        } catch (RuntimeException ex) {
            throw new IOException("Invalid Steam JSON", ex);
        }
        if (!(parsed instanceof Map<?, ?> rawRoot)) {
            throw new IOException("Steam JSON root");
        }
        Object response = rawRoot.get("response");
        if (!(response instanceof Map<?, ?> rawResponse)) {
            throw new IOException("Steam response missing");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> value = (Map<String, Object>) rawResponse;
        return value;
    }

    private static AuthSession session(Map<String, Object> response) throws IOException {
        String clientId = str(response, "client_id");
        String requestId = str(response, "request_id");
        String steamId = optionalString(response.get("steamid"));
        String challengeUrl = optionalString(response.get("challenge_url"));
        // interval is in seconds, defaults to 5 when absent or unreadable and is at least 1; e.g.
        // "3" yields 3000 ms.
        long intervalSeconds = Math.max(1L, number(response.get("interval"), 5L));
        ArrayList<AuthGuardType> guards = new ArrayList<>();
        Object allowed = response.get("allowed_confirmations");
        if (allowed instanceof List<?> rawGuards) {
            // Entries that are not objects are skipped, and a missing confirmation_type reads as
            // 0, i.e. UNKNOWN.
            for (Object rawGuard : rawGuards) {
                if (rawGuard instanceof Map<?, ?> guard) {
                    guards.add(AuthGuardType.fromCode((int) number(guard.get("confirmation_type"), 0L)));
                }
            }
        }
        return new AuthSession(clientId, requestId, steamId, challengeUrl, intervalSeconds * 1000L, guards);
    }

    /**
     * Like optionalString, but treats an empty result as missing and throws.
     */
    private static String str(Map<String, Object> values, String key) throws IOException {
        String value = optionalString(values.get(key));
        if (value.isEmpty()) {
            throw new IOException("Steam field missing: " + key);
        }
        return value;
    }

    /**
     * Numbers from the JSON parser become text: a whole double such as 76.0 prints as "76" rather
     * than "76.0", while 1.5 keeps its fraction. Other types go through String.valueOf.
     */
    private static String optionalString(Object value) {
        if (value == null) return "";
        if (value instanceof String string) return string;
        if (value instanceof Number number) {
            if (number instanceof Double || number instanceof Float) {
                double d = number.doubleValue();
                if (d == Math.rint(d)) return Long.toString((long) d);
            }
            return number.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Numeric strings are parsed, and fractional numbers are truncated by longValue, e.g. 2.9
     * gives 2; anything else returns the fallback.
     */
    private static long number(Object value, long fallback) {
        if (value instanceof Number number) return number.longValue();
        if (value instanceof String string) {
            try {
                return Long.parseLong(string);
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    /**
     * Non-zero numbers are true; strings are true only for "true" in any case; all other values,
     * including null, are false.
     */
    private static boolean bool(Object value) {
        if (value instanceof Boolean boolValue) return boolValue;
        if (value instanceof Number number) return number.longValue() != 0L;
        if (value instanceof String string) return Boolean.parseBoolean(string);
        return false;
    }
}
