package kr.co.fensaza.edubank.hunetlib.drm.download.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import kr.co.fensaza.edubank.hunetlib.R;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.drm.download.SeumDownloadCourseIndexActivity;
import kr.co.fensaza.edubank.hunetlib.library.Utilities;
import kr.co.fensaza.edubank.hunetlib.net.HttpByteData;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.CourseModel;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.DownloadEntity;
import kr.co.fensaza.edubank.hunetlib.player.model.jsons.CourseMovieList;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.storage.PreferencesManager;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;
import kr.co.fensaza.edubank.hunetlib.utility.MemoryStatus;
import kr.co.fensaza.edubank.hunetlib.utility.PlayerMessageUtility;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMError;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMInfo;
import kr.co.fensaza.hnmobileframework.drm.hndrm.HNDRMMgr;
import kr.co.fensaza.edubank.hunetlib.storage.HNStorageMgr;

import org.json.JSONObject;

//DRM 기반 다운로드용 콘텐츠를 위한 라이브러리
public class HdrmDownload extends HNDRMMgr {
    private final static String TAG = "DEBUG";
    /**
     * Milliseconds, applied to both the connect and the read timeout of the transfer connection;
     * the first size-probe connection keeps the platform defaults.
     */
    private final static int TIMEOUT_CONNECT = 5000;
    private final static int BYTES_BUFFER_SIZE = 4096;
    /**
     * Application context, used for toasts, preferences, layout inflation and storage paths;
     * anything that shows a dialog or starts a screen needs mActivity instead.
     */
    private final Context mContext;
    private final Activity mActivity;
    /**
     * Reloaded only after the user confirms the final "all downloads finished" dialog.
     */
    private final WebView webView;
    /**
     * Holds both the course records and the per-frame download entities that DownloadPlay later
     * looks up.
     */
    private final SQLiteManager sqlManager;
    private final SimpleDateFormat dateFormat;
    /**
     * Copied into every DownloadEntity built from the API response.
     */
    private final String mUserId;

    /**
     * Highest progress value reported by the DRM callback for the current file; it is reset to 0
     * before each transfer so the bar restarts for every file.
     */
    private long mProgress = 0;
    /**
     * Position in downloadList of the file being transferred; it is set to 0 for a new list, after
     * the last file and on cancel.
     */
    private int downloadIndex = 0;
    /**
     * Reset to 0 per request; on resume it becomes the existing file length that the writer seeks
     * to.
     */
    private long download_size;

    /**
     * Set on the main thread by downloadRequest and read on the IO thread by download_with_HNDRM;
     * both path fields are nulled once a result or a cancel arrives.
     */
    private String download_url;
    private String download_path;

    /**
     * Decides success in downloadRequest; it is cleared before each file and set by
     * onDrmCompletion, or directly when the file on disk is already complete.
     */
    private boolean mIsSuccess = false;

    /**
     * Created lazily and refilled from each API response, so it always mirrors the last chapter
     * requested.
     */
    private ArrayList<DownloadEntity> downloadList;
    /**
     * Reused across the files of one sequence; dismissProgressDialog nulls it so the next sequence
     * builds a fresh one.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-null while the cancel wait dialog is shown; showDialog does nothing while it is set, so
     * at most one exists.
     */
    private AlertDialog loadingDialog;

    /**
     * Content-Length from the probe connection; HttpURLConnection reports -1 when the server sends
     * no length.
     */
    private long size_on_server;

    private Disposable backgroundTask;//RxJava 백그라운드 작업

