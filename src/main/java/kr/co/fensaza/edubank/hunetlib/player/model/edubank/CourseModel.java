/*
 * A mutable bean for one downloaded course. Its private fields default to 0 or empty strings, and
 * each is read and written through a paired getter and setter that does no checking. A null or
 * out-of-range value passed to a setter is stored as given, and nothing keeps the fields
 * consistent with one another.
 */
package kr.co.fensaza.edubank.hunetlib.player.model.edubank;

/**
 * A downloaded course, one DOWN_COURSE_NM row.
 */
public class CourseModel {
    // 순번
    private int seq = 0;
    // 수강시퀀스
    private int take_course_seq = 0;
    // 과정코드
    private String course_cd = "";
    // 과정명
    private String course_nm = "";
    // 아이디
    private String user_id = "";
    // 학습 시작일
    private String study_start_date = "";
    // 학습 종료일
    private String study_end_date = "";

    /**
     * seq and take_course_seq are separate ints, and nothing here relates one to the other.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getTake_course_seq() {
        return take_course_seq;
    }

    public void setTake_course_seq(int take_course_seq) {
        this.take_course_seq = take_course_seq;
    }

    public String getCourse_cd() {
        return course_cd;
    }

    public void setCourse_cd(String course_cd) {
        this.course_cd = course_cd;
    }

    public String getCourse_nm() {
        return course_nm;
    }

    public void setCourse_nm(String course_nm) {
        this.course_nm = course_nm;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * Both study dates are plain strings. Nothing here parses them or checks that the start comes
     * before the end.
     */
    public String getStudy_start_date() {
        return study_start_date;
    }

    public void setStudy_start_date(String study_start_date) {
        this.study_start_date = study_start_date;
    }

    public String getStudy_end_date() {
        return study_end_date;
    }

    public void setStudy_end_date(String study_end_date) {
        this.study_end_date = study_end_date;
    }
}
