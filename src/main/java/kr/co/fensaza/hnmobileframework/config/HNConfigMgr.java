/*
 * Requests configuration from a server with a POST through HNApiCallMgr, parses the JSON text
 * found under the result map's "result" key, stores some fields in SharedPreferences and reports
 * to an HNConfigCallback. All four request methods follow one path: an empty reply, success=false,
 * a parse error and a transport failure each end in onConfigFail with its own message, and only a
 * successful reply reaches onConfigSuccess. Saved values live in three preference files (config,
 * DebugLog, DynamicPushUI), and the load methods return a default when nothing was stored. One
 * instance holds the context used by every call.
 */
package kr.co.fensaza.hnmobileframework.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import kr.co.fensaza.hnmobileframework.network.HNApiCallMgr;
import kr.co.fensaza.hnmobileframework.network.HNCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class HNConfigMgr {

    private static final String TAG = HNConfigMgr.class.getSimpleName();
    /**
     * Context from the first getInstance call; used for package info, preferences and every
     * HNApiCallMgr request.
     */
    private Context mContext = null;

    ////////////////////////////
    // 싱글톤 Instance
    ////////////////////////////
    private static HNConfigMgr hnConfigMgr = null;

    private HNConfigMgr(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance on the first call only; a context passed on later calls is ignored and
     * the first one is kept for every request.
     */
    public static HNConfigMgr getInstance(Context context) {
        if(hnConfigMgr == null) {
            hnConfigMgr = new HNConfigMgr(context);
        }
        return hnConfigMgr;
    }

    /**
     * Sends userID, OS and the app's versionName, then on success stores the debug-log flag,
     * config server URL and dynamic push UI flag before passing marketVer to
     * onConfigSuccess(String).
     */
    public void requestConfig(String userId, String url, final HNConfigCallback hnCallback) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("userID", userId);
            params.put("OS", "Android");
            // If the package lookup throws, the outer catch only prints it and hnCallback receives
            // no call at all.
            params.put("AppVer", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            HNApiCallMgr.getInstance(mContext).requestUrl(url, "post", params, new HNCallback() {
                @Override
                public void executeSuccess(HashMap<String, Object> result) {
                    try
                    {
                        String jsonResult = (String)result.get("result");
                        if(jsonResult != null && !"".equals(jsonResult)) {
                            JSONObject obj = new JSONObject(jsonResult);
                            boolean success = obj.getBoolean("success");
                            if(success) {
                                // getString throws JSONException when the key is missing, which
                                // lands in the parse-failure branch; values other than Y or N
                                // leave the stored flag as it was.
                                String isDisableDebugLog = obj.getString("disable_debug_log");
                                if("Y".equals(isDisableDebugLog)) saveDisabledDebugLog(true);
                                else if("N".equals(isDisableDebugLog)) saveDisabledDebugLog(false);
                                String configSvrUrl = obj.getString("configSvrUrl");
                                // An empty URL keeps whatever URL was saved before.
                                if(configSvrUrl != null && !"".equals(configSvrUrl)) {
                                    saveConfigSvrUrl(configSvrUrl);
                                }
                                // A missing or non-boolean enableDynamicPushUI ends in the
                                // parse-failure callback after the debug flag and URL may already
                                // have been saved, so a failed reply can leave partial updates.
                                boolean isEnableDynamicPushUI = obj.getBoolean("enableDynamicPushUI");
                                saveEnableDynamicPushUI(isEnableDynamicPushUI);
                                String marketVer = obj.getString("marketVer");
                                hnCallback.onConfigSuccess(marketVer);
                            } else {
                                hnCallback.onConfigFail("Config 서버 실패 응답");
                            }
                        } else {
                            hnCallback.onConfigFail("Config 서버 empty 응답");
                        }
                    }
                    catch(JSONException je)
                    {
                        je.printStackTrace();
                        hnCallback.onConfigFail("Config 서버 응답 파싱 실패");
                    }
                }

                @Override
                public void executeFail(HashMap<String, Object> result) {
                    hnCallback.onConfigFail("Config 서버 통신 실패");
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only OS; on success it saves a non-empty configSvrUrl and calls both onConfigSuccess
     * overloads, the String one with marketVer first, then the JSONObject one with the whole
     * reply.
     */
    public void requestMarketVer(String url, final HNConfigCallback hnCallback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("OS", "Android");
        HNApiCallMgr.getInstance(mContext).requestUrl(url, "post", params, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> result) {
                try
                {
                    String jsonResult = (String)result.get("result");
                    if(jsonResult != null && !"".equals(jsonResult)) {
                        JSONObject obj = new JSONObject(jsonResult);
                        boolean success = obj.getBoolean("success");
                        if(success) {
                            String configSvrUrl = obj.getString("configSvrUrl");
                            if(configSvrUrl != null && !"".equals(configSvrUrl)) {
                                saveConfigSvrUrl(configSvrUrl);
                            }
                            // marketVer must be present: its absence throws before either success
                            // callback runs.
                            String marketVer = obj.getString("marketVer");
                            hnCallback.onConfigSuccess(marketVer);
                            hnCallback.onConfigSuccess(obj);
                        } else {
                            hnCallback.onConfigFail("Config 서버 실패 응답");
                        }
                    } else {
                        hnCallback.onConfigFail("Config 서버 empty 응답");
                    }
                }
                catch(Exception e)
                {
                    // Catching Exception here, rather than JSONException as requestConfig does,
                    // also turns a non-String "result" value into the parse-failure message.
                    e.printStackTrace();
                    hnCallback.onConfigFail("Config 서버 응답 파싱 실패");
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> result) {
                hnCallback.onConfigFail("Config 서버 통신 실패");
            }
        });
    }


    /**
     * @param url       : Config 서버의 주소
     * @param timeOut   : 네트워크 타임아웃
     * @param hnCallback: 통신 결과(성공/실패) 처리
     */
    public void requestMarketVer(String url, int timeOut, final HNConfigCallback hnCallback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("OS", "Android");
        // Same flow as the two-argument overload; the only difference is that timeOut is passed on
        // to requestUrl.
        HNApiCallMgr.getInstance(mContext).requestUrl(url, "post", params, timeOut, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> result) {
                try {
                    String jsonResult = (String)result.get("result");
                    if(jsonResult != null && !"".equals(jsonResult)) {
                        JSONObject obj = new JSONObject(jsonResult);
                        boolean success = obj.getBoolean("success");
                        if(success) {
                            String configSvrUrl = obj.getString("configSvrUrl");
                            if (configSvrUrl != null && !"".equals(configSvrUrl)) {
                                saveConfigSvrUrl(configSvrUrl);
                            }
                            String marketVer = obj.getString("marketVer");
                            hnCallback.onConfigSuccess(marketVer);
                            hnCallback.onConfigSuccess(obj);
                        } else {
                            hnCallback.onConfigFail("Config 서버 실패 응답");
                        }
                    } else {
                        hnCallback.onConfigFail("Config 서버 empty 응답");
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    hnCallback.onConfigFail("Config 서버 응답 파싱 실패");
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> result) {
                hnCallback.onConfigFail("Config 서버 통신 실패");
            }
        });
    }

    /**
     * Posts caller-supplied params as given, with no OS entry added, using a fixed timeout of
     * 10000, and reports only through onConfigSuccess(JSONObject), so the reply needs no
     * marketVer.
     */
    public void requestMarketVer(String url, Map<String, Object> params, final HNConfigCallback hnCallback) {
        HNApiCallMgr.getInstance(mContext).requestUrl(url, "post", params, 10000, new HNCallback() {
            @Override
            public void executeSuccess(HashMap<String, Object> result) {
                try {
                    String jsonResult = (String)result.get("result");
                    // serverDate comes from the result map, not the JSON text; when present it is
                    // copied into the reply object before success is checked, so the caller finds
                    // it in the JSONObject passed to onConfigSuccess.
                    String responseDate = (String)result.get("serverDate");
                    if(jsonResult != null && !"".equals(jsonResult)) {
                        JSONObject obj = new JSONObject(jsonResult);
                        if(responseDate != null) obj.put("serverDate", responseDate);
                        boolean success = obj.getBoolean("success");
                        if(success) {
                            String configSvrUrl = obj.getString("configSvrUrl");
                            if (configSvrUrl != null && !"".equals(configSvrUrl)) {
                                saveConfigSvrUrl(configSvrUrl);
                            }
                            hnCallback.onConfigSuccess(obj);
                        } else {
                            hnCallback.onConfigFail("Config 서버 실패 응답");
                        }
                    } else {
                        hnCallback.onConfigFail("Config 서버 empty 응답");
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    hnCallback.onConfigFail("Config 서버 응답 파싱 실패");
                }
            }

            @Override
            public void executeFail(HashMap<String, Object> result) {
                hnCallback.onConfigFail("Config 서버 통신 실패");
            }
        });
    }

    /**
     * Writes into the "config" preferences file; apply() updates memory at once and writes to disk
     * in the background, so a following load already sees the new value.
     */
    private void saveConfigSvrUrl(String url) {
        SharedPreferences configSharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configSharedPreferences.edit();
        editor.putString("configSvrUrl", url);
        editor.apply();
    }

    /**
     * Returns null when no URL has been saved yet.
     */
    private String loadConfigSvrUrl() {
        SharedPreferences configSharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        return configSharedPreferences.getString("configSvrUrl", null);
    }


    /**
     * Written only by requestConfig, when disable_debug_log is Y or N.
     */
    private void saveDisabledDebugLog(boolean disabled) {
        SharedPreferences spf = mContext.getSharedPreferences("DebugLog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putBoolean("disabled", disabled);
        editor.apply();
    }

    /**
     * Returns false until a config reply has stored Y.
     */
    public boolean loadDisabledDebugLog() {
        SharedPreferences spf = mContext.getSharedPreferences("DebugLog", Context.MODE_PRIVATE);
        return spf.getBoolean("disabled", false);
    }

    /**
     * Public, so callers can set the value themselves; each successful requestConfig overwrites it
     * again.
     */
    public void saveEnableDynamicPushUI(boolean enabled) {
        SharedPreferences spf = mContext.getSharedPreferences("DynamicPushUI", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putBoolean("enabled", enabled);
        editor.apply();
    }

    /**
     * Returns false when nothing has been stored.
     */
    public boolean loadEnableDynamicPushUI() {
        SharedPreferences spf = mContext.getSharedPreferences("DynamicPushUI", Context.MODE_PRIVATE);
        return spf.getBoolean("enabled", false);
    }
}
