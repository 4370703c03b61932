package kr.co.fensaza.edubank.hunetlib.sqlite.models;

/**
 * Plain holder. All three strings start empty.
 */
public class TakeSangSangModel {
	public String goods_id = "";		//학습자원 코드
	public String goods_nm = "";		//제품 명

	public String study_end_date = "";	//종료일

}
