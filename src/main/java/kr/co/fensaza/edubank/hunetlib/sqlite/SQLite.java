/*
 * Defines the app's local SQLite schema and brings older database files up to it. The helper names
 * one database file at schema version 5. It builds each table when the file is first created and
 * upgrades older files step by step. Each table's DDL is a string field built from the public
 * table-name constants. Both onCreate and onUpgrade wrap most CREATE statements in an ExistsTable
 * check, which looks the name up in sqlite_master. onUpgrade runs steps keyed on oldVersion, and
 * the below-2 and below-3 steps are exclusive branches, while the later steps apply to every older
 * file.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper opens the file lazily. It calls onCreate for a fresh file, or onUpgrade when
 * the stored version is below DB_VERSION, each inside a transaction. A throwing execSQL therefore
 * rolls back the whole step and leaves the stored version unchanged.
 */
public class SQLite extends SQLiteOpenHelper{
    /**
     * The name is resolved inside the app's database directory, so changing it starts an empty
     * database instead of migrating the existing one.
     */
    private static final String DB_NAME = "FENSAZA_Edubank_Library.db";
    /**
     * Raising this makes the helper call onUpgrade with the stored version as oldVersion. A schema
     * change needs both an edit to the matching CREATE string for fresh installs and a step gated
     * on oldVersion for existing files.
     */
    private static final int DB_VERSION = 5;

    public static final String eACCESS_TABLE_NM = "MLC_ACCESS";
    public static final String eSTUDYPROGRESS_TABLE_NM = "MLC_STUDYPROGRESS";

    public static final String eDOWN_TAKE_COURSE_TABLE_NM = "MLC_DOWN_TAKE_COURSE";
    public static final String eDOWN_STUDY_INDEX_TABLE_NM = "MLC_DOWN_STUDY_INDEX";
    public static final String eDOWN_COURSE_TABLE_NM = "DOWN_COURSE_NM"; //다운로드중 강좌명 리스트
    public static final String eDOWN_RESERVE_DOWNLOAD_TABLE_NM = "MLC_DOWN_RESERVE";
    public static final String eSTUDY_PROGRESS_DATA_TABLE_NM = "MLC_STUDY_PROGRESS_DATA";
    public static final String eDOWN_TAKE_SANGSANG_TABLE_NM = "MLC_DOWN_SANGSANG";
    public static final String eDOWN_STUDY_SANGSANG_TABLE_NM = "MLC_DOWN_STUDY_SANGSANG";
    public static final String eDOWNLOAD_CENTER_SETTINGS = "MLC_DOWNLOAD_CENTER_SETTINGS";
    public static final String eSTUDY_PROGRESS_HISTORY_LOG_TABLE_NM = "MLC_STUDY_PROGRESS_HISTORY_LOG";
    public static final String ePLAY_LOG_COURSE_TABLE_NM = "PLAY_LOG_COURSE";
    public static final String eUSER_STUDY_LOG_COURSE_TABLE_NM = "USER_STUDY_LOG_COURSE";


    /**
     * This already includes study_gubun. New installs get the column here, while older files
     * get it from the ALTER below. The two definitions, including DEFAULT '', must stay the same.
     */
    private String CREATE_TABLE_PLAY_LOG_COURSE = "CREATE TABLE " + ePLAY_LOG_COURSE_TABLE_NM + " (play_no integer primary key autoincrement, " +
                                                                "course_cd TEXT, chapter_no TEXT, frame_no integer, take_course_seq integer, " +
                                                                "user_id TEXT, reg_ip TEXT, start_date TEXT, start_sec integer, end_date TEXT, " +
                                                                "end_sec integer, sync_guid TEXT, study_guid TEXT, synced integer, max_view_sec integer DEFAULT 0, study_gubun TEXT DEFAULT '')";

    /**
     * Running this on a table made from the current CREATE string fails with a duplicate column
     * error, which is why onUpgrade gates it on whether the table existed before the upgrade
     * began.
     */
    private String ALTER_TABLE_PLAY_LOG_COURSE_ADD_COLUMN_STUDY_GUBUN = "ALTER TABLE PLAY_LOG_COURSE ADD COLUMN study_gubun TEXT DEFAULT ''";

