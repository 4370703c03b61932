package kr.co.fensaza.MobileLearningCenterForPantech;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import kr.co.fensaza.edubank.hunetlib.BaseActivity;


/**
 * Shows the bundled HTML guide. Links with custom schemes in the page drive navigation instead of
 * loading.
 */
public class CertImportGuideActivity extends BaseActivity {

	private WebView webView = null;

	public static final int RESULT_MOVE_HOME = 1;


	/**
	 * 액티비티 최초 실행
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cert_import_guide2);

		this.webView = (WebView) findViewById(R.id.wv_cert_import_guide);
		
		// 컨트롤 초기화 
		InitControls();
	}
	
	/**
	 * 액티비티 복귀
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// 가이드 페이지를 로드

        this.webView.loadUrl("file:///android_asset/html/cert_guide_info.html");
	}
	

	
	/**
	 * 컨트롤 초기화
	 */
	private void InitControls() {
		// WebView 설정
		WebSettings webSettings = this.webView.getSettings();
		// User Agent 끝에 FensazaAndroid 값을 붙인다.
		webSettings.setUserAgentString(webSettings.getUserAgentString() + " FensazaAndroid ");		
		// 이걸 추가해야 크기에 맞게 줄임
		webSettings.setLoadWithOverviewMode(true);
		// Works together with overview mode so the page is scaled to the screen width.
		webSettings.setUseWideViewPort(true);
		
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setVerticalScrollBarEnabled(true);
		this.webView.setVerticalScrollbarOverlay(true);

		this.webView.clearCache(true);
		this.webView.clearFormData();
		this.webView.setWebChromeClient(new WebChromeClient());
		this.webView.setWebViewClient(this.webViewListener);
	}
	
	
	/** 
	 * 웹뷰 이벤트 리스너 설정자
	 * certcopy:// 와 home:// 링크를 앱에서 처리한다.
	 */
	private final WebViewClient webViewListener = new WebViewClient()
	{
		/**
		 * certcopy:// 는 인증서 가져오기 1단계로, home:// 는 화면 종료로 처리한다.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// 소문자로 바꿔서 비교
			final String lowerUrl = url.toLowerCase(Locale.US);

			if(lowerUrl.startsWith("certcopy://")) {
				// When isAllPermission() is false, the link is still consumed, so the guide stays
				// open and nothing loads.
				if (isAllPermission()) {

					//인증서 가져오기 1단계
					Intent intCertSync = new Intent(CertImportGuideActivity.this, CertImportStep01Activity.class);
					intCertSync.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(intCertSync);

					// The guide closes, so going back from step 1 does not return here. Step 1's
					// result goes on to the guide's caller.
					CertImportGuideActivity.this.finish();
				}

				return true;
			}
			else if(lowerUrl.startsWith("home://")) {
				finish();
				return true;
			}

			// Any other URL loads in the WebView as usual.
			return false;
		}

	};
}
