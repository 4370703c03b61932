/*
 * Replays study progress that was recorded offline to the server once the app is online again.
 * doSync loads the pending log rows from SQLite and, if there are any, asks the user to confirm
 * before the sync starts; with none it reports the end right away. Each row then goes through a
 * chain of up to three GET requests (SaveProgress, SaveProgressCorrection, SaveProgressHistory),
 * one at a time, and the response handler picks the next request or moves syncIdx to the next row.
 * Per-row "Y" flags record the finished steps, the row is saved after every response and deleted
 * once all three flags are set, and the listener receives onOldSyncEnd after the last row.
 */
package kr.co.fensaza.edubank.hunetlib.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.net.AsyncHttpRequestData;
import kr.co.fensaza.edubank.hunetlib.net.HttpData;
import kr.co.fensaza.edubank.hunetlib.net.interfaces.IAsyncHttpRequestData;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.StudyProgressHistoryLogModel;

/**
 * 오프라인모드에서 진행 후 다시 온라인으로 돌아왔을때 해당 진행정보를 업데이트 하는 함수
 */


public class OfflineStudyProgressSyncUtility {
    /**
     * Request ids passed to DoRequestGet and read back as httpData.id, so the single response
     * listener can tell which step answered; the steps run in the order 0, 2, 1, not in id order.
     */
    private final static int API_SAVE_PROGRESS = 0;
    private final static int API_SAVE_PROGRESS_HISTORY = 1;
    private final static int API_SAVE_PROGRESS_CORRECTION = 2;

    private SQLiteManager sqlManager;
    private AsyncHttpRequestData httpRequest;
    /**
     * Rows loaded by the last doSync. syncIdx indexes the row whose request is in flight, and
     * sendSyncData and the response listener both read and advance it.
     */
    private ArrayList<StudyProgressHistoryLogModel> syncList;
    private int syncIdx;
    /**
     * Receives the start and end notices; doSync calls it without a null check, so it must be set
     * before doSync runs.
     */
    protected OnProgressLogSyncListener onPlayerSyncListener;

    /**
     * Registers the one response listener that handles every request this instance sends.
     */
    public OfflineStudyProgressSyncUtility(Context context) {
        sqlManager = SQLiteManager.getInstance(context);
        httpRequest = new AsyncHttpRequestData(); //Async
        httpRequest.SetEventListener(httpEventListener);
    }

