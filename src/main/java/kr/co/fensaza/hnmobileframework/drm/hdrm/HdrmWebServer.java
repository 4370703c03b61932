/*
 * A local HTTP file server. serve maps the request URI onto rootDir, refuses paths containing
 * "../" and answers 404 for anything that is not a regular file. serveFile works out the plaintext
 * layout, which is the decrypted head bytes followed by the file's remaining bytes after a skip
 * offset. It then resolves at most one byte range and streams exactly that span. The head is
 * whatever HdrmManager currently holds, not bytes derived from this file's path. The manager's
 * current file therefore needs to be the requested one when a DRM file is served.
 */
package kr.co.fensaza.hnmobileframework.drm.hdrm;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * 단말에 저장된 HDRM 파일을 복호화하여 http://host:port/&lt;파일명&gt; 으로 제공하는 로컬 웹서버.
 * 앞 DRM_ENCRYPT_BYTES_SIZE 바이트는 HdrmManager 가 복호화하고, 나머지는 메타데이터 뒤에서 그대로 읽는다.
 * Range 요청을 지원하며, HDRM 헤더가 없는 파일은 그대로 보낸다.
 */
public class HdrmWebServer extends NanoHTTPD {

    private static final String TAG = "HdrmWebServer";

    private final File rootDir;
    private final boolean quiet;

    public HdrmWebServer(String host, int port, File wwwroot, boolean quiet) {
        super(host, port);
        this.rootDir = wwwroot;
        this.quiet = quiet;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String range = session.getHeaders().get("range");
        if (!quiet) {
            Log.d(TAG, session.getMethod() + " '" + uri + "' range=" + range);
        }
        // Only the literal "../" sequence is refused here.
        if (uri == null || uri.contains("../")) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN");
        }
        // The URI keeps its leading slash, and File(parent, child) still resolves it under
        // rootDir.
        File file = new File(rootDir, uri);
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        }
        try {
            return serveFile(file, range, getMimeTypeForFile(uri));
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "" + e.getMessage());
        }
    }

    private Response serveFile(File file, String range, String mime) throws Exception {
        // 평문 위치 p 는 p < head.length 이면 head[p], 아니면 파일의 p + skip 위치
        byte[] head = new byte[0];
        long skip = 0;
        JSONObject drmInfo = HdrmManager.readDrmInfo(file.getAbsolutePath());
        if (drmInfo != null) {
            head = HdrmManager.get().readCurrentHdrmDecryptedBytes();
            if (head == null) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "HDRM decrypt failed");
            }
            // This is the byte count of metadata and over-encrypted data to jump past once the
            // head is used up.
            skip = drmInfo.getInt("hdrm_metadata_length_with_over_encrypted_bytes_length");
        }
        // This length bounds every range and is the total reported in Content-Range.
        long length = HdrmManager.getRawFileLen(file);

        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length()).trim();
            int comma = spec.indexOf(',');
            // Only the first range of a multi-range request is honoured.
            if (comma >= 0) spec = spec.substring(0, comma);
            int minus = spec.indexOf('-');
            try {
                if (minus == 0) {
                    // A suffix range counts from the end. With a length of 1000, "bytes=-100"
                    // gives start 900 and end 999.
                    start = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else if (minus > 0) {
                    start = Long.parseLong(spec.substring(0, minus));
                    if (minus < spec.length() - 1) {
                        // An end past the file is clamped, and "bytes=500-" runs to length-1.
                        end = Math.min(end, Long.parseLong(spec.substring(minus + 1)));
                    }
                }
                // This is reached only if every parse succeeded. "bytes=-" fails to parse, so the
                // whole file is sent with 200.
                partial = true;
            } catch (NumberFormatException ignored) {
                // 잘못된 Range 는 무시하고 전체를 보낸다.
            }
        }
        // Any partial response that would be empty or inverted becomes a 416 reporting the full
        // length.
        if (partial && (start >= length || start > end)) {
            Response res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            res.addHeader("Content-Range", "bytes */" + length);
            return res;
        }

        // This is an inclusive span, so 900 to 999 gives 100 bytes.
        long count = end - start + 1;
        Response res = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                mime, openPlain(file, head, skip, start, count), count);
        res.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return res;
    }

    private static InputStream openPlain(File file, byte[] head, long skip, long start, long count) throws IOException {
        // When start lies beyond the head, the offset equals head.length and this part is empty.
        InputStream headPart = new ByteArrayInputStream(head, (int) Math.min(start, head.length), head.length);
        FileInputStream fis = new FileInputStream(file);
        // For example, with a 1024-byte head and a skip of 200, start 100 reads head[100..] and
        // then the file from 1224. Start 5000 reads the file from 5200.
        long fileOffset = Math.max(start, head.length) + skip;
        long skipped = 0;
        while (skipped < fileOffset) {
            long n = fis.skip(fileOffset - skipped);
            // A skip of zero ends the loop, which keeps it from spinning at end of file.
            if (n <= 0) break;
            skipped += n;
        }
        return new LimitedInputStream(new SequenceInputStream(headPart, fis), count);
    }

    private static class LimitedInputStream extends FilterInputStream {
        private long left;

        LimitedInputStream(InputStream in, long left) {
            super(in);
            this.left = left;
        }

        @Override
        public int read() throws IOException {
            // After count bytes this reports end of stream, even if more data remains underneath.
            if (left <= 0) return -1;
            int b = super.read();
            if (b >= 0) left--;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            // The request is shortened to the bytes left, so a bulk read never overruns the range.
            int n = super.read(b, off, (int) Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }
    }
}
