/*
 * Verifies that removing the app's task makes the monitor service stop itself, and that an AppEnd
 * event reaches the stub log server only when a user is logged in. AppEnd events are counted
 * before and after, so events left by earlier tests do not affect the result.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.hnmobileframework.log.HNLogMgr;
import kr.co.fensaza.stub.LogEndpoints;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

@RunWith(HostRunner.class)
public class TaskMonitorServiceTest {

    /**
     * Collects the user id of each AppEnd event received so far, in arrival order; the stub's list
     * is read under its own lock, as uploads can add to it concurrently.
     */
    private static List<String> appEnds() {
        List<String> users = new ArrayList<>();
        synchronized (LogEndpoints.topicLogs) {
            for (JSONObject log : LogEndpoints.topicLogs) {
                JSONObject field = log.optJSONObject("field");
                if (field != null && "AppEnd".equals(field.optString("EVENTNAME_"))) users.add(field.optString("User.id"));
            }
        }
        return users;
    }

    @Test
    public void removingTheTaskLogsTheAppEndOfALoggedInUserAndStops() throws Exception {
        StubHost.setUp();
        // MainActivity starts it (MainActivityTest); it outlives the activities (stopWithTask=false).
        TaskMonitorService service = Robolectric.buildService(TaskMonitorService.class).create().startCommand(0, 1).get();
        int before = appEnds().size();

        BaseCommon.LoginID = "";
        // With an empty login id the service only stops itself; nothing is logged, which the final
        // count confirms.
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());

        BaseCommon.LoginID = "learner";
        HNLogMgr.setUserId("learner");
        // A fresh service is built because the first one has already stopped itself.
        service = Robolectric.buildService(TaskMonitorService.class).create().get();
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Polls for up to about 30 seconds of wall time, 300 passes of 100 ms, advancing the main
        // looper one second per pass, until a new AppEnd arrives.
        for (int i = 0; i < 300 && appEnds().size() == before; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Only the logged-in end reached the log server.
        assertEquals(before + 1, appEnds().size());
        // The new event is the last in arrival order and names the logged-in user.
        assertEquals("learner", appEnds().get(before));
    }
}
