package kr.co.fensaza.edubank.hunetlib.utility;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.UUID;

public class DeviceInfo {

    /**
     * A new random id each call; PreferenceUtils.getUUID stores the first one as the device id.
     */
    public static String getUuid() {
        return UUID.randomUUID().toString();
    }

    // 앱 버전명 (없으면 빈 문자열)
    public static String getPackageVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