    /**
     * There is no ALTER for this table, so a column added here reaches only files where the table
     * is created fresh, either in onCreate or in an upgrade from below version 3.
     */
    private String CREATE_TABLE_USER_STUDY_LOG_COURSE = "CREATE TABLE " + eUSER_STUDY_LOG_COURSE_TABLE_NM + " (play_no integer primary key autoincrement, " +
                                                                        "course_cd TEXT, chapter_no TEXT, frame_no integer, take_course_seq integer, view_index integer, view_index_seq integer, user_id TEXT, " +
                                                                        "contents_url TEXT, course_nm TEXT, index_nm TEXT, index_no integer, last_view_sec integer, max_view_sec integer, study_sec integer, " +
                                                                        "total_frame_count integer, current_study_frame integer, assembly_type integer, pass_yn TEXT, study_start_date TEXT, study_end_date TEXT, " +
                                                                        "review_end_date TEXT, last_view_date TEXT, week_start_date TEXT, week_end_date TEXT) ";

    /**
     * company_seq is not a key, so the schema itself does not stop several settings rows for one
     * company.
     */
    private String CREATE_TABLE_DOWNLOAD_CENTER_SETTINGS_QUERY = "CREATE TABLE "+eDOWNLOAD_CENTER_SETTINGS+" (company_seq int, tab1_text TEXT, tab2_text TEXT, only_imagine_yn TEXT)";
    /**
     * With id as a TEXT primary key, a second insert with the same id fails with a constraint
     * error unless the caller picks a conflict strategy.
     */
    private String CREATE_TABLE_ACCESS_QUERY = "CREATE TABLE "+eACCESS_TABLE_NM+" (id TEXT PRIMARY KEY, access_text TEXT, access_mov TEXT, push_type TEXT)";
    private String CREATE_TABLE_STUDYPROGRESS = "CREATE TABLE "+eSTUDYPROGRESS_TABLE_NM+" (study_progress_seq integer primary key autoincrement, url TEXT, try_count integer, reg_id TEXT, reg_date TEXT) ";

    /**
     * Declared integer primary key, take_course_seq is the rowid alias: a duplicate value is
     * rejected, and an insert that omits it gets the next rowid.
     */
    private String CREATE_TABLE_DOWN_TAKE_COURSE = "CREATE TABLE "+eDOWN_TAKE_COURSE_TABLE_NM+
            " (take_course_seq integer primary key, user_id TEXT, course_cd TEXT, course_nm TEXT, study_start_date TEXT, study_end_date TEXT, process_cd TEXT, process_year integer, process_term integer)";

    /**
     * The column list already includes course_cd, course_nm, review_end_date, full_path and
     * drm_type, so a fresh install never needs the ALTERs below, which serve only files from
     * versions 1 and 2.
     */
    private String CREATE_TABLE_DOWN_STUDY_INDEX = "CREATE TABLE "+eDOWN_STUDY_INDEX_TABLE_NM+
            " (user_id TEXT, take_course_seq integer, chapter_no TEXT, index_no integer, index_nm TEXT, chapter_nm TEXT, view_index integer, download_completed integer" +
            ", download_date TEXT, duration_sec integer, file_size integer, course_cd TEXT, course_nm TEXT, study_start_date TEXT, study_end_date TEXT, review_end_date TEXT, full_path TEXT, drm_type TEXT)";
    private String ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_COURSE_CD = "ALTER TABLE "+eDOWN_STUDY_INDEX_TABLE_NM+" ADD COLUMN course_cd TEXT";
    private String ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_COURSE_NM = "ALTER TABLE "+eDOWN_STUDY_INDEX_TABLE_NM+" ADD COLUMN course_nm TEXT";
    /**
     * This ALTER and the drm_type and full_path ALTERs appear in both the below-2 and below-3
     * branches. Because those branches exclude each other, each runs at most once per upgrade.
     */
    private String ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_REVIEW_DATE = "ALTER TABLE "+eDOWN_STUDY_INDEX_TABLE_NM+" ADD COLUMN review_end_date TEXT";
    private String ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_DRM_TYPE = "ALTER TABLE "+eDOWN_STUDY_INDEX_TABLE_NM+" ADD COLUMN drm_type TEXT";
    private String ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_FULL_PATH ="ALTER TABLE "+eDOWN_STUDY_INDEX_TABLE_NM+" ADD COLUMN full_path TEXT";

