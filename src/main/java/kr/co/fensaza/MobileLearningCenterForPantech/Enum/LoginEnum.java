/*
 * Three login states (logged in, logged out, app closed), each with a one-letter code. Callers can
 * read only the code, through getCode.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Enum;

/**
 * @ 로그인 Enum
 * */
public enum LoginEnum {
	//로그인 상태 - 로그인(Y) 로그아웃(N) 앱종료(D)
	Y("Y", "로그인상태")
	,N("N", "로그아웃상태")
	,D("D", "앱종료상태")
	;
	
	private String code;
	private String description;
	
	public String getCode()
	{
		return code;
	}
	
	LoginEnum(String code, String description)
	{
		this.code = code;
		this.description = description;
	}	
}
