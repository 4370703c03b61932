package kr.co.fensaza.stub;

// Stand-in for the app's servers (part of the stub server): the answer a route computes.

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Response {
    int code = 200;
    byte[] body;
    String contentType;
    final Map<String, String> headers = new LinkedHashMap<>();
    /** Whole-file answers honour a Range request (206 partial content). */
    boolean rangeable;
    /** Sent without its length (chunked). */
    boolean chunked;

    private Response(int code, byte[] body, String contentType) {
        this.code = code;
        this.body = body;
        this.contentType = contentType;
    }

    /** A JSONObject, JSONArray or an already formed JSON String. */
    public static Response json(Object o) {
        return text(String.valueOf(o), "application/json; charset=utf-8");
    }

    public static Response text(String body, String contentType) {
        return new Response(200, body.getBytes(StandardCharsets.UTF_8), contentType);
    }

    public static Response bytes(byte[] b, String contentType) {
        Response r = new Response(200, b, contentType);
        r.rangeable = true;
        return r;
    }

    public static Response status(int code, String body) {
        return new Response(code, (body == null ? "" : body).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    public Response header(String k, String v) {
        headers.put(k, v);
        return this;
    }

    public int code() {
        return code;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
