/*
 * Holds the signed-in user's ID, password, name, email and study GUID as shared static strings,
 * all empty until set, and lazily creates one shared NetworkUtility and one shared BaseUtility.
 */
package kr.co.fensaza.edubank.hunetlib.common;

import android.content.Context;

import kr.co.fensaza.edubank.hunetlib.utility.BaseUtility;
import kr.co.fensaza.edubank.hunetlib.utility.NetworkUtility;

public class BaseCommon {
    public static String LoginID = "";
    public static String LoginPW = "";
    public static String UserNm = "";
    public static String EmailNm = "";
    public static String STUDY_GUID = "";
    private static NetworkUtility networkUtil = null;
    private static BaseUtility baseUtil = null;

    public static NetworkUtility getNetworkUtility(Context context)
    {
        // The context from the first call is the one kept; later calls ignore their argument.
        if(networkUtil == null)
        {
            networkUtil = new NetworkUtility(context);
        }

        return networkUtil;
    }

    public static BaseUtility getBaseUtility()
    {
        if(baseUtil == null)
        {
            baseUtil = new BaseUtility();
        }

        return baseUtil;
    }
}
