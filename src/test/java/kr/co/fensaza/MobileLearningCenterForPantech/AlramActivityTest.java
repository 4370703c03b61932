/*
 * Drives the alarm settings screen end to end under Robolectric for two users on one app. change
 * sets the login id, opens the config screen, follows its alarm row to AlramActivity, taps boxes
 * and pauses the screen. It then polls until the stub's mobilePush entry for that user holds the
 * six values and the local alarm table row matches them. shown, TYPES and stored read the six
 * switches in one shared order, so the screen, the server keys and the table columns line up index
 * by index.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Map;

import kr.co.fensaza.MobileLearningCenterForPantech.SqlLite.fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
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

@RunWith(HostRunner.class)
public class AlramActivityTest {
    /**
     * BOXES, TYPES and the columns picked in stored must keep the same order: index 1 is the
     * progress box, "progressType" and row[3]. Reordering one array alone makes change compare the
     * wrong switches.
     */
    private static final int[] BOXES = {R.id.config_cb_alram_basic, R.id.config_cb_alram_progress, R.id.config_cb_alram_unitexam,
            R.id.config_cb_alram_finalexam, R.id.config_cb_alram_homework, R.id.config_cb_alram_discussion};
    private static final String[] TYPES = {"defaultType", "progressType", "unitExamType", "finalExamType", "homeworkType", "discussionType"};

    @Before
    public void setUp() {
        StubHost.setUp();
    }

    /**
     * Gives "1" for a checked box and "0" otherwise, so the screen can be compared directly with
     * the strings sent to the server and kept in the table.
     */
    private static String[] shown(Activity a) {
        String[] s = new String[BOXES.length];
        for (int i = 0; i < BOXES.length; i++) s[i] = ((CheckBox) a.findViewById(BOXES[i])).isChecked() ? "1" : "0";
        return s;
    }

    private static String[] stored(String user) {
        // The row is selected per user; only columns 2 to 7 hold the switches, and the earlier
        // columns are not compared.
        String[] row = new fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls(RuntimeEnvironment.getApplication(), user).Select_Alarm_Data();
        return new String[]{row[2], row[3], row[4], row[5], row[6], row[7]};
    }

    /** Opens 환경설정 > 알림 as a user does, changes the boxes, leaves the screen, and waits for the server's yes to reach the table. */
    private static String[] change(String user, String shownOnConfig, int... taps) throws Exception {
        // Set before the config screen opens, because both its status text and the table row are
        // looked up for the logged-in user.
        BaseCommon.LoginID = user;
        ConfigActivity config = ConfigActivityTest.open(null).get();
        // Checked before any tap, so it reflects only what earlier calls stored for this user.
        assertEquals(shownOnConfig, ((TextView) config.findViewById(R.id.config_ll_main_alram_statustext)).getText().toString());
        config.findViewById(R.id.config_ll_main_alram).performClick();
        Intent toAlarm = Shadows.shadowOf(config).getNextStartedActivity();
        ActivityController<AlramActivity> screen = Robolectric.buildActivity(AlramActivity.class, toAlarm).setup();
        // Every box starts checked, so each tap turns one box off, and a tap on the "all" box
        // turns all six off.
        assertArrayEquals(new String[]{"1", "1", "1", "1", "1", "1"}, shown(screen.get()));
        for (int id : taps) screen.get().findViewById(id).performClick();
        String[] wanted = shown(screen.get());
        // Leaving the screen starts the send; the waits below poll because the stub's record and
        // the table are filled in asynchronously.
        screen.pause();

        CalendarExportActivityTest.until(() -> SettingsEndpoints.mobilePush.containsKey(user));
        Map<String, String> sent = SettingsEndpoints.mobilePush.get(user);
        // TYPES[i] is the assertion message, so a mismatch names the switch that differs.
        for (int i = 0; i < TYPES.length; i++) assertEquals(TYPES[i], wanted[i], sent.get(TYPES[i]));
        // The table is polled rather than read once, because the server's answer reaches it after
        // the push record appears.
        CalendarExportActivityTest.until(() -> java.util.Arrays.equals(wanted, stored(user)));
        return wanted;
    }

    @Test
    public void eachUsersAlarmSwitchesReachTheServerAndTheTable() throws Exception {
        // Tapping progress and homework unchecks indexes 1 and 4, which gives 1,0,1,1,0,1.
        String[] first = change("alarm_user_a", "켜짐", R.id.config_cb_alram_progress, R.id.config_cb_alram_homework);
        assertArrayEquals(new String[]{"1", "0", "1", "1", "0", "1"}, first);

        // A second user on the same phone starts from their own defaults; "all" off turns every box off.
        String[] second = change("alarm_user_b", "켜짐", R.id.config_cb_alram_all);
        assertArrayEquals(new String[]{"0", "0", "0", "0", "0", "0"}, second);
        // User b's changes must leave user a's row exactly as user a's change stored it.
        assertArrayEquals(first, stored("alarm_user_a"));

        BaseCommon.LoginID = "alarm_user_b";
        ConfigActivity config = ConfigActivityTest.open(null).get();
        // With all six switches stored as "0" for user b, the status text switches from the "켜짐"
        // seen before to "꺼짐".
        assertEquals("꺼짐", ((TextView) config.findViewById(R.id.config_ll_main_alram_statustext)).getText().toString());
    }
}
