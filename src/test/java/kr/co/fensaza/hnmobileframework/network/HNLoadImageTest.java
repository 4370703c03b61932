/*
 * Tests HNLoadImage and HNApiCallMgr against the stub servers after HybridTestSupport.start has
 * set up the application. One test loads an image URL into an ImageView and checks the colour at
 * the image's centre. Another uploads a file as multipart form data, first through
 * requestUrlFileUpload and then through the shared HNMultipartUrlConnection, and reads back what
 * PushEndpoints recorded. A third posts with caller headers and without them to an /echo route
 * that returns what it received. Callbacks write their result into a slot of an array that await
 * polls, so success and failure both end the wait.
 */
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

import com.android.volley.Request;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import kr.co.fensaza.hnmobileframework.HybridTestSupport;
import kr.co.fensaza.hnmobileframework.base.HNActivity;
import kr.co.fensaza.stub.PushEndpoints;
import kr.co.fensaza.stub.HostRunner;
import kr.co.fensaza.stub.Response;
import kr.co.fensaza.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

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
        // the first screen that asked for the loader has been closed since
        HNLoadImage.getInstance(Robolectric.buildActivity(HNActivity.class).setup().destroy().get());
        // A second, live activity; the loader is asked for again through it after the first
        // activity was destroyed.
        HNActivity activity = Robolectric.buildActivity(HNActivity.class).setup().get();
        ImageView view = new ImageView(activity);
        // Gives the view a 200 by 150 size so the loaded image has bounds to draw into.
        activity.setContentView(view, new ViewGroup.LayoutParams(200, 150));

        HNLoadImage.getInstance(activity).setImage("https://push.example/images/notice.png", view);

        await(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The centre pixel must have the colour rgb(30, 100, 200), read from the middle of the
        // bitmap whatever its size.
        assertEquals(Color.rgb(30, 100, 200), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void uploadsAFileWithItsFields() throws Exception {
        File file = new File(app.getFilesDir(), "report.txt");
        byte[] content = "학습 보고서\n1장 완료".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        Map<String, Object> param = new HashMap<>();
        param.put("userId", "upuser");
        param.put("title", "1장 보고서");
        // A generic array cannot be created directly, so a raw HashMap array is used as a one-slot
        // holder for the callback result.
        HashMap<String, Object>[] answer = new HashMap[1];

        HNApiCallMgr api = HNApiCallMgr.getInstance(app);
        api.setOriginFile(true);
        // Passes an empty header map and "file" as the form field name of the upload.
        api.requestUrlFileUpload("https://api.example/up/upload", file.getPath(), "file", new HashMap<String, String>(), param, new HNCallback() {
            public void executeSuccess(HashMap<String, Object> result) { answer[0] = result; }
            public void executeFail(HashMap<String, Object> result) { answer[0] = result; }
        });

        await(() -> answer[0] != null);
        // Whichever callback ran, the server's answer is read as a JSON string under the "result"
        // key.
        JSONObject result = new JSONObject((String) answer[0].get("result"));
        assertTrue(result.getBoolean("success"));
        // Takes the latest upload PushEndpoints recorded and checks its field name, file name,
        // content type for a .txt file, raw bytes and both form fields.
        PushEndpoints.Upload up = PushEndpoints.uploads.get(PushEndpoints.uploads.size() - 1);
        assertEquals("file", up.field);
        assertEquals("report.txt", up.fileName);
        assertEquals("text/plain", up.contentType);
        assertArrayEquals(content, up.content);
        assertEquals("upuser", up.fields.get("userId"));
        assertEquals("1장 보고서", up.fields.get("title"));

        // the shared instance has no callback to answer; its upload still goes through
        int uploads = PushEndpoints.uploads.size();
        // setUrl returns the shared instance itself, so the calls can be chained.
        HNMultipartUrlConnection shared = HNMultipartUrlConnection.getInstance().setUrl("https://api.example/up/upload");
        shared.setOrigin(true);
        shared.start("file", file.getPath());
        // Waits until the server has recorded one more upload than before this start.
        await(() -> PushEndpoints.uploads.size() == uploads + 1);
        Thread.sleep(500);
        // The sleep and the looper idle let the upload finish and run what it posted to the main
        // thread, although no callback is set on the shared instance.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(content, PushEndpoints.uploads.get(uploads).content);
    }

    /**
     * Builds a callback that stores either outcome in slot i, so two requests can be awaited
     * independently.
     */
    private static HNCallback into(HashMap<String, Object>[] answer, int i) {
        return new HNCallback() {
            public void executeSuccess(HashMap<String, Object> result) { answer[i] = result; }
            public void executeFail(HashMap<String, Object> result) { answer[i] = result; }
        };
    }

    @Test
    public void requestsCarryTheCallersHeadersAndAFormType() throws Exception {
        // The route echoes the Content-Type, Cookie and Authorization headers and the raw body;
        // String.valueOf turns an absent header into "null".
        StubServer.route("POST", "api.example", "/echo", r -> Response.json(new JSONObject()
                .put("type", String.valueOf(r.header("Content-Type"))).put("cookie", String.valueOf(r.header("Cookie")))
                .put("authorization", String.valueOf(r.header("Authorization"))).put("body", r.body())));
        Map<String, Object> param = new HashMap<>();
        param.put("lessonId", "L1");
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("Cookie", "MLSESSION=s1");
        header.put("Authorization", "Bearer t1");
        HashMap<String, Object>[] answer = new HashMap[2];

        HNApiCallMgr api = HNApiCallMgr.getInstance(app);
        // This request passes the caller's header map, including a JSON Content-Type.
        api.requestUrl("https://api.example/echo", Request.Method.POST, header, param, into(answer, 0));
        // This overload takes no header map.
        api.requestUrl("https://api.example/echo", Request.Method.POST, param, into(answer, 1));

        await(() -> answer[0] != null && answer[1] != null);
        JSONObject json = new JSONObject((String) answer[0].get("result"));
        assertEquals("MLSESSION=s1", json.getString("cookie"));
        assertEquals("Bearer t1", json.getString("authorization"));
        // With the JSON Content-Type header, the parameters arrive as a JSON body.
        assertEquals("L1", new JSONObject(json.getString("body")).getString("lessonId"));
        JSONObject form = new JSONObject((String) answer[1].get("result"));
        // Without caller headers, the request is form-encoded and its body starts with
        // lessonId=L1.
        assertTrue(form.getString("type").startsWith("application/x-www-form-urlencoded"));
        assertTrue(form.getString("body").startsWith("lessonId=L1"));
    }
}
