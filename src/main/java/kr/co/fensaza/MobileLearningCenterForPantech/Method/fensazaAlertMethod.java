package kr.co.fensaza.MobileLearningCenterForPantech.Method;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import kr.co.fensaza.MobileLearningCenterForPantech.R;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;

public class fensazaAlertMethod
{
	/**
	 * 일반적인 알림 메시지를 보여줍니다.
	 * 
	 * @param Msg 메시지
	 * @param activity Activity
	 * @param Title 제목
	 */
	public static void AlertMessage(String Msg, Activity activity, String Title)
	{
		// A dialog needs a live activity window, so nothing is shown when the activity is null or
		// already finishing.
		if((activity == null) || (activity.isFinishing()))
			return;

		// With a null listener the confirm button only closes the dialog.
		new AlertDialog.Builder(activity).setTitle(Title).setMessage(Msg).setPositiveButton("확인", null).show();
	}

	/**
	 * 로그인 요청 메시지를 보여줍니다.
	 * 
	 * @param activity Activity
	 */
	public static void AlertLoginMessage(final Activity activity)
	{
		if((activity == null) || (activity.isFinishing()))
			return;

		// The login message text comes from resources. Confirming stores the next URL and closes
		// the calling activity.
		new AlertDialog.Builder(activity).setTitle("로그인").setMessage(activity.getResources().getString(R.string.login_msg)).setPositiveButton("확인",
				new DialogInterface.OnClickListener()
				{
					public void onClick(
					DialogInterface dialog,
					int which)
					{
						BaseApplication.setNextUrl("http://m.learning.example/");
						activity.finish();
					}
				}).show();
	}

	/**
	 * 네트워크 문제 발생 시 보여지는 메시지를 보여줍니다.
	 * 
	 * @param activity Activity
	 * @param Title 제목
	 */
	public static void AlertNetworkMessage(final Activity activity, final Intent Intent, String Title)
	{
		if((activity == null) || (activity.isFinishing()))
			return;

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		String Msg = activity.getResources().getString(R.string.network_unstable);

		// The positive button is labeled cancel and only dismisses. Retry is the neutral button.
		alert.setTitle(Title).setMessage(Msg).setPositiveButton("취소", new DialogInterface.OnClickListener()
		{
			public void onClick(
			DialogInterface dialog,
			int which)
			{
				dialog.dismiss();
			}
		}).setNeutralButton("재시도", new DialogInterface.OnClickListener()
		{
			public void onClick(
			DialogInterface dialog,
			int which)
			{
				// Retry replaces the current activity with the given intent rather than reloading
				// in place.
				activity.finish();
				activity.startActivity(Intent);
			}
		}).show();
	}

	/**
	 * 일반적인 확인 용도의 알림창을 보여줍니다.
	 * 
	 * @param activity Activity
	 * @param Title 제목
	 * @param Msg 메시지
	 */
	public static void AlertMessage2(Activity activity, String Title, String Msg)
	{
		if((activity == null) || (activity.isFinishing()))
			return;

		new AlertDialog.Builder(activity).setTitle(Title).setMessage(Msg).setPositiveButton("확인", new DialogInterface.OnClickListener()
		{
			public void onClick(
			DialogInterface dialog,
			int which)
			{
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * 일반적인 확인 용도의 알림창을 보여줍니다.
	 * 
	 * @param activity Activity
	 * @param Title 제목
	 * @param Msg 메시지
	 */
	public static void AlertMessage3(final Activity activity, String Title, String Msg)
	{
		if((activity == null) || (activity.isFinishing()))
			return;

		new AlertDialog.Builder(activity).setTitle(Title).setMessage(Msg).setPositiveButton("확인", new DialogInterface.OnClickListener()
		{
			public void onClick(
			DialogInterface dialog,
			int which)
			{
				// Confirming closes the calling activity, so use this only where the screen should
				// end after the message.
				activity.finish();
			}
		}).show();
	}

	/**
	 * 부정 접근 시 알림창을 보여줍니다.
	 * 
	 * @param activity Activity
	 * @param Title 제목
	 */
	public static void AlertFalseAccessMessage(final Activity activity, String Title)
	{
		if((activity == null) || (activity.isFinishing()))
			return;

		new AlertDialog.Builder(activity).setTitle(Title).setMessage("잘못된 접근입니다.").setPositiveButton("확인", new DialogInterface.OnClickListener()
		{
			public void onClick(
			DialogInterface dialog,
			int which)
			{
				// A false access always ends the calling activity once the user confirms.
				activity.finish();
			}
		}).show();
	}

	/**
	 * 취소할 수 없는 로딩 대화상자를 생성합니다.
	 */
	public static Dialog AlertDialogForIng(Activity activity, int position)
	{
		// Returns null here, so callers must check before calling show().
		if((activity == null) || (activity.isFinishing()))
			return null;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The back key and outside touches cannot close it. The caller must dismiss it, because
		// the dialog is only created here, never shown.
		builder.setCancelable(false);
		builder.setView(R.layout.loading_dialog);

		return builder.create();
	}

}
