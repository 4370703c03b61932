/*
 * Drives HNDownloadMgr from a FragmentActivity host that records each completion callback and the
 * latest progress value, and compares the files written with the media bytes read from the stubs
 * directory. The first test downloads the file once plain and once with HDRM storage. It then
 * starts the HDRM download again to get ALREADY_DOWNLOADED, and reads both stored files back
 * through HdrmWebServer with and without Range headers. The other tests check that with no active
 * network there is one DISCONNECTED report and no file, that a cancelled manager can be started
 * again, and that a resume answered in full leaves the full body in the file. Each test idles the
 * main looper between getInstance and startDownload so that main-thread work queued by getInstance
 * runs before the start.
 */
package kr.co.fensaza.hnmobileframework.network;

import static kr.co.fensaza.edubank.hunetlib.drm.download.library.HdrmDownloadTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmManager;
import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmWebServer;
import kr.co.fensaza.stub.Response;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;
import kr.co.fensaza.stub.StubServer;

@RunWith(HostRunner.class)
public class HNDownloadMgrTest {
    /**
     * The tests expect this URL to answer with exactly the bytes that media() reads from the stubs
     * directory.
     */
    static final String URL = "http://media-cdn.example/download/lecture_1_1.mp4";

    /** A host screen as the fragment asks for: it implements HNDownloadCallback. */
    public static class Host extends FragmentActivity implements HNDownloadCallback {
        final List<Object[]> done = new CopyOnWriteArrayList<>();
        /**
         * Only the latest downloaded count is kept, so after a finished download it should equal
         * the file length.
         */
        volatile long progress;

        @Override
        public void onDownloadProgress(int idx, long downloaded, long total, String drmType) {
            progress = downloaded;
        }

        @Override
        public void onDownloadCompletion(int idx, boolean ok, HNDownloadErrorInfo error, String drmType) {
            done.add(new Object[]{idx, ok, error, drmType});
        }

        /**
         * Reads the shadowed ConnectivityManager, so a test that sets its active network to null
         * makes the manager see no network.
         */
        @Override
        public NetworkInfo getActiveNetworkInfo() {
            return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        }
    }

    /**
     * The base directory comes from the stub.dir system property and falls back to "stubs" when
     * the property is unset.
     */
    static byte[] media() throws Exception {
        return Files.readAllBytes(new File(System.getProperty("stub.dir", "stubs"), "media/download/lecture_1_1.mp4").toPath());
    }

