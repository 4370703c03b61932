/*
 * Bridge whose @JavascriptInterface methods a WebView page calls to start video playback in
 * ExoPlayerActivity, or to ask whether a chapter has been downloaded. Play requests pass the URL,
 * course identifiers and the current login id as intent extras. The four-argument form first shows
 * a notice about network changes and starts the player only when the user confirms. The download
 * check consults the SQLite store and removes records whose file is gone.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.io.File;

import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.player.exo.ExoPlayerActivity;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.StudyIndexModel;

@Deprecated
public class JavaScriptInterface {
    private Activity act;

    public JavaScriptInterface(Activity act) {
        this.act = act;
    }

    @JavascriptInterface
    public void interceptPlay(String mp4url, String courseCd, String takeCourseSeq, String chapterNo) {
        // With no activity there is nothing to show the dialog on or start from, so the call does
        // nothing.
        if(act == null) return;

        new AlertDialog.Builder(act)
                .setTitle("알림")
                .setMessage("학습 도중 네트워크가 변경되는 경우 플레이어가 종료 될 수 있습니다.")
                .setPositiveButton("확인", (dialog, which) -> {
                    Intent intent = new Intent(act, ExoPlayerActivity.class);
                    intent.putExtra("url", mp4url);
                    intent.putExtra("playerType", "edubankSample");
                    intent.putExtra("courseCd", courseCd);
                    intent.putExtra("takeCourseSeq", takeCourseSeq);
                    intent.putExtra("chapterNo", chapterNo);
                    intent.putExtra("userId", BaseCommon.LoginID);
                    act.startActivity(intent);
                })
                .show();
    }

    @JavascriptInterface
    public void interceptPlay(String mp4url) {
        if(act == null) return;

        Intent intent = new Intent(act, ExoPlayerActivity.class);
        intent.putExtra("url", mp4url);
        intent.putExtra("playerType", "edubankSample");
        intent.putExtra("userId", BaseCommon.LoginID);
        act.startActivity(intent);
    }

    @JavascriptInterface
    public boolean ExistsDownloadFile(int takeCourseSeq, String courseCd, String chapterNo) {
        // The lookup keys on takeCourseSeq and chapterNo.
        StudyIndexModel model = SQLiteManager.getInstance(act.getApplicationContext()).GetDownStudyIndexData(takeCourseSeq, chapterNo, true);
        // A take_course_seq of 0 or less is treated as no stored record.
        if(model.take_course_seq > 0) {
            File file = new File(model.full_path);
            if(file.exists()) {
                return true;
            }else {
                // A record whose file is missing is deleted. If that leaves no chapters for the
                // course, the course row is deleted too, so later checks return false at once.
                SQLiteManager.getInstance(act.getApplicationContext()).DeleteDownStudyIndexData(model.take_course_seq, model.chapter_no);

                int cnt = SQLiteManager.getInstance(act.getApplicationContext()).GetDownStudyIndexDataCount(model.take_course_seq);
                if(cnt <= 0) SQLiteManager.getInstance(act.getApplicationContext()).DeleteDownTakeCourseData(model.take_course_seq);

                return false;
            }
        }
        return false;
    }
}
