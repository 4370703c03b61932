package kr.co.fensaza.MobileLearningCenterForPantech.SqlLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class fensaza_Sql_FENSAZA_EduBank_DB_Cls extends SQLiteOpenHelper {
    /**
     * LOGIN 테이블 생성
     */
    protected String CREATE_TABLE_QUERY = "CREATE TABLE EduBank_LOGIN"
            + " (id TEXT PRIMARY KEY, "
            + "pwd TEXT, "
            + "auto_login TEXT, "
            + "save_id TEXT, "
            + "user_nm TEXT, "
            + "mobile_nm TEXT, "
            + "email_nm TEXT, "
            + "userType_cd TEXT, "
            + "loginYn TEXT)";

    /**
     * LOGIN 테이블 삭제
     */
    protected String DROP_TABLE_QUERY = "DROP TABLE EduBank_LOGIN";

    /**
     * ACCESS 테이블 생성
     */
    protected String CREATE_TABLE_ACCESS_QUERY = "CREATE TABLE "
            + "EduBank_ACCESS" + " (" +
            "id TEXT PRIMARY KEY, "            // 아이디
            + "access_text TEXT, "  // 엑셀스 텍스트 파일경로
            + "access_mov TEXT)"; 	 // 엑셀스 영상 파일경로

    /**
     * ACCESS 테이블 삭제
     */
    protected String DROP_TABLE_ACCESS_QUERY = "DROP TABLE "
            + "EduBank_ACCESS";

    // -----------------------------------------------------------------------------------------------------------
    // tag 알람설정 (ALARM_SETTING )
    // -----------------------------------------------------------------------------------------------------------

    /**
     * ALARM 테이블 생성
     */
    protected String CREATE_TABLE_ALARM_QUERY = "CREATE TABLE "
            + "EduBank_ALARM" + " (" + "id TEXT PRIMARY KEY, " // 아이디
            + "use TEXT, "          // 사용
            + "basic TEXT, "        // 기본
            + "progress TEXT, "     // 진도
            + "unitexam TEXT,"      // 단원시험
            + "finalexam TEXT," 	// 최종시험
            + "homework TEXT,"      // 과제
            + "discussion TEXT) "; 	// 토론

    /**
     * ALARM 테이블 삭제
     */
    protected String DROP_TABLE_ALARM_QUERY = "DROP TABLE "
            + "EduBank_ALARM";

    public fensaza_Sql_FENSAZA_EduBank_DB_Cls(Context context) {
        // 데이터베이스 이름과 버전을 입력하여 상속자(부모)의 생성자를 호출
        // 단, 데이터베이스가 생성되는 시점은 이 부모 생성자를 호출하여 이 객체가 생성되고
        // getWritableDatabase() 또는 getReadableDatabase()를 호출하여 데이터베이스를
        // 실제로 생성하거나 얻어오면서 자동으로 발생
        super(context, "FENSAZA_EduBank.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_QUERY); // 로그인 테이블
        db.execSQL(CREATE_TABLE_ACCESS_QUERY); // ACCESS DATA 테이블
        db.execSQL(CREATE_TABLE_ALARM_QUERY); // 알람 테이블
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DROP_TABLE_QUERY);
        db.execSQL(DROP_TABLE_ACCESS_QUERY);
        db.execSQL(DROP_TABLE_ALARM_QUERY);
        onCreate(db);
    }
}
