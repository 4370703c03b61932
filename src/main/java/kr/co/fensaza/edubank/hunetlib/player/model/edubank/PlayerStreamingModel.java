/*
 * Keeps the play position and the study GUID for a single player session. The constructor seeds
 * the resume and furthest seconds from SQLite, or from the intent for the module player.
 * EndPlayLog then moves them forward in memory before writing each row, so every row built
 * afterwards carries the newest values. Server calls run on an io thread, and their answers change
 * registeredGuid and invalidGuid on the main thread, which is why those fields are volatile.
 * CheckInvalidGuid does nothing until a StartPlayLog registration for that same GUID has been
 * answered "Y". SavePlayLogCourse only hands the course key to SyncUtility.
 */
package kr.co.fensaza.edubank.hunetlib.player.model.edubank;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kr.co.fensaza.edubank.domain.DomainAddress;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.net.HttpByteData;
import kr.co.fensaza.edubank.hunetlib.player.model.PlayLogCourseModel;
import kr.co.fensaza.edubank.hunetlib.player.model.PlayerModelBase;
import kr.co.fensaza.edubank.hunetlib.player.model.jsons.DuplicationResult;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;
import kr.co.fensaza.edubank.hunetlib.utility.PreferenceUtils;
import kr.co.fensaza.edubank.hunetlib.utility.SyncUtility;

/**
 * 에듀뱅크 스트리밍/다운로드 플레이어 모델.
 *
 * Play log: one PLAY_LOG_COURSE row per course, take_course_seq, chapter and user (SQLiteManager
 * inserts it or updates it); StartPlayLog sets the start, EndPlayLog (every second) the end, and
 * the last and furthest second also go to USER_STUDY_LOG_COURSE, where Player stored the server's
 * course info. Dates are server time: the local clock less the interval HomeActivity stored from
 * Sync/GetServerDateTime. The module player keeps its seconds in memory only; its progress goes to
 * the server from the activity.
 *
 * Duplicate play: the study GUID of the first StartPlayLog is registered with the server
 * (MobilePlayDuplicationCheck, mode=start); CheckInvalidGuid asks (mode=check) whether it is still
 * the user's current one, and a "N" result makes IsInvalidGUID true.
 */
public class PlayerStreamingModel extends PlayerModelBase {
    /**
     * This pattern is formatted with the device's default locale in getServerNow.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String MODE_START = "start";
    private static final String MODE_CHECK = "check";

    private final Context context;
    private final SQLiteManager sqlManager;

    private int lastViewSec;
    /**
     * At construction this is at least lastViewSec, and EndPlayLog only ever raises it.
     */
    private int maxViewSec;

    private String studyGuid = "";
    private volatile String registeredGuid = "";
    /**
     * Once set to true, nothing in this class sets it back to false.
     */
    private volatile boolean invalidGuid = false;

    public PlayerStreamingModel(Activity activity) {
        super(activity);
        this.context = activity.getApplicationContext();
        this.sqlManager = SQLiteManager.getInstance(context);

        if (module) {
            // A missing or non-numeric extra falls back to 0 through toInt.
            lastViewSec = toInt(getString(activity.getIntent(), EXTRA_LAST_VIEW_SEC), 0);
            maxViewSec = lastViewSec;
        } else {
            lastViewSec = sqlManager.GetLocalDBCourseLastViewSec(courseCd, takeCourseSeq, chapterNo);
            // For example, a stored last second of 120 and a stored maximum of 90 give a
            // maxViewSec of 120.
            maxViewSec = Math.max(lastViewSec, sqlManager.GetLocalDBCourseMaxViewSec(courseCd, takeCourseSeq, chapterNo));
        }
    }

    @Override
    public int GetLastViewSec() {
        return lastViewSec;
    }

    @Override
    public int getMaxViewSec() {
        return maxViewSec;
    }

