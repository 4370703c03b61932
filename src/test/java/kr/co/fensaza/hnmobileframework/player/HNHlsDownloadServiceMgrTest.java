/*
 * Starts HNHlsDownloadServiceMgr under Robolectric with start intents that carry an id, the HLS
 * source and a target folder. Each test then reads the result back from the broadcasts that the
 * service sent. The helper sent filters the application's recorded broadcasts by action, intent
 * builds a start intent, and start creates the service and delivers that intent as start id 1.
 * Later starts reuse the same controller with higher start ids, so one service instance receives
 * them all. The tests wait with await until the expected completion broadcasts appear.
 */
package kr.co.fensaza.hnmobileframework.player;

import static kr.co.fensaza.hnmobileframework.player.HNHlsDownloadMgrTest.HLS;
import static kr.co.fensaza.hnmobileframework.player.HNHlsDownloadMgrTest.holdLastSegment;
import static kr.co.fensaza.edubank.hunetlib.drm.download.library.HdrmDownloadTest.await;
import static kr.co.fensaza.hnmobileframework.player.HNHlsDownloadMgrTest.servedAndCached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kr.co.fensaza.hnmobileframework.network.HNDownloadErrorInfo;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

@RunWith(HostRunner.class)
public class HNHlsDownloadServiceMgrTest {
    /**
     * One application instance is shared by the helpers and the tests, so broadcasts,
     * notifications and the connectivity shadow all belong to the same context.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each download starts from the state that StubHost.setUp
        // establishes.
        StubHost.setUp();
    }

    /**
     * Recomputed on each call from the whole broadcast history, in the order sent, so await
     * conditions see new broadcasts as they arrive and counts include every broadcast since the
     * test began.
     */
    List<Intent> sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * The target folder travels as a path string. Two intents with the same id and folder count as
     * the same download, which the restart test relies on.
     */
    Intent intent(String id, File dir) {
        return new Intent(app, HNHlsDownloadServiceMgr.class).setAction(HNHlsDownloadServiceMgr.ACTION_START_HLS_DOWNLOAD)
                .putExtra(HNHlsDownloadServiceMgr.KEY_ID, id)
                .putExtra(HNHlsDownloadServiceMgr.KEY_FROM_SEVER_URL, HLS)
                .putExtra(HNHlsDownloadServiceMgr.KEY_TO_FILE_PATH, dir.getPath());
    }

    ServiceController<HNHlsDownloadServiceMgr> start(String id, File dir) {
        // Flags 0 and start id 1. The tests send later starts through withIntent on the returned
        // controller with ids 2 and 3, so they reach the same running service.
        return Robolectric.buildService(HNHlsDownloadServiceMgr.class, intent(id, dir)).create().startCommand(0, 1);
    }

    @Test
    public void downloadsTheStubStreamIntoItsCache_withProgressAndCompletionBroadcasts() throws Exception {
        // Each test uses its own cache subfolder, so the file comparison at the end only covers
        // this download.
        File dir = new File(app.getCacheDir(), "hls_service");
        start("lecture", dir);
        // Blocks until at least one completion broadcast exists. The progress assertions below run
        // only after that point.
        await(() -> !sent(HNHlsDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION).isEmpty());

        Intent done = sent(HNHlsDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION).get(0);
        assertEquals("lecture", done.getStringExtra(HNHlsDownloadServiceMgr.KEY_ID));
        assertTrue(done.getBooleanExtra(HNHlsDownloadServiceMgr.KEY_SUCCESS, false));
        List<Intent> progress = sent(HNHlsDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_PROGRESS);
        // The last progress broadcast must report exactly 100. A missing extra gives -1 and fails
        // the test.
        assertEquals(100, progress.get(progress.size() - 1).getIntExtra(HNHlsDownloadServiceMgr.KEY_PROGRESS, -1));
        // servedAndCached returns a long array. The test requires its first and second values to
        // be equal for this folder.
        long[] sc = servedAndCached(dir);
        assertEquals(sc[0], sc[1]);
    }

