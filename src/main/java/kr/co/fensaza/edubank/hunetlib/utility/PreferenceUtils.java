/*
 * Static getters and setters over several private SharedPreferences files: TIME, CERT, SCHEDULE,
 * account and device_info. Each getter falls back to 0, false or an empty string when nothing is
 * stored, except getUUID, which creates and stores a value on first use.
 */
package kr.co.fensaza.edubank.hunetlib.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferenceUtils {
	/**
	 * apply() writes to disk later, but the new value is visible to reads right away.
	 */
	public static void setTimeInterval(Context context, long interval) {
		SharedPreferences pref = context.getSharedPreferences("TIME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("interval", interval);
		editor.apply();
	}

	public static long getTimeInterval(Context context) {
		SharedPreferences pref = context.getSharedPreferences("TIME", Context.MODE_PRIVATE);
		return pref.getLong("interval", 0L);
	}

	/**
	 * Stores the flag in its own CERT file; isCertExclude reads it back and gives false until it
	 * has been set.
	 */
	public static void setCertExclude(Context context, boolean isExclude) {
		SharedPreferences pref = context.getSharedPreferences("CERT", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("exclude", isExclude);
		editor.apply();
	}

	public static boolean isCertExclude(Context context) {
		SharedPreferences pref = context.getSharedPreferences("CERT", Context.MODE_PRIVATE);
		return pref.getBoolean("exclude", false);
	}
	/**
	 * The schedule sequence and the schedule-open flag share the SCHEDULE file under separate
	 * keys, so neither setter overwrites the other.
	 */
	public static void setScheduleSeq(Context context, String seq) {
		SharedPreferences pref = context.getSharedPreferences("SCHEDULE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("schedule_seq", seq);
		editor.apply();
	}

	public static String getScheduleSeq(Context context) {
		SharedPreferences pref = context.getSharedPreferences("SCHEDULE", Context.MODE_PRIVATE);
		return pref.getString("schedule_seq", "");
	}
	public static void setGoogleAccount(Context context, String account) {
		SharedPreferences pref = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("account", account);
		editor.apply();
	}

	public static String getGoogleAccount(Context context) {
		SharedPreferences pref = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		return pref.getString("account", "");
	}

	/**
	 * Returns the stored uuid. When it is missing or empty, the method stores one from
	 * DeviceInfo.getUuid first, so later calls return that same value. The result is also logged
	 * under the DEBUG tag.
	 */
	public static String getUUID(Context context) {
		SharedPreferences pref = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);

		String uuid = pref.getString("uuid", "");

		if(uuid.isEmpty()) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("uuid", DeviceInfo.getUuid());
			editor.apply();
			uuid = pref.getString("uuid", "");
		}

        Log.w("DEBUG", "uuid: " + uuid);
		return uuid;
	}

    public static void setScheduleOpen(Context context, boolean isOpen) {
        SharedPreferences pref = context.getSharedPreferences("SCHEDULE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("schedule_open", isOpen);
        editor.apply();
    }

    public static boolean getScheduleOpen(Context context) {
        SharedPreferences pref = context.getSharedPreferences("SCHEDULE", Context.MODE_PRIVATE);
        return pref.getBoolean("schedule_open", false);
    }

}
