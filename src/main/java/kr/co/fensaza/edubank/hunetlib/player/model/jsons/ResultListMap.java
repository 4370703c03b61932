package kr.co.fensaza.edubank.hunetlib.player.model.jsons;

import com.google.gson.annotations.SerializedName;

/**
 * Study progress for one index, parsed from JSON. Each key is named explicitly, so renaming a
 * field keeps its mapping. An absent int reads as 0 and an absent string as null, so a missing
 * view_sec looks the same as zero seconds.
 */
public class ResultListMap extends BaseResult {
    // 과정명
    @SerializedName("course_nm")
    public String course_nm;
    // 학습 시작일
    @SerializedName("study_start_date")
    public String study_start_date;
    // 학습 종료일
    @SerializedName("study_end_date")
    public String study_end_date;
    // 복습 종료일
    @SerializedName("review_end_date")
    public String review_end_date;
    // 목차명
    @SerializedName("index_nm")
    public String index_nm;
    // 주차 시작일
    @SerializedName("week_start_date")
    public String week_start_date;
    // 주차 종료일
    @SerializedName("week_end_date")
    public String week_end_date;
    // 목차 번호
    @SerializedName("index_no")
    public int index_no;
    // 조립 형태
    @SerializedName("assembly_type")
    public int assembly_type;
    // 컨텐츠 URL(PC)
    @SerializedName("contents_url")
    public String contents_url;
    // 실제 시청한 시간
    @SerializedName("view_sec")
    public int view_sec;
    // 최대 갱신된 시간
    @SerializedName("max_view_sec")
    public int max_view_sec;
    // 최근 머문 시간
    @SerializedName("last_view_sec")
    public int last_view_sec;
    // 최근 시청 일시
    @SerializedName("last_view_date")
    public String last_view_date;
    // 전체 프레임 갯수
    @SerializedName("total_frame_count")
    public int total_frame_count;
    // 현재 학습시간 frame 번호
    @SerializedName("current_study_frame")
    public int current_study_frame;
    // 이수여부
    @SerializedName("pass_yn")
    public String pass_yn;
    // 프레임 번호
    @SerializedName("frame_no")
    public int frame_no;
}
