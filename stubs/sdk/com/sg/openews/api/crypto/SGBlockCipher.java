/*
 * Stand-in for com.sg.openews.api.crypto.SGBlockCipher of the certificate crypto SDK: a block cipher
 * named like "SEED/CBC/PKCS5" keyed by an SGSecretKey (key and IV).
 */
package com.sg.openews.api.crypto;

import com.sg.openews.api.SGAPI;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SGBlockCipher
{
    /** Mode value of init for encryption; any other value decrypts. */
    public static final int ENCRYPT = 1;

    private final String algorithm;
    private final Cipher cipher;

    public SGBlockCipher(String transformation) throws GeneralSecurityException
    {
        String[] parts = transformation.split("/");
        this.algorithm = parts[0];
        String padding = (parts.length > 2) ? parts[2] : "PKCS5";
        if (!padding.endsWith("Padding"))
            padding += "Padding";
        this.cipher = Cipher.getInstance(algorithm + "/" + ((parts.length > 1) ? parts[1] : "CBC") + "/" + padding, SGAPI.provider());
    }

    public void init(int mode, SGSecretKey key) throws GeneralSecurityException
    {
        cipher.init((mode == ENCRYPT) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key.getKey(), algorithm), new IvParameterSpec(key.getIv()));
    }

    public byte[] doFinal(byte[] data) throws GeneralSecurityException
    {
        return cipher.doFinal(data);
    }
}
