/*
 * Stand-in for com.sg.openews.api.crypto.SGRandom of the certificate crypto SDK: random bytes.
 */
package com.sg.openews.api.crypto;

import java.security.SecureRandom;

public class SGRandom
{
    private static final SecureRandom random = new SecureRandom();

    /** @return length random bytes, or null when length is not positive. */
    public byte[] generate(int length)
    {
        if (length <= 0)
            return null;
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }
}
