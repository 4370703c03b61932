package kr.co.fensaza.hnmobileframework.network;

import static kr.co.fensaza.edubank.hunetlib.drm.download.library.HdrmDownloadTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmManager;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMMgr;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

@RunWith(HostRunner.class)
public class HNDownloadServiceMgrTest {

    @Before
    public void setUp() {
        StubHost.setUp();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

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
                if (HNDownloadServiceMgr.BROADCAST_MESSAGE_DOWNLOAD_COMPLETION.equals(intent.getAction())) completions.add(intent);
                else progress.add(intent.getIntExtra(HNDownloadServiceMgr.KEY_PROGRESS, -1));
            }
        }, filter);
        byte[] media = HNDownloadMgrTest.media();
        File plain = new File(app.getFilesDir(), "svc_plain.mp4");
        File hdrm = new File(app.getFilesDir(), "svc_hdrm.mp4");

        ServiceController<HNDownloadServiceMgr> svc = Robolectric.buildService(HNDownloadServiceMgr.class).create();
        svc.withIntent(start(app, 7, plain, false, null)).startCommand(0, 1);
        await(() -> completions.size() == 1);
        assertEquals(7, completions.get(0).getIntExtra(HNDownloadServiceMgr.KEY_ID, 0));
        assertNull(completions.get(0).getStringExtra(HNDownloadServiceMgr.KEY_DRM_TYPE));
        assertArrayEquals(media, Files.readAllBytes(plain.toPath()));
        assertEquals(media.length, (int) progress.get(progress.size() - 1));

        svc.withIntent(start(app, 8, hdrm, true, "hdrm_aes")).startCommand(0, 2);
        await(() -> completions.size() == 2);
        assertEquals(8, completions.get(1).getIntExtra(HNDownloadServiceMgr.KEY_ID, 0));
        assertEquals("hdrm_aes", completions.get(1).getStringExtra(HNDownloadServiceMgr.KEY_DRM_TYPE));
        assertEquals(HdrmManager.DRM_PREFIX, new String(Files.readAllBytes(hdrm.toPath()), 0, 10, "UTF-8"));
        assertEquals(media.length, HdrmManager.getRawFileLen(hdrm));

        // HNDRM: the device-encrypted header (length, IV, data), then the media as it came
        File hndrm = new File(app.getFilesDir(), "svc_hndrm.mp4");
        svc.withIntent(start(app, 9, hndrm, true, "hndrm_aes")).startCommand(0, 3);
        await(() -> completions.size() == 3);
        assertEquals("hndrm_aes", completions.get(2).getStringExtra(HNDownloadServiceMgr.KEY_DRM_TYPE));
        byte[] stored = Files.readAllBytes(hndrm.toPath());
        assertArrayEquals(media, java.util.Arrays.copyOfRange(stored, stored.length - media.length, stored.length));
        assertEquals(media.length, HNDRMMgr.getAppendPosition(hndrm.getPath()));

        // a missing file after good ones is reported as a failure
        svc.withIntent(start(app, 10, new File(app.getFilesDir(), "svc_missing.mp4"), false, null)
                .putExtra(HNDownloadServiceMgr.KEY_FROM_SEVER_URL, HNDownloadMgrTest.URL + ".missing")).startCommand(0, 4);
        await(() -> completions.size() == 4);
        assertEquals("10 I/O 에러", ShadowToast.getTextOfLatestToast());
    }
}
