/*
 * Issued access tokens and refresh tokens are held only in memory, in two maps that nothing
 * prunes. Login issues one of each, refresh checks only the refresh token from the JSON body, and
 * list-org looks up the Vml-Fa-Auth-Key header against its stored exp in seconds. Logout removes
 * the refresh token given as the query's refreshToken value, so a later refresh with that token
 * gets 401.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands for the account server: sign-in, the account's organisation list, token refresh and
 * sign-out. It accepts only the account and password it is given (the account in any case) and
 * refuses others with 401 and an error body. A token looks like a JWT, "header.payload.signature",
 * whose base64url payload holds the account and "exp" in seconds; it holds until then. A refresh
 * token holds until sign-out.
 */
public class SignIn {

    private static final long TOKEN_SECONDS = 3600;

    private final String account;
    private final String password;
    private final String accountId;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();

    public SignIn(StubServer server, String account, String password) {
        this.account = account;
        this.password = password;
        this.accountId = UUID.nameUUIDFromBytes(account.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
        server.add("/api/login", this::login);
        server.add("/api/jwt/refresh", this::refresh);
        server.add("/api/logout", this::logout);
        server.add("/api/vad-wtc-mw/v1/account/list-org", this::organisations);
    }

    private void login(HttpExchange e) throws IOException {
        JsonObject body = body(e);
        if (!account.equalsIgnoreCase(text(body, "loginId")) || !password.equals(text(body, "password"))) {
            CmsBackend.error(e, 401, "A401", "wrong account or password");
            return;
        }
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, true);
        JsonObject user = new JsonObject();
        user.addProperty("fullName", account);
        user.addProperty("id", accountId);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", newToken());
        answer.addProperty("refreshToken", refreshToken);
        answer.add("user", user);
        CmsBackend.send(e, 200, answer);
    }

    private void refresh(HttpExchange e) throws IOException {
        if (!refreshTokens.containsKey(String.valueOf(text(body(e), "refreshToken")))) {
            CmsBackend.error(e, 401, "A401", "unknown refresh token");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", newToken());
        CmsBackend.send(e, 200, answer);
    }

    private void logout(HttpExchange e) throws IOException {
        String query = e.getRequestURI().getRawQuery();
        String refreshToken = query == null || !query.startsWith("refreshToken=") ? ""
                : URLDecoder.decode(query.substring("refreshToken=".length()), "UTF-8");
        if (refreshTokens.remove(refreshToken) == null)
            CmsBackend.error(e, 401, "A401", "unknown refresh token");
        else
            CmsBackend.send(e, 200, new JsonObject());
    }

    private void organisations(HttpExchange e) throws IOException {
        Long exp = tokens.get(String.valueOf(e.getRequestHeaders().getFirst("Vml-Fa-Auth-Key")));
        if (exp == null || exp <= System.currentTimeMillis() / 1000) {
            CmsBackend.error(e, 401, "A401", "not signed in");
            return;
        }
        JsonObject org = new JsonObject();
        org.addProperty("id", "org-" + accountId);
        JsonArray orgs = new JsonArray();
        orgs.add(org);
        JsonObject answer = new JsonObject();
        answer.add("org", orgs);
        CmsBackend.send(e, 200, answer);
    }

    private String newToken() {
        long exp = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", account);
        payload.addProperty("exp", exp);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + UUID.randomUUID();
        tokens.put(token, exp);
        return token;
    }

    private static JsonObject body(HttpExchange e) throws IOException {
        String text = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) ? body.get(key).getAsString() : null;
    }
}
