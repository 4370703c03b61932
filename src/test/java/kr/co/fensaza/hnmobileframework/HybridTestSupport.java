package kr.co.fensaza.hnmobileframework;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import kr.co.fensaza.stub.StubHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Host-side set-up of the hybrid and push tests: the stub server and the HTML package unpacked where
 * HNHybridPackageMgr leaves it.
 */
public final class HybridTestSupport {
    public static final String PACKAGE_NAME = "mlc-html-1.0.0";

    private HybridTestSupport() {
    }

    public static Application start() {
        StubHost.setUp();
        return RuntimeEnvironment.getApplication();
    }

    /** The package's files in files/html/<name>/ and prefs HTML/downloadFileName, as after its download. */
    public static File installHtmlPackage(Context context) throws Exception {
        Path from = Paths.get(System.getProperty("stub.dir", "stubs"), "html-package");
        File to = new File(context.getFilesDir(), "html/" + PACKAGE_NAME);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        context.getSharedPreferences("HTML", Context.MODE_PRIVATE).edit()
                .putString("htmlVer", "1.0.0").putString("downloadFileName", PACKAGE_NAME).commit();
        return to;
    }

    /** Runs the main looper until the condition holds (background replies are posted to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
