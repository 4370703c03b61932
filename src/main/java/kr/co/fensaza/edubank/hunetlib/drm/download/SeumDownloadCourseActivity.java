/*
 * Lists every downloadable course from SQLite, opens a course's index screen on tap, and manages
 * whether downloads use the SD card. The SD choice lives in a CommonVo held by PreferencesManager;
 * onCreate, the checkbox listener and a media broadcast receiver each read it, change it and write
 * it back. onResume refreshes the storage readouts and registers the receiver, which onPause
 * unregisters. RESULT_MOVE_HOME is passed up from the child screen so the whole chain closes back
 * to the caller.
 */
package kr.co.fensaza.edubank.hunetlib.drm.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.fensaza.edubank.hunetlib.R;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.CourseModel;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.storage.CommonVo;
import kr.co.fensaza.edubank.hunetlib.storage.HNStorageMgr;
import kr.co.fensaza.edubank.hunetlib.storage.PreferencesManager;
import kr.co.fensaza.edubank.hunetlib.utility.MemoryStatus;

public class SeumDownloadCourseActivity extends Activity {

    /**
     * Request code used to recognise the result of SeumDownloadCourseIndexActivity in
     * onActivityResult.
     */
    public static final int REQ_CODE_DOWNLOAD_COURSE_INDEX = 1000;

    /**
     * Set both by the home button and when a child returns this code, so each screen in the chain
     * finishes in turn.
     */
    public static final int RESULT_MOVE_HOME = 1;

    private CheckBox cb_sdcard_access;
    private LinearLayout layout_SdCard;
    private LinearLayout layout_SdCard_cb;

    private TextView tvMemoryStatus;
    private TextView tvSdMemoryStatus;

    private PreferencesManager preferencesManager;
    private DownloadListAdapter dataListAdapter;
    private ArrayList<CourseModel> dataList;

    // SQL Repository
    private SQLiteManager sqlManager;

