package kr.co.fensaza.edubank.domain;

public class DomainAddress {

    private static final boolean IS_STAGING = false; // 스테이징 주소 여부

    // Domain
    public static final String APPS_DOMAIN      = "http://wfapps.learnco.example";
    public static final String SEUM_APPS_DOMAIN = "http://seumapps.learnco.example";
    /**
     * Private base for the study and download API endpoints below.
     */
    private static final String URL_WF_API      = "https://wfapi.learnco.example";

    public static final boolean IS_CERT         = true;  // true : 운영  false : 테스트
    /**
     * The lecture endpoints below build on this HTTPS domain. They are non-final statics, so any
     * code can reassign them at runtime.
     */
    private static final String SEUM_APPS_DOMAIN_NEW = "https://mwf.learnco.example";

    //강의와 관련된 모든 서비스는 https 통신
    public static String DUPLICATION_ADDRESS    = SEUM_APPS_DOMAIN_NEW + "/Sync/MobilePlayDuplicationCheck";     // 모바일 동일성 체크
    public static String COURSE_SYNC_ADDRESS2   = SEUM_APPS_DOMAIN_NEW + "/Sync/PlaylogCourseNew";              // 강의 Sync Address New
    public static String COURSE_INFO_ADDRESS    = SEUM_APPS_DOMAIN_NEW + "/Sync/PlayCourseInfoNew";             // 강의 Information
    public static String SERVER_DATE_TIME    = SEUM_APPS_DOMAIN_NEW + "/Sync/GetServerDateTime";                    // 현재 서버 시간 체크

    // 로그 Domin
    public static final String APPS_INFO_ADDRESS = "http://mlc.learnco.example/App/JLog.aspx"; // 정보(버전) 체크 ASPX

    //Study URL
    public static String STUDY_LAST_VIEW_SEC = URL_WF_API + "/api/StudyLastViewSecUpdate";                                              //마지막으로 본 강의 구간 업데이트.
    public static final String SEUM_APPS_FENSAZA_PLAYER_ADDRESS = SEUM_APPS_DOMAIN + "/Media_Player/EdubankSeum.aspx";	   // Player ASPX
    public static final String DOWNLOAD_COURSE_LIST = URL_WF_API + "/api/Study/CourseChapterFrameMovList";

}
