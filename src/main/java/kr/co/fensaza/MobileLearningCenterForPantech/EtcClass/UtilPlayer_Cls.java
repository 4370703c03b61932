package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import android.app.Application;
import android.app.Dialog;

import kr.co.fensaza.MobileLearningCenterForPantech.Enum.SettingEnum;

public class UtilPlayer_Cls extends Application{
		
	/**
	 *	@ Util영역.
	 * 
	 * */
	
	/**
	 *	@ 로딩 공통 사용하기.
	 * 
	 * */
	public static Dialog loading;
	
	/**
	 *	@ 10보다 작은 숫자가 들어왔을 때 앞에 0을 붙여 01 이런식으로 생성해서 넣어준다.
	 * */
	public static String fixDigit(int n){

		String s = SettingEnum.Blank.getCode();
		
		if(n < 10) s = "0" + n;
		else s = String.valueOf(n);
		
		return s;
	}
		
}
