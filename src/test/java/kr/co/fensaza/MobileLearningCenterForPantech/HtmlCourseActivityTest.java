package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.player.exo.ExoPlayerActivity;
import kr.co.fensaza.stub.PlayerEndpoints;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(HostRunner.class)
public class HtmlCourseActivityTest {
    @Before
    public void setUp() {
        StubHost.setUp();
        // LoginID is a static field, so this value stays in place for the whole test, set again
        // before each one.
        BaseCommon.LoginID = "tester";
    }

    /** A part of the course page that fails (an image) leaves the page; the page itself failing shows the fail page. */
    @Test
    public void onlyTheCoursePageFailingShowsTheFailPage() {
        String url = "http://m.learning.example/course/module.html?course_nm=금융";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HtmlCourseActivity.class).putExtra("url", url);
        WebView wv = Robolectric.buildActivity(HtmlCourseActivity.class, open).setup().get().findViewById(R.id.wvHtml);
        WebViewClient client = Shadows.shadowOf(wv).getWebViewClient();
        // The same error goes with both calls below; only the request's URL and boolean flag
        // differ, so the outcome turns on the request alone.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };

        // The image's failure must leave the last loaded URL on the course page; only the second
        // call, for the page itself, switches to the asset page.
        client.onReceivedError(wv, HomeActivityTest.request("http://m.learning.example/course/img/1.png", false), error);
        assertEquals(url, Shadows.shadowOf(wv).getLastLoadedUrl());
        client.onReceivedError(wv, HomeActivityTest.request(url, true), error);
        assertEquals("file:///android_asset/html/network_fail_page.html", Shadows.shadowOf(wv).getLastLoadedUrl());
    }

    /** The page's player:// link plays the lesson in the module player; played to the end, the page hears fnPlayEnd. */
    @Test
    public void modulePlayerPlayedToTheEndReportsTheSecondAndCallsFnPlayEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent open = new Intent(app, HtmlCourseActivity.class).putExtra("url", "http://m.learning.example/course/module.html?course_nm=금융");
        ActivityController<HtmlCourseActivity> course = Robolectric.buildActivity(HtmlCourseActivity.class, open).setup();
        WebView wv = course.get().findViewById(R.id.wvHtml);
        ShadowWebView page = Shadows.shadowOf(wv);

        // host/path;;indexNo;;totalFrame;;currentFrame;;_;;subject;;month;;chasiSeq;;classCd;;pcGb
        String link = "player://media-cdn.example/media/lecture.mp4;;3;;40;;0;;_;;c0001;;1001;;7;;0;;01";
        // Returning true means the client consumed the link rather than letting the WebView load
        // it; the activity starts the player for a result instead.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(wv, link));
        ShadowActivity.IntentForResult started = Shadows.shadowOf(course.get()).getNextStartedActivityForResult();
        assertEquals(8226, started.requestCode);
        assertEquals("http://media-cdn.example/media/lecture.mp4", started.intent.getStringExtra("url"));

        ActivityController<ExoPlayerActivity> module = Robolectric.buildActivity(ExoPlayerActivity.class, started.intent).setup();
        ExoPlayerActivity player = module.get();
        // Fast clock: the 40 s lesson runs out in a couple of seconds.
        long end = System.currentTimeMillis() + 60000;
        // Polls in wall time as well as looper time: each turn sleeps 10 ms and advances the main
        // looper by 200 ms, and it gives up after 60 s so a stalled player fails the assertTrue
        // below instead of hanging.
        while (!player.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(player).getResultCode());
        Intent result = Shadows.shadowOf(player).getResultIntent();
        assertTrue(result.getBooleanExtra("completed", false));

        // StudyLastViewSecUpdate: course_cd, take_course_seq from the study key, progress_no = chasiSeq.
        end = System.currentTimeMillis() + 60000;
        while (PlayerEndpoints.lastViewSec.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
        // The key joins the link's subject, month, chasiSeq and classCd (c0001, 1001, 7, 0) with
        // slashes; last_view_sec 40 equals the link's totalFrame, since the lesson was played to
        // the end.
        JSONObject sent = PlayerEndpoints.lastViewSec.get("c0001/1001/7/0");
        assertEquals(40, sent.getInt("last_view_sec"));
        // The player activity is taken through pause, stop and destroy before its result reaches
        // the course activity.
        module.pause().stop().destroy();

        // Hands back the player's result together with the original request intent; the course
        // activity must answer by evaluating fnPlayEnd() in the page.
        Shadows.shadowOf(course.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("fnPlayEnd();", page.getLastEvaluatedJavascript());
    }
}
