/*
 * Signals that the query file is missing, with the message depending on whether the asset copy or
 * a file path was searched.
 */
package kr.co.fensaza.hnmobileframework.error;

public class QueryXmlNotFoundException extends Exception {
	public QueryXmlNotFoundException(Exception e, boolean inAsset) {
		super(inAsset 
				? "Asset 에 query 파일이 없습니다."
				: "지정 경로에 query 파일이 없습니다.", e);
	}
}
