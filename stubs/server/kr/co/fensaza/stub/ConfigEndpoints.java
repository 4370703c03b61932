package kr.co.fensaza.stub;

// Stand-in for the app's config server (config.learning.example): the HTML package check of
// R.string.html_url, the package zip it points to (built from the files in stubs/html-package at request
// time) and the app version check of R.string.version_url.

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class ConfigEndpoints {
    /** App keys this config server knows (the app sends them as R.string.html_key / version_key). */
    static final String HTML_KEY = "mlc-android-html";
    static final String VERSION_KEY = "mlc-android-version";

    /** What the server currently publishes; tests may change them. */
    public static volatile String htmlVer = "1.0.0";
    public static volatile String marketVer = "1.0.0";
    public static volatile boolean forceUpdate = false;
    /** How the package zip is sent; tests may change them: with or without entries of its folders (zip
     *  tools differ), with its length and honouring a Range asked for or neither, whole or cut in half. */
    public static volatile boolean zipFolderEntries = true;
    public static volatile boolean zipLengthAndRanges = true;
    public static volatile boolean zipCut = false;

    static final String HOST = "config.learning.example";
    private static final String PACKAGE_NAME = "mlc-html-";

    private ConfigEndpoints() {
    }

    static void register() {
        // HNHybridPackageMgr.checkHybridPackage(context, key): _key, encode=true
        StubServer.route("POST", HOST, "/api/html/version", r -> {
            JSONObject res = new JSONObject();
            if (!HTML_KEY.equals(r.param("_key"))) return Response.json(res.put("success", false).put("message", "unknown app key"));
            String zipUrl = (r.https ? "https://" : "http://") + r.host + "/html/" + PACKAGE_NAME + htmlVer + ".zip";
            res.put("success", true).put("htmlVer", htmlVer);
            res.put("htmlUrl", "true".equals(r.param("encode")) ? Base64.getEncoder().encodeToString(zipUrl.getBytes(StandardCharsets.UTF_8)) : zipUrl);
            return Response.json(res);
        });
        // The package: the top folder is the zip's name, as the app unzips it and opens <name>/index.html.
        StubServer.route("GET", HOST, "/html/*", r -> {
            String name = r.path.substring("/html/".length());
            if (!name.equals(PACKAGE_NAME + htmlVer + ".zip")) return Response.status(404, "no package " + name);
            byte[] zip = zip(packageDir(), name.replace(".zip", "") + "/");
            Response res = Response.bytes(zipCut ? java.util.Arrays.copyOf(zip, zip.length / 2) : zip, "application/zip");
            res.chunked = !zipLengthAndRanges;
            res.rangeable = zipLengthAndRanges;
            return res;
        });
        // HNConfigMgr.requestMarketVer: _key (MainActivity) or OS=Android
        StubServer.route("POST", HOST, "/api/app/version", r -> {
            JSONObject res = new JSONObject();
            boolean known = VERSION_KEY.equals(r.param("_key")) || r.param("_key") == null && "Android".equalsIgnoreCase(r.param("OS"));
            if (!known) return Response.json(res.put("success", false).put("message", "unknown app key"));
            res.put("success", true);
            res.put("configSvrUrl", (r.https ? "https://" : "http://") + r.host + "/api/html/version");
            res.put("marketVer", marketVer);
            res.put("forceUpdate", forceUpdate ? "Y" : "N");
            return Response.json(res);
        });
    }

    static File packageDir() {
        return new File(System.getProperty("stub.dir", "stubs"), "html-package");
    }

    static byte[] zip(File dir, String prefix) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            if (zipFolderEntries) zip.putNextEntry(new ZipEntry(prefix));
            List<File> files = new ArrayList<>();
            collect(dir, files);
            for (File f : files) {
                if (f.isDirectory() && !zipFolderEntries) continue;
                String name = prefix + dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/') + (f.isDirectory() ? "/" : "");
                zip.putNextEntry(new ZipEntry(name));
                if (f.isFile()) zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void collect(File dir, List<File> into) {
        File[] list = dir.listFiles();
        if (list == null) return;
        java.util.Arrays.sort(list);
        for (File f : list) {
            into.add(f);
            if (f.isDirectory()) collect(f, into);
        }
    }
}
