package kr.co.fensaza.edubank.hunetlib.player.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import kr.co.fensaza.MobileLearningCenterForPantech.EtcClass.JavaScriptInterface;
import kr.co.fensaza.MobileLearningCenterForPantech.HomeActivity;
import kr.co.fensaza.MobileLearningCenterForPantech.OfflineModeActivity;
import kr.co.fensaza.MobileLearningCenterForPantech.OfflineModeActivityTest;
import kr.co.fensaza.edubank.domain.DomainAddress;
import kr.co.fensaza.edubank.hunetlib.R;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.drm.download.library.HdrmDownloadTest;
import kr.co.fensaza.edubank.hunetlib.net.HttpByteData;
import kr.co.fensaza.edubank.hunetlib.player.Player;
import kr.co.fensaza.edubank.hunetlib.player.model.PlayLogCourseModel;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.stub.PlayerEndpoints;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.StubServer;
import kr.co.fensaza.stub.SyncEndpoints;
import kr.co.fensaza.stub.HostRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The lecture player as the app starts it (Player for drmplay://, the interceptPlay extras), playing
 * the stub's media under Robolectric: no decoder, so no picture, but ExoPlayer loads, reaches READY
 * and its clock runs with the main looper's.
 */
@RunWith(HostRunner.class)
public class ExoPlayerActivityTest {
    private Application app;
    /**
     * Controllers in start order; a test that destroys one itself also removes it from here, so
     * tearDown does not destroy it a second time.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // The activities read the learner id from this static field; the play-log and
        // duplicate-study checks expect "tester".
        BaseCommon.LoginID = "tester";

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as both connected and active, so code that checks the network before
        // streaming goes on.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    @After
    public void tearDown() {
        // Releases the players and their one-second timers.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    private ExoPlayerActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the player is built and
        // showing before the test reads it.
        ActivityController<ExoPlayerActivity> c = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
        started.add(c);
        return c.get();
    }

    /** Runs the main looper with its clock moving stepMs for every stepMs of real time, until done. */
    private static void runUntil(BooleanSupplier done, long stepMs) throws Exception {
        // Gives up after 60 s of real time with an AssertionError instead of hanging the run.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The real sleep gives background loader threads time to deliver data. idleFor then
            // moves the looper clock by stepMs and runs everything due in that window. With stepMs
            // 10, each round advances the playback clock by about 10 ms.
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
        }
    }

    private static com.google.android.exoplayer2.Player exo(Activity player) {
        // Returns the player attached to the layout's PlayerView, which is the same instance the
        // control bar buttons act on.
        return ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
    }

    /** Starts what Player asked for (HomeActivity's request 5), once the course info has come back. */
    private ExoPlayerActivity startFrom(Activity home) throws Exception {
        // A one-element array lets the lambda keep what it found. getNextStartedActivityForResult
        // consumes each entry it returns, so the intent must be stored the first time it is
        // non-null.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        runUntil(() -> (started[0] = Shadows.shadowOf(home).getNextStartedActivityForResult()) != null, 10);
        assertEquals(ExoPlayerActivity.class.getName(), started[0].intent.getComponent().getClassName());
        assertEquals(5, started[0].requestCode);
        return start(started[0].intent);
    }

    /** Home with the site's drmplay:// link tapped: server time, play-log sync, then Player and the course info. */
    private HomeActivity homeWithPlayLinkTapped() {
        // Storage permissions are granted before HomeActivity is created, so its start-up does not
        // stop at a permission request.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        started.add(homeController);
        HomeActivity home = homeController.get();
        WebView wv = home.findViewById(R.id.wv_home);
        // A true result means the WebView client took the link itself rather than loading it,
        // which sets off the server-time, sync and Player chain.
        assertTrue(Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "drmplay://c0001/1001/01"));
        return home;
    }

    /** The page's interceptPlay(mp4url, courseCd, takeCourseSeq, chapterNo), confirmed. */
    private ExoPlayerActivity interceptPlay(String url) {
        Activity page = Robolectric.setupActivity(Activity.class);
        new JavaScriptInterface(page).interceptPlay(url, "c0001", "1001", "01");
        // interceptPlay asks for confirmation first; only the positive button leads to the player
        // intent that is read below.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Clearing the dialog record means later getLatestAlertDialog calls see only the player's
        // own dialogs.
        ShadowAlertDialog.reset();
        return start(Shadows.shadowOf(page).getNextStartedActivity());
    }

    private ArrayList<PlayLogCourseModel> notSynced(String chapter) throws Exception {
        // Local play-log rows for course c0001, enrolment 1001 and the given chapter that are not
        // yet marked as synced.
        return SQLiteManager.getInstance(app).GetPlayLogCourseNotSynced("c0001", "1001", chapter);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the work the click posted to the main looper before the caller checks the
        // outcome.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void streamPlayWritesPlayLogRowAndSyncSendsItOnClose() throws Exception {
        HomeActivity home = homeWithPlayLinkTapped();
        ExoPlayerActivity act = startFrom(home);
        // The server-time request has to have gone out before the player was started.
        assertTrue(StubServer.received.stream().anyMatch(r -> r.path.equals("/Sync/GetServerDateTime")));
        com.google.android.exoplayer2.Player p = exo(act);

        // Three seconds of playback give the player's one-second timer several ticks in which to
        // write and extend the row.
        runUntil(() -> p.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY && p.getCurrentPosition() >= 3000, 10);
        ArrayList<PlayLogCourseModel> rows = notSynced("01");
        assertEquals(1, rows.size());
        PlayLogCourseModel row = rows.get(0);
        assertEquals(0, row.start_sec);
        // After at least 3 s of play, a row that starts at 0 must have an end_sec of 1 or more.
        assertTrue("end_sec " + row.end_sec, row.end_sec >= 1);
        assertEquals("tester", row.user_id);
        assertEquals("STREAMING", row.study_gubun);
        assertFalse(row.getJsonValue().toString(), row.start_date.isEmpty() || row.end_date.isEmpty() || row.sync_guid.isEmpty() || row.study_guid.isEmpty());

        // Back -> "종료": the row goes to Sync/PlaylogCourseNew and is marked synced.
        act.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("동영상 강의를 종료 하시겠습니까?", Shadows.shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // Waits until the stub sync endpoint has received a row carrying this row's sync_guid.
        runUntil(() -> !SyncEndpoints.rowsOf(row.sync_guid).isEmpty(), 10);
        JSONObject sent = SyncEndpoints.rowsOf(row.sync_guid).get(0);
        assertEquals("c0001", sent.getString("course_cd"));
        assertEquals(row.study_guid, sent.getString("study_guid"));
        // Playback kept going between reading the row and closing, so the value that was sent can
        // only be equal or later.
        assertTrue(sent.getInt("end_sec") >= row.end_sec);
        // notSynced throws checked exceptions, so it is wrapped to fit inside a BooleanSupplier.
        runUntil(() -> {
            try {
                return notSynced("01").isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10);
        // Once the sync finishes, confirming the close finishes the activity.
        assertTrue(act.isFinishing());
    }

    @Test
    public void lectureLeftAndComeBackToGoesOfflineItselfAndHomeKeepsItsOfflineMode() throws Exception {
        HomeActivity home = homeWithPlayLinkTapped();
        ExoPlayerActivity act = startFrom(home);
        // The player's controller is the last one startFrom added; it is kept so the test can
        // cycle its lifecycle directly.
        ActivityController<?> player = started.get(started.size() - 1);
        com.google.android.exoplayer2.Player p = exo(act);
        runUntil(p::isPlaying, 10);

        // Left for another app and come back to: a call still pauses it, and the lecture itself still goes offline.
        player.pause().resume();
        act.findViewById(R.id.cb_btn_play).performClick();
        // An off-hook call state has to pause playback.
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper();
        assertFalse(p.getPlayWhenReady());
        // Losing Wi-Fi while the lecture is open finishes it with OFFLINE_MODE as its result.
        OfflineModeActivityTest.wifi(false);
        assertTrue(act.isFinishing());
        assertEquals(ExoPlayerActivity.OFFLINE_MODE, Shadows.shadowOf(act).getResultCode());
        // The player is destroyed here and dropped from started so that tearDown skips it.
        player.pause().stop().destroy();
        started.remove(player);

        // Closed, it leaves Home's own monitoring: the next loss opens the offline screen.
        OfflineModeActivityTest.wifi(true);
        while (Shadows.shadowOf(home).getNextStartedActivity() != null) ;
        OfflineModeActivityTest.wifi(false);
        // With the player gone, HomeActivity handles the loss itself and opens the offline screen.
        Intent offline = Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull(offline);
        assertEquals(OfflineModeActivity.class.getName(), offline.getComponent().getClassName());
    }

    @Test
    public void resumesAtLastViewSecOfCourseInfoAndRestrictsSeekingPastIt() throws Exception {
        // What the sync server holds for this learner: chapter 02 (HLS) watched up to 12 s.
        SyncEndpoints.playLogs.put("earlier", new JSONObject().put("user_id", "tester").put("course_cd", "c0001")
                .put("take_course_seq", 1001).put("chapter_no", "02").put("start_sec", 0).put("end_sec", 12)
                .put("max_view_sec", 12).put("end_date", "2026-01-02 10:00:00").put("sync_guid", "G1"));
        Activity home = Robolectric.setupActivity(Activity.class);
        // A plain Activity is enough as the caller; Player still requests the player with code 5
        // once the course info comes back.
        new Player(home).ConfirmDrmPlayer("drmplay://c0001/1001/02", 1);
        ExoPlayerActivity act = startFrom(home);
        com.google.android.exoplayer2.Player p = exo(act);

        // The resume question is shown only after the course info has been read, so the test waits
        // for it.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10);
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("마지막 학습시점 이후부터 이어서 학습 하시겠습니까?", Shadows.shadowOf(resume).getMessage().toString());
        // Waiting until loading stops shows that the player holds back even once it could play.
        runUntil(() -> !p.isLoading(), 10);
        assertFalse(p.getPlayWhenReady());    // the learner's answer comes first
        click(resume, DialogInterface.BUTTON_NEGATIVE); // 이어보기
        // Resuming seeks to 12 s; the bound below 15 s shows it started from there rather than
        // further on.
        runUntil(() -> p.getCurrentPosition() >= 12000 && p.isPlaying(), 10);
        assertTrue(p.getCurrentPosition() < 15000);

        // Not passed yet: +15 s stops at the furthest point watched.
        act.findViewById(R.id.cb_btn_forward15).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("최초 학습 완료 시 이동이 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(p.getCurrentPosition() < 16000);
    }

    @Test
    public void controlBarButtonsDriveThePlayer() throws Exception {
        // On the interceptPlay path the mp4 URL is played directly, with no course-info round
        // trip.
        ExoPlayerActivity act = interceptPlay("http://media-cdn.example/media/lecture.mp4");
        com.google.android.exoplayer2.Player p = exo(act);
        // At least 1 s in, so the two back-15 presses below have a known position to start from.
        runUntil(() -> p.isPlaying() && p.getCurrentPosition() >= 1000, 10);

        long before = p.getCurrentPosition();
        act.findViewById(R.id.cb_btn_forward15).performClick();
        // The 500 ms tolerance covers the clock moving between reading the position and the seek.
        assertTrue(Math.abs(p.getCurrentPosition() - (before + 15000)) < 500);
        before = p.getCurrentPosition();
        act.findViewById(R.id.cb_btn_back15).performClick();
        assertTrue(Math.abs(p.getCurrentPosition() - (before - 15000)) < 500);
        // A back-15 from roughly 1 s would go negative, so the position is clamped to 0.
        act.findViewById(R.id.cb_btn_back15).performClick();
        assertEquals(0, p.getCurrentPosition());

        act.findViewById(R.id.cb_btn_speed_up).performClick();
        assertEquals(1.1f, p.getPlaybackParameters().speed, 0.001f);
        assertEquals("1.1x", ((TextView) act.findViewById(R.id.cb_txt_rate)).getText().toString());
        for (int i = 0; i < 6; i++) act.findViewById(R.id.cb_btn_speed_down).performClick();
        // One step up gives 1.1; the six steps down go 1.0, 0.9, 0.8, 0.7 and then stay at 0.7, so
        // 0.7 is the lower bound.
        assertEquals(0.7f, p.getPlaybackParameters().speed, 0.001f);

        // The fit button switches the video to crop scaling and the view to fill resizing.
        act.findViewById(R.id.cb_btn_fit).performClick();
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, ((SimpleExoPlayer) p).getVideoScalingMode());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, ((PlayerView) act.findViewById(R.id.playerView)).getResizeMode());

        TextView play = act.findViewById(R.id.cb_btn_play);
        play.performClick();
        assertFalse(p.getPlayWhenReady());
        // The button's label changes with the playback state.
        assertEquals("재생", play.getText().toString());
        // paused, it stays paused once the seek has loaded
        act.findViewById(R.id.cb_btn_forward15).performClick();
        runUntil(() -> p.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY && !p.isLoading(), 10);
        assertFalse(p.getPlayWhenReady());
        play.performClick();
        assertTrue(p.getPlayWhenReady());
        assertEquals("일시정지", play.getText().toString());
    }

    @Test
    public void studyStartedOnAnotherDeviceStopsPlayWithTheMessage() throws Exception {
        ExoPlayerActivity act = interceptPlay("http://media-cdn.example/media/lecture.mp4");
        com.google.android.exoplayer2.Player p = exo(act);
        runUntil(() -> p.isPlaying() && PlayerEndpoints.currentStudy.containsKey("tester"), 10);
        // The study_guid sent to the duplicate-study server must match the one in the local
        // play-log row.
        assertEquals(notSynced("01").get(0).study_guid, PlayerEndpoints.currentStudy.get("tester").getString("study_guid"));

        // The same learner starts the lecture on a second device.
        Hashtable<String, String> other = new Hashtable<>();
        other.put("mode", "start");
        other.put("user_id", "tester");
        other.put("study_guid", "SECOND-DEVICE-GUID");
        other.put("device_id", "second-device");
        // A start posted for a second device makes the stub record it as this learner's current
        // study.
        new HttpByteData().httpPostBytes(DomainAddress.DUPLICATION_ADDRESS, other);

        // The minute tick makes the player ask the server; the next second's check stops it.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("다른 기기에서 학습이 진행 중입니다. 학습을 종료합니다.\n", Shadows.shadowOf(dialog).getMessage().toString());
        // Playback has already stopped before the learner confirms.
        assertFalse(p.getPlayWhenReady());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }

    /** A downloaded lesson whose file is missing closes the player; one closed while its file is decrypted stays closed. */
    @Test
    public void downloadPlayOfAMissingFileClosesAndOneClosedWhileDecryptingStaysClosed() throws Exception {
        // The url names a file in the files dir that was never written.
        Intent intent = new Intent(app, ExoPlayerActivity.class).putExtra("url", app.getFilesDir() + "/1001_01_1.mp4")
                .putExtra("courseCd", "c0001").putExtra("takeCourseSeq", "1001").putExtra("chapterNo", "01").putExtra("isDownload", true);
        ExoPlayerActivity act = start(intent);
        runUntil(act::isFinishing, 10);
        // The missing file must not get the download-playback toast.
        assertNotEquals("다운로드 영상으로 재생합니다.", ShadowToast.getTextOfLatestToast());

        HdrmDownloadTest.device(ConnectivityManager.TYPE_WIFI);
        Activity page = Robolectric.setupActivity(Activity.class);
        // Downloads a real lesson, so this time the path exists and decryption begins when the
        // activity is created.
        intent.putExtra("url", HdrmDownloadTest.downloadLecture(page, new WebView(page), 1001).get(0).getDownloadPath());
        // The whole lifecycle runs at once, so the player is destroyed while decryption may still
        // be under way.
        Robolectric.buildActivity(ExoPlayerActivity.class, intent).create().start().resume().pause().stop().destroy();
        // Real time for the decryption thread to post its callback; idling then runs it after
        // release, and the test passes if nothing throws.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();        // the decrypted file's callback, after the player was released
    }

    /** The device has a removable SD card: a second external files dir (Robolectric gives only one). */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ShadowSdCardContext extends ShadowContextImpl {
        /**
         * Set by the test before the activity starts and handed out as the second external files
         * dir.
         */
        static File sdCard;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is the primary external dir and the second is the card.
            return new File[]{getExternalFilesDir(type), sdCard};
        }
    }

    @Test
    @Config(shadows = ShadowSdCardContext.class)
    public void sdCardPlaybackFollowsVolumeAndStopsWhenTheCardIsRemoved() throws Exception {
        // A fresh temp directory per run, so the card's path exists on disk.
        ShadowSdCardContext.sdCard = RuntimeEnvironment.getTempDirectory().create("sdcard1").toFile();
        // A downloaded lesson on the card, as Player mode 2 starts it (the file itself is not needed here).
        Intent intent = new Intent(app, ExoPlayerActivity.class).putExtra("url", ShadowSdCardContext.sdCard.getPath() + "/1001_01_1.mp4")
                .putExtra("courseCd", "c0001").putExtra("takeCourseSeq", "1001").putExtra("chapterNo", "01").putExtra("isDownload", true);
        ExoPlayerActivity act = start(intent);

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The seek bar shows volume as a rounded percentage of max; with a max of 15, a volume of
        // 5 gives round(33.3) = 33.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0);
        // The system's volume-change broadcast is what makes the activity's receiver update the
        // seek bar.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        ShadowLooper.idleMainLooper();
        assertEquals(Math.round((max / 3) * 100.0 / max), ((SeekBar) act.findViewById(R.id.cb_seek_volume)).getProgress());

        // An unmount whose data URI is the card's path triggers the toast and closes the player.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(ShadowSdCardContext.sdCard)));
        ShadowLooper.idleMainLooper();
        assertEquals("SD 카드가 제거되어 동영상 PLAY가 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
    }
}
