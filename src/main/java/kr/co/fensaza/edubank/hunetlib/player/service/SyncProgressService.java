/*
 * Uploads stored study progress logs one at a time from a background thread. The thread reads the
 * next log from SQLiteManager, sends it through AsyncHttpRequestData and suspends.
 * AsyncRequestDataResult then deletes or keeps the log and sets RUNNING to wake the thread. The
 * state field, guarded by this object's monitor, is shared by the thread, the HTTP callback and
 * the lifecycle methods.
 */
package kr.co.fensaza.edubank.hunetlib.player.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import kr.co.fensaza.edubank.hunetlib.net.AsyncHttpRequestData;
import kr.co.fensaza.edubank.hunetlib.net.HttpData;
import kr.co.fensaza.edubank.hunetlib.net.interfaces.IAsyncHttpRequestData;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.StudyProgressLogModel;

public class SyncProgressService extends Service implements Runnable, IAsyncHttpRequestData {

    private SQLiteManager sqlManager = null;
    private AsyncHttpRequestData asyncHttpReq = null;
    /**
     * Null means no sender is running; onStartCommand starts a new one only in that case.
     */
    private Thread httpSender = null;

    public SyncProgressService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sqlManager = SQLiteManager.getInstance(getApplicationContext());

        asyncHttpReq = new AsyncHttpRequestData();
        asyncHttpReq.SetEventListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SyncProgressService", "onStartCommand");

        if (httpSender == null) {
            httpSender = new Thread(this, "campus_send_progress");
            httpSender.start();
        } else {
            // The new thread starts RUNNING; waking it here could resume it while its first send
            // is still waiting for the answer, and that log would be sent twice.
            setState(RUNNING);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Read and written only inside synchronized methods. Its initial 0 equals RUNNING, so a
     * freshly started thread sends without waiting for a notify.
     */
    private int state = 0;
    private final int RUNNING = 0;
    private final int SUSPENDED = 1;
    private final int STOPPED = 2;

    public synchronized void setState(int state) {
        // Once stopped, the service is gone: a sender still finishing its send keeps STOPPED.
        if (this.state == STOPPED) return;
        this.state = state;
        if (state == RUNNING) {
            notify();
        } else {
            // notify is not called for SUSPENDED or STOPPED. The interrupt cuts short a sleep in
            // run or a wait in checkState, so a STOPPED sender ends promptly.
            httpSender.interrupt();
        }
    }

    public synchronized boolean checkState() {
        // Loops because wait can return while the state is still SUSPENDED. An interrupt throws
        // out of wait, and the loop then checks the state again.
        while (state == SUSPENDED) {
            try {
                wait();
            } catch (Exception e) {
            }
        }
        return state == STOPPED;
    }

    @Override
    public void run() {
        while (!checkState()) {
            boolean isRequest = false;
            StudyProgressLogModel ent = sqlManager.GetStudyProgressLog();
            // A sequence of 0 or less means no pending log, so the thread suspends until the next
            // onStartCommand wakes it.
            if (ent.study_progress_seq > 0) {
                if (ent.try_count > 0) {
                    // 재전송 전 대기
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }
                }
                // True means the request was issued, and the thread then suspends until
                // AsyncRequestDataResult sets RUNNING.
                isRequest = asyncHttpReq.DoRequestGet(1, ent.url, "", ent);
            } else
                isRequest = true;

            if (isRequest) {
                setState(SUSPENDED);
            } else {
                try {
                    Thread.sleep(1000);				//1초 후 재시도
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same as setState but without the STOPPED guard, so it can overwrite a stopped state.
     */
    public synchronized void SetState(int state) {
        this.state = state;
        if (state == RUNNING) {
            notify();
        } else {
            httpSender.interrupt();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //종료 시 전송 스레드 중지
        this.setState(STOPPED);
        // Cleared only after setState, which still needs the thread in order to interrupt it.
        httpSender = null;
    }

    @Override
    public void AsyncRequestDataResult(HttpData results) {
        String strIsSuccess = results.GetJsonValue("IsSuccess");
        StudyProgressLogModel tag = (StudyProgressLogModel) results.tag;
        // A missing IsSuccess value fails this comparison and counts as a failed send.
        if ("YES".equals(strIsSuccess)) {
            sqlManager.DeleteStudyProgressLog(tag.study_progress_seq);
        } else {
            // try_count is the value read when the log was fetched. For example, a log at 8 is
            // deleted on this failure, while one at 3 is updated and retried after the 5-second
            // wait in run.
            if (tag.try_count >= 8) {
                //8번이상 재처리를 시도하면 전송실패로 판단하고 폐기
                sqlManager.DeleteStudyProgressLog(tag.study_progress_seq);
                Toast.makeText(this, "네트워크 상태가 좋지 않아 진도가 쌓이지 않고 있습니다. 네트워크가 원활한 지역에서 시청해 주세요.", Toast.LENGTH_LONG).show();
            } else {
                sqlManager.UpdateStudyProgressLog(tag.study_progress_seq);
            }
        }

        // Wakes the sender for the next log, whichever branch ran.
        setState(RUNNING);
    }
}
