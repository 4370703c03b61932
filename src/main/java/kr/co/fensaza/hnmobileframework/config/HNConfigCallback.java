/*
 * Reports config results as a version string, full JSON reply, or failure message.
 */
package kr.co.fensaza.hnmobileframework.config;

import org.json.JSONObject;

public interface HNConfigCallback {
    public void onConfigSuccess(String marketVer);
    public void onConfigSuccess(JSONObject mobileLibraryResult);
    public void onConfigFail(String msg);
}
