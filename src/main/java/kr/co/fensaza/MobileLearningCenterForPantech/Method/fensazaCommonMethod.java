/*
 * Static helpers that store the signed-in user in BaseCommon's static fields, compare a date
 * string with today, comma-group integers and turn millisecond counts into clock strings.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Method;

import android.text.format.Time;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;

import kr.co.fensaza.MobileLearningCenterForPantech.EtcClass.UtilPlayer_Cls;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;

public class fensazaCommonMethod
{

	/**
	 * 로그인 된 사용자의 정보를 설정합니다.
	 * 
	 * @param LoginID 사용자 아이디
	 * @param UserNm 사용자 이름
	 * @param EmailNm 사용자 E-Mail
	 */
	public static void SetUserInfo(String LoginID, String UserNm, String EmailNm)
	{
		BaseCommon.LoginID = LoginID;
		BaseCommon.UserNm = UserNm;
		BaseCommon.EmailNm = EmailNm;
	}

	public static int CompareTimeWithToday(String date)		
	{
		final Calendar c = Calendar.getInstance();
		
		Time time = new Time();
		Time now = new Time();
		
		// Takes the year from characters 0–3, the month from 5–6 and the day from 8–9, so the
		// input needs that fixed layout; both sides use 1-based months, and the sign of the result
		// says whether the date is before, on or after today.
		time.set(Integer.parseInt(date.substring(8, 10)), Integer.parseInt(date.substring(5, 7)), Integer.parseInt(date.substring(0, 4)));
		now.set(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH)+1, c.get(Calendar.YEAR));
		
		return Time.compare(time, now);
	}
	
	public static  String FormatNumberWithComma(
	int Number)
	{

		DecimalFormat df = new DecimalFormat("#,##0");

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// Setting the symbols explicitly keeps the separator a comma on any locale: 1234567 gives
		// 1,234,567.
		symbols.setGroupingSeparator(',');

		df.setGroupingSize(3);
		df.setDecimalFormatSymbols(symbols);

		return df.format(Number);
	}
	
	public static String MarkToTimeString(int marks)
	{
		// marks is milliseconds cut to whole seconds: 3723500 gives 3723, so hour 1, minute 2,
		// second 3.
		int hour = (marks / 1000) / 3600;
		int minute = (marks / 1000) % 3600 / 60;
		int second = (marks / 1000) % 3600 % 60;

		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%s:%s:%s", UtilPlayer_Cls.fixDigit(hour), UtilPlayer_Cls.fixDigit(minute), UtilPlayer_Cls.fixDigit(second)));

		return sb.toString();
	}
	public static String MarkToTimeString2(int marks)
	{
		int hour = (marks / 1000) / 3600;
		int minute = ((marks / 1000) % 3600) / 60;

		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%s:%s", UtilPlayer_Cls.fixDigit(hour), UtilPlayer_Cls.fixDigit(minute)));

		return sb.toString();
	}
}
