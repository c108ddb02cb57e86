/*
 * The stand-in account (from data/account.properties) and the tokens the sign-in stand-in issues
 * for it. A token has the three dot-separated base64url segments that the app reads claims from
 * (sub = SteamID, aud, exp, iat, jti), signed with an HMAC key made at start, so every other part
 * can check that a token is one this stand-in issued, unexpired and not revoked.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Accounts {
    private static final Pattern SUB = Pattern.compile("\"sub\":\"(\\d+)\"");
    private static final Pattern EXP = Pattern.compile("\"exp\":(\\d+)");
    private static final Pattern JTI = Pattern.compile("\"jti\":\"([^\"]+)\"");

    public final String accountName;
    public final String password;
    public final String guardCode;
    public final String steamId;
    public final String personaName;
    /** The confirmation_type that the sign-in asks for: 2 (e-mail code) unless the data names another. */
    public final int confirmation;

    private final byte[] key = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();

    Accounts(Path file) throws IOException {
        Properties properties = UpdateReleases.properties(file);
        accountName = properties.getProperty("accountName");
        password = properties.getProperty("password");
        guardCode = properties.getProperty("guardCode");
        steamId = properties.getProperty("steamId");
        personaName = properties.getProperty("personaName");
        confirmation = Integer.parseInt(properties.getProperty("confirmation", "2"));
        random.nextBytes(key);
    }

    /** Issues a signed token for the SteamID with the given audiences, valid for ttlSeconds. */
    public String issue(String steamId, long ttlSeconds, String... audiences) {
        long now = System.currentTimeMillis() / 1000L;
        StringBuilder aud = new StringBuilder("[");
        for (int i = 0; i < audiences.length; i++) {
            aud.append(i == 0 ? "" : ",").append('"').append(audiences[i]).append('"');
        }
        aud.append(']');
        byte[] id = new byte[9];
        random.nextBytes(id);
        String payload = "{\"iss\":\"stand-in\",\"sub\":\"" + steamId + "\",\"aud\":" + aud
                + ",\"exp\":" + (now + ttlSeconds) + ",\"iat\":" + now + ",\"jti\":\""
                + Base64.getUrlEncoder().withoutPadding().encodeToString(id) + "\"}";
        String unsigned = segment("{\"typ\":\"JWT\",\"alg\":\"HS256\"}") + "." + segment(payload);
        return unsigned + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sign(unsigned));
    }

    /** The SteamID of a token this stand-in issued, unexpired and not revoked; else null. */
    public String steamIdOf(String token) {
        Map<String, String> claims = claims(token);
        if (claims == null || revoked.contains(claims.get("jti"))
                || Long.parseLong(claims.get("exp")) < System.currentTimeMillis() / 1000L) {
            return null;
        }
        return claims.get("sub");
    }

    /** Revokes a token, so steamIdOf refuses it from now on. */
    public void revoke(String token) {
        Map<String, String> claims = claims(token);
        if (claims != null) {
            revoked.add(claims.get("jti"));
        }
    }

    /** True when the token carries the audience. */
    public boolean hasAudience(String token, String audience) {
        Map<String, String> claims = claims(token);
        return claims != null && payload(token).contains("\"" + audience + "\"");
    }

    private Map<String, String> claims(String token) {
        if (token == null) {
            return null;
        }
        int last = token.lastIndexOf('.');
        if (last < 0 || token.indexOf('.') == last) {
            return null;
        }
        byte[] signature;
        try {
            signature = Base64.getUrlDecoder().decode(token.substring(last + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(signature, sign(token.substring(0, last)))) {
            return null;
        }
        String payload = payload(token);
        Matcher sub = SUB.matcher(payload);
        Matcher exp = EXP.matcher(payload);
        Matcher jti = JTI.matcher(payload);
        if (!sub.find() || !exp.find() || !jti.find()) {
            return null;
        }
        return Map.of("sub", sub.group(1), "exp", exp.group(1), "jti", jti.group(1));
    }

    private static String payload(String token) {
        String[] parts = token.split("\\.");
        return new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
    }

    private static String segment(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
