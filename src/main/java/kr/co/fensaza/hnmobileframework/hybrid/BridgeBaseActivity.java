package kr.co.fensaza.hnmobileframework.hybrid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.fensaza.hnmobileframework.R;
import kr.co.fensaza.hnmobileframework.base.HNActivity;
import kr.co.fensaza.hnmobileframework.hybrid.manager.ConnectionManager;
import kr.co.fensaza.hnmobileframework.hybrid.manager.DatabaseManager;
import kr.co.fensaza.hnmobileframework.hybrid.manager.HNHybridPackageMgr;
import kr.co.fensaza.hnmobileframework.hybrid.manager.ImageCacheManager;
import kr.co.fensaza.hnmobileframework.hybrid.manager.SpeechManager;
import kr.co.fensaza.hnmobileframework.hybrid.manager.UtilManager;
import kr.co.fensaza.hnmobileframework.log.HNLogMgr;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;
import kr.co.fensaza.hnmobileframework.speech.SpeechRecognizeFragment;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BridgeBaseActivity extends HNActivity {

    /**
     * Prefix that marks a bridge call; the rest of the URL is a URL-encoded JSON object that must
     * hold a "call" object.
     */
    private static final String LOCALCALL = "localcall://";

    protected WebView webView;
    private ConnectionManager connectionManager;
    private DatabaseManager databaseManager;
    private ImageCacheManager imageCacheManager;
    private UtilManager utilManager;
    private SpeechManager speechManager;
    /**
     * When true, back uses the default activity handling instead of asking the page.
     */
    private boolean bFailMain = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Bridge", "onCreate");

        // The layout must be set first so initWebView can find R.id.webview.
        setContentView(R.layout.activity_hybrid);

        initWebView();
        // Managers are built after initWebView because each constructor receives the webView
        // field, which is null until then.
        initManager();

        // The third-party cookie setting exists only from Lollipop (API 21), so older versions
        // skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Loading starts last, so the page's first localcall URLs already find the client and the
        // managers in place.
        webView.loadUrl(getLoadingUrl());
    }

    private void initManager() {
        connectionManager = new ConnectionManager(this, webView);
        // The query XML path is built from the package manager's local HTML path, not from the
        // subclass's getHtmlPath, unlike the image cache directory below.
        databaseManager = new DatabaseManager(this, webView, HNHybridPackageMgr.getLocalHtmlPath(this) + "query/queryXml.xml");
        imageCacheManager = new ImageCacheManager(this, webView, getHtmlPath() + "img/");
        utilManager = new UtilManager(this, webView);
        speechManager = new SpeechManager(this, webView);
    }

    /**
     * Usable only after onCreate, because utilManager is created there; MessageBoxActivity calls
     * it after super.onCreate.
     */
    protected void setUserId(String userId){
        utilManager.setUserId(userId);
    }

    public void onBackPressed() {

        if (this.bFailMain) {
            super.onBackPressed();
        } else {
            webView.loadUrl("javascript:"
                    + "if(typeof pressBack == 'function'){"
                    + "pressBack();}else{window.location='appfinish://'"
                    + "}");
        }
    }

    /**
     * Returns true for both custom schemes so the WebView never tries to load them, and false for
     * every other URL so it loads normally. Example: a URL whose payload decodes to
     * {"call":{"type":"close"}} reaches handlingLocalCall and then finishApp.
     */
    private boolean checkLocalUrl(String url) {

        boolean bRtn = false;

        if (url.startsWith(LOCALCALL)) {
            try {
                // replace removes every occurrence of the prefix, not only the leading one.
                String jsonString = url.replace(LOCALCALL, "");
                String jsonStringDecode = URLDecoder.decode(jsonString, "utf-8");
                JSONObject objectRoot = new JSONObject(jsonStringDecode);
                JSONObject objectCall = objectRoot.getJSONObject("call");
                // 앱의 HTML 패키지 페이지가 부른 것만 처리합니다.
                if (String.valueOf(webView.getUrl()).startsWith("file://" + getHtmlPath())) {
                    handlingLocalCall(objectCall);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reported as handled even after a failure, so a localcall URL is never loaded as a
            // page.
            bRtn = true;
        } else if (url.startsWith("appfinish://")){
            bRtn = true;
            finishApp();
        }
        return bRtn;
    }

    protected void finishApp() {
        finish();
    }

    /**
     * "conn", "db" and the direct types must match case exactly, while imagecache, util and speech
     * are compared after toLowerCase. Unknown types are ignored. A missing "type" throws
     * JSONException, which checkLocalUrl catches.
     */
    protected void handlingLocalCall(JSONObject objectCall) throws JSONException {
        String type = objectCall.getString("type");
        if ("conn".equals(type)) {
            connectionManager.addJob(objectCall);
        } else if ("db".equals(type)) {
            databaseManager.addJob(objectCall);
        } else if ("imagecache".equals(type.toLowerCase())) {
            imageCacheManager.addJob(objectCall);
        } else if ("util".equals(type.toLowerCase())) {
            utilManager.addJob(objectCall);
        } else if ("speech".equals(type.toLowerCase())) {
            speechManager.addJob(objectCall);
        } else if ("badgeCnt".equals(type)) {
            // "badgeCnt" must be present as an integer, otherwise JSONException ends the call
            // before any notification is touched.
            final int count = objectCall.getInt("badgeCnt");

            // Notifications are cleared only from Nougat (API 24), and "messageUuid" is read only
            // on that branch, so on older versions a call without it still updates the badge.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                final String messageUuid = objectCall.getString("messageUuid");
                final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

                if(count == 0){
                    notificationManagerCompat.cancelAll(); // 여기서 모두 날려준다.
                }else {
                    // 태그는 메시지의 UUID, 아이디는 1
                    notificationManagerCompat.cancel(messageUuid, 1);
                }
            }

            // The badge is updated on every API level, after any cancellation.
            final HNPushNotificationMgr pnMgr = HNPushNotificationMgr.getInstance(this);
            pnMgr.updateBadgeCount(count);
        } else if("close".equals(type)){
            finishApp();
        } else if("exit".equals(type)){
            // Unlike "close", this finishes this activity and the ones below it in the same task.
            finishAffinity();
        } else if("openbrowser".equals(type)){
            // The URL opens in whatever app handles ACTION_VIEW; if none exists, the exception is
            // caught in checkLocalUrl.
            final Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(objectCall.getString("url")));
            startActivity(intent);
        } else if ("sendLog".equals(type)) {
            final String logLevel = objectCall.getString("logLevel");
            final String logMessage = objectCall.getString("logMessage");
            final String eventName = objectCall.getString("eventName");

            String key;
            final Map<String, String> additionalLog = new HashMap<>();
            if (objectCall.has("additionalLog")) {
                final JSONObject logAdditional = objectCall.getJSONObject("additionalLog");
                final Iterator<String> keys = logAdditional.keys();
                while(keys.hasNext()) {
                    key = keys.next();
                    additionalLog.put(key, logAdditional.getString(key));
                }
            }

            final HNLogMgr manager = HNLogMgr.getInstance(getApplicationContext());
            manager.sendLog(logLevel, logMessage, eventName, additionalLog);
        }
    }

    /**
     * Sets up the WebView that all managers share: JavaScript, DOM storage and file access for the
     * local HTML package, a marker token appended to the user agent, the chrome client and the
     * bridge client.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        //웹뷰
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSet = webView.getSettings();
        String userAgent = webSet.getUserAgentString() + " hunetandroid";
        webSet.setUserAgentString(userAgent);
        webSet.setJavaScriptEnabled(true);
        webSet.setUseWideViewPort(true); //Viewport's width online expected.
        webSet.setLoadWithOverviewMode(true); // initial screen size to fit the screen.
        webSet.setDomStorageEnabled(true); //local storage 사용하도록 true
        webSet.setLoadsImagesAutomatically(true); //이미지 로딩 true
        webSet.setSupportMultipleWindows(true); //윈도우 멀티창 사용
        webSet.setMediaPlaybackRequiresUserGesture(false); // 재생시 gesture 필요 하지 x
        webSet.setCacheMode(WebSettings.LOAD_NO_CACHE); // 캐시 사용 안 함
        webSet.setAllowFileAccess(true); // file access 허용


        webView.addJavascriptInterface(new JSClass(), "ScriptBridge");

        // Handles popups (multiple windows are enabled above), fullscreen video, and JavaScript
        // alert and confirm dialogs.
        webView.setWebChromeClient(new FullscreenableChromeClient(this));
        //스크롤바 없애기
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        //웹뷰 클라이언트 설정
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("TAB ", "onPageStarted : " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("TAB ", "onPageFinished : " + url);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page starts passes through here; returning true cancels it
                // after the bridge has acted.
                return checkLocalUrl(url);
            }


            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Failures are only logged; no error page is shown and bFailMain is left
                // unchanged.
                Log.d("TabWebviewActivity", "웹뷰로딩실패 : " + failingUrl + ", errorCode : " + errorCode);
            }


            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
                final StringBuilder sb = new StringBuilder();
                switch (error.getPrimaryError()) {
                    case android.net.http.SslError.SSL_IDMISMATCH:
                        sb.append("이 사이트의 보안 인증서의 ID가 일치하지 않습니다\n");
                        break;
                    case android.net.http.SslError.SSL_EXPIRED:
                        sb.append("이 사이트의 보안 인증서가 만료 되었습니다.\n");
                        break;
                    case android.net.http.SslError.SSL_NOTYETVALID:
                        sb.append("이 사이트의 보안 인증서가 아직 신뢰할 수 없습니다\n");
                        break;
                    case android.net.http.SslError.SSL_DATE_INVALID:
                        sb.append("이 사이트의 보안 인증서의 인증일자를 확인할 수 없습니다.\n");
                        break;
                    case android.net.http.SslError.SSL_INVALID:
                        sb.append("이 사이트의 보안 인증서를 확인할 수 없습니다.\n");
                        break;
                    case android.net.http.SslError.SSL_UNTRUSTED:
                        sb.append("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n");
                        break;
                    default:
                        sb.append("보안 인증서에 오류가 있습니다.\n");
                        break;
                }
                sb.append("이 페이지는 열 수 없습니다.");

                //보안 경로 오류가 있을 시 안내창을 보여준다.
                final AlertDialog.Builder builder = new AlertDialog.Builder(BridgeBaseActivity.this);
                builder.setMessage(sb.toString());
                builder.setPositiveButton("확인", (dialog, which) -> handler.cancel()
                );
                builder.setNegativeButton("뒤로가기", (dialog, which) -> {
                    handler.cancel();
                    webView.goBack(); //다시 이전 페이지로 되돌린다.
                }
                );
                // Back is handled on key release: it cancels the load and dismisses the dialog,
                // and returning true consumes the key so default dialog handling does not also
                // run.
                builder.setOnKeyListener((dialog, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.cancel();
                        dialog.dismiss();
                        return true;

                    }
                    return false;
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            // Maps WebViewClient ERROR_* codes to readable text; a code not listed yields an empty
            // string.
            private String getErrorMessage (int errorCode){
                String errorMsg = "";
                 switch (errorCode) {
                     case ERROR_UNKNOWN:
                         errorMsg="ERROR_UNKNOWN(Generic error)";
                         break;
                case ERROR_HOST_LOOKUP:
                    errorMsg="ERROR_HOST_LOOKUP(Server or proxy hostname lookup failed)";
                    break;
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    errorMsg="ERROR_UNSUPPORTED_AUTH_SCHEME(Unsupported authentication scheme (not basic or digest))";
                    break;
                case ERROR_AUTHENTICATION:
                    errorMsg="ERROR_AUTHENTICATION(User authentication failed on server)";
                    break;
                case ERROR_PROXY_AUTHENTICATION:
                    errorMsg="ERROR_PROXY_AUTHENTICATION(User authentication failed on proxy)";
                    break;
                case ERROR_CONNECT:
                    errorMsg="ERROR_CONNECT(Failed to connect to the server)";
                    break;
                case ERROR_IO:
                    errorMsg="ERROR_IO(Failed to read or write to the server)";
                    break;
                case ERROR_TIMEOUT:
                    errorMsg="ERROR_TIMEOUT(Connection timed out)";
                    break;
                case ERROR_REDIRECT_LOOP:
                    errorMsg="ERROR_REDIRECT_LOOP(Too many redirects)";
                    break;
                case ERROR_UNSUPPORTED_SCHEME:
                    errorMsg="ERROR_UNSUPPORTED_SCHEME(Unsupported URI scheme)";
                    break;
                case ERROR_FAILED_SSL_HANDSHAKE:
                    errorMsg="ERROR_FAILED_SSL_HANDSHAKE(Failed to perform SSL handshake)";
                    break;
                case ERROR_BAD_URL:
                    errorMsg="ERROR_BAD_URL(Malformed URL)";
                    break;
                case ERROR_FILE:
                    errorMsg="ERROR_FILE(Generic file error)";
                    break;
                case ERROR_FILE_NOT_FOUND:
                    errorMsg="ERROR_FILE_NOT_FOUND(File not found)";
                    break;
                case ERROR_TOO_MANY_REQUESTS:
                    errorMsg="ERROR_TOO_MANY_REQUESTS(Too many requests during this load)";
                    break;
            }
                 return errorMsg;
            }
        });
    }

    /**
     * Page script that calls ScriptBridge.toString() gets "ScriptBridge" back; this is the only
     * method marked for JavaScript.
     */
    public static class JSClass {
        @JavascriptInterface
        public String toString() {
            return "ScriptBridge";
        }
    }

    protected abstract String getHtmlPath();

    /**
     * First URL loaded at the end of onCreate.
     */
    protected abstract String getLoadingUrl();

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001: 음성 인식 결과
        if (requestCode == SpeechRecognizeFragment.REQ_CODE_SPEECH_INPUT && resultCode == RESULT_OK && data != null) {
            final List<String> sttList  = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Recognizer results are ordered by confidence, so index 0 is the best candidate.
            String myVoice = sttList.get(0);
            String jsonString = null;
            // Wrapped as JSON, for example "hello" becomes {"sttMsg":"hello"}.
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("sttMsg", myVoice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonString = jsonObject.toString();

            // The reply rides on the speech manager's own msg: its bundle gets "key_response", is
            // set back, and then the message is sent.
            Bundle bundle = speechManager.msg.getData();
            bundle.putString("key_response", jsonString);
            speechManager.msg.setData(bundle);
            speechManager.sendMessage(speechManager.msg);

        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if( SpeechRecognizeFragment.REQ_CODE_SPEECH_PERMISSION == requestCode ){
            if (grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                final SpeechRecognizeFragment speechRecognizeFragment = new SpeechRecognizeFragment();
                speechRecognizeFragment.show(getSupportFragmentManager(), "speechRecognizeFragment");

                if(speechManager != null) {
                    speechRecognizeFragment.setOnSpeechRecognizeListener(speechManager);
                }

            }else{
                Toast.makeText(getBaseContext(),
                        "음성 녹음 권한 획득이 거부 되었습니다.",
                        Toast.LENGTH_SHORT).show();
                speechManager.msg.what = -1;
                speechManager.msg.getData().putSerializable("key_error_exception", "음성 녹음 권한 획득이 거부 되었습니다.");
                speechManager.sendMessage(speechManager.msg);
            }
        }

    }
}
