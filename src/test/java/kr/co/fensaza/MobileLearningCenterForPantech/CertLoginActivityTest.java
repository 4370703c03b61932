/*
 * Tests certificate login against the stub server. setUp logs in as the certificate user and
 * imports one certificate. openAndPick opens CertLoginActivity with a home URL, waits for the
 * loading dialog to close, selects the first row and types a password. The three tests cover a
 * correct password, a wrong password and a server that answers 503.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import static kr.co.fensaza.MobileLearningCenterForPantech.CertTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.stub.CertEndpoints;
import kr.co.fensaza.stub.Response;
import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.StubServer;
import kr.co.fensaza.stub.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class CertLoginActivityTest {
    /**
     * Passed in as "homeUrl" and expected back unchanged as "returnUrl" after a successful login.
     */
    private static final String HOME_URL = "http://m.learning.example/study/cert";
    /**
     * Kept so the row's expiry date can be compared with the signing certificate's notAfter.
     */
    private CertEndpoints.Issued issued;

    @Before
    public void setUp() throws Exception {
        StubHost.setUp();
        BaseCommon.LoginID = CertTestSupport.USER;
        issued = CertTestSupport.importCertificate();
    }

    /** Opens the screen, waits for the server certificate, picks the first row and types the password. */
    private CertLoginActivity openAndPick(String password) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CertLoginActivity.class).putExtra("homeUrl", HOME_URL);
        CertLoginActivity a = Robolectric.buildActivity(CertLoginActivity.class, intent).setup().get();
        // Right after setup the latest dialog is the loading one, and its closing marks the server
        // certificate's arrival.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        await(() -> !loading.isShowing());
        ListView list = a.findViewById(R.id.certList);
        // Lays out the rows, so both the item click and getChildAt in the first test work.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        ((EditText) a.findViewById(R.id.txtCertPassword)).setText(password);
        return a;
    }

    @Test
    public void importedCertificateIsListedAndTheRightPasswordLogsIn() throws Exception {
        CertLoginActivity a = openAndPick(CertTestSupport.PASSWORD);
        ListView list = a.findViewById(R.id.certList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals(CertTestSupport.NAME, ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        // "TestSign" matches the issuer folder the import wrote the certificate under.
        assertEquals("TestSign", ((TextView) row.findViewById(R.id.txtOrgName)).getText().toString());
        // The expiry date is the signing certificate's notAfter formatted as yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(issued.signCert.getNotAfter()),
                ((TextView) row.findViewById(R.id.txtExpireDate)).getText().toString());

        a.findViewById(R.id.btnLogin).performClick();
        await(a::isFinishing);
        // Only the latest recorded login is checked, and it must read "true" followed by the user
        // id.
        assertEquals("true " + CertTestSupport.USER, CertEndpoints.logins.get(CertEndpoints.logins.size() - 1));
        // On success the screen finishes with RESULT_LOGIN_SUCCESS and returns the home URL as
        // "returnUrl".
        assertEquals(CertLoginActivity.RESULT_LOGIN_SUCCESS, shadowOf(a).getResultCode());
        assertEquals(HOME_URL, shadowOf(a).getResultIntent().getStringExtra("returnUrl"));
    }

    @Test
    public void wrongPasswordShowsTheMismatchMessage() throws Exception {
        CertLoginActivity a = openAndPick("wrong-pass");
        a.findViewById(R.id.btnLogin).performClick();
        // alertMessage stays null while only the loading dialog exists, so this waits for the
        // error alert itself.
        await(() -> alertMessage() != null);
        // Only the start is compared: the mismatch text and a newline, with more text after it.
        assertTrue(alertMessage(), alertMessage().startsWith("인증서 비밀번호가 일치하지 않습니다.\n"));
        assertFalse(a.isFinishing());
    }

    /** The message of the latest alert that has one (the loading dialog has none). */
    private static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence m = d == null ? null : shadowOf(d).getMessage();
        // Treats a null and an empty message alike, which skips the loading dialog.
        return m == null || m.length() == 0 ? null : m.toString();
    }

    @Test
    public void failedLoginRequestShowsTheDefaultMessage() throws Exception {
        // The login server answers with nothing (as when the network fails): HttpData.data stays "".
        StubServer.route("POST", "cert.learning.example", "/cert/CertLogin", r -> Response.status(503, ""));
        CertLoginActivity a = openAndPick(CertTestSupport.PASSWORD);
        // Counted before the tap, so only a toast shown after it ends the wait.
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.btnLogin).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("인증서 로그인이 실패되었습니다.", ShadowToast.getTextOfLatestToast());
    }
}
