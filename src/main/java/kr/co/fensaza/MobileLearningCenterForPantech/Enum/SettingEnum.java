/*
 * Setting states mapped to string codes: checked is "1" and unchecked is "0", plus a Blank entry.
 * Callers read only the code, through getCode.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Enum;

public enum SettingEnum {
	//환경설정 - 체크(1), 비체크(0), 공백("")
	Check("1", "체크")
	,NoneCheck("0", "비체크")
	,Blank("", "빈값")
	;
	
	private String code;
	private String description;
	
	public String getCode()
	{
		return code;
	}
	
	SettingEnum(String code, String description)
	{
		this.code = code;
		this.description = description;
	}	
}
