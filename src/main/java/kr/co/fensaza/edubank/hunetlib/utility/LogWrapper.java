package kr.co.fensaza.edubank.hunetlib.utility;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

import kr.co.fensaza.hnmobileframework.log.HNLogMgr;

/**
 * The app's entry to the log module: hands each log on to HNLogMgr, which writes it to the log
 * file and sends it to the log server set up in BaseApplication.
 */
public class LogWrapper {
    private static LogWrapper instance;
    private final HNLogMgr logMgr;

    private LogWrapper(Context context) {
        this.logMgr = HNLogMgr.getInstance(context);
    }

    public static synchronized LogWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new LogWrapper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * @param level     _DEBUG_, _WARN_, _ERROR_
     * @param message   로그 메시지
     * @param eventName 이벤트 이름
     * @param extra     부가 로그 정보 (null 가능)
     */
    public void sendLog(String level, String message, String eventName, Map<String, ?> extra) {
        logMgr.sendLog(level, message, eventName, extra);
    }

    // 다음 로그에 붙일 WebView 정보
    public void setWebView(WebView webView) {
        logMgr.setWebView(webView);
    }
}
