package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(HostRunner.class)
public class CertImportGuideActivityTest {
    @Test
    public void certcopyLinkOpensStep1AndHandsItsResultToTheGuidesCaller() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CertImportGuideActivity guide = Robolectric.setupActivity(CertImportGuideActivity.class);
        WebView web = guide.findViewById(R.id.wv_cert_import_guide);
        assertEquals("file:///android_asset/html/cert_guide_info.html", shadowOf(web).getLastLoadedUrl());

        // true means the WebView does not load the link; the guide acts on it instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "certcopy://"));
        ShadowActivity.IntentForResult next = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(CertImportStep01Activity.class.getName(), next.intent.getComponent().getClassName());
        // Step 1 is started in the guide's place: its home result goes to whoever started the guide.
        assertTrue((next.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The guide finishes right away, which is why step 1's result has to be forwarded rather
        // than returned to the guide.
        assertTrue(guide.isFinishing());
    }
}
