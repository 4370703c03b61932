/*
 * Stand-in for com.sg.openews.api.crypto.SGSecretKeyFactory of the certificate crypto SDK: makes
 * fresh random session keys with their IVs.
 */
package com.sg.openews.api.crypto;

public class SGSecretKeyFactory
{
    private static final SGSecretKeyFactory instance = new SGSecretKeyFactory();

    public static SGSecretKeyFactory getInstance()
    {
        return instance;
    }

    public SGSecretKey generate(int keyLength, int ivLength)
    {
        SGRandom random = new SGRandom();
        return new SGSecretKey(random.generate(keyLength), random.generate(ivLength));
    }
}
