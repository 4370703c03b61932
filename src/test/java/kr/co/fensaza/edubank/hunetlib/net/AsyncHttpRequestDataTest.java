/*
 * Exercises the app's HTTP helpers against the stub server: AsyncHttpRequestData's GET and POST,
 * which report through a listener, and HttpByteData's blocking calls. Each async test registers a
 * listener that files results by request id into the shared map, then calls awaitResults, which
 * idles the main looper so that queued callbacks get delivered. The echo route answers with the
 * request's method as the body, so a body of "GET" shows which verb was used.
 */
package kr.co.fensaza.edubank.hunetlib.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import kr.co.fensaza.stub.Request;
import kr.co.fensaza.stub.Response;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.StubServer;
import kr.co.fensaza.stub.HostRunner;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostRunner.class)
public class AsyncHttpRequestDataTest {
    private static final String HOST = "m.learning.example";
    /**
     * Written by the listeners and read by the test, keyed by request id, so a repeated id would
     * overwrite the earlier result.
     */
    private final Map<Integer, HttpData> results = new HashMap<>();

    @Before
    public void setUp() {
        StubHost.setUp();
        // Echo of the method the request arrived with; "slow" answers after a while.
        StubServer.route("*", HOST, "/test/echo-method*", r -> {
            // The 700 ms delay makes a "slow" request finish well after a plain one that starts
            // with it.
            if (r.path.endsWith("slow")) Thread.sleep(700);
            return Response.text(r.method, "text/plain");
        });
    }

    /**
     * Waits at most 1200 rounds of 50 ms, about 60 s, and returns quietly on timeout, leaving the
     * asserts that follow to fail on a missing entry. Idling the main looper on each round is what
     * runs the listener callbacks posted there.
     */
    private void awaitResults(int count) throws Exception {
        for (int i = 0; i < 1200 && results.size() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void doRequestGetSendsAGet() throws Exception {
        AsyncHttpRequestData request = new AsyncHttpRequestData();
        request.SetEventListener(data -> results.put(data.id, data));

        request.DoRequestGet(1, "http://" + HOST + "/test/echo-method", "a=1", null);
        awaitResults(1);

        assertEquals(200, results.get(1).StatusCode());
        // The comparison uses trim, so whitespace around the echoed method does not matter.
        assertEquals("GET", results.get(1).GetData().trim());
    }

    @Test
    public void twoRequestsInFlightBothReportTheirResult() throws Exception {
        AsyncHttpRequestData request = new AsyncHttpRequestData();
        request.SetEventListener(data -> results.put(data.id, data));

        request.DoRequestGet(1, "http://" + HOST + "/test/echo-method", "", null);
        // The slow route holds this request for 700 ms, so request 1 completes while request 2 is
        // still pending.
        request.DoRequestGet(2, "http://" + HOST + "/test/echo-method-slow", "", null);
        awaitResults(2);

        assertEquals(2, results.size());
        assertEquals(200, results.get(2).StatusCode());
    }

    /** A value with &, =, +, % and Korean, posted by HttpByteData and by DoRequestPOST, reaches the server unchanged. */
    @Test
    public void postedValuesArriveAsTyped() throws Exception {
        String name = "R&D 입문 = 1+1 100%";
        // The route answers "true" only when the decoded name parameter equals the original, so
        // any loss in encoding or decoding shows up as "false".
        StubServer.route("*", HOST, "/test/same-name", r -> Response.text(String.valueOf(name.equals(r.param("name"))), "text/plain"));
        Hashtable<String, String> form = new Hashtable<>();
        form.put("name", name);
        assertEquals("true", new String(new HttpByteData().httpPostBytes("http://" + HOST + "/test/same-name", form)));

        AsyncHttpRequestData request = new AsyncHttpRequestData();
        request.SetEventListener(data -> results.put(data.id, data));
        request.DoRequestPOST(1, "http://" + HOST + "/test/same-name", List.of(new BasicNameValuePair("name", name)), null);
        awaitResults(1);
        assertEquals("true", results.get(1).GetData().trim());
    }

    /** A GET that fails throws, instead of handing back the bytes of the call before it. */
    @Test
    public void failedGetThrows() throws Exception {
        HttpByteData http = new HttpByteData();
        // A successful call comes first, so the failing call has earlier bytes it could hand back.
        assertArrayEquals("GET".getBytes(), http.httpGetBytes("http://" + HOST + "/test/echo-method"));
        StubServer.route("*", HOST, "/test/down", r -> Response.status(503, "down"));
        // A 503 answer from the route must surface as an exception.
        assertThrows(Exception.class, () -> http.httpGetBytes("http://" + HOST + "/test/down"));
    }
}
