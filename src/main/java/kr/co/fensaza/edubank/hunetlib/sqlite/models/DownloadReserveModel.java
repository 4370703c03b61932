/*
 * Plain mutable record with public fields only. Numbers start at zero and strings at empty, so no
 * field reads as null before it is set; duration and file size are long.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite.models;

public class DownloadReserveModel {
	public int download_seq = 0;
	public int take_course_seq = 0;
	public String user_id = "";
	public String course_cd = "";
	public String chapter_no = "";
	public int index_no = 0;
	public String course_nm = "";
	public String index_nm = "";
	public int view_index = 0;

	public String study_end_date = "";
	public long duration_sec = 0;
	public long file_size = 0;
	public String url = "";
}
