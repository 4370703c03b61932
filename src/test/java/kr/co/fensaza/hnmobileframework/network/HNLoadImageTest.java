package kr.co.fensaza.hnmobileframework.network;

import static kr.co.fensaza.hnmobileframework.HybridTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import kr.co.fensaza.hnmobileframework.HybridTestSupport;
import kr.co.fensaza.hnmobileframework.base.HNActivity;
import kr.co.fensaza.stub.PushEndpoints;
import kr.co.fensaza.stub.HostRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** J27: an image from the server through Glide, and a file uploaded as multipart form data. */
@RunWith(HostRunner.class)
public class HNLoadImageTest {
    private Application app;

    @Before
    public void setUp() {
        app = HybridTestSupport.start();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadsTheServersImageIntoTheView() throws Exception {
        HNActivity activity = Robolectric.buildActivity(HNActivity.class).setup().get();
        ImageView view = new ImageView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(200, 150));

        HNLoadImage.getInstance(activity).setImage("https://push.example/images/notice.png", view);

        await(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(Color.rgb(30, 100, 200), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void uploadsAFileWithItsFields() throws Exception {
        File file = new File(app.getFilesDir(), "report.txt");
        byte[] content = "학습 보고서\n1장 완료".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        Map<String, Object> param = new HashMap<>();
        param.put("userId", "upuser");
        HashMap<String, Object>[] answer = new HashMap[1];

        HNApiCallMgr api = HNApiCallMgr.getInstance(app);
        api.setOriginFile(true);
        api.requestUrlFileUpload("https://api.example/up/upload", file.getPath(), "file", new HashMap<String, String>(), param, new HNCallback() {
            public void executeSuccess(HashMap<String, Object> result) { answer[0] = result; }
            public void executeFail(HashMap<String, Object> result) { answer[0] = result; }
        });

        await(() -> answer[0] != null);
        JSONObject result = new JSONObject((String) answer[0].get("result"));
        assertTrue(result.getBoolean("success"));
        PushEndpoints.Upload up = PushEndpoints.uploads.get(PushEndpoints.uploads.size() - 1);
        assertEquals("file", up.field);
        assertEquals("report.txt", up.fileName);
        assertEquals("text/plain", up.contentType);
        assertArrayEquals(content, up.content);
        assertEquals("upuser", up.fields.get("userId"));
    }
}
