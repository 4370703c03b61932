/*
 * Tests HNLogMgr's logging path. sendLog flattens the extra map on a worker thread and queues the
 * entry as one JSON line in files/LOG/current.log. A timer later gets an access token, posts the
 * entry to the stub log server and deletes the file once it is sent. The tests sleep and pump the
 * main looper in turns, because the converted map and the timer's work arrive through it. Other
 * tests cover getting new tokens when both stored ones are refused, a separate callback for each
 * conversion, and trimming an oversized log file when HNLogger starts.
 */
package kr.co.fensaza.hnmobileframework.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.fensaza.stub.LogEndpoints;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(HostRunner.class)
public class HNLogMgrTest {
    private Application app;
    private File logFile;

    @Before
    public void setUp() {
        StubHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // The queue file that both sending tests wait on.
        logFile = new File(app.getFilesDir(), "LOG/current.log");
    }

    private static String read(File f) throws Exception {
        // A missing file reads as empty, so the loops can poll before the file exists.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void logIsKeptInFilesLogThenSentToTheLogServer() throws Exception {
        HNLogMgr mgr = HNLogMgr.getInstance(app); // as BaseApplication set it up: the xAPI log server with the app's topic
        HNLogMgr.setUserId("tester01");
        // Taken before sending, so only a new entry at the server ends the wait below.
        int sentBefore = LogEndpoints.topicLogs.size();
        Map<String, Object> extra = new HashMap<>();
        extra.put("url", "https://m.learning.example/lecture");

        // The message "login fail" is queued and sent as login_fail, with the space turned into an
        // underscore.
        mgr.sendLog(HNLogMgr.LEVEL_ERROR, "login fail", "ui_click", extra);

        // The map is flattened on a worker thread, then queued and written to files/LOG.
        for (int i = 0; i < 600 && !(read(logFile).contains("login_fail") && read(logFile).endsWith("\n")); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject queued = new JSONObject(read(logFile).trim());
        assertEquals("tester01", queued.getString("User.id"));
        assertEquals("_ERROR_", queued.getString("LEVEL_"));

        // The timer gets an access token, then sends the entry and empties the queue file.
        List<JSONObject> sent = LogEndpoints.topicLogs;
        // Ends when a new entry has reached the server and the queue file is gone. idleFor
        // advances the main looper's clock by one second each round so the timer fires.
        for (int i = 0; i < 600 && (sent.size() == sentBefore || logFile.exists()); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        JSONObject body = sent.get(sent.size() - 1);
        assertEquals("fensaza_app_edubank", body.getString("topic"));
        JSONObject field = body.getJSONObject("field");
        assertEquals("login_fail", field.getString("MESSAGE_"));
        assertEquals("ui_click", field.getString("EVENTNAME_"));
        // LOGID_ is the same in the file and at the server, which shows the sent entry is the
        // queued one.
        assertEquals(queued.getString("LOGID_"), field.getString("LOGID_"));
        assertTrue(field.getString("additionalLog").contains("https://m.learning.example/lecture"));
        assertFalse(logFile.exists());
    }

    @Test
    public void logIsSentWhenBothStoredTokensAreRejected() throws Exception {
        // Both stored tokens are values the stub server rejects, so sending depends on getting a
        // new pair.
        app.getSharedPreferences("AUTH", Context.MODE_PRIVATE).edit()
                .putString("accessToken", "expired-access").putString("refreshToken", "expired-refresh").commit();
        List<JSONObject> sent = LogEndpoints.topicLogs;
        int sentBefore = sent.size();

        HNLogMgr.getInstance(app).sendLog(HNLogMgr.LEVEL_WARN, "token expired", "ui_click", new HashMap<>());

        // The refresh token is refused too, so the logger gets a new pair with its API key.
        for (int i = 0; i < 600 && sent.size() == sentBefore; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("token_expired", sent.get(sent.size() - 1).getJSONObject("field").getString("MESSAGE_"));
    }

    /**
     * Callback that adds each converted map to the given list and ignores failures.
     */
    private static HNMapConvertCallBack into(List<Map> got) {
        return new HNMapConvertCallBack() {
            public void onConvertComplete(Map singleMap) {
                got.add(singleMap);
            }

            public void onConvertFail(Exception e) {
            }
        };
    }

    @Test
    public void eachConversionAnswersItsOwnCaller() throws Exception {
        HNMapConverter converter = new HNMapConverter();
        List<Map> first = new ArrayList<>(), second = new ArrayList<>();

        // Two conversions start back to back on one converter, and each must reach its own
        // callback. Nested keys are joined with a dot and list items take their index: {a:{b:1}}
        // becomes {a.b:1} and {c:[2]} becomes {c.0:2}.
        converter.singleMapWithNestedMap(Collections.<String, Object>singletonMap("a", Collections.singletonMap("b", 1)), into(first));
        converter.singleMapWithNestedMap(Collections.<String, Object>singletonMap("c", Arrays.asList(2)), into(second));

        for (int i = 0; i < 200 && first.size() + second.size() < 2; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(Collections.singletonMap("a.b", 1)), first);
        assertEquals(Arrays.asList(Collections.singletonMap("c.0", 2)), second);
    }

    @Test
    public void logFileOver10MiBAtStartDropsTheOldestTenEntries() throws Exception {
        StringBuilder big = new StringBuilder();
        // One million characters per line, so twelve lines come to just over 12,000,000 bytes,
        // above the 10,485,760 bytes of 10 MiB.
        for (int i = 0; i < 1000 * 1000; i++) big.append('x');
        logFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(logFile)) {
            for (int i = 0; i < 12; i++) {
                out.write(new JSONObject().put("n", i).put("pad", big).toString().concat("\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(logFile.length() > 10 * 1024 * 1024);

        // HNLogMgr.initialize hands on to this at start.
        new HNLogger(app, 3000).initialize();

        // Entries 0 to 11 were written and the oldest ten are dropped, leaving entries 10 and 11.
        String[] left = read(logFile).trim().split("\n");
        assertEquals(2, left.length);
        assertEquals(10, new JSONObject(left[0]).getInt("n"));
    }
}
