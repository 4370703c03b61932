/*
 * Checks SettingsActivity's SettingsFragment against the stub settings endpoints. The stub keeps
 * each device's alarm switches in SettingsEndpoints.deviceAlarms, keyed by the push manager's
 * device id. Before each test, setUp seeds that map with device Y, encourage Y and marketing N.
 * open builds the activity, finds the fragment at android.R.id.content and waits until the loading
 * dialog is no longer showing. The requests the stub saw are read through
 * CalendarExportActivityTest's now, since and until helpers.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;
import kr.co.fensaza.stub.Request;
import kr.co.fensaza.stub.SettingsEndpoints;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HostRunner.class)
public class SettingsActivityTest {
    private String deviceId;
    /**
     * Kept in a field so a test can tear down the activity that open built.
     */
    private ActivityController<SettingsActivity> screen;

    @Before
    public void setUp() {
        StubHost.setUp();
        BaseCommon.LoginID = "settings_user";
        deviceId = HNPushNotificationMgr.getInstance(RuntimeEnvironment.getApplication()).getDeviceId();
        SettingsEndpoints.deviceAlarms.put(deviceId, alarm("Y", "Y", "N"));
    }

    /**
     * A LinkedHashMap keeps the three keys in this order; map equality ignores order, so the order
     * only shows in failure messages.
     */
    private static Map<String, String> alarm(String device, String encourage, String marketing) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("deviceAlarmReceiveYn", device);
        m.put("encourageReceiveYn", encourage);
        m.put("marketingReceiveYn", marketing);
        return m;
    }

    /** Opens the screen as HomeActivity's settings:// does and waits for the first sync to end. */
    private SettingsFragment open() throws Exception {
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsFragment fragment = (SettingsFragment) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        settled();
        return fragment;
    }

    /**
     * The wait ends only once a loading dialog exists and is no longer showing; while none exists,
     * the latest is null and the wait goes on.
     */
    private static void settled() throws Exception {
        CalendarExportActivityTest.until(() -> {
            AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
            return loading != null && !loading.isShowing();
        });
    }

    private static CheckBoxPreference box(SettingsFragment f, String key) {
        return f.findPreference(key);
    }

    @Test
    public void aSwitchChangedInSettingsIsOnTheServerAndShownWhenReopened() throws Exception {
        SettingsFragment first = open();
        // The study-info box follows encourage Y and the event box follows marketing N from the
        // seeded map.
        assertTrue(box(first, "pref_key_push_study_info").isChecked());
        assertFalse(box(first, "pref_key_push_event").isChecked());
        assertEquals("앱버전 : 1.0.0", first.findPreference("pref_key_version").getTitle().toString());
        first.findPreference("pref_key_privacy_info").performClick();
        assertEquals("http://my.service.example/User/PolicyPrivacy", Shadows.shadowOf(screen.get()).getNextStartedActivity().getDataString());
        first.findPreference("pref_key_certificate_delete").performClick();
        assertEquals(CertDeleteActivity.class.getName(), Shadows.shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());

        // Clicking the event box turns marketing on; the server must end up holding all three
        // switches as Y, Y, Y.
        box(first, "pref_key_push_event").performClick();
        CalendarExportActivityTest.until(() -> "Y".equals(SettingsEndpoints.deviceAlarms.get(deviceId).get("marketingReceiveYn")));
        assertEquals(alarm("Y", "Y", "Y"), SettingsEndpoints.deviceAlarms.get(deviceId));

        // Closed, then opened again with nothing kept on the phone: the boxes come from the server.
        screen.pause().stop().destroy();
        // With the default preferences cleared, the boxes can only take their state from the
        // server's reply.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        SettingsFragment again = open();
        assertTrue(box(again, "pref_key_push_event").isChecked());
        assertTrue(box(again, "pref_key_push_study_info").isChecked());
    }

    @Test
    public void aResyncShowsTheServerValuesWithoutPostingThemBack() throws Exception {
        SettingsFragment fragment = open();
        // The server's values change behind the open screen: encourage goes off and marketing goes
        // on.
        SettingsEndpoints.deviceAlarms.put(deviceId, alarm("Y", "N", "Y"));
        // Saves the requests seen so far, so only those made during the resync are examined below.
        java.util.Set<Request> before = CalendarExportActivityTest.now();

        // Back from the system's app settings (request 1000) the screen reads the server again.
        fragment.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        CalendarExportActivityTest.until(() -> box(fragment, "pref_key_push_event").isChecked());
        settled();
        Thread.sleep(500);
        // Waits for the event box, then for the dialog to settle, then 500 ms and a second settle,
        // so any request set off by the new values can reach the server before PUTs are counted.
        settled();

        assertFalse(box(fragment, "pref_key_push_study_info").isChecked());
        List<String> puts = new ArrayList<>();
        for (Request r : CalendarExportActivityTest.since(before)) {
            if (r.method.equals("PUT")) puts.add(r.body());
        }
        // No PUT at all: showing the server's values must not send them back, and the map still
        // holds exactly what the test stored.
        assertEquals(new ArrayList<String>(), puts);
        assertEquals(alarm("Y", "N", "Y"), SettingsEndpoints.deviceAlarms.get(deviceId));
    }
}
