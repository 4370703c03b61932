package kr.co.fensaza.hnmobileframework.utils.crypto;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Static wrappers over Crypto's device-bound AES. A null value, or one that cannot be
 * encrypted or decrypted, gives null.
 */
public class CryptoUtil {

    public static String deviceEncrypt(Context context, String value) {
        if (value == null) {
            return null;
        }
        try {
            return new Crypto(context).deviceEncrypt(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String deviceDecrypt(Context context, String value) {
        if (value == null) {
            return null;
        }
        try {
            return new Crypto(context).deviceDecrypt(value);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
