/*
 * Stand-in for com.kica.android.util.certcopy.ResponseException of the certificate storage SDK: the
 * relay server could not be reached or did not answer 200.
 */
package com.kica.android.util.certcopy;

public class ResponseException extends Exception
{
    public ResponseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
