package kr.co.fensaza.MobileLearningCenterForPantech.Security;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 for Base64FileEncoder / Base64FileDecoder, on plain Java (java.util.Base64), so they run
 * as command-line programs.
 */
public class Base64Coder {

    /**
     * Encodes iLen bytes of in, from iOff, into one line without line breaks.
     */
    public static String encode(byte[] in, int iOff, int iLen) {
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(in, iOff, iOff + iLen));
    }

    /**
     * Decodes base64 text that may be split into lines; CR, LF, tab and space are ignored.
     */
    public static byte[] decodeLines(String s) {
        return Base64.getDecoder().decode(s.replaceAll("[\r\n\t ]", ""));
    }
}
