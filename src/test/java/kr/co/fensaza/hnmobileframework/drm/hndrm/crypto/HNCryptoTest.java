package kr.co.fensaza.hnmobileframework.drm.hndrm.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.os.Environment;

import java.util.Arrays;

import kr.co.fensaza.stub.StubHost;
import kr.co.fensaza.stub.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(HostRunner.class)
public class HNCryptoTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubHost.setUp();
    }

    /** The AES-GCM key made in AndroidKeyStore on first use encrypts, and the IV it hands back decrypts. */
    @Test
    public void aesKeyFromKeystoreRoundTrips() {
        HNCrypto crypto = new HNCrypto(app, "aes-" + System.nanoTime());
        byte[] iv = new byte[12];
        byte[] sealed = crypto.encryptData("강의 123||path", iv, 1);
        assertNotNull(sealed);
        assertFalse(Arrays.equals(new byte[12], iv));
        assertEquals("강의 123||path", crypto.decryptData(sealed, iv, 1));
        byte[] otherIv = iv.clone();
        otherIv[0] ^= 1;
        assertEquals("", crypto.decryptData(sealed, otherIv, 1));
    }

    /** The RSA pair: public key kept in the file, private key in AndroidKeyStore. */
    @Test
    public void rsaPairFromKeystoreRoundTrips() {
        HNCrypto crypto = new HNCrypto(app, "rsa-" + System.nanoTime());
        byte[] sealed = crypto.encryptData("kr.co.fensaza||42", 1);
        assertNotNull(sealed);
        assertEquals("kr.co.fensaza||42", crypto.decryptData(sealed, 1));

        // The public key file is internal: a phone without external storage keeps it, and with it the pair.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        app.deleteFile(HNCrypto.PUBLIC_KEY_FILENAME);
        sealed = crypto.encryptData("first", 1);
        crypto.encryptData("second", 1);
        assertEquals("first", crypto.decryptData(sealed, 1));
    }

    /** The AES key and the RSA pair asked for under one alias: each keeps its own, whichever came first. */
    @Test
    public void aesKeyAndRsaPairUnderOneAliasBothDecrypt() {
        byte[] iv = new byte[12];
        HNCrypto crypto = new HNCrypto(app, "both-" + System.nanoTime());
        byte[] aes = crypto.encryptData("aes first", iv, 1);
        byte[] rsa = crypto.encryptData("rsa after", 1);
        assertEquals("aes first", crypto.decryptData(aes, iv, 1));
        assertEquals("rsa after", crypto.decryptData(rsa, 1));

        crypto = new HNCrypto(app, "later-" + System.nanoTime());
        app.deleteFile(HNCrypto.PUBLIC_KEY_FILENAME);
        rsa = crypto.encryptData("rsa first", 1);
        aes = crypto.encryptData("aes after", iv, 1);
        assertNotNull(aes);
        assertEquals("aes after", crypto.decryptData(aes, iv, 1));
        assertEquals("rsa first", crypto.decryptData(rsa, 1));
    }
}
