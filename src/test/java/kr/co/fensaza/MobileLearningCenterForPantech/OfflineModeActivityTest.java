/*
 * Tests how HomeActivity and OfflineModeActivity react when Wi-Fi drops and comes back. The wifi
 * helper rewrites the shadow ConnectivityManager's NetworkInfo for Wi-Fi and mobile. It then calls
 * onAvailable or onLost on each registered NetworkCallback and idles the main looper, so posted
 * reactions run before the test checks started intents and finishing state. One test also covers
 * the offline screen's timed back presses. The other repeats the loss twice after a ConfigActivity
 * opened over home has closed.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;


import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

@RunWith(HostRunner.class)
public class OfflineModeActivityTest {

    /** The phone's Wi-Fi going away or coming back, as the system reports it to registered callbacks. */
    public static void wifi(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Mobile is always reported disconnected and Wi-Fi is connected only when up is true,
            // so the device has exactly one connected network or none.
            boolean on = up && type == ConnectivityManager.TYPE_WIFI;
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, on ? state : NetworkInfo.State.DISCONNECTED));
        }
        Network network = ShadowNetwork.newInstance(1);
        // Only callbacks registered at the moment of the call hear the change, so the activity
        // under test must already be set up.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (up) cb.onAvailable(network);
            else cb.onLost(network);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void losingTheNetworkOpensOfflineModeAndRegainingItReturns() throws Exception {
        StubHost.setUp();
        BaseApplication.setNextUrl("http://m.learning.example/");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        wifi(false);
        Intent offline = shadowOf(home).getNextStartedActivity();
        assertEquals(OfflineModeActivity.class.getName(), offline.getComponent().getClassName());
        OfflineModeActivity screen = Robolectric.buildActivity(OfflineModeActivity.class, offline).setup().get();
        // The offline flag lives application-wide in BaseApplication and is checked once the
        // offline screen is set up.
        assertTrue(BaseApplication.getOfflineMode());
        assertEquals("file:///android_asset/html/offline_idx.html",
                shadowOf((WebView) screen.findViewById(R.id.wv_offline_mode)).getLastLoadedUrl());

        wifi(true);
        // Regaining Wi-Fi closes only the offline screen; home stays open.
        assertTrue(screen.isFinishing());
        assertFalse(home.isFinishing());

        // Offline, a second back press ends the app through HomeActivity (KILL_APP).
        screen = Robolectric.buildActivity(OfflineModeActivity.class, offline).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only warns and the screen stays.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(screen.isFinishing());
        // A press more than three seconds after the last one only warns again, each time.
        for (int i = 0; i < 2; i++) {
            // 3.3 s between presses puts each one outside the three-second window, so each counts
            // as a first press again.
            Thread.sleep(3300);
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertFalse(screen.isFinishing());
        }
        // This press follows the last one at once, inside the window, so HomeActivity is started
        // with KILL_APP=Y and the offline screen finishes.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Intent kill = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), kill.getComponent().getClassName());
        assertEquals("Y", kill.getStringExtra("KILL_APP"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachLossOpensOfflineModeAgainAlsoAfterAScreenOverHomeHasClosed() throws Exception {
        StubHost.setUp();
        BaseApplication.setNextUrl("http://m.learning.example/");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView web = home.findViewById(R.id.wv_home);
        // Following the settings URL makes home start ConfigActivity; its back button and teardown
        // leave home on top before the losses begin.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.learning.example/settings");
        ActivityController<ConfigActivity> config = Robolectric.buildActivity(ConfigActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        config.get().findViewById(R.id.btnBack).performClick();
        config.pause().stop().destroy();

        // Two rounds check that every loss starts a new offline screen from home, not only the
        // first; the message names the failing round.
        for (int loss = 1; loss <= 2; loss++) {
            wifi(false);
            Intent offline = shadowOf(home).getNextStartedActivity();
            assertNotNull("loss " + loss, offline);
            assertEquals(OfflineModeActivity.class.getName(), offline.getComponent().getClassName());
            ActivityController<OfflineModeActivity> screen = Robolectric.buildActivity(OfflineModeActivity.class, offline).setup();
            wifi(true);
            assertTrue(screen.get().isFinishing());
            // Each offline screen is destroyed before the next round, so the rounds share no
            // offline screen.
            screen.pause().stop().destroy();
        }
    }
}
