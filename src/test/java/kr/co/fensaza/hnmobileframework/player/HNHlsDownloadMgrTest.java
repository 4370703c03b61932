/*
 * Drives HNHlsDownloadMgr, a fragment the host finds by a string tag, from an activity that
 * records each completion and the latest progress value. The HLS playlist and its segments are
 * fetched from the stub files under media/hls. The first test expects one successful report and a
 * final progress of 100. It also expects the .exo span files in the cache folder to add up to the
 * bytes served, and a second manager with the same tag and folder to succeed too. The second test
 * expects exactly one DISCONNECTED report offline. holdLastSegment lets a caller delay
 * lecture_3.ts until a latch is released.
 */
package kr.co.fensaza.hnmobileframework.player;

import static kr.co.fensaza.edubank.hunetlib.drm.download.library.HdrmDownloadTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import kr.co.fensaza.hnmobileframework.network.HNDownloadErrorInfo;
import kr.co.fensaza.stub.Response;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.StubServer;
import kr.co.fensaza.stub.HostRunner;

@RunWith(HostRunner.class)
public class HNHlsDownloadMgrTest {
    /**
     * The stub host serves this playlist and the segments it lists from the media/hls stub folder.
     */
    static final String HLS = "https://media-cdn.example/media/hls/lecture.m3u8";

    /** A host screen as the fragment asks for: it implements HNHlsDownloadCallback. */
    public static class Host extends FragmentActivity implements HNHlsDownloadCallback {
        final List<Object[]> done = new CopyOnWriteArrayList<>();
        volatile long percent;

        @Override
        public void onDownloadProgress(String id, long read, long downloaded) {
            // Keeps the first progress argument, which the first test expects to end at 100.
            percent = read;
        }

        @Override
        public void onDownloadCompletion(String id, boolean bSuc, HNDownloadErrorInfo errorCode) {
            done.add(new Object[]{id, bSuc, errorCode});
        }

        @Override
        public NetworkInfo getActiveNetworkInfo() {
            return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        }
    }

    /** Bytes of the playlist and its segments as the stub serves them, and the bytes the cache's span files hold. */
    static long[] servedAndCached(File cacheDir) throws IOException {
        long served = 0;
        // Adds up the sizes of every file in the stub media/hls folder, the playlist included.
        for (File f : new File(System.getProperty("stub.dir", "stubs"), "media/hls").listFiles()) served += f.length();
        try (Stream<Path> files = Files.walk(cacheDir.toPath())) {
            // Walks the whole cache folder and sums only files ending in .exo.
            return new long[]{served, files.filter(p -> p.toString().endsWith(".exo")).mapToLong(p -> p.toFile().length()).sum()};
        }
    }

    /** The stub server holds the stream's last segment until the returned latch is counted down. */
    public static CountDownLatch holdLastSegment() {
        CountDownLatch held = new CountDownLatch(1);
        StubServer.route("GET", "media-cdn.example", "/media/hls/lecture_3.ts", r -> {
            // The wait gives up after one minute, so an unreleased latch cannot hang the test
            // forever.
            held.await(1, TimeUnit.MINUTES);
            return Response.bytes(Files.readAllBytes(new File(System.getProperty("stub.dir", "stubs"), "media/hls/lecture_3.ts").toPath()), "video/mp2t");
        });
        return held;
    }

    @Before
    public void setUp() {
        StubHost.setUp();
    }

    @Test
    public void downloadsTheStubStreamIntoItsCache() throws Exception {
        Host host = Robolectric.setupActivity(Host.class);
        // The cache folder that the stream is downloaded into.
        File dir = new File(host.getCacheDir(), "hls_fragment");
        HNHlsDownloadMgr mgr = HNHlsDownloadMgr.getInstance(host.getSupportFragmentManager(), "lecture");
        ShadowLooper.idleMainLooper();

        mgr.startDownload(HLS, dir.getPath());
        // Waits for both the report and the fragment's removal, so the count below also catches
        // any report sent as the fragment was removed.
        await(() -> !host.done.isEmpty() && host.getSupportFragmentManager().findFragmentByTag("lecture") == null);

        // one report: the start does not cancel its own task, nor does removing the finished fragment report CANCELED
        assertEquals(1, host.done.size());
        assertEquals(Arrays.asList("lecture", true, HNDownloadErrorInfo.NONE), Arrays.asList(host.done.get(0)));
        assertEquals(100, host.percent);
        long[] sc = servedAndCached(dir);
        // The cached span bytes must equal the served bytes, so nothing was fetched twice or left
        // out.
        assertEquals(sc[0], sc[1]);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("lecture"));

        // the same stream again into the same folder
        HNHlsDownloadMgr again = HNHlsDownloadMgr.getInstance(host.getSupportFragmentManager(), "lecture");
        // The tag is free again after the removal, so a new fragment can be added under it before
        // the start.
        ShadowLooper.idleMainLooper();
        again.startDownload(HLS, dir.getPath());
        await(() -> host.done.size() == 2);
        // Downloading the same stream again into the same folder also reports success.
        assertEquals(Arrays.asList("lecture", true, HNDownloadErrorInfo.NONE), Arrays.asList(host.done.get(1)));
    }

    @Test
    public void offline_reportsDisconnectedOnce() throws Exception {
        Host host = Robolectric.setupActivity(Host.class);
        // Sets the active network to null, so getActiveNetworkInfo on the host returns null.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HNHlsDownloadMgr mgr = HNHlsDownloadMgr.getInstance(host.getSupportFragmentManager(), "offline");
        ShadowLooper.idleMainLooper();

        mgr.startDownload(HLS, new File(host.getCacheDir(), "hls_offline").getPath());
        // Waits for the fragment's removal rather than the report, then expects exactly one
        // report.
        await(() -> host.getSupportFragmentManager().findFragmentByTag("offline") == null);
        assertEquals(1, host.done.size());
        assertEquals(Arrays.asList("offline", false, HNDownloadErrorInfo.DISCONNECTED), Arrays.asList(host.done.get(0)));
    }
}
