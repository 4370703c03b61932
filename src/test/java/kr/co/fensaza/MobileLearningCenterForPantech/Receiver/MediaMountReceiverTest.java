package kr.co.fensaza.MobileLearningCenterForPantech.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import kr.co.fensaza.edubank.hunetlib.storage.CommonVo;
import kr.co.fensaza.edubank.hunetlib.storage.PreferencesManager;

@RunWith(HostRunner.class)
public class MediaMountReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferencesManager prefs = new PreferencesManager(app);

    private boolean afterBroadcast(String action) {
        CommonVo on = prefs.getCommon();
        on.setUseSdCard(true);
        prefs.setCommon(on);
        ShadowToast.reset();
        // The system sends it with the volume's file: URI; Robolectric registers the manifest's receivers
        // by their actions only, so here it goes without one.
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
        return prefs.getCommon().isUseSdCard();
    }

    @Test
    public void removedCardTurnsTheSdSettingOffAndTellsTheUser() {
        ShadowLooper.idleMainLooper();
        assertFalse(afterBroadcast(Intent.ACTION_MEDIA_UNMOUNTED));
        assertEquals("SD 카드가 분리 되었습니다.", ShadowToast.getTextOfLatestToast());

        // Mounted storage that is no removable card: the SD setting goes off, silently.
        assertFalse(afterBroadcast(Intent.ACTION_MEDIA_MOUNTED));
        assertNull(ShadowToast.getLatestToast());
    }
}
