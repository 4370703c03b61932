/*
 * Hosts the app's main WebView and turns custom-scheme links from the web pages into native
 * actions: login and logout bookkeeping, DRM playback and downloads, certificate login, PDF
 * downloads and push-notification consent. setWebView configures the WebView and installs a
 * WebViewClient whose shouldOverrideUrlLoading dispatches on the URL's prefix, then MovUrl chooses
 * the first page from URLs kept in BaseApplication. Screens opened with startActivityForResult
 * return to onActivityResult, which reloads or redirects the WebView by request code. Login state
 * is shared through BaseApplication, BaseCommon.LoginID/LoginPW and the row read and written
 * through loginCls. The push helpers chain server calls and dialogs that end in setMessageBox
 * showing the message-box button.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Request;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.co.fensaza.MobileLearningCenterForPantech.Cert.AES256Util;
import kr.co.fensaza.MobileLearningCenterForPantech.Cert.CertLoginUtility;
import kr.co.fensaza.MobileLearningCenterForPantech.Enum.LoginEnum;
import kr.co.fensaza.MobileLearningCenterForPantech.Enum.SettingEnum;
import kr.co.fensaza.MobileLearningCenterForPantech.EtcClass.DownloadManager;
import kr.co.fensaza.MobileLearningCenterForPantech.EtcClass.WebChromeClient_Cls;
import kr.co.fensaza.MobileLearningCenterForPantech.Method.fensazaAlertMethod;
import kr.co.fensaza.MobileLearningCenterForPantech.Method.fensazaNetworkMethod;
import kr.co.fensaza.MobileLearningCenterForPantech.SqlLite.fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls;
import kr.co.fensaza.MobileLearningCenterForPantech.Url.UrlAddress;
import kr.co.fensaza.edubank.domain.DomainAddress;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.drm.download.SeumDownloadCourseActivity;
import kr.co.fensaza.edubank.hunetlib.drm.download.SeumDownloadCourseIndexActivity;
import kr.co.fensaza.edubank.hunetlib.drm.download.library.HdrmDownload;
import kr.co.fensaza.edubank.hunetlib.net.AsyncHttpRequestData;
import kr.co.fensaza.edubank.hunetlib.net.HttpByteData;
import kr.co.fensaza.edubank.hunetlib.net.HttpData;
import kr.co.fensaza.edubank.hunetlib.net.interfaces.IAsyncHttpRequestData;
import kr.co.fensaza.edubank.hunetlib.player.Player;
import kr.co.fensaza.edubank.hunetlib.player.exo.ExoPlayerActivity;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.DownloadEntity;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.AccessModel;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;
import kr.co.fensaza.edubank.hunetlib.utility.PreferenceUtils;
import kr.co.fensaza.edubank.hunetlib.utility.SyncUtility;
import kr.co.fensaza.hnmobileframework.config.HNConfigMgr;
import kr.co.fensaza.hnmobileframework.hybrid.MessageBoxActivity;
import kr.co.fensaza.hnmobileframework.log.HNLogMgr;
import kr.co.fensaza.hnmobileframework.network.HNApiCallMgr;
import kr.co.fensaza.hnmobileframework.network.HNCallback;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends CommonActivity implements IAsyncHttpRequestData {

	private String mRedirectURL = "";
	private String mUrl;
	private FloatingActionButton fab;
	private ImageButton mCalendarBtn;
	private Player drmPlayer;
	private DrmDownloadPlay drmDownloader;
	private SQLiteManager sqlManager;
	private fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls loginCls;

	/**
	 * Syncs study data before DRM streaming; its result arrives in syncListener, which picks the
	 * follow-up action from action_sync.
	 */
	protected SyncUtility syncUtil;
	/**
	 * Values of action_sync that tell syncListener whether to stream, download or
	 * download-and-play mUrl after a successful sync.
	 */
	private static final int ACTION_SYNC_NONE = 1111;
	private static final int ACTION_SYNC_PLAY = 2222;
	private static final int ACTION_SYNC_DOWN = 3333;
	private static final int ACTION_SYNC_DOWN_PLAY = 4444;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide how
	 * the WebView reacts when the child screen closes.
	 */
	private static final int ACTIVITY_CERT_LOGIN_CLASSROOM = 0;
	private static final int ACTIVITY_CERT_LOGIN_DOWNLOADCENTER = 1;
	private static final int ACTIVITY_CERT_IMPORT_INFO = 2;
	private static final int ACTIVITY_CONFIG = 3;
	private static final int ACTIVITY_DOWNLOADCENTER = 4;
	private static final int ACTIVITY_DRM_PLAYER = 5;
	private static final int ACTIVITY_SYSTEM_SETTINGS = 1000;

	private static final int REQ_HTML_COURSE = 8225;

	/**
	 * Chosen before syncUtil.syncOne is called so that syncListener knows which DRM action to run
	 * with mUrl.
	 */
	private int action_sync = ACTION_SYNC_NONE;

	/**
	 * 리로딩 방지
	 */
	private boolean disable_reload;

	private String mErrorUrl = "";
	private boolean isCertLogin = false;
	/**
	 * true일 경우 ExoPlayerActivity 가 OFFLINE 으로 종료된 경우
	 */
	private boolean mPlayerOfflineMode;

	private boolean isStartPlayer = false;

	/**
	 * Handle for the server-time request started in syncTimeInterval; the subscriber disposes it
	 * once the result arrives.
	 */
	private Disposable backgroundTask;

	@Override
	public void AsyncRequestDataResult(HttpData httpData) {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.hide();
		mCalendarBtn = findViewById(R.id.btn_calendar);
		sqlManager = SQLiteManager.getInstance(getApplicationContext());

		AsyncHttpRequestData asyncDataHttp = new AsyncHttpRequestData();
		asyncDataHttp.SetEventListener(this);
		setWebView();

		if(drmPlayer == null) {
			drmPlayer = new Player(this);
		}

		if(drmDownloader == null) {
			drmDownloader = new DrmDownloadPlay(this, this.wv, BaseCommon.LoginID);
		}

		syncUtil = new SyncUtility(this);
		syncUtil.setSyncStatusEventListener(syncListener);
		registerReceiver();
		certInfoMsgAlert();
	}

	@Override
	protected void onResume() {
		// Once disable_reload has been set, each resume hides the loading dialog. The calendar
		// button follows the global login flag and keeps its current visibility if the flag is
		// neither the Y nor the N code.
		super.onResume();
		
		Log.w("DEBUG", "onResume HomeActivity");
		if(disable_reload) HideDialog();
		
		if (BaseApplication.getLoginYn().equals(LoginEnum.Y.getCode())) {
			mCalendarBtn.setVisibility(View.VISIBLE);
		} else if (BaseApplication.getLoginYn().equals(LoginEnum.N.getCode())) {
			mCalendarBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.w("DEBUG", "onNewIntent");

		Bundle bundle = intent.getExtras();
		String app_kill = "N";

		if(bundle != null) {
			if(bundle.containsKey("KILL_APP")) {
				app_kill = bundle.getString("KILL_APP");
			}
		}

		if(TextUtils.equals(app_kill, "Y")) {
			finish();
		} else {
			disable_reload=true;
			wv.loadUrl("http://m.learning.example/");	//메인으로 이동
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Log.w("DEBUG", "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
		
		switch (requestCode) {
		case ACTIVITY_CERT_LOGIN_CLASSROOM:
			disable_reload=true;
			// After a successful classroom cert login the target is chosen in this order:
			// mRedirectURL if set, else a non-empty returnUrl extra from the result intent, else
			// the study page.
			if(resultCode == CertLoginActivity.RESULT_LOGIN_SUCCESS) {
				isCertLogin = true;
				if(mRedirectURL.isEmpty()) {
					String redirectUrl = "http://m.learning.example/study";
					if (intent != null) {
						String returnUrl = getIntentString(intent, "returnUrl");
						if (!returnUrl.isEmpty()) {
							redirectUrl = returnUrl;
						}
						wv.loadUrl(redirectUrl);
					} else {
						wv.loadUrl("http://m.learning.example/study");
					}
				} else {
					wv.loadUrl(mRedirectURL);
				}
			}
			else if(resultCode == CertLoginActivity.RESULT_MOVE_HOME) {
				wv.loadUrl("http://m.learning.example/");
			}
			// Cleared on every classroom result so that a stale target is not reused by a later
			// cert login.
			mRedirectURL = "";
			break;
		case ACTIVITY_CERT_LOGIN_DOWNLOADCENTER:
			disable_reload=true;
			if(resultCode == CertLoginActivity.RESULT_LOGIN_SUCCESS) {
				// The certificate check has passed, so the download center opens straight away;
				// its own result comes back under ACTIVITY_DOWNLOADCENTER.
				isCertLogin = true;
				Intent it = new Intent(HomeActivity.this, SeumDownloadCourseActivity.class);
				HomeActivity.this.startActivityForResult(it, ACTIVITY_DOWNLOADCENTER);
			} else if(resultCode == CertLoginActivity.RESULT_MOVE_HOME) {
				wv.loadUrl("http://m.learning.example/");
			}
			break;
        case ACTIVITY_CONFIG:
			disable_reload=true;
			if(resultCode == RESULT_OK) {
				wv.loadUrl("http://m.learning.example/");
			}
			break;
        case ACTIVITY_DOWNLOADCENTER:
			disable_reload=true;
			Log.w("DEBUG", "ACTIVITY_DOWNLOADCENTER resultCode: " + resultCode);
			// The download center either asks to go home or asks for a reload so the page can show
			// the new download state.
			if(resultCode == SeumDownloadCourseActivity.RESULT_MOVE_HOME) {
				wv.loadUrl("http://m.learning.example/");
			} else if(resultCode == SeumDownloadCourseIndexActivity.RESULT_RELOAD) {
				wv.reload();
			}
		    break;
        case ACTIVITY_DRM_PLAYER:
			// ExoPlayerActivity 오프라인 모드 종료
			if (resultCode == ExoPlayerActivity.OFFLINE_MODE) {
				Log.e("TAG", " ExoPlayerActivity.OFFLINE_MODE : " + resultCode);
				disable_reload=true;
				Intent it = new Intent(HomeActivity.this, OfflineModeActivity.class);
				startActivity(it);
				mPlayerOfflineMode = true;
			}
		    break;
        case ACTIVITY_CERT_IMPORT_INFO:
			disable_reload=true;
			if(resultCode == CertImportStep01Activity.RESULT_MOVE_HOME) {
				wv.loadUrl("http://m.learning.example/");
			}
        	break;
		// Returning from the app's system notification settings re-reads the server push state so
		// that it can be reconciled with the new system switch.
		case ACTIVITY_SYSTEM_SETTINGS:
			getPushSettingAPI();
			break;
		case REQ_HTML_COURSE:
			// The page is refreshed through its own fnReload function, and only if the page
			// defines one and the course screen returned RESULT_OK.
			isStartPlayer = false;
			if (resultCode == RESULT_OK) {
				wv.evaluateJavascript("javascript:if(fnReload) { fnReload(); }", null);
			}
			break;
		}
	}


	/**
	 * Configures the WebView with JavaScript, DOM storage, no HTTP cache, fixed text zoom and
	 * mixed content, accepts first- and third-party cookies and clears the cache and form data.
	 * The WebViewClient and chrome client have to be attached before MovUrl, so the first load
	 * already passes through the URL handlers below.
	 */
	private void setWebView() {

		loginCls = fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls.getInstance(this);

		super.setWebView(R.id.wv_home);

		WebSettings setting = wv.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
		setting.setDomStorageEnabled(true);
		setting.setLoadsImagesAutomatically(true);
		setting.setAllowFileAccess(true);

		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setTextZoom(100);
		setting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

		CookieManager mCookieManager = CookieManager.getInstance();
		mCookieManager.setAcceptCookie(true);
		mCookieManager.setAcceptThirdPartyCookies(wv, true);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setting.setSafeBrowsingEnabled(true);
		}

		wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		wv.setHorizontalScrollBarEnabled(false);
		wv.setVerticalScrollBarEnabled(true);
		wv.setVerticalScrollbarOverlay(true);

		wv.clearCache(true);
		wv.clearFormData();

		/**
		 * WebViewClient
		 */
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Pages whose URL contains mPwd= carry the password in the query, so they are not
				// logged.
				super.onPageStarted(view, url, favicon);

				// 자동 로그인 주소에는 비밀번호가 포함되므로 로그에 남기지 않음
				if (!url.contains("mPwd=")) {
					Log.w("DEBUG", "onPageStarted url: " + url);
				}

				// While online, the loading dialog is shown for every URL except those that
				// shouldOverrideUrlLoading hands to native code, because no page will finish for
				// them to hide it.
				if(fensazaNetworkMethod.connectAllConfirm(HomeActivity.this)) {
					if(!url.contains("/settings") &&
							!(url.contains("/files") && url.contains(".pdf")) && !url.contains("tel:") &&
							!url.contains("event://") &&
							!url.contains("http://m.facebook.com/examplelearning") &&
							!url.contains("http://mobile.twitter.com/")) {
						ShowDialog();
					}
				} else {
					// When offline, the first page start after the player closed in offline mode
					// only consumes the flag; any later one shows the network alert (unless the
					// activity is finishing) and hides the dialog.
					if (mPlayerOfflineMode) {
						mPlayerOfflineMode = false;
					} else {
						if (!isFinishing()) {
							String message = getResources().getString(R.string.network_unstable);
							fensazaAlertMethod.AlertMessage(message, HomeActivity.this, getResources().getString(R.string.network_confirm));
						}
						HideDialog();
					}
				}
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Flushing writes the session cookies to storage so that the login survives a
				// process restart.
				CookieManager.getInstance().flush();

				if (!url.contains("mPwd=")) {
					Log.w("DEBUG", "onPageFinished url: " + url);
				}

				// Only real pages become the saved current URL that MovUrl restores;
				// native-handled links are left out with the same exclusions as in onPageStarted.
				if(!url.contains("/settings") &&
						!(url.contains("/files") && url.contains(".pdf")) && !url.contains("tel:") &&
						!url.contains("event://") &&
						!url.contains("http://m.facebook.com/examplelearning") &&
						!url.contains("http://mobile.twitter.com/"))
					BaseApplication.setCurrentUrl(url);

				HideDialog();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e("DEBUG", "onReceivedError failingUrl: " + failingUrl + ", errorCode: " + errorCode + ", getUrl: " + view.getUrl());

				HideDialog();
				mErrorUrl = view.getUrl();
				view.loadUrl("file:///android_asset/html/network_fail_page.html");

				/**
				 * 에러 로그 쌓기
				 */
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("error", "errorCode:" + errorCode + "-description:" + description + "-failingUrl:" + failingUrl);
				LogWrapper mLog = LogWrapper.getInstance(getApplicationContext());
				mLog.setWebView(view);
				mLog.sendLog("_WARN_", "onReceivedError", "WebReceiveWarn", param);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				String reason = errorResponse.getReasonPhrase();
				int code = errorResponse.getStatusCode();
				Log.e("DEBUG", "onReceivedHttpError url: " + view.getUrl() + ", reason: " + reason + ", code: " + code);

				// Only a 500 on the main frame forces a logout: the stored login row is deleted,
				// the login flag becomes N, history is cleared so Back cannot return to the
				// session, and the logout page is loaded.
				if(code == 500 && request.isForMainFrame()) {
					//http status code 500 system error
					//강제 Logout 처리
					loginCls.Delete_Login_Data();
					BaseApplication.setLoginYn(LoginEnum.N.getCode());
					wv.clearHistory();
					wv.loadUrl("http://member.learning.example/Login/Logout.aspx?returnUrl=http://m.learning.example");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				String lowerUrl = url.toLowerCase(Locale.US);
				if (!lowerUrl.contains("loggedin")) {
					Log.i("DEBUG", "shouldOverrideUrlLoading url= " + lowerUrl);
				}

				/**
				 * 네이티브 app 호출을 위한 app:// 스키마 처리
				 * 예 ) app://openbrowser?url=https://www.google.com
				 */
				if(lowerUrl.startsWith("app://")) {

					Uri uri = Uri.parse(url);
					String strHost = uri.getHost();

					if (strHost == null)
						return true;

					if (strHost.equalsIgnoreCase("openbrowser")) {
						String strTargetUrl = getQueryParam(uri, "url");

						try {
							Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(strTargetUrl));
							startActivity(it);
						} catch (ActivityNotFoundException e) {
							Log.i("DEBUG", "ActivityNotFound");
							e.printStackTrace();
						}

						return true;
					}

					return false;

				}
				/**
				 * 다운로드된 강의인지 확인하기 위한 Scheme 처리
				 * 예 ) edubank://existDownload?take_course_seq=62627&start_chapter_no=01&end_chapter_no=12
				 */
				else if (lowerUrl.startsWith("edubank://")) {

					// This URI is built from lowerUrl, so the host and query names are lowercase;
					// equalsIgnoreCase still matches "existDownload", and the lowercase parameter
					// names are found.
					Uri uri = Uri.parse(lowerUrl);
					String strHost = uri.getHost();

					if (strHost == null)
						return true;

					if (strHost.equalsIgnoreCase("existDownload")) {

						String strTakeCourseSeq = getQueryParam(uri, "take_course_seq");
						String strStartChapterNo = getQueryParam(uri, "start_chapter_no");
						String strEndChapterNo = getQueryParam(uri, "end_chapter_no");

						try {

							// FormatException 오류 방지
							if (strTakeCourseSeq.isEmpty() || strStartChapterNo.isEmpty() && strEndChapterNo.isEmpty()) {
								return true;
							}

							int chapter_start = (Integer.parseInt(strStartChapterNo));
							// The range is inclusive: start "01" and end "12" give chapterNumber
							// 11, and the loop runs i = 0..11, producing "01" through "12" with
							// two-digit padding.
							int chapterNumber = (Integer.parseInt(strEndChapterNo) - chapter_start);
							int takeCourseSeq = Integer.parseInt(strTakeCourseSeq);
							JSONArray jsonArr_chapterNo = new JSONArray();

							for (int i = 0; i <= chapterNumber; i++) {
								String chapterNo = String.format(Locale.US, "%02d", chapter_start + i);
								ArrayList<DownloadEntity> newlist = SQLiteManager.getInstance(getApplicationContext()).getNewDownloadEntity(takeCourseSeq, chapterNo);

								/*
								 * total_frame_count 가 항목 수보다 크면 중단하고,
								 * 항목의 다운로드 파일이 모두 존재하면 다운로드 완료
								 */
								boolean isAllDownloaded = false;
								JSONObject chapterNoAndState = new JSONObject();
								for(int j=0; j < newlist.size(); j++) {
									DownloadEntity entity = newlist.get(j);
									if (entity.getTotal_frame_count() > newlist.size()) {
										break;
									}

									if (entity.getTakeCourseSeq() > 0) {
										String filePath = entity.getDownloadPath();
										if (new File(filePath).exists()) {
											isAllDownloaded = true;
										} else {
											isAllDownloaded = false;
											break;
										}
									}
								}
								// Each chapter becomes its own one-key object, so the array looks
								// like [{"01":"true"},{"02":"false"}].
								chapterNoAndState.put(chapterNo, String.valueOf(isAllDownloaded));
								jsonArr_chapterNo.put(chapterNoAndState);

							}
							Log.w("DEBUG", "map: " + jsonArr_chapterNo.toString());

							// The JSON is passed as a single-quoted string literal and only when
							// the page defines chapter_Download_list; the page parses it itself.
							String webMethod = "javascript:if(chapter_Download_list) { chapter_Download_list ('" +
									jsonArr_chapterNo.toString() + "'); }";
							wv.evaluateJavascript(webMethod, null);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return true;
				}
				/**
				 * 로그인 후 redirect scheme 처리
				 * 예 ) loggedin://?redirect=/Study&uid={아이디}&pw={비밀번호}&auto=0
				 */
				else if (lowerUrl.startsWith("loggedin://")) {
					try {
						// The whole link is encoded, then getPath of that string is taken and
						// parsed again, giving a URI whose query holds redirect, uid, pw,
						// securitycheck and auto.
						String anotherUrl = URLEncoder.encode(url, "UTF-8");
						Uri uri = Uri.parse(Uri.parse(anotherUrl).getPath());

						String strRedirectURL = getQueryParam(uri, "redirect");
						String userId = getQueryParam(uri, "uid");
						String pw = getQueryParam(uri, "pw");
						String securitycheck = getQueryParam(uri, "securitycheck");

						PreferenceUtils.setCertExclude(getApplicationContext(), "1".equals(securitycheck));

						////////////////////////////////////
						//local app data 저장
						BaseCommon.LoginID = userId;
						BaseCommon.LoginPW = pw;

						BaseApplication.setLoginYn(LoginEnum.Y.getCode());

						//setting access
						settingAccess();

						// Notification
						if (!PreferenceUtils.getScheduleOpen(getApplicationContext())) {
							startActivity(new Intent(getApplicationContext(), PopupCalendarActivity.class));
							PreferenceUtils.setScheduleOpen(getApplicationContext(), true);
						}

						mCalendarBtn.setVisibility(View.VISIBLE); // 캘린더 보여주기

						//login data 저장
						int auto_yn;

						// The stored row is read as [0] id, [1] password, [2] auto-login flag, the
						// same layout checkAutoLogin relies on.
						String[] loginDatas = loginCls.Select_Login_Data();
						String autoStatus = getQueryParam(uri, "auto");

						// auto=1 always turns auto-login on. Otherwise the same user keeps the
						// stored flag and a different user gets 0. Example: the stored row is for
						// user A with flag 1, and A logs in with auto=0, so auto_yn stays 1; user
						// B with auto=0 gets 0.
						if(loginDatas[0].equals(userId)) {
							if (TextUtils.equals("1", autoStatus)) {
								auto_yn = 1;
							} else {
								auto_yn = Integer.parseInt(loginDatas[2]);
							}
						} else {
							if (TextUtils.equals("1", autoStatus)) {
								auto_yn = 1;
							} else {
								auto_yn = 0;
							}
						}

						//기존 로그인 id 날리고 로그인 정보 저장
						if(!loginDatas[0].equals(SettingEnum.Blank.getCode())){
							loginCls.Delete_Login_Data();
						}
						//login data 저장
						loginCls.Save_Login_Data(userId, pw, auto_yn);

						if(strRedirectURL != null && !"".equals(strRedirectURL)) {
							wv.loadUrl(strRedirectURL);
						}

						if(BaseCommon.LoginID != null && !"".equals(BaseCommon.LoginID)) {
							HNLogMgr.setUserId(BaseCommon.LoginID);

							FirebaseCrashlytics.getInstance().setUserId(BaseCommon.LoginID);

							//최초 로그인시
							if(BaseApplication.isGooglePlayService) {
								// The token is fetched asynchronously, so the push-setting check
								// below can run before the token is sent.
								FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
									if (!task.isSuccessful()) {
										Log.w("DEBUG", "Fetching FCM registration token failed", task.getException());
										return;
									}

									// Get new FCM registration token
									String token = task.getResult();
									Log.w("DEBUG", "HomeActivity login token: " + token);

									String sharedKey = HNPushNotificationMgr.getInstance(getApplicationContext()).loadToken();
									// && binds tighter than ||, so the token is sent when it is
									// non-empty and differs from the saved one, or, regardless of
									// the token, when it has not yet been sent together with a
									// user id.
									if(!TextUtils.isEmpty(token) && !token.equals(sharedKey) || !HNPushNotificationMgr.getInstance(getApplicationContext()).isSendTokenWithUserId()) {
										Map<String, Object> param = new HashMap<String, Object>();
										param.put("pushToken", token);

										String strDeviceId = HNPushNotificationMgr.getInstance(getApplicationContext()).getDeviceId();
										param.put("deviceId", strDeviceId);

										Log.d("DEBUG", token + "<----->" + strDeviceId);

										LogWrapper mLog = LogWrapper.getInstance(getApplicationContext());
										mLog.sendLog("_DEBUG_", "RegisterPushToken", "RegisterPushToken", param);

										//토큰 등록
										HNPushNotificationMgr.getInstance(getApplicationContext()).sendPushInfo("https://push.learning.example/v1/api/wf/aws/endpoint", token, BaseCommon.LoginID);
									}
								});

								// The first call shows the consent dialog and returns false; on
								// later logins it returns true, and the stored server state is
								// reconciled with the system switch.
								if(checkAskPushSetting()) {
									getPushSettingAPI();
								}

							}

							LogWrapper mLog = LogWrapper.getInstance(getApplicationContext());
							mLog.sendLog("_DEBUG_", "로그인 성공", "WebLogin", null);
						}
					} catch (Exception e) {
						// Any failure while handling the login, such as a parse error or a missing
						// stored row, is only reported through LogWrapper; the link is still
						// consumed.
						e.printStackTrace();
						String errMessage = e.getLocalizedMessage();

						Map<String, Object> param = new HashMap<String, Object>();
						param.put("error", errMessage);

						LogWrapper mLog = LogWrapper.getInstance(getApplicationContext());
						mLog.sendLog("_ERROR_", "로그인 실패", "LoginError", param);
					}

					return true;

				}
				/**
				 * 로그아웃 후 redirect scheme 처리
				 * 예 ) logout://?redirect=url
				 */
				else if (lowerUrl.startsWith("logout://")) {
					// Logout resets local state in this order: cert flag, UI, stored login row,
					// cookies, login flag, history and cache, then optionally loads the redirect,
					// and finally clears the in-memory credentials and turns push off on the
					// server.
					isCertLogin = false;
					mCalendarBtn.setVisibility(View.GONE);
					fab.hide();
					
					//auto login check
					loginCls.Delete_Login_Data();

					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptCookie(true);
					cookieManager.removeAllCookies(aBoolean -> Log.w("DEBUG", "removeAllCookies boolean: " + aBoolean));

					Uri uri = Uri.parse(url);
					String strRedirectURL = getQueryParam(uri, "redirect");

					//local app data 삭제
					BaseApplication.setLoginYn(LoginEnum.N.getCode());

					wv.clearHistory();
					wv.clearCache(true);

					if(strRedirectURL != null && !"".equals(strRedirectURL)) {
						wv.loadUrl(strRedirectURL);
					}

					BaseCommon.LoginID = "";
					BaseCommon.LoginPW = "";

					setPushSettingOffAPIWithLogout();
				}
				/**
				 * 뒤로 가기 처리
				 * 예 ) historyback://
				 */
				else if (lowerUrl.startsWith("historyback://") ||
						lowerUrl.startsWith("back://")) {
					// Back is ignored on the home page, so the home page stays the bottom of the
					// history.
					if (wv.canGoBack() && !wv.getUrl().equals("http://m.learning.example/")) {
						wv.goBack();
					}
				}
				else if (lowerUrl.contains("/files") && lowerUrl.contains(".pdf")) {//pdf 파일 다운로드 처리
					FileDown(url);
					return true;
				}
				else if(lowerUrl.contains("tel:")) {//전화인 경우
					Intent tel_intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(lowerUrl));
					startActivity(tel_intent);
					return true;
				}
				else if(lowerUrl.contains("event://")) { //상단바 화면으로 이동
					BaseApplication.setNextUrl("http://" + url.replace("event://",""));
					Intent it = new Intent(HomeActivity.this, HomeWithTopBarActivity.class);
					startActivity(it);
					return true;
				}
				else if (lowerUrl.contains("http://m.facebook.com/examplelearning") ||
						lowerUrl.contains("http://mobile.twitter.com/")) {
					Intent tel_intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(lowerUrl));
					startActivity(tel_intent);
					return true;
				}
				else if (lowerUrl.toLowerCase(Locale.US).startsWith("drmplay://")) { // drmplayer
					// The link is accepted only while no other DRM play is pending; server time is
					// synced first, and syncListener starts streaming afterwards.
					if(("".equals(mUrl) || mUrl == null) && isExternalStoragePermission()) {
						mUrl  = url;
						syncTimeInterval();
					}
					return true;
				}
				else if (lowerUrl.toLowerCase(Locale.US).startsWith("download://")) { // 다운로드센터 다운로드
					if(isExternalStoragePermission()) {
						drmDownloader.ConfirmDownload(url);
					}
					return true;
				}
				else if (lowerUrl.toLowerCase(Locale.US).startsWith("downloadplay://")) { // 바로듣기 재생
					if(isExternalStoragePermission()) {
						// The prefix is stripped from the original url, so the path given to the
						// player keeps its case.
						lowerUrl = url.replace("downloadplay://", "");
						drmPlayer.ConfirmDrmPlayer(lowerUrl, Player.MODE_DOWNLOAD);
					}
					return true;
				}
				else if (lowerUrl.toLowerCase(Locale.US).startsWith("downloadcenter://")) { // 내강의실에서 다운로드센터 클릭

					CertLoginUtility mCertUtil = new CertLoginUtility(HomeActivity.this, null);

					Uri uri = Uri.parse(url);
					mRedirectURL = getQueryParam(uri, "url");

					// certpass=yes opens the download center directly. Otherwise a logged-in user
					// without a passed or exempted certificate is sent to cert login if
					// certificates exist, or to the import guide if not, and a user who is not
					// logged in goes to the login page.
					if("yes".equalsIgnoreCase(getQueryParam(uri, "certpass"))) {
						Intent it = new Intent(HomeActivity.this, SeumDownloadCourseActivity.class);
						startActivityForResult(it, ACTIVITY_DOWNLOADCENTER);
					}else if(BaseApplication.getLoginYn().equals(LoginEnum.Y.getCode())) {

						if(!isCertLogin && !PreferenceUtils.isCertExclude(getApplicationContext())) {
							if(mCertUtil.getCertList().size() > 0) {
								Intent it = new Intent(HomeActivity.this, CertLoginActivity.class);
								startActivityForResult(it, ACTIVITY_CERT_LOGIN_DOWNLOADCENTER);
							} else {
								Intent it = new Intent(HomeActivity.this, CertImportGuideActivity.class);
								startActivityForResult(it, ACTIVITY_CERT_IMPORT_INFO);
							}
						} else {
							Intent it = new Intent(HomeActivity.this, SeumDownloadCourseActivity.class);
							startActivityForResult(it, ACTIVITY_DOWNLOADCENTER);
						}

					} else {
						wv.loadUrl("http://m.learning.example/Login");
					}

					return true;
				}
				else if (lowerUrl.contains("htmlplay://")) {
					if (!isStartPlayer) {
						isStartPlayer = true;
						lowerUrl = url.replace("htmlplay://?url=", "");
						Intent it = new Intent(HomeActivity.this, HtmlCourseActivity.class);
						it.putExtra("url", lowerUrl);
						startActivityForResult(it, REQ_HTML_COURSE);
					}
					return true;
				}
				else if (lowerUrl.toLowerCase(Locale.US).startsWith("cert://")) { // 공유학습관 로그인

					// With a certificate login already done, the target loads at once; otherwise
					// it is kept in mRedirectURL and opened from onActivityResult after
					// CertLoginActivity succeeds.
					if(isCertLogin) {
						Uri uri = Uri.parse(url);
						String certUrl = getQueryParam(uri, "url");
						wv.loadUrl(certUrl);
					} else {
						CertLoginUtility mCertUtil = new CertLoginUtility(HomeActivity.this, null);

						Uri uri = Uri.parse(url);
						mRedirectURL = getQueryParam(uri, "url");

						if(mCertUtil.getCertList().size() > 0) {
							Intent it = new Intent(HomeActivity.this, CertLoginActivity.class);
							it.putExtra("homeUrl", mRedirectURL);
							startActivityForResult(it, ACTIVITY_CERT_LOGIN_CLASSROOM);
						} else {
							Intent it = new Intent(HomeActivity.this, CertImportGuideActivity.class);
							startActivityForResult(it, ACTIVITY_CERT_IMPORT_INFO);
						}
					}
					return true;

				}
				else if (lowerUrl.toLowerCase(Locale.US).startsWith("certcopy://")) { // 공인인증서 추출
					// Certificate import starts only when every permission checked by
					// isAllPermission is granted; if not, the link is still consumed.
					if(isAllPermission()) {
						Intent it = new Intent(HomeActivity.this, CertImportStep01Activity.class);
						startActivityForResult(it, ACTIVITY_CERT_IMPORT_INFO);
					}
					return true;
				}
				else if(lowerUrl.contains(UrlAddress.CONFIG_CATCH_URL)) { // 환경설정
					startActivityForResult(new Intent(HomeActivity.this, ConfigActivity.class), ACTIVITY_CONFIG);
					return true;
				}
				else if(lowerUrl.toLowerCase().startsWith("settings://")) {
					if(BaseCommon.LoginID != null && !"".equals(BaseCommon.LoginID)) {
						Intent it = new Intent(HomeActivity.this, SettingsActivity.class);
						startActivity(it);
					}
					return true;
				}
				else if(lowerUrl.toLowerCase().startsWith("reload://")) {
					// Reloads the page that was showing before the last onReceivedError; if no
					// error has happened, mErrorUrl is "" and nothing loads.
					if (mErrorUrl != null && !mErrorUrl.isEmpty()) {
						wv.loadUrl(mErrorUrl);
					}
					return true;
				}
				else if(lowerUrl.toLowerCase().startsWith("home://")) {
					wv.loadUrl("http://m.learning.example/"); //redirect
					return true;
				}
				else if(!lowerUrl.startsWith("http")) {
					return true;
				}
				else
					return false;
				
				return true;
			}
		});

		wv.setWebChromeClient(new WebChromeClient_Cls(this));
		// Called last so that the client set above receives the first load.
		MovUrl();
	}

	//call update url
	private void MovUrl() {
		Log.d("DEBUG", "MovUrl ???");
		//call next page
		if(!BaseApplication.getNextUrl().equals("")) {
			try {
				// If the WebView already shows the next URL, it is loaded again without the
				// auto-login check.
				if(!BaseApplication.getNextUrl().equals(wv.getUrl())) {
					if(checkAutoLogin()){
						wv.loadUrl("https://member.learning.example/Login/Login.aspx" +"?app=Android&returnUrl=" + URLEncoder.encode("http://m.learning.example/", "UTF-8") + "&failureUrl=" + URLEncoder.encode("http://m.learning.example/Login", "UTF-8")
								+"&mUserId=" + URLEncoder.encode(BaseCommon.LoginID, "UTF-8")+ "&mPwd="+ URLEncoder.encode(BaseCommon.LoginPW, "UTF-8")+ "&mobileAppLoginYn=Y");
					}
					else {
						wv.loadUrl(BaseApplication.getNextUrl());
					}
				}
				else wv.loadUrl(BaseApplication.getNextUrl());
			} catch (Exception e) {
				// Any exception on the first attempt, such as an encoding failure, runs the same
				// auto-login choice once more; a second failure is only printed.
				try {
					if(checkAutoLogin()){
							wv.loadUrl("https://member.learning.example/Login/Login.aspx" +"?app=Android&returnUrl=" + URLEncoder.encode("http://m.learning.example/", "UTF-8") + "&failureUrl=" + URLEncoder.encode("http://m.learning.example/Login", "UTF-8")
									+"&mUserId=" + URLEncoder.encode(BaseCommon.LoginID, "UTF-8")+ "&mPwd="+ URLEncoder.encode(BaseCommon.LoginPW, "UTF-8")+ "&mobileAppLoginYn=Y");
					}
					else {
						wv.loadUrl(BaseApplication.getNextUrl());
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			// The next URL is used once and then cleared.
			BaseApplication.setNextUrl("");
		}else if(!BaseApplication.getPreUrl().equals(SettingEnum.Blank.getCode())) {

			WebBackForwardList history = wv.copyBackForwardList();
			// Walks back from the current entry until it finds the previous URL. Example: current
			// index 4 and the previous URL at index 1 give back = 1 and goBackOrForward(-3); if it
			// is not found, back ends at -1 and the history is not moved.
			int back = history.getCurrentIndex();
			while (back >= 0 && !BaseApplication.getPreUrl().equals(history.getItemAtIndex(back).getUrl())) back--;
			if (back >= 0) wv.goBackOrForward(back - history.getCurrentIndex());
			BaseApplication.setCurrentUrl(BaseApplication.getPreUrl() );
			BaseApplication.setPreUrl("");
		}
		else {
			try {
				// When the WebView has no URL yet, contains(null) throws and the catch loads the
				// saved URL anyway.
				if(!BaseApplication.getCurrentUrl().contains(wv.getUrl()))
					wv.loadUrl(BaseApplication.getCurrentUrl());
			} catch (Exception e) {
				wv.loadUrl(BaseApplication.getCurrentUrl());
			}
		}
		wv.reload();
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two must stay paired with the
	 * activity lifecycle.
	 */
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("kr.co.fensaza.MobileLearningCenterForPantech.PLAYER_CLOSED");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private void unRegisterReceiver() {
		unregisterReceiver(mBroadcastReceiver);
	}
	
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action == null) {
				return;
			}
			Log.w("DEBUG", "broadcast Action: " + action);

			// The page is reloaded after the player closes so that it shows the updated study
			// progress.
			if ("kr.co.fensaza.MobileLearningCenterForPantech.PLAYER_CLOSED".equals(action)) {
				wv.reload();
			}
		}
	};

	/**
	 * Downloads the PDF in the background under the last path segment of the URL, URL-decoded, as
	 * its file name, and shows a horizontal progress dialog measured in kilobytes that the
	 * completion listener cancels.
	 */
	private void FileDown(String strUrl) {

		final ProgressDialog progressDialog = new ProgressDialog(this);
		DownloadManager pdm=new DownloadManager();
		pdm.setOnDownloadFileCompletedListener(completed->{
			progressDialog.cancel();
			if (completed.exception != null) {
				Toast.makeText(this, "다운로드에 실패했습니다.", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(this, getResources().getString(R.string.download_msg) + getResources().getString(R.string.success_msg), Toast.LENGTH_SHORT).show();
		});

		pdm.setOnDownloadProgressChangedListener((downloadedsize, totalsize)->{
			// Sizes are converted to KB so they fit the int progress range. For example, 2,048,000
			// bytes gives a max of 2000 and 1,024,000 downloaded gives progress 1000; the max is
			// only reset when the total changes.
			long totalbyte=totalsize/1024;
			long downloadbyte=downloadedsize/1024;

			long max=progressDialog.getMax();
			if (max!=totalbyte) {
				progressDialog.setMax((int) totalbyte);
			}
			progressDialog.setProgress((int) downloadbyte);
		});


		try {
			String urlParts[] = strUrl.split("/");
			String fileName = urlParts[urlParts.length-1];
			fileName = URLDecoder.decode(fileName, "UTF-8");
			pdm.downloadFileAsync(strUrl, fileName, null);

			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(getResources().getString(R.string.download_msg));
			progressDialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true and loads the stored id and password into BaseCommon only when a stored id
	 * exists and its auto-login flag is "1". Otherwise, if the push question was asked before,
	 * push is turned off on the server as on logout. Any exception, such as a missing row entry,
	 * yields false.
	 */
	protected boolean checkAutoLogin(){
		boolean autoLogin = false;
		try {
			String[] loginDatas = loginCls.Select_Login_Data();

			if (TextUtils.equals("", loginDatas[0]) || !TextUtils.equals("1", loginDatas[2])) {
				SharedPreferences settings = getSharedPreferences("pref_key_push_settings", MODE_PRIVATE);
				boolean isAsk = settings.getBoolean("askPushSetting", false);
				if(isAsk) {
					setPushSettingOffAPIWithLogout();
				}
			} else {
				BaseCommon.LoginID = loginDatas[0];
				BaseCommon.LoginPW = loginDatas[1];
				autoLogin = true;
				Log.w("DEBUG", "checkAutoLogin id: " + BaseCommon.LoginID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return autoLogin;
	}
	
	/**
	 * Replaces empty access fields with "1" and writes the record back, leaving non-empty values
	 * as they are.
	 */
	protected void settingAccess(){
		//access setting
		AccessModel access = sqlManager.GetAccessData();
		if("".equals(access.access_mov))
			access.access_mov = "1";
		if("".equals(access.access_text))
			access.access_text = "1";
		if("".equals(access.push_type))
			access.push_type = "1";
		//save action
		sqlManager.SetAccessData(access);
	}

	public void onClick(View v) {
		
		int id = v.getId();
		// The message box needs a user id, so without a login only a toast is shown.
		if (id == R.id.fab) {
			// 메시지함 보기
			if(BaseCommon.LoginID != null && !"".equals(BaseCommon.LoginID)) {
				Intent it = new Intent(HomeActivity.this, MessageBoxActivity.class);
				it.putExtra("userId", BaseCommon.LoginID);
				startActivity(it);
			} else {
				Toast.makeText(HomeActivity.this, "로그인 후 확인 가능합니다", Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.btn_calendar) {
			startActivity(new Intent(getApplicationContext(), CalendarExportActivity.class));
		} else if (id == R.id.btn_test) {
			// Encodes a fixed string with AES256Util and decodes the result again, logging both
			// values.
			try {
				AES256Util aes256Util = new AES256Util(getApplicationContext());
				String beforeEncode = "1234567890123";
				String afterEncode = aes256Util.encode(beforeEncode);
				Log.w("DEBUG", "home enc: " + afterEncode);
				beforeEncode = new AES256Util(getApplicationContext()).decode(afterEncode);
				Log.w("DEBUG", "home dec: " + beforeEncode);
			} catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HideDialog();
		unRegisterReceiver();
	}

	/**
	 * Returns true if the consent question was asked before. On the first call it stores the flag
	 * before showing the dialog, so the question appears once, and returns false. The positive
	 * button is labelled "no" and sends "N"; the neutral button is labelled "yes" and sends "Y".
	 */
	private boolean checkAskPushSetting() {
		SharedPreferences settings = getSharedPreferences("pref_key_push_settings", MODE_PRIVATE);
		boolean isAsk = settings.getBoolean("askPushSetting", false);
		if(!isAsk) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("askPushSetting", true);
			editor.apply();


			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle("PUSH 알림")
					.setMessage(Html.fromHtml(getString(R.string.ask_push_agree_msg)))
					.setPositiveButton(getString(R.string.no),
							(dialog1, id1) -> {
								setPushSettingAPI("N");
							})
					.setNeutralButton(getString(R.string.yes),
							(dialog1, id1) -> {
								setPushSettingAPI("Y");
							})
					.setCancelable(false)
					.show();

			return false;
		}

		return true;
	}

	/**
	 * Reads the server push state for this device and reconciles it with the system notification
	 * switch. With the system switch on and the server device alarm "N", it re-registers with the
	 * device alarm "Y" and keeps the other two values. With the switch off and any of the three
	 * values "Y", it forces all to "N". In every other case the message-box button is shown.
	 */
	private void getPushSettingAPI() {
		Map<String, Object> param = new HashMap<String, Object>();

		String strDeviceId = HNPushNotificationMgr.getInstance(getApplicationContext()).getDeviceId();
		param.put("deviceId", strDeviceId);
		param.put("siteCd", "wf");
		HNApiCallMgr.getInstance(getApplicationContext()).requestUrl("https://push.learning.example/v1/api/wf/push/device/alarm", Request.Method.GET, param, new HNCallback() {
			@Override
			public void executeSuccess(HashMap<String, Object> map) {
				String jsonResult = (String) map.get("result");
				if(jsonResult == null)
					return;

				try {
					JSONObject pushSettingResult = new JSONObject(jsonResult);
					if(pushSettingResult.getBoolean("success")) {
						JSONObject pushSettingObj = pushSettingResult.getJSONObject("obj");

						String txtDeviceAlarm = pushSettingObj.getString("deviceAlarmReceiveYn");
						String txtAdInfoAlarm = pushSettingObj.getString("encourageReceiveYn");
						String txtMarketingAlarm = pushSettingObj.getString("marketingReceiveYn");

						if(isEnabledNotificationChannel()) {
							if("N".equals(txtDeviceAlarm)) {
								setPushSettingAPI(txtAdInfoAlarm, txtMarketingAlarm);
							} else {
								setMessageBox();
							}
						} else {
							if(!"Y".equals(txtDeviceAlarm) && !"Y".equals(txtAdInfoAlarm) && !"Y".equals(txtMarketingAlarm)) {
								setMessageBox();
							} else {
								setPushSettingOffAPI();
							}
						}

					} else {
						String strMessage = pushSettingResult.getString("message");
						Toast.makeText(HomeActivity.this, strMessage, Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void executeFail(HashMap<String, Object> map) {

			}
		});
	}

	/**
	 * Registers the first answer with POST, setting both the encouragement and marketing flags to
	 * the given value and the device flag from the current system switch. A "Y" answer with
	 * notifications blocked leads to askGoSetting.
	 */
	private void setPushSettingAPI(String strReceiveYn) {
		Map<String, Object> param = new HashMap<String, Object>();

		String strDeviceAlarm = (isEnabledNotificationChannel()) ? "Y" : "N";
		param.put("deviceAlarmReceiveYn", strDeviceAlarm);

		String strDeviceId = HNPushNotificationMgr.getInstance(getApplicationContext()).getDeviceId();
		param.put("deviceId", strDeviceId);

		param.put("encourageReceiveYn", strReceiveYn);
		param.put("marketingReceiveYn", strReceiveYn);
		param.put("siteCd", "wf");
		HNApiCallMgr.getInstance(getApplicationContext()).requestUrl("https://push.learning.example/v1/api/wf/push/device/alarm", Request.Method.POST, param, new HNCallback() {
			@Override
			public void executeSuccess(HashMap<String, Object> map) {
				String jsonResult = (String) map.get("result");
				if(jsonResult == null)
					return;

				try {
					JSONObject pushSettingResult = new JSONObject(jsonResult);
					if(pushSettingResult.getBoolean("success")) {
						if("Y".equals(strReceiveYn)) {
							Toast.makeText(HomeActivity.this, "승인되었습니다.\n본 알림은 설정에서 변경이 가능합니다.", Toast.LENGTH_SHORT).show();

							if(!isEnabledNotificationChannel()) {
								askGoSetting();
							} else {
								setMessageBox();
							}

						} else {
							Toast.makeText(HomeActivity.this, "허용 안 함 설정되었습니다.\n본 알림은 설정에서 변경이 가능합니다.", Toast.LENGTH_SHORT).show();
							setMessageBox();
						}

					} else {
						String strMessage = pushSettingResult.getString("message");
						Toast.makeText(HomeActivity.this, strMessage, Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(HomeActivity.this, "푸시 설정 등록 응답 값 파싱 실패", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void executeFail(HashMap<String, Object> map) {
				Toast.makeText(HomeActivity.this, "푸시 설정 등록 실패", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Used at logout and when auto-login is off: POSTs both content flags as "N". On success a
	 * popup lets the user reset askPushSetting, so the consent question is asked again at the next
	 * login.
	 */
	private void setPushSettingOffAPIWithLogout() {
		Map<String, Object> param = new HashMap<String, Object>();

		String strDeviceAlarm = (isEnabledNotificationChannel()) ? "Y" : "N";
		param.put("deviceAlarmReceiveYn", strDeviceAlarm);

		String strDeviceId = HNPushNotificationMgr.getInstance(getApplicationContext()).getDeviceId();
		param.put("deviceId", strDeviceId);

		param.put("encourageReceiveYn", "N");
		param.put("marketingReceiveYn", "N");
		param.put("siteCd", "wf");
		HNApiCallMgr.getInstance(getApplicationContext()).requestUrl("https://push.learning.example/v1/api/wf/push/device/alarm", Request.Method.POST, param, new HNCallback() {
			@Override
			public void executeSuccess(HashMap<String, Object> map) {
				String jsonResult = (String) map.get("result");
				if(jsonResult == null)
					return;

				try {
					JSONObject pushSettingResult = new JSONObject(jsonResult);
					if(pushSettingResult.getBoolean("success")) {
						showPopupForcePushOffWithLogout();
					} else {
						String strMessage = pushSettingResult.getString("message");
						Toast.makeText(HomeActivity.this, strMessage, Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(HomeActivity.this, "푸시 설정 등록 응답 값 파싱 실패", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void executeFail(HashMap<String, Object> map) {
				Toast.makeText(HomeActivity.this, "푸시 설정 등록 실패", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Updates with PUT, forcing the device alarm to "Y" while keeping the content flags read from
	 * the server; success shows the message-box button.
	 */
	private void setPushSettingAPI(String strReceiveAd, String strReceiveMar) {
		Map<String, Object> param = new HashMap<String, Object>();

		param.put("deviceAlarmReceiveYn", "Y");

		String strDeviceId = HNPushNotificationMgr.getInstance(getApplicationContext()).getDeviceId();
		param.put("deviceId", strDeviceId);

		param.put("encourageReceiveYn", strReceiveAd);
		param.put("marketingReceiveYn", strReceiveMar);
		param.put("siteCd", "wf");
		HNApiCallMgr.getInstance(getApplicationContext()).requestUrl("https://push.learning.example/v1/api/wf/push/device/alarm", Request.Method.PUT, param, new HNCallback() {
			@Override
			public void executeSuccess(HashMap<String, Object> map) {
				String jsonResult = (String) map.get("result");
				if(jsonResult == null)
					return;

				try {
					JSONObject pushSettingResult = new JSONObject(jsonResult);
					if(pushSettingResult.getBoolean("success")) {
						setMessageBox();
					} else {
						String strMessage = pushSettingResult.getString("message");
						Toast.makeText(HomeActivity.this, strMessage, Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(HomeActivity.this, "푸시 설정 수정 응답 값 파싱 실패", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void executeFail(HashMap<String, Object> map) {
				Toast.makeText(HomeActivity.this, "푸시 설정 수정 실패", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Turns every server flag off with PUT when the system switch is off but the server still had
	 * a "Y"; success explains this in a popup.
	 */
	private void setPushSettingOffAPI() {
		Map<String, Object> param = new HashMap<String, Object>();

		param.put("deviceAlarmReceiveYn", "N");

		String strDeviceId = HNPushNotificationMgr.getInstance(getApplicationContext()).getDeviceId();
		param.put("deviceId", strDeviceId);

		param.put("encourageReceiveYn", "N");
		param.put("marketingReceiveYn", "N");

		param.put("siteCd", "wf");
		HNApiCallMgr.getInstance(getApplicationContext()).requestUrl("https://push.learning.example/v1/api/wf/push/device/alarm", Request.Method.PUT, param, new HNCallback() {
			@Override
			public void executeSuccess(HashMap<String, Object> map) {
				String jsonResult = (String) map.get("result");
				if(jsonResult == null)
					return;

				try {
					JSONObject pushSettingResult = new JSONObject(jsonResult);
					if(pushSettingResult.getBoolean("success")) {
						showPopupForcePushOff();
					} else {
						String strMessage = pushSettingResult.getString("message");
						Toast.makeText(HomeActivity.this, strMessage, Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(HomeActivity.this, "푸시 설정 수정 응답 값 파싱 실패", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void executeFail(HashMap<String, Object> map) {
				Toast.makeText(HomeActivity.this, "푸시 설정 수정 실패", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showPopupForcePushOff() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("PUSH 알림")
				.setMessage("시스템 알림 설정이 OFF 되어 샘플아카데미 푸시 알림 설정이 강제 OFF 됩니다.")
				.setPositiveButton(getString(R.string.yes),
						(dialog1, id1) -> {
							setMessageBox();
						})
				.setCancelable(false)
				.show();
	}

	private void showPopupForcePushOffWithLogout() {
		// The server reply can arrive after logout has started closing the screen, so no dialog is
		// built on a finishing activity.
		if(isFinishing()) {
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("PUSH 알림")
				.setMessage("로그아웃 시 푸시 알림 설정이 강제 OFF 됩니다.")
				.setPositiveButton(getString(R.string.yes),
						(dialog1, id1) -> {
							SharedPreferences settings = getSharedPreferences("pref_key_push_settings", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("askPushSetting", false);
							editor.apply();
						})
				.setCancelable(false)
				.show();
	}

	/**
	 * Offers the app's system notification settings; opening them returns through
	 * ACTIVITY_SYSTEM_SETTINGS, which runs getPushSettingAPI again, while declining just shows the
	 * message-box button.
	 */
	private void askGoSetting() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("PUSH 알림")
				.setMessage("시스템 알림 설정이 OFF 되어 있습니다.\n시스템 설정으로 이동 하시겠습니까?\n(시스템 알림 설정을 ON 하거나 앱 설정 메뉴에서 모든 알림을 OFF 하면 더이상 물어보지 않습니다)")
				.setPositiveButton(getString(R.string.no),
						(dialog1, id1) -> {
							setMessageBox();
						})
				.setNeutralButton(getString(R.string.yes),
						(dialog1, id1) -> {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
									.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, ACTIVITY_SYSTEM_SETTINGS);
						})
				.setCancelable(false)
				.show();
	}

	private boolean isEnabledNotificationChannel() {
		if(NotificationManagerCompat.from(HomeActivity.this).areNotificationsEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The message-box button is shown in both branches. With the dynamic push UI enabled, a launch
	 * from a push also opens the message box once, and removing the extra keeps it from opening
	 * again on the next call.
	 */
	private void setMessageBox() {
		if(HNConfigMgr.getInstance(getApplicationContext()).loadEnableDynamicPushUI()) {
			fab.show();
			//푸시를 통한 화면이동
			if(getIntent().getBooleanExtra("fromPush", false)) {
				Intent it = new Intent(HomeActivity.this, MessageBoxActivity.class);
				it.putExtra("userId", BaseCommon.LoginID);
				startActivity(it);
				getIntent().removeExtra("fromPush");
			}
		} else {
			fab.show();
		}
	}

	public SyncUtility.SyncResultEventListener syncListener = new SyncUtility.SyncResultEventListener() {
		public void onSyncStatus(boolean isSuccess) {
			if(isSuccess) {
				if(action_sync == ACTION_SYNC_PLAY) {
					drmPlayer.ConfirmDrmPlayer(mUrl, Player.MODE_STREAMING);
					mUrl = "";
				} else if(action_sync == ACTION_SYNC_DOWN) {
					drmDownloader.ConfirmDownload(mUrl);
					mUrl = "";
				} else if(action_sync == ACTION_SYNC_DOWN_PLAY) {
					drmDownloader.DownloadPlay(mUrl);
					mUrl = "";
				}
			} else {
				Toast.makeText(HomeActivity.this, "학습 데이터 전송에 실패하였습니다.", Toast.LENGTH_SHORT).show();
				mUrl = "";
			}
		}
	};

	/**
	 * Fetches the server time on an IO thread while a non-cancelable dialog is shown, stores the
	 * local-minus-server offset, then syncs the chapter named by mUrl before streaming starts in
	 * syncListener.
	 */
	private void syncTimeInterval() {

		Map<String, String> param = new HashMap<>();

		ShowDialog("서버 시각 동기화 중입니다...", false);
		backgroundTask = Observable.fromCallable(() -> {

			String serverDatetime = "";
			try {
				HttpByteData httpByteData = new HttpByteData();

				//서버 시각 구하기
				byte[] result = httpByteData.httpGetBytes(DomainAddress.SERVER_DATE_TIME);
				if (result != null && result.length > 0) {
					String data = new String(result);
					JSONObject jsonResult = new JSONObject(data);
					serverDatetime = jsonResult.getString("ServerDateTime");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			param.put("serverDateTime", serverDatetime);

			return param;
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(resultData -> {
					backgroundTask.dispose();
					HideDialog();
					if(resultData == null) {
						return;
					}

					try {
						String serverDatetime = resultData.get("serverDateTime");
						if(serverDatetime == null || serverDatetime.isEmpty()) {
							Toast.makeText(getApplicationContext(), "서버 시각 동기화 실패했습니다.", Toast.LENGTH_SHORT).show();
							mUrl = "";
						} else {
							Calendar localcalendar = Calendar.getInstance();
							Calendar calendar = (Calendar) localcalendar.clone();
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
							calendar.setTime(Objects.requireNonNull(formatter.parse(serverDatetime)));

							// The offset is local minus server in milliseconds. For example, local
							// 10:00:05 against server 10:00:00 stores 5000.
							long timedifference = localcalendar.getTimeInMillis() - calendar.getTimeInMillis();
							PreferenceUtils.setTimeInterval(getApplicationContext(), timedifference);

							action_sync = ACTION_SYNC_PLAY;
							String tempStr = mUrl.replace("drmplay://", "");
							String[] urlstr = tempStr.split("/");
							if(urlstr.length >= 3) {
								String courseCd = urlstr[0];
								String takeCourseSeq = urlstr[1];
								String chapterNo = urlstr[2];
								syncUtil.syncOne(false, true, courseCd, Integer.parseInt(takeCourseSeq), chapterNo);
							} else {
								mUrl = "";
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "서버 시각 동기화 실패했습니다.", Toast.LENGTH_SHORT).show();
						mUrl = "";
					}

				});
	}

	/**
	 * Shows the certificate guide dialog once per install: the certInfoGuide flag in the push
	 * settings preferences is set only when the user confirms. Nothing is shown while the activity
	 * is finishing.
	 */
	private void certInfoMsgAlert() {
		try {

			SharedPreferences settings = getSharedPreferences("pref_key_push_settings", MODE_PRIVATE);
			boolean isAsk = settings.getBoolean("certInfoGuide", false);
			if(isAsk || isFinishing()) {
				return;
			}

			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle("알림")
					.setMessage(getString(R.string.cert_info_guide_msg))
					.setPositiveButton("확인",
							(dialog1, id1) -> {
								SharedPreferences settings1 = getSharedPreferences("pref_key_push_settings", MODE_PRIVATE);
								settings1.edit().putBoolean("certInfoGuide", true).apply();
							})
					.setCancelable(false)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Download helper bound to this activity's WebView and the login id current at creation.
	 */
	private class DrmDownloadPlay extends HdrmDownload {

		private DrmDownloadPlay(Activity originActivity, WebView webView, String LoginID) {
			super(originActivity, webView, LoginID);
		}

		@Override
		public void StartActivity(Activity originActivity, int mode, String path) {
			Intent i = getDownloadPlayIntent(HomeActivity.this, mode, path);
			HomeActivity.this.startActivityForResult(i, ACTIVITY_DOWNLOADCENTER);
		}
	}
}
