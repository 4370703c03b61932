/*
 * Starts the host with HybridTestSupport and checks the two push managers, each obtained as a
 * singleton through getInstance(app). The first test stores a push token on HNPushMgr and reads it
 * back. It then shows a notification and inspects it through the NotificationManager shadow:
 * title, an existing channel, and a tap intent that reaches the given activity with its extras.
 * The second test creates HNPushNotificationMgr's channel and posts one push from a Bundle and one
 * from a Map. Each push carries a badge that is not a number, and each notification is looked up
 * by its eventName as tag with id 1.
 */
package kr.co.fensaza.hnmobileframework.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import kr.co.fensaza.hnmobileframework.HybridTestSupport;
import kr.co.fensaza.hnmobileframework.hybrid.MessageBoxActivity;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J25: the older push manager keeps its token and shows a notification that opens the given screen. */
@RunWith(HostRunner.class)
public class HNPushMgrTest {
    @Test
    public void keepsTheTokenAndShowsANotificationInAChannelThatExists() {
        // Starts the host environment and returns the application that both managers are built on.
        Application app = HybridTestSupport.start();
        HNPushMgr mgr = HNPushMgr.getInstance(app);
        // The same token string must come back unchanged from getPushKey.
        mgr.setPushKey("gcm-token-1");
        assertEquals("gcm-token-1", mgr.getPushKey());

        Intent open = new Intent(app, MessageBoxActivity.class).putExtra("userId", "pushuser");
        // Posts the notification with the activity intent to open on tap.
        mgr.showNotification("과제 안내", "과제 마감이 하루 남았습니다.", open);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is fetched by id 0 with no tag.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("과제 안내", n.extras.getString(Notification.EXTRA_TITLE));
        // Looks the channel up by the id the notification carries. A null means it was posted to a
        // channel that was never created; the id is in the message to show which one.
        assertNotNull("channel " + n.getChannelId(), nm.getNotificationChannel(n.getChannelId()));
        // The intent stored in the content PendingIntent is what a tap would launch.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(open.getComponent(), tapped.getComponent());
        assertEquals("pushuser", tapped.getStringExtra("userId"));
        // The content PendingIntent must be immutable, as in the download service's notifications.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
    }

    @Test
    public void pushNotificationMgrShowsTheBundleAndMapPushesWithANonNumericBadge() {
        Application app = HybridTestSupport.start();
        HNPushNotificationMgr mgr = HNPushNotificationMgr.getInstance(app);
        // Creates the channel before posting, so both pushes below have a channel to go to.
        mgr.createNotificationChanel();
        Intent open = new Intent(app, MessageBoxActivity.class);

        Bundle legacy = new Bundle();
        legacy.putString("type", "9");
        legacy.putString("title", "공지");
        // The badge is the literal text "null", not a count, so showNotification must cope with a
        // badge that does not parse as a number.
        legacy.putString("badge", "null");
        legacy.putString("eventName", "notice");
        mgr.showNotification(legacy, open, android.R.drawable.btn_star);
        Map<String, String> data = new HashMap<>();
        data.put("title", "과제");
        data.put("body", "마감 하루 전");
        // A word as badge, again not a number, this time through the Map overload.
        data.put("badge", "new");
        data.put("imageURL", "");
        data.put("eventName", "task");
        mgr.showNotification(data, open, android.R.drawable.btn_star);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (String[] shown : new String[][]{{"notice", "공지"}, {"task", "과제"}}) {
            // Each push is found by its eventName as tag and id 1. Because the tags differ, the
            // second post does not replace the first and both can be read.
            Notification n = shadowOf(nm).getNotification(shown[0], 1);
            assertEquals(shown[1], n.extras.getString(Notification.EXTRA_TITLE));
            // Both overloads must attach an immutable content PendingIntent.
            assertTrue(shadowOf(n.contentIntent).isImmutable());
        }
    }
}
