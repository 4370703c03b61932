package kr.co.fensaza.MobileLearningCenterForPantech;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.fensaza.MobileLearningCenterForPantech.EtcClass.WebChromeClient_Cls;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.library.PlayerUtility;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;

public class HtmlCourseActivity extends Activity {
    private static final String DEBUG = "DEBUG";

    private ProgressBar loadingProgress;
    private WebView webView;
    /**
     * Time of the previous back press in epoch milliseconds; starting at 0 puts the first press
     * far outside the 3-second window.
     */
    private long lastBackClickTime = 0;

    private boolean isStartPlayer = false;

    /**
     * The auto-save timer first fires 50 seconds after it is scheduled and then every 60 seconds.
     */
    private static final int TIMER_INTERVAL = (60 * 1000);
    private static final int TIMER_DELAY = (50 * 1000);
    private Timer mTimer;
    private TimerTask mTimerTask;

    private String courseNm = "";
    private String mErrorUrl = ""; // reload 위한 url 저장용

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_course);

        loadingProgress = findViewById(R.id.loadingProgress);
        initWebView();
        settingWebViewClient();

        // Without extras or a "url" value nothing is loaded and no log is sent, so the WebView
        // stays blank.
        Bundle arg = getIntent().getExtras();
        if (arg != null) {
            String url = arg.getString("url"); // 웹 url
            if (url != null) {
                Uri uri = Uri.parse(url);
                // Read from the course_nm query parameter, or "" if it is absent; the value is
                // later handed to the player in the course map.
                courseNm = getQueryParam(uri, "course_nm"); // 강의명
                webView.loadUrl(url);

                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("url", url);

                // _WARN_ 웹 로그 전송
                LogWrapper.getInstance(getApplicationContext()).sendLog("_WARN_", "html_module", "모듈화_웹_페이지_오픈", hashMap);
            }
        }
    }

    /**
     * Returns "" instead of null for a null Uri or a missing key, so courseNm never holds null.
     */
    private String getQueryParam(Uri uri, String key) {
        if (uri != null) {
            String value = uri.getQueryParameter(key);
            if (value != null) {
                return value;
            }
        }

        return "";
    }

    private void initWebView() {
        webView = findViewById(R.id.wvHtml);

        WebSettings webSettings = webView.getSettings();
        // Appends a fixed token to the platform's default user agent and keeps the original string
        // in front.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " FensazaEdubankSeum ");

        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Pages are always fetched from the network, and onPageFinished also clears the cache
        // after each load.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Pins text zoom at 100 percent so the system font-size setting does not rescale the page.
        webSettings.setTextZoom(100);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Cookies are accepted, including third-party cookies for this WebView, and onPageFinished
        // writes them to storage.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(true);
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setHorizontalScrollBarEnabled(true); // 가로
        webView.setVerticalScrollBarEnabled(true); // 세로
        webView.setVerticalScrollbarOverlay(true);
        webView.clearFormData();
    }

    private void settingWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.w(DEBUG, "HtmlCourseActivity onPageFinished: " + url);
                loadingProgress.setVisibility(View.GONE);

                // flush persists the cookie store right after each page load, and clearCache(true)
                // also deletes the disk-cached files.
                CookieManager.getInstance().flush();
                webView.clearCache(true);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.w(DEBUG, "HtmlCourseActivity onPageStarted: " + url);
                // Each new page resets the bar to zero and shows it; onProgressChanged advances it
                // and onPageFinished hides it.
                loadingProgress.setProgress(0);
                loadingProgress.setVisibility(View.VISIBLE);
            }

            // Legacy callback: on M and later the request-based override below handles errors, and
            // because that override does not call super, it does not reach this one.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(DEBUG, "onReceivedError: " + description + ", code: " + errorCode);

                mErrorUrl = view.getUrl();
                view.loadUrl("file:///android_asset/html/network_fail_page.html");
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e(DEBUG, "onReceivedError M: " + error.getDescription());
                // Failures of images, scripts or frames are only logged; only a main-frame failure
                // swaps in the error page.
                if (!request.isForMainFrame()) return;

                mErrorUrl = view.getUrl();
                view.loadUrl("file:///android_asset/html/network_fail_page.html");
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP error statuses are only logged, and the page the server returned is still
                // shown.
                Log.e(DEBUG, "onReceivedHttpError " + request.getUrl().toString() + ",error: " + errorResponse.toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                Log.e(DEBUG, "onReceivedSslError " + view + ",error: " + error.toString());
                // Cancelling makes the WebView abandon the load of a page that has a certificate
                // error.
                if (handler != null){
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.w(DEBUG, "HtmlCourseActivity shouldOverrideUrlLoading url= " + url);
                return handleUrl(url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.w(DEBUG, "MM HtmlCourseActivity shouldOverrideUrlLoading url= " + url);
                return handleUrl(url);
            }

            // Returns true when the app has handled or discarded the link and false to let the
            // WebView load it. The checks run in order, so a url that matches an earlier prefix
            // never reaches a later check.
            private boolean handleUrl(String url) {
                if(url.startsWith("close://")) {
                    // The activity finishes only in the callback, after fnSaveProgress() has
                    // returned, so the page can save before it is torn down.
                    webView.evaluateJavascript("fnSaveProgress();", value -> {
                        Log.w(DEBUG, "close callback fnSaveProgress");
                        setResult(RESULT_OK);
                        finish();
                    });
                    return true;
                }

                if(url.startsWith("player://")) {
                    if(!isStartPlayer) {
                        isStartPlayer = true;
                        url = url.replace("player://", "");
                        try {
                            String[] arrStr = url.split(";;");
                            String contentsUrl = "http://" + arrStr[0];    // 동영상 Url
                            String indexNo = arrStr[1];     // 색인(index_no)
                            String totalFrame = arrStr[2];    // 영상시간(frame 수)
                            String currentFrame = arrStr[3];    // 열람된 최종시간(frame 수)
                            String subject = arrStr[5];
                            String month = arrStr[6];
                            String chasiSeq = arrStr[7];
                            String classCd = arrStr[8];
                            String pcGb = arrStr[9];

                            // Slash-joined player key of subject/month/pcGb/currentFrame/0/0/login
                            // id, for example "S1/03/P/120/0/0/user".
                            String progressNo = String.format(Locale.getDefault(), "%s/%s/%s/%s/%s/%s/%s", subject,
                                    month, pcGb, currentFrame, 0, 0, BaseCommon.LoginID);

                            Map<String, String> dicCourse = new HashMap<>();
                            dicCourse.put("totalFrame", totalFrame);
                            dicCourse.put("currentFrame", currentFrame);
                            dicCourse.put("indexNo", indexNo);
                            dicCourse.put("contentsUrl", contentsUrl);
                            // In the map, the progressNo slot receives chasiSeq and lastViewSec
                            // receives classCd, while the formatted progressNo string above is
                            // passed separately.
                            dicCourse.put("progressNo", chasiSeq);
                            dicCourse.put("lastViewSec", classCd);
                            dicCourse.put("courseNm", courseNm);
                            PlayerUtility.StartModulePlayerActivity(HtmlCourseActivity.this, dicCourse, progressNo, "", true);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }

                // 다운로드 버튼 이벤트 처리
                if (url.startsWith("download://")) {
                    return true;
                }

                // 전화 링크
                if (url.contains("tel:")) {
                    // Uses contains rather than startsWith, so "tel:" anywhere in the url hands
                    // the whole url to the system view action.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    return true;
                }

                // The prefix is compared case-insensitively; if no error url was saved, the link
                // is simply swallowed.
                if (url.toLowerCase().startsWith("reload://")) {
                    if (mErrorUrl != null && (!mErrorUrl.isEmpty()))
                        webView.loadUrl(mErrorUrl);
                    return true;
                }

                // Any other non-http scheme is blocked; "http" also matches https, which falls
                // through to a normal load.
                if (!url.startsWith("http")) {
                    return true;
                }

                return false;
            }
        });

        // Only progress updates are overridden here; all other chrome behaviour comes from
        // WebChromeClient_Cls.
        webView.setWebChromeClient(new WebChromeClient_Cls(this) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                loadingProgress.setProgress(newProgress);
                loadingProgress.invalidate();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PlayerUtility.REQ_MODULE_PLAYER) {
            if(resultCode == RESULT_OK) {
                isStartPlayer = false;
                if(data != null) {
                    if(data.getBooleanExtra("completed", false)) {
                        webView.evaluateJavascript("fnPlayEnd();", null);
                        Log.w(DEBUG, "call javaScript fnPlayEnd");
                    }
                }
            }
        }
    }

    private void startTimer() {
        // Stopping first means that calling this twice never leaves two timers running.
        stopTimer();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread, so the WebView call is
                // posted to the UI thread.
                runOnUiThread(runnableAutoMove);
            }
        };

        mTimer.schedule(mTimerTask, TIMER_DELAY, TIMER_INTERVAL);
    }

    /**
     * Does nothing when no timer is running; purge removes cancelled tasks from the timer's queue.
     */
    private void stopTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    private final Runnable runnableAutoMove = new Runnable() {
        @Override
        public void run() {
            if (webView == null) return;
            Log.w(DEBUG, "fnMobileAutoSaveMove");
            webView.evaluateJavascript("fnMobileAutoSaveMove();", null);
        }
    };

    @Override
    public void onBackPressed() {
        long currentClickTime = System.currentTimeMillis();
        long elapsedTime = (currentClickTime - lastBackClickTime);
        // Example: a first press at t=10000 shows the toast and records 10000. A second press at
        // t=12500 gives 2500 ≤ 3000, so progress is saved and the activity finishes. A second
        // press at t=13500 instead shows the toast again and restarts the window.
        if (elapsedTime <= 3000) {
            webView.evaluateJavascript("fnSaveProgress();", value -> {
                Log.w(DEBUG, "callback fnSaveProgress");
                setResult(RESULT_OK);
                finish();
            });
        } else {
            Toast.makeText(this, "\u2018뒤로\u2019버튼을  한번 더 누르시면 과목 홈으로 이동합니다.", Toast.LENGTH_SHORT).show();
            lastBackClickTime = currentClickTime;
        }
    }

    @Override
    protected void onResume() {
        Log.w(DEBUG, "onResume()");
        // The timer starts again on every resume. It is stopped in onStop rather than onPause, so
        // a paused but still visible activity keeps auto-saving.
        startTimer();
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.w(DEBUG, "onStop()");
        stopTimer();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e(DEBUG, "onDestroy()");
        super.onDestroy();
    }
}
