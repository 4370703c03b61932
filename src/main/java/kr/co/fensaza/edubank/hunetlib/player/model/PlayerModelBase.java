package kr.co.fensaza.edubank.hunetlib.player.model;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import kr.co.fensaza.edubank.hunetlib.utility.SyncUtility;

/**
 * 플레이어 모델. Holds what the starter of the player put into the intent (Player,
 * PlayerUtility, JavaScriptInterface.interceptPlay) and leaves the play log, the sync and the
 * duplicate-play check to the subclass.
 *
 * Extras: url, title, courseCd, takeCourseSeq, chapterNo, frameNo, userId (Strings), isModule,
 * isDownload, isRestriction (booleans), and for the module player progressNo and lastViewSec.
 */
public abstract class PlayerModelBase {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PLAYER_TYPE = "playerType";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_COURSE_CD = "courseCd";
    public static final String EXTRA_TAKE_COURSE_SEQ = "takeCourseSeq";
    public static final String EXTRA_CHAPTER_NO = "chapterNo";
    public static final String EXTRA_FRAME_NO = "frameNo";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_PROGRESS_NO = "progressNo";
    public static final String EXTRA_LAST_VIEW_SEC = "lastViewSec";
    public static final String EXTRA_IS_MODULE = "isModule";
    public static final String EXTRA_IS_DOWNLOAD = "isDownload";
    public static final String EXTRA_IS_RESTRICTION = "isRestriction";

    protected final Activity activity;

    public String title = "";
    protected String playerUrl = "";
    protected String courseCd = "";
    protected int takeCourseSeq = 0;
    protected String chapterNo = "";
    protected int frameNo = 1;
    protected String userId = "";
    protected String progressNo = "";
    protected boolean module = false;
    protected boolean downloadPlay = false;
    protected boolean restriction = false;

    protected PlayerModelBase(Activity activity) {
        this.activity = activity;

        Intent intent = activity.getIntent();
        if (intent != null) {
            title = getString(intent, EXTRA_TITLE);
            playerUrl = getString(intent, EXTRA_URL);
            courseCd = getString(intent, EXTRA_COURSE_CD);
            takeCourseSeq = toInt(getString(intent, EXTRA_TAKE_COURSE_SEQ), 0);
            chapterNo = getString(intent, EXTRA_CHAPTER_NO);
            frameNo = toInt(getString(intent, EXTRA_FRAME_NO), 1);
            userId = getString(intent, EXTRA_USER_ID);
            progressNo = getString(intent, EXTRA_PROGRESS_NO);
            module = intent.getBooleanExtra(EXTRA_IS_MODULE, false);
            downloadPlay = intent.getBooleanExtra(EXTRA_IS_DOWNLOAD, false);
            restriction = intent.getBooleanExtra(EXTRA_IS_RESTRICTION, false);
        }
    }

    protected static String getString(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return value == null ? "" : value;
    }

    protected static int toInt(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public String GetPlayerUrl() {
        return playerUrl;
    }

    public boolean isModule() {
        return module;
    }

    public boolean isDownloadPlay() {
        return downloadPlay;
    }

    /**
     * true: seeking past the furthest point watched is blocked and the speed control is hidden.
     */
    public boolean CheckProgressRestriction() {
        return restriction;
    }

    public String getCourseCd() {
        return courseCd;
    }

    public int getTakeCourseSeq() {
        return takeCourseSeq;
    }

    public String getProgressNo() {
        return progressNo;
    }

    public int getFrameNo() {
        return frameNo;
    }

    /**
     * Seconds to resume from.
     */
    public abstract int GetLastViewSec();

    /**
     * Furthest second watched so far.
     */
    public abstract int getMaxViewSec();

    public abstract ArrayList<PlayLogCourseModel> getPlayLogCourseNotSynced();

    public abstract void StartPlayLog(int sec, String studyGuid);

    public abstract void EndPlayLog(int sec, String studyGuid);

    public abstract void SavePlayLogCourse(SyncUtility.SyncResultEventListener listener);

    /**
     * Asks the server whether studyGuid is still the one playing for this user; the answer shows
     * in IsInvalidGUID.
     */
    public abstract void CheckInvalidGuid(String studyGuid);

    public abstract String GetStudyGuid();

    public abstract boolean IsInvalidGUID();
}
