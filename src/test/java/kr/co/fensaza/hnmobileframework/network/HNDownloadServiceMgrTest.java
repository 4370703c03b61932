/*
 * Runs HNDownloadServiceMgr through a Robolectric ServiceController, sending ACTION_START_DOWNLOAD
 * intents built by start() and listening on the application for the completion and progress
 * broadcasts. The first test finishes a plain, an HDRM and an HNDRM download in turn on one
 * service instance. It then starts a download from a failing URL, whose completion still arrives
 * and whose toast carries the id. The second test starts three downloads at once against a route
 * held back by latches, replays the second download's notification tap to cancel it, and checks
 * that the other two complete. After that, with no network, a start is reported by broadcast and
 * toast and leaves no notification behind. Each startCommand gets the next start id.
 */
package kr.co.fensaza.hnmobileframework.network;

import static kr.co.fensaza.edubank.hunetlib.drm.download.library.HdrmDownloadTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmManager;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMMgr;
import kr.co.fensaza.stub.Response;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;
import kr.co.fensaza.stub.StubServer;

@RunWith(HostRunner.class)
public class HNDownloadServiceMgrTest {

    @Before
    public void setUp() {
        StubHost.setUp();
        // Gives the data directory 100000 blocks with 50000 free and available, so any free-space
        // check passes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    /**
     * Every start takes the source from HNDownloadMgrTest.URL; tests that need another source put
     * KEY_FROM_SEVER_URL again on the returned intent, which replaces the earlier value.
     */
    static Intent start(Context ctx, int id, File to, boolean isDrm, String drmType) {
        return new Intent(ctx, HNDownloadServiceMgr.class).setAction(HNDownloadServiceMgr.ACTION_START_DOWNLOAD)
                .putExtra(HNDownloadServiceMgr.KEY_ID, id)
                .putExtra(HNDownloadServiceMgr.KEY_FROM_SEVER_URL, HNDownloadMgrTest.URL)
                .putExtra(HNDownloadServiceMgr.KEY_TO_FILE_PATH, to.getPath())
                .putExtra(HNDownloadServiceMgr.KEY_IS_DRM, isDrm)
                .putExtra(HNDownloadServiceMgr.KEY_DRM_TYPE, drmType);
    }

    @Test
    public void plainHdrmAndHndrmDownloadsFinishWithBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> completions = new CopyOnWriteArrayList<>();
        List<Integer> progress = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter(HNDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION);
        filter.addAction(HNDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_PROGRESS);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One receiver handles both actions; any intent that is not a completion is read
                // as progress, and -1 marks a progress intent that has no KEY_PROGRESS.
                if (HNDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION.equals(intent.getAction())) completions.add(intent);
                else progress.add(intent.getIntExtra(HNDownloadServiceMgr.KEY_PROGRESS, -1));
            }
        }, filter);
        byte[] media = HNDownloadMgrTest.media();
        File plain = new File(app.getFilesDir(), "svc_plain.mp4");
        File hdrm = new File(app.getFilesDir(), "svc_hdrm.mp4");

        // The service is created once, so every startCommand below reaches the same instance.
        ServiceController<HNDownloadServiceMgr> svc = Robolectric.buildService(HNDownloadServiceMgr.class).create();
        svc.withIntent(start(app, 7, plain, false, null)).startCommand(0, 1);
        await(() -> completions.size() == 1);
        assertEquals(7, completions.get(0).getIntExtra(HNDownloadServiceMgr.KEY_ID, 0));
        // A plain download broadcasts no drm type.
        assertNull(completions.get(0).getStringExtra(HNDownloadServiceMgr.KEY_DRM_TYPE));
        assertArrayEquals(media, Files.readAllBytes(plain.toPath()));
        // The last progress value equals the byte length of the media, so progress is reported in
        // bytes.
        assertEquals(media.length, (int) progress.get(progress.size() - 1));

        svc.withIntent(start(app, 8, hdrm, true, "hdrm_aes")).startCommand(0, 2);
        await(() -> completions.size() == 2);
        assertEquals(8, completions.get(1).getIntExtra(HNDownloadServiceMgr.KEY_ID, 0));
        assertEquals("hdrm_aes", completions.get(1).getStringExtra(HNDownloadServiceMgr.KEY_DRM_TYPE));
        // The HDRM file starts with DRM_PREFIX while getRawFileLen still gives the original media
        // length.
        assertEquals(HdrmManager.DRM_PREFIX, new String(Files.readAllBytes(hdrm.toPath()), 0, 10, "UTF-8"));
        assertEquals(media.length, HdrmManager.getRawFileLen(hdrm));

        // HNDRM: the device-encrypted header (length, IV, data), then the media as it came
        File hndrm = new File(app.getFilesDir(), "svc_hndrm.mp4");
        // The same service and source URL are used, with "hndrm_aes" chosen as the drm type.
        svc.withIntent(start(app, 9, hndrm, true, "hndrm_aes")).startCommand(0, 3);
        await(() -> completions.size() == 3);
        assertEquals("hndrm_aes", completions.get(2).getStringExtra(HNDownloadServiceMgr.KEY_DRM_TYPE));
        byte[] stored = Files.readAllBytes(hndrm.toPath());
        // Compares the last media.length bytes of the stored file with the media; the header sits
        // before them.
        assertArrayEquals(media, java.util.Arrays.copyOfRange(stored, stored.length - media.length, stored.length));
        // The append position that HNDRMMgr reads from the file must equal the media length.
        assertEquals(media.length, HNDRMMgr.getAppendPosition(hndrm.getPath()));

        // a missing file after good ones is reported as a failure
        svc.withIntent(start(app, 10, new File(app.getFilesDir(), "svc_missing.mp4"), false, null)
                .putExtra(HNDownloadServiceMgr.KEY_FROM_SEVER_URL, HNDownloadMgrTest.URL + ".missing")).startCommand(0, 4);
        // A failed download still sends a completion broadcast, which is what lets this wait end.
        await(() -> completions.size() == 4);
        // The toast text starts with the download id, 10, followed by the error text.
        assertEquals("10 I/O 에러", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsAtOnceEachFinish_aNotificationTapCancelsItsOwn_andNoNetworkIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> completed = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent.getIntExtra(HNDownloadServiceMgr.KEY_ID, 0));
            }
        }, new IntentFilter(HNDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION));
        // the server holds the files back until the tap, and the last one until the first has finished
        CountDownLatch tapped = new CountDownLatch(1), firstDone = new CountDownLatch(1);
        // Requests for 23.mp4 wait on firstDone and all others wait on tapped; each wait gives up
        // after 60 seconds so a stuck test still ends.
        StubServer.route("GET", "api.example", "/slow/*", r -> {
            (r.path.endsWith("23.mp4") ? firstDone : tapped).await(60, TimeUnit.SECONDS);
            return Response.bytes(HNDownloadMgrTest.media(), "video/mp4");
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        File[] files = new File[3];
        ServiceController<HNDownloadServiceMgr> svc = Robolectric.buildService(HNDownloadServiceMgr.class).create();
        // Starts downloads 21, 22 and 23 with start ids 1 to 3, each from its own path under
        // /slow/.
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getFilesDir(), "at_once_" + i + ".mp4");
            svc.withIntent(start(app, 21 + i, files[i], false, null)
                    .putExtra(HNDownloadServiceMgr.KEY_FROM_SEVER_URL, "http://api.example/slow/" + (21 + i) + ".mp4")).startCommand(0, i + 1);
        }

        // the user taps the second download's notification, which cancels that one only
        Intent tap = shadowOf(shadowOf(notifications).getNotification(22).contentIntent).getSavedIntent();
        // Replays the saved intent of notification 22's content PendingIntent into the service;
        // the test relies on the notification id matching the download id.
        svc.withIntent(tap).startCommand(0, 4);
        // Releases the held requests for 21 and 22 only after the cancel has been delivered.
        tapped.countDown();
        await(() -> completed.contains(21));
        // Releases 23 only once 21 has been reported, so 23 finishes after 21.
        firstDone.countDown();
        await(() -> completed.size() == 2);
        // Compared as sets because the order in which 21 and 23 finish is not fixed; 22 must not
        // be among the first two reports.
        assertEquals(new HashSet<>(Arrays.asList(21, 23)), new HashSet<>(completed));
        assertArrayEquals(HNDownloadMgrTest.media(), Files.readAllBytes(files[0].toPath()));
        assertArrayEquals(HNDownloadMgrTest.media(), Files.readAllBytes(files[2].toPath()));

        // Switching the network off after the other downloads have finished makes only download 24
        // see no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        svc.withIntent(start(app, 24, new File(app.getFilesDir(), "offline.mp4"), false, null)).startCommand(0, 5);
        await(() -> completed.size() == 3);
        assertEquals(24, (int) completed.get(2));
        assertEquals("24 연결 끊김", ShadowToast.getTextOfLatestToast());
        // A start that fails for lack of network leaves no notification posted under its id.
        assertNull(shadowOf(notifications).getNotification(24));
    }
}
