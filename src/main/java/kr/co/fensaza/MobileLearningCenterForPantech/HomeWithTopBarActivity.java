package kr.co.fensaza.MobileLearningCenterForPantech;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import kr.co.fensaza.MobileLearningCenterForPantech.EtcClass.WebChromeClient_Cls;
import kr.co.fensaza.MobileLearningCenterForPantech.Method.fensazaAlertMethod;
import kr.co.fensaza.MobileLearningCenterForPantech.Method.fensazaNetworkMethod;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;

/**
 * 상단 바가 있는 웹 화면입니다.
 */
public class HomeWithTopBarActivity extends CommonActivity{
	private TextView txtTitle;
	private String mErrorUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_with_topbar);

		txtTitle = (TextView) this.findViewById(R.id.txtTitle);

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeWithTopBarActivity.this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean state = fensazaNetworkMethod.connectAllConfirm(this);
		if (state) {
			fensaza();
		} else {
			fensazaAlertMethod.AlertMessage(getResources().getString(R.string.network_unstable), HomeWithTopBarActivity.this, getResources().getString(R.string.network_confirm));
			dismissProgressBar();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		dismissProgressBar();
	}
	
	private void fensaza() {
		wv = new WebView(getBaseContext());

		setWebView(R.id.homewithtopbar_wv_home);

		wv.setHorizontalScrollBarEnabled(false);
		wv.setVerticalScrollBarEnabled(false);

		wv.getSettings().setJavaScriptEnabled(true);

		wv.setWebChromeClient(new WebChromeClient_Cls(this));

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				dismissProgressBar();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				boolean state = fensazaNetworkMethod.connectAllConfirm(HomeWithTopBarActivity.this);
				if (state) {
					// Only the user-info and password-check pages get the member-info title; every
					// other page gets the event title.
					if (url.contains("/Config/UserInfo") || (url.contains("http://m.learning.example/Config/PasswordCheck"))) {
						txtTitle.setText("회원정보 관리");
					}else {
						txtTitle.setText("이 벤 트");
					}
					
					showProgressBar();
				} else {
					fensazaAlertMethod.AlertMessage(getResources().getString(R.string.network_unstable), HomeWithTopBarActivity.this, getResources().getString(R.string.network_confirm));
					dismissProgressBar();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url.toLowerCase().startsWith("reload://")) {
					if (mErrorUrl != null && !mErrorUrl.isEmpty()) {
						wv.loadUrl(mErrorUrl);
					}
					
					return true;
				}
				
				return false;
			}

			@Override
			public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// Read before the error page loads, so it holds the page that failed rather than
				// the failure page.
				mErrorUrl = view.getUrl();

				view.loadUrl("file:///android_asset/html/network_fail_page.html");
			}
		});

		MovUrl();
	}

	private void MovUrl() {
		// A pending next URL takes priority. It is cleared afterwards in every case, so it is used
		// once.
		if ((!BaseApplication.getNextUrl().equals(""))) {
			try {
				// If the WebView has no URL yet, equals(null) is false and the login page and
				// target both load.
				if (!BaseApplication.getNextUrl().equals(wv.getUrl())) {
					WebLoadLogin();
					wv.loadUrl(BaseApplication.getNextUrl());
				}
			} catch (Exception e) {
				WebLoadLogin();
				wv.loadUrl(BaseApplication.getNextUrl());
			}
			BaseApplication.setNextUrl("");
		} else if(!BaseApplication.getPreUrl().equals("")) {
			// Walks back from the current entry to the nearest one equal to the previous URL; e.g.
			// current index 4 and a match at index 1 gives goBackOrForward(-3). With no match,
			// back ends at -1 and the history does not move.
			WebBackForwardList history = wv.copyBackForwardList();
			int back = history.getCurrentIndex();
			while (back >= 0 && !BaseApplication.getPreUrl().equals(history.getItemAtIndex(back).getUrl())) back--;
			if (back >= 0) wv.goBackOrForward(back - history.getCurrentIndex());
			BaseApplication.setCurrentUrl(BaseApplication.getPreUrl());
			BaseApplication.setPreUrl("");
		} else {
			try {
				// contains(null) throws when the WebView has no URL yet, so the catch then loads
				// the current URL.
				if (!BaseApplication.getCurrentUrl().contains(wv.getUrl())) {
					wv.loadUrl(BaseApplication.getCurrentUrl());
				}
			} catch (Exception e) {
				wv.loadUrl(BaseApplication.getCurrentUrl());
			}
		}
	}

	protected void WebLoadLogin() {
		// Both values are URL-encoded so characters such as & or = in them do not break the query
		// string.
		wv.loadUrl(String.format("https://member.portal.example/Login/Login.aspx?app=Android&returnUrl=http://m.portal.example/&failureUrl=http://m.portal.example/&mUserId=%s&mPwd=%s", Uri.encode(BaseCommon.LoginID), Uri.encode(BaseCommon.LoginPW)));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Clearing the pending next URL keeps the screen that resumes next from loading it.
			BaseApplication.setNextUrl("");
			finish();
			return true;
		}
		return false;
	}
}
