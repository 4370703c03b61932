/*
 * Turns incoming push payloads into system notifications and registers the device's push token
 * with a server. A payload arrives either as a Bundle carrying a numeric "type" (cancel one,
 * cancel all, badge count, or show) or as a Map of five string fields. The show path may download
 * an image, posts a tagged notification plus a group summary on Android 7.0 and later, and
 * broadcasts a badge count. createNotificationChanel should run before any show call, because
 * notifications target CHANEL_ID_PUSH. sendPushInfo posts device details and the token; after a
 * successful response the token is stored in the "FCM_INFO" preferences, and its presence switches
 * the request code used by later calls.
 */
package kr.co.fensaza.hnmobileframework.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kr.co.fensaza.hnmobileframework.network.HNApiCallMgr;
import kr.co.fensaza.hnmobileframework.network.HNCallback;
import kr.co.fensaza.hnmobileframework.utils.HNFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HNPushNotificationMgr {

	/**
	 * Singleton cache. The first context passed to getInstance is the one used for every later
	 * call.
	 */
	private static HNPushNotificationMgr mInstance;
	private Context mContext;

	/**
	 * Serves as the channel id and also as the name and content of the marker file that records
	 * the channel was created.
	 */
	private final static String CHANEL_ID_PUSH = "CHANEL_ID_PUSH";
	private final static String KEY_FCM_INFO = "FCM_INFO";

	private final static String DIR_NOTIFICATION = "NOTIFICATION";

	/**
	 * sendPushInfo copies the token here so the response callback can save it. If sendPushInfo
	 * runs again before a response arrives, the later call's values are the ones saved.
	 */
	private String token;
	/**
	 * Only ever set to true within this instance. After one call that has a user id, later saves
	 * record true even for calls without one.
	 */
	private boolean isSendTokenWithUserId = false;


	/**
	 * Values of the Bundle "type" field. The deprecated showNotification acts on 2, 3, 4 and 9;
	 * any other value does nothing.
	 */
	public static final int TYPE_NOTIFICATION_SHOW_LEGACY = 1;
	private static final int TYPE_NOTIFICATION_CANCEL = 2;
	private static final int TYPE_NOTIFICATION_ALL_CANCEL = 3;
	private static final int TYPE_BADGE_COUNT = 4;
	private static final int TYPE_NOTIFICATION_SHOW_TEMP = 8;
	private static final int TYPE_NOTIFICATION_SHOW_NEW = 9;

	public static final String PUSH_RECEIVED = "PUSH_RECEIVED";

	private HNPushNotificationMgr(Context context) {
		mContext = context;
	}

	public static HNPushNotificationMgr getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new HNPushNotificationMgr(context);
		}

		return mInstance;
	}

	/**
	 * Creates the channel once per install. On Android 8.0 and later it checks the marker file and
	 * treats a null or empty read as not yet created. After creating the channel it writes the
	 * marker, so later calls skip this work. Below 8.0 nothing happens.
	 */
	public void createNotificationChanel() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String chanelId = loadNotiFile("CHANEL_ID_PUSH");

			if (chanelId == null || "".equals(chanelId)) {

				NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);

				NotificationChannel pushChannel = new NotificationChannel(CHANEL_ID_PUSH, "푸시 알림",
						NotificationManager.IMPORTANCE_DEFAULT);
				pushChannel.setDescription("푸시 수신시 알림");
				pushChannel.enableLights(true);
				pushChannel.setLightColor(Color.GREEN);
				pushChannel.setShowBadge(true);
				pushChannel.enableVibration(true);
				pushChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
				pushChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

				notificationManager.createNotificationChannel(pushChannel);

				saveNotiFile(CHANEL_ID_PUSH, CHANEL_ID_PUSH);
			}
		}
	}

	/**
	 * Returns defaultVal for any text Integer.parseInt rejects, null included. For example, "12"
	 * gives 12, while "abc" or "" gives defaultVal.
	 */
	private int getParseInt(String str, int defaultVal){
		int val = 0;
		try{
			val = Integer.parseInt(str);
		}catch (NumberFormatException e){
			val = defaultVal;
		}
		return val;
	}

	/**
	 * Bundle.getString returns null for a missing key or a non-String value, and the default is
	 * used instead. defaultValue must not be null, because the result is trimmed.
	 */
	private String getValueFromBundleKey(Bundle bundle, String key, String defaultValue){
		String value = bundle.getString(key);
		if(value == null){
			value = defaultValue;
		}
		return value.trim();
	}

	@Deprecated
	public void showNotification(Bundle bundle, Intent intent, int iconId) {
		// A missing or non-numeric type becomes 0 and falls through to default.
		int type = getParseInt(getValueFromBundleKey(bundle, "type", "0"), 0);
		String title = "";
		String body = "";
		String badge = "";
		String eventName = "";
		switch (type){
			case TYPE_NOTIFICATION_CANCEL:
				NotificationManager cancelNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels by the numeric id in "key". NotificationManager.cancel(int) matches only
				// a notification posted with that id and no tag, whereas the show path below tags
				// its notifications with eventName.
				cancelNotificationManager.cancel(getParseInt(getValueFromBundleKey(bundle, "key", "0"), 0));
				break;

			case TYPE_NOTIFICATION_ALL_CANCEL:
				NotificationManager cancelAllNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				cancelAllNotificationManager.cancelAll();
				break;

			case TYPE_BADGE_COUNT:
				int badgeCount = getParseInt(getValueFromBundleKey(bundle, "badgeCnt", "0"), 0);
				updateBadgeCount(badgeCount);
				break;

			case TYPE_NOTIFICATION_SHOW_NEW:
				title = getValueFromBundleKey(bundle, "title", "").trim();
				body = getValueFromBundleKey(bundle, "body", "");
				badge = getValueFromBundleKey(bundle, "badge", "");
				String imageUrl = getValueFromBundleKey(bundle, "imageURL", "");
				eventName = getValueFromBundleKey(bundle, "eventName", "");

				Bitmap imageBitmap = null;
				// The download runs on the calling thread and blocks it. Any failure is printed
				// and leaves the bitmap null, which selects the text style below.
				if(!TextUtils.isEmpty(imageUrl)){
					try{
						URL url = new URL(imageUrl);
						URLConnection conn = url.openConnection();
						conn.connect();
						BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
						imageBitmap = BitmapFactory.decodeStream(bis);
						bis.close();
					}catch (Exception e){
						e.printStackTrace();
					}

				}

				// Request code 0 with FLAG_CANCEL_CURRENT: when the new intent matches an earlier
				// one (extras are not compared), the earlier PendingIntent is cancelled. Older
				// notifications that hold it then stop responding to taps.
				PendingIntent pendingIntentNew = PendingIntent.getActivity(
							mContext,
							0,
							intent,
							PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
				);

				NotificationCompat.Builder builderNew = new NotificationCompat.Builder(mContext, CHANEL_ID_PUSH)
							.setSmallIcon(iconId)
							.setTicker(title)
							.setContentTitle(title)
							.setContentText(body)
							.setAutoCancel(true) //notification 클릭시 삭제여부
							.setContentIntent(pendingIntentNew) // notification 클릭시 보여줄 화면
							.setDefaults(Notification.DEFAULT_VIBRATE) //시스템 디폴트
							.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
							.setGroup(mContext.getPackageName())
							.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

				if(imageBitmap != null){
					NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

					bigPictureStyle.setBigContentTitle(title);
					bigPictureStyle.setSummaryText(body);
					bigPictureStyle.bigPicture(imageBitmap);
					builderNew.setShowWhen(true);
					builderNew.setStyle(bigPictureStyle);
				}else{
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.setBigContentTitle(title);
					bigTextStyle.setSummaryText(body);
					bigTextStyle.bigText(body);
					builderNew.setShowWhen(true);
					builderNew.setStyle(bigTextStyle);
				}

				// A non-empty badge sets the displayed number to 1 and broadcasts the parsed
				// count. "5" sends 5, while "x" sends 0.
				if(!TextUtils.isEmpty(badge)){
					builderNew.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						builderNew.setNumber(1);
					}
					updateBadgeCount(getParseInt(badge, 0));
				}

				NotificationManagerCompat notificationManagerCompatNew = NotificationManagerCompat.from(mContext);
				// The tag eventName plus id 1 identifies the notification. Two pushes with
				// eventName "chat" leave one notification, while "chat" followed by "order" leaves
				// two.
				notificationManagerCompatNew.notify(eventName, 1, builderNew.build());
				// On Android 7.0 and later, an untagged summary with id 1 is posted in the same
				// package-name group, so the system can bundle the tagged notifications under it.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					notificationManagerCompatNew.notify(1, new NotificationCompat.Builder(mContext, CHANEL_ID_PUSH)
							.setContentTitle(title)
							.setContentText(body)
							.setSmallIcon(iconId)
							.setStyle(new NotificationCompat.InboxStyle()
									.setSummaryText("알림"))
							.setGroup(mContext.getPackageName())
							.setGroupSummary(true)
							.build());
				}
				break;

			default:
				break;
		}
	}

	/**
	 * All five keys must be present, because each value is trimmed with no null check; a missing
	 * key throws NullPointerException. Otherwise this follows the same steps as the type 9 branch
	 * above.
	 */
	public void showNotification(Map<String, String> pushData, Intent intent, int iconId) {

		String title = pushData.get("title").trim();

		String body = pushData.get("body").trim();

		String badge = pushData.get("badge").trim();

		String imageURL = pushData.get("imageURL").trim();

		String eventName = pushData.get("eventName").trim();


		Bitmap bitmap = null;
		// The literal text "null" counts as no image, as it does for badge below.
		if(!TextUtils.isEmpty(imageURL) && !"null".equals(imageURL)){
			try{
				URL url = new URL(imageURL);
				URLConnection conn = url.openConnection();
				conn.connect();
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				bitmap = BitmapFactory.decodeStream(bis);
				bis.close();
			}catch (Exception e){
				e.printStackTrace();
			}

		}

		PendingIntent pendingIntent = PendingIntent.getActivity(
				mContext,
				0,
				intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANEL_ID_PUSH)
				.setSmallIcon(iconId)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
				.setGroup(mContext.getPackageName())
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		if(bitmap != null){
			NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

			bigPictureStyle.setBigContentTitle(title);
			bigPictureStyle.setSummaryText(body);
			bigPictureStyle.bigPicture(bitmap);
			builder.setShowWhen(true);
			builder.setStyle(bigPictureStyle);
		}else{
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.setBigContentTitle(title);
			bigTextStyle.setSummaryText(body);
			bigTextStyle.bigText(body);
			builder.setShowWhen(true);
			builder.setStyle(bigTextStyle);
		}


		if(!TextUtils.isEmpty(badge) && !"null".equals(badge)){
			builder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builder.setNumber(1);
			}
			updateBadgeCount(getParseInt(badge, 0));
		}


		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
		notificationManagerCompat.notify(eventName, 1, builder.build());
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			notificationManagerCompat.notify(1, new NotificationCompat.Builder(mContext, CHANEL_ID_PUSH)
					.setContentTitle(title)
					.setContentText(body)
					.setSmallIcon(iconId)
					.setStyle(new NotificationCompat.InboxStyle()
							.setSummaryText("알림"))
					.setGroup(mContext.getPackageName())
					.setGroupSummary(true)
					.build());

		}
	}

	/**
	 * Sends a broadcast with action BADGE_COUNT_UPDATE carrying the count, the package name and
	 * the launcher activity. It has an effect only where a receiver for that action is registered.
	 */
	public void updateBadgeCount(int count){

		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", mContext.getPackageName());
		intent.putExtra("badge_count_class_name", getLauncherClassName());

		mContext.sendBroadcast(intent);
	}

	/**
	 * Looks up this package's MAIN/LAUNCHER activities and returns the class name of the first
	 * one, or "" when none is found.
	 */
	private String getLauncherClassName(){

		String clsName = "";
		Intent searchIntent = new Intent(Intent.ACTION_MAIN);
		searchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		searchIntent.setPackage(mContext.getPackageName());

		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> rList = pm.queryIntentActivities(searchIntent, 0);

		if (rList != null && rList.size() > 0) {

			clsName = rList.get(0).activityInfo.name;
		}
		return clsName;
	}

	private void saveNotificationChannelId(String channelId) {
		SharedPreferences prefs = mContext.getSharedPreferences("NotificationChannel", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("chanelId", channelId);
		editor.apply();
	}

	private String loadNotificationChannelId() {
		SharedPreferences pref = mContext.getSharedPreferences("NotificationChannel", Context.MODE_PRIVATE);
		return pref.getString("chanelId", "");
	}

	/**
	 * Builds the registration parameters, remembers the token and user-id flag for the callback,
	 * then calls the server.
	 */
	public void sendPushInfo(String requestUrl, String token, String userId) {
		Map<String, Object> params = new HashMap<>();

		params.put("deviceType", "android");
		params.put("deviceModel", android.os.Build.MODEL);
		params.put("deviceOs", android.os.Build.VERSION.RELEASE);
		params.put("appId", mContext.getPackageName());
		params.put("appVersion", getAppVersion(mContext));
		params.put("deviceToken", token);
		this.token = token;
		if(!TextUtils.isEmpty(userId)){
			params.put("userId", userId);
			this.isSendTokenWithUserId = true;
		}
		params.put("deviceId", HNPushNotificationMgr.getInstance(mContext).getDeviceId());

		// Uses request code 1 while no token has been saved yet and 2 once one has. A token is
		// saved only after a successful response, so a failed first call keeps later calls on code
		// 1.
		int methodCode = TextUtils.isEmpty(loadToken()) ? 1 : 2;
		Log.e("saveToken", "methodCode------>" + methodCode);
		HNApiCallMgr.getInstance(mContext).requestUrl(requestUrl, methodCode, params, new HNCallback() {
			@Override
			public void executeSuccess(HashMap<String, Object> responseResult) {
				// The body in "result" must be a JSON object with "success" and "message". If
				// "message" is absent, getString throws before the save, so the token is not
				// stored even when success is true.
				String result = (String) responseResult.get("result");
				JSONObject json = null;
				try {
					json = new JSONObject(result);
					boolean isCheck = json.getBoolean("success");
					String message = json.getString("message");
					if(isCheck) {
						saveToken(HNPushNotificationMgr.this.token, HNPushNotificationMgr.this.isSendTokenWithUserId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Failures are ignored, so the stored token and the request code choice stay as they
			// were.
			@Override
			public void executeFail(HashMap<String, Object> responseResult) {

			}
		});
	}

	/**
	 * Persists both values together in "FCM_INFO". loadToken and isSendTokenWithUserId read them
	 * back.
	 */
	private void saveToken(String token, boolean isSendTokenWithUserId) {
		SharedPreferences prefs = mContext.getSharedPreferences(KEY_FCM_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isSendTokenWithUserId", isSendTokenWithUserId);
		editor.putString("token", token);
		editor.apply();
	}

	public String loadToken() {
		return mContext.getSharedPreferences(KEY_FCM_INFO, Context.MODE_PRIVATE).getString("token", "");
	}

	public boolean isSendTokenWithUserId() {
		return mContext.getSharedPreferences(KEY_FCM_INFO, Context.MODE_PRIVATE).getBoolean("isSendTokenWithUserId", false);
	}

	/**
	 * Generates a random UUID on first use and stores it in the "Device" preferences. The same id
	 * is returned on every later call until the app data is cleared.
	 */
	public String getDeviceId() {
		SharedPreferences pref = mContext.getSharedPreferences("Device", Context.MODE_PRIVATE);
		String deviceId = pref.getString("deviceId", "");
		if(TextUtils.isEmpty(deviceId)) {
			deviceId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("deviceId", deviceId);
			editor.apply();
		}
		return deviceId;
	}


	/**
	 * Returns versionName from the package info, or "" if the lookup throws.
	 */
	private String getAppVersion(Context context){
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return version;
	}


	/**
	 * Creates the NOTIFICATION folder under internal files on first use, so the marker files have
	 * a parent folder.
	 */
	private File getInternalNotiDir() {
		File file = new File(mContext.getFilesDir(), DIR_NOTIFICATION);
		if (!HNFileUtils.isFileExist(file)) {
			HNFileUtils.makeDirectory(file);
		}
		return file;
	}

	/**
	 * Writes val to fileNm plus ".txt" in that folder, creating the file first if needed.
	 * createNotificationChanel uses this to write the channel marker.
	 */
	private void saveNotiFile(String fileNm, String val) {
		File file = new File(getInternalNotiDir(), fileNm + ".txt");
		if (!HNFileUtils.isFileExist(file)) {
			HNFileUtils.makeFile(file);
		}
		HNFileUtils.writeFile(file, val);

	}

	private String loadNotiFile(String fileNm) {
		File file = new File(getInternalNotiDir(), fileNm + ".txt");
		return HNFileUtils.readFileAsString(file);
	}
}
