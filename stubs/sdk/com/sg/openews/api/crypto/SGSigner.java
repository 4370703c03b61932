/*
 * Stand-in for com.sg.openews.api.crypto.SGSigner of the certificate crypto SDK: a plain (PKCS#1)
 * signature with the certificate's signature algorithm, e.g. SHA256WITHRSA.
 */
package com.sg.openews.api.crypto;

import com.sg.openews.api.SGAPI;
import com.sg.openews.api.key.SGCertificate;
import com.sg.openews.api.key.SGPrivateKey;

import java.security.GeneralSecurityException;
import java.security.Signature;

public class SGSigner
{
    private final Signature signature;
    private byte[] signed;

    public SGSigner(String algorithm) throws GeneralSecurityException
    {
        this.signature = Signature.getInstance(algorithm, SGAPI.provider());
    }

    /** The certificate names the signer; the key does the signing. */
    public void init(SGPrivateKey key, SGCertificate cert) throws GeneralSecurityException
    {
        signature.initSign(key.getPrivateKey());
        signed = null;
    }

    public void update(byte[] data) throws GeneralSecurityException
    {
        signature.update(data);
    }

    public byte[] sign() throws GeneralSecurityException
    {
        signed = signature.sign();
        return signed;
    }

    /** Ends the signing; returns the signature made by sign(), making it first if sign() was not called. */
    public byte[] doFinal() throws GeneralSecurityException
    {
        return (signed != null) ? signed : sign();
    }
}
