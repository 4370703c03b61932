/*
 * A mutable bean describing one lecture video file for download. It bundles the course, the
 * chapter and week position, the frame and its count, the local path and source URL, and a status.
 * Each field has a getter and setter pair that stores the value as given, with no validation or
 * cross-field checks. Callers fill it through the setters and read it back through the getters.
 * Unset fields stay 0 or empty rather than null.
 */
package kr.co.fensaza.edubank.hunetlib.player.model.edubank;

/**
 * One downloaded (or queued) lecture file, one DOWNLOAD_MODULE_LIST row. status: 0 pending, 1 done.
 */
public class DownloadEntity {
    // 순번
    private int seq = 0;
    // 아이디
    private String userId = "";
    // 과정코드
    private String courseCd = "";
    // 과정명
    private String courseNm = "";
    // 목차명
    private String indexNm = "";
    // 차시번호
    private String chapterNo = "";
    // 주차 시작일
    private String weekStartDate = "";
    // 주차 종료일
    private String weekEndDate = "";
    // 주차번호
    private int weekNo = 0;
    // 차시
    private int chasi = 0;
    // 수강시퀀스
    private int takeCourseSeq = 0;
    // 차시내 순서(index no)
    private int index = 0;
    // 프레임번호
    private int frameNo = 0;
    // 차시 동영상 수
    private int total_frame_count = 0;
    // 저장 경로
    private String downloadPath = "";
    // 다운로드 주소
    private String downloadUrl = "";
    // 다운로드 상태
    private int status = 0;

    /**
     * seq keeps its default 0 until setSeq is called.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCourseCd() {
        return courseCd;
    }

    public void setCourseCd(String courseCd) {
        this.courseCd = courseCd;
    }

    public String getCourseNm() {
        return courseNm;
    }

    public void setCourseNm(String courseNm) {
        this.courseNm = courseNm;
    }

    public String getIndexNm() {
        return indexNm;
    }

    public void setIndexNm(String indexNm) {
        this.indexNm = indexNm;
    }

    /**
     * The chapter is held twice: as text here and as an int in getChasi. The two are set
     * separately, and nothing keeps them in step.
     */
    public String getChapterNo() {
        return chapterNo;
    }

    public void setChapterNo(String chapterNo) {
        this.chapterNo = chapterNo;
    }

    /**
     * Week start and end dates are unparsed strings. No ordering or format is checked.
     */
    public String getWeekStartDate() {
        return weekStartDate;
    }

    public void setWeekStartDate(String weekStartDate) {
        this.weekStartDate = weekStartDate;
    }

    public String getWeekEndDate() {
        return weekEndDate;
    }

    public void setWeekEndDate(String weekEndDate) {
        this.weekEndDate = weekEndDate;
    }

    public int getWeekNo() {
        return weekNo;
    }

    public void setWeekNo(int weekNo) {
        this.weekNo = weekNo;
    }

    public int getChasi() {
        return chasi;
    }

    public void setChasi(int chasi) {
        this.chasi = chasi;
    }

    public int getTakeCourseSeq() {
        return takeCourseSeq;
    }

    public void setTakeCourseSeq(int takeCourseSeq) {
        this.takeCourseSeq = takeCourseSeq;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * frameNo and total_frame_count are stored independently. Nothing checks that the frame number
     * lies within the count, for example frame 4 when the count is 3.
     */
    public int getFrameNo() {
        return frameNo;
    }

    public void setFrameNo(int frameNo) {
        this.frameNo = frameNo;
    }

    public int getTotal_frame_count() {
        return total_frame_count;
    }

    public void setTotal_frame_count(int total_frame_count) {
        this.total_frame_count = total_frame_count;
    }

    /**
     * Whatever string is given is kept as is. There is no check that the path exists or is
     * writable.
     */
    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /**
     * Whatever string is given is kept as is. There is no check that the URL is well formed.
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any int is accepted, not only the 0 and 1 the class comment names.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