    /**
     * AUTOINCREMENT stops download_seq from reusing a number freed by a deleted reservation, so
     * the values keep growing.
     */
    private String CREATE_TABLE_DOWN_RESERVE="CREATE TABLE "+eDOWN_RESERVE_DOWNLOAD_TABLE_NM+
            " (download_seq integer primary key autoincrement, take_course_seq integer, user_id TEXT, course_cd TEXT, chapter_no TEXT, " +
            "index_no integer, course_nm TEXT, index_nm TEXT, view_index integer, study_end_date TEXT, duration_sec integer, file_size integer, url TEXT)";

    /**
     * There is no key or unique constraint, so repeated inserts for the same user, course and
     * index give duplicate rows.
     */
    private String CREATE_TABLE_STUDY_PROGRESS_DATA = "CREATE TABLE "+eSTUDY_PROGRESS_DATA_TABLE_NM+
                " (user_id TEXT, course_cd TEXT, take_course_seq integer, chapter_no TEXT, index_no integer, max_mark_sec integer, " +
                                "max_view_sec integer, study_sec integer, last_view_sec integer, study_cnt integer, progress_no integer, " +
                                "current_frame_no integer, total_frame_count integer)";

    private String CREATE_TABLE_DOWN_TAKE_SANGSANG = "CREATE TABLE "+eDOWN_TAKE_SANGSANG_TABLE_NM+
            " (goods_id TEXT primary key, goods_nm TEXT, study_end_date TEXT)";

    private String CREATE_TABLE_DOWN_STUDY_SANGSANG = "CREATE TABLE "+eDOWN_STUDY_SANGSANG_TABLE_NM+
            " (company_seq integer, contract_no integer, user_id TEXT, goods_id TEXT, contents_seq integer, contents_nm TEXT, " +
      "view_sec integer, view_sec_mobile integer, last_view_sec integer, view_no integer, contents_view_sec integer, se_goods_id TEXT)";


    /**
     * course_nm, chapter_nm and index_nm are already here, so the three ALTERs below are needed
     * only when upgrading a version 1 file.
     */
    private String CREATE_TABLE_STUDY_PROGRESS_HISTORY_LOG = "CREATE TABLE "+eSTUDY_PROGRESS_HISTORY_LOG_TABLE_NM+" (log_seq integer primary key autoincrement, user_id text, " +
            "process_cd TEXT, process_year integer, process_term integer, course_cd text, index_no integer, progress_no integer, " +
            "take_course_seq integer, chapter_no text, frame_no integer, next_frame_no integer, total_frame_count integer, study_start_date text, study_end_date text, " +
            "study_sec integer, frame_study_sec integer, refer_dbname integer, study_method_type integer, sync_progress TEXT, sync_progress_log TEXT, sync_progress_correction TEXT, " +
            "course_nm TEXT, chapter_nm TEXT, index_nm TEXT, synchronization_type integer)";

    private String ALTER_TABLE_STUDY_PROGRESS_HISTORY_LOG_ADD_COLUMN_COURSE_NM = "ALTER TABLE "+eSTUDY_PROGRESS_HISTORY_LOG_TABLE_NM+" ADD COLUMN course_nm TEXT";
    private String ALTER_TABLE_STUDY_PROGRESS_HISTORY_LOG_ADD_COLUMN_CHAPTER_NM = "ALTER TABLE "+eSTUDY_PROGRESS_HISTORY_LOG_TABLE_NM+" ADD COLUMN chapter_nm TEXT";
    private String ALTER_TABLE_STUDY_PROGRESS_HISTORY_LOG_ADD_COLUMN_INDEX_NM = "ALTER TABLE "+eSTUDY_PROGRESS_HISTORY_LOG_TABLE_NM+" ADD COLUMN index_nm TEXT";


    // 다운로드 관련 추가 테이블
    public static final String eDOWNLOAD_MODULE_LIST = "DOWNLOAD_MODULE_LIST"; // 다운로드 대상 모듈 리스트
    /**
     * IF NOT EXISTS lets createNewDownloadTable run on every create and every upgrade from below 5
     * without a check. A row that leaves status unset gets 0.
     */
    private final String CREATE_TABLE_DOWNLOAD_MODULE_LIST_QUERY = "CREATE TABLE IF NOT EXISTS "+eDOWNLOAD_MODULE_LIST+
            " (seq integer primary key autoincrement, user_id TEXT, course_cd TEXT, course_nm TEXT, index_nm TEXT, chapter_no TEXT, week_start_date TEXT, week_end_date TEXT, week_no integer, chasi integer," +
            " take_course_seq integer, index_no integer, frame_no integer, total_frame_count integer, download_path TEXT, download_url TEXT, status integer DEFAULT 0)";

