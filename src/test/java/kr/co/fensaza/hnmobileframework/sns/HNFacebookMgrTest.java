package kr.co.fensaza.hnmobileframework.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.fragment.app.DialogFragment;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;

import kr.co.fensaza.hnmobileframework.base.HNActivity;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** J24: a link share through the Facebook share library, on a host without the Facebook app. */
@RunWith(HostRunner.class)
public class HNFacebookMgrTest {
    @Test
    public void shareLink() {
        // What the system does at install and process start: the manifest's INTERNET permission, its providers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "kr.co.fensaza.MobileLearningCenterForPantech.FacebookInitProvider");
        HNActivity activity = Robolectric.buildActivity(HNActivity.class).setup().get();
        String[] result = new String[1];
        HNFacebookMgr mgr = HNFacebookMgr.getInstance(activity, new HNSnsCallBack() {
            public void onSuccess() { result[0] = "success"; }
            public void onFail(String msg) { result[0] = "fail " + msg; }
        });
        mgr.doShare("https://m.learning.example/lecture/1");

        // No Facebook app here: the library opens its own web share dialog in FacebookActivity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertNull(result[0]);

        // The user closes that dialog; its result comes back through the host's onActivityResult.
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, started.intent).setup().get();
        DialogFragment dialog = (DialogFragment) facebook.getCurrentFragment();
        dialog.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        mgr.onActivityResult(started.requestCode, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertEquals("fail cancel", result[0]);
    }
}
