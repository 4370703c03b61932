/*
 * ConfirmDrmPlayer splits the link into course_cd, take_course_seq, chapter_no and frame_no, then
 * either plays the downloaded file or, for streaming, uses the network setting to decide whether
 * to play, ask first or only warn. Streaming posts those keys with the login id to the course info
 * address on an io thread and parses the JSON reply. Back on the main thread, it writes the study
 * log row and launches the player. getPlayerIntent fills the extras both modes share, and each
 * mode adds its title and flags. loadingDialog is the one state the methods share: it is shown
 * before the request and dismissed when the result arrives.
 */
package kr.co.fensaza.edubank.hunetlib.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import kr.co.fensaza.edubank.domain.DomainAddress;
import kr.co.fensaza.edubank.hunetlib.R;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.data.models.UserStudyLogCourseModel;
import kr.co.fensaza.edubank.hunetlib.net.HttpByteData;
import kr.co.fensaza.edubank.hunetlib.player.exo.ExoPlayerActivity;
import kr.co.fensaza.edubank.hunetlib.player.model.PlayerModelBase;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.DownloadEntity;
import kr.co.fensaza.edubank.hunetlib.player.model.jsons.ResultListMap;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;
import kr.co.fensaza.edubank.hunetlib.utility.PlayerMessageUtility;

/**
 * 강의 플레이어 실행. ConfirmDrmPlayer takes "course_cd/take_course_seq/chapter_no[/frame_no]",
 * with or without a drmplay:// or downloadplay:// scheme.
 *
 * Mode 1 (streaming): the network rule of PlayerMessageUtility, then the course info from the
 * server (PlayCourseInfoNew) is kept in USER_STUDY_LOG_COURSE (last and furthest second) and
 * ExoPlayerActivity streams contents_url. Mode 2 (downloaded): the DOWNLOAD_MODULE_LIST file of
 * the lesson is played without network. The player is started for request 5, which returns
 * ExoPlayerActivity.OFFLINE_MODE (3) when the network goes away.
 */
public class Player {
    public static final int MODE_STREAMING = 1;
    public static final int MODE_DOWNLOAD = 2;
    public static final int REQ_PLAYER = 5;

    private final Activity mActivity;
    private final Context mContext;
    private AlertDialog loadingDialog;

    public Player(Activity activity) {
        this.mActivity = activity;
        this.mContext = activity.getApplicationContext();
    }

    public void ConfirmDrmPlayer(String url, int mode) {
        String path = url.replace("drmplay://", "").replace("downloadplay://", "");
        String[] arr = path.split("/");
        // Fewer than three parts, as with an empty url, returns without any message.
        if (arr.length < 3) return;

        String courseCd = arr[0];
        String takeCourseSeq = arr[1];
        String chapterNo = arr[2];
        String frameNo = arr.length > 3 ? arr[3] : "1";

        // The download mode skips the network check entirely.
        if (mode == MODE_DOWNLOAD) {
            DownloadPlay(courseCd, takeCourseSeq, chapterNo, frameNo);
            return;
        }

        // The message is worked out for every setting because both the confirm dialog and the
        // default branch show it.
        int networkSettings = PlayerMessageUtility.getNetworkSettings(mContext);
        String message = PlayerMessageUtility.getPlayMessage(mContext, networkSettings);

        // 0 and 2 play at once, 4 asks first, -1, 1 and 3 only show the message.
        switch (networkSettings) {
            case PlayerMessageUtility.NETWORK_WIFI:
            case PlayerMessageUtility.NETWORK_ALARM_OFF_MOVIE_ON:
                StreamingPlay(courseCd, takeCourseSeq, chapterNo, frameNo);
                break;
            case PlayerMessageUtility.NETWORK_ALARM_ON_MOVIE_ON:
                new AlertDialog.Builder(mActivity)
                        .setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton("확인", (dialog, which) -> StreamingPlay(courseCd, takeCourseSeq, chapterNo, frameNo))
                        .setNegativeButton("취소", null)
                        .show();
                break;
            default:
                alert(message);
                break;
        }
    }