    /**
     * Null whenever the activity is paused; registerReceiver builds a fresh instance because
     * onPause clears it.
     */
    private BroadcastReceiver mReceiver = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.seum_library_download_course_activity);

        //Preference
        preferencesManager = new PreferencesManager(this);
        // This copy is also used below to set the checkbox's first state, so that state reflects
        // the forced-off value when no SD card exists.
        CommonVo common = preferencesManager.getCommon();
        // SD 카드 저장소가 없으면 SD 카드 사용 안 함으로 설정
        if(!HNStorageMgr.isSdCardStorage(this)){
            common.setUseSdCard(false);
            preferencesManager.setCommon(common);
        }

        sqlManager = SQLiteManager.getInstance(getApplicationContext());

        tvMemoryStatus = findViewById(R.id.tvMemoryStatus);
        tvSdMemoryStatus = findViewById(R.id.tvSdMemoryStatus);
        cb_sdcard_access  = findViewById(R.id.cb_sdcard_access);
        layout_SdCard  = findViewById(R.id.layout_SdCard);
        layout_SdCard_cb  = findViewById(R.id.layout_SdCard_cb);


        final View btnHome = findViewById(R.id.btnHome);
        btnHome.setOnClickListener( (v) -> {
            setResult(RESULT_MOVE_HOME);
            finish();
        } );

        // 전체 다운로드 과정 표시
        dataList = sqlManager.getNewAllCourseData();
        dataListAdapter = new DownloadListAdapter();
        ListView listView = findViewById(R.id.listDownload);
        listView.setAdapter(dataListAdapter);

        // The adapter reads the dataList field directly, so a null entry in that list is skipped
        // here.
        listView.setOnItemClickListener((adapterView, itemView, position, id) -> {

            CourseModel item = dataListAdapter.getItem(position);

            if (item == null) {
                return;
            }

            String courseCd = item.getCourse_cd();
            int take_course_seq = item.getTake_course_seq();

            // 해당 수강권의 차시 화면으로 이동(SeumDownloadCourseIndexActivity)
            Intent intent = new Intent(SeumDownloadCourseActivity.this, SeumDownloadCourseIndexActivity.class);
            intent.putExtra("take_course_seq", take_course_seq);
            intent.putExtra("course_cd", courseCd);
            // A result is expected so the list can be reloaded, or the screen closed, in
            // onActivityResult.
            startActivityForResult(intent, REQ_CODE_DOWNLOAD_COURSE_INDEX);
        });

        // setChecked runs before the listener is attached, so the initial state does not write
        // preferences.
        cb_sdcard_access.setChecked(common.isUseSdCard());
        // Re-reads preferences rather than reusing the onCreate copy, so other changes made since
        // then are kept; it also fires when the receiver calls setChecked.
        cb_sdcard_access.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CommonVo common1 = preferencesManager.getCommon();

            common1.setUseSdCard(isChecked);

            preferencesManager.setCommon(common1);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQ_CODE_DOWNLOAD_COURSE_INDEX) {

            if (resultCode == RESULT_MOVE_HOME) {
                setResult(RESULT_MOVE_HOME);
                finish();

            } else {

            // Replacing the field is enough because getCount and getItem read dataList on each
            // call.
            dataList = sqlManager.getNewAllCourseData();
            dataListAdapter.notifyDataSetChanged();
            }

        }

    }


    // 다운로드 과정 리스트 표시 아답터
    private class DownloadListAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return dataList.size();
        }

        @Override
        public CourseModel getItem(int position)
        {
            return dataList.get(position);
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row's holder through its tag so findViewById runs only when a row
            // is first inflated.
            AdapterHolder holder = null;

            CourseModel item = getItem(position);

            if (null == convertView)
            {
                LayoutInflater inflater = (LayoutInflater) SeumDownloadCourseActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.seum_library_download_course_item, parent, false);

                holder = new AdapterHolder();
                holder.txtCourseNm = convertView.findViewById(R.id.txtCourseNm);
                convertView.setTag(holder);
            }
            else
            {
                holder = (AdapterHolder) convertView.getTag();
            }


            String courseNm = item.getCourse_nm();
            holder.txtCourseNm.setText(courseNm);

            return convertView;
        }

        private class AdapterHolder
        {
            private TextView txtCourseNm;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkMemoryStatus();
        // Runs on every resume; with the unregister in onPause this keeps exactly one registration
        // while the activity is visible.
        registerReceiver();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void registerReceiver(){
        if(mReceiver == null){
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    // On mount, the SD setting is forced off only if storage is still not usable
                    // as SD; on unmount it is always off. The checkbox is then synced to the
                    // result.
                    if(action != null) {

                        CommonVo common = preferencesManager.getCommon();
                        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                            if (!HNStorageMgr.isSdCardStorage(SeumDownloadCourseActivity.this)) {
                                common.setUseSdCard(false);
                                preferencesManager.setCommon(common);
                            }
                            checkSdMemoryStatus();

                        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                            common.setUseSdCard(false);
                            preferencesManager.setCommon(common);
                            checkSdMemoryStatus();
                        }

                        cb_sdcard_access.setChecked(common.isUseSdCard());
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file URI, and an IntentFilter without a matching data
        // scheme would not match them.
        filter.addDataScheme("file");
        registerReceiver(mReceiver, filter);
    }

    /**
     * Shows total and free external storage, then updates the SD card section too.
     */
    protected void checkMemoryStatus(){
        MemoryStatus memory = new MemoryStatus();
        long total = memory.getTotalExternalMemorySize();
        long remain = memory.getAvailableExternalMemorySize();
        String totalMem = memory.getFileSizeFormat(total);
        String remainMem = memory.getFileSizeFormat(remain);
        tvMemoryStatus.setText(String.format("총 용량 : %s, 남은 용량 : %s", totalMem, remainMem));
        checkSdMemoryStatus();
    }

    /**
     * Hides both SD rows, the readout and the checkbox, when no SD card storage is found, so the
     * choice cannot be changed then.
     */
    protected void checkSdMemoryStatus(){
        if(HNStorageMgr.isSdCardStorage(this)){
            MemoryStatus memory = new MemoryStatus();
            layout_SdCard.setVisibility(View.VISIBLE);
            layout_SdCard_cb.setVisibility(View.VISIBLE);
            long total = HNStorageMgr.getTotalSdcardMemorySize(this);
            long remain = HNStorageMgr.getRemainSdcardMemorySize(this);
            String totalMem = memory.getFileSizeFormat(total);
            String remainMem = memory.getFileSizeFormat(remain);

            tvSdMemoryStatus.setText(String.format("SD 카드 총 용 : %s, 남은 용량 : %s", totalMem, remainMem));
        }else{
            layout_SdCard.setVisibility(View.GONE);
            layout_SdCard_cb.setVisibility(View.GONE);
        }

    }
}
