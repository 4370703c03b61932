/*
 * Holds the fixed server addresses and URL fragments the app uses, as compile-time constants. The
 * calendar API endpoints are built by appending paths to one private base domain. The auto-login
 * address is a format string whose two %s slots take the user id and then the password. Several
 * other constants are fragments or schemes rather than full addresses.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Url;

public class UrlAddress {

	public static final String URL_PUSH_SERVER = "https://push.learn.example";

	/**
	 * The live and test site codes hold the same value, so choosing either sends the same code.
	 */
	public static final String PUSH_SERVER_SITE_CODE = "wf";
	public static final String PUSH_SERVER_SITE_CODE_TEST = "wf";

    private static final boolean IS_STAGING = false;

	/* wf API 도메인 */
	private static final String URL_WF_API = "https://api.learn.example";
	/**
	 * All six calendar endpoints share the private base domain above, so changing that one
	 * constant moves them all.
	 */
	public static final String CALENDAR_GET_LAST_SYNC = URL_WF_API + "/api/GetLastSyncDate";
	public static final String CALENDAR_SAVE_ID = URL_WF_API + "/api/SaveEventId";
	public static final String CALENDAR_DELETE_ID = URL_WF_API + "/api/DeleteEventId";
	public static final String CALENDAR_GET_DATA = URL_WF_API + "/api/CalendarData";
	public static final String CALENDAR_SYNC = URL_WF_API + "/api/CalendarSyncHist";
	public static final String CALENDAR_GET_CALENDAR_EVENT_RESULT = URL_WF_API + "/api/GetCalendarEventSyncResult";

    private static final boolean IS_STAGING_PUSH = false;

	/* 앱으로 부터 로그인 api */
	private static final String WF_MEMBER_SITE_LOGIN_URL = "https://member.learn.example/Login/Login.aspx";
	/**
	 * Pass this to String.format with the id first and the password second; the return and failure
	 * addresses are fixed in the query string.
	 */
	public static final String WF_AUTO_LOGIN_URL = WF_MEMBER_SITE_LOGIN_URL + "?app=Android&returnUrl=http://m.learn.example/&failureUrl=http://m.learn.example/&mUserId=%s&mPwd=%s";

	private static final String APP_LOGIN_URL = "?app=Android";
	public static final String WEB_LOGIN_URL = "http://m.learn.example/Login";
    public static final String WF_LOGOUT_URL = "http://member.learn.example/Login/Logout.aspx?returnUrl=http://m.learn.example";
	public static final String APPS_MAIN_URL = "http://m.learn.example/";
	/**
	 * The main address ends with a slash, so appending "study" gives a path directly under the
	 * root.
	 */
	public static final String APPS_STUDY_URL = APPS_MAIN_URL + "study";
	/**
	 * This and several constants below are pieces such as a file extension, a scheme or a path,
	 * not addresses to open on their own.
	 */
	public static final String PDF_URL = ".pdf";
	public static final String EVENT_CATCH_URL = "event://";
	public static final String CONFIG_CATCH_URL = "/settings";
	public static final String BACK_CATCH_URL = "prev_page/";
	public static final String HAPPY_CALL_URL = "tel:";
	public static final String TWITTER_CATCH__URL = "http://mobile.twitter.com/";
	public static final String FACEBOOK_CATCH_URL = "http://m.facebook.com/samplelearningpage";
	public static final String MEMINFO_MANAGE_URL = "/Config/UserInfo";
	public static final String FILES_URL = "/files";
}
