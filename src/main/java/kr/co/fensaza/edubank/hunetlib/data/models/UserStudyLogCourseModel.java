/*
 * Carries one course study-log record whose public fields are filled by Gson through the
 * SerializedName keys and can be turned back into JSON through BaseModel.getJsonValue. Every
 * SerializedName equals its field name, so both paths use the same keys.
 */
package kr.co.fensaza.edubank.hunetlib.data.models;

import com.google.gson.annotations.SerializedName;

/**
 * getJsonValue reads getDeclaredFields of this class, so every public field here becomes a JSON
 * key; a new field appears in the output automatically.
 */
public class UserStudyLogCourseModel extends BaseModel{
    /**
     * Numeric fields start at 0 and string fields at "", so a value absent from the source JSON
     * leaves these defaults in place instead of null.
     */
    @SerializedName("play_no")
    public int play_no = 0;
    @SerializedName("course_cd")
    public String course_cd = "";
    @SerializedName("chapter_no")
    public String chapter_no = "";
    @SerializedName("frame_no")
    public int frame_no = 0;
    @SerializedName("take_course_seq")
    public int take_course_seq = 0;
    @SerializedName("view_index")
    public int view_index = 0;
    @SerializedName("view_index_seq")
    public int view_index_seq = 0;
    @SerializedName("user_id")
    public String user_id = "";
    @SerializedName("contents_url")
    public String contents_url = "";
    @SerializedName("course_nm")
    public String course_nm = "";
    @SerializedName("index_nm")
    public String index_nm = "";
    @SerializedName("index_no")
    public int index_no = 0;
    @SerializedName("last_view_sec")
    public int last_view_sec  = 0;
    @SerializedName("max_view_sec")
    public int max_view_sec  = 0;
    @SerializedName("study_sec")
    public int study_sec  = 0;
    @SerializedName("total_frame_count")
    public int total_frame_count = 0;
    @SerializedName("current_study_frame")
    public int current_study_frame = 0;
    @SerializedName("assembly_type")
    public int assembly_type = 0;
    /**
     * pass_yn and the date fields are stored as raw strings, with no parsing or validation here.
     */
    @SerializedName("pass_yn")
    public String pass_yn = "";
    @SerializedName("study_start_date")
    public String study_start_date = "";
    @SerializedName("study_end_date")
    public String study_end_date = "";
    @SerializedName("review_end_date")
    public String review_end_date = "";
    @SerializedName("last_view_date")
    public String last_view_date = "";
    @SerializedName("week_start_date")
    public String week_start_date = "";
    @SerializedName("week_end_date")
    public String week_end_date = "";
}
