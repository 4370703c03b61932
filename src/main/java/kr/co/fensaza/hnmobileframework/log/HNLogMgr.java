/*
 * Entry point for client logging, kept as a singleton. Static fields hold the process-wide state
 * (context, user id, log server settings, background flag, send switch), and the instance holds
 * the formatter, map converter and logger. getInstance must run first, because every static load
 * and save reads the static context. initialize stores the server settings in the "HNLogServer"
 * preferences, and the user id is stored encrypted in "LogUserInfo". sendLog formats a record,
 * flattens its nested maps through HNMapConverter, and hands the result to HNLogger.
 */
package kr.co.fensaza.hnmobileframework.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import kr.co.fensaza.hnmobileframework.config.HNConfigMgr;
import kr.co.fensaza.hnmobileframework.utils.crypto.CryptoUtil;

import org.json.JSONObject;

public class HNLogMgr {

	public static final String KEY_REQUEST = "request";
	public static final String KEY_RESPONSE = "response";
	public static final String KEY_ERROR = "error";
	public static final String LEVEL_DEBUG = "_DEBUG_";
	public static final String LEVEL_WARN = "_WARN_";
	public static final String LEVEL_ERROR = "_ERROR_";
	public static final String KEY_DB = "db";
	public static final String KEY_URL = "url";
	public static final String GUEST = "guest";
	private static final String TAG = HNLogMgr.class.getSimpleName();
	
	private static Context context;
	private static String userId = GUEST;
	private static HNLogMgr hnLogMgr;
	private static HNLogServer logServer;
	public static boolean isBackground = true;
    private WebView webView;
	private HNLogger hnLogger;
	private HNMapConverter hnMapConverter;
	private HNLogFormatter hnLogFormatter;
	/**
	 * When false, sendLog still formats the record but does not send it.
	 */
	static boolean isPossibleToSendLog = true;


	/**
	 * Loads the settings from preferences on first use, so the static context must already be set.
	 */
	static HNLogServer getLogServer() {
		if (logServer == null) {
			logServer = loadLogServer();
		}

		return logServer;
	}


	private HNLogMgr(Context context) {
		HNLogMgr.context = context;
		this.hnLogger = new HNLogger(context, 3000);
		this.hnMapConverter = new HNMapConverter();
        this.hnLogFormatter = new HNLogFormatter(context);
	}

	public static HNLogMgr getInstance(Context context) {
		// A new instance is made only when none exists or the static context is null; otherwise
		// any later context argument is ignored.
		if (hnLogMgr == null || HNLogMgr.context == null) {
			hnLogMgr = new HNLogMgr(context);
		}
		return hnLogMgr;
	}

	public void initialize(HNLogServer logServer) {
		HNLogMgr.logServer = logServer;
		// this.logServer is the same static field assigned just above. The settings are saved
		// before the logger is initialized.
		saveLogServer(this.logServer);
		this.hnLogger.initialize();
	}


	static String getUserId() {
		// An empty, null or guest id in memory is reloaded from preferences, so a stored id
		// replaces the guest value. If nothing usable is found, it falls back to GUEST below.
		if ("".equals(HNLogMgr.userId) || HNLogMgr.userId == null || GUEST.equals(HNLogMgr.userId)) {
			HNLogMgr.userId = loadUserId();
		}
		if ("".equals(HNLogMgr.userId) || HNLogMgr.userId == null) {
			HNLogMgr.userId = GUEST;
		}
		return HNLogMgr.userId;
	}
	public static void setUserId(String userId) {
		// Null or empty is stored as GUEST, then encrypted and saved.
		if ("".equals(userId) || userId == null) {
			HNLogMgr.userId = GUEST;
		} else {
			HNLogMgr.userId = userId;
		}

		saveUserId(HNLogMgr.userId);
	}


	private static String loadUserId() {
		SharedPreferences prefs = context.getSharedPreferences("LogUserInfo", Context.MODE_PRIVATE);
		String userId = prefs.getString("userId", null);

		return CryptoUtil.deviceDecrypt(context, userId);
	}


