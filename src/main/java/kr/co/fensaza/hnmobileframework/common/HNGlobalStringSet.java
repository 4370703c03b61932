/*
 * Gathers fixed strings in one class: a query file name, a log tag, a preferences name, and key
 * names for values such as user ID, view size, barcode data and tokens.
 */
package kr.co.fensaza.hnmobileframework.common;

public class HNGlobalStringSet {

	public static final String DB_FILE_NAME = "query.xml";
	public static final String TAG = "HNFrameWork";
	public static final String JSON_DATA = "jsonData";
	public static final String PARAM_WIDTH = "paramWidth";
	public static final String PARAM_HEIGHT = "paramHeight";
	public static final String SHARED_PREFERENCES_NAME = "hn_shared_pref";
	public static final String USER_ID = "userId";
	public static final String LAST_VIEW_SEC = "lastViewSec";
	public static final String QR_RESULT_BARCODE_DATA = "barcode_data";
    public static final String QR_IS_PARAM_KEEP_DATA = "QR_PARAM_KEEP_DATA";
    public static final String GCM_TOKEN = "GCM_TOKEN";
    public static final String PLAYER_PATH = "playerPath";

}
