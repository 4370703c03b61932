/*
 * Imports two certificates, opens the delete screen, selects the first row and confirms the delete
 * through the dialog. It then checks that the list shrank and that the certificate's folder is
 * gone from disk. A further delete with nothing selected must only show the selection toast.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import com.kica.android.util.CertSet;

import java.io.File;

import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class CertDeleteActivityTest {
    @Test
    public void confirmedDeleteRemovesTheCertificateFromListAndDisk() throws Exception {
        StubHost.setUp();
        // Two imports, so after one delete a row is still left and the list change can be seen.
        CertTestSupport.importCertificate();
        CertTestSupport.importCertificate();
        CertDeleteActivity a = Robolectric.setupActivity(CertDeleteActivity.class);
        ListView list = a.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // The folder path is read from the first row before deleting, because the row is gone
        // afterwards.
        File folder = new File(((CertSet) list.getAdapter().getItem(0)).getCertPath());
        assertTrue(new File(folder, "signPri.key").isFile());

        shadowOf(list).performItemClick(0);
        a.findViewById(R.id.btn_cert_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the dialog's click before the list and disk are checked.
        ShadowLooper.idleMainLooper();

        assertEquals(1, list.getAdapter().getCount());
        assertFalse(folder.exists());

        // Deleted, nothing is selected: the next delete asks for a certificate first.
        a.findViewById(R.id.btn_cert_delete).performClick();
        assertEquals("삭제 할 인증서를 선택해 주세요.", ShadowToast.getTextOfLatestToast());
    }
}