    //DRM callback
    private final HNDRMCallBack hndrmCallBack = new HNDRMCallBack() {
        // Passed to createDRMFile and appendDRMFile; its completion result becomes mIsSuccess,
        // which the main-thread subscriber in downloadRequest reads.
        @Override
        public void onDrmCompletion(boolean isSuccess, HNDRMError hndrmError, HNDRMInfo hndrmInfo) {
            // The error is logged, but the success flag still comes from isSuccess.
            if( hndrmError != null ) {
                Map<String, Object> error = new HashMap<>();
                error.put("error", hndrmError.getMsg() );
                sendLog("HNDRM 암호화 에러", "DrmEncryptError", error );
            }
            mIsSuccess = isSuccess;
        }

        // Only larger values are kept, so the bar never moves backwards; the value is divided by
        // 1048576 like the maximum set in download_with_HNDRM, so 52428800 shows as 50 MB.
        @Override
        public void onDrmProgress(long progress) {
            if( mProgress < progress ) {
                mProgress = progress;
                // The update is posted to the UI thread and reads mProgress when it runs, so quick
                // successive reports may show only the latest value.
                mActivity.runOnUiThread(() -> {
                    if( progressDialog != null ) {
                        progressDialog.setProgress((int) Math.round(mProgress / 1048576.0));
                    }
                });
            }
        }
    };


