/*
 * Encrypts and decrypts bytes with AES/CBC. The key comes from a SHA-1 hash of the app's signing
 * certificate and the IV from the device's Android ID, so data can be read back only by an app
 * with the same signature on the same device. deviceEncrypt and deviceDecrypt wrap CipherByDevice
 * with Base64, and a constructor call must come first to supply the Context.
 */
package kr.co.fensaza.hnmobileframework.utils.crypto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";

    /**
     * Static, so every instance shares the Context from the latest constructor call.
     */
    private static Context ctx;

    public Crypto(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Rebuilds the key and IV on every call, so encryption and decryption derive identical values
     * on the same device with the same signature.
     */
    private byte [] CipherByDevice(byte param[], int cypherMode) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException {
        //기기 고유 번호
        String androidID = Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);

        //키 토대로 key spec 생성
        SecretKeySpec key = new SecretKeySpec(makeKey(getSignInfo(ctx)), ALGORITHM);

        Cipher cipher = null;
        byte[] encryptedTextBytes = null;

        //기기 고유 번호로 initial vector spec 생성
        AlgorithmParameterSpec IV = new IvParameterSpec(androidID.getBytes());

        cipher = Cipher.getInstance(TRANSFORMATION);
        // AES needs a 16-byte IV, so init throws InvalidAlgorithmParameterException unless the
        // Android ID's bytes number exactly 16.
        cipher.init(cypherMode, key, IV);
        // A wrong key or IV during decryption usually shows up here as a BadPaddingException from
        // the PKCS5 padding check.
        encryptedTextBytes = cipher.doFinal(param);

        return encryptedTextBytes;
    }

    public String deviceEncrypt(byte [] plain) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException {
        byte [] encrypted = CipherByDevice(plain , Cipher.ENCRYPT_MODE);
        return Base64.encodeToString(encrypted,Base64.DEFAULT);
    }

    public String deviceDecrypt(String encoded) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException {
        byte [] decrypted = CipherByDevice(Base64.decode(encoded,Base64.DEFAULT) , Cipher.DECRYPT_MODE);
        // Turns the bytes into text using the platform default charset.
        return new String(decrypted);
    }



    /**
     * Returns the first signing certificate's SHA-1 digest as unwrapped Base64, where the 20
     * digest bytes become 28 characters. It returns null when no PackageInfo comes back, and an
     * empty string when the lookup or hashing fails.
     */
    private String getSignInfo(Context context) {
        String signHash = "";
        try {
            //누구의 사인 정보를 가져올 것인가를 결정해야 한다.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            if (packageInfo == null) return null;

            for (Signature signature : packageInfo.signatures) {

                MessageDigest md = MessageDigest.getInstance("SHA");

                md.update(signature.toByteArray());

                signHash = Base64.encodeToString(md.digest(),Base64.NO_WRAP);
                if (!TextUtils.isEmpty(signHash)) {
                    return signHash;
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return signHash;
    }

    private byte[] makeKey (String orgKey) {
        // Appending the first four characters turns 28 characters into 32 bytes, which is an
        // AES-256 key. An input shorter than four characters makes substring throw.
        orgKey += orgKey.substring(0,4);
        return orgKey.getBytes();
    }
}
