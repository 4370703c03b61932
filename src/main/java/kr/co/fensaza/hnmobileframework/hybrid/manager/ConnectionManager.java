/*
 * Sends HTTP requests described by page jobs through HNApiCallMgr, using the thread pool that the
 * two-argument BaseManager constructor sets up, and retries on failure. Each job's JSON supplies a
 * command, an optional Content-Type, a param object and an HTTP method. The success callback
 * judges the response body; the failure callback decides whether to retry or report. Every outcome
 * is posted with sendMessage as a Bundle of the request plus a response or error, which
 * BaseManager turns into a page callback.
 */
package kr.co.fensaza.hnmobileframework.hybrid.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Iterator;

import kr.co.fensaza.hnmobileframework.network.HNApiCallMgr;
import kr.co.fensaza.hnmobileframework.network.HNCallback;

import org.json.JSONObject;

public class ConnectionManager extends BaseManager {
    /**
     * Holds the same context the base class stores; it is used to look up the HNApiCallMgr
     * instance.
     */
    private final Context mContext;

    public ConnectionManager(Context context, WebView webView) {
        super(context, webView);
        mContext = context;
    }

    @Override
    public void addJob(JSONObject job) {
        ConnectionRunnable r = new ConnectionRunnable(job);
        super.addJob(r);
    }

    public void clear() {
    }

    class ConnectionRunnable implements Runnable {
        private final String TAG = "ConnectionRunnable";
        JSONObject json;

        ConnectionRunnable(JSONObject json) {
            super();

            this.json = json;
        }

        @Override
        public void run() {
            // Attempt counter starts at 1; each retry calls executeConnect again with it
            // incremented.
            executeConnect(1);
        }

        private void executeConnect(final int retryCnt) {
            try {
                Log.d(TAG, "job : " + json.toString());

                HashMap<String, Object> params = new HashMap<>();
                HashMap<String, String> headers = new HashMap<>();
                String command = json.getString("command");
                // 0: GET, 1: POST, 2: PUT, 3: DELETE
                int httpMethod = Request.Method.POST;

                // Without paramType the request is sent with a form-encoded Content-Type.
                if(json.has("paramType")) {
                    headers.put("Content-Type", json.getString("paramType"));
                } else {
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                }

                // Copies each top-level param entry as is, so nested objects or arrays are passed
                // on as JSON values.
                if (json.has("param")) {
                    JSONObject param = json.getJSONObject("param");
                    Iterator<String> iterator = param.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object value = param.get(key);
                        params.put(key, value);
                    }
                }

                // Matching ignores case, and an empty or unrecognised name keeps the POST default.
                if (json.has("httpMethod")) {
                    String method = json.getString("httpMethod");

                    if(!TextUtils.isEmpty(method)) {
                        if(method.equalsIgnoreCase("GET")) {
                            httpMethod = Request.Method.GET;
                        } else if(method.equalsIgnoreCase("POST")) {
                            httpMethod = Request.Method.POST;
                        } else if(method.equalsIgnoreCase("DELETE")) {
                            httpMethod = Request.Method.DELETE;
                        } else if(method.equalsIgnoreCase("PUT")) {
                            httpMethod = Request.Method.PUT;
                        }
                    }
                }

                // The command string is passed as the request target, together with the method,
                // headers and params built above.
                HNApiCallMgr.getInstance(mContext).requestUrl(command, httpMethod, headers, params, new HNCallback() {
                    @Override
                    public void executeSuccess(HashMap<String, Object> result) {
                        boolean isSuccess = false;
                        String resultMessage = "";
                        Exception exception = null;

                        try {
                            // A bare JSON string "Y" or "N" is rewrapped as {"IsSuccess":"Y"} or
                            // {"IsSuccess":"N"} and counts as success either way. Any other body
                            // must parse as a JSON object. IsSuccess is checked first, then code
                            // equal to 0, then success true.
                            resultMessage = (String) result.get("result");

                            if ("\"Y\"".equals(resultMessage) || "\"N\"".equals(resultMessage)) {
                                resultMessage = resultMessage.replaceAll("\"", "");
                                JSONObject resultJson = new JSONObject();
                                resultJson.put("IsSuccess", resultMessage);
                                resultMessage = resultJson.toString();
                                isSuccess = true;
                            } else {
                                JSONObject resultJson = new JSONObject(resultMessage);
                                if (resultJson.has("IsSuccess")) {
                                    isSuccess = ("YES".equalsIgnoreCase(resultJson.getString("IsSuccess")));
                                    // getBoolean throws for a value such as "N", so that reply is
                                    // caught and reported with the exception rather than with the
                                    // body.
                                    if (!isSuccess) {
                                        isSuccess = resultJson.getBoolean("IsSuccess");
                                    }
                                } else if (resultJson.has("code")) {
                                    isSuccess = (resultJson.getInt("code") == 0);
                                } else if (resultJson.has("success")) {
                                    isSuccess = resultJson.getBoolean("success");
                                }
                            }
                        } catch (Exception e) {
                            exception = e;
                            e.printStackTrace();
                        }
                        // With isSuccess false and no exception, for example a body with none of
                        // the three keys, the handler sends the body to the JSON error path. With
                        // an exception, such as from a non-JSON body, the exception is reported
                        // instead.
                        Message message = new Message();
                        message.what = (!isSuccess) ? FAIL : SUCCESS;

                        Bundle b = new Bundle();
                        b.putString(KEY_JSON_REQ, json.toString());
                        b.putString(KEY_RESPONSE, resultMessage);
                        if(exception != null) {
                            b.putSerializable(KEY_EXCEPTION, exception);
                        }
                        message.setData(b);
                        sendMessage(message);
                    }

                    @Override
                    public void executeFail(HashMap<String, Object> result) {
                        // A null failure map, or one with at most one entry, is retried until
                        // attempt 5. Otherwise a 2xx status, or attempt 3 or later, reports the
                        // failure, and anything else retries. Example: a 500 with an error text is
                        // retried on attempts 1 and 2 and reported on attempt 3.
                        if (retryCnt < 5 && (result == null || result.size() <= 1)) {
                            executeConnect(retryCnt + 1);
                        } else {
                            String resultMessage = result == null ? null : (String) result.get("error");
                            // statusCode is unboxed by a cast to int, so it must be stored as an
                            // Integer; a missing one counts as 0.
                            int errorCode = result == null || result.get("statusCode") == null ? 0 : (int) result.get("statusCode");
                            if(retryCnt > 2 || (errorCode >= 200 && errorCode < 300)) {
                                Message message = new Message();
                                message.what = FAIL;

                                Bundle b = new Bundle();
                                b.putString(KEY_JSON_REQ, json.toString());
                                // The error text goes under KEY_EXCEPTION as a String and no
                                // response is set, so the handler takes its plain-string error
                                // path.
                                b.putSerializable(KEY_EXCEPTION, resultMessage);
                                message.setData(b);
                                sendMessage(message);
                            } else {
                                executeConnect(retryCnt + 1);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Errors while building the request, such as a missing command, are retried until
                // attempt 3 and then reported with the exception.
                if(retryCnt > 2) {
                    Message message = new Message();
                    message.what = FAIL;

                    Bundle b = new Bundle();
                    b.putString(KEY_JSON_REQ, json.toString());
                    b.putSerializable(KEY_EXCEPTION, e);
                    message.setData(b);

                    sendMessage(message);
                } else {
                    executeConnect(retryCnt + 1);
                }
            }
        }
    }
}
