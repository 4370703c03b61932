/*
 * Builds the alarm-settings panel: an all-alarms checkbox plus six category checkboxes, filled
 * from the logged-in user's row in the local SQLite alarm table. When no row is stored, an
 * all-checked row is written first. Toggling the all-alarms box sets all six category boxes to
 * match and switches the detail area and header. CloseDb posts the six category values to the
 * server, and the local table is updated and closed only after the JSON reply's isSuccess is "Y".
 * If there is no network, or the server reports failure, an alert is shown through the activity.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.fensaza.MobileLearningCenterForPantech.Enum.SettingEnum;
import kr.co.fensaza.MobileLearningCenterForPantech.EtcClass.C2dm_Cls;
import kr.co.fensaza.MobileLearningCenterForPantech.Method.fensazaAlertMethod;
import kr.co.fensaza.MobileLearningCenterForPantech.Method.fensazaNetworkMethod;
import kr.co.fensaza.MobileLearningCenterForPantech.R;
import kr.co.fensaza.MobileLearningCenterForPantech.SqlLite.fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls;
import kr.co.fensaza.edubank.hunetlib.common.BaseApplication;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.net.AsyncHttpRequestData;
import kr.co.fensaza.edubank.hunetlib.net.HttpData;
import kr.co.fensaza.edubank.hunetlib.net.interfaces.IAsyncHttpRequestData;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// 환경설정 > 알람설정
@SuppressLint("ViewConstructor")
public class Config_AlramSetting_Cls extends LinearLayout
{
	/**
	 * Application context, used for inflating, string resources and the SQLite helper. The alerts
	 * use act instead.
	 */
	private Context context;
	private fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls AlramCls;
	private static String authKey = SettingEnum.Blank.getCode();
	/**
	 * The alerts need an Activity, so each alert path checks this for null first.
	 */
	private Activity act;
	/**
	 * One request object serves the whole panel. Its listener is set once in the constructor, so
	 * every reply reaches httpEventListener.
	 */
	private AsyncHttpRequestData httpRequest;
	
	public Config_AlramSetting_Cls(Activity _act)
	{
		super(_act);
		act = _act;
		context = act.getApplicationContext();
		
		httpRequest = new AsyncHttpRequestData();
		httpRequest.SetEventListener(httpEventListener);
		
		// 레이아웃 XML 읽어오기
		LayoutInflater infalInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated into this view, so it must happen before the findViewById calls
		// below.
		infalInflater.inflate(R.layout.config_alramsetting, this);
		
		// SQLite
		AlramCls = new fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls(context, BaseCommon.LoginID);
		
		// 레이아웃 객체 바인딩
		if (ll_alram_all == null)
			ll_alram_all = (LinearLayout)findViewById(R.id.config_ll_alram_all);
		if (cb_alram_all == null)
			cb_alram_all = (CheckBox)findViewById(R.id.config_cb_alram_all);
		if (ll_alram_all_text == null)
			ll_alram_all_text = (LinearLayout)findViewById(R.id.config_ll_alram_all_text);
		if (tv_alram_all == null)
			tv_alram_all = (TextView)findViewById(R.id.config_tv_alram_all);
		
		// 푸시 알람 설정 OFF 일때 숨길 화면
		if (ll_alram_detail == null)
			ll_alram_detail = (LinearLayout)findViewById(R.id.config_ll_alram_detail);
		if (cb_alram_basic == null)
			cb_alram_basic = (CheckBox)findViewById(R.id.config_cb_alram_basic);
		if (cb_alram_progress == null)
			cb_alram_progress = (CheckBox)findViewById(R.id.config_cb_alram_progress);
		if (cb_alram_unitexam == null)
			cb_alram_unitexam = (CheckBox)findViewById(R.id.config_cb_alram_unitexam);
		if (cb_alram_finalexam == null)
			cb_alram_finalexam = (CheckBox)findViewById(R.id.config_cb_alram_finalexam);
		if (cb_alram_homework == null)
			cb_alram_homework = (CheckBox)findViewById(R.id.config_cb_alram_homework);
		if (cb_alram_discussion == null)
			cb_alram_discussion = (CheckBox)findViewById(R.id.config_cb_alram_discussion);
		
		// DB로부터 알람설정 데이터 불러와서 체크
		SetAlarm();
		
		// 이벤트 핸들러 등록
		BindEvent();
	}
	
	/* DB로부터 알람설정 데이터 불러와서 체크 */
	private void SetAlarm()
	{
		// With a blank login ID nothing is loaded, and the checkboxes keep the states from the
		// layout XML.
		if (BaseCommon.LoginID.equals(SettingEnum.Blank.getCode()) == false)
		{
			// Index 0 is tested for the blank code. Indexes 1 to 7 hold the all, basic, progress,
			// unit-exam, final-exam, homework and discussion flags, in the order SetCheck takes
			// them.
			String[] datas = this.AlramCls.Select_Alarm_Data();
			
			// The blank first field is treated as no saved row. Seven Check values are saved and
			// shown, so a first visit starts with every alarm on.
			if (datas[0] == SettingEnum.Blank.getCode())
			{
				this.AlramCls.Save_Alarm_Data
				(
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode()
				);
				
				SetCheck
				(
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode(),
						SettingEnum.Check.getCode()
				);
				
				// SetCheck has no listener bound yet, so the detail area has to be shown here
				// explicitly.
				SetAlramAll(true);
			}
			else
			{
				// 저장된 데이터 불러와서 각 항목별로 셋팅하기
				SetCheck(datas[1], datas[2], datas[3], datas[4], datas[5], datas[6], datas[7]);
				
				// 알림설정 > 알림 수신전체
				if (SettingEnum.Check.getCode().equals(datas[1]))
					SetAlramAll(true);
				else
					SetAlramAll(false);
			}
			
			// Regist 접수번호가 없다면 신규 등록 처리
			if (BaseApplication.getRegistId().equals(SettingEnum.Blank.getCode()))
				new C2dm_Cls(context, null, 1);
		}
	}
	
	/* 각 항목별로 체크 처리 */
	private void SetCheck
	(
			String allvalue,
			String basicvalue,
			String progressvalue,
			String unitexamvalue,
			String finalexamvalue,
			String homeworkvalue,
			String discussionvalue
	)
	{
		// Each box is checked only when its value equals the Check code. Any other value,
		// including null or NoneCheck, leaves it unchecked.
		cb_alram_all.setChecked(SettingEnum.Check.getCode().equals(allvalue));
		cb_alram_basic.setChecked(SettingEnum.Check.getCode().equals(basicvalue));
		cb_alram_progress.setChecked(SettingEnum.Check.getCode().equals(progressvalue));
		cb_alram_unitexam.setChecked(SettingEnum.Check.getCode().equals(unitexamvalue));
		cb_alram_finalexam.setChecked(SettingEnum.Check.getCode().equals(finalexamvalue));
		cb_alram_homework.setChecked(SettingEnum.Check.getCode().equals(homeworkvalue));
		cb_alram_discussion.setChecked(SettingEnum.Check.getCode().equals(discussionvalue));
	}
	
	/* 알림 수신전체 설정에 따라 추가 레이아웃 표시/비표시 */
	private void SetAlramAll(boolean show)
	{
		// The heights are raw pixels: 119 when on, 180 when off. INVISIBLE keeps the detail area's
		// space in the layout.
		if (show)
		{
			// When on, the category boxes are visible, and the header uses the shorter row and the
			// "on" background and text.
			this.ll_alram_detail.setVisibility(View.VISIBLE);
			this.ll_alram_all_text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 119));
			this.ll_alram_all.setBackgroundResource(R.drawable.bgbox02_1);
			this.tv_alram_all.setText(R.string.str_alramall_on);
		}
		else
		{
			// INVISIBLE hides the category boxes without changing their checked states. CloseDb
			// still sends those hidden states.
			this.ll_alram_detail.setVisibility(View.INVISIBLE);
			this.ll_alram_all_text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 180));
			this.ll_alram_all.setBackgroundResource(R.drawable.bgbox02_2);
			this.tv_alram_all.setText(R.string.str_alramall_off);
		}
	}
	
	/* 이벤트 핸들러 등록 */
	protected void BindEvent()
	{
		// Only the all-alarms box cascades. Turning it off and on again checks all six categories
		// even if only two were on before, and changing a single category never updates the all
		// box.
		cb_alram_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				cb_alram_basic.setChecked(isChecked);
				cb_alram_progress.setChecked(isChecked);
				cb_alram_unitexam.setChecked(isChecked);
				cb_alram_finalexam.setChecked(isChecked);
				cb_alram_homework.setChecked(isChecked);
				cb_alram_discussion.setChecked(isChecked);
				
				// 알림 수신전체 설정에 따라 추가 레이아웃 표시/비표시
				SetAlramAll(isChecked);
			}
		});
	}
	
	/**
	 * Despite its name, this method only starts the server update. The local write and the
	 * database close happen later, in UpdateSettingsHttpAsyncResult.
	 */
	public void CloseDb()
	{
		// Without a connection nothing is sent or saved, and the user is told the setting was not
		// changed.
		if (fensazaNetworkMethod.connectAllConfirm(context))
		{
			// 서버 DB에 알람설정 정보 업데이트
			UpdateSettings
			(
					cb_alram_basic.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode(),
					cb_alram_progress.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode(),
					cb_alram_unitexam.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode(),
					cb_alram_finalexam.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode(),
					cb_alram_homework.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode(),
					cb_alram_discussion.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode()
			);
		}
		else if (act != null)
		{
			fensazaAlertMethod.AlertMessage2(act, context.getResources().getString(R.string.alram_config), 
					context.getResources().getString(R.string.alram_not_change)); 
		}
	}
	
	/* 서버 DB에 알람설정 정보 업데이트 */
	private void UpdateSettings
	(
			String basicvalue,
			String progressvalue,
			String unitexamvalue,
			String finalexamvalue,
			String homeworkvalue,
			String discussionvalue
	)
	{
		// Only the six category flags are sent, with the registration number, user ID and device
		// type. The all-alarms flag is kept only in the local table.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("applNo", 		BaseApplication.getRegistId()));// 등록 접수번호
		nameValuePairs.add(new BasicNameValuePair("defaultType", 	basicvalue));// 기본설정 알림 유무 여부
		nameValuePairs.add(new BasicNameValuePair("progressType", 	progressvalue));// 진도체크 알림 유무 여부
		nameValuePairs.add(new BasicNameValuePair("unitExamType", 	unitexamvalue));// 단원평가 알림 유무 여부
		nameValuePairs.add(new BasicNameValuePair("finalExamType", 	finalexamvalue));// 최종시험 알림 유무 여부
		nameValuePairs.add(new BasicNameValuePair("homeworkType", 	homeworkvalue));// 과제함 알림 유무 여부
		nameValuePairs.add(new BasicNameValuePair("discussionType", 	discussionvalue));// 토론방 알림 유무 여부
		nameValuePairs.add(new BasicNameValuePair("userId", 		BaseCommon.LoginID));// userId
		nameValuePairs.add(new BasicNameValuePair("deviceType", 	"1"));// device 종류 (1:안드로이드)
		
		// Request id 0 is the only id that httpEventListener acts on, so this id and that check
		// must stay in step.
		httpRequest.DoRequestPOST(0, "http://m.learning.example/App/UpdateMobilePush", nameValuePairs, null);
	}
	
	/* 서버 업데이트 성공 시 로컬 DB 저장, 실패 시 알림 */
	private void UpdateSettingsHttpAsyncResult(boolean isSuccess)
	{
		// The checkbox states are read again here, when the reply arrives, rather than taken from
		// the values that were posted.
		if (isSuccess)
		{
			String alramallvalue 		= cb_alram_all.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode();
			String basicvalue 			= cb_alram_basic.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode();
			String progressvalue 		= cb_alram_progress.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode();
			String unitexamvalue 		= cb_alram_unitexam.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode();
			String finalexamvalue 		= cb_alram_finalexam.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode();
			String homeworkvalue 		= cb_alram_homework.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode();
			String discussionvalue 		= cb_alram_discussion.isChecked() ? SettingEnum.Check.getCode() : SettingEnum.NoneCheck.getCode();
			
			this.AlramCls.Update_Alarm_Data(alramallvalue, basicvalue, progressvalue, unitexamvalue, finalexamvalue, homeworkvalue, discussionvalue);
			// On success the database is closed right after the write.
			this.AlramCls.CloseDB();
		}
		else if (act != null)
		{
			fensazaAlertMethod.AlertMessage2(act, context.getResources().getString(R.string.alram_config), 
					context.getResources().getString(R.string.alram_not_change)); 
		}
	}
	
	// 인터페이스로 Http통신에 따른 응답처리를 넘겨줌
	private final IAsyncHttpRequestData httpEventListener = new IAsyncHttpRequestData() {

		@Override
		public void AsyncRequestDataResult(HttpData httpData) {
			// Replies with any other id are ignored. Success requires the JSON field isSuccess to
			// be exactly "Y", and a missing or different value takes the alert path.
			if (httpData.id == 0)
				UpdateSettingsHttpAsyncResult( "Y".equals(httpData.GetJsonValue("isSuccess")) );
		}
	};
	
	/**
	 * These views are bound in the constructor, after SetAlarm's data source exists and before any
	 * handler runs.
	 */
	private LinearLayout ll_alram_all;
	private CheckBox cb_alram_all;
	private LinearLayout ll_alram_all_text;
	private TextView tv_alram_all;
	
	private LinearLayout ll_alram_detail;
	private CheckBox cb_alram_basic;
	private CheckBox cb_alram_progress;
	private CheckBox cb_alram_unitexam;
	private CheckBox cb_alram_finalexam;
	private CheckBox cb_alram_homework;
	private CheckBox cb_alram_discussion;
}
