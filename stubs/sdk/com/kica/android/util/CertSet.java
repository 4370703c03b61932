/*
 * Stand-in for com.kica.android.util.CertSet of the certificate storage SDK: one stored certificate
 * (its folder holds signCert.der and signPri.key).
 */
package com.kica.android.util;

public class CertSet
{
    private final String subjectDN;
    private final String notAfter;
    private final String certPath;

    CertSet(String subjectDN, String notAfter, String certPath)
    {
        this.subjectDN = subjectDN;
        this.notAfter = notAfter;
        this.certPath = certPath;
    }

    public String getSubjectDN()
    {
        return subjectDN;
    }

    /** Expiry as yyyyMMddHHmmss (local time). */
    public String getNotAfter()
    {
        return notAfter;
    }

    /** The certificate's folder, ending in '/'. */
    public String getCertPath()
    {
        return certPath;
    }
}
