package kr.co.fensaza.MobileLearningCenterForPantech.Security;

import android.util.Base64;

/**
 * Base64 for Base64FileEncoder / Base64FileDecoder, on android.util.Base64.
 */
public class Base64Coder {

    /**
     * Encodes iLen bytes of in, from iOff, into one line without line breaks.
     */
    public static String encode(byte[] in, int iOff, int iLen) {
        return Base64.encodeToString(in, iOff, iLen, Base64.NO_WRAP);
    }

    /**
     * Decodes base64 text that may be split into lines; CR, LF, tab and space are ignored.
     */
    public static byte[] decodeLines(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
