/*
 * Stand-in for com.sg.openews.api.key.SGCertificateFactory of the certificate crypto SDK: DER bytes
 * to SGCertificate.
 */
package com.sg.openews.api.key;

import com.sg.openews.api.SGAPI;
import com.sg.openews.api.exception.SGCertificateException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SGCertificateFactory
{
    private static final SGCertificateFactory instance = new SGCertificateFactory();

    public static SGCertificateFactory getInstance()
    {
        return instance;
    }

    public SGCertificate generateCertificate(byte[] der) throws SGCertificateException
    {
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", SGAPI.provider());
            return new SGCertificate((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
        }
        catch (Exception e)
        {
            throw new SGCertificateException("인증서를 해석할 수 없습니다.", e);
        }
    }
}
