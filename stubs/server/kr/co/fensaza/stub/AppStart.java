/*
 * Drives one launch: after StubHost.setUp it resolves the launcher activity by intent and builds
 * it with Robolectric. Every 100 ms it idles the main looper, taps away the notice and prints the
 * screen. It then follows the next started intent, taken from the current activity first and the
 * application second. The loop stops after 60 seconds, or once the home activity has shown a
 * loaded WebView URL on two polls, which gives its page one more poll. Screens print only when
 * they differ from the last one. The final screen, with any showing dialog drawn centred on top,
 * is saved as a PNG in the folder of the stub.keystore path (target by default).
 */
package kr.co.fensaza.stub;

// Stand-in for the phone's launcher and its user: starts the stub server, launches the manifest's
// MAIN/LAUNCHER activity under Robolectric as a launcher would, lets the boot run, starts each
// activity the app asks for, and prints what each screen shows (activity, visible texts, dialogs,
// toasts, the WebView's URL). It saves a PNG of the last screen. The user's part: the runtime
// permissions are granted, the phone has free storage, and the permission notice is closed through its own close:// link.
// It holds no app logic. Run it with the README's start command (mvn ... -Dtest=AppStart).

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final String HOME = "kr.co.fensaza.MobileLearningCenterForPantech.HomeActivity";
    private String lastScreen = "";

    @Test
    public void start() throws Exception {
        StubHost.setUp();
        Application app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000); // the phone's free storage
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity current = start(launch);

        long end = System.currentTimeMillis() + 60_000;
        boolean homeSettled = false;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            closePermissionNotice(current);
            print(current);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = start(next);
            } else if (current.getClass().getName().equals(HOME) && url(current.getWindow().getDecorView()) != null) {
                if (homeSettled) break;
                homeSettled = true;
            }
        }
        File html = new File(app.getFilesDir(), "html");
        System.out.println("== the phone's files/html: " + java.util.Arrays.toString(html.list()));
        save(current, new File(new File(System.getProperty("stub.keystore", "target/x")).getParentFile(), "start-last-screen.png"));
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("== start " + type.getSimpleName() + " " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The user's tap on the notice's own close link. */
    private void closePermissionNotice(Activity activity) {
        if (!(activity instanceof FragmentActivity)) return;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) {
                WebView notice = find(f.getView(), WebView.class);
                if (notice != null && notice.getUrl() != null) {
                    System.out.println("   (user taps close:// on " + notice.getUrl() + ")");
                    shadowOf(notice).getWebViewClient().shouldOverrideUrlLoading(notice, "close://");
                }
            }
        }
    }

    private void print(Activity activity) {
        StringBuilder screen = new StringBuilder("-- " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + "\n");
        texts(activity.getWindow().getDecorView(), screen);
        String url = url(activity.getWindow().getDecorView());
        if (url != null) screen.append("   web: ").append(url).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("   dialog:\n");
            texts(dialog.getWindow().getDecorView(), screen);
        }
        if (ShadowToast.getLatestToast() != null) screen.append("   toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        if (!screen.toString().equals(lastScreen)) System.out.print(screen);
        lastScreen = screen.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("   text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            out.append("   progress: ").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static String url(View root) {
        WebView web = find(root, WebView.class);
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return type.cast(view);
        if (view instanceof ViewGroup) {
            List<View> children = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) children.add(((ViewGroup) view).getChildAt(i));
            for (View child : children) {
                T found = find(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            canvas.drawARGB(0, 0, 0, 0);
            window.draw(canvas);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== last screen saved to " + png.getCanonicalPath());
    }
}
