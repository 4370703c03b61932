/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, exchanging ciphertext as
 * Base64 text. The key comes from a string resource read once in the constructor, and the IV is
 * derived from that same string on every call. As a result, encode and decode need only the
 * Context-supplied resource to agree.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Cert;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.fensaza.MobileLearningCenterForPantech.R;

public class AES256Util {
    private final SecretKeySpec keySpec;
    private final String _key;

    public AES256Util(Context context) throws UnsupportedEncodingException {
        this._key = context.getString(R.string.iv_key);
        // Cipher.init accepts the key only if the UTF-8 byte length of the resource string is 16,
        // 24 or 32; a 32-byte string gives AES-256.
        this.keySpec = new SecretKeySpec(_key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    //AES256 암호화
    public String encode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] textBytes = str.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is the same on every call, so an identical plaintext always encodes to identical
        // Base64 text, and decode needs no stored IV.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(getIV()));
        // Base64.DEFAULT inserts line breaks into long output and ends it with a newline; decode
        // uses the same flag and accepts them.
        return Base64.encodeToString(cipher.doFinal(textBytes), Base64.DEFAULT);
    }

    //AES256 복호화
    public String decode(String encryptedData) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(getIV()));
        byte[] cipherTextBytes = Base64.decode(encryptedData, Base64.DEFAULT);
        // A wrong key or damaged input usually surfaces here as BadPaddingException rather than as
        // garbled text.
        return new String(cipher.doFinal(cipherTextBytes), StandardCharsets.UTF_8);
    }

    private byte[] getIV() throws UnsupportedEncodingException {
        // substring throws StringIndexOutOfBoundsException if the key has fewer than 16
        // characters. The 16 characters give a 16-byte IV only when each is one byte in UTF-8;
        // otherwise init rejects the IvParameterSpec.
        String iv = getSecretKey().substring(0, 16);
        return iv.getBytes(StandardCharsets.UTF_8);
    }

    private String getSecretKey(){
        return this._key;
    }
}
