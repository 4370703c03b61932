/*
 * Stand-in for com.sg.openews.api.key.SGCertificate of the certificate crypto SDK: an X.509
 * certificate (parsed by BouncyCastle).
 */
package com.sg.openews.api.key;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class SGCertificate
{
    private final X509Certificate cert;

    SGCertificate(X509Certificate cert)
    {
        this.cert = cert;
    }

    /** The JCA certificate, for the other classes of the stand-in. */
    public X509Certificate getX509Certificate()
    {
        return cert;
    }

    /** Subject in RFC 2253 form (most specific name first), e.g. "CN=...,OU=...,O=...,C=KR". */
    public String getSubjectDN()
    {
        return cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
    }

    public byte[] getEncoded()
    {
        try
        {
            return cert.getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String getSigAlgName()
    {
        return cert.getSigAlgName();
    }
}
