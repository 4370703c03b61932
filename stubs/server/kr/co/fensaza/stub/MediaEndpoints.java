package kr.co.fensaza.stub;

// Stand-in for the demo media hosts that ui/HNDraggableActivity names: its HLS stream and AES-128 encrypted
// HLS stream (media-cdn.example), its mp4 lecture (video.example), the YouTube watch page it hands the player
// (www.youtube.com) and the two poster images it loads (wac.450f.edgecastcdn.net). The streams are the
// lecture media of stubs/media; the encrypted one is encrypted here with a key made when the server starts.

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class MediaEndpoints {
    static final String STREAM = "/f403dc20-8131-4b8e-ab63-9f7e32ebaca9/";
    static final String ENCRYPTED = "/aes128uri/";
    /** The AES-128 key of the encrypted stream, served as its key file. */
    static final byte[] KEY = new byte[16];

    static {
        new SecureRandom().nextBytes(KEY);
    }

    private MediaEndpoints() {
    }

    static void register() {
        StubServer.route("GET", PlayerEndpoints.MEDIA_HOST, STREAM + "*", r -> {
            String name = r.path.substring(STREAM.length());
            return hls(name.equals("HLS-playlist.m3u8") ? "lecture.m3u8" : name, false);
        });
        StubServer.route("GET", PlayerEndpoints.MEDIA_HOST, ENCRYPTED + "*", r -> {
            String name = r.path.substring(ENCRYPTED.length());
            if (name.equals("key")) return Response.bytes(KEY, "application/octet-stream");
            return hls(name.equals("playlist.m3u8") ? "lecture.m3u8" : name, true);
        });
        StubServer.route("GET", "video.example", "/M_Learning/HLSC23768/11.mp4", r ->
                Response.bytes(Files.readAllBytes(new File(PlayerEndpoints.mediaDir(), "lecture.mp4").toPath()), "video/mp4"));
        StubServer.route("GET", "www.youtube.com", "/watch", r -> Response.text("<!DOCTYPE html><html><head><title>YouTube</title></head>"
                + "<body><div id=\"player\" data-video-id=\"" + r.param("v") + "\"></div></body></html>", "text/html; charset=utf-8"));
        StubServer.route("GET", "wac.450f.edgecastcdn.net", "/80450F/*", r -> poster(r.path));
    }

    /** A playlist or segment of stubs/media/hls; encrypted: the playlist names the key, segment i is AES-128-CBC with IV i. */
    private static Response hls(String name, boolean encrypted) throws Exception {
        File file = new File(PlayerEndpoints.mediaDir(), "hls/" + name);
        if (name.contains("..") || !file.isFile()) return Response.status(404, "no media " + name);
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (name.endsWith(".m3u8")) {
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (encrypted) text = text.replace("#EXT-X-MEDIA-SEQUENCE:0\n", "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-KEY:METHOD=AES-128,URI=\"key\"\n");
            return Response.text(text, "application/vnd.apple.mpegurl");
        }
        if (encrypted) {
            long sequence = Long.parseLong(name.replaceAll("\\D", ""));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, sequence).array()));
            bytes = cipher.doFinal(bytes);
        }
        return Response.bytes(bytes, "video/mp2t");
    }

    /** A plain poster: one solid colour taken from the image's name, so the two posters differ. */
    private static Response poster(String path) throws Exception {
        BufferedImage image = new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.7f)).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return Response.bytes(out.toByteArray(), "image/jpeg");
    }
}
