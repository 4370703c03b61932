package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import kr.co.fensaza.MobileLearningCenterForPantech.Cert.CertImportUtility;
import kr.co.fensaza.stub.CertEndpoints;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the certificate tests: waiting for the app's background work, importing a certificate. */
final class CertTestSupport {
    static final String USER = "certuser";
    static final String IDN = "8001011234567";
    static final String NAME = "홍길동";
    static final String PASSWORD = "cert-pass!1";

    /** Runs the main looper until the condition holds (background replies are posted to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The import as the app does it: the relay's auth code, the PC sends, the phone takes the PKCS#12. */
    static CertEndpoints.Issued importCertificate() throws Exception {
        String[] result = new String[2];
        CertImportUtility u = new CertImportUtility(new CertImportUtility.OnRelayAuthEventListener() {
            public void onGetAuthCodeSuccess(String authCode, int countTime) { result[0] = authCode; }
            public void onGetAuthCodeFailure(String message) { result[0] = "fail " + message; }
            public void onCertImportSuccess(String subjectDN) { result[1] = subjectDN; }
            public void onCertImportFailure(String message) { result[1] = "fail " + message; }
        }, RuntimeEnvironment.getApplication());
        u.getAuthInfo();
        await(() -> result[0] != null);
        CertEndpoints.Issued issued = CertEndpoints.sendFromPc(result[0], USER, IDN, NAME, PASSWORD, true);
        u.doCertImport(PASSWORD, result[0]);
        await(() -> result[1] != null);
        assertTrue(result[1], !result[1].startsWith("fail"));
        return issued;
    }
}
