/*
 * Holds one chapter of a course together with its list of videos, with each video's paths and
 * numbers kept in a MovieItem. Fields start with defaults: empty strings, and 1 for week_no and
 * chasi. A new instance therefore reads as week 1 rather than null or zero. The video list has no
 * default and stays null until setList is called.
 */
package kr.co.fensaza.edubank.hunetlib.player.model.jsons;

import java.util.ArrayList;

public class CourseMovieList {
    // 과정 코드
    private String course_cd = "";
    // 과정명
    private String course_nm = "";
    // 수강시퀀스
    private int take_course_seq = 0;
    // 차시번호
    private String chapter_no = "";
    // 해당 차시 동영상 수
    private int totalcnt_by_chapter = 0;
    // 주차 시작일
    private String week_start_date = "";
    // 주차 종료일
    private String week_end_date = "";
    // 주차번호
    private int week_no = 1;
    // 차시
    private int chasi = 1;
    // 목차명
    private String index_nm = "";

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

    public int getTake_course_seq() {
        return take_course_seq;
    }

    public void setTake_course_seq(int take_course_seq) {
        this.take_course_seq = take_course_seq;
    }

    public String getChapter_no() {
        return chapter_no;
    }

    public void setChapter_no(String chapter_no) {
        this.chapter_no = chapter_no;
    }

    public int getTotalcnt_by_chapter() {
        return totalcnt_by_chapter;
    }

    /**
     * Nothing checks this count against the size of the video list; the two are stored separately.
     */
    public void setTotalcnt_by_chapter(int totalcnt_by_chapter) {
        this.totalcnt_by_chapter = totalcnt_by_chapter;
    }

    public String getWeek_start_date() {
        return week_start_date;
    }

    public void setWeek_start_date(String week_start_date) {
        this.week_start_date = week_start_date;
    }

    public String getWeek_end_date() {
        return week_end_date;
    }

    public void setWeek_end_date(String week_end_date) {
        this.week_end_date = week_end_date;
    }

    public int getWeek_no() {
        return week_no;
    }

    public void setWeek_no(int week_no) {
        this.week_no = week_no;
    }

    public int getChasi() {
        return chasi;
    }

    public void setChasi(int chasi) {
        this.chasi = chasi;
    }

    public String getIndex_nm() {
        return index_nm;
    }

    public void setIndex_nm(String index_nm) {
        this.index_nm = index_nm;
    }

    /**
     * setList stores the caller's list itself, not a copy, so changes made through getList are
     * seen by every holder of that list.
     */
    private ArrayList<MovieItem> list;

    public ArrayList<MovieItem> getList() {
        return list;
    }

    public void setList(ArrayList<MovieItem> list) {
        this.list = list;
    }

    /**
     * Its fields are package-private and have getters only, so code outside this package cannot
     * assign them directly.
     */
    public static class MovieItem {
        // 프레임 번호
        int frame_no = 1;
        // 동영상 번호
        int idx_by_chapter = 1;
        //동영상 경로
        String mov_path = "";
        //동영상 경로 low
        String mov_path_low = "";
        //모바일 경로
        String mobile_mov_url = "";
        //모바일 DRM 경로
        String mobile_drm_mov_url = "";

        /**
         * Defaults to 1, like idx_by_chapter, so an item built without data reports frame 1 rather
         * than 0.
         */
        public int getFrame_no() {
            return frame_no;
        }

        public int getIdx_by_chapter() {
            return idx_by_chapter;
        }

        public String getMov_path() {
            return mov_path;
        }

        /**
         * Starts as an empty string, so callers get "" rather than null until a value is assigned.
         */
        public String getMov_path_low() {
            return mov_path_low;
        }

        public String getMobile_mov_url() {
            return mobile_mov_url;
        }

        /**
         * Kept separately from mobile_mov_url; neither getter falls back to the other.
         */
        public String getMobile_drm_mov_url() {
            return mobile_drm_mov_url;
        }
    }
}
