/*
 * Drives the push path against stub servers. A messaging token, whether produced for the app or
 * passed to onNewToken, is registered with the push server together with the logged-in user id. A
 * delivered push becomes a notification whose tap opens the main activity, and it refreshes an
 * open message box. setUp starts the hybrid test harness, then builds the messaging service and
 * takes the push manager singleton, whose device id is part of the key under which the stub
 * records devices. The checks wait with await because registration and notification building
 * finish off the test thread.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.fcm;

import static kr.co.fensaza.hnmobileframework.HybridTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Map;

import kr.co.fensaza.MobileLearningCenterForPantech.MainActivity;
import kr.co.fensaza.MobileLearningCenterForPantech.R;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.hnmobileframework.HybridTestSupport;
import kr.co.fensaza.hnmobileframework.hybrid.MessageBoxActivity;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;
import kr.co.fensaza.stub.GooglePlayServices;
import kr.co.fensaza.stub.PushEndpoints;
import kr.co.fensaza.stub.StubServer;
import kr.co.fensaza.stub.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** J5: the FCM token reaches the push server; a push delivered by Google Play services becomes a notification that opens the app. */
@RunWith(HostRunner.class)
public class SeumFirebaseMessagingServiceTest {
    private Application app;
    private SeumFirebaseMessagingService service;
    private HNPushNotificationMgr push;
    private String deviceKey;

    @Before
    public void setUp() {
        app = HybridTestSupport.start();
        service = Robolectric.buildService(SeumFirebaseMessagingService.class).create().get();
        push = HNPushNotificationMgr.getInstance(app);
        // The stub push server keys devices by package name and device id joined with a bar, so
        // this key finds the record this app registered.
        deviceKey = app.getPackageName() + "|" + push.getDeviceId();
    }

    /**
     * Calls the service's token callback, then blocks until the push manager reports the new token
     * as stored; callers read the stub's device map afterwards.
     */
    private void newToken(String token) throws Exception {
        service.onNewToken(token);
        await(() -> token.equals(push.loadToken()));
    }

    @Test
    public void tokenIsSentWhenLoggedInThenUpdated() throws Exception {
        // The token Google Play services makes for the app reaches the push server with the user id.
        BaseCommon.LoginID = "pushuser";
        // Asks the messaging library for the app's token; the app's service receives it and
        // registers it, so the wait covers both the task completing and the same value showing up
        // in the push manager.
        Task<String> first = FirebaseMessaging.getInstance().getToken();
        await(() -> first.isComplete() && first.getResult().equals(push.loadToken()));
        // The stub keeps the registration body per device; deviceToken, userId and deviceType are
        // the fields the app sent.
        Map<String, String> device = PushEndpoints.devices.get(deviceKey);
        assertEquals(first.getResult(), device.get("deviceToken"));
        assertEquals("pushuser", device.get("userId"));
        assertEquals("android", device.get("deviceType"));

        // A new token while nobody is logged in is not sent.
        BaseCommon.LoginID = "";
        service.onNewToken("fcm-token-1");
        // A token that must not be sent leaves no state to await, so the test sleeps a fixed time
        // and drains the main looper before checking that the stored device token is still the
        // first one.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(first.getResult(), PushEndpoints.devices.get(deviceKey).get("deviceToken"));

        BaseCommon.LoginID = "pushuser";
        // With a user logged in again, the helper waits for the new token to be stored, and the
        // device record then holds it.
        newToken("fcm-token-2");
        assertEquals("fcm-token-2", PushEndpoints.devices.get(deviceKey).get("deviceToken"));
        List<kr.co.fensaza.stub.Request> got = StubServer.received;
        // The most recent request the stub received, the re-registration of a known device, must
        // use PUT.
        assertEquals("PUT", got.get(got.size() - 1).method);
    }

    @Test
    public void pushShowsANotificationThatOpensTheAppAndRefreshesTheMessageBox() throws Exception {
        BaseCommon.LoginID = "pushuser";
        // The token Google Play services makes for the app; FCM hands it to the app's service, which registers it.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        await(() -> token.isComplete() && token.getResult().equals(push.loadToken()));
        // The message box is opened for the same user before the push, so its web view exists when
        // the refresh call arrives.
        MessageBoxActivity box = Robolectric.buildActivity(MessageBoxActivity.class,
                new Intent(app, MessageBoxActivity.class).putExtra("userId", "pushuser")).setup().get();
        // send returns the push payload keyed by token; the entry for this device's token is the
        // one delivered next.
        Map<String, String> data = PushEndpoints.send(app.getPackageName(), "pushuser", "수강 안내", "새 강의가 열렸습니다.",
                "https://push.example/images/notice.png").get(token.getResult());

        // as Google Play services delivers it: a broadcast to the app's FirebaseInstanceIdReceiver
        assertTrue(GooglePlayServices.deliver(token.getResult(), data));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is posted with the push's eventName as tag and id 1, so the test polls
        // for that tag and id pair.
        await(() -> shadowOf(nm).getNotification(data.get("eventName"), 1) != null);

        Notification n = shadowOf(nm).getNotification(data.get("eventName"), 1);
        assertEquals("수강 안내", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("새 강의가 열렸습니다.", n.extras.getString(Notification.EXTRA_TEXT));
        // The small icon must be the app's status icon, and a non-null picture extra shows the
        // image URL in the push was turned into a big picture.
        assertEquals(R.drawable.status_icon, n.getSmallIcon().getResId());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // The channel named by the notification must have been created on the notification
        // manager.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));

        // Sending the content intent acts as the user's tap; the next started activity must be the
        // main activity, flagged as coming from a push and carrying the event name.
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromPush", false));
        assertEquals(data.get("eventName"), opened.getStringExtra("eventName"));

        // The message box refreshes on PUSH_RECEIVED, which the service sends after the notification and the badge.
        WebView list = box.findViewById(kr.co.fensaza.hnmobileframework.R.id.webview);
        // The refresh is a JavaScript URL whose arguments are the user id, package name and device
        // id, the same values that identify the device to the push server.
        String refresh = "javascript:refreshListWithParam('pushuser','" + app.getPackageName() + "','" + push.getDeviceId() + "');";
        await(() -> refresh.equals(shadowOf(list).getLastLoadedUrl()));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast carries the badge count from the push data, which arrives as a string
        // and is parsed; the -1 default makes a missing extra fail the check.
        assertEquals(Integer.parseInt(data.get("badge")), sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
    }
}
