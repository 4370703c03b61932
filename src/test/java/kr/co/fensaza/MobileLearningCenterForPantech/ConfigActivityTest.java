/*
 * Exercises the settings screen ConfigActivity: it is reached from the home WebView's settings
 * link, its three check boxes are clicked, and the new values are checked against the recorded
 * portal requests and after the screen opens again. setUp stores a login for "config_user" before
 * each test, so the screen has a user whose push setting can be read and written. open() returns
 * only once chkPush is enabled, which the tests treat as the end of a push read or write.
 * portalUpdatesSince turns the requests recorded since a snapshot into the receive_yn values of
 * UpdatePushSetting calls, in order.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kr.co.fensaza.MobileLearningCenterForPantech.SqlLite.fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.AccessModel;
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
import org.robolectric.shadows.ShadowActivity;

@RunWith(HostRunner.class)
public class ConfigActivityTest {
    @Before
    public void setUp() {
        StubHost.setUp();
        BaseCommon.LoginID = "config_user";
        // Saved before each test so the screen opens with a logged-in user; the first test expects
        // chkAutoLogin to start checked with this data.
        fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls.getInstance(RuntimeEnvironment.getApplication()).Save_Login_Data("config_user", "pw", 1);
    }

    /** Opens the screen and waits until the push setting is read (the box is enabled again). */
    static ActivityController<ConfigActivity> open(android.content.Intent intent) throws Exception {
        ActivityController<ConfigActivity> c = Robolectric.buildActivity(ConfigActivity.class, intent).setup();
        // chkPush is disabled while a push request is in flight, so an enabled box means the
        // setting read at start has finished and the checks see its result.
        CalendarExportActivityTest.until(() -> c.get().findViewById(R.id.chkPush).isEnabled());
        return c;
    }

    private static CheckBox box(Activity a, int id) {
        return a.findViewById(id);
    }

    private static List<String> portalUpdatesSince(Set<Request> before) {
        List<String> sent = new ArrayList<>();
        // since(before) yields only requests recorded after the snapshot taken by now(), so
        // traffic from setup or from opening Home is not counted.
        for (Request r : CalendarExportActivityTest.since(before)) {
            // Only receive_yn of UpdatePushSetting calls to /api.aspx is kept, so an empty list
            // means no push update went out and the size counts the attempts.
            if (r.path.equals("/api.aspx") && "UpdatePushSetting".equals(r.params.get("action"))) sent.add(r.params.get("receive_yn"));
        }
        return sent;
    }

    @Test
    public void reachedFromHomeItsChoicesPersist() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView web = home.findViewById(R.id.wv_home);
        // true means Home intercepted the settings URL and started ConfigActivity for a result
        // instead of loading the page.
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.learning.example/settings"));
        ShadowActivity.IntentForResult toConfig = Shadows.shadowOf(home).getNextStartedActivityForResult();
        // Request code 3 is the one whose result is handed back to Home through receiveResult
        // further down.
        assertEquals(3, toConfig.requestCode);

        Set<Request> before = CalendarExportActivityTest.now();
        ActivityController<ConfigActivity> first = open(toConfig.intent);
        ConfigActivity config = first.get();
        // Reading the setting shows it and sends nothing back.
        assertTrue(box(config, R.id.chkPush).isChecked());
        assertEquals(new ArrayList<String>(), portalUpdatesSince(before));

        assertTrue(box(config, R.id.chkAutoLogin).isChecked());
        boolean video = box(config, R.id.chk3GVideo).isChecked();
        box(config, R.id.chkPush).performClick();
        box(config, R.id.chkAutoLogin).performClick();
        box(config, R.id.chk3GVideo).performClick();
        // The click on chkPush sends an update and disables the box; waiting for it to be enabled
        // again makes sure the portal holds the new value before spur is read as "N".
        CalendarExportActivityTest.until(() -> box(config, R.id.chkPush).isEnabled());
        assertEquals("N", SettingsEndpoints.portalPush.get("config_user").get("spur"));

        config.findViewById(R.id.btnHome).performClick();
        assertTrue(config.isFinishing());
        // Hands ConfigActivity's result code back to Home under request 3, after which Home loads
        // the site root.
        Shadows.shadowOf(home).receiveResult(toConfig.intent, Shadows.shadowOf(config).getResultCode(), null);
        assertEquals("http://m.learning.example/", Shadows.shadowOf(web).getLastLoadedUrl());
        // The first instance is destroyed so the next open reads the settings again instead of
        // reusing the old screen.
        first.pause().stop().destroy();

        ConfigActivity again = open(toConfig.intent).get();
        AccessModel access = SQLiteManager.getInstance(again).GetAccessData();
        assertFalse(box(again, R.id.chkPush).isChecked());
        assertFalse(box(again, R.id.chkAutoLogin).isChecked());
        assertEquals(!video, box(again, R.id.chk3GVideo).isChecked());
        // The video choice is stored in access_mov as "1" when the box ends checked and "0" when
        // unchecked: video false at start, one click, box checked, access_mov "1".
        assertEquals(video ? "0" : "1", access.access_mov);
    }

    @Test
    public void aPushChangeThePortalRefusesIsUndone() throws Exception {
        // A null intent opens the screen directly, without going through Home.
        ConfigActivity config = open(null).get();
        boolean shown = box(config, R.id.chkPush).isChecked();
        // From here the portal refuses the push update, so the click must be undone.
        SettingsEndpoints.portalDown = true;
        Set<Request> before = CalendarExportActivityTest.now();

        box(config, R.id.chkPush).performClick();
        CalendarExportActivityTest.until(() -> box(config, R.id.chkPush).isEnabled());
        // The pause and the second wait let any step that reverts the box run, so the checks below
        // see the settled state, not the moment after the first request.
        Thread.sleep(300);
        CalendarExportActivityTest.until(() -> box(config, R.id.chkPush).isEnabled());

        assertEquals(shown, box(config, R.id.chkPush).isChecked());
        assertEquals(shown ? "1" : "0", SQLiteManager.getInstance(config).GetAccessData().push_type);
        // The box and the stored push_type ("1" checked, "0" unchecked) equal what was shown
        // before the click, and exactly one update was attempted.
        assertEquals(1, portalUpdatesSince(before).size());
    }
}