    /**
     * The Activity is kept for dialogs and starting screens, and its application context for
     * everything else.
     */
    public HdrmDownload( Activity activity, WebView webView, String userId) {
        this.webView = webView;
        this.mActivity = activity;
        this.mContext= activity.getApplicationContext();
        this.mUserId = userId;

        this.sqlManager = SQLiteManager.getInstance(this.mContext);
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

	//로딩 다이얼로그 보여주기
	private void showDialog(String title) {
        // title must be non-null because isEmpty is called on it; an empty title keeps the text
        // from the layout.
        if( mActivity != null && loadingDialog == null ) {
            @SuppressLint("InflateParams")
            View view = LayoutInflater.from(mContext).inflate(R.layout.loading_dialog, null);
            TextView dialog_title = view.findViewById(R.id.dialog_title);
            if( !title.isEmpty() ) {
                dialog_title.setText(title);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            builder.setView(view);
            loadingDialog = builder.show();
        }
    }

	//로딩 다이얼로그 닫기
    private void hideDialog() {
        // Dismissal is guarded because the dialog's window may already be gone; the reference is
        // cleared so showDialog can create a new one.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 다운로드 요청 했을 때...네트워크 상황 체크 후 동작
    @SuppressLint("ObsoleteSdkInt")
    public void ConfirmDownload(final String link) {

        // The message is computed up front for every case, though only the blocking and confirming
        // branches display it.
        int networkSettings = PlayerMessageUtility.getNetworkSettings(mContext);
        String mMessage = PlayerMessageUtility.getDownloadMessage(mContext, networkSettings);

        // Wi-Fi and "alarm off, movie on" start at once; offline and both "movie off" settings
        // only show the message; "alarm on, movie on" asks for confirmation first; any other code
        // does nothing.
        switch (networkSettings) {
            case PlayerMessageUtility.NETWORK_WIFI:// wifi
                DownloadStep1(link);
                break;

            case PlayerMessageUtility.NETWORK_OFFLINE:
            case PlayerMessageUtility.NETWORK_ALARM_OFF_MOVIE_OFF:// wifi 가 아닌 경우
            case PlayerMessageUtility.NETWORK_ALARM_ON_MOVIE_OFF:// 네트워크 설정 안됨. 그냥 막는다.
                alert(mMessage);
                break;

            case PlayerMessageUtility.NETWORK_ALARM_OFF_MOVIE_ON:
                DownloadStep1(link);
                break;

            case PlayerMessageUtility.NETWORK_ALARM_ON_MOVIE_ON:
                new AlertDialog.Builder(mActivity)
                        .setTitle("알림")
                        .setMessage(mMessage)
                        .setPositiveButton("확인", (dialog, which) -> DownloadStep1(link))
                        .show();
                break;

        }
    }


    @SuppressLint("ObsoleteSdkInt")
    private void alert(String message) {
        new AlertDialog.Builder(mActivity)
                .setTitle("알림")
                .setMessage(message)
                .setPositiveButton("확인", null)
                .show();

    }


    // 다운로드 받기 위해 정보 가져오기 api 호출
    private void DownloadStep1(String downloadStr) {
        //download://231367/3/1/1/5       1/1/1/5
        String strApi = downloadStr.replace("download://", "");
        String[] arrayStr = strApi.split("/");
        // Links with any other number of segments are dropped without feedback.
        if (arrayStr.length == 5) {
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.courseCd = arrayStr[0];
            downloadInfo.takeCourseSeq = arrayStr[1];
            downloadInfo.chapterNo = arrayStr[2];
            downloadInfo.frameNo = arrayStr[3];
            downloadInfo.viewIndex = arrayStr[4];
            downloadInfo.downloadviewIndex = arrayStr[4];

            // Only course, enrollment sequence and chapter go to the API; the whole chapter's
            // frames come back and are all downloaded.
            doHttpPost(downloadInfo.courseCd, downloadInfo.takeCourseSeq, downloadInfo.chapterNo);
        }

    }

    /**
     * 다운로드시 필요한 정보 받아오기 위한 API호출
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void doHttpPost(String courseCd, String takeCourseSeq, String chapterNo) {
        // The bytes travel out through this map because fromCallable may not return null; after a
        // failed request the map is empty and the subscriber shows the "no video information"
        // toast.
        HashMap<String, byte[]> resultBytes = new HashMap<>();
        // Hashtable rejects null values, so a null argument throws here on the calling thread
        // before any request starts.
        Hashtable<String, String> hashtable = new Hashtable<>();
        hashtable.put("course_cd", courseCd);
        hashtable.put("take_course_seq", takeCourseSeq);
        hashtable.put("chapter_no", chapterNo);

        backgroundTask = Observable.fromCallable(() -> {
            try {
                HttpByteData httpData = new HttpByteData();
                byte[] result = httpData.httpPostBytes("https://api.learning-service.example/api/Study/CourseChapterFrameMovList", hashtable);
                resultBytes.put("result", result);
            } catch (Exception e) {
                e.printStackTrace();
                mActivity.runOnUiThread(() ->
                        Toast.makeText(mContext, "영상을 다운로드 할 수 없습니다. 다시 시도해 주세요.", Toast.LENGTH_LONG).show());
            }
            return resultBytes;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(resultMap -> {
            // The one-shot task has emitted its only value, so it is disposed before
            // backgroundTask is replaced by downloadRequest.
            backgroundTask.dispose();
            try {
                if( resultMap != null && resultMap.containsKey("result")) {
                    byte[] httpResult = resultMap.get("result");
                    // The body is decoded with the platform default charset and parsed as JSON for
                    // logging before Gson maps it; a malformed body throws into the catch below.
                    JSONObject resultOBJ = new JSONObject(new String(httpResult));

                    Log.w(TAG,"result JsonObject: "+resultOBJ.toString());

                    CourseMovieList courseItem = new Gson().fromJson(resultOBJ.toString(), CourseMovieList.class);

                    if( courseItem != null ) {
                        if( downloadList == null ) {
                            downloadList = new ArrayList<>();
                        }

                        // Clearing replaces any earlier chapter; every entity shares the
                        // course-level fields, and only movie path, frame number and index come
                        // from each item.
                        downloadList.clear();
                        for( CourseMovieList.MovieItem item : courseItem.getList() ) {
                            DownloadEntity entity = new DownloadEntity();
                            entity.setCourseCd(courseItem.getCourse_cd());
                            entity.setCourseNm( courseItem.getCourse_nm());
                            entity.setTakeCourseSeq( courseItem.getTake_course_seq() );
                            entity.setDownloadUrl( item.getMov_path() );
                            entity.setFrameNo( item.getFrame_no());
                            entity.setTotal_frame_count( courseItem.getTotalcnt_by_chapter() );
                            entity.setChapterNo( courseItem.getChapter_no() );
                            entity.setUserId( mUserId );
                            entity.setIndex( item.getIdx_by_chapter() );
                            entity.setIndexNm( courseItem.getIndex_nm() );
                            entity.setWeekStartDate( courseItem.getWeek_start_date() );
                            entity.setWeekEndDate( courseItem.getWeek_end_date() );
                            entity.setWeekNo( courseItem.getWeek_no() );
                            entity.setChasi( courseItem.getChasi() );
                            downloadList.add(entity);
                        }

                        // The sequence always starts from the first movie of the new list.
                        downloadIndex = 0;
                        downloadRequest(downloadIndex);
                    } else {
                        Toast.makeText(mContext, "영상을 다운로드 할 수 없습니다.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mContext, "영상 정보가 없습니다.", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Any parse or mapping failure, including a null movie list, is only reported
                // through the remote log and no toast is shown.
                e.printStackTrace();
                String error = e.getLocalizedMessage();

                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("error", error);
                sendLog("다운로드 전 학습 정보 가져오기 에러", "APICourseInfoError", hashMap );
            }
        });

    }

    /**
     * Every remote log goes out under the "_ERROR_" category with the given message, type and
     * detail map.
     */
    private void sendLog( String error, String logType, Map<String, Object> logMap ) {
        LogWrapper.getInstance( mContext ).sendLog( "_ERROR_", error, logType, logMap );
    }



    //내부 동영상 재생
    public void DownloadPlay(String downloadPlay) {
        //downloadplay://course_cd/take_course_seq/chapter_no/frame_no/view_index
        String strApi = downloadPlay.replace("downloadplay://", "");
        String[] arrayStr = strApi.split("/");

        if(arrayStr.length == 5) {
            int take_course_seq = 0;
            String chapter_no;

            // If parsing fails, take_course_seq stays 0 and chapter_no becomes "", and the lookup
            // runs with those values.
            try {
                take_course_seq = Integer.parseInt(arrayStr[1]);
                chapter_no = arrayStr[2];
            } catch (Exception e) {
                e.printStackTrace();
                chapter_no = "";
            }

            // The third argument is always 1 here.
            DownloadEntity dicStudyModel = this.sqlManager.getNewDownloadEntity(take_course_seq, chapter_no, 1);

            // 다운로드 받은 데이터가 없거나 혹은 파일이 실제로 없으면 다운로드 하게 한다.
            if (dicStudyModel.getTakeCourseSeq() == 0) {
                // The same five path segments are re-sent as a download link, so the normal
                // network check and full-chapter download run.
                ConfirmDownload("download://" + downloadPlay.replace("downloadplay://", ""));
            } else if (!new File(dicStudyModel.getDownloadPath()).exists()) {
                ConfirmDownload("download://" + downloadPlay.replace("downloadplay://", ""));
            } else {
                // The course code comes from the stored entity, not from the link.
                StartActivity(mActivity, take_course_seq, dicStudyModel.getCourseCd());
            }
        }
    }

	//컨텐츠 액티비티 시작하기
    public void StartActivity(Activity activity, int takeCourseSeq, String course_cd) {
        // Without an activity nothing is started.
        if( this.mActivity == null ) return;

        Intent intent = getDownloadPlayIntent(this.mActivity, takeCourseSeq, course_cd);
        this.mActivity.startActivity(intent);
    }


	//컨텐츠 액티비티를 구성할 Intent 객체 생성
    public Intent getDownloadPlayIntent(Activity activity, int takeCourseSeq, String course_cd) {
        // The extras carry the enrollment sequence as an int and the course code as a string.
        Intent intent = new Intent(activity, SeumDownloadCourseIndexActivity.class);
        intent.putExtra("take_course_seq", takeCourseSeq);
        intent.putExtra("course_cd", course_cd);
        return intent;
    }

    //다운로드 완료 후 처리
    private void DownloadCompleted(DownloadEntity entity) {
        // The entity was already saved with its path before the transfer; it is saved again here
        // with status 1.
        entity.setStatus( 1 );
        sqlManager.setNewDownloadEntity( entity );

        // Each completion triggers the next request from the main thread, so files download
        // strictly one after another.
        ++downloadIndex;
        if( downloadIndex < downloadList.size() ) {
            downloadRequest(downloadIndex);
        } else {
            Log.w(TAG, "모든 다운로드 완료!");
            // Dismissing also nulls the dialog, so a later sequence starts with a fresh one.
            dismissProgressDialog();
            downloadIndex = 0;
            Toast.makeText(mContext, "다운로드가 완료 되었습니다.", Toast.LENGTH_LONG).show();

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            String message = mContext.getString(R.string.download_complete_after_message);

            builder.setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton("확인", (dialog, which) -> {
                        // The page is reloaded only after the user confirms.
                        webView.reload();
                    })
                    .show();
        }
    }

    //다운로드 프로그래스 다이얼로그 생성하기
    private void createProgressDialog(DownloadEntity entity) {
        // For indexNm "Week 1", index 2 and 5 frames the title reads "Week 1 (2/5)"; the maximum
        // stays 0 until download_with_HNDRM learns the file size.
        if( progressDialog == null ) {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        progressDialog.setTitle(String.format(Locale.getDefault(),"%s (%d/%d)", entity.getIndexNm(), entity.getIndex(), entity.getTotal_frame_count()));
        progressDialog.setProgress(0);
        progressDialog.setMax(0);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling disposes the task; nothing here deletes the partial file, so a later request
        // resumes from it through getAppendPosition.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "취소", (dialog, which) -> {
            Log.e(TAG, "user cancel Download!");
            showDialog("다운로드 취소중입니다.\n잠시만 기다려 주세요.");
            cancelDownload();
        });
    }

    //프로그래스 다이얼로그 닫기
    private void closeProgressDialog() {
        if( this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    //프로그래스 다이얼로그 내리기
    private void dismissProgressDialog() {
        // Unlike closeProgressDialog, this also drops the reference so createProgressDialog builds
        // a new dialog.
        if( this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Prepares the entity at index, records it, and runs the transfer on an IO thread; an
     * out-of-range index throws inside the try and is only printed.
     */
    private void downloadRequest(int index) {
        try {
            if( downloadList == null || downloadList.size() == 0 ) return;

            Log.w(TAG, "downloadRequest start");
            DownloadEntity entity = downloadList.get(index);
            int take_course_seq = entity.getTakeCourseSeq();
            int frameNo = entity.getFrameNo();
            String chapterNo = entity.getChapterNo();

            PreferencesManager preferencesManager = new PreferencesManager(mContext);

            // With take_course_seq 3, chapter "1" and frame 2 the name is "3_1_2.mp4"; the SD-card
            // form puts "/" after its base, while the other appends directly to GetExternalDir.
            // The same name for the same frame is what lets a repeat request resume the file.
            if(preferencesManager.getCommon().isUseSdCard()) {
                download_path = String.format(Locale.getDefault(),"%s/%d_%s_%d.mp4", HNStorageMgr.getSdCardPath(mContext, BaseCommon.LoginID), take_course_seq, chapterNo, frameNo);
            } else {
                download_path = String.format(Locale.getDefault(),"%s%d_%s_%d.mp4",Utilities.GetExternalDir(mContext), take_course_seq, chapterNo, frameNo);
            }

            download_url = entity.getDownloadUrl();

            Log.w(TAG, "request downloadPath: "+download_path);
            Log.w(TAG, "request downloadUrl: "+download_url);

            CourseModel courseModel = new CourseModel();
            courseModel.setTake_course_seq( take_course_seq );
            courseModel.setUser_id( entity.getUserId() );
            courseModel.setCourse_cd( entity.getCourseCd() );
            courseModel.setCourse_nm( entity.getCourseNm() );
            courseModel.setStudy_start_date(entity.getWeekStartDate());
            courseModel.setStudy_end_date(entity.getWeekEndDate());
            // The course row and the entity with its path are written before the transfer; on
            // failure the entity is removed again by enrollment sequence and chapter.
            sqlManager.setNewCourseData( courseModel );

            entity.setDownloadPath(download_path);
            sqlManager.setNewDownloadEntity(entity);

            HashMap<String, Object> resultMap = new HashMap<>();

            download_size = 0;

            // Clears a leftover cancel dialog before the progress dialog for this file is
            // prepared.
            hideDialog();
            this.createProgressDialog(entity);

            // Cleared per file so an earlier file's result cannot count for this one.
            mIsSuccess = false;
            // The callable reads download_url and download_path from the fields while running on
            // the IO thread.
            backgroundTask = Observable.fromCallable(()-> {
                boolean isDownload = downloadDrmFile();
                resultMap.put("isDownload", isDownload);
                return resultMap;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(rstMap -> {
                backgroundTask.dispose();
                Log.w(TAG,"downloadTask finished...");

                // Success is decided by mIsSuccess from onDrmCompletion, reset for each file. Only
                // when it is true and the task also returned true does the next file start; if the
                // flag is true but the task returned false, neither branch runs and nothing further
                // happens.
                if( mIsSuccess ) {
                    Boolean isDownload = false;
                    if( rstMap != null && rstMap.containsKey("isDownload") ) {
                        isDownload = (Boolean) rstMap.get("isDownload");
                        if( isDownload == null ) isDownload = false;
                    }

                    download_url = null;
                    download_path = null;

                    if (isDownload) {
                        Log.d(TAG, "downloadAsyncTask finished! index= " + index);
                        DownloadCompleted(entity);
                    }
                } else {
                    Log.e(TAG, "downloadAsyncTask failed!");
                    download_url = null;
                    download_path = null;
                    this.dismissProgressDialog();
                    Toast.makeText(mContext, "다운로드가 실패 했습니다.", Toast.LENGTH_LONG).show();
                    this.sqlManager.removeNewDownloadEntity(take_course_seq, chapterNo);
                }
            });
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * DRM파일 다운로드 규격대로 파일 다운로드 함.
     *
     * @return boolean 다운로드 성공여부
     */
    private boolean downloadDrmFile() {
        // Delegates to the single transfer routine.
        return download_with_HNDRM();
    }

    private boolean download_with_HNDRM() {
        BufferedInputStream input = null;
        RandomAccessFile randomAccessFile = null;
        try {
            long skipBytes;

            // The first connection only reads Content-Length and is closed; the transfer uses a
            // second connection.
            URL url = new URL(download_url);
            HttpURLConnection connectURL = (HttpURLConnection) url.openConnection();
            size_on_server = connectURL.getContentLength();
            connectURL.disconnect();
            Log.d("DEBUG", "file size in server : " + size_on_server);

            MemoryStatus memoryStatus = new MemoryStatus();
            // Free external storage is compared with the server size before anything is written.
            long availableExternalMemorySize = memoryStatus.getAvailableExternalMemorySize();
            mActivity.runOnUiThread(() -> {
                if (progressDialog != null) {
                    // This runs on the UI thread. Sizes are in bytes, and equal sizes also count as
                    // too little space. A shortage goes through cancelDownload, which disposes the
                    // task, and the transfer below is not started; otherwise the progress dialog
                    // is shown here for the first time.
                    if(availableExternalMemorySize <= size_on_server) {
                        this.cancelDownload();

                        new AlertDialog.Builder(mActivity)
                                .setTitle("저장 공간 부족 확인")
                                .setMessage(String.format("현재 선택하신 파일의 용량은 %s이며, 저장 가능한 공간은 %s 입니다.\n\n저장 공간을 확보 하신 후 다시 시도해 주세요.", memoryStatus.getFileSizeFormat( size_on_server ), memoryStatus.getFileSizeFormat(availableExternalMemorySize)))
                                .setPositiveButton("확인", null)
                                .show();
                    } else {
                        progressDialog.setProgressNumberFormat("%1d MB/ %2d MB");
                        progressDialog.setMax((int) Math.round(size_on_server / 1048576.0));
                        progressDialog.show();
                    }
                }
            });
            // The same comparison is repeated on the worker so the transfer is skipped whenever
            // the posted UI block happens to run.
            if (availableExternalMemorySize <= size_on_server) return false;

            // For a 100 MB file with 40 MB already on disk, skipBytes is 41943040 and the request
            // asks for "bytes=41943040-".
            skipBytes = HNDRMMgr.getAppendPosition(download_path);     // 기존 컨텐츠 파일 사이즈 (Append 되기 전에)
            Log.i(TAG, "Contents Size ON SERVER ==== ContentsSize : " + size_on_server);
            Log.i(TAG, "previous contents Size Skip : " + skipBytes);

            // An already complete file needs no transfer; the flag is set here directly because no
            // DRM callback will report completion.
            if ((skipBytes == size_on_server)) {
                mIsSuccess = true;
                return true;
            }

            HttpURLConnection uRLConnection = (HttpURLConnection) url.openConnection();
            uRLConnection.setConnectTimeout(TIMEOUT_CONNECT);
            uRLConnection.setReadTimeout(TIMEOUT_CONNECT);


            // A non-empty local file is resumed with a Range request; otherwise the whole file is
            // fetched and written from the start.
            if (skipBytes > 0) {    // skip 이후에 append 하자.
                uRLConnection.setRequestProperty("Accept-Ranges", "bytes");
                uRLConnection.setRequestProperty("Range", "bytes=" + skipBytes + "-");
                uRLConnection.connect();
                input = new BufferedInputStream(uRLConnection.getInputStream());



                // Opened read-write and positioned at its current end so the received bytes are
                // appended after the existing part.
                randomAccessFile = new RandomAccessFile(download_path, "rw");         // path 정확히 설정
                download_size = randomAccessFile.length();
                randomAccessFile.seek(download_size);
                mProgress = 0;
                // Both the skip offset and the full server size are handed over so the append can
                // continue the existing file.
                this.appendDRMFile(input, randomAccessFile, skipBytes, size_on_server, this.hndrmCallBack, mContext);
            } else {
                input = new BufferedInputStream(uRLConnection.getInputStream());

                randomAccessFile = new RandomAccessFile(download_path, "rw");
                mProgress = 0;
                this.createDRMFile(input, randomAccessFile, "", size_on_server, this.hndrmCallBack, mContext);            // 기존 컨텐츠 파일 사이즈 (기존 파일이 없어서 "")
            }
            Log.i(TAG, "after append : " + new File(download_path).length());
            // true only means the write call returned without exception; downloadRequest still
            // requires mIsSuccess from the callback.
            return  true;
        } catch (Exception e) {
            // Any network or file error makes the task return false, which the subscriber treats
            // as a failure unless the callback already set mIsSuccess.
            e.printStackTrace();
            String error = e.getLocalizedMessage();

            Map<String, Object> error_map = new HashMap<>();
            error_map.put("error", error);
            sendLog("HNDRM 다운로드 에러", "DownloadHNdrmError", error_map );
        } finally {
            // Both streams are closed whether the transfer succeeded or failed.
            try {
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
                if (input != null) {
                    input.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Disposing keeps the subscriber from receiving the result, so neither completion nor failure
     * handling runs for this file.
     */
    private void cancelDownload() {
        Log.e(TAG, "downloadAsyncTask is cancelled!");
        if( this.backgroundTask != null && !this.backgroundTask.isDisposed() ) {
            backgroundTask.dispose();
        }

        // The index is reset and downloadList stays as it is until the next API response replaces
        // it.
        downloadIndex = 0;
        download_url = null;
        download_path = null;

        this.hideDialog();
        this.dismissProgressDialog();
        Toast.makeText(mContext, "다운로드가 취소 되었습니다.\n취소 하신 파일은 이후에 이어받기 할수 있습니다.", Toast.LENGTH_LONG).show();
    }

    /**
     * Holds the link segments as strings; the API call uses only course, sequence and chapter.
     */
    private static class DownloadInfo {
        String courseCd;
        String takeCourseSeq;
        String chapterNo;
        String frameNo;
        String viewIndex;
        String downloadviewIndex;

    }

}
