/*
 * Stand-in for com.sg.openews.api.crypto.SGRsaCipher of the certificate crypto SDK: RSA (PKCS#1 v1.5
 * padding) encryption with a certificate's public key.
 */
package com.sg.openews.api.crypto;

import com.sg.openews.api.SGAPI;
import com.sg.openews.api.key.SGCertificate;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class SGRsaCipher
{
    private final Cipher cipher;

    public SGRsaCipher(String algorithm) throws GeneralSecurityException
    {
        this.cipher = Cipher.getInstance(algorithm + "/ECB/PKCS1Padding", SGAPI.provider());
    }

    public void init(SGCertificate cert) throws GeneralSecurityException
    {
        cipher.init(Cipher.ENCRYPT_MODE, cert.getX509Certificate().getPublicKey());
    }

    public byte[] doFinal(byte[] data) throws GeneralSecurityException
    {
        return cipher.doFinal(data);
    }
}