	private static void saveUserId(String userId) {
		SharedPreferences prefs = context.getSharedPreferences("LogUserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("userId", CryptoUtil.deviceEncrypt(context, userId));
		// apply writes in the background, so the value is in memory at once but may reach disk
		// later.
		editor.apply();
	}


	private static HNLogServer loadLogServer() {
		SharedPreferences prefs = context.getSharedPreferences("HNLogServer", Context.MODE_PRIVATE);

		HNLogServer server = new HNLogServer();
		// With nothing saved, the settings are: not AWS, all strings empty, and no required
		// fields.
		server.setAWSApplogServer(prefs.getBoolean("isAWSApplogServer", false));
		server.setUrl(prefs.getString("url", ""));
		server.setxApiUrl(prefs.getString("xApiUrl", ""));
		server.setxApiAuthUrl(prefs.getString("xApiAuthUrl", ""));
		server.setTopic(prefs.getString("topic",""));

		String requiredLogString = prefs.getString("requiredLog", "");
		if (!"".equals(requiredLogString)) {
			// Parsed into a raw HashMap, so value types are whatever Gson chooses for the stored
			// JSON.
			Map requiredLog = new Gson().fromJson(requiredLogString, new HashMap().getClass());
			server.setRequiredLog(requiredLog);
		}


		return server;
	}

	private static void saveLogServer(HNLogServer logServer) {
		SharedPreferences prefs = context.getSharedPreferences("HNLogServer", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isAWSApplogServer", logServer.isAWSApplogServer());
		editor.putString("url", logServer.getUrl());
		editor.putString("xApiUrl", logServer.getxApiUrl());
		editor.putString("xApiAuthUrl", logServer.getxApiAuthUrl());
		editor.putString("topic", logServer.getTopic());

		Map requiredLog = logServer.getRequiredLog();
		// A null map writes nothing, so any required-log string saved earlier stays in
		// preferences.
		if (requiredLog!=null) {
			editor.putString("requiredLog", new JSONObject(requiredLog).toString());
		}

		editor.apply();
	}


	/**
	 *
	 * @param requiredLog : 필수 로그
	 */
	public static boolean setRequiredLog (Map<String, Object>requiredLog) {
		// Any value that is not a String rejects the whole map before the server settings are
		// touched. A null map passes on through and clears the required fields.
		if (requiredLog!=null) {
			for (Map.Entry<String, Object> entry:requiredLog.entrySet()) {
				if (!(entry.getValue() instanceof String)) {
					return false;
				}
			}
		}
		logServer = HNLogMgr.getLogServer();
		boolean isValidate = logServer.setRequiredLog(requiredLog);
		saveLogServer(logServer);

		return isValidate;
	}

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

	/**
	 *
	 * @param logLevel : 로그 레벨 (일정한 패턴)		ex)_DEBUG_, _WARN_, _ERROR_ etc ...
	 * @param logMessage : 로그 메시지 문자열.   	 ex) request, error, response
	 * @param eventName : 이벤트 이름 	ex) db, ui_click etc ...
	 * @param additionalLog  : 부가 로그 정보
	 *
	 * client 로그 level_인덱스 사용하는 로그 함수
	 */
	public void sendLog(final String logLevel, final String logMessage, String eventName, Map additionalLog ) {
		try {
			if (context != null) {

				final Map<String, Object> logData = this.hnLogFormatter.getLog(logLevel, logMessage, eventName, additionalLog, webView);
				// The WebView is used for one log only; a later sendLog carries no history unless
				// setWebView is called again.
				webView = null;
				// Sending is skipped when the config disables debug logs or the static switch is
				// off.
				if (!HNConfigMgr.getInstance(context).loadDisabledDebugLog() && HNLogMgr.isPossibleToSendLog) {
					HNMapConvertCallBack mapConvertCallBack = new HNMapConvertCallBack() {
						@Override
						public void onConvertComplete(Map singleMap) {
							hnLogger.sendLog(singleMap);
						}

						@Override
						public void onConvertFail(Exception e) {
							e.printStackTrace();
						}
					};

					// The flattened map arrives through the callback and goes to HNLogger. A
					// conversion failure is only printed.
					this.hnMapConverter.singleMapWithNestedMap(logData, mapConvertCallBack);

				}
			} else {
				Log.e(TAG, "context is Null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
