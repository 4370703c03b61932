/*
 * Sends the connectivity-change broadcast to the app's receivers and checks two effects:
 * BaseApplication's network-change mark and a toast. Whether each appears depends on
 * BaseCommon.LoginID and on access_text in the access row held by SQLiteManager. The test sets
 * access_text to "1" and later to "0"; the device's network here is mobile data.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.AccessModel;

@RunWith(HostRunner.class)
public class NetworkReceiverTest {

    @Test
    public void aNetworkChangeIsMarkedAndMobileDataWarnedOnlyForALoggedInUserWhoAskedForIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteManager db = SQLiteManager.getInstance(app);
        AccessModel access = db.GetAccessData();
        // access_text "1" turns the warning on; the row is read, changed and written back so its
        // other fields keep their values.
        access.access_text = "1";
        db.SetAccessData(access);
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        // Idling and resetting first clears toasts from earlier work, so the asserts see only this
        // test's broadcasts.
        ShadowLooper.idleMainLooper();
        ShadowToast.reset();

        // Nobody logged in: nothing.
        BaseCommon.LoginID = "";
        app.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        // An empty LoginID counts as nobody logged in: the mark stays null rather than being set
        // to anything.
        assertNull(BaseApplication.getNetworkChangeYn());
        assertNull(ShadowToast.getLatestToast());

        // Logged in on mobile data (the device's network here) with the 3G warning on.
        BaseCommon.LoginID = "learner";
        app.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        assertEquals("Y", BaseApplication.getNetworkChangeYn());
        assertEquals("3G 네트워크로 전환되었습니다.", ShadowToast.getTextOfLatestToast());

        // Warning off: marked, not shown.
        access.access_text = "0";
        db.SetAccessData(access);
        ShadowToast.reset();
        // The mark is already Y from the previous step, so only the missing toast shows the
        // warning is off.
        app.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
    }
}
