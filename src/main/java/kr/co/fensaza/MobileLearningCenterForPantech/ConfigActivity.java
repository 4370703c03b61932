/*
 * Settings screen that binds four check boxes to stored preferences. The auto-login box goes
 * through the login table helper. The two 3G boxes and the push type go into the AccessModel row
 * held by SQLiteManager. Only the push box is also mirrored on a server: onCreate starts
 * getPushSettings, which keeps the box disabled until the reply arrives, and each later user
 * toggle calls setPushSettings, which sends the change and undoes it locally on failure. Whenever
 * the code sets the push box itself, it detaches the listener first so that no request is sent for
 * that change.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import kr.co.fensaza.MobileLearningCenterForPantech.Config.Config_Alram_Cls;
import kr.co.fensaza.MobileLearningCenterForPantech.Method.fensazaAlertMethod;
import kr.co.fensaza.MobileLearningCenterForPantech.SqlLite.fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.core.FensazaJsonParse;
import kr.co.fensaza.edubank.hunetlib.net.AsyncHttpRequestData;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.AccessModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 환경설정입니다.
 */
public class ConfigActivity extends CommonActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private CheckBox chkPush;
	private fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls loginCls;
	private SQLiteManager sqlManager;
	/**
	 * Loaded once in onCreate and changed in place by the check handlers; each change writes the
	 * whole model back through sqlManager.
	 */
	private AccessModel model;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config);
		
		CheckBox chkAutoLogin = (CheckBox) findViewById(R.id.chkAutoLogin);
		chkPush = (CheckBox) findViewById(R.id.chkPush);
		CheckBox chk3GAlram = (CheckBox) findViewById(R.id.chk3GAlram);
		CheckBox chk3GVideo = (CheckBox) findViewById(R.id.chk3GVideo);
		
		chkAutoLogin.setOnCheckedChangeListener(this);
		chkPush.setOnCheckedChangeListener(this);
		chk3GAlram.setOnCheckedChangeListener(this);
		chk3GVideo.setOnCheckedChangeListener(this);
		
		// SQL에 시스템 정보를 참조하기 위해 정의
		this.loginCls = fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls.getInstance(this);
		this.sqlManager = SQLiteManager.getInstance(getApplicationContext());
		model = this.sqlManager.GetAccessData();
		
		// The listeners are already attached, so each setChecked here that changes a box also runs
		// onCheckedChanged and writes the same value back; model must therefore be loaded before
		// these lines. Only the stored value "1" checks a box.
		chkAutoLogin.setChecked("1".equals(loginCls.Select_Auto_Login_Data()));
		chk3GAlram.setChecked("1".equals(model.access_text));
		chk3GVideo.setChecked("1".equals(model.access_mov));
		
		// Push 설정값을 가져올 때 까지 비활성화합니다.
		chkPush.setChecked(false);
		chkPush.setEnabled(false);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnHome).setOnClickListener(this);
		findViewById(R.id.btnMemberInfo).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.config_ll_alram)).addView(new Config_Alram_Cls(this));
		
		// Sends a request only when a login ID exists; otherwise the push box stays disabled on
		// this screen.
		getPushSettings();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked on every resume, not only after creation, so an empty login ID shows the login
		// alert whenever the screen comes back.
		if(TextUtils.isEmpty(BaseCommon.LoginID)) {
			fensazaAlertMethod.AlertLoginMessage(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btnHome:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btnMemberInfo:
			// HomeWithTopBarActivity reads this pending URL in MovUrl when it resumes, loading its
			// login page first and then this address.
			BaseApplication.setNextUrl("http://m.learning.example/Config/UserInfo");
		    startActivity(new Intent(this, HomeWithTopBarActivity.class));
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The portal home is left as the pending next URL for the next screen that reads it.
			// Any other key returns false without calling the superclass handler.
			BaseApplication.setNextUrl("http://m.portal.example/");
			finish();
			return true;
		}
		return false;
	}
	
	/**
	 * user_id와 app_cd를 이용해서 "Spur"용 Push설정값을 가져옵니다.
	 */
	public void getPushSettings() {
		// 아이디가 있는 경우에만 체크를 합니다.
		if(!TextUtils.isEmpty(BaseCommon.LoginID)) {
			AsyncHttpRequestData data = new AsyncHttpRequestData();
			
			// 이벤트 리스너를 등록합니다.
			data.SetEventListener(httpData -> {

				// Progress Dialog를 감춥니다.
				HideDialog();
				
				boolean success = false;
										
				// 리퀘스트에 성공한 경우에만 정상처리합니다.
				if("1".equalsIgnoreCase(httpData.GetJsonValue("ResultCode", "0"))) {
					try{
						FensazaJsonParse fensazaJsonParse = new FensazaJsonParse();
						fensazaJsonParse.SetData(httpData.GetJsonValue("Data"));
						JSONArray settings = fensazaJsonParse.GetJsonArray("Settings");
						// data가 null이 아닐경우에만 처리합니다.
						if(settings != null) {
							for(int i = 0 ; i < settings.length(); i++) {
								JSONObject setting = settings.getJSONObject(i);
								String categoryCD = httpData.GetJsonValue(setting, "CategoryCD", "");
								boolean receiveYN = "Y".equalsIgnoreCase(httpData.GetJsonValue(setting, "ReceiveYN", "N"));
								// 카테고리 값이 있는 항목만 처리합니다.
								if(!"".equals(categoryCD)) {
									// category에 따른 처리는 아래에 정의합니다.
									if("spur".equalsIgnoreCase(categoryCD)){
										// Detaching the listener keeps this server-driven change
										// from running onCheckedChanged and sending the same value
										// straight back.
										chkPush.setOnCheckedChangeListener(null);
										chkPush.setChecked(receiveYN);
										chkPush.setOnCheckedChangeListener(ConfigActivity.this);
									}
									success = true;
								}
							}
						}
					} catch(Exception ex){
						ex.printStackTrace();
					}
				}
				
				// success is true once any entry has a non-empty CategoryCD, even if none is
				// "spur"; a failed result, a null array, no such entry or an exception shows the
				// toast.
				if(!success) {
					Toast.makeText(ConfigActivity.this, "알림 설정 정보를 가져오지 못했습니다.", Toast.LENGTH_LONG).show();
				}
				
				// 버튼을 활성화합니다.
				chkPush.setEnabled(true);
			});
			
			String postData = String.format("action=PushSettings&user_id=%s&app_cd=A00003", BaseCommon.LoginID);
			ShowDialog();
			data.DoRequestGet(1, "http://apps.portal.example/api.aspx", postData, null);
		}
	}
	
	/**
	 * user_id와 app_cd를 이용해서 "Spur"용 Push설정값을 설정합니다.
	 */
	public void setPushSettings(boolean receive) {
		AsyncHttpRequestData data = new AsyncHttpRequestData();
		
		// 이벤트 리스너를 등록합니다.
		data.SetEventListener(httpData -> {

			// Progress Dialog를 감춥니다.
			HideDialog();
			
			// 리퀘스트에 실패한 경우 알림을 표시합니다.
			if(!"1".equals(httpData.GetJsonValue("ResultCode", "0"))) {
				// On failure the box and the stored push_type go back to their state before the
				// toggle; e.g. a failed switch to on (receive true) unchecks the box and stores
				// "0".
				chkPush.setOnCheckedChangeListener(null);
				chkPush.setChecked(!receive);
				chkPush.setOnCheckedChangeListener(ConfigActivity.this);
				model.push_type = receive ? "0" : "1";
				sqlManager.SetAccessData(model);
				Toast.makeText(ConfigActivity.this, "네트워크 연결이 원활하지 않습니다.\n네트워크 환경이 원활한 곳에서 다시 시도해 주시기 바랍니다.", Toast.LENGTH_LONG).show();
			}
			
			// 버튼을 활성화합니다.
			chkPush.setEnabled(true);
		});
		
		// The category is always "spur", the only category getPushSettings applies to the box.
		String postData = String.format("action=UpdatePushSetting&user_id=%s&category_cd=%s&receive_yn=%s&app_cd=A00003", BaseCommon.LoginID, "spur", receive ? "Y" : "N");
		ShowDialog();
		data.DoRequestGet(1, "http://apps.portal.example/api.aspx", postData, null);
	}

	@Override
	public void onCheckedChanged(CompoundButton check, boolean isChecked) {
		switch (check.getId()) {
		case R.id.chkAutoLogin:
			loginCls.Update_Auto_Login_Data(isChecked ? 1 : 0);
			break;
		case R.id.chkPush:
			// Stored locally before the server answers; the failure handler in setPushSettings
			// undoes this value.
			model.push_type = isChecked ? "1" : "0";
			this.sqlManager.SetAccessData(model);
			
			// 변경을 하기 전까지는 버튼을 비활성화합니다.
			chkPush.setEnabled(false);
			setPushSettings(isChecked);
			break;
		case R.id.chk3GAlram:
			model.access_text = isChecked ? "1" : "0";
			this.sqlManager.SetAccessData(model);
			break;
		case R.id.chk3GVideo:
			model.access_mov = isChecked ? "1" : "0";
			this.sqlManager.SetAccessData(model);
			break;
		}
		
	}
}
