package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import kr.co.fensaza.MobileLearningCenterForPantech.SqlLite.fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.DownloadEntity;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.stub.SiteEndpoints;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

@RunWith(HostRunner.class)
public class HomeActivityTest {
    private static final String ROOT = "http://m.learning.example/";
    private Application app;
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() throws Exception {
        StubHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // Each test begins logged out, with Home opening on ROOT.
        newProcess();
    }

    private static void newProcess() {
        BaseCommon.LoginID = "";
        BaseCommon.LoginPW = "";
        BaseApplication.setLoginYn("N");
        BaseApplication.setNextUrl(ROOT);
    }

    private HomeActivity start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        return controller.get();
    }

    private static WebView web(HomeActivity home) {
        return home.findViewById(R.id.wv_home);
    }

    private static boolean open(HomeActivity home, String url) {
        // true means Home consumed the URL; false leaves it to the WebView, which loads it.
        boolean handled = shadowOf(web(home)).getWebViewClient().shouldOverrideUrlLoading(web(home), url);
        // Runs tasks the handler posted, so their effects are visible to the checks that follow.
        ShadowLooper.idleMainLooper();
        return handled;
    }

    private static String loaded(HomeActivity home) {
        return shadowOf(web(home)).getLastLoadedUrl();
    }

    private static String started(HomeActivity home) {
        Intent next = shadowOf(home).getNextStartedActivity();
        // An explicit intent yields its short class name, such as ".PopupCalendarActivity"; an
        // implicit one "action data", such as "android.intent.action.VIEW tel:0215881234"; null
        // when nothing was started.
        return next == null ? null : next.getComponent() == null ? next.getAction() + " " + next.getData() : next.getComponent().getShortClassName();
    }

    /** A request of the page (mainFrame) or of one of its parts. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request for the client's error callbacks; mainFrame tells a page from one of
        // its parts, such as an image.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void loggedinWithAutoLoginLogsInAgainOnTheNextStartAndLogoutForgetsIt() throws Exception {
        SiteEndpoints.members.put("Learner7", "Blue+Sky9");
        HomeActivity home = start();
        assertEquals(ROOT, loaded(home));

        // redirect is the encoded ROOT + "study" that Home loads after login; the password
        // "Blue+Sky9" arrives as Blue%2BSky9, and auto=1 keeps the login.
        assertTrue(open(home, "loggedin://?redirect=" + URLEncoder.encode(ROOT + "study", "UTF-8") + "&uid=Learner7&pw=Blue%2BSky9&auto=1"));
        assertEquals("Y", BaseApplication.getLoginYn());
        assertEquals("Learner7", BaseCommon.LoginID);
        assertEquals(ROOT + "study", loaded(home));
        // The calendar prompt comes after the first login only.
        assertEquals(".PopupCalendarActivity", started(home));
        open(home, "loggedin://?redirect=%2F&uid=Learner7&pw=Blue%2BSky9&auto=1");
        assertNull(started(home));
        // A server error of an image on the page keeps the login.
        shadowOf(web(home)).getWebViewClient().onReceivedHttpError(web(home), request(ROOT + "img/logo.png", false),
                new WebResourceResponse("image/png", null, 500, "Internal Server Error", null, null));
        // The failed image is not the main frame (mainFrame false), so the login flag stays "Y".
        assertEquals("Y", BaseApplication.getLoginYn());

        controller.pause().stop().destroy();
        // With the static login state cleared, the next start can only log in from the saved
        // auto-login data.
        newProcess();
        HomeActivity next = start();
        String login = loaded(next);
        assertTrue(login, login.startsWith("https://member.learning.example/Login/Login.aspx?app=Android&returnUrl="));
        // The next start loads the member login page with the saved id and the password encoded
        // again as Blue%2BSky9.
        assertTrue(login, login.endsWith("&mUserId=Learner7&mPwd=Blue%2BSky9&mobileAppLoginYn=Y"));
        // The member site takes them and answers with the app's loggedin:// scheme (not the failure URL).
        HttpURLConnection c = (HttpURLConnection) new URL(login).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").startsWith("loggedin://?redirect=%2F&uid=Learner7&pw=Blue%2BSky9"));

        assertTrue(open(next, "logout://?redirect=" + URLEncoder.encode(ROOT, "UTF-8")));
        assertEquals("N", BaseApplication.getLoginYn());
        assertEquals("", BaseCommon.LoginID);
        // Index 0 of the saved login data is the id, empty after logout.
        assertEquals("", fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls.getInstance(app).Select_Login_Data()[0]);
        assertEquals(ROOT, loaded(next));
        controller.pause().stop().destroy();
        newProcess();
        assertEquals(ROOT, loaded(start()));
    }

    @Test
    public void pageLinksAreRoutedToTheirScreensAndBackQuitsTwice() throws Exception {
        HomeActivity home = start();
        WebView wv = web(home);

        open(home, "app://openbrowser?url=https://www.example.com/Notice?id=Ab1");
        assertEquals(Intent.ACTION_VIEW + " https://www.example.com/Notice?id=Ab1", started(home));
        open(home, "tel:0215881234");
        assertEquals(Intent.ACTION_VIEW + " tel:0215881234", started(home));

        wv.loadUrl(ROOT + "study");
        shadowOf(wv).setCanGoBack(true);
        open(home, "historyback://");
        open(home, "back://");
        assertEquals(2, shadowOf(wv).getGoBackInvocations());

        // A page that cannot load shows the bundled fail page, whose reload:// tries it again.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net::ERR_NAME_NOT_RESOLVED", ROOT + "study");
        // The failed page is replaced by the bundled asset instead of an error.
        assertEquals("file:///android_asset/html/network_fail_page.html", loaded(home));
        assertTrue(new String(Files.readAllBytes(new File("src/main/assets/html/network_fail_page.html").toPath()), "UTF-8").contains("reload://"));
        open(home, "reload://");
        assertEquals(ROOT + "study", loaded(home));
        open(home, "home://");
        assertEquals(ROOT, loaded(home));

        open(home, "event://m.learning.example/event/spring");
        Intent event = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeWithTopBarActivity.class.getName(), event.getComponent().getClassName());
        HomeWithTopBarActivity top = Robolectric.buildActivity(HomeWithTopBarActivity.class, event).setup().get();
        assertEquals(ROOT + "event/spring", shadowOf((WebView) top.findViewById(R.id.homewithtopbar_wv_home)).getLastLoadedUrl());

        open(home, "htmlplay://?url=" + ROOT + "html/Course01");
        Intent course = shadowOf(home).getNextStartedActivity();
        assertEquals(HtmlCourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(ROOT + "html/Course01", course.getStringExtra("url"));
        open(home, "htmlplay://?url=" + ROOT + "html/course02");
        // The same scheme with html/course02 starts nothing, so whether a screen opens depends on
        // the url, not only on the scheme.
        assertNull(started(home));

        // Settings need a login.
        open(home, "settings://");
        // With an empty LoginID the settings link starts no screen.
        assertNull(started(home));
        BaseCommon.LoginID = "learner";
        open(home, "settings://");
        assertEquals(".SettingsActivity", started(home));
        // LoginID is cleared again so later steps run logged out.
        BaseCommon.LoginID = "";

        // Other schemes are swallowed; web links load in the WebView.
        assertTrue(open(home, "market://details?id=x"));
        assertFalse(open(home, ROOT + "study"));

        // Back with no history: the first press warns, the second logs out and quits.
        shadowOf(wv).setCanGoBack(false);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With no history the first back only shows the more_back_finish toast.
        assertEquals(home.getString(R.string.more_back_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The second back sets the login flag to "D" and finishes Home.
        assertEquals("D", BaseApplication.getLoginYn());
        assertTrue(home.isFinishing());

        // A new intent goes back to the root; KILL_APP ends the shell (sent by the offline screen).
        newProcess();
        home = start();
        web(home).loadUrl(ROOT + "study");
        controller.newIntent(new Intent(home, HomeActivity.class));
        // A new intent sends the WebView back to ROOT even after study was loaded.
        assertEquals(ROOT, loaded(home));
        controller.newIntent(new Intent(home, HomeActivity.class).putExtra("KILL_APP", "Y"));
        // The KILL_APP extra "Y" finishes Home.
        assertTrue(home.isFinishing());
    }

    @Test
    public void theScreensGoBackToAStoredPreviousPageAndTheTopBarSendsItsPasswordEncoded() throws Exception {
        // No page yet: there is nothing to go back in, and the screens open.
        BaseApplication.setNextUrl("");
        BaseApplication.setPreUrl(ROOT + "study");
        start();
        // Starting Home empties the stored previous URL; the top-bar screen does the same below.
        assertEquals("", BaseApplication.getPreUrl());
        BaseApplication.setPreUrl(ROOT + "study");
        Robolectric.buildActivity(HomeWithTopBarActivity.class).setup();
        assertEquals("", BaseApplication.getPreUrl());

        // The top bar's login: the id and password as the member site reads them.
        BaseCommon.LoginID = "Learner7";
        BaseCommon.LoginPW = "Blue+Sky9";
        ActivityController<HomeWithTopBarActivity> top = Robolectric.buildActivity(HomeWithTopBarActivity.class).setup();
        WebView wv = top.get().findViewById(R.id.homewithtopbar_wv_home);
        // WebLoadLogin builds the member login URL from LoginID and LoginPW, encoding "+" as %2B.
        top.get().WebLoadLogin();
        String login = shadowOf(wv).getLastLoadedUrl();
        assertTrue(login, login.endsWith("&mUserId=Learner7&mPwd=Blue%2BSky9"));

        // Come back to with a previous page stored: that page of its history shows.
        shadowOf(wv).pushEntryToHistory(ROOT + "event/spring");
        shadowOf(wv).pushEntryToHistory(ROOT + "event/summer");
        top.pause();
        BaseApplication.setPreUrl(ROOT + "event/spring");
        // On resume with ROOT + "event/spring" stored, the WebView goes back to that entry of its
        // two-entry history.
        top.resume();
        assertEquals(ROOT + "event/spring", wv.getUrl());
    }

    @Test
    public void downloadLinksReportChaptersSaveAPdfAndOpenTheDownloadCenterAfterTheCertificate() throws Exception {
        HomeActivity home = start();
        SQLiteManager db = SQLiteManager.getInstance(app);
        File lesson = new File(app.getFilesDir(), "lesson.mp4");
        assertTrue(lesson.createNewFile());
        // Rows for chapters 09 and 10 point at an existing file; chapter 11 has no row.
        for (String chapter : new String[]{"09", "10"}) {
            DownloadEntity e = new DownloadEntity();
            e.setTakeCourseSeq(62627);
            e.setChapterNo(chapter);
            e.setFrameNo(1);
            e.setTotal_frame_count(1);
            e.setDownloadUrl("http://media-cdn.example/download/" + chapter);
            e.setDownloadPath(lesson.getPath());
            db.setNewDownloadEntity(e);
        }
        open(home, "edubank://existDownload?take_course_seq=62627&start_chapter_no=09&end_chapter_no=11");
        // Home answers through JavaScript, only when the page defines chapter_Download_list:
        // "true" for 09 and 10, "false" for 11, the end chapter included.
        assertEquals("javascript:if(chapter_Download_list) { chapter_Download_list ('[{\"09\":\"true\"},{\"10\":\"true\"},{\"11\":\"false\"}]'); }",
                shadowOf(web(home)).getLastEvaluatedJavascript());

        // A site file (/files/...pdf) is saved under /sdcard/Fensaza/ with a progress bar of the whole size.
        File pdf = new File("stubs/site/files/guide.pdf");
        File saved = new File("/sdcard/Fensaza/guide.pdf");
        // Recorded so the finally block removes /sdcard only when this test created it.
        boolean sdcardWasThere = new File("/sdcard").exists();
        try {
            // A /files/ pdf link is intercepted and downloaded instead of loaded in the WebView.
            assertTrue(shadowOf(web(home)).getWebViewClient().shouldOverrideUrlLoading(web(home), ROOT + "files/guide.pdf"));
            ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Up to the first progress report (the dialog starts at 0 of 100).
            for (int i = 0; i < 12000 && bar.getMax() == 100; i++) {
                if (main.isIdle()) Thread.sleep(5);
                else main.runOneTask();
            }
            // The max becomes the size in whole KB, length / 1024: 51200 bytes gives 50.
            assertEquals(pdf.length() / 1024, bar.getMax());
            assertTrue(bar.getProgress() < bar.getMax());
            // The success toast is download_msg followed directly by success_msg.
            CertTestSupport.await(() -> (home.getString(R.string.download_msg) + home.getString(R.string.success_msg)).equals(ShadowToast.getTextOfLatestToast()));
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(saved.toPath()));

            // A file the site no longer has is reported as not downloaded.
            open(home, ROOT + "files/gone.pdf");
            CertTestSupport.await(() -> "다운로드에 실패했습니다.".equals(ShadowToast.getTextOfLatestToast()));
            // A failed download leaves no file at its target path.
            assertFalse(new File("/sdcard/Fensaza/gone.pdf").exists());
        } finally {
            saved.delete();
            new File("/sdcard/Fensaza/gone.pdf").delete();
            if (!sdcardWasThere) {
                new File("/sdcard/Fensaza").delete();
                new File("/sdcard").delete();
            }
        }

        // The download center needs the certificate login first; its home button goes back to the site's root.
        CertTestSupport.importCertificate();
        // The certificate is imported and the user logged in before the download center link is
        // tried.
        BaseApplication.setLoginYn("Y");
        web(home).loadUrl(ROOT + "study");
        open(home, "downloadcenter://?url=" + URLEncoder.encode(ROOT + "study", "UTF-8"));
        Intent certLogin = shadowOf(home).getNextStartedActivity();
        assertEquals(CertLoginActivity.class.getName(), certLogin.getComponent().getClassName());
        CertLoginActivity cert = Robolectric.buildActivity(CertLoginActivity.class, certLogin).setup().get();
        cert.findViewById(R.id.btnHome).performClick();
        shadowOf(home).receiveResult(certLogin, shadowOf(cert).getResultCode(), shadowOf(cert).getResultIntent());
        // CertLoginActivity's home button sets a result that makes Home load ROOT.
        assertEquals(ROOT, loaded(home));
    }
}
