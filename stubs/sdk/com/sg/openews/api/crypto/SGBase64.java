/*
 * Stand-in for com.sg.openews.api.crypto.SGBase64 of the certificate crypto SDK (BouncyCastle's
 * Base64 codec; decoding skips white space).
 */
package com.sg.openews.api.crypto;

import org.bouncycastle.util.encoders.Base64;

public class SGBase64
{
    public static String encode(byte[] data)
    {
        return Base64.toBase64String(data);
    }

    public static byte[] decode(String data)
    {
        return Base64.decode(data);
    }
}
