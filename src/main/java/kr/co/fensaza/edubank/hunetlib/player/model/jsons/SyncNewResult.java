/*
 * Holds one entry of the result list in ResSyncRes, mapped from JSON keys through Gson
 * annotations.
 */
package kr.co.fensaza.edubank.hunetlib.player.model.jsons;

import com.google.gson.annotations.SerializedName;

public class SyncNewResult {
    @SerializedName("sync_date")
    public String sync_date;
    @SerializedName("sync_guid")
    public String sync_guid;
    /**
     * The upper-case names must match the JSON keys exactly, since Gson compares serialized names
     * case-sensitively.
     */
    @SerializedName("TAKE_COURSE_SEQ")
    public int TAKE_COURSE_SEQ;
    @SerializedName("CHAPTER_NO")
    public String CHAPTER_NO;
    @SerializedName("FRAME_NO")
    public int FRAME_NO;
    @SerializedName("ERROR_NO")
    public int ERROR_NO;
    @SerializedName("ERROR_TXT")
    public String ERROR_TXT;
    @SerializedName("COURSE_CD")
    public String COURSE_CD;
}
