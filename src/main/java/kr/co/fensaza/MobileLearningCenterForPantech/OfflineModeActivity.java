/*
 * Shows an offline HTML page that ships with the app in a WebView, and turns the page's
 * custom-scheme links into app actions. onCreate marks the application as offline and sets up the
 * WebView. onResume reloads the page and disarms the exit, so every return to the screen starts
 * the same way. Link taps go through webViewListener, which opens certificate import, leaves the
 * screen or hands a phone number to another app. The back key exits in two presses: the first
 * press arms blFinalApp and the Destroy task clears it three seconds later, and a second press
 * inside that window closes the database and sends HomeActivity a request to end the app.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.hnmobileframework.log.HNLogMgr;

public class OfflineModeActivity extends CommonActivity {

    private WebView webView = null;

    /**
     * True from a first back press until the timer fires or the next onResume runs; while it is
     * true, the next back press leaves the app.
     */
    private boolean blFinalApp;
    private Timer destroyTimer = null;                                      //종료 타이머

    /***********************************************************************
     * RUNTIME EVENT
     **********************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_mode);

        // When the flag is set, this activity's task is sent behind other tasks as soon as it is
        // created, so the screen does not come to the front.
        if (HNLogMgr.isBackground) moveTaskToBack(true);

        webView = (WebView) findViewById(R.id.wv_offline_mode);

        // Marks the application as being in offline mode; nothing in this screen sets it back.
        BaseApplication.setOfflineMode(true);

        // 컨트롤 초기화
        this.InitControls();
    }

    /**
     * 컨트롤러를 초기화한다.
     *
     * @return 없음
     */
    private void InitControls() {
        WebSettings ws = webView.getSettings();
        // Keeps the default user agent and appends a fixed token to it, with a space on each side.
        ws.setUserAgentString(ws.getUserAgentString() + " FensazaAndroid ");
        // Together with the wide viewport, the page is laid out at its viewport width and zoomed
        // out so its full width fits the screen.
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        // Cached content and saved form data are cleared every time the controls are set up, so
        // nothing left by earlier pages is reused.
        webView.clearCache(true);
        webView.clearFormData();

        // The chrome client ignores progress. JavaScript stays at the WebView default, which is
        // off, because setJavaScriptEnabled is never called here.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        webView.setWebViewClient(webViewListener);
    }



    @Override
    public void onResume() {
        super.onResume();

        blFinalApp = false;
        // The page reloads on every resume, and blFinalApp is cleared just before that, so coming
        // back always shows the start page with the exit disarmed.
        webView.loadUrl("file:///android_asset/html/offline_idx.html");
    }

    /**
     * 메인에서 하드키이벤트를 받아서 필요한 처리를 한다.
     *
     * @keyCode 눌러진 키 코드
     * @event   하드 키 이벤트
     * @return 이벤트 처리 결과.
     *     <ul>
     *          <li>true 처리 했다. 중지.</li>
     *          <li>false 처리안했다. 진행.</li>
     *     </ul>
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the back key is handled, and it is always consumed by returning true; every other
        // key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (blFinalApp) {
                // The shared database is closed before leaving. HomeActivity then receives
                // KILL_APP=Y, and this screen finishes.
                SQLiteManager.getInstance(getApplicationContext()).closeDb();

                Intent intent = new Intent(OfflineModeActivity.this, HomeActivity.class);
                intent.putExtra("KILL_APP", "Y");
                startActivity(intent);
                finish();

            } else {
                // A first press arms the exit, shows the press-again message and schedules the
                // disarm after 3000 ms. Example: presses at 0 s and 2 s leave the app, while
                // presses at 0 s and 4 s only arm the exit again, because the flag was cleared at
                // 3 s.
                blFinalApp = true;
                Toast.makeText(getBaseContext(), getResources().getString(R.string.more_back_finish), Toast.LENGTH_SHORT).show();
                try {
                    destroyTimer = new Timer();
                    // A new wrapper task is scheduled each time and calls Destroy.run() directly.
                    // Destroy itself is never scheduled, because a TimerTask can be scheduled only
                    // once, so it can serve every arming press.
                    destroyTimer.schedule(new TimerTask() { public void run() { Destroy.run(); } }, 3000);
                } catch (Exception e) {
                    destroyTimer.cancel();
                    destroyTimer.purge();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 종료 대기 상태를 해제한다.
     *
     * @return 없음.
     */
    TimerTask Destroy = new TimerTask() {
        @Override
        public void run() {
            try {
                // Runs on the Timer's own thread, not the main thread; its only job is to clear
                // the flag.
                blFinalApp = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** 콜백 처리용 이벤트 리스너. */
    private final WebViewClient webViewListener = new WebViewClient() {

        /***********************************************************************
         *
         * onReceivedError
         *
         ***********************************************************************/
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        /***********************************************************************
         *
         * onPageFinished
         *
         ***********************************************************************/
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        /***********************************************************************
         *
         * onPageStarted
         *
         ***********************************************************************/
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /***********************************************************************
         *
         * shouldOverrideUrlLoading
         *
         ***********************************************************************/
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String callUrl) {

            // The URL is lowercased with a fixed locale, so scheme checks ignore case and do not
            // depend on the device language. The tel: branch still passes on the original,
            // unchanged string.
            String lowerUrl = callUrl.toLowerCase(Locale.US);

            if (lowerUrl.startsWith("certcopy://")) {

                // When isAllPermission is false nothing happens, but true is still returned, so
                // the WebView never tries to load the custom scheme.
                if (isAllPermission()) {
                    Intent intent = new Intent(OfflineModeActivity.this, CertImportStep01Activity.class);
                    startActivity(intent);
                    finish();
                }

                return true;
            }

            // 홈으로
            else if (lowerUrl.startsWith("home://")) {
                // Only this screen finishes; whatever activity sits under it in the task is shown
                // next.
                finish();

                return true;
            }

            // 전화로 연결합니다.
            else if (lowerUrl.startsWith("tel:")) {
                // The tel: URI is sent out with ACTION_VIEW, so the system opens whichever app
                // handles phone numbers.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(callUrl)));
                return true;
            }

            // Any other URL, including ordinary links in the page, is left for the WebView to load
            // itself.
            return false;
        }
    };

}
