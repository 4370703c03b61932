/*
 * Record whose fields Gson maps to JSON keys through the SerializedName annotations. No field has
 * an initializer, so before assignment strings are null and ints are zero. Gson builds the object
 * through the no-argument constructor, so a key missing from parsed JSON leaves that field at null
 * or zero.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite.models;

import com.google.gson.annotations.SerializedName;

public class StudyProgressHistoryLogModel {
	@SerializedName("model") public int log_seq;
	@SerializedName("user_id") public String user_id;
	@SerializedName("process_cd") public String process_cd;
	@SerializedName("process_year") public int process_year;
	@SerializedName("process_term") public int process_term;
	@SerializedName("chapter_no") public String chapter_no;
	@SerializedName("index_no") public int index_no;
	@SerializedName("take_course_seq") public int take_course_seq;
	@SerializedName("study_start_date") public String study_start_date;
	@SerializedName("study_end_date") public String study_end_date;
	@SerializedName("study_sec") public int study_sec;
	@SerializedName("frame_study_sec") public int frame_study_sec;
	@SerializedName("frame_no") public int frame_no;
	@SerializedName("refer_dbname") public int refer_dbname;
	@SerializedName("study_method_type") public int study_method_type;
	@SerializedName("course_cd") public String course_cd;
	@SerializedName("total_frame_count") public int total_frame_count;
	@SerializedName("progress_no") public int progress_no;
	@SerializedName("next_frame_no") public int next_frame_no;
	@SerializedName("synchronization_type") public int synchronization_type;
	@SerializedName("sync_progress") public String sync_progress;
	@SerializedName("sync_progress_correction") public String sync_progress_correction;
	@SerializedName("sync_progress_log") public String sync_progress_log;

	/**
	 * These three fields are private, but Gson reads and writes fields directly by reflection, so
	 * they still travel to and from JSON under the annotated names. The getters and setters serve
	 * only Java callers.
	 */
	@SerializedName("chapter_nm") private String chapter_nm;
	@SerializedName("index_nm") private String index_nm;
	@SerializedName("course_nm") private String course_nm;


	public String getCourse_nm() {
		return course_nm;
	}

	public void setCourse_nm(String course_nm) {
		this.course_nm = course_nm;
	}

	public String getChapter_nm() {
		return chapter_nm;
	}

	public void setChapter_nm(String chapter_nm) {
		this.chapter_nm = chapter_nm;
	}

	public String getIndex_nm() {
		return index_nm;
	}

	public void setIndex_nm(String index_nm) {
		this.index_nm = index_nm;
	}
}
