/*
 * Stand-in for com.kica.android.util.CommonUtil of the certificate storage SDK: subject-DN display
 * helpers, the organisation folder name, folder copy and delete.
 */
package com.kica.android.util;

import android.content.Context;

import com.kica.android.vo.CertPath;
import com.sg.openews.api.crypto.SGFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class CommonUtil
{
    /** Copies certificate folders kept in the app's internal folder to the shared folder where load() looks. */
    public static void filesCopy(Context context)
    {
        try
        {
            copy(new File(CertPath.getCertpathInternal(context)), new File(CertPath.certpath));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static void copy(File from, File to) throws IOException
    {
        File[] files = from.listFiles();
        if (files == null)
            return;
        to.mkdirs();
        for (File f : files)
        {
            File target = new File(to, f.getName());
            if (f.isDirectory())
                copy(f, target);
            else if (!target.exists())
                SGFile.writeBytes(SGFile.readBytes(f.getPath()), target.getPath());
        }
    }

    /** The holder's name: the CN up to its first '(' (the rest identifies the certificate). */
    public static String getName(String dn)
    {
        String cn = value(dn, BCStyle.CN);
        int i = cn.indexOf('(');
        return (i >= 0) ? cn.substring(0, i) : cn;
    }

    /** The issuing organisation shown with a certificate (the O of the subject). */
    public static String getCertOrg(String dn)
    {
        return value(dn, BCStyle.O);
    }

    /** The expiry date yyyy-MM-dd from CertSet.getNotAfter() (yyyyMMddHHmmss). */
    public static String getLastDate(String notAfter)
    {
        try
        {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(notAfter));
        }
        catch (Exception e)
        {
            return notAfter;
        }
    }

    /** The organisation folder a certificate is stored under (<base><org>/USER/<dn>/). */
    public static String getOrgName(String dn)
    {
        return value(dn, BCStyle.O);
    }

    /** Deletes a folder and everything in it; true when it is gone. */
    public static boolean deleteFolder(File folder)
    {
        File[] files = folder.listFiles();
        if (files != null)
            for (File f : files)
                deleteFolder(f);
        return folder.delete() || !folder.exists();
    }

    private static String value(String dn, ASN1ObjectIdentifier type)
    {
        try
        {
            RDN[] rdns = new X500Name(BCStyle.INSTANCE, dn).getRDNs(type);
            if (rdns.length == 0)
                return "";
            ASN1Encodable v = rdns[0].getFirst().getValue();
            return (v instanceof ASN1String) ? ((ASN1String) v).getString() : v.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
