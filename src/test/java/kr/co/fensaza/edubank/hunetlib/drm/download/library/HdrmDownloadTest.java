package kr.co.fensaza.edubank.hunetlib.drm.download.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import kr.co.fensaza.edubank.hunetlib.R;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.player.model.PlayLogCourseModel;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.CourseModel;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.DownloadEntity;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMMgr;
import kr.co.fensaza.stub.DownloadEndpoints;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

@RunWith(HostRunner.class)
public class HdrmDownloadTest {

    /** The device's storage and network (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE or -1 for none), as the code checks them. */
    public static void device(int network) {
        StubHost.setUp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage and the data directory both report 100000 blocks with 50000 free and
        // 50000 available; the download center shows these as its totals.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = null;
        // Wi-Fi and mobile each get a network info, connected only for the type asked for; with -1
        // neither is connected and the active network stays null.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo.State state = type == network ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
            // The detailed state is looked up by the plain state's name, which works because
            // CONNECTED and DISCONNECTED exist in both enums.
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
            shadowOf(cm).setNetworkInfo(type, info);
            if (type == network) active = info;
        }
        shadowOf(cm).setActiveNetworkInfo(active);
    }

    /**
     * Polls up to 3000 times with 20 ms sleeps, about a minute, draining the main looper each
     * pass. It does not fail on timeout, so callers assert afterwards, and a final drain runs any
     * work posted once the condition held.
     */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 3000 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the latest alert's message only while that alert is showing, otherwise null, so a
     * dismissed dialog is not taken for the current one.
     */
    static String latestMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Reads an original media file from the stub directory, which the stub.dir system property can
     * relocate.
     */
    static byte[] media(String name) throws Exception {
        return Files.readAllBytes(new File(System.getProperty("stub.dir", "stubs"), "media/download/" + name).toPath());
    }

    /** Downloads chapter 1 of CRS001 (two files) for enrolment seq the way a download:// link does; returns its rows. */
    public static ArrayList<DownloadEntity> downloadLecture(Activity activity, WebView webView, int seq) throws Exception {
        // Completion is detected by the showing alert carrying the download-complete string; the
        // rows for the seq and chapter 1 are then read and sorted by frame number, so the first
        // file comes first.
        Context app = RuntimeEnvironment.getApplication();
        String done = app.getString(R.string.download_complete_after_message);
        new HdrmDownload(activity, webView, "learner01").ConfirmDownload("download://CRS001/" + seq + "/1/1/1");
        await(() -> done.equals(latestMessage()));
        assertEquals(done, latestMessage());
        ArrayList<DownloadEntity> rows = SQLiteManager.getInstance(app).getNewDownloadEntity(seq, "1");
        rows.sort((a, b) -> a.getFrameNo() - b.getFrameNo());
        return rows;
    }

    @Before
    public void setUp() {
        device(ConnectivityManager.TYPE_WIFI);
    }

    @Test
    public void lectureOfTwoFilesDownloadsIntoEncryptedFilesAndRows() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WebView webView = new WebView(activity);

        ArrayList<DownloadEntity> rows = downloadLecture(activity, webView, 77);

        // There are two rows, one per file, each with the course, lesson, week 1, a frame count of
        // 2 and frame number 1 or 2.
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            DownloadEntity row = rows.get(i);
            byte[] media = media("lecture_1_" + (i + 1) + ".mp4");
            assertEquals(Arrays.asList("learner01", "CRS001", "모바일 학습 입문", "오리엔테이션", 1, 2, i + 1),
                    Arrays.asList(row.getUserId(), row.getCourseCd(), row.getCourseNm(), row.getIndexNm(), row.getWeekNo(), row.getTotal_frame_count(), row.getFrameNo()));
            // The file name is the seq, 1 and the frame number, for example 77_1_2.mp4 for the
            // second file.
            assertTrue(row.getDownloadPath().endsWith("/77_1_" + (i + 1) + ".mp4"));
            // The row looked up by its download URL must have status 1.
            assertEquals(1, SQLiteManager.getInstance(activity).getNewDownloadEntity(row.getDownloadUrl()).getStatus());
            // HNDRM layout: length, IV and the device-encrypted header, then the media
            byte[] stored = Files.readAllBytes(new File(row.getDownloadPath()).toPath());
            // The first four bytes are a big-endian header length; after them come the 12-byte IV
            // and the header, so the media starts at 16 + headerLen. For example, a 200-byte
            // header and a 1000-byte clip give a file of 4 + 12 + 200 + 1000 = 1216 bytes.
            int headerLen = ((stored[0] & 0xff) << 24) | ((stored[1] & 0xff) << 16) | ((stored[2] & 0xff) << 8) | (stored[3] & 0xff);
            assertTrue(headerLen > 0);
            assertEquals(4 + 12 + headerLen + media.length, stored.length);
            // The header must not contain the package name in readable form.
            assertFalse(new String(stored, 16, headerLen, "ISO-8859-1").contains(activity.getPackageName()));
            assertArrayEquals(media, Arrays.copyOfRange(stored, 16 + headerLen, stored.length));
            // The append position equals the media length, meaning the whole clip has been
            // written.
            assertEquals(media.length, HNDRMMgr.getAppendPosition(row.getDownloadPath()));
        }
        boolean courseRow = false;
        // The course table must also hold a row for seq 77 with this course code and name.
        for (CourseModel c : SQLiteManager.getInstance(activity).getNewAllCourseData()) {
            courseRow |= c.getTake_course_seq() == 77 && "CRS001".equals(c.getCourse_cd()) && "모바일 학습 입문".equals(c.getCourse_nm());
        }
        assertTrue(courseRow);
        assertEquals("다운로드가 완료 되었습니다.", ShadowToast.getTextOfLatestToast());

        // Confirming the completion alert reloads the web view exactly once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // an interrupted file resumes by Range where it stopped
        File second = new File(rows.get(1).getDownloadPath());
        byte[] whole = Files.readAllBytes(second.toPath());
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(second, "rw")) {
            // Cutting 3000 bytes off leaves a file stopped partway; the append position read next
            // is where the resumed request must start.
            raf.setLength(whole.length - 3000);
        }
        long resumeAt = HNDRMMgr.getAppendPosition(second.getPath());
        downloadLecture(activity, webView, 77);
        assertArrayEquals(whole, Files.readAllBytes(second.toPath()));
        // One request for the second clip must carry a Range of bytes=N-, where N is that append
        // position; the received list is iterated over a copy.
        boolean ranged = false;
        for (kr.co.fensaza.stub.Request r : new ArrayList<>(kr.co.fensaza.stub.StubServer.received)) {
            ranged |= r.path.endsWith("/lecture_1_2.mp4") && ("bytes=" + resumeAt + "-").equals(r.header("Range"));
        }
        assertTrue(ranged);

        // downloadplay:// of a downloaded lesson opens its index screen instead of downloading again
        new HdrmDownload(activity, webView, "learner01").DownloadPlay("downloadplay://CRS001/77/1/1/1");
        // The started activity must be the index screen, with the seq and course code as extras.
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("kr.co.fensaza.edubank.hunetlib.drm.download.SeumDownloadCourseIndexActivity", next == null ? null : next.getComponent().getClassName());
        assertEquals(77, next.getIntExtra("take_course_seq", 0));
        assertEquals("CRS001", next.getStringExtra("course_cd"));
    }

    @Test
    public void failedSecondFileAndMobileNetworkRules() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WebView webView = new WebView(activity);

        // the second file of chapter 2 is missing on the server, after the first one succeeded
        DownloadEndpoints.chapters.put("CRS001/2", new DownloadEndpoints.Chapter("모바일 학습 입문", "심화", 1, 2,
                "2024-03-04", "2024-03-10", "lecture_1_2.mp4", "missing.mp4"));
        new HdrmDownload(activity, webView, "learner01").ConfirmDownload("download://CRS001/78/2/1/1");
        await(() -> "다운로드가 실패 했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("다운로드가 실패 했습니다.", ShadowToast.getTextOfLatestToast());
        // With the second file failing, no rows remain for seq 78, chapter 2, even though the
        // first file downloaded.
        assertEquals(0, SQLiteManager.getInstance(activity).getNewDownloadEntity(78, "2").size());

        // on the mobile network with movie use off, only the message shows
        device(ConnectivityManager.TYPE_MOBILE);
        // Clearing earlier dialogs makes latestMessage read only the one this download shows.
        ShadowAlertDialog.reset();
        new HdrmDownload(activity, webView, "learner01").ConfirmDownload("download://CRS001/79/1/1/1");
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.download_msg_network_alarm_off_movie_off), latestMessage());
        // No rows are written for seq 79.
        assertEquals(0, SQLiteManager.getInstance(activity).getNewDownloadEntity(79, "1").size());
    }

    /** Less free space than the file: the shortage is shown and nothing is written. */
    @Test
    public void fileLargerThanTheFreeSpaceIsNotWritten() throws Exception {
        // One available block leaves too little room for the clip, so the shortage message must
        // appear.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1, 1);
        Activity activity = Robolectric.setupActivity(Activity.class);
        new HdrmDownload(activity, new WebView(activity), "learner01").ConfirmDownload("download://CRS001/80/1/1/1");
        await(() -> latestMessage() != null);
        assertTrue(latestMessage().startsWith("현재 선택하신 파일의 용량은"));
        // A second of waiting and a looper drain give any stray write time to happen before the
        // file is checked.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // The row for seq 80 exists, since get(0) succeeds; only its file is absent.
        DownloadEntity row = SQLiteManager.getInstance(activity).getNewDownloadEntity(80, "1").get(0);
        assertFalse(new File(row.getDownloadPath()).exists());
    }

    /** A phone whose database version 2 of the app made: after the upgrade, lessons download and play logs are kept. */
    @Test
    public void databaseOfAnEarlierVersionServesDownloadsAndPlayLogs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Starts from a fresh file, creates the three tables as version 2 defined them and stamps
        // version 2, so the app's later open of the database runs the upgrade.
        app.deleteDatabase("FENSAZA_Edubank_Library.db");
        app.getDatabasePath("FENSAZA_Edubank_Library.db").getParentFile().mkdirs();
        try (SQLiteDatabase v2 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("FENSAZA_Edubank_Library.db"), null)) {
            v2.execSQL("CREATE TABLE MLC_ACCESS (id TEXT PRIMARY KEY, access_text TEXT, access_mov TEXT, push_type TEXT)");
            v2.execSQL("CREATE TABLE MLC_DOWN_STUDY_INDEX (user_id TEXT, take_course_seq integer, chapter_no TEXT, index_no integer, index_nm TEXT, chapter_nm TEXT,"
                    + " view_index integer, download_completed integer, download_date TEXT, duration_sec integer, file_size integer, course_cd TEXT, course_nm TEXT,"
                    + " study_start_date TEXT, study_end_date TEXT)");
            v2.execSQL("CREATE TABLE PLAY_LOG_COURSE (play_no integer primary key autoincrement, course_cd TEXT, chapter_no TEXT, frame_no integer,"
                    + " take_course_seq integer, user_id TEXT, reg_ip TEXT, start_date TEXT, start_sec integer, end_date TEXT, end_sec integer,"
                    + " sync_guid TEXT, study_guid TEXT, synced integer, max_view_sec integer DEFAULT 0)");
            v2.setVersion(2);
        }
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A download after the upgrade still yields both rows.
        assertEquals(2, downloadLecture(activity, new WebView(activity), 81).size());

        // The play log is inserted with the login id set, and it must come back as the one entry
        // not yet synced.
        BaseCommon.LoginID = "learner01";
        PlayLogCourseModel log = new PlayLogCourseModel();
        log.course_cd = "CRS001";
        log.sync_guid = "G-81";
        SQLiteManager.getInstance(app).SetStartPlayLogCourseInsert(log);
        assertEquals(1, SQLiteManager.getInstance(app).GetPlayLogCourseNotSynced().size());
    }
}