    public void setOnPlayerModelListener(OnProgressLogSyncListener listener) {
        this.onPlayerSyncListener = listener;
    }
    /**
     * A null or empty list skips the dialog and calls onOldSyncEnd at once. The dialog cannot be
     * cancelled and has only a confirm button, so the sync starts only when the user presses it.
     */
    public void doSync(Context context) {
        syncList = sqlManager.GetStudyProgressHistoryLogDataList();

        if(syncList!=null && syncList.size()>0) {

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setCancelable(false);
            alert.setTitle("알림").setMessage("다량의 동기화가 진행됩니다. 3G또는 LTE를 이용하실 경우 다량의 데이터가 소진될 수 있으며, 와이파이 환경에서 업데이트 진행하시는 것을 권해드립니다. 진행하시겠습니까?").setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resetting to 0 here makes a later doSync on the same instance start at the
                    // first row of its freshly loaded list.
                    syncIdx = 0;
                    onPlayerSyncListener.onOldSyncStart();
                    sendSyncData();
                }
            }).show();
        } else {
            onPlayerSyncListener.onOldSyncEnd();
        }
    }

    /**
     * Starts the row at syncIdx at its first unfinished step, in the order SaveProgress,
     * Correction, History. For example, a row with sync_progress "Y" and the other two flags unset
     * sends SaveProgressCorrection first. At most one request is sent here, and the listener
     * continues the chain.
     */
    private void sendSyncData() {
        StudyProgressHistoryLogModel model = syncList.get(syncIdx);

        if(!"Y".equals(model.sync_progress)) {
            // Only SaveProgress passes the course, chapter and index names as extra arguments.
            httpRequest.DoRequestGet(API_SAVE_PROGRESS, GetSaveProgressAPIUrl(model), "", model, "SaveProgress", model.getCourse_nm(), model.getChapter_nm(), model.getIndex_nm());
        } else if(!"Y".equals(model.sync_progress_correction)) {
            httpRequest.DoRequestGet(API_SAVE_PROGRESS_CORRECTION, GetSaveProgressCorrectionAPIUrl(model), "", model, "SaveProgressCorrection");
        } else if(!"Y".equals(model.sync_progress_log)) {
            httpRequest.DoRequestGet(API_SAVE_PROGRESS_HISTORY, GetSaveProgressHistoryAPIUrl(model), "", model, "SaveProgressHistory");
        }
    }

    /**
     * Handles every response, with the answered row coming back in httpData.tag. It first sets the
     * flags and sends the next request or moves to the next row, then writes the row to SQLite and
     * deletes it if all three flags are "Y".
     */
    private IAsyncHttpRequestData httpEventListener = new IAsyncHttpRequestData() {
        @Override
        public void AsyncRequestDataResult(HttpData httpData) {
            StudyProgressHistoryLogModel model = (StudyProgressHistoryLogModel) httpData.tag;
            // YES marks the answered step done and sends the next unfinished step of the same row,
            // or moves to the next row when none is left. When syncIdx reaches the list size, the
            // chain ends with onOldSyncEnd.
            if ("YES".equals(httpData.GetJsonValue("IsSuccess"))) {
                if (httpData.id == API_SAVE_PROGRESS) {
                    // The returned guid goes into the shared BaseCommon.STUDY_GUID, which the next
                    // SaveProgress URL sends back.
                    BaseCommon.STUDY_GUID = httpData.GetJsonValue("guid");
                    model.sync_progress = "Y";
                    Date date;
                    try {
                        // RegDate is parsed and reformatted with the same pattern, so
                        // study_end_date keeps the yyyy-MM-dd HH:mm:ss form that the history URL
                        // sends as reg_date. If parsing fails, the old value stays.
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(httpData.GetJsonValue("RegDate"));
                        model.study_end_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (!"Y".equals(model.sync_progress_correction)) {
                        //SaveProgressCorrection 호출
                        httpRequest.DoRequestGet(API_SAVE_PROGRESS_CORRECTION, GetSaveProgressCorrectionAPIUrl(model), "", model, "SaveProgressCorrection");
                    } else if (!"Y".equals(model.sync_progress_log)) {
                        //SaveProgressHistory 호출
                        httpRequest.DoRequestGet(API_SAVE_PROGRESS_HISTORY, GetSaveProgressHistoryAPIUrl(model), "", model, "SaveProgressHistory");
                    } else {
                        syncIdx++;
                        if (syncIdx < syncList.size()) {
                            sendSyncData();
                        } else {
                            if (onPlayerSyncListener != null) onPlayerSyncListener.onOldSyncEnd();
                        }
                    }
                } else if (httpData.id == API_SAVE_PROGRESS_CORRECTION) {
                    //SaveProgressCorrection 응답
                    model.sync_progress_correction = "Y";
                    if (!"Y".equals(model.sync_progress_log)) {
                        //SaveProgressHistory 호출
                        httpRequest.DoRequestGet(API_SAVE_PROGRESS_HISTORY, GetSaveProgressHistoryAPIUrl(model), "", model, "SaveProgressHistory");
                    } else {
                        syncIdx++;
                        if (syncIdx < syncList.size()) {
                            sendSyncData();
                        } else {
                            if (onPlayerSyncListener != null) onPlayerSyncListener.onOldSyncEnd();
                        }
                    }
                } else if (httpData.id == API_SAVE_PROGRESS_HISTORY) {
                    //SaveProgressHistory 응답
                    model.sync_progress_log = "Y";
                    syncIdx++;
                    if (syncIdx < syncList.size()) {
                        sendSyncData();
                    } else {
                        if (onPlayerSyncListener != null) onPlayerSyncListener.onOldSyncEnd();
                    }
                }
            } else if ("NO".equals(httpData.GetJsonValue("IsSuccess"))) {
                // NO clears the shared guid, so the next SaveProgress is sent without one.
                BaseCommon.STUDY_GUID = "";
                // For this exact message all three flags are set, so the row is deleted below and
                // never retried.
                if ("학습기간종료".equals(httpData.GetJsonValue("Message"))) {
                    model.sync_progress = "Y";
                    model.sync_progress_log = "Y";
                    model.sync_progress_correction = "Y";
                    syncIdx++;
                    if (syncIdx < syncList.size()) {
                        sendSyncData();
                    } else {
                        if (onPlayerSyncListener != null) onPlayerSyncListener.onOldSyncEnd();
                    }

                } else {
                    // sync_progress keeps its value. A row whose SaveProgress was rejected stays
                    // in the table, its later steps unsent, and is retried by a later doSync, while
                    // a row past that step ends up fully flagged and is deleted.
                    if (httpData.id != API_SAVE_PROGRESS) {
                        model.sync_progress_log = "Y";
                        model.sync_progress_correction = "Y";
                    }
                    syncIdx++;
                    if (syncIdx < syncList.size()) {
                        sendSyncData();
                    } else {
                        if (onPlayerSyncListener != null) onPlayerSyncListener.onOldSyncEnd();
                    }
                }
            } else {
                // A response that is neither YES nor NO (no answer, or one that cannot be read)
                // marks nothing: the row stays and a later doSync resumes it at this step.
                syncIdx++;
                if(syncIdx < syncList.size()) {
                    sendSyncData();
                } else {
                    if(onPlayerSyncListener!=null) onPlayerSyncListener.onOldSyncEnd();
                }
            }
            // This runs after the next request has been dispatched. The model here is still the
            // row that was answered, not the one now in flight.
            sqlManager.UpdateStudyProgressHistoryLogData(model);
            // A row is removed only when every step is marked done. For example, a row answered NO
            // at Correction, whose SaveProgress had already succeeded, gets all three flags set
            // and is deleted here.
            if ("Y".equals(model.sync_progress) && "Y".equals(model.sync_progress_log) && "Y".equals(model.sync_progress_correction)) {
                sqlManager.DeleteStudyProgressHistoryLogData(model);
            }
        }
    };
    /**
     * Builds the SaveProgress request from the row and the current STUDY_GUID. study_start_date
     * goes through URLEncoder with UTF-8, which Java always supports, so the catch branch does not
     * run in practice.
     */
    private String GetSaveProgressAPIUrl(StudyProgressHistoryLogModel model) {
        String url = "";

        try {
            url =  "https://api.example/Player/" +
                    "EdubankSeum.aspx?action=SaveProgress" +
                    "&user_id=" + model.user_id +
                    "&process_cd=" + model.process_cd +
                    "&study_process_year=" + model.process_year +
                    "&study_process_term=" + model.process_term +
                    "&course_cd=" + model.course_cd +
                    "&index_no=" + model.index_no +
                    "&progress_no=" + model.progress_no +
                    "&chapter_no=" + model.chapter_no +
                    "&current_frame_count=" + model.frame_no +
                    "&total_frame_count=" + model.total_frame_count +
                    "&take_course_seq=" + model.take_course_seq +
                    "&study_frame_sec=" + model.study_sec +
                    "&next_frame_count=" + model.next_frame_no +
                    "&guid=" + BaseCommon.STUDY_GUID +
                    "&study_start_date=" + URLEncoder.encode(model.study_start_date, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return url;
    }
    /**
     * Builds the history request. reg_date is the study_end_date taken from the SaveProgress
     * RegDate, and study_method_type and device_nm are fixed values.
     */
    private String GetSaveProgressHistoryAPIUrl(StudyProgressHistoryLogModel model) {
        String url = "";
        try {
            url =  "https://api.example/Player/" +
                    "EdubankSeum.aspx?action=SaveProgressHistory" +
                    "&user_id=" + model.user_id +
                    "&process_cd=" + model.process_cd	 +
                    "&study_process_year=" + model.process_year +
                    "&study_process_term=" + model.process_term +
                    "&course_cd=" + model.course_cd +
                    "&chapter_no=" + model.chapter_no +
                    "&current_frame_count=" + model.frame_no +
                    "&take_course_seq=" + model.take_course_seq +
                    "&study_frame_sec=" + model.frame_study_sec +
                    "&reg_date=" + URLEncoder.encode(model.study_end_date, "UTF-8") +
                    "&study_method_type=2" +
                    "&device_nm=" + "AOS";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }
    /**
     * Uses only the course and enrollment keys, with no user or frame data, so no encoding step is
     * needed.
     */
    private String GetSaveProgressCorrectionAPIUrl(StudyProgressHistoryLogModel model) {
        return "https://api.example/Player/" +
                "EdubankSeum.aspx?action=SaveProgressCorrection" +
                "&process_cd=" + model.process_cd +
                "&study_process_year=" + model.process_year +
                "&study_process_term=" + model.process_term +
                "&course_cd=" + model.course_cd +
                "&take_course_seq=" + model.take_course_seq;
    }
}
