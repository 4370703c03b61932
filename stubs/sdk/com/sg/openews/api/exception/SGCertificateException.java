/*
 * Stand-in for com.sg.openews.api.exception.SGCertificateException of the certificate crypto SDK
 * (unrelated to pkcs12.SGPKCS12Exception: the app catches both in turn).
 */
package com.sg.openews.api.exception;

public class SGCertificateException extends Exception
{
    public SGCertificateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