    /**
     * This statement is also IF NOT EXISTS, so the ExistsTable guards around it in onCreate and
     * onUpgrade are a second check.
     */
    private final String CREATE_TABLE_DOWNLOAD_COURSE_NM_QUERY = "CREATE TABLE IF NOT EXISTS "+eDOWN_COURSE_TABLE_NM+
            " (seq integer primary key autoincrement, take_course_seq integer, user_id TEXT, course_cd TEXT, course_nm TEXT, study_start_date TEXT, study_end_date TEXT)";

    public SQLite(Context context) {
        // Passing null for the cursor factory gives the platform's default cursors.
        super(context, DB_NAME, null, DB_VERSION);

    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only for a file with no schema, so these checks normally find nothing, but
        // they stop a stray existing table from failing the whole create.
        if (!ExistsTable(db, eACCESS_TABLE_NM))
            db.execSQL(CREATE_TABLE_ACCESS_QUERY);

        if (!ExistsTable(db, eSTUDYPROGRESS_TABLE_NM))
            db.execSQL(CREATE_TABLE_STUDYPROGRESS);

        // 다운로드 수강바구니 테이블
        if (!ExistsTable(db, eDOWN_TAKE_COURSE_TABLE_NM)) {
            db.execSQL(CREATE_TABLE_DOWN_TAKE_COURSE);
        }

        // 다운로드 강의 목록 테이블
        if (!ExistsTable(db, eDOWN_STUDY_INDEX_TABLE_NM)) {
            db.execSQL(CREATE_TABLE_DOWN_STUDY_INDEX);
        }

        // 다운로드 예약 테이블
        if (!ExistsTable(db, eDOWN_RESERVE_DOWNLOAD_TABLE_NM)) {
            db.execSQL(CREATE_TABLE_DOWN_RESERVE);
        }

        // 진도동기화 기준데이타 테이블
        if (!ExistsTable(db, eSTUDY_PROGRESS_DATA_TABLE_NM)) {
            db.execSQL(CREATE_TABLE_STUDY_PROGRESS_DATA);
        }

        // 상상 다운로드 상품 테이블
        if (!ExistsTable(db, eDOWN_TAKE_SANGSANG_TABLE_NM)) {
            db.execSQL(CREATE_TABLE_DOWN_TAKE_SANGSANG);
        }

        // 상상 다운로드 콘텐츠 테이블
        if (!ExistsTable(db, eDOWN_STUDY_SANGSANG_TABLE_NM)) {
            db.execSQL(CREATE_TABLE_DOWN_STUDY_SANGSANG);
        }

        if (!ExistsTable(db, eDOWNLOAD_CENTER_SETTINGS)) {
            db.execSQL(CREATE_TABLE_DOWNLOAD_CENTER_SETTINGS_QUERY);
        }

        if (!ExistsTable(db, eSTUDY_PROGRESS_HISTORY_LOG_TABLE_NM)) {
            db.execSQL(CREATE_TABLE_STUDY_PROGRESS_HISTORY_LOG);
        }

        if (!ExistsTable(db, ePLAY_LOG_COURSE_TABLE_NM)) {
            db.execSQL(CREATE_TABLE_PLAY_LOG_COURSE);
        }

        if (!ExistsTable(db, eUSER_STUDY_LOG_COURSE_TABLE_NM)) {
            db.execSQL(CREATE_TABLE_USER_STUDY_LOG_COURSE);
        }

        if (!ExistsTable(db, eDOWN_COURSE_TABLE_NM)) {
            db.execSQL(CREATE_TABLE_DOWNLOAD_COURSE_NM_QUERY);
        }

        // An error from this call is only logged, so it does not stop onCreate.
        createNewDownloadTable(db);
    }

