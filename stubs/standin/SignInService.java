/*
 * Stand-in for the store's sign-in service (IAuthenticationService on api.steampowered.com), as
 * the app's SteamAuthApi calls it. It is a plain stand-in that lets the code run, not the service:
 * it knows the one stand-in account (Accounts), hands out an RSA key made at start for the
 * password, asks for the confirmation that the account's data names (confirmation in
 * account.properties: 2, the e-mail guard code, by default; 4, approval in the Steam mobile app),
 * and once that code was given, or the attempt approved through
 * UpdateAuthSessionWithMobileConfirmation (which a run calls in the mobile app's place, with the
 * client_id that begin logs), answers a poll with a refresh token and a web access token from
 * Accounts.issue. GenerateAccessTokenForApp gives a
 * new web access token for a refresh token it issued. Refusals answer 200 with an empty response
 * and an X-eresult header, the way the service signals them: 5 for a wrong account or password,
 * 65 for a wrong guard code, 9 for an unknown sign-in, 15 for a refresh token it does not accept.
 */
package standin;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public final class SignInService implements StandIn.Part {
    private static final String HOST = "api.steampowered.com";
    private static final String ROOT = "/IAuthenticationService/";
    private static final long REFRESH_TTL = 200L * 24 * 3600;
    private static final long ACCESS_TTL = 24L * 3600;

    /** One sign-in begun with the right password; approved once its guard code or approval came. */
    private static final class Attempt {
        final String requestId;
        volatile boolean approved;

        Attempt(String requestId) {
            this.requestId = requestId;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Attempt> attempts = new ConcurrentHashMap<>();
    private Accounts accounts;
    private KeyPair key;
    private String timestamp;
    private volatile int confirmation;

    @Override
    public void register(StandIn standIn, Routes routes) {
        accounts = standIn.accounts();
        confirmation = accounts.confirmation;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            key = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        timestamp = Long.toString(System.currentTimeMillis() * 1000L);
        routes.on(HOST, ROOT + "GetPasswordRSAPublicKey/v1/", this::passwordKey);
        routes.on(HOST, ROOT + "BeginAuthSessionViaCredentials/v1/", this::begin);
        routes.on(HOST, ROOT + "UpdateAuthSessionWithSteamGuardCode/v1/", this::guardCode);
        routes.on(HOST, ROOT + "UpdateAuthSessionWithMobileConfirmation/v1/", this::mobileConfirmation);
        routes.on(HOST, ROOT + "PollAuthSessionStatus/v1/", this::poll);
        routes.on(HOST, ROOT + "GenerateAccessTokenForApp/v1/", this::accessToken);
    }

    private Response passwordKey(Request request) {
        RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
        return reply("\"publickey_mod\":\"" + publicKey.getModulus().toString(16)
                + "\",\"publickey_exp\":\"" + publicKey.getPublicExponent().toString(16)
                + "\",\"timestamp\":\"" + timestamp + "\"");
    }

    private Response begin(Request request) {
        if (!accounts.accountName.equals(request.param("account_name", ""))
                || !timestamp.equals(request.param("encryption_timestamp", ""))
                || !accounts.password.equals(password(request.param("encrypted_password", "")))) {
            return refuse(5);
        }
        String clientId = new BigInteger(62, random).toString();
        byte[] id = new byte[12];
        random.nextBytes(id);
        String requestId = Base64.getEncoder().encodeToString(id);
        attempts.put(clientId, new Attempt(requestId));
        System.out.println("sign-in client_id=" + clientId + " asks for confirmation_type " + confirmation);
        return reply("\"client_id\":\"" + clientId + "\",\"request_id\":\"" + requestId
                + "\",\"interval\":1,\"allowed_confirmations\":[{\"confirmation_type\":" + confirmation + "}]"
                + ",\"steamid\":\"" + accounts.steamId + "\"");
    }

    private Response guardCode(Request request) {
        Attempt attempt = attempts.get(request.param("client_id", ""));
        if (attempt == null || !accounts.steamId.equals(request.param("steamid", ""))) return refuse(9);
        if (!accounts.guardCode.equalsIgnoreCase(request.param("code", ""))) return refuse(65);
        attempt.approved = true;
        return reply("");
    }

    /** The Steam mobile app's answer to a sign-in: confirm=true approves it, else it is denied. */
    private Response mobileConfirmation(Request request) {
        String clientId = request.param("client_id", "");
        Attempt attempt = attempts.get(clientId);
        if (attempt == null || !accounts.steamId.equals(request.param("steamid", ""))) return refuse(9);
        if (Boolean.parseBoolean(request.param("confirm", ""))) attempt.approved = true;
        else attempts.remove(clientId);
        return reply("");
    }

    /** The sign-ins begun and not yet polled to their end, by client_id; for a test's approval. */
    public Set<String> pending() {
        return Set.copyOf(attempts.keySet());
    }

    /** Sets the confirmation type that the next sign-ins ask for: a test's lever. */
    public void confirmWith(int type) {
        confirmation = type;
    }

    private Response poll(Request request) {
        String clientId = request.param("client_id", "");
        Attempt attempt = attempts.get(clientId);
        if (attempt == null || !attempt.requestId.equals(request.param("request_id", ""))) return refuse(9);
        if (!attempt.approved) return reply("\"had_remote_interaction\":false");
        attempts.remove(clientId);
        return reply("\"refresh_token\":\"" + accounts.issue(accounts.steamId, REFRESH_TTL, "renew", "derive")
                + "\",\"access_token\":\"" + accounts.issue(accounts.steamId, ACCESS_TTL, "web")
                + "\",\"account_name\":\"" + accounts.accountName + "\",\"had_remote_interaction\":false");
    }

    private Response accessToken(Request request) {
        String refresh = request.param("refresh_token", "");
        String steamId = accounts.steamIdOf(refresh);
        if (steamId == null || !steamId.equals(request.param("steamid", ""))
                || !accounts.hasAudience(refresh, "renew")) {
            return refuse(15);
        }
        return reply("\"access_token\":\"" + accounts.issue(steamId, ACCESS_TTL, "web") + "\"");
    }

    private String password(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Response reply(String fields) {
        return Response.json("{\"response\":{" + fields + "}}").withHeader("X-eresult", "1");
    }

    private static Response refuse(int eresult) {
        return Response.json("{\"response\":{}}").withHeader("X-eresult", Integer.toString(eresult));
    }
}
