/*
 * Launches HNDraggableActivity and drives its player, read directly from mPlayer, through three
 * entries of its playlist. It then drags the DraggableView to minimize the player, drags again to
 * close it, and taps the poster to bring it back maximized. drag sends a complete down, move and
 * up gesture and is also used by FloatingViewServiceTest. awaitSettled comes from that test.
 */
package kr.co.fensaza.hnmobileframework.ui;

import static kr.co.fensaza.hnmobileframework.ui.FloatingViewServiceTest.awaitSettled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import kr.co.fensaza.hnmobileframework.R;
import kr.co.fensaza.hnmobileframework.ui.draggable.panel.DraggableView;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

@RunWith(HostRunner.class)
public class HNDraggableActivityTest {
    @Before
    public void setUp() {
        // Runs before each test, so each run starts from the state that StubHost.setUp
        // establishes.
        StubHost.setUp();
    }

    /** A finger put down, moved in ten steps and lifted, in the view's own coordinates. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        // Event times start at the current uptime. Moves come 10 ms apart and the lift comes at
        // +110 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Straight-line steps: from x0 10 to x1 110, step 3 is at 10 + 100·3/10 = 40. The
            // tenth move lands exactly on the end point.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // The up event repeats the end point, so the view's final position matches the last move.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static String uri(Player p) {
        // The URI of the current media item, compared as a string.
        return p.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void playsItsListInTheDraggableView_thatMinimizesClosesAndMaximizes() throws Exception {
        HNDraggableActivity activity = Robolectric.setupActivity(HNDraggableActivity.class);
        // The player is read from the activity's mPlayer field, not from a view.
        Player player = activity.mPlayer;
        awaitSettled(player);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        // After launch the first playlist entry is loaded and ready.
        assertEquals("https://media-cdn.example/f403dc20-8131-4b8e-ab63-9f7e32ebaca9/HLS-playlist.m3u8", uri(player));

        // the list's mp4 lecture
        ListView list = activity.findViewById(R.id.playlist);
        // Position 3 with id 3. The view argument is null, so the click handler must not rely on
        // it.
        list.performItemClick(null, 3, 3);
        awaitSettled(player);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals("http://video.example/M_Learning/HLSC23768/11.mp4", uri(player));

        // the encrypted stream: it gets ready while it still loads, and starts once loading stops
        list.performItemClick(null, 2, 2);
        // Returns once the player is ready and set to play, or has failed.
        awaitSettled(player);
        // Only play-when-ready is asserted for this stream, not the ready state.
        assertTrue(player.getPlayWhenReady());
        assertEquals("https://media-cdn.example/aes128uri/playlist.m3u8", uri(player));

        DraggableView panel = activity.findViewById(R.id.draggable_view);
        View top = activity.findViewById(R.id.playerView);
        // The top offset of the minimized player: the panel height minus the player view height.
        // It must be positive for minimizing to move the view.
        int maxTop = panel.getHeight() - top.getHeight();
        assertTrue(maxTop > 0);

        // dragged down past half way: it settles minimized in the corner
        drag(panel, top.getWidth() / 2f, 20, top.getWidth() / 2f, panel.getHeight() - 20);
        // Dragged from 20 px below the top to 20 px above the bottom, past half way, the view must
        // end at maxTop at half scale.
        assertEquals(maxTop, top.getTop());
        assertEquals(0.5f, top.getScaleX(), 0.001f);
        // Two seconds of looper time run later layout passes, which must not move the view back.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("stays minimized through later layout passes", maxTop, top.getTop());

        // then off to the left: closed
        drag(panel, top.getWidth() / 2f, maxTop + 20, -top.getWidth(), maxTop + 20);
        // A right edge at or left of zero means the view has left the screen on the left.
        assertTrue(top.getRight() <= 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Closing pauses the player, and one second later it must still be paused.
        assertFalse("closed, it stays paused", player.getPlayWhenReady());

        // the poster brings it back: maximized on top
        activity.findViewById(R.id.iv_poster).performClick();
        // A poster tap must restore the view to the top left at full scale and resume playback.
        assertEquals(0, top.getTop());
        assertEquals(0, top.getLeft());
        assertEquals(1f, top.getScaleX(), 0.001f);
        assertTrue(player.getPlayWhenReady());
    }
}
