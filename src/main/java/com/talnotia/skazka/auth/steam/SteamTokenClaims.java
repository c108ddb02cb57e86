/*
 * Reads claims from the second, base64url-encoded segment of a dot-separated token. Each public
 * method goes through payload, which decodes and parses that segment into a map, or returns null
 * on any failure. The public methods turn that null into a neutral result ("", 0 or false), so
 * malformed or null tokens never raise an exception to callers.
 */
package com.talnotia.skazka.auth.steam;

import com.talnotia.skazkanexus.net.SimpleJson;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class SteamTokenClaims {
    private SteamTokenClaims() {
    }

    public static String steamId(String token) {
        Map<String, Object> claims = payload(token);
        if (claims == null) {
            return "";
        }
        Object subject = claims.get("sub");
        return subject == null ? "" : String.valueOf(subject);
    }

    public static long expiresAtEpochSeconds(String token) {
        Map<String, Object> claims = payload(token);
        if (claims == null) {
            return 0L;
        }
        Object value = claims.get("exp");
        // "exp" is accepted as a JSON number or as a numeric string; any other type, or a string
        // that does not parse, yields 0.
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (value instanceof String text) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }
        return 0L;
    }

    public static boolean hasAudience(String token, String expected) {
        if (expected == null || expected.isBlank()) {
            return false;
        }
        Map<String, Object> claims = payload(token);
        if (claims == null) {
            return false;
        }
        Object value = claims.get("aud");
        if (value instanceof String audience) {
            return expected.equals(audience);
        }
        // A list audience matches when any element's string form equals expected; an absent or
        // other-typed "aud" gives false.
        if (value instanceof List<?> audiences) {
            for (Object audience : audiences) {
                if (expected.equals(String.valueOf(audience))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, Object> payload(String token) {
        if (token == null) {
            return null;
        }
        // Only the second segment is used, so a token with fewer than two segments has no payload.
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(pad(parts[1]));
            Object value = SimpleJson.parse(new String(bytes, StandardCharsets.UTF_8));
            return value instanceof Map<?, ?> ? (Map<String, Object>) value : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String pad(String value) {
        // "& 3" is the length modulo 4; for example, length 10 gives remainder 2, so two "=" are
        // appended to reach 12, as the decoder expects.
        int remainder = value.length() & 3;
        return remainder == 0 ? value : value + "=".repeat(4 - remainder);
    }
}
