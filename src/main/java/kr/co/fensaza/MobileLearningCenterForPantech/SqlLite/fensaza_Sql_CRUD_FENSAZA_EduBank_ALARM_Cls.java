/*
 * Stores one row of alarm settings per user id in the EduBank_ALARM table, keyed by the id given
 * at construction. The two-argument constructor opens a writable database through the shared
 * helper, and every read, update and delete then filters on that same id. Callers insert the row
 * once with Save_Alarm_Data and change it afterwards with Update_Alarm_Data. CloseDB ends the
 * instance's use, since nothing here reopens the database.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.SqlLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.co.fensaza.MobileLearningCenterForPantech.Enum.SettingEnum;

public class fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls {
	public static String tableName = "EduBank_ALARM";

	/**
	 * Helper that creates the login, access and alarm tables on first open; it names the same
	 * database file as the login class, so both classes work on one database.
	 */
	SQLiteOpenHelper dbHelper;
	/**
	 * Stays null with the no-argument constructor and becomes null after CloseDB, so the query
	 * methods need an instance built with a Context.
	 */
	SQLiteDatabase db;
	/**
	 * Key used by every where clause below and written into the id column on insert.
	 */
	public String id = SettingEnum.Blank.getCode();

	public fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls() {
	}

	// -----------------------------------------------------------------------------------------------------------
	// tag 생성자
	// -----------------------------------------------------------------------------------------------------------

	public fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls(Context context, String id) {

		this.dbHelper = new fensaza_Sql_FENSAZA_EduBank_DB_Cls(context);
		// Opening the database here runs the helper's onCreate on first launch, so the
		// EduBank_ALARM table exists before any method below runs.
		this.db = this.dbHelper.getWritableDatabase();
		this.id = id;

	}

	// -----------------------------------------------------------------------------------------------------------
	// tag 알람 세팅 데이터 조회
	// -----------------------------------------------------------------------------------------------------------
	public String[] Select_Alarm_Data() {
		// Defaults returned when no row matches the id: the first five slots hold the Blank code
		// and the last three hold empty strings, so callers can detect a missing row only by
		// comparing against these values.
		String[] alarmSetData = { SettingEnum.Blank.getCode(), SettingEnum.Blank.getCode(), SettingEnum.Blank.getCode(),
				SettingEnum.Blank.getCode(), SettingEnum.Blank.getCode(), "", "",
				"" };
		Cursor cursor = null;
		final String[] columns = { "id", /* 아이디 */
				"use", /* 사용 */
				"basic", /* 기본 */
				"progress", /* 진도 */
				"unitexam", /* 단원시험 */
				"finalexam", /* 최종시험 */
				"homework", /* 과제 */
				"discussion" /* 토론 */
		};

		// The column order in this projection fixes the cursor indexes 0 to 7 read below, so
		// adding a column means extending the projection, the defaults and the reads together.
		cursor = this.db.query(tableName, columns, "id=?", new String[] { this.id }, null, null, null);
		// id is the primary key, so at most one row matches and this loop runs zero or one times.
		while (cursor.moveToNext()) {
			/* 아이디 */
			alarmSetData[0] = cursor.getString(0);

			/* 사용 */
			alarmSetData[1] = cursor.getString(1);

			/* 기본 */
			alarmSetData[2] = cursor.getString(2);

			/* 진도 */
			alarmSetData[3] = cursor.getString(3);

			/* 단원시험 */
			alarmSetData[4] = cursor.getString(4);

			/* 최종시험 */
			alarmSetData[5] = cursor.getString(5);

			/* 과제 */
			alarmSetData[6] = cursor.getString(6);

			/* 토론 */
			alarmSetData[7] = cursor.getString(7);
		}

		return alarmSetData;
	}

	// -----------------------------------------------------------------------------------------------------------
	// tag 알람 세팅 데이터 저장
	// -----------------------------------------------------------------------------------------------------------

	public void Save_Alarm_Data(String use // 사용
			, String basic // 기본
			, String progress // 진도
			, String unitexam // 단원시험
			, String finalexam // 최종시험
			, String homework // 과제
			, String discussion) { // 토론

		ContentValues cv = new ContentValues();
		cv.put("id", id); // 아이디
		cv.put("use", use); // 사용
		cv.put("basic", basic); // 기본
		cv.put("progress", progress); // 진도
		cv.put("unitexam", unitexam); // 단원시험
		cv.put("finalexam", finalexam); // 최종시험
		cv.put("homework", homework); // 과제
		cv.put("discussion", discussion); // 토론
		// If a row for this id already exists, the primary-key conflict makes insert return -1
		// rather than throw, and the old values stay; Update_Alarm_Data changes an existing row.
		this.db.insert(tableName, null, cv);
	}

	// -----------------------------------------------------------------------------------------------------------
	// tag 알람 세팅 데이터 업데이트
	// -----------------------------------------------------------------------------------------------------------
	
	public void Update_Alarm_Data(String use // 사용
			, String basic // 기본
			, String progress // 진도
			, String unitexam // 단원시험
			, String finalexam // 최종시험
			, String homework // 과제
			, String discussion) { // 토론

		// Builds a parameterised statement whose eight placeholders are bound in order by the
		// array below, with the id last for the where clause.
		StringBuilder sqlQry = new StringBuilder();
		
		sqlQry.append("update " + tableName + " set ");
		sqlQry.append(" use = ?,");
		sqlQry.append(" basic = ?,");
		sqlQry.append(" progress = ?,");
		sqlQry.append(" unitexam = ?,");
		sqlQry.append(" finalexam = ?,");
		sqlQry.append(" homework = ?,");
		sqlQry.append(" discussion = ?");
		sqlQry.append(" where id = ?");

		// When no row has this id the update changes nothing and raises no error, so the first
		// save must go through Save_Alarm_Data.
		this.db.execSQL(sqlQry.toString(),
				new Object[] { use, basic, progress, unitexam, finalexam, homework, discussion, this.id });
	}

	// -----------------------------------------------------------------------------------------------------------
	// tag 저장된 알람 세팅 데이터 삭제
	// -----------------------------------------------------------------------------------------------------------
	public void Delete_Access_Data() {

		String[] args = { this.id };
		// Removes only this id's row; alarm settings stored under other ids stay.
		this.db.delete(tableName, "id=?", args);
	}

	// -----------------------------------------------------------------------------------------------------------
	// tag DB 닫기
	// -----------------------------------------------------------------------------------------------------------
	public void CloseDB() {
		// The null check makes a second CloseDB call harmless; after closing, the query methods
		// would fail on the null db.
		if (this.db != null) {
			this.db.close();
			this.db = null;
		}
	}
}
