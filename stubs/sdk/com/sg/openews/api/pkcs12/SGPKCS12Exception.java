/*
 * Stand-in for com.sg.openews.api.pkcs12.SGPKCS12Exception of the certificate crypto SDK: a PKCS#12
 * holds no entry at the asked index.
 */
package com.sg.openews.api.pkcs12;

public class SGPKCS12Exception extends Exception
{
    public SGPKCS12Exception(String message)
    {
        super(message);
    }
}
