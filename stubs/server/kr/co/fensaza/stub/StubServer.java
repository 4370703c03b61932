package kr.co.fensaza.stub;

// Stand-in for every server the app names (config, logs, play-log sync, member and learning sites, ...):
// one small HTTP (:80) and HTTPS (:443) server on this machine, reached through the host names that
// stubs/hosts maps here. Each area's endpoints live in <Area>Endpoints and keep their data in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public interface Handler {
        Response handle(Request r) throws Exception;
    }

    private static final class Route {
        final String method, host, path;
        final Handler handler;

        Route(String method, String host, String path, Handler handler) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.handler = handler;
        }

        /** -1 when it does not match; higher is more specific. */
        int score(String m, String h, String p) {
            int s;
            if (path.endsWith("*")) {
                String prefix = path.substring(0, path.length() - 1);
                if (!p.startsWith(prefix)) return -1;
                s = prefix.length();
            } else {
                if (!path.equals(p)) return -1;
                s = 100000;
            }
            if (!host.equals("*")) {
                if (!host.equalsIgnoreCase(h)) return -1;
                s += 1000000;
            }
            if (!method.equals("*")) {
                if (!method.equalsIgnoreCase(m)) return -1;
                s += 1;
            }
            return s;
        }
    }

    private static final List<Route> routes = new CopyOnWriteArrayList<>();
    /** The last requests received (newest last), for tests to look at. */
    public static final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private static final int KEEP_RECEIVED = 1000;

    private static boolean registered;

    /** Adds (or replaces) a route. method: "GET", "POST", ... or "*"; host: a name or "*"; path: exact, or a prefix ending in '*'. */
    public static void route(String method, String host, String path, Handler h) {
        Route r = new Route(method, host, path, h);
        for (Route old : routes) {
            if (old.method.equalsIgnoreCase(method) && old.host.equalsIgnoreCase(host) && old.path.equals(path)) routes.remove(old);
        }
        routes.add(r);
    }

    static synchronized void registerAll() {
        if (registered) return;
        registered = true;
        // endpoint areas
        CertEndpoints.register();
        ConfigEndpoints.register();
        LogEndpoints.register();
        SyncEndpoints.register();
        SiteEndpoints.register();
        SettingsEndpoints.register();
        PlayerEndpoints.register();
        DownloadEndpoints.register();
        PushEndpoints.register();
        MediaEndpoints.register();
        // and what they hold once registered, put back for each new test by reset()
        keep(StubServer.class, CertEndpoints.class, ConfigEndpoints.class, LogEndpoints.class, SyncEndpoints.class, SiteEndpoints.class,
                SettingsEndpoints.class, PlayerEndpoints.class, DownloadEndpoints.class, PushEndpoints.class, MediaEndpoints.class);
    }

    private static final List<Route> registeredRoutes = new ArrayList<>();
    private static final Map<Field, Object> registeredData = new LinkedHashMap<>();

    /** Notes the routes and each area's non-private static data (collections by their contents). */
    private static void keep(Class<?>... areas) {
        registeredRoutes.addAll(routes);
        for (Class<?> c : areas) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isPrivate(m) || f.isSynthetic()) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(null);
                    if (v instanceof Map) registeredData.put(f, new LinkedHashMap<>((Map<?, ?>) v));
                    else if (v instanceof Collection) registeredData.put(f, new ArrayList<>((Collection<?>) v));
                    else if (!Modifier.isFinal(m)) registeredData.put(f, v);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The servers as registered, for a new test: routes, data and settings of the areas, no requests received. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static synchronized void reset() {
        if (!registered) return;
        routes.clear();
        routes.addAll(registeredRoutes);
        try {
            for (Map.Entry<Field, Object> e : registeredData.entrySet()) {
                Object now = e.getKey().get(null);
                if (now instanceof Map) {
                    ((Map) now).clear();
                    ((Map) now).putAll((Map) e.getValue());
                } else if (now instanceof Collection) {
                    ((Collection) now).clear();
                    ((Collection) now).addAll((Collection) e.getValue());
                } else {
                    e.getKey().set(null, e.getValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers this class loader's endpoints and makes the listening server answer with them. */
    static synchronized void start() {
        registerAll();
        HttpHandler mine = StubServer::dispatch;
        // Robolectric loads test classes in sandbox class loaders (possibly more than one). The sockets are
        // owned once per JVM by the system class loader's copy of this class; each sandbox hands it its own
        // dispatcher, so the requests reach the routes and state of the sandbox that set up last.
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        if (StubServer.class.getClassLoader() != sys) {
            try {
                Class<?> root = Class.forName(StubServer.class.getName(), true, sys);
                root.getMethod("attach", HttpHandler.class).invoke(null, mine);
                return;
            } catch (ClassNotFoundException e) {
                // not on the system class path (e.g. run by Maven's exec plugin): this copy listens itself
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        attach(mine);
    }

    private static volatile HttpHandler current;
    private static boolean listening;

    /** Called on the system class loader's copy (JDK types only). */
    public static synchronized void attach(HttpHandler h) {
        current = h;
        if (listening) return;
        listening = true;
        InetAddress address = bindAddress();
        HttpHandler root = exchange -> current.handle(exchange);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 64);
            http.createContext("/", root);
            http.setExecutor(Executors.newCachedThreadPool(daemon("stub-http")));
            http.start();
        } catch (BindException e) {
            System.err.println("StubServer: " + address.getHostAddress() + ":80 is already in use (another stub server answers there)");
        } catch (Exception e) {
            throw new IllegalStateException("StubServer: cannot listen on :80", e);
        }
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", root);
            https.setExecutor(Executors.newCachedThreadPool(daemon("stub-https")));
            https.start();
        } catch (BindException e) {
            System.err.println("StubServer: " + address.getHostAddress() + ":443 is already in use (another stub server answers there)");
        } catch (Exception e) {
            throw new IllegalStateException("StubServer: cannot listen on :443", e);
        }
    }

    /** Where the JVM's hosts file sends the app's names (stub.address overrides); 127.0.0.1 otherwise. */
    static InetAddress bindAddress() {
        try {
            String given = System.getProperty("stub.address");
            if (given != null && !given.isEmpty()) return InetAddress.getByName(given);
            if (System.getProperty("jdk.net.hosts.file") != null) {
                InetAddress a = InetAddress.getByName("m.learning.example");
                if (a.isLoopbackAddress()) return a;
            }
        } catch (Exception e) {
            // no hosts file given to this JVM
        }
        return InetAddress.getLoopbackAddress();
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("stub.keystore", "target/stub-server.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private static void dispatch(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
            byte[] body = readAll(ex.getRequestBody());
            boolean https = ex instanceof com.sun.net.httpserver.HttpsExchange;
            Request req = new Request(method, host, ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), headers, body, https);
            synchronized (received) {
                received.add(req);
                if (received.size() > KEEP_RECEIVED) received.remove(0);
            }
            Response res;
            Route best = find(method.equals("HEAD") ? "GET" : method, host, req.path);
            if (best == null) {
                System.err.println("StubServer: no route for " + req);
                res = Response.status(404, "no stub route for " + req);
            } else {
                try {
                    res = best.handler.handle(req);
                } catch (Exception e) {
                    e.printStackTrace();
                    res = Response.status(500, String.valueOf(e));
                }
            }
            send(ex, req, res);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Route find(String method, String host, String path) {
        Route best = null;
        int bestScore = -1;
        for (Route r : routes) {
            int s = r.score(method, host, path);
            if (s > bestScore) {
                best = r;
                bestScore = s;
            }
        }
        return best;
    }

    private static void send(HttpExchange ex, Request req, Response res) throws Exception {
        byte[] body = res.body;
        int code = res.code;
        String range = req.header("Range");
        if (res.rangeable && code == 200 && range != null && range.matches("bytes=\\d*-\\d*")) {
            String[] se = range.substring(6).split("-", -1);
            long len = body.length;
            long start = se[0].isEmpty() ? Math.max(0, len - Long.parseLong(se[1])) : Long.parseLong(se[0]);
            long end = se[0].isEmpty() || se[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(se[1]));
            if (start >= len) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(body, (int) start, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
            body = part;
            code = 206;
        }
        if (res.rangeable) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (res.contentType != null) ex.getResponseHeaders().set("Content-Type", res.contentType);
        res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (req.method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : res.chunked ? 0 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Runs the server by itself (see README, "Stand-ins"). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on " + bindAddress().getHostAddress() + " :80 and :443; Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
