package kr.co.fensaza.hnmobileframework.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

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
        Application app = HybridTestSupport.start();
        HNPushMgr mgr = HNPushMgr.getInstance(app);
        mgr.setPushKey("gcm-token-1");
        assertEquals("gcm-token-1", mgr.getPushKey());

        Intent open = new Intent(app, MessageBoxActivity.class).putExtra("userId", "pushuser");
        mgr.showNotification("과제 안내", "과제 마감이 하루 남았습니다.", open);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("과제 안내", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull("channel " + n.getChannelId(), nm.getNotificationChannel(n.getChannelId()));
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(open.getComponent(), tapped.getComponent());
        assertEquals("pushuser", tapped.getStringExtra("userId"));
    }
}
