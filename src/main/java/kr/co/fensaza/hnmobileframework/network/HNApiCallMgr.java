/*
 * Sends HTTP requests through a Volley RequestQueue that sits on a HurlStack with a custom TLS
 * socket factory, and reports every outcome to an HNCallback as a map: "result" on success, and
 * "error" (plus "statusCode" in most error listeners) on failure. Each public request method first
 * asks HNNetworkStatusMonitor for the status and, on 0, fails the callback at once without
 * queueing anything. The requestUrl overloads differ in how the method is given, in JSON versus
 * form bodies, and in retry and timeout settings. DELETE bypasses Volley and uses a raw
 * HttpURLConnection. File uploads are handed to HNMultipartUrlConnection, which is kept in mConn
 * so apiCancelAll can stop it. Host URL, cookie, origin, the origin-file flag and the progress
 * listener are shared fields, so they must be set before the calls that read them.
 */
package kr.co.fensaza.hnmobileframework.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.fensaza.hnmobileframework.base.HNActivity;

import org.json.JSONObject;

/**
 * Two shared instances exist. getInstance() returns the holder's object, built from
 * HNActivity.baseContext. getInstance(Context) returns the separately stored mInstance. Settings
 * applied to one are not seen by the other.
 */
public class HNApiCallMgr {

    /**
     * 15 000 ms per attempt, used by every request here that has no caller-given timeout.
     */
    private static final int TIME_OUT             = 15 * 1000;
    /**
     * Passed as maxNumRetries to DefaultRetryPolicy by the String-method overloads and requestApi.
     * The int-method requestUrl passes 0 instead.
     */
    private static final int RETRIES              = 3;                  // volley default retries is 1. default timeout is 2500
    /**
     * Set as the tag on every queued Volley request, and reused as the log tag in networkFailed.
     */
    private static final String TAG               = "API_TAG";          // RequestQueue Tag
    /**
     * Compared with equals, so a header such as "application/json; charset=utf-8" does not select
     * the JSON request path.
     */
    private static final String CONTENT_TYPE_JSON = "application/json"; // header를 이용해 JSON타입을 결정

    /**
     * Read only by reqFileUpload through getHostUrl. The other request methods take their URL from
     * the caller.
     */
    private String mHostUrl;
    /**
     * Sent verbatim as the "Cookie" header by the upload helpers. It is "" until setCookie is
     * called.
     */
    private String mCookie;
    private String mOrigin;
    /**
     * True means upload paths are plain filesystem paths. False means they are content URIs opened
     * through the ContentResolver.
     */
    private boolean mIsOriginFile;

    private static HNApiCallMgr mInstance;
    private HNNetworkStatusMonitor mNetworkMgr;
    private RequestQueue mRequestQueue;
    private Context mContext;
    /**
     * Written on Volley's network thread in parseNetworkResponse and read later on the delivery
     * thread in onResponse.
     */
    private String serverMillisecond;