    @Override
    public ArrayList<PlayLogCourseModel> getPlayLogCourseNotSynced() {
        // Any exception is printed and turned into an empty list, so callers never see a failure
        // from here.
        try {
            return sqlManager.GetPlayLogCourseNotSynced(courseCd, String.valueOf(takeCourseSeq), chapterNo);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public void StartPlayLog(int sec, String studyGuid) {
        // The GUID is stored before the module check, so GetStudyGuid also works for the module
        // player.
        this.studyGuid = studyGuid;
        if (module) return;

        String now = getServerNow();
        PlayLogCourseModel info = newPlayLog(studyGuid);
        info.start_sec = sec;
        info.end_sec = sec;
        info.start_date = now;
        info.end_date = now;
        info.sync_guid = UUID.randomUUID().toString().toUpperCase();
        info.reg_ip = getLocalIpAddress();
        sqlManager.SetStartPlayLogCourse(info);

        // A GUID the server has already accepted is not registered again. registeredGuid changes
        // only after a "Y" answer.
        if (!studyGuid.equals(registeredGuid)) {
            requestDuplication(MODE_START, studyGuid);
        }
    }

    @Override
    public void EndPlayLog(int sec, String studyGuid) {
        lastViewSec = sec;
        // Seeking back lowers lastViewSec but not the maximum. With a max of 300 and sec 200, last
        // becomes 200 and max stays 300.
        maxViewSec = Math.max(maxViewSec, sec);
        if (module) return;

        // newPlayLog copies the seconds that were just updated, so both database writes carry the
        // new values.
        PlayLogCourseModel info = newPlayLog(studyGuid);
        info.end_sec = sec;
        info.end_date = getServerNow();
        sqlManager.SetEndPlayLogCourse(false, info);
        sqlManager.SetEndUserStudyLogCourse(info);
    }

    @Override
    public void SavePlayLogCourse(SyncUtility.SyncResultEventListener listener) {
        SyncUtility syncUtil = new SyncUtility(activity);
        syncUtil.setSyncStatusEventListener(listener);
        // The values reach SQLiteManager as course_cd, take_course_seq, chapter_no.
        syncUtil.syncOne(false, false, courseCd, takeCourseSeq, chapterNo);
    }

    @Override
    public void CheckInvalidGuid(String studyGuid) {
        // Only a GUID the server already took is checked.
        if (studyGuid == null || studyGuid.isEmpty() || !studyGuid.equals(registeredGuid)) return;
        requestDuplication(MODE_CHECK, studyGuid);
    }

    @Override
    public String GetStudyGuid() {
        return studyGuid;
    }

    @Override
    public boolean IsInvalidGUID() {
        return invalidGuid;
    }

    /**
     * Start and end fields, sync_guid and reg_ip are left at their defaults here for the caller to
     * fill.
     */
    private PlayLogCourseModel newPlayLog(String studyGuid) {
        PlayLogCourseModel info = new PlayLogCourseModel();
        info.course_cd = courseCd;
        info.chapter_no = chapterNo;
        info.frame_no = frameNo;
        info.take_course_seq = takeCourseSeq;
        // The user comes from BaseCommon.LoginID, not from the userId intent extra.
        info.user_id = BaseCommon.LoginID;
        info.study_guid = studyGuid;
        info.synced = 0;
        info.last_view_sec = lastViewSec;
        info.max_view_sec = maxViewSec;
        info.study_gubun = downloadPlay ? "DOWNLOAD" : "STREAMING";
        return info;
    }

    private String getServerNow() {
        // For example, a local time of 12:00:05 with a stored interval of 5000 ms gives 12:00:00.
        long serverTime = System.currentTimeMillis() - PreferenceUtils.getTimeInterval(context);
        return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date(serverTime));
    }

    private String getLocalIpAddress() {
        try {
            // The first non-loopback IPv4 address in enumeration order is returned. Having none,
            // or any exception, gives "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * mode start registers guid as the user's current study; mode check compares it with the
     * current one. Runs on an io thread, the answer is applied on the main thread.
     */
    private void requestDuplication(String mode, String guid) {
        // Hashtable rejects null values, so LoginID and the device id must be non-null here, or
        // put throws before any request is made.
        Hashtable<String, String> params = new Hashtable<>();
        params.put("mode", mode);
        params.put("user_id", BaseCommon.LoginID);
        params.put("study_guid", guid);
        params.put("device_id", PreferenceUtils.getUUID(context));
        params.put("course_cd", courseCd);
        params.put("take_course_seq", String.valueOf(takeCourseSeq));
        params.put("chapter_no", chapterNo);

        // The callable catches everything and always returns a map, so the subscriber receives
        // either "result" or "error".
        Observable.fromCallable(() -> {
            Map<String, Object> result = new HashMap<>();
            try {
                byte[] data = new HttpByteData().httpPostBytes(DomainAddress.DUPLICATION_ADDRESS, params);
                DuplicationResult res = new Gson().fromJson(new String(data, "UTF-8"), DuplicationResult.class);
                if (res != null) result.put("result", res);
            } catch (Exception e) {
                e.printStackTrace();
                result.put("error", e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage());
            }
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    DuplicationResult res = (DuplicationResult) result.get("result");
                    // Missing "result" means an exception or an empty parse. This is only logged,
                    // and neither GUID field changes.
                    if (res == null) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("mode", mode);
                        data.put("error", result.get("error"));
                        LogWrapper.getInstance(context).sendLog("_ERROR_", "플레이어 중복 재생 확인 에러", "APIDuplicationCheckError", data);
                        return;
                    }

                    if (MODE_START.equals(mode)) {
                        // Any answer other than "Y" leaves registeredGuid as it was, so the next
                        // StartPlayLog asks again.
                        if ("Y".equalsIgnoreCase(res.result)) registeredGuid = guid;
                    } else if ("N".equalsIgnoreCase(res.result) && guid.equals(registeredGuid)) {
                        invalidGuid = true;
                    }
                });
    }
}
