package kr.co.fensaza.MobileLearningCenterForPantech;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import kr.co.fensaza.MobileLearningCenterForPantech.Config.Config_AlramSetting_Cls;
import kr.co.fensaza.MobileLearningCenterForPantech.Enum.SettingEnum;
import kr.co.fensaza.MobileLearningCenterForPantech.Method.fensazaAlertMethod;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;


/**
 * Alarm settings screen, usable only while logged in. A blank login id sends the user to
 * HomeActivity instead of building the settings view.
 */
public class AlramActivity extends CommonActivity {

	LinearLayout ll_alram_back, ll_alram_home;
	LinearLayout ll_alram_cls;

	Config_AlramSetting_Cls alram;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alram);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// This runs on every resume, so the settings view is rebuilt each time. With a blank login
		// id, fensaza() is skipped and alram stays unassigned.
		if (BaseCommon.LoginID.equals(SettingEnum.Blank.getCode())) {
			fensazaAlertMethod.AlertLoginMessage(AlramActivity.this);
			Intent go_home = new Intent(AlramActivity.this, HomeActivity.class);
			go_home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(go_home);
		}
		else {
			fensaza();	
		}
	}
	
	@Override
	protected void onPause() {
		
		dismissProgressBar();
		
		// Uses the same check as onResume, because alram is assigned only in fensaza(), which runs
		// only for a non-blank login id.
		if(!BaseCommon.LoginID.equals(SettingEnum.Blank.getCode())) {
			alram.CloseDb();	
		}		
		
		super.onPause();
	}	
	
	private void SetControl() {
		
		// 뒤로가기 버튼 컨트롤 설정
		if (ll_alram_back == null) {
			ll_alram_back = (LinearLayout) findViewById(R.id.config_ll_alram_back);
		}
		
		// 홈 버튼 컨트롤 설정
		if (ll_alram_home == null) {
			ll_alram_home = (LinearLayout) findViewById(R.id.config_ll_alram_home);
		}
		
		// 설정 Main 컨트롤 설정
		if (ll_alram_cls == null) {
			ll_alram_cls = (LinearLayout) findViewById(R.id.config_ll_alram_cls);
		}
	}
	
	private void fensaza()
	{
		SetControl();
		
		// 알람설정 Cls
		alram = new Config_AlramSetting_Cls(AlramActivity.this);	
		// 아래의 부분이 없으면 Main view에 자식들의 항목이 중복 되서 계속 쌓이는 오류가 생김
		if (ll_alram_cls.getChildCount() > 0)
			ll_alram_cls.removeAllViews();
		// 알람 설정
		ll_alram_cls.addView(alram);
		
		BindEvent();
	}
	
	private void BindEvent() {
		// 이전 Activity 로 백 하는 이벤트 설정
		ll_alram_back.setOnClickListener((v) -> finish());
		// 홈으로 이동 이벤트 설정
		ll_alram_home.setOnClickListener((v) -> {
			Intent go_home = new Intent(AlramActivity.this, HomeActivity.class);
			go_home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(go_home);
		});
	}

	/**
	 * Back 버튼 액션 (안드로이드 기본 백버튼 동작 방지)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key finishes this screen and reports the key as handled. Every other key
		// returns false without calling the superclass.
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK:
			{
				finish();
				return true;
			}
			default:
			{
				return false;
			}
		}
	}	
}
