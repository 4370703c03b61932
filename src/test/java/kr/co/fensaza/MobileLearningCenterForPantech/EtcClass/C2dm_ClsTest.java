package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Map;

import kr.co.fensaza.MobileLearningCenterForPantech.MainActivity;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.hnmobileframework.HybridTestSupport;
import kr.co.fensaza.stub.PushEndpoints;
import kr.co.fensaza.stub.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** J25: the legacy C2DM push: register, send through ClientLogin and C2DM send, and the message on the device. */
@RunWith(HostRunner.class)
public class C2dm_ClsTest {
    @Test
    public void registersSendsAndShowsThePush() {
        Application app = HybridTestSupport.start();

        // register: the device's C2DM service gets REGISTER and answers REGISTRATION with an id
        new C2dm_Cls(app, null, 1);
        Intent register = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> "com.google.android.c2dm.intent.REGISTER".equals(i.getAction())).findFirst().get();
        String regId = PushEndpoints.c2dmRegister(app.getPackageName(), register.getStringExtra("sender"));
        new C2dm_Cls(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", regId)).handleRegistration();
        assertEquals(regId, BaseApplication.getRegistId());

        // send: ClientLogin's token, then C2DM send (HTTPS) to the registered id
        int before = PushEndpoints.c2dmMessages.size();
        new C2dm_Cls(app, null, "시험 안내", "내일 시험이 있습니다.");
        assertEquals(before + 1, PushEndpoints.c2dmMessages.size());
        Map<String, String> sent = PushEndpoints.c2dmMessages.get(before);
        assertEquals(regId, sent.get("registration_id"));
        assertEquals("시험 안내", sent.get("data.title"));
        assertEquals("sender@mail.example", sent.get("sender"));

        // the device receives it: the message is shown and the app opens
        new C2dm_Cls(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", sent.get("data.msg"))).handleMessage();
        assertEquals("내일 시험이 있습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
