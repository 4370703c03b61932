/*
 * Gson-mapped progress record whose JSON keys match the field names one to one. Every field starts
 * at zero or an empty string, and Gson creates the object through its no-argument constructor. A
 * key absent from parsed JSON therefore keeps that default, while an explicit JSON null can still
 * leave a string field null.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite.models;

import com.google.gson.annotations.SerializedName;

public class StudyProgressModel {
	@SerializedName("user_id") public String user_id = "";
	@SerializedName("take_course_seq") public int take_course_seq = 0;
	@SerializedName("chapter_no") public String chapter_no = "";
	@SerializedName("index_no") public int index_no = 0;
	@SerializedName("max_mark_sec") public int max_mark_sec = 0;
	@SerializedName("max_view_sec") public int max_view_sec = 0;
	@SerializedName("last_view_sec") public int last_view_sec = 0;
	@SerializedName("study_sec") public int study_sec = 0;
	@SerializedName("study_cnt") public int study_cnt = 0;
	@SerializedName("course_cd") public String course_cd = "";
	@SerializedName("progress_no") public int progress_no = 0;
	@SerializedName("current_frame_no") public int current_frame_no = 0;
	@SerializedName("total_frame_count") public int total_frame_count = 0;
}