    /**
     * Steps run from top to bottom. For oldVersion 2, the below-2 branch is skipped. The below-3
     * branch adds three DOWN_STUDY_INDEX columns and creates the log tables if they are absent.
     * The below-4 ALTER runs only if PLAY_LOG_COURSE existed at the start, and the below-5 step
     * adds the download tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A play-log table made below from the current CREATE string already has study_gubun.
        boolean playLogExisted = ExistsTable(db, ePLAY_LOG_COURSE_TABLE_NM);
        // A version 1 file gets every column added since. The else-if keeps it out of the below-3
        // branch, which would add review_end_date, drm_type and full_path a second time.
        if (oldVersion < 2) { // 1 -> 2 버전 업데이트
            // Alter SQL query
            db.execSQL(ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_COURSE_CD);
            db.execSQL(ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_COURSE_NM);
            db.execSQL(ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_REVIEW_DATE);
            db.execSQL(ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_DRM_TYPE);
            db.execSQL(ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_FULL_PATH);

            db.execSQL(ALTER_TABLE_STUDY_PROGRESS_HISTORY_LOG_ADD_COLUMN_COURSE_NM);
            db.execSQL(ALTER_TABLE_STUDY_PROGRESS_HISTORY_LOG_ADD_COLUMN_CHAPTER_NM);
            db.execSQL(ALTER_TABLE_STUDY_PROGRESS_HISTORY_LOG_ADD_COLUMN_INDEX_NM);

            if (!ExistsTable(db, ePLAY_LOG_COURSE_TABLE_NM)) {
                db.execSQL(CREATE_TABLE_PLAY_LOG_COURSE);
            }

            if (!ExistsTable(db, eUSER_STUDY_LOG_COURSE_TABLE_NM)) {
                db.execSQL(CREATE_TABLE_USER_STUDY_LOG_COURSE);
            }

        } else if( oldVersion < 3){ // 2 -> 3 버전 업데이트

            // Alter SQL query
            db.execSQL(ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_REVIEW_DATE);
            db.execSQL(ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_DRM_TYPE);
            db.execSQL(ALTER_TABLE_DOWN_STUDY_INDEX_ADD_COLUMN_FULL_PATH);

            if (!ExistsTable(db, ePLAY_LOG_COURSE_TABLE_NM)) {
                db.execSQL(CREATE_TABLE_PLAY_LOG_COURSE);
            }

            if (!ExistsTable(db, eUSER_STUDY_LOG_COURSE_TABLE_NM)) {
                db.execSQL(CREATE_TABLE_USER_STUDY_LOG_COURSE);
            }

        }

        // Example: upgrading from 3 with the table present gives playLogExisted true, so the
        // column is added. Upgrading from 2 without the table creates it in the branch above,
        // leaves playLogExisted false and skips this ALTER.
        if (oldVersion < 4 && playLogExisted) { // 3 -> 4 버전 업데이트
            // Files below version 4 have PLAY_LOG_COURSE without study_gubun. Existing rows read ''
            // from the DEFAULT.
            db.execSQL(ALTER_TABLE_PLAY_LOG_COURSE_ADD_COLUMN_STUDY_GUBUN);
        }

        // Every file below version 5 reaches this step, whichever earlier branch ran.
        if(oldVersion < 5){ // 4 -> 5 버전 업데이트
            if (!ExistsTable(db, eDOWN_COURSE_TABLE_NM)) {
                db.execSQL(CREATE_TABLE_DOWNLOAD_COURSE_NM_QUERY);
            }

            createNewDownloadTable(db);
        }
    }

    /**
     * The sqlite_master lookup is limited to type 'table', so an index or view with the same name
     * does not count. The name is pasted into the SQL text, so it must not contain a single quote,
     * and every call here passes one of the class's constants.
     */
    private boolean ExistsTable(SQLiteDatabase db,String tableName){
        String query = "SELECT name FROM sqlite_master WHERE type = 'table' and name = '"+tableName+"'";

        Cursor c = db.rawQuery(query,null);
        String name = "";
        // With no row, name stays the empty string and the method returns false. A found row
        // carries the non-empty table name and returns true.
        if(c.moveToFirst()){
            name = c.getString(0);
        }
        // The cursor is closed before returning so none stay open across the many checks onCreate
        // makes.
        c.close();
        if(!"".equals(name))
            return true;
        else
            return false;

    }

    /**
     * onCreate and the below-5 upgrade step share this method.
     */
    private void createNewDownloadTable(SQLiteDatabase db){
        try {
            // 다운로드 강의 리스트
            db.execSQL(CREATE_TABLE_DOWNLOAD_MODULE_LIST_QUERY);


        } catch (Exception e) {
            // The exception is only printed. A failed CREATE leaves the table missing while the
            // surrounding create or upgrade still completes and records the new version.
            e.printStackTrace();
        }
    }
}
