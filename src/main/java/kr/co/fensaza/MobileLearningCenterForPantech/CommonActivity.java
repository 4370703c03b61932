/*
 * Base class for the web-view screens: it watches connectivity, manages loading dialogs, handles
 * the back key and reads query and intent strings. onCreate opens OfflineModeActivity when the
 * connection drops and finishes it when the connection returns; onDestroy stops the monitoring.
 * The shared BaseApplication.loading dialog is created on each resume and shown or dismissed
 * through the static isShowProgress flag, so it is shared across activities. Subclasses must call
 * setWebView before the back key reaches onKeyDown, which dereferences wv.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.fensaza.MobileLearningCenterForPantech.Enum.LoginEnum;
import kr.co.fensaza.MobileLearningCenterForPantech.Method.fensazaAlertMethod;
import kr.co.fensaza.edubank.hunetlib.BaseActivity;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.utility.NetworkUtility;

public class CommonActivity extends BaseActivity{
	/**
	 * Static, so a dialog shown by one activity counts as shown in all of them until
	 * dismissProgressBar resets it.
	 */
	private static boolean isShowProgress = false;
	protected WebView wv = null;
	private AlertDialog loadingDialog;
	/**
	 * True between the first and second back press on HomeActivity; cleared by the timer task or
	 * by onResume.
	 */
	private boolean blFinalApp;
	private Timer destroyTimer = null;
	private static final int INIT_TIME_APP_FINISH = 3 * 1000;	// 3초
	private NetworkUtility networkUtility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.networkUtility = BaseCommon.getNetworkUtility(getApplicationContext());
		this.networkUtility.setNetworkChangeEventListener(connected -> {
			if (connected) {
				// Finishes this instance only when currentActivity is an OfflineModeActivity.
				if (this.currentActivity != null) {
					if (this.currentActivity.getClass().equals(OfflineModeActivity.class)) {
						finish();
					}
				}
			} else {
				// Every disconnect event starts a new offline screen.
				Intent offlineModeActivity = new Intent(this, OfflineModeActivity.class);
				startActivity(offlineModeActivity);
			}
		});

		this.networkUtility.startMonitoring();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.w("DEBUG", "onResume CommonActivity");
		// Replaces the shared dialog with a new instance on each resume without showing it.
		BaseApplication.loading = fensazaAlertMethod.AlertDialogForIng(CommonActivity.this, 0);

		blFinalApp = false;

		// The exit path in onKeyDown sets this login state, so every activity that resumes
		// afterwards also closes the database and finishes.
		if(BaseApplication.getLoginYn().equals(LoginEnum.D.getCode())){
			SQLiteManager.getInstance(getApplicationContext()).closeDb();
			finish();
    	}

	}

	@Override
	protected void onPause() {
		Log.w("DEBUG", "onPause CommonActivity");
		dismissProgressBar();
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		if (this.networkUtility != null) {
			this.networkUtility.stopMonitoring();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {

		// 백버튼 클릭시
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// Goes back in web history except on the portal home page; returning false leaves the
    		// key unconsumed.
    		if(wv.canGoBack() && !wv.getUrl().equals("http://m.portal.example/")){
	            wv.goBack();
	            return false;
	        }else{
	        	// 과정리스트부터는 예외처리
	        	if(getClass().equals(HomeActivity.class)) {
	        		if (blFinalApp) {
						// A second press within three seconds loads the logout page, closes the
						// database and finishes.
						BaseApplication.setLoginYn(LoginEnum.D.getCode());
						wv.loadUrl("http://member.portal.example/Login/Logout.aspx?returnUrl=http://m.portal.example");
						SQLiteManager.getInstance(getApplicationContext()).closeDb();
						finish();
					} else {
						blFinalApp = true;

						// 토스트 메세지 띄우기
						Toast.makeText(getBaseContext(), getResources().getString(R.string.more_back_finish),
								Toast.LENGTH_SHORT).show();

						// 3초 후 실행 (TimerTask는 한 번만 예약할 수 있으므로 매번 새로 감싸서 예약)
						try {
							// A new Timer is created on each first press, and after 3000 ms it
							// clears blFinalApp.
							destroyTimer = new Timer();
							destroyTimer.schedule(new TimerTask() {
								public void run() {
									initAppFinishTimerTask.run();
								}
							}, INIT_TIME_APP_FINISH);
						} catch (Exception e) {
							destroyTimer.cancel();
							destroyTimer.purge();
						}
					}
				}else{
	        		// Screens other than HomeActivity close on the first back press.
	        		SQLiteManager.getInstance(getApplicationContext()).closeDb();
	        		finish();
	        	}
	        }
	        return true;
	    }
		return false;
	}

	// 3초간 최종 백키 다시 클릭하지 않을경우 1번 누른거 다시 초기화
	TimerTask initAppFinishTimerTask = new TimerTask() {
		public void run() {
			try {
				blFinalApp = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 웹뷰 초기화용
	 */
	protected void setWebView(int webViewId) {
		wv = (WebView) findViewById(webViewId);
		WebSettings wSet = wv.getSettings();
		String agent = wSet.getUserAgentString();
		wSet.setUserAgentString(agent + " FensazaEdubankSeum ");
	}


	/**
	 * loading 팝업 노출
	 */
	protected void showProgressBar(){
		// Recreates the shared dialog if a dismiss has cleared it, unless this activity is
		// finishing.
		if(BaseApplication.loading == null && !this.isFinishing()) {
			BaseApplication.loading = fensazaAlertMethod.AlertDialogForIng(CommonActivity.this, 0);
		}

		// Shows the dialog only outside the D login state and only if no activity has already
		// shown it.
		if(BaseApplication.loading != null && !BaseApplication.getLoginYn().equals(LoginEnum.D.getCode()) && !isFinishing()){
			if(!isShowProgress) {
				isShowProgress = true;
				BaseApplication.loading.show();
			}
		}
	}

	/**
	 * loading 팝업 종료
	 */
	protected void dismissProgressBar(){
		if (!this.isFinishing() && BaseApplication.loading != null && !BaseApplication.getLoginYn().equals(LoginEnum.D.getCode())) {
			BaseApplication.loading.dismiss();
			// Nulling the dialog makes the next showProgressBar build a fresh one.
			BaseApplication.loading = null;
			isShowProgress = false;
		}
	}

	public void ShowDialog(String text, boolean blCancel){
		// The text applies only when a new dialog is built; while one already exists, the call
		// does nothing.
		if(loadingDialog == null){
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.loading_dialog, null);

			TextView tv = (TextView)view.findViewById(R.id.dialog_title);
			tv.setText(text);

			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setCancelable(blCancel);
			ab.setView(view);

			loadingDialog = ab.show();
		}
	}

	public void ShowDialog(){
		try{
			if(!isFinishing()) {
				if(loadingDialog == null){
					AlertDialog.Builder ab = new AlertDialog.Builder(this);
					ab.setCancelable(false);
					ab.setView(R.layout.loading_dialog);
					loadingDialog = ab.show();
				}
			}
    	}catch(Exception e){
    		// Resetting the field lets the next call try again.
    		loadingDialog = null;
    		e.printStackTrace();
    	}
	}

	public void HideDialog(){
		if (!this.isFinishing() && loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * 쿼리스트링얻기
	 */
	protected String getQueryParam(Uri uri, String paramName) {
		// Returns "" for null arguments or a missing parameter, and otherwise the trimmed value.
		if (uri != null && paramName != null) {
			String param = "";
			try {
				String queryParam = uri.getQueryParameter(paramName);
				if (queryParam != null) {
					param = queryParam;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return param.trim();
		}
		return "";
	}

	protected String getIntentString(Intent intent, String intentKey) {
		// Returns "" for a null intent or a missing extra; unlike getQueryParam, the value is not
		// trimmed.
		String param = "";
		if (intent != null) {
			String extra = intent.getStringExtra(intentKey);
			if (extra != null) {
				param = extra;
			}
		}

		return param;
	}
}
