/*
 * Checks that AES256Util round-trips a mixed Korean and ASCII password: the encoded text differs
 * from the input and decodes back to it.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.robolectric.RuntimeEnvironment;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class AES256UtilTest {
    @Test
    public void encodeThenDecodeGivesTheTextBack() throws Exception {
        AES256Util util = new AES256Util(RuntimeEnvironment.getApplication());
        String encoded = util.encode("사용자 pw!1");
        assertNotEquals("사용자 pw!1", encoded);
        assertEquals("사용자 pw!1", util.decode(encoded));
    }
}
