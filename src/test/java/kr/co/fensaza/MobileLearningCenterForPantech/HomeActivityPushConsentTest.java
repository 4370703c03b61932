package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;
import kr.co.fensaza.stub.HostRunner;
import kr.co.fensaza.stub.Request;
import kr.co.fensaza.stub.SettingsEndpoints;
import kr.co.fensaza.stub.StubHost;

/**
 * The push-consent dialog and the device alarm GET/PUT after loggedin:// run only when the install referrer
 * answered OK (BaseApplication.isGooglePlayService). This host has no Google Play, so this is what shows.
 */
@RunWith(HostRunner.class)
public class HomeActivityPushConsentTest {
    private static final String ROOT = "http://m.learning.example/";

    @Test
    public void withoutGooglePlayLoginsNeitherAskConsentNorReadOrWriteTheDeviceAlarms() throws Exception {
        StubHost.setUp();
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        // The app's start found no Play Store to ask for the install referrer, and said so.
        assertFalse(BaseApplication.isGooglePlayService);
        assertEquals("GooglePlayService 미지원 단말기 입니다.", ShadowToast.getTextOfLatestToast());

        // The push server knows this device: a GET would find it, a PUT would change it.
        String deviceId = HNPushNotificationMgr.getInstance(app).getDeviceId();
        Map<String, String> alarms = new LinkedHashMap<>();
        alarms.put("deviceAlarmReceiveYn", "Y");
        alarms.put("encourageReceiveYn", "Y");
        alarms.put("marketingReceiveYn", "N");
        SettingsEndpoints.deviceAlarms.put(deviceId, new LinkedHashMap<>(alarms));
        String consent = Html.fromHtml(app.getString(R.string.ask_push_agree_msg)).toString();

        // The first login; then a new start (no auto-login, so checkAutoLogin's push-off PUT for a consent once asked) and the next login.
        for (int login = 1; login <= 2; login++) {
            BaseApplication.setNextUrl(ROOT);
            Set<Request> before = CalendarExportActivityTest.now();
            ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
            HomeActivity home = controller.get();
            WebView wv = home.findViewById(R.id.wv_home);

            shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "loggedin://?redirect=%2FStudy&uid=Learner7&pw=StudyPw42&auto=0");
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();

            assertEquals("Y", BaseApplication.getLoginYn());
            assertEquals("/Study", shadowOf(wv).getLastLoadedUrl());
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView message = d.findViewById(android.R.id.message);
                assertFalse(message != null && consent.equals(message.getText().toString()));
            }
            assertFalse(app.getSharedPreferences("pref_key_push_settings", Context.MODE_PRIVATE).contains("askPushSetting"));
            List<String> pushCalls = new ArrayList<>();
            for (Request r : CalendarExportActivityTest.since(before)) {
                if (r.host.startsWith("push.")) pushCalls.add(r.method + " " + r.path);
            }
            assertEquals(new ArrayList<String>(), pushCalls);
            assertEquals(alarms, SettingsEndpoints.deviceAlarms.get(deviceId));
            // Only the push-settings answers show the message box button.
            assertNotEquals(View.VISIBLE, home.findViewById(R.id.fab).getVisibility());
            controller.pause().stop().destroy();
        }
    }
}
