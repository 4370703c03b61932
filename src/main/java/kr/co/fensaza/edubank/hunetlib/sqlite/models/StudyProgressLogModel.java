/*
 * Plain record of five public fields, each with a zero or empty-string default.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite.models;

public class StudyProgressLogModel {
	public int study_progress_seq = 0;
	public String url = "";
	public int try_count = 0;
	public String reg_id = "";
	public String reg_date = "";
}
