/*
 * Stand-in for com.sg.openews.api.key.SGPrivateKey of the certificate crypto SDK: a decrypted private
 * key with the random value (KISA identifyData randomNum attribute) stored beside it.
 */
package com.sg.openews.api.key;

import java.security.PrivateKey;

public class SGPrivateKey
{
    private final PrivateKey key;
    private final byte[] random;

    SGPrivateKey(PrivateKey key, byte[] random)
    {
        this.key = key;
        this.random = random;
    }

    /** The JCA key, for the other classes of the stand-in. */
    public PrivateKey getPrivateKey()
    {
        return key;
    }

    /** The randomNum attribute of the key file, or null when the file has none. */
    public byte[] getRandom()
    {
        return random;
    }
}
