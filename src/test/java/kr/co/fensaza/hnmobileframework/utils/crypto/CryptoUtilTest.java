package kr.co.fensaza.hnmobileframework.utils.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.pm.PackageManager;

import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class CryptoUtilTest {
    private Application app;

    /** StubHost gives the device an ANDROID_ID and the package its signing certificate. */
    @Before
    public void setUp() throws Exception {
        StubHost.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void deviceCryptoRoundTrips() throws Exception {
        String enc = CryptoUtil.deviceEncrypt(app, "tester01 홍길동");
        assertNotEquals("tester01 홍길동", enc);
        assertEquals("tester01 홍길동", CryptoUtil.deviceDecrypt(app, enc));
        assertEquals("abc", new Crypto(app).deviceDecrypt(new Crypto(app).deviceEncrypt("abc".getBytes("UTF-8"))));
        // The first read of a value never stored.
        assertNull(CryptoUtil.deviceDecrypt(app, null));
        assertNull(CryptoUtil.deviceEncrypt(app, null));
    }

    @Test
    public void keyStoreCryptoRoundTrips() {
        StoreUtil store = StoreUtil.getInstance(app);
        String enc = store.encrypt("refresh-token-1");
        assertNotEquals("refresh-token-1", enc);
        assertEquals("refresh-token-1", store.decrypt(enc));
        // more than the RSA key can take: no text comes back as if it were encrypted
        assertNull(store.encrypt("x".repeat(300)));
    }
}
