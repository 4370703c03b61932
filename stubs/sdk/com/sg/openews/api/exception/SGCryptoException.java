/*
 * Stand-in for com.sg.openews.api.exception.SGCryptoException of the certificate crypto SDK.
 */
package com.sg.openews.api.exception;

public class SGCryptoException extends Exception
{
    public SGCryptoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
