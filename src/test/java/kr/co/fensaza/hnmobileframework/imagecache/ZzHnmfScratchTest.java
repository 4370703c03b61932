package kr.co.fensaza.hnmobileframework.imagecache;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZzHnmfScratchTest {
    @Test
    public void scratch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String dir = new File(app.getFilesDir(), "html/img/").getPath() + "/";
        DiskLruImageCache c = new DiskLruImageCache(app, "cache", 1024 * 1024, Bitmap.CompressFormat.JPEG, 70, dir);
        String key = ImageUtils.hashKeyForDisk("http://m.learning.example/img/a.png");
        assertFalse(c.containsKey(key));
        c.put(key, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        assertTrue(c.containsKey(key));
        String path = c.getFile(key);
        System.err.println("SCRATCH " + path + " " + new File(path).length());
        assertTrue(new File(path).length() > 0);
        DiskLruImageCache c2 = new DiskLruImageCache(app, "cache", 1024 * 1024, Bitmap.CompressFormat.JPEG, 70, dir);
        assertTrue(c2.containsKey(key));
        assertNotNull(c2.getBitmap(key));
        c2.clearCache();
        assertFalse(c2.containsKey(key));
    }
}
