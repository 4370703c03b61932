/*
 * Checks the progress sync that starting ExoPlayerActivity sets off: stored progress-history rows
 * upload step by step after a confirm dialog, and queued progress URLs go out through
 * SyncProgressService. Tests seed the library's SQLite tables directly through db, start the
 * player with play(), and read back what the stub DownloadEndpoints recorded with sent(). An
 * emptied local table is the sign that sync has finished, awaited through HdrmDownloadTest.await.
 */
package kr.co.fensaza.edubank.hunetlib.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.fensaza.edubank.domain.DomainAddress;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.drm.download.library.HdrmDownloadTest;
import kr.co.fensaza.edubank.hunetlib.player.exo.ExoPlayerActivity;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.stub.DownloadEndpoints;
import kr.co.fensaza.stub.HostRunner;
import kr.co.fensaza.stub.Response;
import kr.co.fensaza.stub.StubServer;

import org.json.JSONObject;

/** J12: what the player sends before it plays: the stored progress history and the queued progress URLs. */
@RunWith(HostRunner.class)
public class SyncProgressServiceTest {
    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The device is put on Wi-Fi so that sync has a network to use.
        HdrmDownloadTest.device(ConnectivityManager.TYPE_WIFI);
        app = RuntimeEnvironment.getApplication();
        BaseCommon.LoginID = "learner01";
        // getInstance runs first so the manager creates the database and its tables before the
        // test opens the same file by name.
        SQLiteManager.getInstance(app);
        db = app.openOrCreateDatabase("FENSAZA_Edubank_Library.db", 0, null);
    }

    /**
     * Inserts a history row with all three sync flags at "N", so every step is still to be sent;
     * each listed numeric column gets 2.
     */
    private void history(int seq, int frame) {
        ContentValues v = new ContentValues();
        v.put("user_id", "learner01");
        v.put("process_cd", "P01");
        v.put("course_cd", "CRS001");
        v.put("chapter_no", "1");
        v.put("study_start_date", "2024-03-05 10:00:00");
        v.put("study_end_date", "2024-03-05 10:05:00");
        v.put("sync_progress", "N");
        v.put("sync_progress_log", "N");
        v.put("sync_progress_correction", "N");
        for (String k : new String[]{"process_year", "process_term", "index_no", "progress_no", "next_frame_no", "total_frame_count",
                "study_sec", "frame_study_sec", "refer_dbname", "study_method_type", "synchronization_type"}) v.put(k, 2);
        v.put("take_course_seq", seq);
        v.put("frame_no", frame);
        db.insertOrThrow("MLC_STUDY_PROGRESS_HISTORY_LOG", null, v);
    }

    /**
     * A queued progress URL together with how many times it has been tried.
     */
    private void queued(String url, int tries) {
        ContentValues v = new ContentValues();
        v.put("url", url);
        v.put("try_count", tries);
        db.insertOrThrow("MLC_STUDYPROGRESS", null, v);
    }

    private int count(String table) {
        return (int) android.database.DatabaseUtils.queryNumEntries(db, table);
    }

    /**
     * Lists the action parameter of each recorded request for one enrolment, in arrival order. It
     * iterates a copy, so entries the stub appends during the loop do not disturb it.
     */
    private List<String> sent(String seq) {
        List<String> actions = new ArrayList<>();
        for (Map<String, String> m : new ArrayList<>(DownloadEndpoints.progress)) {
            if (seq.equals(m.get("take_course_seq"))) actions.add(m.get("action"));
        }
        return actions;
    }

    /**
     * setup() creates, starts and resumes the activity, which sets off the sync before play.
     */
    private ActivityController<ExoPlayerActivity> play() {
        Intent play = new Intent(app, ExoPlayerActivity.class).putExtra("url", "http://media-cdn.example/download/lecture_1_2.mp4")
                .putExtra("playerType", "edubankSample").putExtra("courseCd", "CRS001").putExtra("takeCourseSeq", "81")
                .putExtra("chapterNo", "1").putExtra("userId", "learner01");
        return Robolectric.buildActivity(ExoPlayerActivity.class, play).setup();
    }

    @Test
    public void queuedProgressUrlsEmptyThemselvesThroughTheServiceThePlayerStarts() throws Exception {
        String player = DomainAddress.SEUM_APPS_FENSAZA_PLAYER_ADDRESS;
        queued(player + "?action=SaveProgress&user_id=learner01&course_cd=CRS001&take_course_seq=83&chapter_no=1"
                + "&current_frame_count=1&study_start_date=2024-03-05", 0);
        queued(player + "?action=SaveProgress&user_id=learner01", 8);   // refused, already tried 8 times
        ActivityController<ExoPlayerActivity> act = play();

        // Robolectric records service starts but does not run them, so the test finds the player's
        // start intent for SyncProgressService and builds the service from it.
        Intent service = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> new ComponentName(app, SyncProgressService.class).equals(i.getComponent())).findFirst().get();
        // startCommand(0, 1) delivers flags 0 and start id 1.
        ServiceController<SyncProgressService> svc = Robolectric.buildService(SyncProgressService.class, service).create().startCommand(0, 1);
        HdrmDownloadTest.await(() -> count("MLC_STUDYPROGRESS") == 0);
        assertEquals(0, count("MLC_STUDYPROGRESS"));
        assertEquals(List.of("SaveProgress"), sent("83"));
        assertEquals("네트워크 상태가 좋지 않아 진도가 쌓이지 않고 있습니다. 네트워크가 원활한 지역에서 시청해 주세요.", ShadowToast.getTextOfLatestToast());
        svc.destroy();
        act.pause().stop().destroy();
    }

    @Test
    public void storedProgressHistoryUploadsBeforePlay() throws Exception {
        history(81, 1);
        history(82, 1);                       // an enrolment whose study period has ended
        // The stub treats CRS001/82 as closed, so that row must be removed without any action
        // being sent.
        DownloadEndpoints.closed.add("CRS001/82");
        ActivityController<ExoPlayerActivity> act = play();

        // confirm, then SaveProgress -> SaveProgressCorrection -> SaveProgressHistory, row by row
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).startsWith("다량의 동기화가 진행됩니다."));
        // The upload begins only after the confirm dialog is accepted.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HdrmDownloadTest.await(() -> count("MLC_STUDY_PROGRESS_HISTORY_LOG") == 0);
        assertEquals(0, count("MLC_STUDY_PROGRESS_HISTORY_LOG"));
        assertEquals(List.of("SaveProgress", "SaveProgressCorrection", "SaveProgressHistory"), sent("81"));
        assertEquals(List.of(), sent("82"));
        act.pause().stop().destroy();
    }

    /** Rows whose steps the server did not take stay for the next sync, each with its unsent steps still to do. */
    @Test
    public void stepsNotTakenStayForTheNextSync() throws Exception {
        history(84, 1);                       // SaveProgress answered NO
        history(85, 1);                       // SaveProgress taken, SaveProgressCorrection gets no answer
        // Replaces the stub route: actions other than SaveProgress get a 503, and SaveProgress
        // succeeds only for enrolment 85.
        StubServer.route("GET", "api.example", "/Player/EdubankSeum.aspx", r -> {
            if (!"SaveProgress".equals(r.param("action"))) return Response.status(503, "");
            boolean taken = "85".equals(r.param("take_course_seq"));
            return Response.json(new JSONObject().put("IsSuccess", taken ? "YES" : "NO").put("Message", taken ? "" : "저장 실패")
                    .put("guid", "G85").put("RegDate", "2024-03-05 10:06:00"));
        });
        ActivityController<ExoPlayerActivity> act = play();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The player requesting the media file is taken as the sign that sync ended and playback
        // began.
        HdrmDownloadTest.await(() -> StubServer.received.stream().anyMatch(r -> r.path.endsWith("/lecture_1_2.mp4")));

        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT take_course_seq, sync_progress, sync_progress_correction, sync_progress_log"
                + " FROM MLC_STUDY_PROGRESS_HISTORY_LOG ORDER BY take_course_seq", null)) {
            while (c.moveToNext()) rows.add(c.getInt(0) + c.getString(1) + c.getString(2) + c.getString(3));
        }
        // Row 84 still has all three steps to do; row 85 has SaveProgress done, with the
        // correction and the log still pending.
        assertEquals(List.of("84NNN", "85YNN"), rows);
        act.pause().stop().destroy();
    }

    /** The service closed while its sender waits to resend: the sender ends quietly, without crashing the app. */
    @Test
    public void destroyedWhileTheSenderWaitsToResend() throws Exception {
        queued(DomainAddress.SEUM_APPS_FENSAZA_PLAYER_ADDRESS + "?action=SaveProgressCorrection&course_cd=CRS001&take_course_seq=86", 1);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions that reach the default handler on any thread, so a crash in the
        // sender thread is recorded.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            ServiceController<SyncProgressService> svc = Robolectric.buildService(SyncProgressService.class).create().startCommand(0, 1);
            // The campus_send_progress thread being in TIMED_WAITING means it is sleeping before a
            // resend, and destroy is timed to land in that window.
            HdrmDownloadTest.await(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("campus_send_progress") && t.getState() == Thread.State.TIMED_WAITING));
            svc.destroy();
            // The one send still arrives after the service is destroyed.
            HdrmDownloadTest.await(() -> sent("86").size() == 1);
            // Extra time for the thread to finish and report any exception.
            Thread.sleep(300);
        } finally {
            // Restores the previous handler even if the waits fail.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of("SaveProgressCorrection"), sent("86"));
        assertEquals(List.of(), crashes);
    }
}
