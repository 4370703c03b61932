/*
 * Plain record with public fields only. Ints start at zero and strings at empty, so no field reads
 * as null before it is set.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite.models;

public class StudySangSangModel {
	public int company_seq = 0;
	public int contract_no = 0;
	public int contents_seq = 0;
	public String user_id = "";
	public String goods_id = "";
	public String contents_nm = "";
	public int view_sec = 0;
	public int view_sec_mobile = 0;
	public int last_view_sec = 0;
	public int view_no = 0;
	public int contents_view_sec = 0;
	public String se_goods_id = "";

}
