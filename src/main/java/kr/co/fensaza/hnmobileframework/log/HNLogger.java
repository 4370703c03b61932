/*
 * Keeps a queue of log entries, each a JSON object string built from a map, mirrored line by line
 * in one file under the app's internal files directory, and uploads it to a log server in the
 * background. sendLog appends an entry, rewrites the file and arms a repeating Timer; each tick
 * runs sendPendingLog, which starts either SendLogTask, posting up to MAX_SEND_CNT entries as a
 * form, or SendxAPILogTask, posting the oldest entry as JSON with a bearer token. A task removes
 * entries from the head of the queue only after the server reports success, then rewrites the
 * file. On failure the timer is cancelled and restarted after a delay, and the token path first
 * refreshes or refetches its tokens, which are kept in SharedPreferences. initialize sets the
 * directory that every file path here is built from.
 */
package kr.co.fensaza.hnmobileframework.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import kr.co.fensaza.hnmobileframework.R;
import kr.co.fensaza.hnmobileframework.network.Background;
import kr.co.fensaza.hnmobileframework.utils.HNFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are made inside this package through the two-argument constructor, since the
 * one-argument one is private.
 */
@SuppressWarnings("unused")
class HNLogger {
    private static final String TAG = HNLogger.class.getSimpleName();

    /*
     ** 캐시파일을 사용할 폴더
    */
    private static final String LOG_DIR = "LOG"; // Log 데이터를 저장할 폴더명

    /*
     ** 캐시파일명
    */
    private static final String LOG_FILE_NAME = "current.log"; // Log 데이터를 저장할 파일명

    /*
     ** log 전송시 현재 로그 개수를 넘길 경우 때문에 로그 전송 횟수로 설정.
     */
    private final static int MAX_SEND_CNT = 20;

    /*
     ** log 전송시 최대 자장가능 용량의 최대치를 설정
     */
    private final static int MAX_LOG_FILE_SIZE = 10 * 1024 * 1024;

    /*
     ** MAX_LOG_FILE_SIZE 를 넘었을 때 삭제 할 개수를 설정
     */
    private final static int MAX_LOG_FILE_SIZE_OVER_REMOVE_CNT = 10;

    /*
    ** 로그 전송 실패시 대기 딜레이 timer
    */
    private final static int SEND_ERROR_DELAY = 30000;
    /**
     * Shorter retry delay chosen by SendxAPILogTask.postWork when the failed attempt has just
     * obtained a new token, so the send is retried after 3 s instead of 30 s.
     */
    private final static int SEND_GET_AUTH_TOKEN_DELAY = 3000;

    /**
     * Used as both the connect and the read timeout, in milliseconds, for every HTTP request here.
     */
    private final static int TIME_OUT = 30000;

    /**
     * Period in milliseconds between timer ticks, each of which calls sendPendingLog.
     */
    private int repeatTimeInterval;
    private final Context context;
    /**
     * Log directory set by initialize; getCurrentLogFile builds the queue file's path from it.
     */
    private File dir;
    /**
     * Pending entries in arrival order, oldest at index 0, matching the lines of the log file.
     * After initialize, changes happen in sendLog, in getCurrentLogFile and in the send tasks
     * while this logger's lock is held, because the caller of sendLog, the timer thread and the
     * tasks all touch it.
     */
    private ArrayList<String> pendingLogs;
    /**
     * Non-null while a repeating schedule exists; stopTimer nulls it so the next startTimer can
     * build a fresh Timer.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Set while a send task is in flight so later ticks do not start overlapping uploads; cleared
     * in each task's postWork or cancel.
     */
    private boolean isSendingLog = false;
    /**
     * True from startTimer until a send succeeds or a tick finds the queue empty; while true,
     * sendLog does not call startTimer again.
     */
    private boolean isDelayTimer;
    /**
     * Set when a token request succeeds and consumed by SendxAPILogTask.postWork to pick the
     * shorter retry delay.
     */
    private boolean isGetAuthToken;

    /**
     * The default period is 10 seconds; the list stays empty until initialize reads the file.
     */
    private HNLogger(Context context) {
        super();
        this.context = context;
        repeatTimeInterval = 1000 * 10; /* 1000->1second */
        pendingLogs = new ArrayList<>();
    }

