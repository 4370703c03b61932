/*
 * Checks that the progress dialog can be shown again once the previous one has been dismissed, and
 * that the new dialog carries the new message.
 */
package kr.co.fensaza.edubank.hunetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostRunner.class)
public class BaseActivityTest {

    @Test
    public void aProgressDialogShowsAgainAfterTheLastOneWasDismissed() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        activity.showProgressDialog("인증서 확인 중입니다.");
        activity.dismissProgressDialog();
        // Idling the main looper lets the dismissal complete before the second show call, so the
        // test covers a show that follows a finished dismissal.
        ShadowLooper.idleMainLooper();
        activity.showProgressDialog("로그인 중입니다.");
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title view of the latest dialog must hold the second message, not the first.
        assertEquals("로그인 중입니다.", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
    }
}
