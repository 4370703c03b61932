/*
 * Stand-in for com.kica.android.vo.CertPath of the certificate storage SDK: where certificate
 * folders (<org>/USER/<subject DN>/) live. Both paths end in '/'.
 */
package com.kica.android.vo;

import android.content.Context;
import android.os.Environment;

public class CertPath
{
    /** The shared NPKI folder on external storage (used below Android 11). */
    public static String certpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NPKI/";

    /** The app's own NPKI folder in internal storage (Android 11 and later). */
    public static String getCertpathInternal(Context context)
    {
        return context.getFilesDir().getAbsolutePath() + "/NPKI/";
    }
}