    /**
     * Replaces the default period with the caller's value in milliseconds.
     */
    HNLogger(Context context, int repeatTimeInterval) {
        this(context);
        this.repeatTimeInterval = repeatTimeInterval;
    }

    /**
     * The directory is null only when context is null; then HNLogMgr.isPossibleToSendLog becomes
     * false and the list is left as constructed.
     */
    void initialize() {
        dir = getInternalLogDir();
        if (dir != null) {
            HNLogMgr.isPossibleToSendLog = true;
            pendingLogs = loadLogFile();
        } else {
            HNLogMgr.isPossibleToSendLog = false;
        }
    }

    /*
    ** 로그를 저장하고 전송 타이머를 시작
    */
    synchronized void sendLog(Map map) {
        // Fetched before appending because getCurrentLogFile creates a missing file and, when the
        // file is over MAX_LOG_FILE_SIZE, first drops the ten oldest entries from pendingLogs.
        final File logDataFile = getCurrentLogFile();
        // Reloading an empty list from the file keeps any stored lines, since the rewrite below
        // replaces the file with the list's contents.
        if (pendingLogs == null || pendingLogs.size() == 0) {
            pendingLogs = loadLogFile();
        }
        pendingLogs.add(logStringFromMap(map));
        // The whole list is written back after each append, so the file holds the full queue when
        // this call returns.
        saveLogFile(logDataFile, pendingLogs);
        // While a timer is armed or waiting to restart nothing new is scheduled; otherwise the
        // first tick comes about one second later.
        if (!isDelayTimer) {
            startTimer(1000);
        }
    }

