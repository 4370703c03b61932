/*
 * Starts FloatingViewService with a playerPath extra and, optionally, lastViewSec. It takes the
 * last view added to the window manager as the overlay and gets the ExoPlayer from that overlay's
 * PlayerView. awaitSettled then drives the looper until the player is ready to play or has failed.
 * play checks the played URI, the resume position, the play button and a drag of the overlay
 * window, and it destroys the service in any case. awaitSettled is shared with
 * HNDraggableActivityTest, and the drag helper comes from it.
 */
package kr.co.fensaza.hnmobileframework.ui;

import static kr.co.fensaza.hnmobileframework.player.HNHlsDownloadMgrTest.holdLastSegment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.fensaza.hnmobileframework.R;
import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmManager;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

@RunWith(HostRunner.class)
public class FloatingViewServiceTest {
    /**
     * Shared by the tests for the window manager, the files directory and intents.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, so each playback starts from the state that StubHost.setUp
        // establishes.
        StubHost.setUp();
    }

    /**
     * Idles the main looper, moving the clock on so the player's own thread works too, until the player is
     * ready or failed. Robolectric has no decoders, so no renderer is enabled and READY is the state it plays in.
     */
    static void awaitSettled(Player player) throws InterruptedException {
        // At most 6000 rounds, each advancing the looper clock by 10 ms and sleeping 5 ms of real
        // time. That is up to 60 s of looper time and at least 30 s of sleep before the loop gives
        // up without failing.
        for (int i = 0; i < 6000 && player.getPlayerError() == null
                && !(player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady()); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // The real sleep gives the player's own thread time to work; advancing only the main
            // looper would not.
            Thread.sleep(5);
        }
    }

    /** Starts the service on the path at lastViewSec and waits for its overlay's player; checks the overlay window and play button. */
    Player play(String path, String expectedUri, int lastViewSec) throws Exception {
        Intent start = new Intent(app, FloatingViewService.class).putExtra("playerPath", path).putExtra("lastViewSec", lastViewSec);
        // Start id 1 with flags 0. The controller is kept so the service can be destroyed in
        // finally.
        ServiceController<FloatingViewService> service = Robolectric.buildService(FloatingViewService.class, start).create().startCommand(0, 1);
        try {
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
            // The overlay is the most recently added window, since the service adds it when it
            // starts.
            View overlay = windows.get(windows.size() - 1);
            Player player = ((PlayerView) overlay.findViewById(R.id.playerView)).getPlayer();
            awaitSettled(player);

            // Checked first, so a failed load shows up as an error rather than as a wrong state.
            assertEquals(null, player.getPlayerError());
            assertEquals(Player.STATE_READY, player.getPlaybackState());
            assertTrue(player.getPlayWhenReady());
            assertEquals(expectedUri, player.getCurrentMediaItem().playbackProperties.uri.toString());
            // lastViewSec is in seconds and the position is in milliseconds: a resume at 10
            // requires at least 10000 ms.
            assertTrue(player.getCurrentPosition() >= lastViewSec * 1000L);
            // While playing, the play button shows the stop drawable.
            assertEquals(R.drawable.btn_floating_stop, shadowOf(((ImageButton) overlay.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId());

            // dragged from its bottom left corner: the window moves with the finger and the touch hides its controls
            HNDraggableActivityTest.drag(overlay, 10, overlay.getHeight() - 10, 110, overlay.getHeight() + 40);
            // The drag goes from (10, h−10) to (110, h+40), a move of 100 right and 50 down.
            // Assuming the window started at 0,0, its layout params end at x 100 and y 50.
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) overlay.getLayoutParams();
            assertEquals(100, at.x);
            assertEquals(50, at.y);
            // Touching the overlay hides the control frame.
            assertEquals(View.GONE, overlay.findViewById(R.id.controlFrame).getVisibility());
            return player;
        } finally {
            // Destroyed in finally, so a failed assertion still tears down the service and its
            // player.
            service.destroy();
        }
    }

    @Test
    public void playsALocalHdrmFileThroughTheLocalWebServer() throws Exception {
        // The clear media is read from the stub directory, which the stub.dir property can
        // override.
        byte[] media = Files.readAllBytes(new File(System.getProperty("stub.dir", "stubs"), "media/lecture.mp4").toPath());
        // The file's name is what the local server URL expected below ends with.
        File hdrm = new File(app.getFilesDir(), "lecture_hdrm.mp4");
        try (RandomAccessFile out = new RandomAccessFile(hdrm, "rw")) {
            // Writes the whole media through HdrmManager's current encryption into the file, which
            // the service must then play.
            HdrmManager.get().writeCurrentHdrmEncryptedBytes(media, media.length, out, app, media.length);
        }

        // resumed at the learner's last second
        Player player = play(hdrm.getPath(), "http://localhost:8084/lecture_hdrm.mp4", 10);
        // the 40 s lecture: its header sits in the encrypted first 1000 bytes, so the server decrypted them
        assertEquals(40, player.getDuration() / 1000);
    }

    @Test
    public void playsAnHttpsStreamFromItsServer() throws Exception {
        String url = "https://media-cdn.example/media/hls/lecture.m3u8";
        // For a remote https path, the media item's URI must be exactly the path given.
        play(url, url, 0);
    }

    @Test
    public void pausedByItsUserWhileTheStreamStillLoads_staysPaused() throws Exception {
        // Holds the last segment, so the player stays loading after it becomes ready.
        CountDownLatch held = holdLastSegment();
        // No lastViewSec extra is given here, so this test does not depend on a resume position.
        Intent start = new Intent(app, FloatingViewService.class).putExtra("playerPath", "https://media-cdn.example/media/hls/lecture.m3u8");
        ServiceController<FloatingViewService> service = Robolectric.buildService(FloatingViewService.class, start).create().startCommand(0, 1);
        try {
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
            View overlay = windows.get(windows.size() - 1);
            Player player = ((PlayerView) overlay.findViewById(R.id.playerView)).getPlayer();
            awaitSettled(player);
            // Loading must still be in progress, because the last segment has not been released.
            assertTrue(player.isLoading());

            // paused by its play button while the last segment loads, then the loading ends
            overlay.findViewById(R.id.playBtn).performClick();
            // Releases the segment only after the pause, so the end of loading happens while
            // paused.
            held.countDown();
            // Same round budget as awaitSettled, but it waits for loading to stop.
            for (int i = 0; i < 6000 && player.isLoading(); i++) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                Thread.sleep(5);
            }
            assertFalse(player.isLoading());
            // The end of loading must not restart playback that the user paused.
            assertFalse(player.getPlayWhenReady());
            // While paused, the play button shows the play drawable.
            assertEquals(R.drawable.btn_floating_play, shadowOf(((ImageButton) overlay.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId());
        } finally {
            // A second countDown on a latch already at zero has no effect. This one only matters
            // if the test failed before the first.
            held.countDown();
            // Destroyed in finally, as in play.
            service.destroy();
        }
    }
}
