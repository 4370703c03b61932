/*
 * Plain holder of four public fields, each defaulting to zero or empty.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite.models;

public class IndexModel {
	public int index_no = 0;
	public String index_nm = "";

	public int max_mark_sec = 0;

	public int take_course_seq = 0;

}
