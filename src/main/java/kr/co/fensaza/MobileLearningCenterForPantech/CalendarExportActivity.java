/*
 * Exports the logged-in user's schedule, fetched from a server, into the device calendar as
 * one-hour events, and can remove events written by earlier exports. On creation it makes sure an
 * account of type com.google is stored, asks the server for the event IDs it holds from the last
 * export into deleteEventIdList, and loads the schedule into processTermsList and termList while
 * filling in the header and the last-sync label. The export button runs CalendarInsert. It first
 * asks the server to drop the old IDs and deletes those events on the device once the server
 * confirms, then inserts each schedule item through the calendar content provider. Only if every
 * insert succeeds does it record the sync history and post the new IDs, so getEventSyncResult can
 * reload them for the next export. Inserted IDs are also added to a comma-separated preference,
 * which the hidden delete button uses; five taps on the title reveal that button.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.fensaza.MobileLearningCenterForPantech.model.CalendarData;
import kr.co.fensaza.edubank.hunetlib.BaseActivity;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;
import kr.co.fensaza.edubank.hunetlib.utility.PreferenceUtils;
import kr.co.fensaza.hnmobileframework.json.HNJsonParser;
import kr.co.fensaza.hnmobileframework.network.HNApiCallMgr;
import kr.co.fensaza.hnmobileframework.network.HNCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarExportActivity extends BaseActivity {

    private LinearLayout ll_content_01;
    private LinearLayout loading;
    private TextView schedule_header;
    /**
     * Shows the last export time; it is hidden when there is no schedule or when loading the sync
     * date fails.
     */
    private TextView tv_recent_info;

    /**
     * Shared JSON helper used by the response callbacks of initData, getEventSyncResult and
     * deleteEventId, so it must be created in onCreate before any of those requests are sent.
     */
    private HNJsonParser mJsonParser;

    // 학습기수 리스트
    private ArrayList<String> termList;
    // 삭제할 이벤트 아이디 리스트
    private ArrayList<HashMap<String, String>> deleteEventIdList;
    // 이벤트 아이디 리스트
    private ArrayList<HashMap<String, String>> eventIdList;

    /**
     * Stays null until initData gets a successful response, which is why CalendarInsert checks for
     * both null and empty before exporting.
     */
    private ArrayList<CalendarData> processTermsList;
    private static final int REQUEST_ACCOUNT_CODE = 4643;
    /**
     * Counts taps on the title view; the delete button appears on the fifth tap, and later taps
     * only raise the count further.
     */
    private int count = 0;

    private Button btn_export;
    private Button btn_delete;
    private TextView tv_content_no;

    /**
     * Before any view lookup, the order of steps matters: the account check comes first, the
     * parser is created before either request callback can use it, and initUi must run before
     * initData because the initData callback writes to the views it finds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_export);

        // 구글 계정이 없을 때 진입
        if(PreferenceUtils.getGoogleAccount(getApplicationContext()).isEmpty()) {
            // From API 23 the app cannot list other apps' accounts freely, so the system chooser
            // is shown and the chosen name is stored in onActivityResult; older versions scan the
            // accounts directly instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                startActivityForResult(intent, REQUEST_ACCOUNT_CODE);
            } else {
                try {
                    // Stores the first account whose type is com.google and stops; if none
                    // matches, the preference stays empty and CalendarInsert will refuse to
                    // export.
                    Account[] account = AccountManager.get(CalendarExportActivity.this).getAccounts();
                    for (Account a : account) {
                        Log.w("DEBUG", "Account - name: " + a.name + ", type :" + a.type);
                        if(a.type.equals("com.google")) {
                            PreferenceUtils.setGoogleAccount(getApplicationContext(), a.name);
                            break;
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Sent before the schedule request, so the list of IDs to delete starts filling while the
        // screen is still loading.
        mJsonParser = new HNJsonParser();

        // 이벤트 아이디 호출한다.
        getEventSyncResult();

        // UI 초기화
        initUi();
        initData();
    }

    /**
     * UI 초기화
     */
    private void initUi() {
        // Every view that a server callback touches is cached here in a field; the center content
        // text is only set once, so it stays a local variable.
        loading = (LinearLayout)findViewById(R.id.loading);
        ll_content_01 = (LinearLayout)findViewById(R.id.schedule_center);
        schedule_header = (TextView) findViewById(R.id.schedule_header);
        TextView tv_center_content = (TextView)findViewById(R.id.tv_center_content);
        tv_content_no = (TextView)findViewById(R.id.tv_content_no);

        tv_recent_info = (TextView)findViewById(R.id.tv_recent_info);

        // The string resources hold HTML markup, so they are parsed with Html.fromHtml rather than
        // set as plain text.
        tv_center_content.setText(Html.fromHtml(getString(R.string.calendar_content_01)));
        tv_content_no.setText(Html.fromHtml(getString(R.string.calendar_content_no)));
        btn_export = (Button)findViewById(R.id.btn_export);
        btn_delete = (Button)findViewById(R.id.btn_delete);
    }

    /**
     * 일정 데이터를 호출한다.
     */
    private void initData() {
        // termList and eventIdList are recreated on each call, but processTermsList is only
        // created inside the success callback.
        termList = new ArrayList<>();
        eventIdList = new ArrayList<>();

        Map<String, Object> param = new HashMap<>();
        param.put("user_id", BaseCommon.LoginID);

        // The response comes back on the HNCallback; the loading view stays visible until either
        // branch of the callback hides it.
        HNApiCallMgr.getInstance(getApplicationContext()).requestUrl("https://calendar-api.example/api/CalendarData", Request.Method.POST, param, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> data) {
                String result = (String) data.get("result");

                try {
                    JSONObject resultJson = mJsonParser.getJsonObject(result);
                    String result_cd = mJsonParser.getJsonString(resultJson, "result_cd");
                    String user_nm = mJsonParser.getJsonString(resultJson, "user_nm");
                    String list = mJsonParser.getJsonString(resultJson, "List");

                    // Any result code other than "1" leaves the lists empty and the buttons
                    // unchanged; only the finally block then hides the loading view.
                    if(result_cd.equals("1")) {
                        JSONArray listArray = mJsonParser.getJsonArray(list);
                        // Used only as a seen-set, so that termList keeps each distinct
                        // process_term once, in the order it first appears.
                        HashMap<String, String> hashMap = new HashMap<>();

                        processTermsList = new ArrayList<>();
                        for(int i = 0; i < listArray.length(); i ++) {
                            JSONObject item = (JSONObject)listArray.get(i);

                            String process_year = mJsonParser.getJsonString(item, "process_year");
                            String process_term = mJsonParser.getJsonString(item, "process_term");
                            String date = mJsonParser.getJsonString(item, "date");
                            String title = mJsonParser.getJsonString(item, "title");

                            CalendarData calendarData = new CalendarData();
                            calendarData.setProcess_year(process_year);
                            calendarData.setProcess_term(process_term);
                            calendarData.setDate(date);
                            calendarData.setTitle(title);

                            processTermsList.add(calendarData);

                            // Example: items with terms 3, 3, 4 give three CalendarData entries
                            // but termList ["3", "4"].
                            if(!hashMap.containsKey(process_term)) {
                                hashMap.put(process_term, process_term);
                                termList.add(process_term);
                            }
                        }

                        // An empty schedule disables export, swaps in the no-content text and uses
                        // the header format that takes only the user name.
                        if(processTermsList.size() == 0) {
                            btn_export.setEnabled(false);
                            ll_content_01.setVisibility(View.GONE);
                            tv_content_no.setVisibility(View.VISIBLE);
                            tv_recent_info.setVisibility(View.GONE);
                            schedule_header.setText(
                                    String.format(Locale.getDefault(),
                                            getString(R.string.calendar_header_02),
                                            user_nm)
                            );
                        } else {
                            btn_export.setEnabled(true);
                            ll_content_01.setVisibility(View.VISIBLE);
                            tv_content_no.setVisibility(View.GONE);
                            tv_recent_info.setVisibility(View.VISIBLE);

                            // Builds a label such as "[3]기, [4]기" for terms 3 and 4, with the
                            // separator added after every entry except the last.
                            StringBuilder termBuilder = new StringBuilder();
                            for(int i = 0; i < termList.size(); i ++) {
                                termBuilder.append("[").append(termList.get(i)).append("]기");
                                if(i < termList.size() -1) {
                                    termBuilder.append(", ");
                                }
                            }

                            String info = String.format(Locale.getDefault(), getString(R.string.calendar_header_01), user_nm, termBuilder.toString());
                            schedule_header.setText(Html.fromHtml(info));

                            // 연동 이력 조회
                            getLastDate();
                        }
                    }
                } catch(Exception e) {
                    // Any parse or cast failure disables export, so CalendarInsert is never
                    // reached with partial data.
                    e.printStackTrace();
                    btn_export.setEnabled(false);
                } finally {
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> data) {
                // Network or server failure leaves processTermsList null and export disabled.
                Toast.makeText(CalendarExportActivity.this, "일정 데이터를 불러올 수 없습니다." +
                        " 인터넷 환경을 확인해주세요.", Toast.LENGTH_SHORT).show();
                loading.setVisibility(View.GONE);
                btn_export.setEnabled(false);
            }
        });
    }

    /**
     * 캘린더에 일정을 등록한다.
     */
    private void CalendarInsert(){
        // Reads the stored account name; it is empty when neither the chooser nor the account scan
        // stored one, and then nothing is written.
        if(PreferenceUtils.getGoogleAccount(getApplicationContext()).isEmpty()) {
            Toast.makeText(CalendarExportActivity.this, "일정 동기화를 할 수 없습니다. 구글 계정 없음", Toast.LENGTH_SHORT).show();
            return;
        }

        // Collects log details; the finally block sends an error log only when an exception key
        // was put here.
        Map<String, Object> param = new HashMap<>();

        try {

            if(processTermsList == null || processTermsList.size() == 0) {
                Log.e("DEBUG", "ProcessTermsList is null");

                Toast.makeText(CalendarExportActivity.this,
                        "일정 리스트가 없습니다. 해당 화면을 종료하고 다시 진입해 주세요.",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            // The dialog stays up until the finally block, and it covers the synchronous inserts
            // that follow.
            showProgressDialog("로딩중입니다.");

            // 기존 이벤트 아이디 삭제 실행
            deleteEventId();

            boolean isError = false;
            // Stops at the first item that fails. Events inserted before that item stay on the
            // device, in eventIdList and in the schedule preference, and no history or IDs are
            // sent to the server.
            for(CalendarData data : processTermsList) {
                String strDate = data.getDate();
                String strTitle = data.getTitle();

                // insertSchedule returns true on failure, so isError holds the outcome of the last
                // item tried.
                isError = insertSchedule(strDate, strTitle);
                if(isError) {
                    Toast.makeText(CalendarExportActivity.this, "일정 등록에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                    param.put("date", strDate);
                    param.put("title", strTitle);
                    LogWrapper.getInstance(getApplicationContext()).sendLog("_ERROR_", "일정 등록 실패", "일정 등록 실패", param);
                    break;
                }
            }

            // Sync history and the new IDs are only posted after every item was inserted.
            if(!isError) {
                saveScheduleSync();
                // 이벤트 아이디를 서버에 저장한다.
                saveEventId();
                Toast.makeText(CalendarExportActivity.this, "일정이 캘린더에 등록되었습니다.", Toast.LENGTH_LONG).show();
                // Queries the calendar ID again only to add it to the completion log.
                param.put("calendarId", String.valueOf(getCalendarId()));
                param.put("account", PreferenceUtils.getGoogleAccount(getApplicationContext()));
                LogWrapper.getInstance(getApplicationContext()).sendLog("_DEBUG_", "일정_등록_완료", "calendar_insert_complete", param);
            }

        } catch(SecurityException e) {
            // Thrown when calendar access is not granted at run time; it is logged like any other
            // exception through the finally block.
            e.printStackTrace();
            param.put("exception", e.getLocalizedMessage());
        } catch(Exception e) {
            e.printStackTrace();
            param.put("exception", e.getLocalizedMessage());
        } finally {
            dismissProgressDialog();
            if(param.size() > 0 && param.containsKey("exception")) {
                LogWrapper.getInstance(getApplicationContext()).sendLog("_ERROR_", "일정_등록_Exception", "일정_등록_Exception", param);
            }
        }
    }

    /***
     * 캘린더 아이디 호출
     */
    private long getCalendarId() {
        // Picks the same calendar that insertSchedule writes to. It is used here only for logging
        // and returns -1 when no visible calendar exists or the query fails.
        Cursor cursor = null;

        // 일정을 등록할 캘린더 아이디 찾기
        ContentResolver cr = getContentResolver();
        String[] mEventProjection = new String[] {
                CalendarContract.Calendars._ID,                           // 0
                CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
        };

        long calenderId = -1;

        try {
            // 우선 기본 캘린더 계정(Primary값이 1인 아이디)을 찾아서 삽입
            cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, mEventProjection, "visible = 1 AND isPrimary=1", null, CalendarContract.Calendars._ID + " ASC");

            // 없다면 등록 가능한 캘린더 계정 중 하나를 삽입
            if (cursor.getCount() <= 0) {
                Log.w("DEBUG", "Cursor count: " + cursor.getCount());
                // Fallback: the lowest visible calendar ID, whether or not it is primary.
                cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, mEventProjection, "visible = 1", null, CalendarContract.Calendars._ID + " ASC");
            }

            if (cursor.moveToFirst()) {
                calenderId = cursor.getLong(0);
                Log.w("DEBUG", "debug calendarId: " + calenderId);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return calenderId;
    }

    /**
     * 일정 등록
     *
     * @return 등록에 실패하면 true
     */
    private boolean insertSchedule(String strDate, String strTitle) {
        // Returns true (failure) for a missing date, which includes the literal text "null" as
        // well as null and empty values; the event start time is built from this date.
        if(strDate == null || strDate.isEmpty() || strDate.equals("null")) { // 예외처리
            return true;
        }

        // Holds the failure flag set in the catch blocks and returned after the finally block has
        // closed the cursor.
        AtomicBoolean isError = new AtomicBoolean(false);

        Cursor cursor = null;
        String[] mEventProjection = new String[] {
                CalendarContract.Calendars._ID,                           // 0
                CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
        };

        ContentValues event = new ContentValues();
        // The date is expected as yyyy-MM-dd; appending " 09:00" makes every event start at 9 in
        // the morning.
        String strDateTime = strDate + " 09:00"; // 오전 9시에 일정 설정

        try {
            ContentResolver cr = getContentResolver();

            // 우선 기본 캘린더 계정(Primary값이 1인 아이디)을 찾아서 삽입
            cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, mEventProjection, "visible = 1 AND isPrimary=1", null, CalendarContract.Calendars._ID + " ASC");

            // 없다면 등록 가능한 캘린더 계정 중 하나를 삽입
            if(cursor.getCount() <= 0) {
                cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, mEventProjection, "visible = 1", null, CalendarContract.Calendars._ID + " ASC");
            }

            long calenderId = -1;
            if (cursor.moveToFirst()) {
                calenderId = cursor.getLong(0);
                Log.w("DEBUG", "debug address: " + cursor.getString(1)+", calenderId: " + calenderId);
            }

            // Without any visible calendar nothing is inserted and the item counts as failed,
            // which stops the export loop.
            if (calenderId != -1) { // 캘린더 계정이 있다면
                // With the pattern hh and no am/pm marker, "09:00" parses as 9 in the morning; the
                // date is read in the default time zone, which is also stored with the event.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.KOREAN);
                Calendar cal = Calendar.getInstance();
                Date date = Objects.requireNonNull(df.parse(strDateTime));
                cal.setTime(date);
                long startMillis = cal.getTimeInMillis();
                String timeZone = TimeZone.getDefault().getID();

                Log.d("DEBUG", "===== calendar Id : " + calenderId);

                event.put(CalendarContract.Events.CALENDAR_ID, calenderId);         // 일정이 추가될 캘린더 계정 설정
                event.put(CalendarContract.Events.TITLE, strTitle);                 // 일정 제목 추가
                event.put(CalendarContract.Events.DESCRIPTION, "휴사평 일정");         // 일정 설명 추가
                event.put(CalendarContract.Events.DTSTART, startMillis);            // 일정 시작시간 설정
                // The end is the start plus 60 * 60 * 1000 = 3,600,000 ms, so each event lasts
                // exactly one hour.
                event.put(CalendarContract.Events.DTEND, startMillis + 60 * 60 * 1000); // 일정 종료시간 설정 (1시간 후)
                event.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);        // 이벤트 타임 존
                event.put(CalendarContract.Events.EVENT_END_TIMEZONE, timeZone);    // 이벤트 타임 존
                event.put(CalendarContract.Events.ALL_DAY, 0);                      // 0 for false, 1 for true

                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, event);
                // The provider returns the new event's URI, and its last path segment is the event
                // ID used for both later deletion routes.
                long eventId = Long.parseLong(uri.getLastPathSegment());

                // event_id 리스트에 값 추가
                HashMap<String, String> item = new HashMap<>();
                // Collected here for saveEventId, which posts the whole list once every insert has
                // succeeded.
                item.put("event_id", String.valueOf(eventId));
                item.put("event_date", strDate);
                eventIdList.add(item);

                // Builds a comma-separated ID list: empty becomes "101", and a later insert of 102
                // makes it "101,102". CalendarDelete splits on the same comma.
                String scheduleSeq = PreferenceUtils.getScheduleSeq(getApplicationContext());
                if(scheduleSeq.isEmpty()) {
                    scheduleSeq = String.valueOf(eventId);
                } else {
                    scheduleSeq += "," + eventId;
                }
                PreferenceUtils.setScheduleSeq(getApplicationContext(), scheduleSeq);

            } else {
                // 캘린더 계정이 없으면 실패로 처리
                return true;
            }
        } catch (ParseException e) {
            // A date that does not match yyyy-MM-dd hh:mm ends up here and marks the item as
            // failed.
            e.printStackTrace();
            isError.set(true);
        } catch (SecurityException e) {
            e.printStackTrace();
            isError.set(true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // False means the event was inserted and its ID recorded in both places.
        return isError.get();
    }

    /**
     * 이벤트 아이디 저장
     */
    private void saveEventId() {
        // 이벤트 아이디 저장 url
        final String url = "https://calendar-api.example/api/SaveEventId";

        // Posts eventIdList, the IDs inserted in this export, with the user and device ID, so a
        // later export can ask for them and delete them.
        JSONArray jsonArray = new JSONArray();
        JSONObject params = new JSONObject();

        try {
            for(HashMap<String, String> item : eventIdList) {
                JSONObject object = new JSONObject();
                try {
                    object.put("event_id", item.get("event_id"));
                    object.put("event_date", item.get("event_date"));
                    jsonArray.put(object);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }

            params.put("user_id", BaseCommon.LoginID);
            params.put("device_id", PreferenceUtils.getUUID(getApplicationContext()));
            params.put("list", jsonArray);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // The JSON body goes through Volley directly rather than the HNApiCallMgr form call used
        // elsewhere.
        final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                response -> {
                    Log.w("DEBUG", "saveEventId onResponse: " + response);

                    // A missing result_cd defaults to "0", which counts as failure and leaves
                    // eventIdList untouched.
                    String result_cd = mJsonParser.getJsonString(response, "result_cd", "0");

                    if(result_cd.equals("1")) {
                        // 일정이 등록되고 이벤트 아이디 서버에 저장 완료
                        if(eventIdList != null) {
                            // Clearing the list keeps a later export from posting these IDs a
                            // second time.
                            eventIdList.clear();
                        }

                        // 이벤트 아이디를 새롭게 불러온다.
                        getEventSyncResult();
                    }
                }, error -> Log.e("DEBUG", "saveEventId onErrorResponse: " + error.getMessage()));

        // A new request queue is built for each call.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        requestQueue.add(postRequest);
    }

    /**
     * 연동이력 저장
     */
    private void saveScheduleSync() {
        // Records an export for this user and device; on success the last-sync label is refreshed
        // with the new time.
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", BaseCommon.LoginID);
        param.put("device_id", PreferenceUtils.getUUID(getApplicationContext()));

        HNApiCallMgr.getInstance(getApplicationContext()).requestUrl("https://calendar-api.example/api/CalendarSyncHist", Request.Method.POST, param, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> data) {
                try {
                    String result = (String) data.get("result");
                    Log.w("DEBUG", "saveScheduleSync result: " + result);

                    HNJsonParser parser = new HNJsonParser();
                    JSONObject resultJson = parser.getJsonObject(result);
                    String result_cd = parser.getJsonString(resultJson, "result_cd");

                    if(result_cd.equals("1")) {
                        getLastDate();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> data) {
                Log.e("DEBUG", "연동이력저장 실패");
            }
        });
    }

    /**
     * 최근 연동 일자 조회
     */
    private void getLastDate() {
        // Fills tv_recent_info with the last export time and the term list, so termList must
        // already be filled by initData.
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", BaseCommon.LoginID);
        param.put("device_id", PreferenceUtils.getUUID(getApplicationContext()));

        HNApiCallMgr.getInstance(getApplicationContext()).requestUrl("https://calendar-api.example/api/GetLastSyncDate", Request.Method.POST, param, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> data) {
                try {
                    String result = (String) data.get("result");
                    Log.w("DEBUG", "getLastDate result: " + result);

                    HNJsonParser parser = new HNJsonParser();
                    JSONObject resultJson = parser.getJsonObject(result);
                    String result_cd = parser.getJsonString(resultJson, "result_cd");

                    // Any result code other than "1" leaves the label's current text as it is.
                    if(result_cd.equals("1")) {
                        String date = parser.getJsonString(resultJson, "date");
                        SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                        SimpleDateFormat setFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        try {
                            // Reformats a server date such as "yyyy-MM-dd'T'HH:mm:ss.SSS" into
                            // "yyyy-MM-dd HH:mm:ss", dropping the T and the milliseconds; if
                            // parsing fails, the raw server text is shown instead.
                            date = setFormat.format(transFormat.parse(date));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Unlike the header, terms here have no brackets: terms 3 and 4 give "3기,
                        // 4기".
                        StringBuilder termBuilder = new StringBuilder();
                        for(int i = 0; i < termList.size(); i ++) {
                            termBuilder.append(termList.get(i)).append("기");
                            if(i < termList.size() -1) {
                                termBuilder.append(", ");
                            }
                        }

                        String recent_title = String.format(Locale.getDefault(), getString(R.string.calendar_recent_title), date, termBuilder.toString());
                        tv_recent_info.setText(Html.fromHtml(recent_title));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    // Hides the label rather than leaving old or partial text.
                    tv_recent_info.setVisibility(View.GONE);
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> data) {
                Log.e("DEBUG", "내보내기 이력 불러오기 실패");
                tv_recent_info.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 이벤트 아이디 호출
     */
    private void getEventSyncResult() {
        // The list is cleared right away, so until the response arrives it is empty; an export
        // started before then skips the server and device deletion.
        if(deleteEventIdList == null) {
            deleteEventIdList = new ArrayList<>();
        } else {
            deleteEventIdList.clear();
        }

        Map<String, Object> param = new HashMap<>();
        param.put("user_id", BaseCommon.LoginID);
        param.put("device_id", PreferenceUtils.getUUID(getApplicationContext()));

        HNApiCallMgr.getInstance(getApplicationContext()).requestUrl("https://calendar-api.example/api/GetCalendarEventSyncResult", Request.Method.POST, param, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> data) {
                try {
                    String result = (String) data.get("result");

                    JSONObject resultJson = mJsonParser.getJsonObject(result);
                    String result_cd = mJsonParser.getJsonString(resultJson, "result_cd");

                    // Each entry keeps the event_id and event_date pair, the same shape that
                    // deleteEventId sends back to the server.
                    if(result_cd.equals("1")) {
                        String list = mJsonParser.getJsonString(resultJson, "list");
                        JSONArray listArray = mJsonParser.getJsonArray(list);

                        for(int i = 0; i <listArray.length(); i ++) {
                            final JSONObject item = (JSONObject) listArray.get(i);
                            final String event_id = mJsonParser.getJsonString(item, "event_id");
                            final String event_date = mJsonParser.getJsonString(item, "event_date");

                            HashMap<String,String> hashmap=new HashMap<String, String>();
                            hashmap.put("event_id", event_id);
                            hashmap.put("event_date", event_date);
                            deleteEventIdList.add( hashmap);
                        }
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> data) {
                Log.e("DEBUG", "이벤트 아이디 불러오기 실패");
            }
        });
    }

    /**
     * 이벤트 아이디 삭제
     */
    private void deleteEventId() {
        // 삭제할 이벤트 아이디가 없다면 이벤트 아이디 삭제 실행하지 않는다.
        if(deleteEventIdList.size() == 0) {
            // Nothing is sent when the server holds no IDs from a previous export.
            return;
        }

        // This array is built before the request and reused in the response callback as the list
        // of device events to delete.
        JSONArray jsonArray = new JSONArray();
        JSONObject params = new JSONObject();
        try {
            for(HashMap<String, String> item : deleteEventIdList) {
                JSONObject object = new JSONObject();
                try {
                    object.put("event_id", item.get("event_id"));
                    object.put("event_date", item.get("event_date"));
                    jsonArray.put(object);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }

            params.put("user_id", BaseCommon.LoginID);
            params.put("device_id", PreferenceUtils.getUUID(getApplicationContext()));
            params.put("list", jsonArray);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, "https://calendar-api.example/api/DeleteEventId", params,
                response -> {
                    Log.w("DEBUG", "deleteEventId onResponse: " + response);
                    JSONObject resultJson = mJsonParser.getJsonObject(response.toString());
                    String result_cd = mJsonParser.getJsonString(resultJson, "result_cd");

                    // Device events are deleted only after the server confirms it dropped their
                    // IDs; on any other code both the server record and the events stay.
                    if(result_cd.equals("1")) {
                        // 서버 삭제 완료 후 기기의 일정 삭제
                        try {
                            for(int i = 0; i < jsonArray.length(); i ++) {
                                JSONObject object = (JSONObject) jsonArray.get(i);
                                String strEventId = object.getString("event_id");
                                // Empty IDs are skipped. Deleting an event that no longer exists
                                // removes no rows and is not treated as an error.
                                if(!strEventId.isEmpty()){
                                    long eventId = Long.parseLong(strEventId);

                                    // 일정 삭제
                                    Uri deleteEventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                                    getContentResolver().delete(deleteEventUri, null, null);
                                }
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("DEBUG", "executeSuccess 이벤트 아이디 삭제 실패");
                    }
                }, error -> Log.e("DEBUG", "onErrorResponse: " + error.getMessage()));

        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        requestQueue.add(postRequest);
    }

    /**
     * Click handler for the layout's buttons and title; it routes by view ID.
     */
    public void onBtnClick(View v) {
        int id = v.getId();
        if (id == R.id.btnHome) {
            finish();
        } else if (id == R.id.btn_export) {
            // Export only starts when the calendar permission check returns true.
            if(isCalendarPermission()) {
                // If the server holds IDs from an earlier export, the user is asked to confirm
                // first, because export removes those earlier events.
                if(deleteEventIdList.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("알림").setMessage("이미 일정을 연동한 내역이 있습니다. 일정을 내보내시겠습니까?")
                            .setPositiveButton("확인", (dialog, which) -> runOnUiThread(() -> CalendarInsert())).setNegativeButton("취소", (dialog, which) -> dialog.dismiss());
                    builder.show();
                } else {
                    CalendarInsert(); // 캘린더 입력하는 함수
                }
            }
        } else if (id == R.id.btn_delete) {
            CalendarDelete();
        } else if (id == R.id.tv_title) {
            // 제목을 다섯 번 누르면 삭제 버튼 노출
            count ++;
            // Exact equality makes the fifth tap the only one that changes the button.
            if(count == 5) {
                btn_delete.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 일정 삭제
     */
    private void CalendarDelete() {
        // Deletes every event ID in the comma-separated preference written by insertSchedule, then
        // clears the preference. Events already deleted from the server list by deleteEventId may
        // appear here too.
        String scheduleSeq = PreferenceUtils.getScheduleSeq(getApplicationContext());

        if(scheduleSeq != null && !scheduleSeq.isEmpty()) {
            // Example: "101,102" gives two IDs; the empty piece that a stray comma would leave is
            // skipped inside the loop.
            final String[] eventIds = scheduleSeq.split(",");

            try {
                // Called from a click, which is already on the UI thread, so the Runnable runs at
                // once, before the toast and the reset below.
                runOnUiThread(() -> {
                    for(String item : eventIds) {
                        Log.w("DEBUG", "delete: " + item);
                        if(!item.isEmpty()) {
                            long eventId = Long.parseLong(item);

                            // 일정 삭제
                            Uri deleteEventUri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), eventId);
                            getContentResolver().delete(deleteEventUri, null, null);
                        }
                    }
                });
                Toast.makeText(CalendarExportActivity.this, "일정삭제 완료", Toast.LENGTH_SHORT).show();
                // Clearing the preference means a second tap on delete finds nothing to remove.
                PreferenceUtils.setScheduleSeq(getApplicationContext(), "");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the account chosen in the system chooser started in onCreate on API 23 and later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extra;
        String accountName;
        switch(requestCode) {
            case REQUEST_ACCOUNT_CODE:
                if(resultCode == RESULT_OK && data != null) {
                    try {
                        extra = data.getExtras();
                        // The chooser returns the account name under the key "authAccount", the
                        // value of AccountManager.KEY_ACCOUNT_NAME.
                        accountName = extra.getString("authAccount");
                        Log.w("DEBUG", "Account Name: " + accountName);

                        PreferenceUtils.setGoogleAccount(getApplicationContext(), accountName);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

        // Other request codes fall through to the base class unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calls finish explicitly after the default back handling.
        finish();
    }
}
