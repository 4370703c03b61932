package kr.co.fensaza.stub;

// Stand-in for the app's log servers (log.learning.example): the batch log server HNLogServer posts to
// (recordNum, base64encoded, L0..) and the xAPI (kafka) log API of R.string.kafka_token_url /
// kafka_refresh_url / kafka_auth_url with its bearer tokens. Keeps every log it accepts.

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class LogEndpoints {
    static final String HOST = "log.learning.example";
    /** The API key the xAPI log server issued to the app (R.string.kafka_api). */
    static final String API_KEY = "learning-app-log-api-key";

    /** Logs received by the batch log server, in order. */
    public static final List<JSONObject> appLogs = Collections.synchronizedList(new ArrayList<>());
    /** {"topic", "field"} bodies accepted by the xAPI log server, in order. */
    public static final List<JSONObject> topicLogs = Collections.synchronizedList(new ArrayList<>());
    static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    private LogEndpoints() {
    }

    /** Makes every access token issued so far invalid (the app then has to refresh). */
    public static void expireAccessTokens() {
        accessTokens.clear();
    }

    static void register() {
        // HNLogger.SendLogTask: recordNum=N&base64encoded=Y|N&L0=..&L1=..
        StubServer.route("POST", HOST, "/applog", r -> {
            List<JSONObject> logs = new ArrayList<>();
            try {
                int n = Integer.parseInt(r.param("recordNum"));
                boolean b64 = "Y".equals(r.param("base64encoded"));
                for (int i = 0; i < n; i++) {
                    String v = r.param("L" + i);
                    if (v == null) return Response.json(new JSONObject().put("success", false).put("message", "L" + i + " missing"));
                    logs.add(new JSONObject(b64 ? new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8) : v));
                }
            } catch (Exception e) {
                return Response.json(new JSONObject().put("success", false).put("message", String.valueOf(e.getMessage())));
            }
            appLogs.addAll(logs);
            return Response.json(new JSONObject().put("success", true).put("count", logs.size()));
        });
        // HNLogger.getApiToken: {"api_key"} -> access_token, refresh_token
        StubServer.route("POST", HOST, "/kafka/v1/auth/token", r -> {
            JSONObject body = r.json();
            if (body == null || !API_KEY.equals(body.optString("api_key"))) return Response.status(401, "{\"result\":\"invalid api_key\"}");
            String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
            accessTokens.add(access);
            refreshTokens.add(refresh);
            return Response.json(new JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "Bearer"));
        });
        // HNLogger.getRefreshToken: Authorization: Bearer <refresh token> -> access_token
        StubServer.route("POST", HOST, "/kafka/v1/auth/refresh", r -> {
            String refresh = bearer(r);
            if (refresh == null || !refreshTokens.contains(refresh)) return Response.status(401, "{\"result\":\"invalid refresh token\"}");
            String access = UUID.randomUUID().toString();
            accessTokens.add(access);
            return Response.json(new JSONObject().put("access_token", access).put("token_type", "Bearer"));
        });
        // HNLogger.SendxAPILogTask: Bearer <access token>, {"topic", "field": {log}}
        StubServer.route("POST", HOST, "/kafka/v1/topics/log", r -> {
            String access = bearer(r);
            if (access == null || !accessTokens.contains(access)) return Response.status(401, "{\"result\":\"unauthorized\"}");
            JSONObject body = r.json();
            if (body == null || body.optString("topic").isEmpty() || body.optJSONObject("field") == null) {
                return Response.json(new JSONObject().put("result", "fail: topic and field are required"));
            }
            topicLogs.add(body);
            return Response.json(new JSONObject().put("result", "success").put("offset", topicLogs.size() - 1));
        });
    }

    private static String bearer(Request r) {
        String h = r.header("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }
}
