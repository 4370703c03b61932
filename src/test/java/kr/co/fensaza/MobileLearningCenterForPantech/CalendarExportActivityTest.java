/*
 * Tests the calendar export screen against the stub server and Robolectric's calendar provider.
 * setUp grants calendar permissions, logs in a user and gives the stub two schedule items. The
 * test walks from the popup's yes through the account chooser to an export, then checks the device
 * events, the stub's saved events and the stored id sequence. It exports again to see the old
 * events replaced, then deletes everything. until, since and now are static helpers that other
 * tests also use: until polls while running posted main-looper work, and now/since snapshot the
 * stub's received requests to isolate later ones.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.utility.PreferenceUtils;
import kr.co.fensaza.stub.Request;
import kr.co.fensaza.stub.SettingsEndpoints;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.StubServer;
import kr.co.fensaza.stub.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class CalendarExportActivityTest {
    static void until(BooleanSupplier done) throws InterruptedException {
        // Times out after 60 seconds; each loop idles the main looper so posted callbacks can make
        // the condition true, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle after success lets any work posted alongside the final change run before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The requests the stub server got after the given moment (a copy of StubServer.received then). */
    static List<Request> since(Set<Request> before) {
        List<Request> after = new ArrayList<>();
        // Iterates over a copy, so requests that arrive meanwhile do not disturb the loop; it
        // relies on Request equality to drop those already present in before.
        for (Request r : new ArrayList<>(StubServer.received)) if (!before.contains(r)) after.add(r);
        return after;
    }

    static Set<Request> now() {
        // A copy taken now, used later as the before set for since.
        return new HashSet<>(StubServer.received);
    }

    @Before
    public void setUp() {
        StubHost.setUp();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        BaseCommon.LoginID = "calendar_user";
        // Two items, dated 2026-03-02 and 2026-04-27, so one export must produce exactly two
        // device events and two saved events.
        SettingsEndpoints.schedules.put("calendar_user", Arrays.asList(
                SettingsEndpoints.scheduleItem("2026", "3", "2026-03-02", "3기 개강"),
                SettingsEndpoints.scheduleItem("2026", "3", "2026-04-27", "3기 수료")));
    }

    /**
     * Returns every event id ordered by _id. When titles is non-null it also adds
     * "title@yyyy-MM-dd HH:mm" with dtstart in the default time zone.
     */
    private static List<Long> deviceEvents(List<String> titles) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"_id", "title", "dtstart"}, null, null, "_id")) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                if (titles != null) titles.add(c.getString(1) + "@" + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(c.getLong(2)));
            }
        }
        return ids;
    }

    private static List<String> saved(String key) {
        List<String> saved = new ArrayList<>();
        // Returns the stub's records for the key as "event_id@event_date", or an empty list when
        // nothing was saved.
        for (Map<String, String> e : SettingsEndpoints.savedEvents.getOrDefault(key, new ArrayList<>())) saved.add(e.get("event_id") + "@" + e.get("event_date"));
        return saved;
    }

    @Test
    public void twoScheduleItemsBecomeTwoSavedEventsAndDeleteRemovesThem() throws Exception {
        // Snapshot taken before any request, so since(start) later counts only requests made by
        // this test.
        Set<Request> start = now();
        // The popup's "yes" opens the export screen, which asks for the Google account first.
        Activity popup = Robolectric.setupActivity(PopupCalendarActivity.class);
        popup.findViewById(R.id.btn_yes).performClick();
        Intent toExport = Shadows.shadowOf(popup).getNextStartedActivity();
        CalendarExportActivity screen = Robolectric.buildActivity(CalendarExportActivity.class, toExport).setup().get();
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        // The chosen account comes back under the "authAccount" extra, the same way an account
        // picker returns it, and the screen must store it in preferences.
        Shadows.shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("authAccount", "learner@gmail.example"));
        assertEquals("learner@gmail.example", PreferenceUtils.getGoogleAccount(screen));

        // The export button is checked only after the loading view is gone, once the screen's
        // startup requests have finished.
        until(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertTrue(screen.findViewById(R.id.btn_export).isEnabled());

        screen.findViewById(R.id.btn_export).performClick();
        // The stub keys saved events and the last sync by login id and device UUID joined with
        // "|".
        String key = "calendar_user|" + PreferenceUtils.getUUID(screen);
        // Both the two saved events and the lastSync entry must exist before the device calendar
        // is checked.
        until(() -> SettingsEndpoints.savedEvents.getOrDefault(key, new ArrayList<>()).size() == 2 && SettingsEndpoints.lastSync.containsKey(key));

        List<String> titles = new ArrayList<>();
        List<Long> ids = deviceEvents(titles);
        assertEquals(Arrays.asList("3기 개강@2026-03-02 09:00", "3기 수료@2026-04-27 09:00"), titles);
        // The stored sequence is the device event ids joined by commas in insertion order, for
        // example "1,2".
        assertEquals(ids.get(0) + "," + ids.get(1), PreferenceUtils.getScheduleSeq(screen));
        assertEquals(Arrays.asList(ids.get(0) + "@2026-03-02", ids.get(1) + "@2026-04-27"), saved(key));
        until(() -> ((TextView) screen.findViewById(R.id.tv_recent_info)).getText().toString().contains("3기"));

        // Exporting again (after the saved ids are read back) asks first, then replaces the earlier events.
        until(() -> since(start).stream().filter(r -> r.path.endsWith("GetCalendarEventSyncResult")).count() >= 2
                && ReflectionHelpers.<List<?>>getField(screen, "deleteEventIdList").size() == 2);
        // The wait above needs at least two GetCalendarEventSyncResult requests and two ids in
        // deleteEventIdList, so the second export has the old ids to remove.
        screen.findViewById(R.id.btn_export).performClick();
        // The second export asks before replacing, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done when neither old id remains, two new device events exist and the stub again holds
        // two saved events.
        until(() -> {
            List<Long> now = deviceEvents(null);
            return now.size() == 2 && !now.contains(ids.get(0)) && !now.contains(ids.get(1)) && saved(key).size() == 2;
        });
        List<Long> again = deviceEvents(null);
        // The stub's records now point at the new device ids, with the same dates.
        assertEquals(Arrays.asList(again.get(0) + "@2026-03-02", again.get(1) + "@2026-04-27"), saved(key));

        // Five taps on the title show the delete button, which removes the exported events.
        for (int i = 0; i < 5; i++) screen.findViewById(R.id.tv_title).performClick();
        // Only after the fifth tap on the title does the delete button become visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_delete).getVisibility());
        screen.findViewById(R.id.btn_delete).performClick();
        // No wait here: the test expects the device events and the stored sequence to be cleared
        // by the click itself.
        assertTrue(deviceEvents(null).isEmpty());
        assertEquals("", PreferenceUtils.getScheduleSeq(screen));
    }
}