    /**
     * Depends on the static HNActivity.baseContext already being set when the holder class is
     * first initialised, which happens on the first getInstance() call.
     */
    public HNApiCallMgr() {
        mHostUrl = "";
        mCookie = "";
        mOrigin = "";
        mIsOriginFile = false;
        serverMillisecond = "";
        mContext = HNActivity.baseContext;

        // If the TLS factory throws, the trace is printed and mRequestQueue stays null. Any later
        // Volley-based request then throws when it is added to the queue.
        try {
            mRequestQueue = Volley.newRequestQueue(mContext,
                    new HurlStack(null, ExtendTLSSocketFactory.get()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        mNetworkMgr = HNNetworkStatusMonitor.getInstance();
    }

    /**
     * The JVM initialises this holder class on its first access, so the instance is created
     * lazily, once, under class-initialisation locking.
     */
    private static class Singleton {
        private static final HNApiCallMgr instance = new HNApiCallMgr();
    }

    public HNApiCallMgr(Context baseContext) {
        mHostUrl = "";
        mCookie = "";
        mOrigin = "";
        mIsOriginFile = false;
        serverMillisecond = "";
        mContext = baseContext;

        try {
            mRequestQueue = Volley.newRequestQueue(mContext,
                    new HurlStack(null, ExtendTLSSocketFactory.get()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Unlike the no-argument constructor, this passes the given context on to the monitor.
        mNetworkMgr = HNNetworkStatusMonitor.getInstance(baseContext);
    }

    @Deprecated
    public static HNApiCallMgr getInstance() {
        return Singleton.instance;
    }

    /**
     * The first call's context is kept. Context arguments passed on later calls are ignored once
     * mInstance exists.
     */
    public static HNApiCallMgr getInstance(Context baseContext) {
        if (mInstance == null) {
            mInstance = new HNApiCallMgr(baseContext);
        }
        return mInstance;
    }

    // 공통 변수 값 set
    // hostUrl, cookie, orgin 들어옴
    public void setHostUrl(String hostUrl) {
        mHostUrl = hostUrl;
    }

    private String getHostUrl() {
        return mHostUrl;
    }

    public void setCookie(String sessionId) {
        mCookie = sessionId;
    }

    private String getCookie() {
        return mCookie;
    }

    public void setOrigin(String originUrl) {
        mOrigin = originUrl;
    }

    private String getOrigin() {
        return mOrigin;
    }

    /**
     * Read by getByteData and handed to each new HNMultipartUrlConnection through setOrigin.
     */
    public boolean isOriginFile() {
        return mIsOriginFile;
    }

    public void setOriginFile(boolean isOriginFile) {
        mIsOriginFile = isOriginFile;
    }

    /**
     * The listener is given to each HNMultipartUrlConnection when it is created, so it must be set
     * before an upload starts to apply to that upload.
     */
    public void setProgressListener(HNProgressListener listener) {
        mProgressListener = listener;
    }

    // 파라미터를 쿼리 문자열 형태로 반환하는 메소드
    private String makeParam(Map<String, Object> param) {
        // Keys are not encoded; values go through toString and then URLEncoder. For example, {a:"x
        // y", b:1} gives "a=x+y&b=1", in the map's iteration order, which a HashMap does not
        // define. A null or empty map gives "".
        StringBuffer result = new StringBuffer();
        try {
            if (param != null && param.size() > 0) {
                Iterator<String> iterator = param.keySet().iterator();
                for (int i = 0; iterator.hasNext();) {
                    String key = iterator.next();
                    // A null value throws here. The outer catch then returns whatever pairs were
                    // appended before it.
                    String value = param.get(key).toString();

                    // i is 0 only before the first pair is written. It is set to 1 afterwards when
                    // there are two or more entries, so every later pair is preceded by "&".
                    if (i != 0) {
                        result.append("&");
                    }
                    try {
                        // The Java platform always provides UTF-8, so this catch is not reached.
                        // If it were, the raw value would be kept.
                        value = URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    result.append(key);
                    result.append("=");
                    result.append(value);

                    // 파라미터가 두개 이상일 때 &로 상호 연결
                    if (i == 0 && param.size() >= 2)
                        i = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    // GET URL생성 메소드
    private String makeUrl(String url, String file, String param) {
        // Plain concatenation with no slash handling. For example, ("base", "/p", "a=1") gives
        // "base/p?a=1", and an empty param gives "base/p".
        if (param.isEmpty()) {
            return url + file;
        } else {
            return url + file + "?" + param;
        }
    }

    private String makeUrl(String url, String param) {
        // Appends "?" without checking whether url already holds a query string.
        if (!param.isEmpty()) {
            return url + "?" + param;
        } else {
            return url;
        }
    }

    /**
     * Passes an empty header map, so the JSON branch is never taken and a form-body StringRequest
     * is sent.
     */
    public void requestUrl(String url, int method, Map<String, Object> param, final HNCallback callback) {
        Map<String, String> header = new HashMap<>();
        requestUrl(url, method, header, param, callback);
    }

    public void requestUrl(final String url, final int method, final Map<String, String> header, final Map<String, Object> param, final HNCallback callback) {
        // Status 0 is treated as offline. The callback fails synchronously on the caller's thread
        // and no request is queued.
        if (mNetworkMgr.getNetworkStatus() == 0) {
            networkFailed(callback);
            return;
        }

        String finalUrl = url;

        // 겟메소드에 param을 붙이도록
        if (method == Request.Method.GET) {
            // Only GET puts params in the URL. For POST, PUT and other methods, finalUrl stays
            // unchanged and params become the body below.
            finalUrl = makeUrl(url, makeParam(param));

            // 삭제를 위한 req delete
        } else if (method == Request.Method.DELETE) {
            // DELETE does not go through Volley. It runs on a thread of its own, ignores the
            // header map, and calls the callback from that thread.
            new Thread(() -> requestDelete(url, param, callback)).start();
            return;
        }

        // application/json Content-Type 일 경우 body 에 json 형태로 입력
        if (header != null && header.size() > 0) {
            String contentType = header.get("Content-Type");
            if (!TextUtils.isEmpty(contentType) && CONTENT_TYPE_JSON.equals(contentType)) {
                // JsonObjectRequest parses the reply as a JSON object, so a success reply that is
                // not a JSON object arrives at the error listener instead. The "result" string is
                // the re-serialised object.
                JsonObjectRequest jsonRequest = new JsonObjectRequest(
                        method, finalUrl, new JSONObject(param),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                HashMap<String, Object> completedMap = new HashMap<>();
                                completedMap.put("result", response.toString());
                                callback.executeSuccess(completedMap);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("DEBUG", "onErrorResponse: " + error.toString());
                                Log.d("DEBUG", "ErrorMessage: " + error.getMessage());

                                // "error" is always set. "statusCode" is added only when a server
                                // reply exists, so timeouts and connection failures carry no
                                // status.
                                HashMap<String, Object> errorInfo = new HashMap<>();
                                errorInfo.put("error", error.toString());
                                if (error.networkResponse != null) {
                                    int statusCode = error.networkResponse.statusCode;
                                    Log.d("DEBUG", "Error statusCode: " + statusCode);
                                    errorInfo.put("statusCode", statusCode);
                                }
                                callback.executeFail(errorInfo);
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // delete
                        if (method == Request.Method.DELETE) {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("X-HTTP-Method-Override", "DELETE"); // workaround
                            headers.put("Accept", "application/json");
                            headers.put("Content-Type", "application/json");
                            return headers;
                        }
                        // The caller's map is sent unchanged as the request headers.
                        return header;
                    }
                };

                jsonRequest.setTag(TAG);
                // TIME_OUT 설정 안하면 default 2500, timeout error나면 retry안함
                RetryPolicy retryPolicy = new DefaultRetryPolicy(TIME_OUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                // With caching off, Volley neither stores these replies in its disk cache nor
                // answers from it.
                jsonRequest.setShouldCache(false);
                jsonRequest.setRetryPolicy(retryPolicy);
                mRequestQueue.add(jsonRequest);

                return;
            }
        }

        // Used when there is no JSON Content-Type. Volley's StringRequest decodes the body with
        // the charset from the reply's Content-Type, falling back to ISO-8859-1.
        StringRequest stringRequest = new StringRequest(method, finalUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        HashMap<String, Object> completedMap = new HashMap<>();
                        completedMap.put("result", response);
                        callback.executeSuccess(completedMap);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("DEBUG", "onErrorResponse: " + error.toString());
                        Log.d("DEBUG", "ErrorMessage: " + error.getMessage());

                        HashMap<String, Object> errorInfo = new HashMap<>();
                        errorInfo.put("error", error.toString());
                        if (error.networkResponse != null) {
                            int statusCode = error.networkResponse.statusCode;
                            Log.d("DEBUG", "Error statusCode: " + statusCode);
                            errorInfo.put("statusCode", statusCode);
                        }
                        callback.executeFail(errorInfo);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Every value is stringified, so Integer 5 becomes "5". Volley calls getParams
                // only for methods that carry a body, such as POST and PUT, so GET params travel
                // only in the URL.
                Map<String, String> parameters = new HashMap<>();

                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        parameters.put(entry.getKey(), (String) entry.getValue());
                    } else {
                        parameters.put(entry.getKey(), entry.getValue() + "");
                    }
                }

                // Volley's base getParams returns null, which means no body is written when the
                // map is empty.
                if (parameters.size() == 0) {
                    return super.getParams();
                }
                return parameters;
            }

            @Override
            public String getBodyContentType() {   // json 요청시 mime type(ex:application/x-www-form-urlencoded)을 지정 가능
                // The body type comes from the caller's header map, and is Volley's form type when
                // no Content-Type was given.
                return header.containsKey("Content-Type") ? header.get("Content-Type") : super.getBodyContentType();
            }
        };

        stringRequest.setTag(TAG);
        // Zero retries: one attempt that fails after 15 s without an answer.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(TIME_OUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(retryPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * @param method POST or GET
     */
    public void requestUrl(String url, String method, final Map<String, Object> param, final HNCallback callback) {
        Map<String, String> headers = new HashMap<String, String>();
        requestUrl(url, method, headers, param, callback);
    }

    /**
     * @param method POST or GET
     */
    public void requestUrl(String url, String method, final Map<String, String> header, final Map<String, Object> param, final HNCallback callback) {
        if (mNetworkMgr.getNetworkStatus() == 0) {
            networkFailed(callback);
            return;
        }

        int reqMethod;
        if (method.equalsIgnoreCase("get")) {
            reqMethod = Request.Method.GET;
        } else {
            reqMethod = Request.Method.POST;
        }

        // The query string is added for POST too, so POST params are sent both in the URL and as
        // form fields.
        String finalUrl = makeUrl(url, makeParam(param));
        StringRequest stringRequest = new StringRequest(reqMethod, finalUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        HashMap<String, Object> completedMap = new HashMap<>();
                        completedMap.put("result", response);
                        callback.executeSuccess(completedMap);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("DEBUG", "onErrorResponse: " + error.toString());
                        Log.d("DEBUG", "ErrorMessage: " + error.getMessage());

                        HashMap<String, Object> errorInfo = new HashMap<>();
                        errorInfo.put("error", error.toString());
                        if (error.networkResponse != null) {
                            int statusCode = error.networkResponse.statusCode;
                            Log.d("DEBUG", "Error statusCode: " + statusCode);
                            errorInfo.put("statusCode", statusCode);
                        }
                        callback.executeFail(errorInfo);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();

                // Unlike the int-method overload, only String values reach the form body. Other
                // types appear only in the URL query built by makeParam.
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        parameters.put(entry.getKey(), (String) entry.getValue());
                    }
                }

                if (parameters.size() == 0) {
                    return super.getParams();
                }
                return parameters;
            }
        };

        stringRequest.setTag(TAG);

        // With DEFAULT_BACKOFF_MULT of 1, Volley doubles the timeout on each retry. Three retries
        // give four attempts of 15, 30, 60 and 120 s, about 225 s in the worst case.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(TIME_OUT, RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(retryPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * 유연한 요청</br>
     * 특정 시간 이상 걸릴때 timeout 지정 가능
     *
     * @param method POST or GET
     * @param timeout 지정하려는 timeout 시간(ms)
     */
    public void requestUrl(String url, String method, final Map<String, Object> param, int timeout, final HNCallback callback) {

        // Only 0 is replaced with 3000 ms. Negative values are passed through. With 3000 ms and
        // RETRIES, attempts last 3, 6, 12 and 24 s.
        if (timeout == 0) {
            timeout = 3000;
        }

        if (mNetworkMgr.getNetworkStatus() == 0) {
            networkFailed(callback);
            return;
        }

        int reqMethod;
        if (method.equalsIgnoreCase("get")) {
            reqMethod = Request.Method.GET;
        } else {
            reqMethod = Request.Method.POST;
        }

        String finalUrl = makeUrl(url, makeParam(param));
        StringRequest stringRequest = new StringRequest(reqMethod, finalUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        HashMap<String, Object> completedMap = new HashMap<>();
                        completedMap.put("result", response);
                        // serverMillisecond is one field shared by every call of this overload. It
                        // holds the Date header of the most recently parsed response in epoch
                        // milliseconds, and stays "" until some response had that header.
                        completedMap.put("serverDate", serverMillisecond);
                        callback.executeSuccess(completedMap);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("DEBUG", "onErrorResponse: " + error.toString());
                        Log.d("DEBUG", "ErrorMessage: " + error.getMessage());

                        HashMap<String, Object> errorInfo = new HashMap<>();
                        errorInfo.put("error", error.toString());
                        if (error.networkResponse != null) {
                            int statusCode = error.networkResponse.statusCode;
                            Log.d("DEBUG", "Error statusCode: " + statusCode);
                            errorInfo.put("statusCode", statusCode);
                        }
                        callback.executeFail(errorInfo);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // This overload sends no custom headers, so cookie and origin are not attached.
                Map<String, String> header = new HashMap<>();
                return header;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();

                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        parameters.put(entry.getKey(), (String) entry.getValue());
                    }
                }

                if (parameters.size() == 0) {
                    return super.getParams();
                }
                return parameters;
            }

            // 특정 url 요청 시에는 response header에서 server date를 가져와야 한다.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's network thread before onResponse.
                // HttpHeaderParser.parseDateAsEpoch yields 0 for an unparsable Date, so
                // "serverDate" can be "0".
                Map<String, String> headers = response.headers;

                if (headers != null && headers.containsKey("Date"))
                    serverMillisecond = String.valueOf(HttpHeaderParser.parseDateAsEpoch(headers.get("Date")));

                return super.parseNetworkResponse(response);
            }
        };

        stringRequest.setTag(TAG);

        // volley default timeout is 2.5sec
        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(retryPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Fills in CONTENT_TYPE_JSON and cacheable=true for the protected overload.
     */
    public void requestApi(String hostUrl, String path, String method, final Map<String, String> header, final Map<String, Object> param, final HNCallback callback) {
        requestApi(hostUrl, path, method, CONTENT_TYPE_JSON, header, true, param, callback);
    }

    // url 특정 path 요청 시
    protected void requestApi(String hostUrl, String path, String method, String mediaType, final Map<String, String> header, boolean cacheable, final Map<String, Object> param, final HNCallback callback) {
        if (mNetworkMgr.getNetworkStatus() == 0) {
            networkFailed(callback);
            return;
        }

        // Params go only into the query string. No getParams override exists here, so a POST
        // carries no form body.
        String url = makeUrl(hostUrl, path, makeParam(param));
        // Same mapping as requestUrl: "get" in any letter case means GET, and anything else means
        // POST.
        int type = (method.equalsIgnoreCase("get")) ? Request.Method.GET : Request.Method.POST;

        StringRequest stringRequest = new StringRequest(type, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        HashMap<String, Object> completedMap = new HashMap<>();
                        completedMap.put("result", response);
                        callback.executeSuccess(completedMap);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("DEBUG", "onErrorResponse: " + error.toString());
                        Log.d("DEBUG", "ErrorMessage: " + error.getMessage());
                        HashMap<String, Object> errorInfo = new HashMap<>();
                        // This error map holds only "error" and never "statusCode", unlike the
                        // requestUrl listeners.
                        errorInfo.put("error", error.toString());
                        callback.executeFail(errorInfo);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }
        };

        stringRequest.setTag(TAG);
        // Same doubling schedule as the fixed-timeout overloads: four attempts of 15, 30, 60 and
        // 120 s.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(TIME_OUT, RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(retryPolicy);
        mRequestQueue.add(stringRequest);
    }

    // 파일 올릴 때는 HNMultipartUrlConnection 이용한다
    private HNMultipartUrlConnection mConn;
    /**
     * Computed once, when the class loads, and shared by every multipart body written through
     * buildDataPart.
     */
    private static final String boundary = "apiclient-" + System.currentTimeMillis();
    private static final String twoHyphens = "--";
    private static final String lineEnd = "\r\n";
    private static final String LOG_TAG = "DEBUG";
    private HNProgressListener mProgressListener;

    // 파일 업로드 타입 RequestApi
    public void requestApiFileUpload(String hostUrl, String path, String filePath, String fileKey, final Map<String, String> header, final Map<String, Object> param, final HNCallback callback) {
        if (mNetworkMgr.getNetworkStatus() == 0) {
            networkFailed(callback);
            return;
        }
        // Plain concatenation, so hostUrl and path must supply exactly one slash between them.
        String url = hostUrl + path;
        // A new connection object for each upload. It is configured through its setters before
        // start receives the file key and path.
        mConn = new HNMultipartUrlConnection(mContext, callback, mProgressListener);
        mConn.setUrl(url);
        // Reads the current flag, which reqFileUpload sets to false before calling here.
        mConn.setOrigin(mIsOriginFile);
        mConn.setHeader(header);
        mConn.setParam(param);
        mConn.start(fileKey, filePath);
    }

    public void requestUrlFileUpload(String url, String filePath, String fileKey, final Map<String, String> header, final Map<String, Object> param, final HNCallback callback) {
        if (mNetworkMgr.getNetworkStatus() == 0) {
            networkFailed(callback);
            return;
        }
        mConn = new HNMultipartUrlConnection(mContext, callback, mProgressListener);
        mConn.setUrl(url);
        mConn.setOrigin(mIsOriginFile);
        mConn.setHeader(header);
        mConn.setParam(param);
        mConn.start(fileKey, filePath);
    }

    // Cookie, Origin 헤더를 붙여 업로드
    public void requestUrlFileUpload(String url, String filePath, String fileKey, final Map<String, Object> param, final HNCallback callback) {
        // Cookie and Origin come from the fields and are "" if their setters were never called.
        Map<String, String> header = new HashMap<>();
        header.put("Cookie", mCookie);
        header.put("Origin", mOrigin);
        requestUrlFileUpload(url, filePath, fileKey, header, param, callback);
    }

    /**
     * Reads the whole file into memory and returns a single-entry map of fileKey to DataPart, or
     * an empty map if an IOException occurs. Progress is reported while reading, not while
     * sending.
     */
    private Map<String, DataPart> getByteData(String fileKey, String filePath) {
        Map<String, DataPart> params = new HashMap<>();
        Cursor returnCursor = null;
        try {
            Uri returnUri = Uri.parse(filePath);

            long size = 0;
            String type;
            InputStream inputStream;

            if (!mIsOriginFile) {
                // 컨텐츠 resolver 이용해서 사이즈 얻기
                returnCursor = mContext.getContentResolver().query(returnUri, null, null, null, null, null);
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    size = returnCursor.getInt(sizeIndex);
                }
                // file type
                type = mContext.getContentResolver().getType(returnUri);
                inputStream = mContext.getContentResolver().openInputStream(returnUri);
            } else {
                // Filesystem branch: the MIME type is guessed from the extension and may be null.
                type = getMimeType(filePath);
                // 파일의 모든 바이트를 사용하여 길이를 구한다
                size = new File(filePath).length();
                inputStream = new FileInputStream(filePath);
            }

            ByteArrayOutputStream byteBufferOutputStream = new ByteArrayOutputStream();

            // 1mb
            int bufferSize = 1024 * 1024;
            byte[] buffer = new byte[bufferSize];
            long uploaded = 0;

            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBufferOutputStream.write(buffer, 0, len);
                uploaded += len;
                if (mProgressListener != null && size > 0) {
                    // The multiplication is done in long before dividing. For a 3 MiB file read in
                    // full 1 MiB chunks, progress goes 33, 66, 100 because of integer division.
                    mProgressListener.onProgress((int) ((uploaded * 100) / size), uploaded, size);
                }
            }

            params.put(fileKey, new DataPart(filePath, byteBufferOutputStream.toByteArray(), type));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }
        return params;
    }

    private void dataParse(DataOutputStream dataOutputStream, Map<String, DataPart> data, Map<String, Object> param) throws IOException {
        // Writes one multipart section per DataPart entry, in the map's iteration order.
        for (Map.Entry<String, DataPart> entry : data.entrySet()) {
            buildDataPart(dataOutputStream, entry.getValue(), entry.getKey(), param);
        }
    }

    // 타입, 사이즈 등
    private void buildDataPart(DataOutputStream dataOutputStream, DataPart dataFile, String inputName, Map<String, Object> param) throws IOException {
        // param 이 있으면 키값 변경
        if (param.size() > 0) {
            for (String key : param.keySet()) {
                dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                dataOutputStream.writeBytes(lineEnd + param.get(key) + lineEnd);
            }
        } else {
            // Used when there are no extra params: a single file part carrying the input name and
            // the DataPart's file name.
            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + inputName + "\"; filename=\"" + dataFile.getFileName() + "\"" + lineEnd);
        }

        // The Content-Type line is written only for a non-blank type. The following empty line
        // ends the part headers, as multipart requires.
        if (dataFile.getType() != null && !dataFile.getType().trim().isEmpty()) {
            dataOutputStream.writeBytes("Content-Type: " + dataFile.getType() + lineEnd);
        }
        dataOutputStream.writeBytes(lineEnd);

        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(dataFile.getContent());
        int bytesAvailable = fileInputStream.available();
        int maxBufferSize = 1024 * 1024;
        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        // ByteArrayInputStream returns exactly the requested count while data remains. For 2.5
        // MiB, chunks are 1, 1 and 0.5 MiB. Then bufferSize drops to 0, read returns 0, and the
        // loop ends. Empty content writes no bytes.
        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        while (bytesRead > 0) {
            dataOutputStream.write(buffer, 0, bufferSize);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }
        // CRLF ends this part's content before the next boundary line.
        dataOutputStream.writeBytes(lineEnd);
        fileInputStream.close();
    }

    /**
     * 호스트 서버의 /up/upload 로 파일 업로드 요청
     */
    public void reqFileUpload(String filePath, final Map<String, Object> param, final HNCallback callback) {
        Map<String, String> header = new HashMap<>();
        header.put("Cookie", mCookie);
        header.put("Origin", mOrigin);

        // Forces content-URI handling for this and every later upload until setOriginFile changes
        // the flag again.
        mIsOriginFile = false;
        // Uses the host from setHostUrl, the fixed path "/up/upload" and the form field name
        // "file".
        requestApiFileUpload(getHostUrl(), "/up/upload", filePath, "file", header, param, callback);
    }

    private void networkFailed(HNCallback callback) {
        // Runs synchronously on the caller's thread. The map holds only "error", never
        // "statusCode".
        Log.d(TAG, "Network Not Connected");
        HashMap<String, Object> errorInfo = new HashMap<>();
        errorInfo.put("error", "Network Not Connected");
        callback.executeFail(errorInfo);
    }

    private String getMimeType(String url) {
        String type;
        // MimeTypeMap returns null for an unknown or missing extension, so callers must accept a
        // null type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type;
    }

    /**
     * Touches only upload state: the listener gets onProgressDone, and the latest multipart
     * connection is cancelled. Volley requests tagged TAG are left as they are.
     */
    public void apiCancelAll() {
        Log.d("DEBUG", "HNApiCallMgr apiCancelAll");
        if (mProgressListener != null) {
            mProgressListener.onProgressDone();
        }
        if (mConn != null) {
            mConn.cancel();
        }
    }

    //-----------------------------------inner method--------------------------------------

    private void requestDelete(String url, Map<String, Object> param, HNCallback callback) {
        OutputStreamWriter wr = null;
        BufferedReader br = null;

        try {
            URL delUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) delUrl.openConnection();
            // setDoOutput must be set before connect so that getOutputStream is allowed
            // afterwards.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("DELETE");
            conn.connect();

            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(makeParam(param));
            wr.flush();

            // For HTTP status 400 and above, HttpURLConnection.getInputStream throws, so such
            // replies reach executeFail with only the exception text.
            br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line = null;
            // readLine drops line terminators, so a multi-line reply is joined into "result" with
            // no newlines.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            HashMap<String, Object> completedMap = new HashMap<>();
            completedMap.put("result", sb.toString());
            callback.executeSuccess(completedMap);
        } catch (Exception e) {
            e.printStackTrace();
            HashMap<String, Object> completedMap = new HashMap<>();
            completedMap.put("error", e.toString());
            callback.executeFail(completedMap);
        } finally {
            // A failure while closing the streams is also reported through executeFail, with the
            // exception text under "error".
            try {
                if (wr != null) {
                    wr.close();
                }

                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                HashMap<String, Object> completedMap = new HashMap<>();
                completedMap.put("error", e.toString());
                callback.executeFail(completedMap);
            }
        }
    }
}
