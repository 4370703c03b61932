package kr.co.fensaza.hnmobileframework.hybrid;

import static kr.co.fensaza.hnmobileframework.HybridTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.fensaza.hnmobileframework.HybridTestSupport;
import kr.co.fensaza.hnmobileframework.R;
import kr.co.fensaza.hnmobileframework.hybrid.manager.HNHybridPackageMgr;
import kr.co.fensaza.hnmobileframework.push.HNPushNotificationMgr;
import kr.co.fensaza.hnmobileframework.utils.HNFileUtils;
import kr.co.fensaza.stub.LogEndpoints;
import kr.co.fensaza.stub.PushEndpoints;
import kr.co.fensaza.stub.HostRunner;
import kr.co.fensaza.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** J6: the message box page and the answers of the bridge calls it makes (localcall://). */
@RunWith(HostRunner.class)
public class MessageBoxActivityTest {
    /**
     * Group 1 is the callback kind, group 2 the quoted callback name and group 3 the JSON
     * argument. For example, javascript:ExecutionManager.prototype.onError("cb3E", {...}) gives
     * onError, cb3E and {...}.
     */
    private static final Pattern ANSWER = Pattern.compile("javascript:ExecutionManager\\.prototype\\.(onSuccess|onError)\\(\"([^\"]*)\", (.*)\\)");

    private Application app;
    private File html;
    private MessageBoxActivity box;
    private WebView webView;
    /**
     * Counter behind the callback names; each call raises it, so an answer to an earlier call is
     * never taken for the current one.
     */
    private int seq;

    @Before
    public void setUp() throws Exception {
        // The package must be installed before the activity is built, because the activity loads
        // the package's list page at start-up, as the first test checks.
        app = HybridTestSupport.start();
        html = HybridTestSupport.installHtmlPackage(app);
        box = Robolectric.buildActivity(MessageBoxActivity.class,
                new Intent(app, MessageBoxActivity.class).putExtra("userId", "boxuser")).setup().get();
        webView = box.findViewById(R.id.webview);
    }

    /** A speech recognition service on the device. */
    private void installRecognizer() {
        // Registers a service for RecognitionService.SERVICE_INTERFACE with the shadow package
        // manager, so a lookup for a recognition service finds one. Without it the speech calls
        // take the no-recognizer path tested in failuresAnswerOnError.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    }

    /** What the page does: navigate to localcall://{"call":{...}} (from the box's page: Robolectric's WebView takes each javascript: answer for its page). */
    private boolean call(JSONObject call) throws Exception {
        // Loading the page before every call leaves the page's address as the last loaded URL
        // until this call's answer replaces it.
        webView.loadUrl(HNHybridPackageMgr.getMessageBoxHtmlFile(app));
        // Names take the form cbNS and cbNE: with seq 4 they are cb4S and cb4E, and answer waits
        // for a URL containing ("cb4.
        call.put("successCallbackName", "cb" + (++seq) + "S").put("errorCallbackName", "cb" + seq + "E");
        String url = "localcall://" + URLEncoder.encode(new JSONObject().put("call", call).toString(), "utf-8");
        // Returns whether the client took the URL over; the tests expect true for every bridge
        // call that answers.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The page's answer to the last call: {kind, RESULT_MSG}. */
    private Object[] answer() throws Exception {
        // Prefix shared by both callbacks of the last call: for seq 2 it is cb2, which matches
        // both ("cb2S and ("cb2E.
        String name = "cb" + seq;
        // await idles the main looper for up to 60 seconds, so answers posted from worker threads
        // get delivered.
        await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("(\"" + name));
        Matcher m = ANSWER.matcher(shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastLoadedUrl(), m.matches());
        // The name must fit the kind: onSuccess must name the S callback and onError the E
        // callback.
        assertEquals(name + (m.group(1).equals("onSuccess") ? "S" : "E"), m.group(2));
        // opt gives null when there is no RESULT_MSG; otherwise the value may be a JSONObject, an
        // array or a string, and each test casts it to the type it expects.
        return new Object[]{m.group(1), new JSONObject(m.group(3)).opt("RESULT_MSG")};
    }

    private Object success(JSONObject call) throws Exception {
        assertTrue(call(call));
        Object[] a = answer();
        // The result text is the assertion message, so an unexpected onError shows its reason.
        assertEquals(String.valueOf(a[1]), "onSuccess", a[0]);
        return a[1];
    }

    @Test
    public void opensThePackagesListPageAndEachManagerAnswersThePage() throws Exception {
        // The package's push-notification list page is the first URL the activity loads.
        assertEquals("file://" + html.getPath() + "/push-notification/list.html", shadowOf(webView).getLastLoadedUrl());
        String deviceId = HNPushNotificationMgr.getInstance(app).getDeviceId();

        // util: the device info the page starts with
        JSONObject info = (JSONObject) success(new JSONObject().put("type", "util").put("command", "getDeviceInfo"));
        assertEquals("boxuser", info.getString("userID"));
        assertEquals(app.getPackageName(), info.getString("appID"));
        assertEquals(deviceId, info.getString("deviceID"));
        // util: the login the page keeps, read back; the password is not kept as it was typed
        success(new JSONObject().put("type", "util").put("command", "setUserInfo").put("param", new JSONObject()
                .put("userId", "boxuser").put("userPw", "learn1234").put("autoLogin", true).put("isSaveId", true)));
        // Checks every value kept in the UserInfo preferences as one string: the typed password
        // must appear nowhere, while getUserInfo still returns it.
        assertFalse(app.getSharedPreferences("UserInfo", 0).getAll().toString().contains("learn1234"));
        assertEquals("learn1234", ((JSONObject) success(new JSONObject().put("type", "util").put("command", "getUserInfo"))).getString("userPw"));

        // conn: the push server's list for the user
        PushEndpoints.send(app.getPackageName(), "boxuser", "수강 안내", "새 강의가 열렸습니다.", "https://push.example/images/notice.png");
        // The conn manager sends a GET with these parameters to the push server's message list;
        // the message just queued by PushEndpoints.send is its first item.
        JSONObject list = (JSONObject) success(new JSONObject().put("type", "conn").put("httpMethod", "GET")
                .put("command", "https://push.example/v1/api/wf/push/message")
                .put("param", new JSONObject().put("userId", "boxuser").put("appId", app.getPackageName()).put("deviceId", deviceId)));
        JSONObject message = list.getJSONArray("items").getJSONObject(0);
        assertEquals("수강 안내", message.getString("title"));

        // db: a row inserted and selected back by query id (query/queryXml.xml of the package)
        JSONObject row = new JSONObject().put("messageUuid", message.getString("messageUuid"))
                .put("appId", app.getPackageName()).put("userId", "boxuser").put("readDate", "2024-05-01T09:00:00Z");
        // insertPushRead and selectPushReadList are query ids looked up in the package's query
        // file; selecting by app and user returns the single row inserted here.
        success(new JSONObject().put("type", "db").put("command", "insertPushRead").put("param", row));
        JSONArray read = ((JSONObject) success(new JSONObject().put("type", "db").put("command", "selectPushReadList")
                .put("param", new JSONObject().put("appId", app.getPackageName()).put("userId", "boxuser")))).getJSONArray("items");
        assertEquals(1, read.length());
        assertEquals(message.getString("messageUuid"), read.getJSONObject(0).getString("messageUuid"));
        assertEquals("1", success(new JSONObject().put("type", "db").put("command", "getDBVersion")));

        // imagecache: the notice image, kept under the package's img/ and given as a page path
        String path = (String) success(new JSONObject().put("type", "imagecache").put("command", message.getString("imageURL")));
        assertTrue(path, path.startsWith("./img/"));
        assertTrue(new File(html, path.substring(2)).length() > 0);
        // The image must have been fetched from the stub server over HTTPS.
        assertTrue(StubServer.received.stream().anyMatch(r -> r.https && r.path.equals("/images/notice.png")));
        // an address with a query asks for the same file, with its query
        path = (String) success(new JSONObject().put("type", "imagecache").put("command", message.getString("imageURL") + "?v=2"));
        // The address with ?v=2 must also resolve to a non-empty file.
        assertTrue(new File(html, path.substring(2)).length() > 0);

        // speech, own dialog: Robolectric's recognizer hears "강의"
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        installRecognizer();
        assertTrue(call(new JSONObject().put("type", "speech").put("command", "speechRecognizeCustomUI")));
        // Results are triggered only once a recognizer exists and has been started with an intent.
        await(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("강의", "강이")));
        // Of the two candidates, the first one is expected back as sttMsg.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertEquals("강의", ((JSONObject) answer()[1]).getString("sttMsg"));
        // After giving its result, the recognizer must be destroyed.
        await(() -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());

        // speech, system dialog: the result comes back through onActivityResult
        assertTrue(call(new JSONObject().put("type", "speech").put("command", "speechRecognize")));
        // The system-dialog path starts an activity for result instead of running a recognizer
        // itself.
        await(() -> shadowOf(box).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(box).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // receiveResult delivers the result to the activity's onActivityResult, as the speech
        // dialog would.
        shadowOf(box).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("공지"))));
        assertEquals("공지", ((JSONObject) answer()[1]).getString("sttMsg"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a bitmap is decoded only from image bytes
    public void failuresAnswerOnError() throws Exception {
        // db: a query id the package does not have
        assertTrue(call(new JSONObject().put("type", "db").put("command", "selectNoSuchQuery").put("param", new JSONObject())));
        assertEquals("onError", answer()[0]);

        // conn: a server that does not answer; the manager tries 5 times, then the page must hear of it
        assertTrue(call(new JSONObject().put("type", "conn").put("command", "http://push.example:9/v1/api/wf/push/message")));
        // Port 9 gets no answer, and answer() waits at most 60 seconds, so all of the manager's
        // tries must end within that time.
        assertEquals("onError", answer()[0]);

        // speech with no recognizer on the device: the code's Toast, not a crash of the worker
        assertTrue(call(new JSONObject().put("type", "speech").put("command", "speechRecognizeCustomUI")));
        assertEquals("onError", answer()[0]);
        assertEquals("음성인식을 사용할 수 없습니다. 디바이스를 확인해주세요.", ShadowToast.getTextOfLatestToast());
        // checkActivities(true) makes starting an activity that has no handler throw, so
        // speechRecognize finds no speech dialog and must answer onError; it is turned off again
        // afterwards.
        shadowOf(app).checkActivities(true);
        assertTrue(call(new JSONObject().put("type", "speech").put("command", "speechRecognize")));
        assertEquals("onError", answer()[0]);
        shadowOf(app).checkActivities(false);

        // speech, own dialog, the microphone refused
        installRecognizer();
        assertTrue(call(new JSONObject().put("type", "speech").put("command", "speechRecognizeCustomUI")));
        await(() -> shadowOf(box).getLastRequestedPermission() != null);
        // The refusal is delivered by calling onRequestPermissionsResult directly with code 1002
        // and PERMISSION_DENIED, as the system would after the user declines.
        box.onRequestPermissionsResult(1002, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("onError", answer()[0]);

        // imagecache: an answer that is no image, and an img folder the cache cannot open
        assertTrue(call(new JSONObject().put("type", "imagecache").put("command", "https://m.learning.example/")));
        // The site's HTML is not image data, so decoding fails and the call answers onError.
        assertEquals("onError", answer()[0]);
        HNFileUtils.deleteDir(new File(html, "img"), "");
        // A plain file named img now stands where the folder was, so the cache cannot create files
        // in it.
        assertTrue(new File(html, "img").createNewFile());
        // The activity and its WebView are rebuilt after the change, and call then uses the new
        // view.
        box = Robolectric.buildActivity(MessageBoxActivity.class).setup().get();
        webView = box.findViewById(R.id.webview);
        assertTrue(call(new JSONObject().put("type", "imagecache").put("command", "https://push.example/images/notice.png")));
        assertEquals("onError", answer()[0]);

        // a page whose certificate fails is not shown, whichever button is tapped
        String[] taken = {null};
        // This handler records which of proceed and cancel the client finally calls.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                taken[0] = "proceed";
            }

            @Override
            public void cancel() {
                taken[0] = "cancel";
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://m.learning.example/"));
        // Even the positive button must end in cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", taken[0]);
    }

    @Test
    public void callsWithoutAnswerReachTheirManagers() throws Exception {
        // badgeCnt: the read message's notification goes and the launcher badge is set
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A notification is posted under tag uuid-1 with id 1. The badgeCnt call naming that uuid
        // must remove it, which leaves the manager with none.
        nm.notify("uuid-1", 1, new android.app.Notification.Builder(app, "CHANEL_ID_PUSH").setSmallIcon(android.R.drawable.btn_star).build());
        call(new JSONObject().put("type", "badgeCnt").put("badgeCnt", 2).put("messageUuid", "uuid-1"));
        assertEquals(0, shadowOf(nm).size());
        // The badge update is the last broadcast, and it carries the count from the call.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(2, badge.getIntExtra("badge_count", -1));

        // openbrowser
        call(new JSONObject().put("type", "openbrowser").put("url", "https://m.learning.example/notice"));
        // openbrowser starts an ACTION_VIEW activity for the given url.
        Intent view = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://m.learning.example/notice", view.getDataString());

        // sendLog: to the log manager's queue file (or already on to the log server)
        call(new JSONObject().put("type", "sendLog").put("logLevel", "INFO").put("logMessage", "알림 읽음")
                .put("eventName", "push_read").put("additionalLog", new JSONObject().put("messageUuid", "uuid-1")));
        // The wait accepts the entry either in the queue file or at the log server, because the
        // log manager removes the file once the entry is sent.
        File log = new File(app.getFilesDir(), "LOG/current.log");
        await(() -> {
            try {
                return (log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("push_read"))
                        || LogEndpoints.topicLogs.toString().contains("push_read");
            } catch (Exception e) {
                // A read that fails while the file is being written or removed counts as not yet.
                return false;
            }
        });

        // close ends the screen, exit the app's task
        call(new JSONObject().put("type", "close"));
        assertTrue(box.isFinishing());
        // exit is tried on a second activity because the first is already finishing. Its
        // hand-written JSON has no callback names, and exit sends no answer.
        MessageBoxActivity other = Robolectric.buildActivity(MessageBoxActivity.class).setup().get();
        WebView otherView = other.findViewById(R.id.webview);
        shadowOf(otherView).getWebViewClient().shouldOverrideUrlLoading(otherView, "localcall://" + URLEncoder.encode("{\"call\":{\"type\":\"exit\"}}", "utf-8"));
        assertTrue(other.isFinishing());
    }
}
