/*
 * Uploads locally stored, not-yet-synced play logs to the course sync endpoint and writes the
 * server's per-log results back into SQLite. The public syncAll and syncOne calls first pass a
 * network check. They then start an RxJava task that reads the logs and posts them as one JSON
 * array under the parameter "d". The task parses the reply with org.json for a log map and with
 * Jackson for typed results, then marks the logs. On the main thread the optional loading dialog
 * is closed, an optional toast is shown, and the listener is told whether the batch succeeded.
 */
package kr.co.fensaza.edubank.hunetlib.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import kr.co.fensaza.edubank.domain.DomainAddress;
import kr.co.fensaza.edubank.hunetlib.R;
import kr.co.fensaza.edubank.hunetlib.net.HttpByteData;
import kr.co.fensaza.edubank.hunetlib.net.Network;
import kr.co.fensaza.edubank.hunetlib.player.model.PlayLogCourseModel;
import kr.co.fensaza.edubank.hunetlib.player.model.jsons.ResSyncRes;
import kr.co.fensaza.edubank.hunetlib.player.model.jsons.SyncNewResult;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.hnmobileframework.utils.HNLogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncUtility {
    /**
     * Used for the dialog builder and toasts, which need an Activity; the application context in
     * the next field serves the database, the log wrapper and layout inflation.
     */
    private final Activity activity;
    private final Context context;
    private final SQLiteManager sqlManager;

    /**
     * Disposable of the most recently started task; each new sync call overwrites it, while each
     * task's own Disposable is also kept in a local array so the task can dispose itself.
     */
    private Disposable backgroundTask;
    /**
     * Non-null only while a loading dialog is shown; showDialog checks it so at most one dialog is
     * created at a time, and hideDialog resets it to null.
     */
    private AlertDialog loadingDialog;

    /**
     * Single listener, replaced by each setter call; it may be null, in which case results are
     * shown only as toasts, if requested.
     */
    private SyncResultEventListener listener;

    public SyncUtility(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.sqlManager = SQLiteManager.getInstance(context);
    }

    public void setSyncStatusEventListener(SyncResultEventListener syncStatusEventListener) {
        this.listener = syncStatusEventListener;
    }

    // 전체 차시 동기화 하기
    public void syncAll(boolean resultToast, boolean loadingDialog) {
        // resultToast chooses whether a success or failure toast appears; loadingDialog chooses
        // whether a non-cancelable dialog covers the upload.
        syncOnline(resultToast, loadingDialog);
    }

    // 특정 차시 동기화 하기
    public void syncOne(boolean resultToast, boolean loadingDialog, String courseCd, int takeCourseSeq, String chapterNo) {
        syncOnline(resultToast, loadingDialog, courseCd, takeCourseSeq, chapterNo);
    }

    /**
     * synchronized covers only the network check and the subscription setup; the upload itself
     * runs later on an io thread, so two calls made close together can still upload at the same
     * time.
     */
    private synchronized void syncOnline(boolean resultToast, boolean loadingDialog, String courseCd, int takeCourseSeq, String chapterNo) {
        if (checkNetwork()) {
            // The course sequence is passed as a String to the not-synced query.
            syncOneTask(resultToast, loadingDialog, courseCd, String.valueOf(takeCourseSeq), chapterNo);
        }
    }

    private synchronized void syncOnline(boolean resultToast, boolean loadingDialog) {
        if (checkNetwork()) {
            syncAllTask(resultToast, loadingDialog);
        }
    }

    /**
     * Called on the main thread from each task's finally block, so the listener hears the outcome
     * of every delivered result, with false when the result could not be read.
     */
    private void AsyncRequestDataResult(Boolean result) {
        if (listener != null) {
            listener.onSyncStatus(result);
        }
    }

    /**
     * A new mapper per call; unknown properties are allowed so extra fields in the server reply
     * are ignored instead of making readValue throw.
     */
    private ObjectMapper getJsonMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    private void playerSyncedSendBroadCast() {
    }

    /**
     * Inflated with the application context but built with the Activity, since the dialog window
     * needs an Activity; it is not cancelable, so only hideDialog closes it.
     */
    private void showDialog() {
        if (loadingDialog == null) {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
            TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
            dialogTitle.setText("학습 데이터를 전송중입니다.\n잠시만 기다려 주세요");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setView(dialogView);

            this.loadingDialog = builder.show();
        }
    }

    private void hideDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Returns false and shows a toast when Network.connectAllConfirm returns false; the toast goes
     * through runOnUiThread so it appears on the main thread whichever thread calls this.
     */
    private boolean checkNetwork() {
        boolean result = true;

        if (!Network.connectAllConfirm(activity)) {
            activity.runOnUiThread(() -> Toast.makeText(activity, "현재 네트워크가 불안정하여 진도가 반영 되지 않습니다.\n" +
                    "네트워크 연결이 가능한 곳에서 다시 시도해 주시기 바랍니다.", Toast.LENGTH_SHORT).show());
            result = false;
        }

        return result;
    }

    /**
     * The dialog is shown before subscribing and closed later in the main-thread callback, so the
     * UI is blocked for the whole upload when loadingDialog is true.
     */
    private void syncOneTask(boolean resultToast, boolean loadingDialog, String courseCd, String takeCourseSeq, String chapterNo) {
        if (loadingDialog)
            showDialog();

        // 백그라운드로 진행할 작업 추가(Observable)
        Observable observable = Observable.fromCallable(() -> {
            HashMap<String, Object> resultMap = new HashMap<>();

            JSONArray resultJSONArray = new JSONArray();

            String sUrl = DomainAddress.COURSE_SYNC_ADDRESS2;
            Hashtable<String, String> parameters = new Hashtable<>();

            // Collects url, request, response and any error for the LogWrapper entry sent at the
            // end, whether or not the upload succeeds.
            Map<String, Object> snachMap = new HashMap<>();
            snachMap.put("url", sUrl);

            // Stays false on any exception, so a failed read, post or parse reports failure.
            boolean result = false;

            try {
                // Only logs for this course, sequence and chapter that are not yet synced are sent.
                ArrayList<PlayLogCourseModel> unSyncedLogList = sqlManager.GetPlayLogCourseNotSynced(courseCd, takeCourseSeq, chapterNo);
                for (PlayLogCourseModel pl : unSyncedLogList) {
                    Log.w("DEBUG", "result start_sec: " + pl.start_sec + ", end_sec: " + pl.end_sec + ", last_view_sec: " + pl.last_view_sec);
                    Log.d("DEBUG", "result start_date: " + pl.start_date + ", end_date: " + pl.end_date);
                    resultJSONArray.put(pl.getJsonValue());
                }

                if (resultJSONArray.length() > 0) {

                    if (resultJSONArray.toString().length() > 0 && !TextUtils.equals(resultJSONArray.toString(), "[]")) {

                        // The whole batch goes as one JSON array string under "d"; for example,
                        // three logs give d = [{...},{...},{...}], while the log map gets keys d0,
                        // d1 and d2.
                        parameters.put("d", resultJSONArray.toString());
                        Map<String, Object> parameter = new HashMap();
                        for (int i = 0; i < resultJSONArray.length(); i++) {
                            JSONObject jsObObj = resultJSONArray.getJSONObject(i);
                            parameter.put("d" + i, HNLogUtils.jsonToMap(jsObObj));
                        }

                        snachMap.put("request", parameter);

                        HttpByteData httpPostBytes = new HttpByteData();
                        byte[] nData = httpPostBytes.httpPostBytes(sUrl, parameters);


                        // The reply is read twice: here with org.json to build the log map, and
                        // below with Jackson into ResSyncRes. A reply without a "result" array
                        // throws here and lands in the catch.
                        JSONObject responseJson = new JSONObject(new String(nData));
                        Map<String, Object> responseMap = new HashMap<>();
                        JSONArray resultArray = responseJson.getJSONArray("result");
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject jsObObj = resultArray.getJSONObject(i);
                            responseMap.put("result" + i, HNLogUtils.jsonToMap(jsObObj));
                        }

                        snachMap.put("response", responseMap);

                        ObjectMapper mapper = getJsonMapper();

                        ResSyncRes resSyncRes = mapper.readValue(nData, ResSyncRes.class);
                        ArrayList<SyncNewResult> resArray = resSyncRes.getResult();

                        boolean allSucceeded = true;

                        // Any nonzero ERROR_NO marks the batch as failed; for example, ERROR_NO
                        // values 0, 0, 3 give false.
                        for (SyncNewResult re : resArray) {
                            if (re.ERROR_NO != 0) {
                                allSucceeded = false;
                                break;
                            }
                        }

                        // All results, failed ones included, are passed to
                        // SetNewPlayLogCourseSynced before result is set, so a throw there leaves
                        // result false.
                        sqlManager.SetNewPlayLogCourseSynced(resArray);
                        result = allSucceeded;
                    }
                } else {
                    // With nothing to send no request is made and the sync counts as success; the
                    // debug log then holds only the url.
                    result = true;
                }

                LogWrapper.getInstance(context).sendLog("_DEBUG_", "특정 차시 동기화 하기", "APISyncPlayLog", snachMap);
            } catch (Exception e) {
                e.printStackTrace();
                // Error entries carry whatever url, request and response were collected before the
                // failure.
                snachMap.put("error", e.getLocalizedMessage());
                LogWrapper.getInstance(context).sendLog("_ERROR_", "특정 차시 동기화 하기 에러", "APISyncPlayLogError", snachMap);
            }

            resultMap.put("value", result);
            return resultMap;
        });

        // 생산된 옵저버블 구독 : 실제로 동작하는 코드
        Disposable[] task = new Disposable[1];
        // The one-element array lets the onNext lambda reach the Disposable that subscribe
        // returns, since a lambda can capture only effectively final locals.
        backgroundTask = task[0] = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        // Observer.onNext 동작코드
                        o -> {
                            HashMap<String, Object> result = (HashMap<String, Object>) o;
                            // fromCallable emits once, so this call's own subscription is
                            // released on the first item (the field may hold a later call's).
                            task[0].dispose();

                            boolean syncSuccess = false;

                            try {
                                if (result != null && result.containsKey("value")) {
                                    // The Callable always stores a Boolean under "value", so this
                                    // unboxing yields the task's result.
                                    syncSuccess = (boolean) result.get("value");

                                    // The dialog is closed only after the background work
                                    // finishes, and only when this call opened it.
                                    if (loadingDialog)
                                        hideDialog();

                                    if (resultToast) {
                                        Toast.makeText(activity, syncSuccess ? "학습 데이터가 전송되었습니다." : "학습 데이터 전송에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs even if the cast or the toast throws, so the listener
                                // always gets a value, false by default.
                                AsyncRequestDataResult(syncSuccess);
                            }
                        }
                );
    }

    /**
     * Same flow as syncOneTask, but it reads every unsynced log with no course, sequence or
     * chapter filter.
     */
    private void syncAllTask(boolean resultToast, boolean loadingDialog) {
        if (loadingDialog)
            showDialog();

        // 백그라운드로 진행할 작업 추가(Observable)
        Observable observable = Observable.fromCallable(() -> {
            HashMap<String, Object> resultMap = new HashMap<>();

            JSONArray resultJSONArray = new JSONArray();

            String sUrl = DomainAddress.COURSE_SYNC_ADDRESS2;
            Hashtable<String, String> parameters = new Hashtable<>();

            Map<String, Object> snachMap = new HashMap<>();
            snachMap.put("url", sUrl);

            boolean result = false;

            try {
                ArrayList<PlayLogCourseModel> unSyncedLogList = sqlManager.GetPlayLogCourseNotSynced();
                // An empty list skips the request and counts as success, as in syncOneTask.
                if (unSyncedLogList.size() > 0) {
                    for (int i = 0; i < unSyncedLogList.size(); i++) {
                        PlayLogCourseModel pl = unSyncedLogList.get(i);
                        resultJSONArray.put(pl.getJsonValue());
                    }

                    if (resultJSONArray.length() > 0) {

                        if (resultJSONArray.toString().length() > 0 && !TextUtils.equals(resultJSONArray.toString(), "[]")) {

                            parameters.put("d", resultJSONArray.toString());
                            Map<String, Object> parameter = new HashMap();
                            for (int i = 0; i < resultJSONArray.length(); i++) {
                                JSONObject jsObObj = resultJSONArray.getJSONObject(i);
                                parameter.put("d" + i, HNLogUtils.jsonToMap(jsObObj));
                            }

                            snachMap.put("request", parameter);

                            HttpByteData httpPostBytes = new HttpByteData();
                            byte[] nData = httpPostBytes.httpPostBytes(sUrl, parameters);


                            JSONObject responseJson = new JSONObject(new String(nData));
                            Map<String, Object> responseMap = new HashMap<>();
                            JSONArray resultArray = responseJson.getJSONArray("result");
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject jsObObj = resultArray.getJSONObject(i);
                                responseMap.put("result" + i, HNLogUtils.jsonToMap(jsObObj));
                            }

                            snachMap.put("response", responseMap);

                            ObjectMapper mapper = getJsonMapper();

                            // If getResult returns null, the loop below throws
                            // NullPointerException, which the catch turns into a false result.
                            ResSyncRes resSyncRes = mapper.readValue(nData, ResSyncRes.class);
                            ArrayList<SyncNewResult> resArray = resSyncRes.getResult();

                            boolean allSucceeded = true;

                            for (SyncNewResult re : resArray) {
                                if (re.ERROR_NO != 0) {
                                    allSucceeded = false;
                                    break;
                                }
                            }

                            // Marking happens before the outcome is set, so even a partly failed
                            // batch updates the stored logs with its per-log results.
                            sqlManager.SetNewPlayLogCourseSynced(resArray);
                            result = allSucceeded;
                        }
                    }
                } else {
                    result = true;
                }

                // Sent both after an upload and in the empty case, under the debug tag.
                LogWrapper.getInstance(context).sendLog("_DEBUG_", "전체 차시 동기화 하기", "APISyncPlayLog", snachMap);
            } catch (Exception e) {
                e.printStackTrace();
                snachMap.put("error", e.getLocalizedMessage());
                LogWrapper.getInstance(context).sendLog("_ERROR_", "전체 차시 동기화 하기 에러", "APISyncPlayLogError", snachMap);
            }

            resultMap.put("value", result);
            return resultMap;
        });

        // 생산된 옵저버블 구독 : 실제로 동작하는 코드
        Disposable[] task = new Disposable[1];
        backgroundTask = task[0] = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        // Observer.onNext 동작코드
                        o -> {
                            HashMap<String, Object> result = (HashMap<String, Object>) o;
                            task[0].dispose();

                            boolean syncSuccess = false;

                            try {
                                if (result != null && result.containsKey("value")) {
                                    syncSuccess = (boolean) result.get("value");

                                    if (loadingDialog)
                                        hideDialog();

                                    if (resultToast) {
                                        Toast.makeText(activity, syncSuccess ? "학습 데이터가 전송되었습니다." : "학습 데이터 전송에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The listener gets the same value the toast reported, or false if
                                // the result could not be read.
                                AsyncRequestDataResult(syncSuccess);
                            }
                        }
                );
    }

    /**
     * Callback for the outcome of one sync task; action is true when there was nothing to send, or
     * when every returned ERROR_NO was zero and no step threw.
     */
    public interface SyncResultEventListener {
        void onSyncStatus(boolean action);
    }
}
