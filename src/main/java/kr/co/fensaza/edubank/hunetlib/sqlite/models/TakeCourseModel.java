/*
 * Plain record of public fields, each starting at zero or an empty string rather than null, with
 * no logic of its own.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite.models;

public class TakeCourseModel {
	public String user_id = "";
	public int take_course_seq = 0;
	public String process_cd = "";
	public int process_year = 0;
	public int process_term = 0;
	public String course_cd = ""; // 과정 코드
	public String course_nm = ""; // 과정 명
	public String study_end_date = ""; //수강처리종료일
	public String study_start_date = ""; //수강처리시작일
}
