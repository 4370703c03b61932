/*
 * Same fields as IndexModel, with the same zero and empty-string defaults.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite.models;

public class SangSangModel {
	public int index_no = 0;
	public String index_nm = "";
	public int max_mark_sec = 0;
	public int take_course_seq = 0;

}
