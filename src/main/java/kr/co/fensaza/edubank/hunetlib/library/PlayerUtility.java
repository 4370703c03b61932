package kr.co.fensaza.edubank.hunetlib.library;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import kr.co.fensaza.edubank.hunetlib.player.exo.ExoPlayerActivity;
import kr.co.fensaza.edubank.hunetlib.player.model.PlayerModelBase;

/**
 * 모듈(HTML 과정) 플레이어 실행.
 */
public class PlayerUtility {
    /**
     * HtmlCourseActivity's request; the player answers RESULT_OK with the boolean extra
     * "completed".
     */
    public static final int REQ_MODULE_PLAYER = 8226;

    /**
     * @param course       contentsUrl, courseNm, progressNo, lastViewSec (and totalFrame,
     *                     currentFrame, indexNo) of the lesson
     * @param studyKey     "course_cd/take_course_seq/chapter_no/frame_no/.../user_id", the path
     *                     form the drmplay:// and downloadplay:// links use
     * @param downloadPath a local file to play instead of contentsUrl; empty streams
     * @param isModule     the module player: progress goes to StudyLastViewSecUpdate
     */
    public static void StartModulePlayerActivity(Activity activity, Map<String, String> course, String studyKey, String downloadPath, boolean isModule) {
        String[] keys = (studyKey == null ? "" : studyKey).split("/");
        boolean isDownload = downloadPath != null && !downloadPath.isEmpty();

        Intent intent = new Intent(activity, ExoPlayerActivity.class);
        intent.putExtra(PlayerModelBase.EXTRA_URL, isDownload ? downloadPath : course.get("contentsUrl"));
        intent.putExtra(PlayerModelBase.EXTRA_PLAYER_TYPE, isModule ? "module" : "edubank");
        intent.putExtra(PlayerModelBase.EXTRA_TITLE, course.get("courseNm"));
        intent.putExtra(PlayerModelBase.EXTRA_PROGRESS_NO, course.get("progressNo"));
        intent.putExtra(PlayerModelBase.EXTRA_LAST_VIEW_SEC, course.get("lastViewSec"));
        intent.putExtra(PlayerModelBase.EXTRA_COURSE_CD, keyAt(keys, 0));
        intent.putExtra(PlayerModelBase.EXTRA_TAKE_COURSE_SEQ, keyAt(keys, 1));
        intent.putExtra(PlayerModelBase.EXTRA_CHAPTER_NO, keyAt(keys, 2));
        intent.putExtra(PlayerModelBase.EXTRA_FRAME_NO, keyAt(keys, 3));
        intent.putExtra(PlayerModelBase.EXTRA_USER_ID, keyAt(keys, 6));
        intent.putExtra(PlayerModelBase.EXTRA_IS_MODULE, isModule);
        intent.putExtra(PlayerModelBase.EXTRA_IS_DOWNLOAD, isDownload);
        activity.startActivityForResult(intent, REQ_MODULE_PLAYER);
    }

    private static String keyAt(String[] keys, int index) {
        return index < keys.length ? keys[index] : "";
    }
}