    @Test
    public void offline_reportsAFailedCompletionForTheGivenId() throws Exception {
        // A null active network makes the service see no connection before it starts, so it must
        // fail without downloading.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("offline", new File(app.getCacheDir(), "hls_offline"));
        await(() -> !sent(HNHlsDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION).isEmpty());

        Intent done = sent(HNHlsDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION).get(0);
        assertEquals("offline", done.getStringExtra(HNHlsDownloadServiceMgr.KEY_ID));
        assertFalse(done.getBooleanExtra(HNHlsDownloadServiceMgr.KEY_SUCCESS, true));
        // The failure carries DISCONNECTED as a serializable extra, alongside the given id and
        // success false.
        assertEquals(HNDownloadErrorInfo.DISCONNECTED, done.getSerializableExtra(HNHlsDownloadServiceMgr.KEY_ERROR_CODE));
    }

    @Test
    public void theSameIdStartedAgainWhileAndAfterItDownloads_completesEachRestartIntoTheSameFolder() throws Exception {
        File dir = new File(app.getCacheDir(), "hls_again");
        ServiceController<HNHlsDownloadServiceMgr> svc = start("lecture", dir);
        // A second start for the same id and folder, sent while the first download is still
        // running (start id 2).
        svc.withIntent(intent("lecture", dir)).startCommand(0, 2);
        await(() -> !sent(HNHlsDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION).isEmpty());
        // A third start for the same id after the first completion has arrived, so it begins a
        // fresh download into the same folder.
        svc.withIntent(intent("lecture", dir)).startCommand(0, 3);
        // Three starts yield exactly two completions: one from the download that survived the
        // overlapping restart and one from the later restart.
        await(() -> sent(HNHlsDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION).size() == 2);

        // the replaced task reports nothing; each task still running under the id completes
        for (Intent done : sent(HNHlsDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION)) {
            // No completion may carry an error. A cancel or failure from the replaced task would
            // show up here.
            assertEquals(HNDownloadErrorInfo.NONE, done.getSerializableExtra(HNHlsDownloadServiceMgr.KEY_ERROR_CODE));
        }
        // After both runs the folder must still satisfy the same equality as a single clean
        // download.
        long[] sc = servedAndCached(dir);
        assertEquals(sc[0], sc[1]);
    }

    @Test
    public void twoDownloadsAtOnce_theFirstsNotificationCancelsTheFirst() throws Exception {
        // The latch keeps the last segment from being served, so both downloads are still in
        // progress when the notification is tapped.
        CountDownLatch held = holdLastSegment();
        Notification first;
        try {
            ServiceController<HNHlsDownloadServiceMgr> svc = start("first", new File(app.getCacheDir(), "hls_first"));
            // Moves the clock on by one millisecond, so the two starts do not happen at the same
            // clock time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            svc.withIntent(intent("second", new File(app.getCacheDir(), "hls_second"))).startCommand(0, 2);

            // the first download's notification tapped while both still download
            first = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                    .filter(n -> "hls_first".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
            // Delivers the intent saved in the first notification's content PendingIntent back to
            // the service as start id 3, the way a tap would.
            svc.withIntent(shadowOf(first.contentIntent).getSavedIntent()).startCommand(0, 3);
        } finally {
            // Released in finally, so the held segment is freed even if finding or tapping the
            // notification throws.
            held.countDown();
        }
        // Both downloads must complete: the tapped one through cancellation, the other normally.
        await(() -> sent(HNHlsDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION).size() == 2);
        for (Intent done : sent(HNHlsDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION)) {
            boolean isFirst = "first".equals(done.getStringExtra(HNHlsDownloadServiceMgr.KEY_ID));
            // Only the download named first may report CANCELED. The second must finish with NONE,
            // so the tap must not touch it.
            assertEquals(isFirst ? HNDownloadErrorInfo.CANCELED : HNDownloadErrorInfo.NONE, done.getSerializableExtra(HNHlsDownloadServiceMgr.KEY_ERROR_CODE));
        }
        // The notification's content PendingIntent must be immutable.
        assertTrue(shadowOf(first.contentIntent).isImmutable());
    }
}
