package kr.co.fensaza.stub;

// Stand-in for the push servers and the older Google push services (part of the stub server):
// the device registration the app sends with its FCM token (aws/endpoint on push.example and
// push.learning.example: POST registers, PUT updates), the message list that the HTML package's
// push-notification page reads, the sender (send(...) gives the data message that FCM would deliver),
// notice images, the file upload endpoint /up/upload, and Google ClientLogin plus C2DM send as
// C2dm_Cls calls them. Everything is kept in memory as it was sent.

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushEndpoints {
    private PushEndpoints() {
    }

    /** appId|deviceId -> the registration form as last sent (deviceToken, userId, deviceModel, ...). */
    public static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** appId|userId -> messages sent to that user, newest first. */
    public static final Map<String, List<JSONObject>> inbox = new ConcurrentHashMap<>();
    /** Files received on /up/upload, in order. */
    public static final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    /** ClientLogin: Auth token -> Email it was issued to. */
    public static final Map<String, String> authTokens = new ConcurrentHashMap<>();
    /** C2DM: registration id -> sender it was issued for. */
    public static final Map<String, String> c2dmRegistrations = new ConcurrentHashMap<>();
    /** C2DM messages accepted by /c2dm/send (registration_id, collapse_key, data.*, sender). */
    public static final List<Map<String, String>> c2dmMessages = Collections.synchronizedList(new ArrayList<>());

    private static final String[] DEVICE_KEYS = {"deviceType", "deviceModel", "deviceOs", "appId", "appVersion", "deviceToken", "deviceId"};

    public static final class Upload {
        public final String field, fileName, contentType;
        public final byte[] content;
        public final Map<String, String> fields;

        Upload(String field, String fileName, String contentType, byte[] content, Map<String, String> fields) {
            this.field = field;
            this.fileName = fileName;
            this.contentType = contentType;
            this.content = content;
            this.fields = fields;
        }
    }

    static void register() {
        for (String host : new String[]{"push.example", "push.learning.example"}) {
            StubServer.route("*", host, "/v1/api/wf/aws/endpoint", PushEndpoints::endpoint);
            StubServer.route("GET", host, "/v1/api/wf/push/message", PushEndpoints::messages);
            StubServer.route("GET", host, "/images/*", PushEndpoints::image);
        }
        StubServer.route("POST", "*", "/up/upload", PushEndpoints::upload);
        StubServer.route("POST", "www.google.com", "/accounts/ClientLogin", PushEndpoints::clientLogin);
        StubServer.route("POST", "android.apis.google.com", "/c2dm/send", PushEndpoints::c2dmSend);
    }

    /** POST registers the device (or replaces its record); PUT changes a registered one. */
    private static Response endpoint(Request r) throws Exception {
        if (!r.method.equals("POST") && !r.method.equals("PUT")) return Response.status(405, r.method);
        // A form body sent with no Content-Type value is read as a form too.
        Map<String, String> sent = new LinkedHashMap<>(r.params);
        String type = r.header("Content-Type");
        if (type == null || type.trim().isEmpty()) Request.parseForm(r.body(), sent);
        Map<String, String> form = new LinkedHashMap<>();
        for (String key : DEVICE_KEYS) {
            String v = sent.get(key);
            if (v == null || v.isEmpty()) return answer(false, key + " 값이 필요합니다.");
            form.put(key, v);
        }
        String userId = sent.get("userId");
        if (userId != null && !userId.isEmpty()) form.put("userId", userId);
        String id = form.get("appId") + "|" + form.get("deviceId");
        if (r.method.equals("PUT") && !devices.containsKey(id)) return answer(false, "등록되지 않은 기기입니다.");
        devices.put(id, form);
        return answer(true, r.method.equals("PUT") ? "수정되었습니다." : "등록되었습니다.");
    }

    private static Response answer(boolean success, String message) throws Exception {
        return Response.json(new JSONObject().put("success", success).put("message", message));
    }

    /** The user's messages for the app, newest first. */
    private static Response messages(Request r) throws Exception {
        String userId = r.param("userId"), appId = r.param("appId");
        if (userId == null || userId.isEmpty() || appId == null || appId.isEmpty()) return answer(false, "userId, appId 값이 필요합니다.");
        JSONArray items = new JSONArray();
        for (JSONObject m : inbox.getOrDefault(appId + "|" + userId, Collections.<JSONObject>emptyList())) items.put(m);
        return Response.json(new JSONObject().put("success", true).put("message", "").put("items", items));
    }

    /**
     * Sends a notice to the user: keeps it in the user's list and gives, for each device registered
     * for the user and app, its token and the data message FCM would deliver to it.
     */
    public static Map<String, Map<String, String>> send(String appId, String userId, String title, String body, String imageURL) throws Exception {
        List<JSONObject> list = inbox.computeIfAbsent(appId + "|" + userId, k -> Collections.synchronizedList(new ArrayList<>()));
        JSONObject m = new JSONObject().put("messageUuid", UUID.randomUUID().toString()).put("title", title).put("body", body)
                .put("imageURL", imageURL == null ? "" : imageURL).put("sendDate", System.currentTimeMillis());
        list.add(0, m);
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        for (Map<String, String> d : devices.values()) {
            if (!appId.equals(d.get("appId")) || !userId.equals(d.get("userId"))) continue;
            Map<String, String> data = new LinkedHashMap<>();
            data.put("title", title);
            data.put("body", body);
            data.put("badge", String.valueOf(list.size()));
            data.put("imageURL", m.getString("imageURL"));
            data.put("eventName", m.getString("messageUuid"));
            out.put(d.get("deviceToken"), data);
        }
        return out;
    }

    /** Notice images, from stubs/push/images. */
    private static Response image(Request r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        File f = new File(new File(System.getProperty("stub.dir", "stubs"), "push/images"), name);
        if (name.isEmpty() || !f.isFile()) return Response.status(404, "no image " + name);
        return Response.bytes(Files.readAllBytes(f.toPath()), name.endsWith(".png") ? "image/png" : "image/jpeg");
    }

    /** multipart/form-data: keeps the file part and the other fields. */
    private static Response upload(Request r) throws Exception {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return Response.status(400, "multipart/form-data boundary 가 없습니다.");
        byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.bodyBytes;
        Map<String, String> fields = new LinkedHashMap<>();
        Upload file = null;
        int start = indexOf(b, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int next = indexOf(b, delimiter, headStart);
            if (next < 0) break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            String head = new String(b, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(b, headEnd + 4, next - 2);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName != null) {
                String ct = head.replaceAll("(?is).*content-type:\\s*([^\\r\\n]*).*", "$1");
                file = new Upload(name, fileName, ct.equals(head) ? null : ct.trim(), content, fields);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (file == null) return Response.json(new JSONObject().put("success", false).put("message", "파일이 없습니다."));
        uploads.add(file);
        return Response.json(new JSONObject().put("success", true).put("fileName", file.fileName)
                .put("size", file.content.length).put("fields", new JSONObject(fields)));
    }

    private static String attr(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Google ClientLogin for the C2DM service: an account and password give an Auth token. */
    private static Response clientLogin(Request r) {
        String email = r.param("Email"), passwd = r.param("Passwd");
        if (email == null || !email.contains("@") || passwd == null || passwd.isEmpty()
                || !"ac2dm".equals(r.param("service")) || r.param("accountType") == null) {
            return Response.status(403, "Error=BadAuthentication\n");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        authTokens.put(token, email);
        return Response.text("SID=" + token.substring(0, 8) + "\nLSID=" + token.substring(8, 16) + "\nAuth=" + token + "\n", "text/plain");
    }

    /** What the device's C2DM service does for a REGISTER intent: a registration id for the app and sender. */
    public static String c2dmRegister(String app, String sender) {
        String id = "c2dm-" + UUID.randomUUID();
        c2dmRegistrations.put(id, app + "|" + sender);
        return id;
    }

    /** C2DM send: over HTTPS only (it carries the ClientLogin token), with a registration id this service gave out. */
    private static Response c2dmSend(Request r) {
        if (!r.https) return Response.status(403, "Error=HttpsRequired");
        String auth = r.header("Authorization");
        String token = auth == null ? null : auth.replaceFirst("^GoogleLogin auth=", "");
        if (token == null || !authTokens.containsKey(token)) return Response.status(401, "Unauthorized");
        String reg = r.param("registration_id");
        if (reg == null || reg.isEmpty()) return Response.text("Error=MissingRegistration", "text/plain");
        if (!c2dmRegistrations.containsKey(reg)) return Response.text("Error=InvalidRegistration", "text/plain");
        Map<String, String> msg = new LinkedHashMap<>(r.params);
        msg.put("sender", authTokens.get(token));
        c2dmMessages.add(msg);
        return Response.text("id=0:" + c2dmMessages.size(), "text/plain");
    }
}
