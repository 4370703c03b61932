/*
 * Lists the downloaded chapters of one taken course from the local SQLite store and lets the user
 * play or delete each one. Tapping a row stores its chapter, fetches the server clock on an io
 * thread, saves the offset between device and server time, then asks SyncUtility to sync that
 * chapter. The sync callback either offers to remove a record whose video file is gone, or
 * confirms data charges and hands a drmplay URL to Player. The fields course_cd, take_course_seq
 * and chapter_no are shared state: the intent and the row tap set them, and the later callbacks
 * read them.
 */
package kr.co.fensaza.edubank.hunetlib.drm.download;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kr.co.fensaza.edubank.domain.DomainAddress;
import kr.co.fensaza.edubank.hunetlib.R;
import kr.co.fensaza.edubank.hunetlib.net.HttpByteData;
import kr.co.fensaza.edubank.hunetlib.player.Player;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.DownloadEntity;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.StudyIndexModel;
import kr.co.fensaza.edubank.hunetlib.utility.PreferenceUtils;
import kr.co.fensaza.edubank.hunetlib.utility.SyncUtility;

import org.json.JSONObject;

public class SeumDownloadCourseIndexActivity extends Activity {
    /**
     * Modes for syncListener: only ACTION_SYNC_PLAY makes a finished sync go on to the
     * missing-file check or to playback.
     */
    private final static int ACTION_SYNC_NONE = 1111;
    private final static int ACTION_SYNC_PLAY = 2222;

    public final static int RESULT_MOVE_HOME = 1;

    public final static int RESULT_RELOAD = 2;

    /**
     * Starts as ACTION_SYNC_NONE, so a sync result that arrives before any row tap only redraws
     * the list.
     */
    private int action_sync = ACTION_SYNC_NONE;
    private final static int CODE_REQ_WRITE_EXTERNAL_STORAGE = 3000;

    private int take_course_seq;
    private String course_cd;
    /**
     * Set by the row tap just before syncing, then read by DoRequestSync, syncListener and the
     * drmplay URL.
     */
    private String chapter_no;

    private ArrayList<DownloadEntity> dataList;
    private DownloadListAdapter dataListAdapter;

    private SQLiteManager sqlManager;
    private Player player;
    /**
     * Held so the subscriber can dispose its own subscription once the server time result has been
     * handled.
     */
    private Disposable backgroundTask;