    /*
    ** 로그전송 재시도를 위한 타이머 시작
    */
    private void startTimer(int delay) {
        // Marked before the delay elapses so sendLog calls during the wait do not schedule again.
        isDelayTimer = true;
        // A Handler built with no arguments posts to the Looper of the calling thread, so that
        // thread must have one.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            // A running Timer is left alone, so repeated calls do not stack schedules; only after
            // stopTimer has nulled it is a new one made, firing at once and then every
            // repeatTimeInterval ms.
            if (timer == null) {
                setTimerTask();
                timer = new Timer();
                timer.schedule(timerTask, 0, repeatTimeInterval);
            }
        }, delay);
    }

    /*
    ** 로그전송 재시도를 위한 타이머 종료
    */
    private void stopTimer() {
        try {
            if (timer != null) {
                // A cancelled Timer cannot be scheduled again, so the reference is dropped and
                // startTimer builds a new one.
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    ** 로그 전송을 위한 타이머 생성
    */
    private void setTimerTask() {
        // A TimerTask cannot be scheduled a second time, so a fresh one is made for each new
        // Timer.
        timerTask = new TimerTask() {
            public void run() {
                sendPendingLog();
            }
        };
    }

    /**
     * Uploads the first sendCnt entries in one form-encoded POST to HNLogMgr's log server URL and,
     * on a JSON reply whose success field is true, removes them from the queue. It holds the
     * logger weakly; once the logger is collected, doInBackground returns false and postWork does
     * nothing.
     */
    private static class SendLogTask extends Background<Boolean, Void> {
        private final WeakReference<HNLogger> weakReference;
        /**
         * Set by sendPendingLog to the smaller of the queue size and MAX_SEND_CNT before the task
         * starts.
         */
        private int sendCnt = 0;

        private SendLogTask(HNLogger logger) {
            weakReference = new WeakReference<>(logger);
        }

        public void setSendCount(int count) {
            sendCnt = count;
        }

        @Override
        protected Boolean doInBackground() {
            final HNLogger logger = weakReference.get();
            if (logger == null) return false;

            BufferedOutputStream os = null;
            BufferedReader br = null;
            boolean result = false;
            try {
                String data;
                // Body example for two entries: recordNum=2&base64encoded=N&L0=<first entry
                // URL-encoded>&L1=<second entry URL-encoded>; entries are sent as their JSON text,
                // only percent-encoded.
                data = "recordNum=" + sendCnt + "&base64encoded=N";
                for (int i = 0; i < sendCnt; i++) {
                    // If the queue shrank below sendCnt after it was measured, for instance
                    // because getCurrentLogFile trimmed old entries, false is returned before any
                    // request is made.
                    if (logger.pendingLogs.size() < sendCnt) return false;
                    data += "&L" + i + "=" + URLEncoder.encode(logger.pendingLogs.get(i), "UTF-8");
                }

                final HttpURLConnection conn = (HttpURLConnection) (new URL(HNLogMgr.getLogServer().getUrl())).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(TIME_OUT);
                conn.setReadTimeout(TIME_OUT);
                conn.connect();
                os = new BufferedOutputStream(conn.getOutputStream());
                os.write(data.getBytes(StandardCharsets.UTF_8));
                os.flush();

                final StringBuffer response = new StringBuffer();
                // getResponseCode waits for the server's reply; a timeout or network error here
                // lands in the catch below.
                final int responseCode = conn.getResponseCode();

                String inputLine;/* 이 부분에서 로그 전달 결과가 전달된다. */
                if (responseCode == HttpURLConnection.HTTP_OK) { // 정상 호출
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    while ((inputLine = br.readLine()) != null) {
                        response.append(inputLine);
                    }
                    // The reply must be a JSON object with a boolean success field; anything else
                    // throws JSONException, handled like a network error.
                    JSONObject jo = new JSONObject(response.toString());
                    result = jo.getBoolean("success");
                    if (result) {
                        Log.d(TAG, "sendCnt:" + sendCnt);
                        Log.d(TAG, "pendingLogs_size:before:" + logger.pendingLogs.size());
                        // Removes exactly sendCnt entries from the head, which are the ones just
                        // sent as long as nothing else removed head entries meanwhile. The list and
                        // its file are shared with sendLog on the main thread, hence the lock.
                        synchronized (logger) {
                            for (int i = 0; i < sendCnt; i++) {
                                logger.pendingLogs.remove(0);
                            }
                            Log.d(TAG, "pendingLogs_size:after:" + logger.pendingLogs.size());
                            logger.saveLogFile(logger.getCurrentLogFile(), logger.pendingLogs);
                        }
                    } else {
                        // A reply with success false stops the timer and keeps the entries;
                        // postWork then restarts the schedule after SEND_ERROR_DELAY.
                        logger.stopTimer();
                    }
                } else {
                    // Non-200 codes also stop the timer and keep the entries; the error stream's
                    // body is only logged.
                    logger.stopTimer();
                    Log.e(TAG, "responseCode:" + responseCode);
                    br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8));
                    while ((inputLine = br.readLine()) != null) {
                        response.append(inputLine);
                    }
                    Log.e(TAG, response.toString());
                }
            } catch (Exception e) {
                logger.stopTimer();                  // 에러발생시 타이머를 잠시 종료한다.
                e.printStackTrace();
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void postWork(Boolean success) {
            final HNLogger logger = weakReference.get();
            if (logger == null) return;

            if (!success) {
                logger.startTimer(SEND_ERROR_DELAY);            // 정상적 로그전송이 이루어지지 않으면 잠시 대기후 추가 전송한다.
            } else {
                logger.isDelayTimer = false;
            }
            logger.isSendingLog = false;
        }

        @Override
        public void cancel() {
            super.cancel();
            final HNLogger logger = weakReference.get();
            if (logger == null) return;

            logger.isSendingLog = false;
        }
    }

    /**
     * Sends only the oldest entry, wrapped as {"topic": ..., "field": <entry as a JSON object>},
     * to the URL in the kafka_auth_url resource with the stored access token. Token problems are
     * handled inline on the calling thread through getApiToken or getRefreshToken, so postWork can
     * retry sooner once a token was obtained.
     */
    private static class SendxAPILogTask extends Background<Boolean, Void> {
        private final WeakReference<HNLogger> weakReference;

        private SendxAPILogTask(HNLogger logger) {
            this.weakReference = new WeakReference<>(logger);
        }

        @Override
        protected Boolean doInBackground() {
            final HNLogger logger = weakReference.get();
            if (logger == null) return false;

            DataOutputStream dos = null;
            BufferedReader br = null;
            boolean result = false;
            try {
                if (logger.pendingLogs.size() == 0)            // 로그가 없으면 종료한다.
                    return false;
                String logString = logger.pendingLogs.get(0);                    // 일단 1개만 전송한다.

                final String url = logger.context.getString(R.string.kafka_auth_url);
                final URL requestUrl = new URL(url);
                final HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();

                // 저장된 인증 토큰을 불러온다. 없으면 새로 발급받는다.
                final String token = loadAuthToken(logger.context);
                // Without a stored access token nothing is posted: the timer stops, a new token
                // pair is requested, and returning false sends postWork down its retry branch, 3 s
                // if the request succeeded, else 30 s.
                if (token == null) {
                    Log.i("DEBUG", "token is null");
                    logger.stopTimer();
                    logger.getApiToken();
                    return false;
                }

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("sun.net.http.retryPost", "false");
                conn.setConnectTimeout(TIME_OUT);
                conn.setReadTimeout(TIME_OUT);


                final JSONObject send = new JSONObject();
                send.put("topic", HNLogMgr.getLogServer().getTopic());
                // The stored line is parsed back into a JSON object so it nests as an object
                // rather than a quoted string; a line that is not valid JSON throws JSONException
                // here.
                send.put("field", new JSONObject(logString));

                dos = new DataOutputStream(conn.getOutputStream());
                dos.write(send.toString().trim().getBytes(StandardCharsets.UTF_8));
                dos.flush();

                final int responseCode = conn.getResponseCode();
                final StringBuffer sb = new StringBuffer();

                Log.w("DEBUG", "responseCode: " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) { // 정상 호출
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));

                    String inputLine;/* 이 부분에서 로그 전달 결과가 전달된다. */
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }

                    Log.w("DEBUG", "result: " + sb.toString());

                    JSONObject jo = new JSONObject(sb.toString());
                    String res = jo.getString("result");

                    // The result field is matched by substring, so any value containing success
                    // counts, such as success or successful.
                    if (res.contains("success")) {
                        result = true;
                        synchronized (logger) {
                            // Only the head entry is removed, matching the single entry just sent;
                            // the rest wait for later ticks.
                            String json = logger.pendingLogs.remove(0);                // 성공이면 해당 로그를 지우고
                            Log.d(TAG, json);
                            logger.saveLogFile(logger.getCurrentLogFile(), logger.pendingLogs);// 저장한다.
                        }
                    } else {
                        // Any other result is treated as a token problem: the timer stops and the
                        // access token is refreshed before postWork schedules the retry.
                        logger.stopTimer();
                        logger.getRefreshToken();
                    }

                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A 401 and every other non-200 code take the same path as a rejected result:
                    // stop the timer and refresh the token.
                    logger.stopTimer();
                    logger.getRefreshToken();
                } else {
                    logger.stopTimer();                  // 에러발생시 타이머를 잠시 종료한다.
                    logger.getRefreshToken();
                }
            } catch (JSONException e) {
                // Any JSONException drops the head entry, whether the stored line failed to parse
                // or the reply lacked a result field, so one unparsable line does not stay at the
                // head forever.
                synchronized (logger) {
                    logger.pendingLogs.remove(0);
                    logger.saveLogFile(logger.getCurrentLogFile(), logger.pendingLogs);
                }
                logger.stopTimer();                  // 에러발생시 타이머를 잠시 종료한다.
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                // Other failures, including I/O errors, keep the entry and leave result false for
                // the delayed retry.
                logger.stopTimer();                  // 에러발생시 타이머를 잠시 종료한다.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String errorMessage = errors.toString();
                Log.e(TAG, errorMessage);
            } finally {
                try {
                    if (dos != null) dos.close();
                    if (br != null) br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void postWork(Boolean success) {
            final HNLogger logger = weakReference.get();
            if (logger == null) return;

            if (!success) {
                if (logger.isGetAuthToken) {
                    logger.isGetAuthToken = false;
                    logger.startTimer(SEND_GET_AUTH_TOKEN_DELAY);            // 정상적 로그전송이 이루어지지 않으면 잠시 대기후 추가 전송한다.
                } else {
                    logger.startTimer(SEND_ERROR_DELAY);            // 정상적 로그전송이 이루어지지 않으면 잠시 대기후 추가 전송한다.
                }
            } else {
                logger.isDelayTimer = false;
            }
            logger.isSendingLog = false;
        }

        @Override
        public void cancel() {
            super.cancel();
            final HNLogger logger = weakReference.get();
            if (logger == null) return;

            logger.isSendingLog = false;
        }
    }

    /*
    ** 로그전송
    ** 실제 전송은 SendLogTask 또는 SendxAPILogTask에서 수행한다.
    */
    private synchronized void sendPendingLog() {
        if (pendingLogs.size() == 0) {
            isDelayTimer = false;
            return;
        }
        if (isSendingLog) return;
        isSendingLog = true;

        // The server type picks the protocol: a batch form upload of up to MAX_SEND_CNT entries,
        // or one JSON entry per tick. Example: 45 pending entries go out as 20, 20 and 5 on
        // successive successful batch ticks.
        if(HNLogMgr.getLogServer().isAWSApplogServer()) {
            int sendCnt = Math.min(pendingLogs.size(), MAX_SEND_CNT);
            SendLogTask sendTask = new SendLogTask(this);             // 로그 서버 전송
            sendTask.setSendCount(sendCnt);
            sendTask.start();
        } else {
            SendxAPILogTask sendTask = new SendxAPILogTask(this);    // api 서버 로그전송
            sendTask.start();
        }
    }

    /**
     * Posts the kafka_api resource value as api_key and, on 200, stores both returned tokens and
     * sets isGetAuthToken. It is called from SendxAPILogTask.doInBackground, directly or through
     * getRefreshToken, and blocks on network I/O; failures are only printed and leave stored
     * tokens unchanged.
     */
    private void getApiToken() {
        DataOutputStream dos = null;
        BufferedReader br = null;

        try {
            final String url = context.getString(R.string.kafka_token_url);
            final URL requestUrl = new URL(url);
            final HttpsURLConnection conn = (HttpsURLConnection) requestUrl.openConnection();

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);

            JSONObject send = new JSONObject();
            send.put("api_key", context.getString(R.string.kafka_api));

            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(send.toString().trim().getBytes(StandardCharsets.UTF_8));
            dos.flush();

            final int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) { // 정상 호출
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                final StringBuffer response = new StringBuffer();
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    response.append(inputLine);
                }
                // The reply must carry access_token and refresh_token; a missing field throws, and
                // the exception is swallowed below.
                JsonObject jo = new JsonParser().parse(response.toString()).getAsJsonObject();
                String accessToken = jo.get("access_token").getAsString();
                String refreshToken = jo.get("refresh_token").getAsString();
                Log.d( "DEBUG", "call getApiToken" );
                saveAuthToken(accessToken);
                saveRefreshToken(refreshToken);
                isGetAuthToken = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dos != null) dos.close();
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the stored refresh token as a bearer token with no body. Only the access token is
     * replaced on success; a rejected refresh token is replaced through getApiToken.
     */
    private void getRefreshToken() {
        BufferedReader br = null;

        try {
            String refreshToken = loadRefreshToken(context);

            final String url = context.getString(R.string.kafka_refresh_url);
            final URL requestUrl = new URL(url);
            final HttpsURLConnection conn = (HttpsURLConnection) requestUrl.openConnection();

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Authorization", "Bearer " + refreshToken);
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);

            // No body is written; getResponseCode opens the connection and sends the request.
            final int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) { // 정상 호출
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                final StringBuffer response = new StringBuffer();
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    response.append(inputLine);
                }
                JsonObject jo = new JsonParser().parse(response.toString()).getAsJsonObject();
                String accessToken = jo.get("access_token").getAsString();
                Log.d( "DEBUG", "call RefreshToken" );
                saveAuthToken(accessToken);
                isGetAuthToken = true;
            } else {
                // The refresh token was rejected, so a new pair is fetched with the API key.
                getApiToken();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * org.json serializes the map without indentation, so each entry is one JSON object on a
     * single line.
     */
    private String logStringFromMap(Map logData) {
        return new JSONObject(logData).toString();
    }

    /**
     * An empty queue deletes the file instead of writing an empty one; getCurrentLogFile recreates
     * it when next asked.
     */
    private void saveLogFile(File file, ArrayList<String> data) {
        if (data == null || data.size() == 0) {
            HNFileUtils.deleteFile(file);
        } else {
            HNFileUtils.writeFile(file, data);
        }
    }

    private ArrayList<String> loadLogFile() {
        return HNFileUtils.readFileAsList(getCurrentLogFile());
    }

    /**
     * Creates LOG under the app's internal files directory when absent; returns null only for a
     * null context.
     */
    private File getInternalLogDir() {
        if (context != null) {
            File logDir = new File(context.getFilesDir(), LOG_DIR);
            if (!HNFileUtils.isFileExist(logDir)) {
                HNFileUtils.makeDirectory(logDir);
            }
            return logDir;
        }
        return null;
    }

    /**
     * Returns the queue file, creating it when absent. When it exceeds MAX_LOG_FILE_SIZE (10 MB)
     * the ten oldest entries are dropped and the file rewritten; only ten go per call, so a much
     * larger file shrinks over several calls. An empty list is first read from the file so the
     * rewrite keeps the remaining entries.
     */
    private File getCurrentLogFile() {
        File file = new File(dir, LOG_FILE_NAME);

        if (HNFileUtils.isFileExist(file)) {
            if (file.length() > MAX_LOG_FILE_SIZE) {
                // 가장 오래된 로그부터 삭제한다.
                if (pendingLogs.isEmpty()) pendingLogs = HNFileUtils.readFileAsList(file);
                for (int i = 0; i < MAX_LOG_FILE_SIZE_OVER_REMOVE_CNT; i++) {
                    pendingLogs.remove(0);
                }
                saveLogFile(file, pendingLogs);
            }
        } else {
            HNFileUtils.makeFile(file);
        }
        return file;
    }

    /**
     * Returns null when no access token has been saved or context is null, which SendxAPILogTask
     * takes as the cue to fetch a new pair.
     */
    private static String loadAuthToken(Context context) {
        if(context == null) return null;
        SharedPreferences pref = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
        return pref.getString("accessToken", null);
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences change at once, so the
     * next loadAuthToken sees the new value.
     */
    private void saveAuthToken(String authToken) {
        SharedPreferences pref = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("accessToken", authToken);
        editor.apply();
    }

    /**
     * Read by getRefreshToken; null when none has been saved.
     */
    private static String loadRefreshToken(Context context) {
        if(context == null) return null;
        SharedPreferences pref = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
        return pref.getString("refreshToken", null);
    }

    private void saveRefreshToken(String refreshToken) {
        SharedPreferences pref = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("refreshToken", refreshToken);
        editor.apply();
    }

    /**
     * Reads a queue stored as one JSON array string under the data key of the LOG preferences; a
     * missing or malformed value yields an empty list.
     */
    @Deprecated
    private ArrayList<String> loadLogData() {
        SharedPreferences sp = context.getSharedPreferences("LOG", Context.MODE_PRIVATE);

        ArrayList<String> data = new ArrayList<>();

        try {
            String dataString = sp.getString("data", null);
            if (dataString != null) {
                JSONArray array = new JSONArray(dataString);
                for (int i = 0; i < array.length(); i++) {
                    data.add(array.optString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    @Deprecated
    private void saveLogData(ArrayList<String> data) {
        SharedPreferences sp = context.getSharedPreferences("LOG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        JSONArray arr = new JSONArray();
        for (int i = 0; i < data.size(); i++) {
            arr.put(data.get(i));
        }

        String strJSON = arr.toString();
        if (strJSON != null && !"".equals(strJSON))
            editor.putString("data", strJSON);

        editor.apply();
    }

    @Deprecated
    @SuppressWarnings("UnusedReturnValue")
    private File getExternalLogDir() {
        File dir = null;
        if (HNFileUtils.isExternalStorageWritable()) {
            dir = new File(context.getExternalFilesDir(null), LOG_DIR);
            if (!HNFileUtils.isFileExist(dir))
                HNFileUtils.makeDirectory(dir);
        }
        return dir;
    }
}
