package kr.co.fensaza.MobileLearningCenterForPantech.Cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AES256UtilTest {
    @Test
    public void encodeThenDecodeGivesTheTextBack() throws Exception {
        AES256Util util = new AES256Util(RuntimeEnvironment.getApplication());
        String encoded = util.encode("사용자 pw!1");
        assertNotEquals("사용자 pw!1", encoded);
        assertEquals("사용자 pw!1", util.decode(encoded));
    }
}
