package kr.co.fensaza.stub;

// Stand-in for the app's servers (part of the stub server): one HTTP request as the stub server received it.

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public final class Request {
    public final String method;
    /** Host name the client asked for (Host header, lower case, without port). */
    public final String host;
    public final String path;
    public final String query;
    /** Header names are case-insensitive; the first value of each. */
    public final Map<String, String> headers;
    /** Query parameters, then form-urlencoded body parameters. */
    public final Map<String, String> params;
    public final byte[] bodyBytes;
    public final boolean https;

    Request(String method, String host, String path, String query, Map<String, String> headers, byte[] body, boolean https) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.query = query;
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        h.putAll(headers);
        this.headers = Collections.unmodifiableMap(h);
        this.bodyBytes = body;
        this.https = https;
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(query, p);
        String type = h.get("Content-Type");
        String text = body();
        String trimmed = text.trim();
        // Some callers post forms without a Content-Type (or an empty one): a body that is not JSON/XML but has '=' is read as a form too.
        if (type != null && !type.isEmpty() ? type.toLowerCase().contains("x-www-form-urlencoded")
                : !trimmed.startsWith("{") && !trimmed.startsWith("[") && !trimmed.startsWith("<") && trimmed.contains("=")) {
            parseForm(text, p);
        }
        this.params = Collections.unmodifiableMap(p);
    }

    public String body() {
        return new String(bodyBytes, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object, or null when it is not one. */
    public JSONObject json() {
        try {
            return new JSONObject(body().trim());
        } catch (Exception e) {
            return null;
        }
    }

    public String param(String name) {
        return params.get(name);
    }

    public String header(String name) {
        return headers.get(name);
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    /** URL-decodes; a value some callers send unencoded (not decodable) is kept as it came. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    @Override
    public String toString() {
        return method + " " + (https ? "https://" : "http://") + host + path + (query == null ? "" : "?" + query);
    }
}
