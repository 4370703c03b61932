package kr.co.fensaza.stub;

// Stand-in for the member site's login/logout pages (member.learning.example/Login) and the learning
// site's pages (m.learning.example): plain HTML, and the site's downloadable files (/files/..., from
// stubs/site/files). A login checks the member's password and hands the app its loggedin:// scheme; a
// logout hands it logout://.

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SiteEndpoints {
    static final String MEMBER = "member.learning.example";
    static final String SITE = "m.learning.example";

    /** Members of the learning site: id -> password. Tests and later areas may add members. */
    public static final Map<String, String> members = new ConcurrentHashMap<>();
    /** Session cookie value -> member id. */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();

    static {
        members.put("learner", "learn1234");
    }

    private SiteEndpoints() {
    }

    static void register() {
        StubServer.route("*", MEMBER, "/Login/Login.aspx", r -> {
            String id = first(r.param("mUserId"), r.param("userId"));
            String pw = first(r.param("mPwd"), r.param("password"));
            String returnUrl = first(r.param("returnUrl"), "http://" + SITE + "/");
            String failureUrl = r.param("failureUrl");
            if (id == null || id.isEmpty()) return page("로그인", loginForm(returnUrl, failureUrl, ""));
            if (!pw_ok(id, pw)) {
                if (failureUrl != null) return redirect(failureUrl + (failureUrl.contains("?") ? "&" : "?") + "error=1");
                return page("로그인", loginForm(returnUrl, null, "<p class=\"error\">아이디 또는 비밀번호가 맞지 않습니다.</p>"));
            }
            String session = java.util.UUID.randomUUID().toString();
            sessions.put(session, id);
            String redirect = returnUrl.replaceFirst("^https?://[^/]+", "");
            return redirect("loggedin://?redirect=" + enc(redirect.isEmpty() ? "/" : redirect) + "&uid=" + enc(id) + "&pw=" + enc(pw) + "&auto=0")
                    .header("Set-Cookie", "MLSESSION=" + session + "; Domain=.learning.example; Path=/");
        });
        StubServer.route("*", MEMBER, "/Login/Logout.aspx", r -> {
            String session = cookie(r, "MLSESSION");
            if (session != null) sessions.remove(session);
            return redirect("logout://?redirect=" + enc(first(r.param("returnUrl"), "http://" + SITE + "/")))
                    .header("Set-Cookie", "MLSESSION=; Domain=.learning.example; Path=/; Max-Age=0");
        });
        StubServer.route("GET", SITE, "/Login", r -> page("로그인",
                loginForm("http://" + SITE + "/", "http://" + SITE + "/Login", r.param("error") != null ? "<p class=\"error\">아이디 또는 비밀번호가 맞지 않습니다.</p>" : "")));
        StubServer.route("GET", SITE, "/files/*", r -> {
            String name = r.path.substring("/files/".length());
            java.io.File f = new java.io.File(System.getProperty("stub.dir", "stubs"), "site/files/" + name);
            if (name.contains("..") || !f.isFile()) return Response.status(404, "no file " + name);
            return Response.bytes(java.nio.file.Files.readAllBytes(f.toPath()), name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream");
        });
        StubServer.route("GET", SITE, "/*", r -> {
            String who = sessions.get(String.valueOf(cookie(r, "MLSESSION")));
            String title = r.path.equals("/") ? "모바일러닝센터" : r.path.substring(1);
            StringBuilder body = new StringBuilder();
            body.append(who == null ? "<p><a href=\"/Login\">로그인</a></p>" : "<p>" + esc(who) + "님 환영합니다. <a href=\"http://" + MEMBER + "/Login/Logout.aspx?returnUrl=http://" + SITE + "\">로그아웃</a></p>");
            body.append("<ul><li><a href=\"/study\">나의 강의실</a></li><li><a href=\"/Config/UserInfo\">회원정보</a></li></ul>");
            return page(title, body.toString());
        });
    }

    private static boolean pw_ok(String id, String pw) {
        String known = members.get(id);
        return known != null && known.equals(pw);
    }

    private static String loginForm(String returnUrl, String failureUrl, String message) {
        return message + "<form method=\"post\" action=\"https://" + MEMBER + "/Login/Login.aspx\">"
                + "<input type=\"hidden\" name=\"returnUrl\" value=\"" + esc(returnUrl) + "\">"
                + (failureUrl == null ? "" : "<input type=\"hidden\" name=\"failureUrl\" value=\"" + esc(failureUrl) + "\">")
                + "<p><input name=\"userId\" placeholder=\"아이디\"></p><p><input name=\"password\" type=\"password\" placeholder=\"비밀번호\"></p>"
                + "<p><button type=\"submit\">로그인</button></p></form>";
    }

    static Response page(String title, String body) {
        return Response.text("<!DOCTYPE html><html lang=\"ko\"><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>", "text/html; charset=utf-8");
    }

    static Response redirect(String location) {
        return Response.status(302, "").header("Location", location);
    }

    static String cookie(Request r, String name) {
        String h = r.header("Cookie");
        if (h == null) return null;
        for (String part : h.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
