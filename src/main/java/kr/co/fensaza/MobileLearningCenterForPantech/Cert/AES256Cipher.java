package kr.co.fensaza.MobileLearningCenterForPantech.Cert;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * AES256Util (same key, same text form) for callers that handle no checked exceptions, such as
 * the login table. A failure comes out as an IllegalStateException.
 */
public class AES256Cipher {
    private final AES256Util aes256Util;

    public AES256Cipher(Context context) {
        try {
            this.aes256Util = new AES256Util(context);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    //AES256 암호화
    public String encode(String str) {
        try {
            return aes256Util.encode(str);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    //AES256 복호화
    public String decode(String encryptedData) {
        try {
            return aes256Util.decode(encryptedData);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
