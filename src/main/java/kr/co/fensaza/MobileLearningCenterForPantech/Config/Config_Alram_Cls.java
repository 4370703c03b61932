/*
 * Shows a single alarm row whose status text says "켜짐" or "꺼짐", based on the all-alarms flag in
 * the user's local SQLite alarm row. When no row is stored, an all-checked row is saved first.
 * Tapping the row opens AlramActivity.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.fensaza.MobileLearningCenterForPantech.AlramActivity;
import kr.co.fensaza.MobileLearningCenterForPantech.Enum.SettingEnum;
import kr.co.fensaza.MobileLearningCenterForPantech.R;
import kr.co.fensaza.MobileLearningCenterForPantech.SqlLite.fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;

// 환경설정 > 알림 항목
@SuppressLint("ViewConstructor")
public class Config_Alram_Cls extends LinearLayout
{
	/**
	 * The SQLite helper is opened in the constructor and closed only through CloseDb.
	 */
	fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls AlramCls;

	public Config_Alram_Cls(Context _context)
	{
		super(_context);
		context = _context;
		
		// 레이아웃 XML 읽어오기
		LayoutInflater infalInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infalInflater.inflate(R.layout.config_alram, this);
	    
	    this.AlramCls = new fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls(context, BaseCommon.LoginID);
	    
		// 레이아웃 객체 바인딩
		if (ll_main_alram == null)
			ll_main_alram = (LinearLayout)findViewById(R.id.config_ll_main_alram);
		if (ll_main_alram_statustext == null)
			ll_main_alram_statustext = (TextView)findViewById(R.id.config_ll_main_alram_statustext);
		
		// DB로부터 알람설정 데이터 불러와서 표시
		SetAlram();
		
		// 이벤트 핸들러 등록
		BindEvent();
	}
	
	private void SetAlram()
	{
		// The status starts as "켜짐", which is the outcome when the default all-checked row has
		// just been seeded.
		String strResult = "켜짐";
		
		String[] datas = this.AlramCls.Select_Alarm_Data();
		
		// A blank first field means no saved row, so seven Check values are saved and the status
		// reads "켜짐".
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
			ll_main_alram_statustext.setText("켜짐");
		}
		else
		{
			// Index 1 holds the all-alarms flag. Any value other than the Check code shows "꺼짐".
			strResult = SettingEnum.Check.getCode().equals(datas[1]) ? "켜짐" : "꺼짐";
			
			ll_main_alram_statustext.setText(strResult);
		}
	}
	
	protected void BindEvent()
	{
		ll_main_alram.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, AlramActivity.class);
				// The application context of this view starts the settings screen, and this row
				// does not refresh on return.
				context.startActivity(intent);
			}
		});
	}
	
	public void CloseDb()
	{
		// The owner must call this to release the helper opened in the constructor.
		this.AlramCls.CloseDB();
	}
	
	Context context;
	
	private LinearLayout ll_main_alram;
	private TextView ll_main_alram_statustext;// 켜짐 or 꺼짐
}
