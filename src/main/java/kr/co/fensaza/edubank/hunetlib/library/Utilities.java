package kr.co.fensaza.edubank.hunetlib.library;

import android.content.Context;

import java.io.File;
import java.sql.Timestamp;

public class Utilities {

    /**
     * Play-log dates are java.sql.Timestamp text (SQLiteManager.GetCurrentTime),
     * "yyyy-mm-dd hh:mm:ss[.f...]", read in local time.
     */
    public static long GetDateToMill(String date) {
        return Timestamp.valueOf(date.trim()).getTime();
    }

    /**
     * The app's folder on the device's own external storage, ending in "/" (internal files
     * folder when external storage is not available).
     */
    public static String GetExternalDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
