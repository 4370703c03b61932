/*
 * Checks that SyncUtility.syncAll sends play logs stored in SQLiteManager to the stub sync server,
 * and that it marks the rows the server accepts as synced. Each test inserts rows through playLog,
 * which returns a sync_guid that differs on each call. It then runs a sync, pumping the main
 * looper until the status listener reports. Last, it looks up the server's stored rows by guid and
 * the database's unsynced list. setUp must run first: it sets up the stub host, sets the static
 * login id that the server stores as user_id, and gets the database instance.
 */
package kr.co.fensaza.edubank.hunetlib.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.player.model.PlayLogCourseModel;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.SyncEndpoints;
import kr.co.fensaza.stub.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostRunner.class)
public class SyncUtilityTest {
    private SQLiteManager db;

    @Before
    public void setUp() throws Exception {
        StubHost.setUp();
        // BaseCommon.LoginID is static and is read during the sync; the first test reads it back
        // from the server as user_id, so it must be set before any sync.
        BaseCommon.LoginID = "learner";
        db = SQLiteManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts one unsynced play log and returns its sync_guid, the key used for both
     * SyncEndpoints.rowsOf and unsyncedGuids. Only the course, the chapter and the seconds range
     * vary; the frame, sequence and dates are fixed.
     */
    private String playLog(String course, String chapter, int startSec, int endSec) {
        PlayLogCourseModel log = new PlayLogCourseModel();
        log.course_cd = course;
        log.chapter_no = chapter;
        log.frame_no = 3;
        log.take_course_seq = 77;
        log.start_sec = startSec;
        log.end_sec = endSec;
        log.start_date = "2024-03-02 10:00:00";
        log.end_date = "2024-03-02 10:05:00";
        // System.nanoTime keeps the guid distinct between calls, even for two rows with the same
        // course and chapter.
        log.sync_guid = course + "-" + chapter + "-" + System.nanoTime();
        log.study_guid = "study-" + course;
        db.SetStartPlayLogCourseInsert(log);
        return log.sync_guid;
    }

    /**
     * Runs one sync on a fresh SyncUtility bound to a set-up Activity and returns what the status
     * listener received, or null if nothing came. The listener is attached before syncAll because
     * the result arrives later, through the main looper.
     */
    private Boolean syncAll() throws InterruptedException {
        AtomicReference<Boolean> result = new AtomicReference<>();
        SyncUtility sync = new SyncUtility(Robolectric.buildActivity(Activity.class).setup().get());
        sync.setSyncStatusEventListener(result::set);
        sync.syncAll(false, false);
        // Polls at most 1200 rounds of 50 ms, about a minute, and idles the main looper each round
        // so that posted callbacks run; it stops as soon as a result is set.
        for (int i = 0; i < 1200 && result.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return result.get();
    }

    /**
     * Returns the guids of the rows the database still reports as not synced.
     */
    private List<String> unsyncedGuids() throws Exception {
        List<String> guids = new ArrayList<>();
        for (PlayLogCourseModel m : db.GetPlayLogCourseNotSynced()) guids.add(m.sync_guid);
        return guids;
    }

    /** Unsynced play logs reach the sync server, which stores them; its answers mark them synced. */
    @Test
    public void syncAllSendsPlayLogsAndMarksThemSynced() throws Exception {
        String first = playLog("C100", "1", 0, 300);
        String second = playLog("C100", "2", 10, 200);
        // TRUE here means both rows were accepted. The server then holds what was sent: end_sec
        // 300 for the first row and LoginID as user_id for the second.
        assertEquals(Boolean.TRUE, syncAll());
        assertEquals(300, SyncEndpoints.rowsOf(first).get(0).getInt("end_sec"));
        assertEquals("learner", SyncEndpoints.rowsOf(second).get(0).getString("user_id"));
        assertTrue(unsyncedGuids().isEmpty());
    }

    /** A row the server refuses (ERROR_NO != 0) fails the sync and stays for the next attempt; the others are marked. */
    @Test
    public void refusedRowStaysUnsynced() throws Exception {
        String good = playLog("C200", "1", 0, 60);
        // The backwards range (start 90, end 30) is the row this test expects the server to
        // refuse, while the 0 to 60 row is accepted.
        String bad = playLog("C200", "2", 90, 30);
        assertEquals(Boolean.FALSE, syncAll());
        assertFalse(unsyncedGuids().contains(good));
        assertTrue(unsyncedGuids().contains(bad));
        // The server kept nothing for the refused row.
        assertTrue(SyncEndpoints.rowsOf(bad).isEmpty());
    }

    /** A second sync started while the first is still on its way: both report to the listener. */
    @Test
    public void secondSyncStartedDuringTheFirstReportsToo() throws Exception {
        playLog("C300", "1", 0, 60);
        // A list rather than an AtomicReference, so a second report is counted instead of
        // overwriting the first.
        List<Boolean> results = new ArrayList<>();
        SyncUtility sync = new SyncUtility(Robolectric.buildActivity(Activity.class).setup().get());
        sync.setSyncStatusEventListener(results::add);
        sync.syncAll(false, false);
        // Called again at once, before the looper has run any reply to the first call.
        sync.syncAll(false, false);
        // Waits at most 200 rounds of 50 ms, about 10 seconds, for two reports; a count of one
        // means the second call never reported.
        for (int i = 0; i < 200 && results.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(2, results.size());
    }
}
