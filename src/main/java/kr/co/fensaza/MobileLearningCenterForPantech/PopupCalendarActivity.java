/*
 * Shows a yes-or-no calendar popup. Yes opens CalendarExportActivity and closes the popup; no and
 * the close button only close it.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import kr.co.fensaza.edubank.hunetlib.BaseActivity;

public class PopupCalendarActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.popup_calendar_view);


	}

	/**
	 * Receives the clicked view; a click on any id other than these three buttons is ignored.
	 */
	public void onBtnClick (View view) {
		int id = view.getId();
		if (id == R.id.btn_yes) {
			Intent intent = new Intent(getApplicationContext(), CalendarExportActivity.class);
			startActivity(intent);
			finish();
		} else if (id == R.id.btn_no) {
			finish();
		} else if (id == R.id.popup_close_btn) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
