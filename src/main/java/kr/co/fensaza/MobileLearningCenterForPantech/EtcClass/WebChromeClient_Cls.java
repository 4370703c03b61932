/*
 * Replaces the WebView's JavaScript alert and confirm with native dialogs titled with the app name
 * and shown on the given activity. Both dialogs cannot be dismissed by back or outside taps, so
 * the page's script waits until a button resolves the JsResult.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebChromeClient_Cls	extends WebChromeClient {
	
	/**
	 *	js의 alert, confirm은 overriding해서 새로 만든다.
	 * 
	 * */
	
	/**
	 *	해당 액티비티 참조 activity 변수 안에 공통으로 참조시키는 역할하려고 만들었음.
	 * */
	private Activity activity;
	
	public WebChromeClient_Cls(Activity activity)
	{
		this.activity = activity;
	}
	
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {

		if(activity != null)
		{
			AlertDialog alert = new AlertDialog.Builder(activity)
					.setTitle("예시학습센터")
					.setMessage(message)
					.setPositiveButton("확인",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).setCancelable(false).create();
			alert.show();
		}

		// Returning true marks the alert as handled here, so the WebView shows no default dialog,
		// even when activity is null.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			final JsResult result) {

		if (activity != null)
		{
			AlertDialog confirm = new AlertDialog.Builder(activity)
					.setTitle("예시학습센터")
					.setMessage(message)
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// confirm makes the page's confirm() return true.
									result.confirm();
								}
							}).setNegativeButton("취소",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// cancel makes the page's confirm() return false.
									result.cancel();
								}
							}).setCancelable(false).create();

			confirm.show();
		}

		return true;
	}
}