    /**
     * Asserts 206 when a Range header is sent and 200 otherwise, then returns the whole response
     * body.
     */
    static byte[] get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        assertEquals(range == null ? 200 : 206, c.getResponseCode());
        return c.getInputStream().readAllBytes();
    }

    @Before
    public void setUp() {
        StubHost.setUp();
        // Registers the data directory with 100000 blocks, of which 50000 are free and 50000
        // available, so any free-space check sees room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    @Test
    public void plainAndHdrmDownloadsFinish_andHdrmWebServerServesThePlainBytes() throws Exception {
        Host host = Robolectric.setupActivity(Host.class);
        byte[] media = media();
        File plain = new File(host.getFilesDir(), "plain.mp4");
        File hdrm = new File(host.getFilesDir(), "hdrm.mp4");

        HNDownloadMgr plainMgr = HNDownloadMgr.getInstance(host.getSupportFragmentManager(), 1);
        ShadowLooper.idleMainLooper();
        plainMgr.startDownload(URL, plain.getPath(), false, false, null, null);
        await(() -> host.done.size() == 1);
        // The callback array holds the id given to getInstance, the success flag, the error info
        // and the drm type, which is null for a plain download.
        assertEquals(Arrays.asList(1, true, HNDownloadErrorInfo.NONE, null), Arrays.asList(host.done.get(0)));
        assertArrayEquals(media, Files.readAllBytes(plain.toPath()));
        assertEquals(media.length, host.progress);
        // The fragment is looked up by the id as a string, and it is gone once the download has
        // finished.
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("1") == null);

        HNDownloadMgr hdrmMgr = HNDownloadMgr.getInstance(host.getSupportFragmentManager(), 2);
        ShadowLooper.idleMainLooper();
        // Passing true as the fourth argument with the "hdrm_aes" type stores the file in HDRM
        // form, as the prefix check below shows.
        hdrmMgr.startDownload(URL, hdrm.getPath(), false, true, "hdrm_aes", null);
        await(() -> host.done.size() == 2);
        assertEquals(Arrays.asList(2, true, HNDownloadErrorInfo.NONE, "hdrm_aes"), Arrays.asList(host.done.get(1)));
        byte[] stored = Files.readAllBytes(hdrm.toPath());
        // The first 10 bytes of the stored file must be DRM_PREFIX, and getRawFileLen must still
        // report the original media length.
        assertEquals(HdrmManager.DRM_PREFIX, new String(stored, 0, 10, "UTF-8"));
        assertEquals(media.length, HdrmManager.getRawFileLen(hdrm));
        // the first 1000 bytes are stored only encrypted; the rest follows them as it came
        assertFalse(new String(stored, "ISO-8859-1").contains(new String(media, 0, 1000, "ISO-8859-1")));
        // Compares the tail of the stored file with the media from offset 1000 on; for a 5000-byte
        // media, the last 4000 bytes of each are compared.
        assertArrayEquals(Arrays.copyOfRange(media, 1000, media.length),
                Arrays.copyOfRange(stored, stored.length - (media.length - 1000), stored.length));

        // a second start resumes: nothing is left to fetch
        HNDownloadMgr again = HNDownloadMgr.getInstance(host.getSupportFragmentManager(), 3);
        ShadowLooper.idleMainLooper();
        again.startDownload(URL, hdrm.getPath(), false, true, "hdrm_aes", null);
        await(() -> host.done.size() == 3);
        // Only the error field is checked here; the success flag of this third report is left
        // unasserted.
        assertEquals(HNDownloadErrorInfo.ALREADY_DOWNLOADED, host.done.get(2)[2]);

        // Serves the parent folder of the downloaded files on localhost port 8099, so both files
        // are reachable by name.
        HdrmWebServer server = new HdrmWebServer("localhost", 8099, hdrm.getParentFile(), true);
        server.start();
        try {
            assertTrue(server.wasStarted());
            assertArrayEquals(media, get("http://localhost:8099/hdrm.mp4", null));
            // The range 990-1999 covers the end of the encrypted first 1000 bytes and the start of
            // the plain part, so it spans both: 1010 bytes.
            assertArrayEquals(Arrays.copyOfRange(media, 990, 2000), get("http://localhost:8099/hdrm.mp4", "bytes=990-1999"));
            // A suffix range, bytes=-100, asks for the last 100 bytes of the media.
            assertArrayEquals(Arrays.copyOfRange(media, media.length - 100, media.length), get("http://localhost:8099/hdrm.mp4", "bytes=-100"));
            assertArrayEquals(media, get("http://localhost:8099/plain.mp4", null));
        } finally {
            // Stopping in finally releases the port even when an assertion above fails.
            server.stop();
        }
    }

    @Test
    public void withoutNetworkTheStartIsReportedOnceAndNothingIsFetched() throws Exception {
        Host host = Robolectric.setupActivity(Host.class);
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        File file = new File(host.getFilesDir(), "offline.mp4");

        HNDownloadMgr mgr = HNDownloadMgr.getInstance(host.getSupportFragmentManager(), 4);
        ShadowLooper.idleMainLooper();
        mgr.startDownload(URL, file.getPath(), false, false, null, null);
        await(() -> host.done.size() == 1);
        assertEquals(Arrays.asList(4, false, HNDownloadErrorInfo.DISCONNECTED, null), Arrays.asList(host.done.get(0)));
        // With no network nothing is fetched, so the target file is never created.
        assertFalse(file.exists());
    }

    @Test
    public void aCancelledDownloadStartsAgain_andAResumeTheServerAnswersWholeKeepsTheFileWhole() throws Exception {
        Host host = Robolectric.setupActivity(Host.class);
        HNDownloadMgr mgr = HNDownloadMgr.getInstance(host.getSupportFragmentManager(), 5);
        ShadowLooper.idleMainLooper();
        mgr.startDownload(URL, new File(host.getFilesDir(), "first.mp4").getPath(), false, false, null, null);
        // Cancels straight after the start; the sleep gives the cancelled work time to stop before
        // the same manager is used again.
        mgr.cancelDownload();
        Thread.sleep(1000);

        File again = new File(host.getFilesDir(), "again.mp4");
        mgr.startDownload(URL, again.getPath(), false, false, null, null);
        await(() -> host.done.size() == 1);
        // The first and only report is the finished restart, so the cancelled start did not report
        // a completion by then.
        assertEquals(Arrays.asList(5, true, HNDownloadErrorInfo.NONE, null), Arrays.asList(host.done.get(0)));
        assertArrayEquals(media(), Files.readAllBytes(again.toPath()));

        // a server that ignores Range answers the resume of a partly fetched file with all of it
        String notes = "1장 학습 노트\n".repeat(200);
        // This route returns the whole text whatever Range header the request carries.
        StubServer.route("GET", "api.example", "/notes.txt", r -> Response.text(notes, "text/plain"));
        File file = new File(host.getFilesDir(), "notes.txt");
        // Pre-writes the first 100 UTF-8 bytes of the text, so the file looks partly fetched when
        // the download starts.
        Files.write(file.toPath(), Arrays.copyOf(notes.getBytes(StandardCharsets.UTF_8), 100));
        HNDownloadMgr resume = HNDownloadMgr.getInstance(host.getSupportFragmentManager(), 6);
        ShadowLooper.idleMainLooper();
        resume.startDownload("http://api.example/notes.txt", file.getPath(), false, false, null, null);
        await(() -> host.done.size() == 2);
        // The file must hold the text once, not the 100 pre-written bytes followed by the full
        // body.
        assertEquals(notes, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
