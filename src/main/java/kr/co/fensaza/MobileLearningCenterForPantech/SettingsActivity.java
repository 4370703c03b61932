/*
 * Shows SettingsFragment as the whole content of the activity.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.os.Bundle;

import kr.co.fensaza.edubank.hunetlib.BaseActivity;

/**
 * 설정 화면입니다. HomeActivity의 settings:// 로 열리며, SettingsFragment(xml/preferences)를 담습니다.
 */
public class SettingsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on a first start; after recreation the restored fragment is already there, and
		// replacing it would build a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}
}
