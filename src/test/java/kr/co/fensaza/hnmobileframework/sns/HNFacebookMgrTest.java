package kr.co.fensaza.hnmobileframework.sns;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.facebook.internal.FacebookInitProvider;

import kr.co.fensaza.hnmobileframework.base.HNActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J24: a link share through the Facebook share library, on a host without the Facebook app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HNFacebookMgrTest {
    @Test
    public void shareLink() {
        // What the system does at process start: the manifest's providers, here the Facebook SDK's own.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "kr.co.fensaza.MobileLearningCenterForPantech.FacebookInitProvider");
        HNActivity activity = Robolectric.buildActivity(HNActivity.class).setup().get();
        String[] result = new String[1];
        HNFacebookMgr mgr = HNFacebookMgr.getInstance(activity, new HNSnsCallBack() {
            public void onSuccess() { result[0] = "success"; }
            public void onFail(String msg) { result[0] = "fail " + msg; }
        });
        mgr.doShare("https://m.learning.example/lecture/1");
        System.out.println("FB: started " + org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivityForResult());
        assertEquals(null, result[0]);
    }
}
