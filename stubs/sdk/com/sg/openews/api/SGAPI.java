/*
 * Stand-in for the certificate crypto SDK's entry class com.sg.openews.api.SGAPI (not served by any
 * registry). Own code written from the app's callers; the crypto of the whole stand-in is done by
 * BouncyCastle (org.bouncycastle:bcprov-jdk18on), used through its own provider instance so that
 * whatever "BC" the host has registered (Android's or none) does not matter.
 */
package com.sg.openews.api;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SGAPI
{
    private static Provider provider;

    /** Prepares the crypto provider; callers run it from static blocks, so it is idempotent. */
    public static synchronized void init()
    {
        if (provider == null)
            provider = new BouncyCastleProvider();
    }

    /** The provider every class of the stand-in hands to the JCA. */
    public static Provider provider()
    {
        init();
        return provider;
    }
}
