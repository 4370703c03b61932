/*
 * Saves and loads the app's use-SD-card flag in a private SharedPreferences file named "common",
 * under a key read from a string resource. The flag is passed in and out wrapped in a CommonVo.
 */
package kr.co.fensaza.edubank.hunetlib.storage;

import android.content.Context;
import android.content.SharedPreferences;

import kr.co.fensaza.edubank.hunetlib.R;

public class PreferencesManager {
    private static final String COMMON = "common";

	Context mContext;

	public PreferencesManager(Context mContext){
        this.mContext = mContext;
	}

	public CommonVo getCommon() {
		SharedPreferences preferences = mContext.getSharedPreferences(COMMON, Context.MODE_PRIVATE);
		CommonVo commonVo = new CommonVo();

        // A missing key reads as false, so the SD card is off until setCommon stores true.
        commonVo.setUseSdCard(preferences.getBoolean(mContext.getString(R.string.pref_common_is_use_sdcard), false));

        return commonVo;
	}
	public void setCommon(CommonVo commonVo) {
		SharedPreferences preferences = mContext.getSharedPreferences(COMMON, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(mContext.getString(R.string.pref_common_is_use_sdcard), commonVo.isUseSdCard());
        // commit writes to storage before returning, on the calling thread.
        editor.commit();
	}
}
