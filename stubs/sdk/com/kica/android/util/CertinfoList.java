/*
 * Stand-in for com.kica.android.util.CertinfoList of the certificate storage SDK: finds the stored
 * certificates (<base><org>/USER/<subject DN>/ with signCert.der and signPri.key) whose policy OID is
 * allowed.
 */
package com.kica.android.util;

import android.content.Context;

import com.kica.android.vo.CertPath;
import com.sg.openews.api.crypto.SGFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;

public class CertinfoList
{
    private String[] allowOid;
    private final ArrayList<CertSet> certSetList = new ArrayList<>();

    /** Only certificates carrying one of these policy OIDs are listed; null lists all. */
    public void setAllowOid(String[] oids)
    {
        this.allowOid = oids;
    }

    /** Reads the app's internal certificate folder (Android 11 and later). */
    public void loadInternal(Context context)
    {
        load(CertPath.getCertpathInternal(context));
    }

    /** Reads the shared certificate folder. */
    public void load()
    {
        load(CertPath.certpath);
    }

    public ArrayList<CertSet> getCertSetList()
    {
        return certSetList;
    }

    private void load(String base)
    {
        certSetList.clear();
        for (File org : sorted(new File(base)))
        {
            for (File dir : sorted(new File(org, "USER")))
            {
                File certFile = new File(dir, "signCert.der");
                if (!certFile.isFile() || !new File(dir, "signPri.key").isFile())
                    continue;
                try
                {
                    X509CertificateHolder cert = new X509CertificateHolder(SGFile.readBytes(certFile.getPath()));
                    if (!allowed(cert))
                        continue;
                    String subject = new X500Principal(cert.getSubject().getEncoded()).getName(X500Principal.RFC2253);
                    String notAfter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(cert.getNotAfter());
                    certSetList.add(new CertSet(subject, notAfter, dir.getAbsolutePath() + "/"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean allowed(X509CertificateHolder cert)
    {
        if (allowOid == null)
            return true;
        CertificatePolicies policies = CertificatePolicies.fromExtensions(cert.getExtensions());
        if (policies == null)
            return false;
        for (PolicyInformation p : policies.getPolicyInformation())
            if (Arrays.asList(allowOid).contains(p.getPolicyIdentifier().getId()))
                return true;
        return false;
    }

    private static File[] sorted(File dir)
    {
        File[] files = dir.listFiles(File::isDirectory);
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }
}
