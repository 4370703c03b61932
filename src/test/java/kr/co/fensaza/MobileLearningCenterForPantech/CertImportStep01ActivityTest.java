/*
 * Tests import steps 1 and 2 against the stub certificate relay. openStep1 builds step 1 and waits
 * until its auth code is shown. importWithStep2 follows Next to step 2, types the password, taps
 * Import and waits for a new toast. The tests send a PKCS#12 through CertEndpoints.sendFromPc with
 * or without CA certificates, then check the saved files, the result codes passed back and the
 * refetch of an expired code. step1 is a field so tearDown can pause it after each test.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import static kr.co.fensaza.MobileLearningCenterForPantech.CertTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.kica.android.vo.CertPath;

import java.io.File;

import kr.co.fensaza.stub.CertEndpoints;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class CertImportStep01ActivityTest {
    private ActivityController<CertImportStep01Activity> step1;
    private Intent toStep2;

    @Before
    public void setUp() {
        StubHost.setUp();
    }

    @After
    public void tearDown() {
        // Null when a test failed before step 1 was built.
        if (step1 != null) step1.pause();
    }

    /** Step 1 as shown: its auth code without the dashes, once the relay answered. */
    private String openStep1() throws Exception {
        step1 = Robolectric.buildActivity(CertImportStep01Activity.class).setup();
        TextView code = step1.get().findViewById(R.id.txtAuthCode);
        await(() -> code.length() > 0);
        // The bare twelve digits are what the tests pass to sendFromPc, for example 1234-5678-9012
        // becomes 123456789012.
        return code.getText().toString().replace("-", "");
    }

    /** Step 2 from step 1's Next, with the password typed and Import tapped; returns step 2 once it reported. */
    private CertImportStep02Activity importWithStep2() throws Exception {
        step1.get().findViewById(R.id.btnNext).performClick();
        // Kept so the test can later hand step 2's result back to step 1 with the same intent.
        toStep2 = shadowOf(step1.get()).getNextStartedActivity();
        CertImportStep02Activity step2 = Robolectric.buildActivity(CertImportStep02Activity.class, toStep2).setup().get();
        ((EditText) step2.findViewById(R.id.txtCertPassword)).setText(CertTestSupport.PASSWORD);
        // The wait needs a toast different from this one; a repeat of the same text would not end
        // it.
        String before = ShadowToast.getTextOfLatestToast();
        step2.findViewById(R.id.btnImport).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(before));
        return step2;
    }

    private File certFolder(CertEndpoints.Issued issued) {
        // The folder is the internal cert path plus "TestSign/USER/" plus the subject name of the
        // issued signing certificate.
        return new File(CertPath.getCertpathInternal(RuntimeEnvironment.getApplication()) + "TestSign/USER/"
                + issued.signCert.getSubjectX500Principal().getName() + "/");
    }

    @Test
    public void certificateSentFromThePcIsSavedAndStepsGoHome() throws Exception {
        String code = openStep1();
        assertTrue(((TextView) step1.get().findViewById(R.id.txtAuthCode)).getText().toString().matches("\\d{4}-\\d{4}-\\d{4}"));
        // The countdown is shown as mm:ss, and right after the fetch its minutes are 02 or 03.
        assertTrue(((TextView) step1.get().findViewById(R.id.txtExpireTime)).getText().toString().matches("0[23]:\\d\\d"));
        // The final true includes CA certificates in the PKCS#12; the failure test passes false.
        CertEndpoints.Issued issued = CertEndpoints.sendFromPc(code, CertTestSupport.USER, CertTestSupport.IDN,
                CertTestSupport.NAME, CertTestSupport.PASSWORD, true);

        CertImportStep02Activity step2 = importWithStep2();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("인증서 복사에 성공하였습니다."));
        assertEquals(CertImportStep02Activity.RESULT_MOVE_HOME, shadowOf(step2).getResultCode());
        // All five files must exist: signing key and certificate, key-management key and
        // certificate, and CaPubs.
        for (String f : new String[]{"signPri.key", "signCert.der", "kmPri.key", "kmCert.der", "CaPubs"})
            assertTrue(f, new File(certFolder(issued), f).isFile());

        // Returns step 2's RESULT_MOVE_HOME to step 1, which must then finish with its own
        // RESULT_MOVE_HOME.
        shadowOf(step1.get()).receiveResult(toStep2, shadowOf(step2).getResultCode(), null);
        assertTrue(step1.get().isFinishing());
        assertEquals(CertImportStep01Activity.RESULT_MOVE_HOME, shadowOf(step1.get()).getResultCode());
    }

    @Test
    public void pkcs12WithoutCaCertificatesFailsBeforeAnyFileIsWritten() throws Exception {
        String code = openStep1();
        CertEndpoints.Issued issued = CertEndpoints.sendFromPc(code, CertTestSupport.USER, CertTestSupport.IDN,
                CertTestSupport.NAME, CertTestSupport.PASSWORD, false);
        CertImportStep02Activity step2 = importWithStep2();
        assertEquals("인증서를 얻는데 실패하였습니다.", ShadowToast.getTextOfLatestToast());
        // Step 2 stays open after the failure, and no key file is written.
        assertFalse(step2.isFinishing());
        assertFalse(new File(certFolder(issued), "signPri.key").exists());
    }

    @Test
    public void expiredAuthCodeIsFetchedAgain() throws Exception {
        // Shortens the code's lifetime to 1.5 seconds so it expires while the test waits.
        CertEndpoints.validMillis = 1500;
        // Counted before opening, so the first fetch and the refetch together add exactly two
        // codes.
        int before = CertEndpoints.codes.size();
        String first = openStep1();
        // Left for another app and come back to before it expires: the countdown goes on.
        step1.pause().resume();
        TextView code = step1.get().findViewById(R.id.txtAuthCode);
        await(() -> code.length() > 0 && !code.getText().toString().replace("-", "").equals(first));
        assertEquals("인증서 번호가 만료되어 다시 가져옵니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 2, CertEndpoints.codes.size());
        assertNotEquals(first, code.getText().toString().replace("-", ""));
    }
}
