/*
 * Keeps the signed-in account in the EduBank_LOGIN table of the shared app database, with the id
 * and password stored encoded by AES256Cipher. One process-wide instance comes from getInstance,
 * which also reopens the connection if CloseDB dropped it. Save_Login_Data(String, String, int)
 * writes a new row marked as logged in, the select methods read it back and decode the id and
 * password, and the update methods change the auto-login and logged-in flags by matching the id
 * column. Reads scan the whole table without a filter, so with several rows the last one the
 * cursor returns wins.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.SqlLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.co.fensaza.MobileLearningCenterForPantech.Cert.AES256Cipher;
import kr.co.fensaza.MobileLearningCenterForPantech.Enum.SettingEnum;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;

public class fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls {
    SQLiteOpenHelper dbHelper;
    SQLiteDatabase db;
    public static String tableName = "EduBank_LOGIN";
    private AES256Cipher aes256Chiper;      // 암호화 블럭 사이퍼
    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls uniqueInstance; // 싱글턴 객체
    /**
     * Context from the first getInstance call, kept for the life of the instance and reused
     * whenever the cipher is rebuilt.
     */
    private final Context mContext;

    /**
     * 기능 : 싱글턴 객체 생성 요청
     */
    public static fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls getInstance(Context context) {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer one from each constructing an instance.
        if(uniqueInstance == null) {
            synchronized (fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls.class) {
                if(uniqueInstance == null) {
                    uniqueInstance = new fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls(context);
                }
            }
        }
        // CloseDB nulls db but keeps the singleton, so this reopens the connection; apart from the
        // first call, the context argument is not used.
        if(uniqueInstance.db == null){
            uniqueInstance.db = uniqueInstance.dbHelper.getWritableDatabase();
        }
        return uniqueInstance;
    }

    /**
     * 기능 : 생성자
     */
    private fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls(Context context) {
        // context 받아오기
        this.mContext = context;

        this.dbHelper = new fensaza_Sql_FENSAZA_EduBank_DB_Cls(context);
        this.db = this.dbHelper.getWritableDatabase();

        // 암호화 객체 생성
        this.aes256Chiper = new AES256Cipher(this.mContext );

    }

    // -----------------------------------------------------------------------------------------------------------
    // tag 로그인 정보 저장
    // -----------------------------------------------------------------------------------------------------------

    public void Save_Login_Data(String id, String pwd, int auto_login) {

        // 암,복호화 객체가 없으면 생성
        if (aes256Chiper == null) {
            aes256Chiper = new AES256Cipher( this.mContext );
        }

        // 암호화 수행
        String encodedId = aes256Chiper.encode(id);
        // The encoded id is what later where clauses must match, so updates by id have to encode
        // the id the same way, as Update_Auto_Login_Data does.
        String encodedPwd = aes256Chiper.encode(pwd);

        // Every column is written: save_id is 0 and the profile fields get the Blank code, so a
        // new login starts with an empty profile.
        ContentValues cv = new ContentValues();

        // 아이디 암호화
        cv.put("id", encodedId);

        // 비밀번호 암호화
        cv.put("pwd", encodedPwd);

        // 자동로그인 여부
        cv.put("auto_login", auto_login);

        // 아이디 저장 여부
        cv.put("save_id", 0);

        // 회원명
        cv.put("user_nm", SettingEnum.Blank.getCode());

        // 핸드폰 번호
        cv.put("mobile_nm", SettingEnum.Blank.getCode());

        // EMAIL 명
        cv.put("email_nm", SettingEnum.Blank.getCode());

        // 유저타입코드
        cv.put("userType_cd", SettingEnum.Blank.getCode());

        // 로그인 여부(Y:로그인 상태, N:로그아웃 상태)
        cv.put("loginYn", "Y");

        // id is the primary key, so if the encoded id is already stored, insert returns -1 rather
        // than throwing, and the old row stays unchanged.
        this.db.insert("EduBank_LOGIN", null, cv);
    }

    // -----------------------------------------------------------------------------------------------------------
    // tag 로그인 데이터 조회
    // -----------------------------------------------------------------------------------------------------------
    public String[] Select_Login_Data() {
        // Six Blank defaults, returned as they stand when the table is empty or the read fails
        // before any row.
        String[] loginSetData = { SettingEnum.Blank.getCode(), SettingEnum.Blank.getCode(), SettingEnum.Blank.getCode(),
                SettingEnum.Blank.getCode(), SettingEnum.Blank.getCode(),SettingEnum.Blank.getCode() };
        Cursor cursor = null;
        // Indexes 0 to 5 below follow this order; mobile_nm, userType_cd and loginYn are not read
        // here.
        final String[] columns = { "id", "pwd", "auto_login", "save_id", "user_nm", "email_nm" };
        // 암,복호화 객체가 없으면 생성
        if (aes256Chiper == null) {
            aes256Chiper = new AES256Cipher( this.mContext );
        }

        try {
            cursor = this.db.query(tableName, columns, null, null, null, null, null);
            // With no where clause every row is visited and each one overwrites the array, leaving
            // the values of the last row.
            while (cursor.moveToNext()) {
                // 아이디 => 복호화
                loginSetData[0] = aes256Chiper.decode(cursor.getString(0));

                // 비밀번호 => 복호화
                loginSetData[1] = aes256Chiper.decode(cursor.getString(1));

                // 자동로그인 값은 저장값과 관계없이 항상 "1"
                loginSetData[2] = "1";
                loginSetData[3] = cursor.getString(3); // 아이디 저장
                loginSetData[4] = cursor.getString(4); // 이름
                loginSetData[5] = cursor.getString(5); // 이메일
            }
        }

        catch (Exception e) {
            // Any failure, such as a decode error, is swallowed here, so the caller gets the slots
            // filled before it plus defaults for the rest.
            e.printStackTrace();
        }

        finally {
            // cursor is still null if query itself threw, hence the check before closing.
            if (cursor != null) {
                cursor.close();
            }
        }

        return loginSetData;
    }

    // -----------------------------------------------------------------------------------------------------------
    // tag 로그인 정보 데이터 삭제
    // -----------------------------------------------------------------------------------------------------------
    public void Delete_Login_Data() {

        this.db.delete(tableName, SettingEnum.Blank.getCode(), null);
    }

    // -----------------------------------------------------------------------------------------------------------
    // tag 자동로그인 여부 조회
    // -----------------------------------------------------------------------------------------------------------
    public String Select_Auto_Login_Data() {
        // The Blank code is returned when the table has no rows or the query fails.
        String loginSetData = SettingEnum.Blank.getCode();
        Cursor cursor = null;
        final String[] columns = { "id", "auto_login" };

        try {
            cursor = this.db.query(tableName, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // auto_login is a TEXT column, so the int stored on insert comes back as text, for
                // example 1 as "1"; the last row read wins.
                loginSetData = cursor.getString(1);
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return loginSetData;
    }

    // -----------------------------------------------------------------------------------------------------------
    // tag 자동로그인 업데이트
    // -----------------------------------------------------------------------------------------------------------
    public void Update_Auto_Login_Data(int auto_login) {

        StringBuilder sqlQry = new StringBuilder();
        sqlQry.append("update " + tableName + " set ");
        sqlQry.append(" auto_login = ?");
        sqlQry.append(" where id = ?");

        // The id is encoded before binding because the id column holds the encoded value written
        // at login; auto_login is bound as text to match the column, so 0 becomes "0".
        this.db.execSQL(sqlQry.toString(), new Object[] { String.valueOf(auto_login), aes256Chiper.encode(BaseCommon.LoginID) });
    }

    // -----------------------------------------------------------------------------------------------------------
    // tag 사용자 타입 조회
    // -----------------------------------------------------------------------------------------------------------
    public String select_user_type_cd_Data() {
        // Like the other reads, this scans every row and returns the last row's userType_cd, or
        // the Blank code when the table is empty.
        String user_type_cd = SettingEnum.Blank.getCode();
        Cursor cursor = null;
        final String[] columns = { "id", "userType_cd" };

        cursor = this.db.query(tableName, columns, null, null, null, null, null);
        while (cursor.moveToNext()) {
            user_type_cd = cursor.getString(1);
        }
        return user_type_cd;

    }

    // 로그인 상태로 갱신
    public void Save_Login_Data() {
        // Sets loginYn to 'Y' on rows whose id column equals the bound BaseCommon.LoginID; if no
        // row matches, nothing changes and no error is raised.
        StringBuilder sqlQry = new StringBuilder();
        sqlQry.append("update " + tableName + " set ");
        sqlQry.append(" loginYn = 'Y'");
        sqlQry.append(" where id = ?");

        this.db.execSQL(sqlQry.toString(), new Object[] { BaseCommon.LoginID });
    }

    // -----------------------------------------------------------------------------------------------------------
    // tag 로그아웃 정보 저장 - 자동로그인도 해제됨
    // -----------------------------------------------------------------------------------------------------------
    public int Save_Logout_Data(String id) {

        StringBuilder sqlQry = new StringBuilder();
        sqlQry.append("update " + tableName + " set ");
        // Both flags change in one statement, so after this call the matched row is logged out
        // with auto-login off.
        sqlQry.append(" loginYn = 'N', auto_login = 0");
        sqlQry.append(" where id = ?");

        this.db.execSQL(sqlQry.toString(), new Object[] { id });

        // Returns 1 whatever happened: execSQL reports errors by throwing, and an id that matches
        // no row still yields 1.
        return 1;
    }

    // 로그아웃 상태로 갱신 (자동로그인 유지)
    public void Save_Logout_Data2(String id) {

        StringBuilder sqlQry = new StringBuilder();
        sqlQry.append("update " + tableName + " set ");
        // Only loginYn changes, so the stored auto_login value is kept for the next start.
        sqlQry.append(" loginYn = 'N'");
        sqlQry.append(" where id = ?");

        this.db.execSQL(sqlQry.toString(), new Object[] { id });
    }

    // -----------------------------------------------------------------------------------------------------------
    // tag DB 닫기
    // -----------------------------------------------------------------------------------------------------------
    public void CloseDB() {
        // The singleton stays in place, and the next getInstance call reopens db; a reference
        // already held would see the null field until then.
        if (this.db != null) {
            this.db.close();
            this.db = null;
        }
    }
}