    /**
     * Course info first, then the player on its contents_url.
     */
    private void StreamingPlay(String courseCd, String takeCourseSeq, String chapterNo, String frameNo) {
        // Hashtable throws NullPointerException on a null value, so BaseCommon.LoginID must be set
        // before streaming starts.
        Hashtable<String, String> params = new Hashtable<>();
        params.put("course_cd", courseCd);
        params.put("take_course_seq", takeCourseSeq);
        params.put("chapter_no", chapterNo);
        params.put("frame_no", frameNo);
        params.put("user_id", BaseCommon.LoginID);

        // Shown before the request and dismissed at the top of the subscriber, which every outcome
        // reaches.
        showDialog("강의 정보를 가져오는 중입니다.");
        // Every exception is caught inside the callable, so the stream always emits one map
        // holding info, or error, or neither when Gson returns null for an empty reply.
        Observable.fromCallable(() -> {
            Map<String, Object> result = new HashMap<>();
            try {
                byte[] data = new HttpByteData().httpPostBytes(DomainAddress.COURSE_INFO_ADDRESS, params);
                ResultListMap info = new Gson().fromJson(new String(data, "UTF-8"), ResultListMap.class);
                if (info != null) result.put("info", info);
            } catch (Exception e) {
                e.printStackTrace();
                // Some exceptions carry no message; toString at least gives the class name for the
                // log.
                result.put("error", e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage());
            }
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    hideDialog();
                    ResultListMap info = (ResultListMap) result.get("info");
                    // No info means the request or the parsing failed, or the reply was empty; the
                    // error is logged with the request parameters and the user gets a toast.
                    if (info == null) {
                        // A copy, so the error entry is added without touching params; the error
                        // may be null when the reply was only empty.
                        Map<String, Object> data = new HashMap<>(params);
                        data.put("error", result.get("error"));
                        LogWrapper.getInstance(mContext).sendLog("_ERROR_", "플레이어 강의 정보 가져오기 에러", "APICourseInfoError", data);
                        Toast.makeText(mActivity, "강의 정보를 가져오지 못했습니다. 잠시 후 다시 시도해 주시기 바랍니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Any non-zero r shows the server message m and starts no player, leaving the
                    // stored row as it was.
                    if (info.r != 0) {
                        alert(info.m);
                        return;
                    }

                    // Course code, chapter and user come from this request; frame_no and the
                    // viewing figures come from the reply.
                    UserStudyLogCourseModel model = new UserStudyLogCourseModel();
                    model.course_cd = courseCd;
                    model.chapter_no = chapterNo;
                    model.frame_no = info.frame_no;
                    // A take_course_seq that is not a number is stored as 0.
                    model.take_course_seq = parseInt(takeCourseSeq);
                    model.user_id = BaseCommon.LoginID;
                    model.contents_url = info.contents_url;
                    model.course_nm = info.course_nm;
                    model.index_nm = info.index_nm;
                    model.index_no = info.index_no;
                    model.last_view_sec = info.last_view_sec;
                    model.max_view_sec = info.max_view_sec;
                    // study_sec is filled from the reply's view_sec.
                    model.study_sec = info.view_sec;
                    model.total_frame_count = info.total_frame_count;
                    model.current_study_frame = info.current_study_frame;
                    model.assembly_type = info.assembly_type;
                    model.pass_yn = info.pass_yn;
                    model.study_start_date = info.study_start_date;
                    model.study_end_date = info.study_end_date;
                    model.review_end_date = info.review_end_date;
                    model.last_view_date = info.last_view_date;
                    model.week_start_date = info.week_start_date;
                    model.week_end_date = info.week_end_date;
                    // Written on the main thread, before the player starts.
                    SQLiteManager.getInstance(mContext).SetUserStudyLogCourse(model);

                    Intent intent = getPlayerIntent(info.contents_url, courseCd, takeCourseSeq, chapterNo, frameNo);
                    // The lesson title when present, else the course name: an empty or null
                    // index_nm gives course_nm.
                    intent.putExtra(PlayerModelBase.EXTRA_TITLE, (info.index_nm == null || info.index_nm.isEmpty()) ? info.course_nm : info.index_nm);
                    // 최초 학습을 마치지 않은 강의는 본 곳 이후로 이동할 수 없다.
                    intent.putExtra(PlayerModelBase.EXTRA_IS_RESTRICTION, !"Y".equalsIgnoreCase(info.pass_yn));
                    // The same request code serves both modes, so the caller's result handling
                    // covers streaming and downloaded play alike.
                    mActivity.startActivityForResult(intent, REQ_PLAYER);
                });
    }

    /**
     * The downloaded file of the lesson, played without network.
     */
    private void DownloadPlay(String courseCd, String takeCourseSeq, String chapterNo, String frameNo) {
        // The frame number comes from the link or the default "1"; non-numeric parts are looked up
        // as 0.
        DownloadEntity entity = SQLiteManager.getInstance(mContext).getNewDownloadEntity(parseInt(takeCourseSeq), chapterNo, parseInt(frameNo));
        String path = entity == null ? null : entity.getDownloadPath();
        // Three ways to fail with the same alert: no database entry, an empty path, or a file that
        // has since been deleted.
        if (path == null || path.isEmpty() || !new File(path).exists()) {
            alert("다운로드 받은 동영상이 존재하지 않습니다.");
            return;
        }

        Intent intent = getPlayerIntent(path, courseCd, takeCourseSeq, chapterNo, frameNo);
        // entity cannot be null here, since a null entity leaves path null and returns above.
        intent.putExtra(PlayerModelBase.EXTRA_TITLE, entity.getIndexNm());
        // Downloaded play sets no restriction flag, unlike streaming.
        intent.putExtra(PlayerModelBase.EXTRA_IS_DOWNLOAD, true);
        mActivity.startActivityForResult(intent, REQ_PLAYER);
    }

    /**
     * Only the extras both modes share; each caller adds the title and its own flags before
     * starting.
     */
    private Intent getPlayerIntent(String url, String courseCd, String takeCourseSeq, String chapterNo, String frameNo) {
        Intent intent = new Intent(mActivity, ExoPlayerActivity.class);
        intent.putExtra(PlayerModelBase.EXTRA_URL, url);
        intent.putExtra(PlayerModelBase.EXTRA_PLAYER_TYPE, "edubank");
        intent.putExtra(PlayerModelBase.EXTRA_COURSE_CD, courseCd);
        intent.putExtra(PlayerModelBase.EXTRA_TAKE_COURSE_SEQ, takeCourseSeq);
        intent.putExtra(PlayerModelBase.EXTRA_CHAPTER_NO, chapterNo);
        intent.putExtra(PlayerModelBase.EXTRA_FRAME_NO, frameNo);
        intent.putExtra(PlayerModelBase.EXTRA_USER_ID, BaseCommon.LoginID);
        return intent;
    }

    /**
     * Any failure, null included, gives 0: "12" becomes 12, "abc" becomes 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private void alert(String message) {
        new AlertDialog.Builder(mActivity)
                .setTitle("알림")
                .setMessage(message)
                .setPositiveButton("확인", null)
                .show();
    }

    private void showDialog(String title) {
        // While a dialog is up, a second call keeps it along with its first title.
        if (loadingDialog == null) {
            // No parent at inflate time; the dialog gives the view its place.
            @SuppressLint("InflateParams")
            View view = LayoutInflater.from(mContext).inflate(R.layout.loading_dialog, null);
            TextView dialogTitle = view.findViewById(R.id.dialog_title);
            dialogTitle.setText(title);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Back and outside taps do not close it, so only hideDialog does.
            builder.setCancelable(false);
            builder.setView(view);
            loadingDialog = builder.show();
        }
    }

    private void hideDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared so the next showDialog builds a fresh dialog with its own title.
            loadingDialog = null;
        }
    }
}
