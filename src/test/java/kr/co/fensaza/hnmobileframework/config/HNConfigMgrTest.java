/*
 * Checks HNConfigMgr.requestMarketVer against the stub config server, using the version URL from
 * the app's resources. On success the callback gets a JSONObject of what ConfigEndpoints
 * publishes; a refused key gets a failure message instead. The helper requestMarketVer waits for
 * either callback by pumping the main looper, so each test sets the ConfigEndpoints fields before
 * it asks.
 */
package kr.co.fensaza.hnmobileframework.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.fensaza.MobileLearningCenterForPantech.R;
import kr.co.fensaza.stub.ConfigEndpoints;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostRunner.class)
public class HNConfigMgrTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by either callback: the JSONObject on success, the message text on failure. The wait
     * loop ends once it is non-null.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();

    @Before
    public void setUp() {
        StubHost.setUp();
    }

    private Object requestMarketVer(String key) throws InterruptedException {
        Map<String, Object> params = new HashMap<>();
        // The _key parameter decides the answer: the app's version_key is accepted, and another
        // key is refused.
        params.put("_key", key);
        HNConfigMgr.getInstance(app).requestMarketVer(app.getString(R.string.version_url), params, new HNConfigCallback() {
            // Left empty: these tests expect the JSONObject variant to carry a successful answer.
            public void onConfigSuccess(String marketVer) {
            }

            public void onConfigSuccess(JSONObject obj) {
                answer.set(obj);
            }

            public void onConfigFail(String msg) {
                answer.set(msg);
            }
        });
        // At most 1200 rounds of 50 ms, about a minute, idling the main looper so the callback
        // posted there can run.
        for (int i = 0; i < 1200 && answer.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return answer.get();
    }

    /** MainActivity's version check, through the hosts mapping, reads what the config server publishes. */
    @Test
    public void marketVersionAndForcedFlagComeFromConfigServer() throws Exception {
        ConfigEndpoints.marketVer = "2.3.4";
        ConfigEndpoints.forceUpdate = true;
        JSONObject obj = (JSONObject) requestMarketVer(app.getString(R.string.version_key));
        assertEquals("2.3.4", obj.getString("marketVer"));
        assertEquals("Y", obj.getString("forceUpdate"));
        assertEquals("https://config.learning.example/api/html/version", obj.getString("configSvrUrl"));
        // the server's own Date header, in milliseconds
        assertTrue(Math.abs(Long.parseLong(obj.getString("serverDate")) - System.currentTimeMillis()) < 60000);
    }

    /**
     * A key the server does not accept comes back through onConfigFail with the manager's fixed
     * message, not as a JSONObject.
     */
    @Test
    public void refusedKeyIsReportedAsServerFailure() throws Exception {
        assertEquals("Config 서버 실패 응답", requestMarketVer("other-app"));
    }
}
