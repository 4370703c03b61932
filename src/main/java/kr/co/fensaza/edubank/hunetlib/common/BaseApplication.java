/*
 * Sets up process-wide services at app start and keeps app-wide state in static fields. onCreate
 * checks through the Install Referrer API whether the app came from the Play Store, creates the
 * push notification channel, points the log manager at a non-AWS log server under a fixed topic,
 * and initializes the DRM manager with the package name. It also keeps HNLogMgr.isBackground
 * current: a screen-off broadcast and a UI-hidden memory trim set it true, and any activity resume
 * sets it false.
 */
package kr.co.fensaza.edubank.hunetlib.common;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import kr.co.fensaza.hnmobileframework.drm.hdrm.HdrmManager;
import kr.co.fensaza.hnmobileframework.log.HNLogMgr;
import kr.co.fensaza.hnmobileframework.log.HNLogServer;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;

public class BaseApplication extends MultiDexApplication {

    /**
     * Set true only when the referrer service answers OK; any other answer leaves its default
     * false.
     */
    public static boolean isGooglePlayService;          //T: 구글플레이스토어를 통해 설치, F: 그외
    public static Dialog loading;
    public static String getLoginYn() {
        return loginYn;
    }
    public static void setLoginYn(String loginYn) {
        BaseApplication.loginYn = loginYn;
    }
    private static String loginYn = "";
    //앱 로그 전송 유무 확인
    private static boolean offlineMode = false;
    public static boolean getOfflineMode() { return offlineMode; }
    public static void setOfflineMode(boolean offlineMode) { BaseApplication.offlineMode = offlineMode; }

    //  웹뷰 네트워크 알림 팝업 제어
    private static String nextUrl = "";
    public static void setNextUrl(String nextUrl) {
        BaseApplication.nextUrl = nextUrl;
    }
    public static String getNextUrl() {
        return nextUrl;
    }


    /**
     * Together with nextUrl and currentUrl, this holds web view URLs for the network alert popup;
     * this class only stores them and never reads them itself.
     */
    private static String preUrl = "";
    public static void setPreUrl(String preUrl) {
        BaseApplication.preUrl = preUrl;
    }
    public static String getPreUrl() {
        return preUrl;
    }


    private static String currentUrl = "";
    public static void setCurrentUrl(String currentUrl) {
        BaseApplication.currentUrl = currentUrl;
    }
    public static String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Unlike the other string fields this has no initial value, so getNetworkChangeYn returns null
     * until it is set.
     */
    private static String networkChangeYn;
    public static void setNetworkChangeYn(String networkChangeYn) {
        BaseApplication.networkChangeYn = networkChangeYn;
    }
    public static String getNetworkChangeYn() {
        return networkChangeYn;
    }

    //네트워크 변경 전송시 푸시Regist값
    private static String registId = "";
    public static void setRegistId(String registId) { BaseApplication.registId = registId; }
    public static String getRegistId() { return registId; }

    //로그 서버 토픽
    private static final String xApiTopic = "fensaza_app_edubank";

    @Override
    public void onCreate() {
        super.onCreate();

        // Google Play Service 여부 확인
        checkGooglePlayService();
        // 푸시모듈 적용
        HNPushNotificationMgr.getInstance(getApplicationContext()).createNotificationChanel();
        //로그 서버 셋팅
        HNLogServer server = new HNLogServer();
        // Both settings are made before initialize receives the server.
        server.setAWSApplogServer(false);
        server.setTopic(xApiTopic);
        HNLogMgr.getInstance(getApplicationContext()).initialize(server);
        // HDRM 암호화 키 설정 (다운로드 시 암호화, HdrmWebServer 재생 시 복호화)
        HdrmManager.get().init(getPackageName());

        //포그라운드 상태를 체크하기 위해 스크린 OFF타입 리시버만 등록
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Registered on the application for the whole process. It listens only for screen-off,
        // which sets the flag true; the next activity resume below resets it to false.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (HNLogMgr.isBackground == false) {
                    HNLogMgr.isBackground = true;
                }
            }
        }, filter);

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                // Any activity coming to the front clears the flag, so resuming after a screen-off
                // or a trim marks the app as foreground again.
                if (HNLogMgr.isBackground == true) {
                    HNLogMgr.isBackground = false;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI is hidden, which covers leaving
        // through Home or the app switcher, cases that screen-off does not catch.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            HNLogMgr.isBackground = true;
        }
    }

    public Context context() {
        return getApplicationContext();
    }

    //Install Referrer Api
    //GooglePlay Store방식으로 설치여부를 체크하는 기능.
    private void checkGooglePlayService()
    {
        // The connection is asynchronous, so isGooglePlayService stays false until the callback
        // runs, and a read right after onCreate can still see false.
        InstallReferrerClient installReferrerClient = InstallReferrerClient.newBuilder(this).build();
        installReferrerClient.startConnection(new InstallReferrerStateListener()
        {

            @Override
            public void onInstallReferrerSetupFinished(int responseCode)
            {
                // FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE show a short toast; any other code
                // passes through silently.
                switch (responseCode)
                {
                    //응답 성공
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        Log.d("DEBUG", "onInstallReferrerSetupFinished OK");
                        isGooglePlayService = true;
                        break;

                    //API Not available on the current Play Store app
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED :
                        Toast.makeText(getApplicationContext(), "GooglePlayService 미지원 단말기 입니다.", Toast.LENGTH_SHORT).show();
                        break;

                    //Connection could not be established
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Toast.makeText(getApplicationContext(), "GooglePlayService 서비스를 실행할 수 없습니다.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected()
            {
                // Disconnection is only logged; the flag keeps whatever value it already had.
                Log.e("DEBUG", "onInstallReferrerServiceDisconnected");
            }
        });
    }
}
