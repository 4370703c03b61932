/*
 * Tests DownloadManager's two asynchronous calls: downloadFileAsync, which writes a media file
 * under /sdcard/Fensaza/ while reporting progress, and downloadStringAsync, which posts a form and
 * returns the response text. Listeners are set before each call, and their results come through
 * the main looper, so both tests idle it to deliver them. setUp records whether /sdcard existed,
 * so that tearDown removes the saved file and only the directories this run created.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(HostRunner.class)
public class DownloadManagerTest {
    // DownloadManager saves under /sdcard/Fensaza/, a device path; on this host it is made by the test run.
    private final File sdcard = new File("/sdcard");
    /**
     * Set in setUp; tearDown deletes /sdcard and its Fensaza directory only when this is false.
     */
    private boolean sdcardWasThere;
    /**
     * The path the first test expects: the fileName argument "lecture_1_1.mp4" under
     * /sdcard/Fensaza/.
     */
    private final File saved = new File("/sdcard/Fensaza/lecture_1_1.mp4");

    @Before
    public void setUp() {
        StubHost.setUp();
        sdcardWasThere = sdcard.exists();
    }

    @After
    public void tearDown() {
        // The file goes first because File.delete fails on a non-empty directory; the Fensaza
        // directory and then /sdcard follow.
        saved.delete();
        if (!sdcardWasThere) {
            new File(sdcard, "Fensaza").delete();
            sdcard.delete();
        }
    }

    @Test
    public void fileIsSavedWithProgressThenCompletion() throws Exception {
        // The bytes the download must reproduce exactly, read from the local file the test expects
        // that URL to return.
        byte[] expected = Files.readAllBytes(new File("stubs/media/download/lecture_1_1.mp4").toPath());
        List<long[]> progress = new ArrayList<>();
        AtomicReference<DownloadFileCompleted> done = new AtomicReference<>();

        DownloadManager manager = new DownloadManager();
        // Each report is kept as {received, total}, so the last one can be compared with the full
        // file length.
        manager.setOnDownloadProgressChangedListener((received, total) -> progress.add(new long[]{received, total}));
        manager.setOnDownloadFileCompletedListener(done::set);
        manager.downloadFileAsync("http://media-cdn.example/download/lecture_1_1.mp4", "lecture_1_1.mp4", null);
        // Up to 1200 rounds of 50 ms, about a minute, idling the main looper each time so the
        // completion callback can run; if it never comes, done.get() stays null and the first
        // assertion fails.
        for (int i = 0; i < 1200 && done.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertNull(done.get().exception);
        assertEquals(saved.getPath(), done.get().file.getPath());
        assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
        // More than one report shows progress came in steps, not only as one final report.
        assertTrue(progress.size() > 1);
        long[] last = progress.get(progress.size() - 1);
        assertEquals(expected.length, last[0]);
        assertEquals(expected.length, last[1]);
    }

    /** A form list built for the call is still posted when the background work starts after a collection. */
    @Test
    public void formIsPostedWhenTheWorkStartsLater() {
        List<Runnable> later = new ArrayList<>();
        // Tasks given to the executor are only collected, so the background work starts when the
        // test runs later.get(0).
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        AtomicReference<DownloadStringCompleted> done = new AtomicReference<>();
        DownloadManager manager = new DownloadManager();
        manager.setOnDownloadStringCompletedListener(done::set);

        ArrayList<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("Email", "sender@mail.example"));
        form.add(new BasicNameValuePair("Passwd", "secret"));
        form.add(new BasicNameValuePair("accountType", "GOOGLE"));
        form.add(new BasicNameValuePair("service", "ac2dm"));
        manager.downloadStringAsync("https://www.google.com/accounts/ClientLogin", form);
        form = null;
        // With the test's reference dropped and a collection requested, the form must still reach
        // the server when the work runs afterwards.
        System.gc();
        later.get(0).run();
        ShadowLooper.idleMainLooper();

        assertNull(done.get().exception);
        // A ClientLogin answer carries an "Auth=" line; the whole text is the failure message when
        // it is missing.
        assertTrue(done.get().text, done.get().text.contains("Auth="));
    }
}
