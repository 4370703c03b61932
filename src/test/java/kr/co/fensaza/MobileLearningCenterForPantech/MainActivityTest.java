/*
 * Covers MainActivity's boot against the stub host. The boot unpacks the HTML package zip into
 * files/html, records its version in the "HTML" preferences and checks /api/app/version. It then
 * moves on to a notice, HomeActivity or an update dialog. setUp registers storage stats for the
 * data directory and grants phone-state and storage permissions before each test. Static flags on
 * ConfigEndpoints shape what the stub server sends. Much of the boot runs asynchronously, so the
 * tests wait with await and count the requests recorded in StubServer.received.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import static kr.co.fensaza.MobileLearningCenterForPantech.CertTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.co.fensaza.MobileLearningCenterForPantech.service.TaskMonitorService;
import kr.co.fensaza.stub.ConfigEndpoints;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.StubServer;
import kr.co.fensaza.stub.HostRunner;

@RunWith(HostRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        StubHost.setUp();
        // The phone's internal storage, with room for the package.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Counts version requests while holding the list's monitor; callers take one count before and
     * one after, so entries left by earlier tests cancel out.
     */
    private static long versionChecks() {
        synchronized (StubServer.received) {
            return StubServer.received.stream().filter(r -> r.path.equals("/api/app/version")).count();
        }
    }

    /**
     * Returns the latest AlertDialog only while it is showing, so a dismissed dialog from an
     * earlier step reads as null.
     */
    private static AlertDialog shownDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void bootUnzipsThePackageChecksTheVersionShowsTheNoticeThenHome() throws Exception {
        long checksBefore = versionChecks();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // The boot must have started TaskMonitorService; a match on any started-service intent's
        // component is enough.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> new ComponentName(app, TaskMonitorService.class).equals(i.getComponent())));

        // The first run shows the permission notice; its page's close:// link goes on to HomeActivity.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        File index = new File(app.getFilesDir(), "html/mlc-html-1.0.0/index.html");
        assertTrue(index.isFile());
        // Once unpacked, the zip is gone while the folder named after the version stays.
        assertFalse(new File(app.getFilesDir(), "html/mlc-html-1.0.0.zip").exists());
        assertEquals("1.0.0", app.getSharedPreferences("HTML", 0).getString("htmlVer", ""));
        ProgressBar bar = main.findViewById(R.id.pb_download);
        // The progress bar must be full: a max above zero and progress equal to it.
        assertTrue(bar.getMax() > 0 && bar.getProgress() == bar.getMax());
        // Exactly one version request during this boot, counted as new entries since checksBefore.
        assertEquals(1, versionChecks() - checksBefore);

        Fragment notice = main.getSupportFragmentManager().findFragmentByTag("dialog");
        WebView page = notice.getView().findViewById(R.id.wv_permission_info);
        assertEquals("file:///android_asset/popup/popup_permission.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "close://");
        ShadowLooper.idleMainLooper();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("http://m.learning.example/", kr.co.fensaza.edubank.hunetlib.common.BaseApplication.getNextUrl());

        // HomeActivity's end ends the boot screen.
        shadowOf(main).receiveResult(home, 0, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aBrokenPackageIsFetchedAgainAndAPlainlySentOneIsUnzipped() throws Exception {
        // A download cut short: the failure is shown and nothing is kept as installed.
        ConfigEndpoints.zipCut = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ShadowToast.showedToast("I/O 예외 발생"));
        // The default "none" tells a missing version apart from an empty one.
        assertEquals("none", app.getSharedPreferences("HTML", 0).getString("htmlVer", "none"));
        assertFalse(new File(app.getFilesDir(), "html/mlc-html-1.0.0.zip").exists());

        // The next start, with part of a download left: the server sends the whole zip, without its length,
        // ignoring the range asked for, with no entries of its folders.
        ConfigEndpoints.zipCut = false;
        ConfigEndpoints.zipLengthAndRanges = false;
        ConfigEndpoints.zipFolderEntries = false;
        // Zero bytes are left where the download is written, so this start begins with a partial
        // file already on disk.
        java.nio.file.Files.write(new File(app.getFilesDir(), "html/mlc-html-1.0.0.zip").toPath(), new byte[100]);
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> "1.0.0".equals(app.getSharedPreferences("HTML", 0).getString("htmlVer", "")));
        // The zip has no folder entries, so the img folder must be made from the paths of the
        // files inside it.
        assertTrue(new File(app.getFilesDir(), "html/mlc-html-1.0.0/img").isDirectory());
        assertTrue(new File(app.getFilesDir(), "html/mlc-html-1.0.0/index.html").isFile());
    }

    @Test
    public void newerMarketVersionAsksToUpdateAndAForcedOneHasNoNo() throws Exception {
        // Market version 1.0.1 is ahead of the installed 1.0.0, so the optional update dialog
        // appears.
        ConfigEndpoints.marketVer = "1.0.1";
        // A two-part package version is read as 1.2.0: newer, so it is downloaded; the boot goes on.
        ConfigEndpoints.htmlVer = "1.2";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shownDialog() != null);
        AlertDialog optional = shownDialog();
        assertEquals(main.getString(R.string.ask_app_update_msg), shadowOf(optional).getMessage().toString());
        assertEquals("아니오", optional.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The package folder is named by the version string as sent, 1.2, not by the 1.2.0 it is
        // compared as.
        assertTrue(new File(app.getFilesDir(), "html/mlc-html-1.2/index.html").isFile());
        // Accepting opens the market page for this package and finishes the boot screen.
        optional.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());

        ConfigEndpoints.htmlVer = "1.0.0";
        ConfigEndpoints.forceUpdate = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Comparing with optional keeps the wait from ending on the dialog of the first boot.
        await(() -> shownDialog() != null && shownDialog() != optional);
        AlertDialog forced = shownDialog();
        assertEquals(main.getString(R.string.ask_app_update_msg), shadowOf(forced).getMessage().toString());
        // A forced update hides the negative button rather than removing it; any visibility but
        // VISIBLE passes.
        assertNotEquals(View.VISIBLE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Nothing is started app-wide while the forced dialog waits for an answer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
