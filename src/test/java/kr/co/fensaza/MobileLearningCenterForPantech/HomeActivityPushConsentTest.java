package kr.co.fensaza.MobileLearningCenterForPantech;

import static kr.co.fensaza.hnmobileframework.HybridTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;

import kr.co.fensaza.MobileLearningCenterForPantech.SqlLite.fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.hnmobileframework.hybrid.MessageBoxActivity;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;
import kr.co.fensaza.stub.GooglePlayServices;
import kr.co.fensaza.stub.HostRunner;
import kr.co.fensaza.stub.PushEndpoints;
import kr.co.fensaza.stub.Request;
import kr.co.fensaza.stub.SettingsEndpoints;

/** J3/J5 on a phone with Google Play: after loggedin:// the push consent, the device alarms, the token and the message box. */
@RunWith(HostRunner.class)
public class HomeActivityPushConsentTest {
    /**
     * login() appends the auto value; uid and pw equal the saved login the second test stores.
     */
    private static final String LOGIN = "loggedin://?redirect=%2FStudy&uid=Learner7&pw=StudyPw42&auto=";

    /** A start of Home, then the site's answer to the user's login (auto: 1 keeps the login for the next start). */
    private ActivityController<HomeActivity> login(int auto) throws Exception {
        BaseApplication.setNextUrl("http://m.learning.example/");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        WebView wv = controller.get().findViewById(R.id.wv_home);
        // true means Home handled the scheme itself instead of loading it in the WebView.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, LOGIN + auto));
        return controller;
    }

    private static List<String> pushCalls(Set<Request> before) {
        List<String> calls = new ArrayList<>();
        // Only the method is kept: a first login with consent gives [POST], a later one [GET], the
        // notifications-off path [GET, PUT].
        for (Request r : CalendarExportActivityTest.since(before)) if (r.path.endsWith("/device/alarm")) calls.add(r.method);
        return calls;
    }

    /** The showing dialog with this message, once it shows; null if none is showing. */
    private static AlertDialog shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(android.R.id.message);
            // getShownDialogs also lists dialogs that were dismissed, so isShowing is checked too;
            // a dialog without the standard message view is skipped.
            if (d.isShowing() && text != null && message.equals(text.getText().toString())) return (AlertDialog) d;
        }
        return null;
    }

    private static AlertDialog dialog(String message) throws Exception {
        // Waits until the dialog shows, then looks it up again for the return value.
        await(() -> shown(message) != null);
        return shown(message);
    }

    @Test
    public void firstLoginAsksConsentRegistersTheTokenAndOpensTheMessageBoxLaterLoginsOnlyReadTheAlarms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device id keys the alarm settings, and joined with the package name it keys the push
        // server's device record.
        String deviceId = HNPushNotificationMgr.getInstance(app).getDeviceId();
        Set<Request> before = CalendarExportActivityTest.now();
        ActivityController<HomeActivity> first = login(0);
        HomeActivity home = first.get();

        // The message resource holds HTML, so it is converted as plain text the same way before it
        // is matched against the dialog.
        String consent = Html.fromHtml(app.getString(R.string.ask_push_agree_msg)).toString();
        dialog(consent).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // 예
        await(() -> home.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        assertEquals("승인되었습니다.\n본 알림은 설정에서 변경이 가능합니다.", ShadowToast.getTextOfLatestToast());
        Map<String, String> yes = new LinkedHashMap<>();
        for (String key : new String[]{"deviceAlarmReceiveYn", "encourageReceiveYn", "marketingReceiveYn"}) yes.put(key, "Y");
        // Agreeing sets all three alarm flags to "Y", and the single POST below is the only alarm
        // request.
        assertEquals(yes, SettingsEndpoints.deviceAlarms.get(deviceId));
        assertEquals(Arrays.asList("POST"), pushCalls(before));

        // The token Google Play services made for this app goes to the push server with the user id.
        String key = app.getPackageName() + "|" + deviceId;
        // Registration finishes asynchronously, so the test waits for a record that also carries
        // the user id from the login URL.
        await(() -> PushEndpoints.devices.containsKey(key) && "Learner7".equals(PushEndpoints.devices.get(key).get("userId")));
        String token = PushEndpoints.devices.get(key).get("deviceToken");
        // The first element of the record kept for the token is the package it was issued to,
        // which ties the server's token to this app.
        assertEquals(app.getPackageName(), GooglePlayServices.tokens.get(token)[0]);

        home.findViewById(R.id.fab).performClick();
        Intent box = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageBoxActivity.class.getName(), box.getComponent().getClassName());
        assertEquals("Learner7", box.getStringExtra("userId"));
        // Destroying the first Home lets the second login start afresh.
        first.pause().stop().destroy();

        // The next login reads the alarms and asks nothing.
        before = CalendarExportActivityTest.now();
        HomeActivity again = login(0).get();
        await(() -> again.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        // A later login reads the alarms with one GET and posts nothing, and the consent dialog
        // does not appear.
        assertEquals(Arrays.asList("GET"), pushCalls(before));
        assertNull(shown(consent));
    }

    @Test
    public void withNotificationsOffTheAlarmsAreTurnedOffAndTheUserIsTold() throws Exception {
        // An auto-login user who agreed to push before, and has since turned the app's notifications off.
        Application app = RuntimeEnvironment.getApplication();
        // The last argument 1 is the auto-login flag, so the login is kept for this start.
        fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls.getInstance(app).Save_Login_Data("Learner7", "StudyPw42", 1);
        // Marks consent as already asked, so no consent dialog competes with the notifications
        // warning.
        app.getSharedPreferences("pref_key_push_settings", Context.MODE_PRIVATE).edit().putBoolean("askPushSetting", true).commit();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        String deviceId = HNPushNotificationMgr.getInstance(app).getDeviceId();
        Map<String, String> alarms = new LinkedHashMap<>();
        alarms.put("deviceAlarmReceiveYn", "Y");
        alarms.put("encourageReceiveYn", "Y");
        alarms.put("marketingReceiveYn", "N");
        SettingsEndpoints.deviceAlarms.put(deviceId, alarms);
        Set<Request> before = CalendarExportActivityTest.now();

        HomeActivity home = login(1).get();
        AlertDialog off = dialog("시스템 알림 설정이 OFF 되어 샘플아카데미 푸시 알림 설정이 강제 OFF 됩니다.");
        // The alarms are read with GET and then written back with PUT, all three as "N", because
        // notifications are off.
        assertEquals(Arrays.asList("GET", "PUT"), pushCalls(before));
        for (String yn : SettingsEndpoints.deviceAlarms.get(deviceId).values()) assertEquals("N", yn);
        // fab stays hidden until the warning is confirmed with its positive button.
        assertFalse(home.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        off.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> home.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
    }
}
