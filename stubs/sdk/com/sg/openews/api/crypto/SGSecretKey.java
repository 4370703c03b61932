/*
 * Stand-in for com.sg.openews.api.crypto.SGSecretKey of the certificate crypto SDK: a symmetric key
 * together with its IV.
 */
package com.sg.openews.api.crypto;

public class SGSecretKey
{
    private final byte[] key;
    private final byte[] iv;

    public SGSecretKey(byte[] key, byte[] iv)
    {
        this.key = key;
        this.iv = iv;
    }

    public byte[] getKey()
    {
        return key;
    }

    public byte[] getIv()
    {
        return iv;
    }
}
