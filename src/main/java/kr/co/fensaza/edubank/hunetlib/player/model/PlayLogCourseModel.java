/*
 * A plain data holder for one play-log record. Its public mutable fields each carry a Gson
 * @SerializedName key equal to the field name. Every field starts at 0 or an empty string, so a
 * record built without setting a field never holds null there.
 */
package kr.co.fensaza.edubank.hunetlib.player.model;

import com.google.gson.annotations.SerializedName;

import kr.co.fensaza.edubank.hunetlib.data.models.BaseModel;

/**
 * One PLAY_LOG_COURSE row (plus last_view_sec). getJsonValue gives the field names as keys, which
 * is what Sync/PlaylogCourseNew receives, so the fields keep the column names.
 */
public class PlayLogCourseModel extends BaseModel {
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
    @SerializedName("user_id")
    public String user_id = "";
    @SerializedName("reg_ip")
    public String reg_ip = "";
    @SerializedName("start_date")
    public String start_date = "";
    @SerializedName("start_sec")
    public int start_sec = 0;
    @SerializedName("end_date")
    public String end_date = "";
    @SerializedName("end_sec")
    public int end_sec = 0;
    /**
     * PlayerStreamingModel.StartPlayLog fills this with a new upper-case random UUID for each
     * start. EndPlayLog leaves it empty.
     */
    @SerializedName("sync_guid")
    public String sync_guid = "";
    @SerializedName("study_guid")
    public String study_guid = "";
    /**
     * PlayerStreamingModel.newPlayLog always writes 0 here, whatever the record is built for.
     */
    @SerializedName("synced")
    public int synced = 0;
    @SerializedName("last_view_sec")
    public int last_view_sec = 0;
    @SerializedName("max_view_sec")
    public int max_view_sec = 0;
    /**
     * PlayerStreamingModel writes "DOWNLOAD" when the player was started for a downloaded file and
     * "STREAMING" otherwise.
     */
    @SerializedName("study_gubun")
    public String study_gubun = "";
}