    /**
     * Non-null only while the loading dialog is showing; ShowDialog and HideDialog use it as the
     * guard.
     */
    private AlertDialog loadingDialog;
    protected SyncUtility syncUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seum_library_download_course_index_activity);

        player = new Player(this);
        sqlManager = SQLiteManager.getInstance(getApplicationContext());

        // Must run before the query below, since course_cd and take_course_seq come only from the
        // intent extras.
        getIntent(getIntent());

        dataList = sqlManager.getNewDownloadCourseEntity(take_course_seq, course_cd);
        dataListAdapter = new DownloadListAdapter();

        ListView listView = findViewById(R.id.listDownload);
        listView.setAdapter(dataListAdapter);
        listView.setOnItemClickListener((adapterView, itemView, position, id) -> {
            chapter_no = dataListAdapter.getItem(position).getChapterNo();
            action_sync = ACTION_SYNC_PLAY;
            syncTimeInterval();
        });

        // Stays empty when no downloads are stored, so the title shows blank instead of failing on
        // get(0).
        String course_nm = "";
        if (dataList.size() > 0) {
            course_nm = dataList.get(0).getCourseNm();
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> {
            onBackPressed();
        });

        TextView txtCourseNm = findViewById(R.id.txtCourseNm);
        txtCourseNm.setText(course_nm);

        syncUtil = new SyncUtility(this);
        syncUtil.setSyncStatusEventListener(syncListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only redraws the rows already in dataList; nothing here queries the database again.
        dataListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only course_cd and take_course_seq change here; dataList keeps the rows loaded in
        // onCreate.
        getIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Every exit path sets RESULT_RELOAD, including the automatic close after the last chapter
        // is deleted.
        setResult(RESULT_RELOAD);
        finish();
    }

    /**
     * When there are no extras, the earlier values stay. A missing "take_course_seq" key gives 0,
     * and a missing "course_cd" key gives null.
     */
    private void getIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                course_cd = bundle.getString("course_cd");
                take_course_seq = bundle.getInt("take_course_seq", 0);
            }
        }
    }

    /**
     * The result comes back asynchronously through syncListener.onSyncStatus, which reads
     * chapter_no and action_sync.
     */
    private void DoRequestSync() {
        syncUtil.syncOne(false, true, course_cd, take_course_seq, chapter_no);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the system
     * request and returns false at once; the user's answer arrives later under request code 3000.
     */
    protected boolean isExternalStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ;
        // permission의 허가 상태에 따라 분기
        if(permission != PackageManager.PERMISSION_GRANTED) {
            // 권한 요청 다이얼로그를 띄운다.(CODE_REQ_WRITE_EXTERNAL_STORAGE 는 권한에 대한 응답을 받을 때 식별하기 위한 값)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, CODE_REQ_WRITE_EXTERNAL_STORAGE );

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //여기에 수동적으로 권한을 허용할 수 있도록 안내하는 메시지 출력
                Toast.makeText(this, "시스템 [설정] -> [권한]에서 [저장공간] 권한을 승인해 주세요.", Toast.LENGTH_LONG).show();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds a dialog only when none is showing, so a second call keeps the first dialog and its
     * title.
     */
    public void ShowDialog(String title, boolean cancelable){
        if(loadingDialog == null){
            View v = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);

            TextView dilaog_title = v.findViewById(R.id.dialog_title);
            dilaog_title.setText(title);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(cancelable);
            builder.setView(v);
            loadingDialog = builder.show();
        }
    }

    /**
     * Clearing the field lets the next ShowDialog build a new dialog.
     */
    public void HideDialog(){
        if( loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user waits until the server time request finishes.
     */
    private void syncTimeInterval(){
        Map<String,String> hmResult = new HashMap<>();
        ShowDialog("서버 시각 동기화 중입니다...", false);
        backgroundTask = Observable.fromCallable(() -> {

            String data = "";
            // Any network or JSON error is printed and leaves data as the empty string, which the
            // subscriber treats as failure.
            try {
                HttpByteData my_data = new HttpByteData();
                byte[] bytes = my_data.httpGetBytes(DomainAddress.SERVER_DATE_TIME);

                if(bytes != null && bytes.length > 0){
                    data = new String(bytes);
                    JSONObject jsonObject = new JSONObject(data);
                    data = jsonObject.getString("ServerDateTime");
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

            // The key is always written, so failure shows up as an empty value rather than a
            // missing key.
            hmResult.put("serverDateTime", data);

            return hmResult;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(resultMap -> {
            // Runs on the main thread after the result is delivered, so the dialog is hidden
            // whether the request succeeded or failed.
            backgroundTask.dispose();
            HideDialog();

            String result = null;
            try{
                if(resultMap != null && resultMap.containsKey("serverDateTime"))
                    result = resultMap.get("serverDateTime");

                if(result == null || "".equals(result)){
                    Toast.makeText(this, "서버 시각 동기화 실패했습니다.", Toast.LENGTH_SHORT).show();
                }else{
                    // If the device clock reads five seconds later than the parsed server time,
                    // interval is 5000 ms; it is negative when the device is behind. The server
                    // string is parsed in the device's default time zone.
                    Calendar curCal = Calendar.getInstance();
                    Calendar srvCal = (Calendar) curCal.clone();

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    srvCal.setTime(Objects.requireNonNull(dateFormat.parse(result)));
                    long interval = curCal.getTimeInMillis() - srvCal.getTimeInMillis();

                    // The offset is saved before DoRequestSync, so the sync that follows can use
                    // it.
                    PreferenceUtils.setTimeInterval(getApplicationContext(), interval);

                    DoRequestSync();
                }
            }catch (ParseException ex){
                ex.printStackTrace();
                Toast.makeText(this, "서버 시각 동기화 실패했습니다.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * When synced is false nothing happens: the list is not redrawn and no prompt appears.
     */
    public SyncUtility.SyncResultEventListener syncListener = new SyncUtility.SyncResultEventListener() {
        /**
         * 동기화 콜백
         * @param synced 동기화 처리 유무
         */
        @Override
        public void onSyncStatus(boolean synced) {
            if(synced){
                dataListAdapter.notifyDataSetChanged();
                if(action_sync == ACTION_SYNC_PLAY){
                    StudyIndexModel sim = sqlManager.GetDownStudyIndexData(take_course_seq, chapter_no, true);
                    // The deletion prompt appears only when a stored record exists
                    // (take_course_seq above 0) and its file is missing; every other case,
                    // including no record, goes to the playback prompt.
                    if (sim.take_course_seq > 0 && !(new File(sim.full_path)).exists()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SeumDownloadCourseIndexActivity.this);
                        builder.setCancelable(false);
                        builder.setTitle("알림")
                                .setMessage("다운로드 받은 동영상이 존재하지 않습니다. 삭제하시겠습니까?")
                                .setPositiveButton("확인", (dialog, which) -> {
                                    sqlManager.DeleteDownStudyIndexData(take_course_seq, chapter_no);

                                    Toast.makeText(SeumDownloadCourseIndexActivity.this, "삭제가 완료 되었습니다.", Toast.LENGTH_LONG).show();

                                    // Once the course's last chapter record is gone, the course
                                    // record is deleted too and the screen closes with
                                    // RESULT_RELOAD.
                                    if (sqlManager.GetDownStudyIndexDataCount(take_course_seq) <= 0) {
                                        sqlManager.DeleteDownTakeCourseData(take_course_seq);
                                        onBackPressed();
                                    } else {
                                        dataListAdapter.notifyDataSetChanged();
                                    }
                                })
                                .setNeutralButton("취소", null)
                                .show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SeumDownloadCourseIndexActivity.this);
                        builder.setCancelable(false);
                        builder.setTitle("알림")
                                .setMessage("3G/LTE 에서 다운로드 학습시 스트리밍 대비 적은 비용이지만 데이터 이용료가 발생합니다.")
                                .setPositiveButton("확인", (dialog, which) -> {
                                    String url = String.format("drmplay://%s/%s/%s/%s", course_cd, take_course_seq, chapter_no, 1);

                                    player.ConfirmDrmPlayer(url, 2);
                                })
                                .setNeutralButton("취소", null)
                                .show();
                    }
                }
            }
        }
    };

    /**
     * Reads dataList directly, so rows removed from that list disappear after
     * notifyDataSetChanged.
     */
    private class DownloadListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public DownloadEntity getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position, since entities are looked up by position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DownloadEntity item = getItem(position);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            AdapterHolder adapterHolder;

            // A recycled row keeps its holder in the view tag, so findViewById runs only when the
            // row is first inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.seum_library_download_course_index_item, parent, false);

                adapterHolder = new AdapterHolder();
                adapterHolder.txtChapterNo = convertView.findViewById(R.id.txtChapterNo);
                adapterHolder.txtChapterNm = convertView.findViewById(R.id.txtChapterNm);
                adapterHolder.btnDelete = convertView.findViewById(R.id.btnDelete);

                convertView.setTag(adapterHolder);
            } else {
                adapterHolder = (AdapterHolder) convertView.getTag();
            }

            // For week 2 and chasi 3, this gives "2주차 3차시"; the same text is used in the row and
            // in the delete prompt.
            final String item_info = String.format(Locale.getDefault(), "%s주차 %s차시", item.getWeekNo(), item.getChasi());

            // The listener is set again on every bind, so a recycled row deletes the item it
            // currently shows.
            adapterHolder.btnDelete.setOnClickListener(v -> {
                new AlertDialog.Builder(SeumDownloadCourseIndexActivity.this).setTitle("알림").setMessage(String.format(Locale.getDefault(), "%s %s\n동영상을 삭제 하시겠습니까?", item_info, item.getCourseNm())).setPositiveButton("삭제", (dialog, which) -> {
                    try {
                        // If a file fails to delete, the error is printed and the database rows
                        // are still removed afterwards.
                        ArrayList<DownloadEntity> downloadEntities = sqlManager.getNewDownloadEntity(item.getTakeCourseSeq(), item.getChapterNo());

                        if (downloadEntities != null) {
                            for (DownloadEntity downloadEntity : downloadEntities) {
                                Log.w("DEBUG", "delete download path: " + downloadEntity.getDownloadPath());
                                File file = new File(downloadEntity.getDownloadPath());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    sqlManager.removeNewDownloadEntity(item.getTakeCourseSeq(), item.getChapterNo());

                    Toast.makeText(SeumDownloadCourseIndexActivity.this, "삭제가 완료 되었습니다.", Toast.LENGTH_SHORT).show();

                    // When no downloads remain for the course, its course record is removed and
                    // the screen closes; otherwise only this entity leaves the in-memory list.
                    if (sqlManager.getNewDownloadCount(item.getTakeCourseSeq(), item.getCourseCd()) <= 0) {
                        sqlManager.removeNewCourseData(item.getTakeCourseSeq(), item.getCourseCd());
                        onBackPressed();
                    } else {
                        // The entity is removed from the in-memory list instead of reloading it,
                        // so the list matches the database without another query.
                        dataList.remove(item);
                        dataListAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("취소", null).show();
            });

            adapterHolder.txtChapterNo.setText(item_info);
            adapterHolder.txtChapterNm.setText(item.getIndexNm());

            return convertView;
        }

        private class AdapterHolder {
            private TextView txtChapterNo;
            private TextView txtChapterNm;
            private ImageView btnDelete;
        }
    }
}
