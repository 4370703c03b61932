/*
 * Builds one log record as a map for HNLogMgr.sendLog. App, user, network, device and OS details
 * go in as nested maps, and id, level, message, event, query and device time go in as top-level
 * entries. The log server's required fields are added next, then the additional data flattened to
 * one validated string. It reads shared static state from HNLogMgr (user id, background flag, log
 * server), so HNLogMgr's context must already be set.
 */
package kr.co.fensaza.hnmobileframework.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kr.co.fensaza.hnmobileframework.utils.HNLogUtils;
import kr.co.fensaza.edubank.hunetlib.utility.NetworkUtility;

class HNLogFormatter {
	private static final String KEY_MESSAGE = "MESSAGE_";
	private static final String KEY_EVENTNAME = "EVENTNAME_";
	private static final String KEY_LEVEL = "LEVEL_";
	private static final String KEY_LOGID = "LOGID_";
	private static final String KEY_QUERY = "QUERY_";
	private static final String KEY_DEVICE = "Device";
	private static final String KEY_APP = "App";
	private static final String KEY_OS = "OS";
	private static final String KEY_NETWORK = "Network";
	private static final String KEY_USER = "User";
	private static final String KEY_WEBVIEW = "WebView";

	private Context context;

	HNLogFormatter(Context context) {
		this.context = context;
	}

	Map<String, Object> getLog(String logLevel, String logMessage, String eventName, Map additionalLog, WebView webView) {
		Map<String, Object> log = new HashMap<>();

		log.put(KEY_APP, this.getAppInfo());
		log.put(KEY_USER, this.getUserInfo());
		log.put(KEY_NETWORK, this.getNetworkInfo());
		log.put(KEY_DEVICE, this.getDeviceInfo());
		log.put(KEY_OS, this.getOsInfo());

		String logId = this.getLogId();

		log.put(KEY_LOGID, logId);
		log.put(KEY_LEVEL, logLevel);
		// Spaces become underscores, so "image put" becomes "image_put". A null message throws
		// here; sendLog catches it and the log is dropped.
		log.put(KEY_MESSAGE,logMessage.replaceAll(" ","_"));
		log.put(KEY_EVENTNAME, eventName);
		// Joins level and id, for example "_ERROR_ AND u1_123".
		log.put(KEY_QUERY, logLevel + " AND " + logId);

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		log.put("TIME_DEVICE", fmt.format(calendar.getTime()));

		// The required fields are added after the built ones, so a required key with the same
		// name, such as "LEVEL_", overwrites the built value.
		Map requiredLog = HNLogMgr.getLogServer().getRequiredLog();
		if (requiredLog!=null) {
			log.putAll(requiredLog);
		}

		// A caller's non-null map is changed in place when WebView info is put into it below.
		if (additionalLog == null) {
			additionalLog = new HashMap();
		}

		if (webView != null) {
			additionalLog.put(KEY_WEBVIEW, getWebViewInfo(webView));
		}

		// The whole additional map is stored as its toString text, not as a nested map.
		log.put("additionalLog", HNLogUtils.checkValidate(additionalLog.toString()));

		return log;
	}

	private Map getWebViewInfo(WebView webView) {
		Map webViewMap = new HashMap<>();

		ArrayList<String> historyUrlList = this.getWebHistory(webView);
		webViewMap.put("historyUrl", historyUrlList);
		webViewMap.put("historyUrlSize", historyUrlList.size());

		return webViewMap;
	}

	private ArrayList<String> getWebHistory(WebView webView) {

		ArrayList<String> historyUrlList = new ArrayList<>();
		WebBackForwardList history = webView.copyBackForwardList();
		// Despite its name, this is the list size. The loop walks from the last history entry back
		// to the first.
		int currentIndex = history.getSize();
		for (int i = currentIndex - 1; i >= 0; i--) {
			try {
				// UTF-8 is always supported in Java, so the raw-URL fallback below only guards the
				// checked exception.
				historyUrlList.add(URLDecoder.decode(history.getItemAtIndex(i).getUrl(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				historyUrlList.add(history.getItemAtIndex(i).getUrl());
			}
			// The check runs after each add, so the list holds at most 101 URLs.
			if (historyUrlList.size() > 100) {
				break;
			}
		}
		return historyUrlList;

	}

	private Map getAppInfo() {
		Map appInfo = new HashMap<>();
		try {
			appInfo.put("id", this.context.getPackageName());
			// On any exception both id and version are replaced, even if the id was already read.
			appInfo.put("version", this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
			appInfo.put("id", "Unknown");
			appInfo.put("version", "1.0.0");
		}

		appInfo.put("name", this.getAppLabel());
		// HNLogMgr.isBackground starts as true, so the state reads "background" until something
		// clears it.
		appInfo.put("state", HNLogMgr.isBackground ? "background" : "foreground");

		return appInfo;
	}

	private String getAppLabel() {
		String label = "";
		PackageManager packageManager = null;
		try {
			packageManager = this.context.getPackageManager();

			// Appending "" turns the label CharSequence into a String. A missing package leaves
			// the label empty.
			label = packageManager.getPackageInfo(this.context.getPackageName(), 0).applicationInfo.loadLabel(packageManager) + "";

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return label;
	}

	private Map getUserInfo() {
		Map user = new HashMap<>();
		user.put("id", HNLogMgr.getUserId());
		return user;
	}

	private Map getNetworkInfo() {
		NetworkUtility networkUtility = new NetworkUtility(this.context);

		String status = "Not available";
		boolean isWifi = networkUtility.isConnectedWIFI();
		boolean isMobile = networkUtility.isConnectedMobile();
		// WiFi wins when both are connected; a mobile connection is reported with the label
		// "WLan".
		if (isWifi) {
			status = "WiFi";
		} else if (isMobile) {
			status = "WLan";
		}

		Map network = new HashMap<>();
		network.put("status", status);

		// Signal strength is added only for WiFi.
		if ("WiFi".equals(status)) {
			WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo info = wifiManager.getConnectionInfo();
				if (info != null) {
					int rssi = info.getRssi();
					network.put("rssi", String.valueOf(rssi));
				}
			}
		}

		// unknown
		network.put("carrierName", "unKnown");
		network.put("mobileCountryCode", "unKnown");
		network.put("mobileNetworkCode", "unKnown");
		return network;
	}

	private Map getDeviceInfo() {
		Map device = new HashMap<>();
		device.put("model", Build.MODEL);
		device.put("name", Build.PRODUCT);
		return device;
	}

	private Map getOsInfo() {
		Map os = new HashMap<>();
		os.put("version", Build.VERSION.RELEASE);
		os.put("name", "Android");

		return os;
	}

	/**
	 * A null, empty or guest user gets a random UUID plus the current millis; a known user gets
	 * the user id plus the millis. Hyphens are then removed everywhere, so "a-b_5" becomes "ab_5",
	 * including any in the user id.
	 */
	private String getLogId() {
		String userId = HNLogMgr.getUserId();
		String uuid;
		if (userId == null || "".equals(userId) || HNLogMgr.GUEST.equals(userId)) {
			uuid = UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
		} else {
			uuid = userId + "_" + System.currentTimeMillis();
		}
		return uuid.replaceAll("-", "");
	}

}
