/*
 * Walks the download center from the course list through offline playback to deletion, using one
 * lecture downloaded by the download helper for enrolment 80. The center lists the course, and a
 * tap on it opens the lesson index with the course extras. A lesson tap asks for confirmation of
 * network use, after which the player plays a decrypted temp file that is gone once the player is
 * destroyed. Deleting the only lesson removes its files and rows and closes the index with a
 * reload result. The center's list is empty once that result is handed back.
 */
package kr.co.fensaza.edubank.hunetlib.drm.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import kr.co.fensaza.edubank.hunetlib.R;
import kr.co.fensaza.edubank.hunetlib.drm.download.library.HdrmDownloadTest;
import kr.co.fensaza.edubank.hunetlib.player.exo.ExoPlayerActivity;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.DownloadEntity;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.storage.PreferencesManager;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMMgr;

@RunWith(HostRunner.class)
public class SeumDownloadCourseActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with Wi-Fi connected and fixed storage statistics, set up by the
        // download test's device helper.
        HdrmDownloadTest.device(ConnectivityManager.TYPE_WIFI);
    }

    @Test
    public void downloadCenterListsTheLecture_playsItOffline_andDeletesIt() throws Exception {
        Activity home = Robolectric.setupActivity(Activity.class);
        // The lecture is downloaded first, hosted by a plain activity and web view, so the center
        // finds it in the database.
        ArrayList<DownloadEntity> rows = HdrmDownloadTest.downloadLecture(home, new WebView(home), 80);

        ActivityController<SeumDownloadCourseActivity> center = Robolectric.buildActivity(SeumDownloadCourseActivity.class).setup();
        SeumDownloadCourseActivity act = center.get();
        // 100000 blocks of 4096 bytes, 50000 free (the device's storage as set up above)
        assertEquals("총 용량 : 390.6MB, 남은 용량 : 195.3MB", ((TextView) act.findViewById(R.id.tvMemoryStatus)).getText().toString());
        // The SD card section is hidden, yet toggling its checkbox still writes the preference;
        // the box is then set back off.
        assertEquals(View.GONE, act.findViewById(R.id.layout_SdCard).getVisibility());
        ((CheckBox) act.findViewById(R.id.cb_sdcard_access)).setChecked(true);
        assertTrue(new PreferencesManager(act).getCommon().isUseSdCard());
        ((CheckBox) act.findViewById(R.id.cb_sdcard_access)).setChecked(false);

        ListView courses = act.findViewById(R.id.listDownload);
        // There is one course row for the one downloaded lecture; tapping it starts the index
        // screen for a result, with the enrolment seq and course code as extras.
        assertEquals(1, courses.getAdapter().getCount());
        View courseRow = courses.getAdapter().getView(0, null, courses);
        assertEquals("모바일 학습 입문", ((TextView) courseRow.findViewById(R.id.txtCourseNm)).getText().toString());
        courses.performItemClick(courseRow, 0, 0);
        Intent toIndex = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(80, toIndex.getIntExtra("take_course_seq", 0));
        assertEquals("CRS001", toIndex.getStringExtra("course_cd"));

        // The index activity is built from the very intent the center sent, so the extras it reads
        // are the ones just checked.
        ActivityController<SeumDownloadCourseIndexActivity> indexCtl = Robolectric.buildActivity(SeumDownloadCourseIndexActivity.class, toIndex).setup();
        SeumDownloadCourseIndexActivity index = indexCtl.get();
        assertEquals("모바일 학습 입문", ((TextView) index.findViewById(R.id.txtCourseNm)).getText().toString());
        ListView lessons = index.findViewById(R.id.listDownload);
        assertEquals(1, lessons.getAdapter().getCount());
        View lessonRow = lessons.getAdapter().getView(0, null, lessons);
        // The lesson row shows the week and period label and the chapter name taken from the
        // downloaded rows.
        assertEquals("1주차 1차시", ((TextView) lessonRow.findViewById(R.id.txtChapterNo)).getText().toString());
        assertEquals("오리엔테이션", ((TextView) lessonRow.findViewById(R.id.txtChapterNm)).getText().toString());

        // a tap on the lesson: server time, the lesson's sync, the data notice; OK there with no network by then:
        // Player mode 2 -> ExoPlayerActivity plays the decrypted temp file
        lessons.performItemClick(lessonRow, 0, 0);
        // Waits until the latest alert is the mobile data notice, whose message starts with
        // 3G/LTE, then drops the network before pressing OK, so playback goes ahead with no
        // connection at all.
        HdrmDownloadTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("3G/LTE"));
        HdrmDownloadTest.device(-1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The player intent the index started is used to build the player activity directly.
        Intent toPlayer = shadowOf(index).getNextStartedActivity();
        ActivityController<ExoPlayerActivity> playerCtl = Robolectric.buildActivity(ExoPlayerActivity.class, toPlayer).setup();
        com.google.android.exoplayer2.Player p = ((PlayerView) playerCtl.get().findViewById(R.id.playerView)).getPlayer();
        // Polls up to 3000 times, sleeping 10 ms and advancing the looper 10 ms each pass, so the
        // player's main-thread callbacks run until it is ready.
        for (int i = 0; i < 3000 && p.getPlaybackState() != com.google.android.exoplayer2.Player.STATE_READY; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(com.google.android.exoplayer2.Player.STATE_READY, p.getPlaybackState());
        // The player's media URI is the plain path of the temp file in the app's files directory,
        // and its bytes must equal the original media, so the header has been stripped and the
        // content decrypted.
        File temp = new File(index.getFilesDir(), HNDRMMgr.TEMP_FILE_NAME);
        assertEquals(Uri.parse(temp.getPath()), p.getCurrentMediaItem().playbackProperties.uri);
        byte[] media = Files.readAllBytes(new File(System.getProperty("stub.dir", "stubs"), "media/download/lecture_1_1.mp4").toPath());
        assertArrayEquals(media, Files.readAllBytes(temp.toPath()));
        // The clip must last about 20 seconds, give or take half a second.
        assertEquals(20000, p.getDuration(), 500);
        // Once the player is paused, stopped and destroyed, the decrypted temp file must be gone.
        playerCtl.pause().stop().destroy();
        assertFalse(temp.exists());

        // delete: files, rows and (the last lesson) the course; the center reloads an empty list
        lessons.getAdapter().getView(0, null, lessons).findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (DownloadEntity row : rows) assertFalse(new File(row.getDownloadPath()).exists());
        // The row query for enrolment 80, chapter 1 returns nothing after the delete.
        assertEquals(0, SQLiteManager.getInstance(act).getNewDownloadEntity(80, "1").size());
        assertTrue(index.isFinishing());
        assertEquals(SeumDownloadCourseIndexActivity.RESULT_RELOAD, shadowOf(index).getResultCode());
        // The index's result is handed to the center explicitly, since the two activities were
        // built separately and no result flows between them on its own.
        shadowOf(act).receiveResult(toIndex, SeumDownloadCourseIndexActivity.RESULT_RELOAD, null);
        assertEquals(0, courses.getAdapter().getCount());
    }
}
