/*
 * Shared base for managers that take JSON job requests from a WebView page, run each as a
 * Runnable, and answer the page by loading javascript: URLs into that WebView. The constructor
 * picks the run mode: a thread pool, or a serial queue that runs one job at a time. Every job must
 * end by calling sendMessage with a Bundle holding the original request under KEY_JSON_REQ and a
 * result or an error. The main-looper handler reads the success or error callback name from that
 * request and calls the page. In queue mode, that handler also starts the next job.
 */
package kr.co.fensaza.hnmobileframework.hybrid.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.co.fensaza.hnmobileframework.common.HNGlobalHybrid;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseManager {
    private final String TAG = this.getClass().getSimpleName();
    
    /**
     * Bundle keys shared by subclasses and the handler: the request JSON text, the response text,
     * and an error object that may be an Exception or a String.
     */
    static final String KEY_JSON_REQ = "key_json_request";
    public static final String KEY_RESPONSE = "key_response";
    static final String KEY_EXCEPTION = "key_error_exception";

    private static final int THREAD_TIMEOUT_SEC = 60;
    private static final int RUNNING_THREAD_COUNT = 5;

    /**
     * Values for Message.what; the handler treats only SUCCESS as success and any other value,
     * FAIL included, as an error.
     */
    final int SUCCESS = 1;
    final int FAIL = -1;

    protected Context mContext;
    protected WebView mWebView;

    /**
     * Exactly one of mThreadPool and mRunnableQueue is set by the constructors, and addJob picks
     * the run mode by testing mThreadPool.
     */
    private ThreadPoolExecutor mThreadPool;
    private LinkedBlockingDeque<Runnable> mRunnableQueue;
    /**
     * Job currently running in queue mode; null means idle, so addJob may start a job at once.
     */
    private Runnable mCurJob;
    private Handler mHandler;

    public BaseManager(Context context, WebView webView) {
        mContext = context;
        mWebView = webView;
        // Five core threads, up to ten, with threads above the core kept idle at most 60 seconds.
        // A SynchronousQueue holds no backlog, so with ten jobs running execute throws
        // RejectedExecutionException under the default abort policy.
        mThreadPool = new ThreadPoolExecutor(RUNNING_THREAD_COUNT, RUNNING_THREAD_COUNT * 2,
                THREAD_TIMEOUT_SEC, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        mHandler = makeCallbackHandler();
    }

    public BaseManager(Context context, WebView webView, boolean isDBManager) {
        mContext = context;
        mWebView = webView;
        if (isDBManager) {
            mRunnableQueue = new LinkedBlockingDeque<Runnable>();
        } else {
            mThreadPool = new ThreadPoolExecutor(RUNNING_THREAD_COUNT, RUNNING_THREAD_COUNT * 2,
                    THREAD_TIMEOUT_SEC, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
        mHandler = makeCallbackHandler();
    }

    public Context getContext() {
        return mContext;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * In queue mode an idle manager runs the job synchronously on the caller's thread; later jobs
     * wait in the deque until the handler clears mCurJob and runs the next one. A job that never
     * calls sendMessage leaves mCurJob set and stalls the queue.
     */
    protected void addJob(Runnable job) {
        if(mThreadPool != null) {
            mThreadPool.execute(job);
        } else {
            mRunnableQueue.add(job);
            if(mCurJob == null) {
                mCurJob = mRunnableQueue.poll();
                mCurJob.run();
            }
        }
    }

    public abstract void addJob(JSONObject job);

    /**
     * Hands a finished job's Message to the main-looper handler, so it may be called from any
     * thread.
     */
    public void sendMessage(Message message) {
        mHandler.sendMessage(message);
    }

    /**
     * Wraps the result as RESULT_MSG, parsing text that starts with { or [ as a JSON object or
     * array so the page gets structured data. Example: "[1,2]" becomes {"RESULT_MSG":[1,2]}. A
     * malformed body throws, and the handler turns that into an error callback.
     */
    private void doSuccessCallBack(String callbackName, String resultMsg) throws Exception {
        if (HNGlobalHybrid.DEBUG_MODE) {
            Log.i(TAG, "result : " + resultMsg);
        }
        JSONObject json = new JSONObject();
        if (resultMsg.startsWith("{")) {
            json.put("RESULT_MSG", new JSONObject(resultMsg));
        } else if (resultMsg.startsWith("[")) {
            json.put("RESULT_MSG", new JSONArray(resultMsg));
        } else {
            json.put("RESULT_MSG", resultMsg);
        }
        if (HNGlobalHybrid.DEBUG_MODE) {
            Log.i(TAG, "doSuccessCallBack : " + json.toString());
        }
        String query = "javascript:ExecutionManager.prototype.onSuccess(%s, %s)";
        // quote turns the callback name into a JavaScript string literal; CR, LF and tab become
        // spaces so the call stays on one line of the javascript: URL.
        query = String.format(query, JSONObject.quote(callbackName), json.toString()
                .replaceAll("\r", " ").replaceAll("\n", " ")
                .replaceAll("\t", " "));
        getWebView().loadUrl(query);
    }

    /**
     * Prints the exception's stack trace and sends its message to the page's onError as
     * RESULT_MSG.
     */
    private void doErrCallBack(String callbackName, Exception resultMsg) {
        resultMsg.printStackTrace();
        try {
            JSONObject json = new JSONObject();
            json.put("RESULT_MSG", resultMsg.getMessage());
            if (HNGlobalHybrid.DEBUG_MODE) {
                Log.i(TAG, "onError : " + json.toString());
            }
            String query = "javascript:ExecutionManager.prototype.onError(%s, %s)";
            query = String.format(query, JSONObject.quote(callbackName), json.toString()
                    .replaceAll("\r", " ").replaceAll("\n", " ")
                    .replaceAll("\t", " "));
            getWebView().loadUrl(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a plain error string, such as the one ConnectionManager stores under KEY_EXCEPTION;
     * line breaks and tabs are removed here rather than replaced by spaces.
     */
    private void doErrCallBack(String callbackName, String resultMsg) {
        try {
            JSONObject json = new JSONObject();
            json.put("RESULT_MSG", resultMsg);
            if (HNGlobalHybrid.DEBUG_MODE) {
                Log.i(TAG, "onError : " + json.toString());
            }
            String query = "javascript:ExecutionManager.prototype.onError(%s, %s)";
            query = String.format(query, JSONObject.quote(callbackName), json.toString().replaceAll("\r", "").replaceAll("\n", "").replaceAll("\t", ""));
            getWebView().loadUrl(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when a failed job still has a response body, which is parsed like the success path so
     * the page receives the server's structured reply.
     */
    private void doErrCallBackJson(String callbackName, String resultMsg) {
        try {
            JSONObject json = new JSONObject();
            if (resultMsg.startsWith("{")) {
                json.put("RESULT_MSG", new JSONObject(resultMsg));
            } else if (resultMsg.startsWith("[")) {
                json.put("RESULT_MSG", new JSONArray(resultMsg));
            } else {
                json.put("RESULT_MSG", resultMsg);
            }
            if (HNGlobalHybrid.DEBUG_MODE) {
                Log.i(TAG, "onError : " + json.toString());
            }
            String query = "javascript:executionManager.onError(%s, %s)";
            query = String.format(query, JSONObject.quote(callbackName), json.toString().replaceAll("\r", "").replaceAll("\n", "").replaceAll("\t", ""));
            getWebView().loadUrl(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private Handler makeCallbackHandler() {
        // Bound to the main looper, so every WebView call made from these callbacks runs on the UI
        // thread.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle b = msg.getData();
                // Kept if the request JSON cannot be read, before any callback name has been
                // found.
                String callbackName = "onError";
                try {
                    JSONObject json = new JSONObject(b.getString(KEY_JSON_REQ));
                    // Error order: an Exception object is reported first. Otherwise a non-empty
                    // response goes through the JSON-aware path, and otherwise the error object is
                    // cast to String. Example: a ConnectionManager network failure sets only a
                    // String error and no response, so it reaches the last case.
                    if (msg.what != SUCCESS) {
                        Serializable errObj = b.getSerializable(KEY_EXCEPTION);
                        callbackName = json.getString("errorCallbackName");

                        if (errObj instanceof Exception) {
                            Exception ee = (Exception)b.getSerializable(KEY_EXCEPTION);
                            doErrCallBack(callbackName, ee);
                        } else {
                            String value = b.getString(KEY_RESPONSE);
                            if (value != null && !"".equals(value)) {
                                doErrCallBackJson(callbackName, value);
                            } else {
                                doErrCallBack(callbackName, (String)errObj);
                            }
                        }
                    } else {
                        String value = b.getString(KEY_RESPONSE);
                        callbackName = json.getString("successCallbackName");
                        doSuccessCallBack(callbackName, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while handling the message, including unreadable request JSON or
                    // a malformed success body, goes to onError under whatever callback name was
                    // read so far.
                    doErrCallBack(callbackName, e);
                }

                // In queue mode this message ends the current job, so the next queued job starts
                // here on the main thread.
                if(mRunnableQueue != null) {
                    mCurJob = null;
                    if(!mRunnableQueue.isEmpty()) {
                        mCurJob = mRunnableQueue.poll();
                        mCurJob.run();
                    }
                }
            }
        };
    }
}
