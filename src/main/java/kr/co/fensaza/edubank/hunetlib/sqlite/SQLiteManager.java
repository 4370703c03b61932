/*
 * Keeps one shared SQLite connection and maps rows of the local tables to and from model objects:
 * downloaded courses and study indexes, user study logs, play logs with their sync flag, download
 * module lists, access settings and a progress queue. Callers get the single instance through
 * getInstance, which also reopens the connection after closeDb. Reads run a query, copy the cursor
 * into string arrays or column-name maps, close it and parse fields, falling back to "" or 0 when
 * no row matches. Most save methods read by key first and then insert or update. Writes record
 * their table, values and result in the shared dbMap. That map is attached to reports sent through
 * LogWrapper, and many write paths call reconnectDB after a failure.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.data.models.UserStudyLogCourseModel;
import kr.co.fensaza.edubank.hunetlib.library.Utilities;
import kr.co.fensaza.edubank.hunetlib.player.model.PlayLogCourseModel;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.CourseModel;
import kr.co.fensaza.edubank.hunetlib.player.model.edubank.DownloadEntity;
import kr.co.fensaza.edubank.hunetlib.player.model.jsons.SyncNewResult;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.AccessModel;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.StudyIndexModel;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.StudyProgressHistoryLogModel;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.StudyProgressLogModel;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.TakeCourseModel;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;

public class SQLiteManager {
    /**
     * Lazily created single instance. getInstance only reads and writes it inside a synchronized
     * static method, so creation happens once.
     */
    private static volatile SQLiteManager uniqueInstance;
	/**
	 * Helper that opens the database. reconnectDB replaces it with a fresh one built from
	 * mContext.
	 */
	private SQLite sQLite;
	/**
	 * Connection used directly by every query and write below. It is null after closeDb until
	 * getInstance or reconnectDB opens it again, so code holding an old reference must call
	 * getInstance again before the next query.
	 */
	private SQLiteDatabase db;
    /**
     * Scratch record of the most recently logged operation. Each setDBLog overload clears and
     * refills it, and the same map object (not a copy) is placed into report extras, so a report
     * shows whatever was logged last, which may come from an earlier method call.
     */
    private final Map<String, Object> dbMap = new HashMap<>();
    /**
     * Context given at first creation. Later getInstance calls ignore their own context argument.
     * It is used to rebuild the helper in reconnectDB and to reach LogWrapper in sendLog.
     */
    private final Context mContext;

	/**
	 * Returns the shared manager, creating it on the first call. If closeDb has nulled the
	 * connection, it opens a writable database again before returning, so callers always get an
	 * instance with an open db.
	 */
	public static synchronized SQLiteManager getInstance(Context context){
		if(uniqueInstance == null){
	        uniqueInstance = new SQLiteManager(context);
	    }

		// Reopen path after closeDb: the instance survives, and only the connection is recreated
		// from the existing helper.
		if(uniqueInstance.db == null) {
            uniqueInstance.db = uniqueInstance.sQLite.getWritableDatabase();
        }
	    return uniqueInstance;
	}

	/**
	 * Opening the writable database here means any failure to open surfaces from the first
	 * getInstance call.
	 */
	private SQLiteManager(Context context){
		sQLite = new SQLite(context);
		db = sQLite.getWritableDatabase();
        mContext = context;
	}

	/**
	 * Closes and nulls the connection. The null check makes repeated calls harmless, and
	 * getInstance reopens it later.
	 */
	public void closeDb(){
		if(db != null){
			db.close();
			db = null;
		}
	}

	/**
	 * Closes the current connection, drops the old helper and opens a new writable connection from
	 * mContext. Catch blocks call it so that later calls work on a fresh connection. If opening
	 * fails here, that exception escapes from inside the caller's catch block.
	 */
	private void reconnectDB(){
        closeDb();
	    sQLite = null;
	    sQLite = new SQLite(mContext);
	    db =sQLite.getWritableDatabase();
	}

	/**
	 * Reads one downloaded-course row for the given sequence and the logged-in user. The defaults
	 * in temp stay "" when nothing matches, so take_course_seq becomes 0. SetDownTakeCourseData
	 * uses that 0 to mean "not stored yet". The int is inlined into the SQL, and the user id is
	 * bound as the only placeholder.
	 */
	public TakeCourseModel GetDownTakeCourseData(int takeCourseSeq){
		String[] temp = {"", "", "", "", "", ""};
		String sql = "SELECT take_course_seq, course_cd, course_nm, study_start_date, study_end_date, user_id "
					+ "FROM "
					+ " MLC_DOWN_TAKE_COURSE "
					+ " WHERE take_course_seq = " + takeCourseSeq + " and user_id = ?";
		Cursor c = db.rawQuery(sql, new String[]{BaseCommon.LoginID});
		// GetCursorValues overwrites temp with each row in turn, so if several rows matched, the
		// last one is returned.
		String[] data = GetCursorValues(c, temp);
		c.close();
		TakeCourseModel rs = new TakeCourseModel();
		// Example: no row gives data[0] = "" and take_course_seq = 0, while a row with 1234 gives
		// 1234.
		rs.take_course_seq = (!"".equals(data[0]) ? Integer.parseInt(data[0]) : 0 );
		rs.course_cd = data[1];
		rs.course_nm = data[2];
		rs.study_start_date = data[3];
		rs.study_end_date = data[4];
		rs.user_id = data[5];
		return rs;
	}

	/**
	 * Lists every downloaded course of the logged-in user, sorted by course_nm. Values come from
	 * Cursor.getString, so a SQL NULL string column arrives here as null rather than "".
	 */
	public ArrayList<TakeCourseModel> GetDownTakeCourseDataList(){
		String sql = "SELECT take_course_seq, course_cd, course_nm, study_start_date, study_end_date, user_id "
					+ "FROM "
					+ " MLC_DOWN_TAKE_COURSE "
					+ " WHERE user_id = ? ORDER BY course_nm ";
		Cursor c = db.rawQuery(sql, new String[]{BaseCommon.LoginID});
		// Six columns are read by position, matching the order in the SELECT list above.
		ArrayList<String[]> listRs = GetCursorListValue(c, 6);
		c.close();
		int nCnt = listRs.size();
        ArrayList<TakeCourseModel> rs = new ArrayList<>();
        for (int i = 0; i < nCnt; i++) {
			String[] obData = listRs.get(i);
			TakeCourseModel ob = new TakeCourseModel();

			ob.take_course_seq = ("".equals(obData[0]) ? 0 : Integer.parseInt(obData[0]));
			ob.course_cd = obData[1];
			ob.course_nm = obData[2];
			ob.study_start_date = obData[3];
			ob.study_end_date = obData[4];
			ob.user_id = obData[5];
			rs.add(ob);
		}
		return rs;
	}

	/**
	 * Inserts the course for the logged-in user only when GetDownTakeCourseData finds no row. An
	 * existing row is left unchanged, not updated. user_id is always taken from
	 * BaseCommon.LoginID, not from info.
	 */
	public void SetDownTakeCourseData(TakeCourseModel info){
		TakeCourseModel rs = GetDownTakeCourseData(info.take_course_seq);

		if(rs.take_course_seq == 0) {

			ContentValues data = null;
			try {
				data = new ContentValues();
				data.put("user_id", BaseCommon.LoginID);
				data.put("take_course_seq", info.take_course_seq);
				data.put("course_cd", info.course_cd);
				data.put("course_nm", info.course_nm);
				data.put("study_start_date", info.study_start_date);
				data.put("study_end_date", info.study_end_date);
                long result = 0;
                // The first log call stores the values with an empty result, so if insert throws,
                // dbMap still shows what was attempted. The second log call stores the returned
                // row id, which Android's insert sets to -1 when the insert fails without
                // throwing.
                setDBLog("SetDownTakeCourseData", "MLC_DOWN_TAKE_COURSE", "insert", data.toString(), "");
                result = db.insert("MLC_DOWN_TAKE_COURSE", null, data);
                setDBLog("SetDownTakeCourseData", "MLC_DOWN_TAKE_COURSE", "insert", data.toString(), "" + result);
			} catch (Exception e) {
				// A failure here is not reported through sendLog; the connection is only rebuilt.
				reconnectDB();
			}
		}
	}

	/**
	 * Deletes the logged-in user's course row for the given sequence. On failure it sends an error
	 * report containing the stack trace and the last dbMap, then reconnects.
	 */
	public void DeleteDownTakeCourseData(int seq){
        Map<String, Object> extra = new HashMap<>();
		try {
			String sql = "DELETE FROM MLC_DOWN_TAKE_COURSE "
					+ "WHERE take_course_seq = " + seq + " and user_id = ?";
            setDBLog("DeleteDownTakeCourseData", sql);
            db.execSQL(sql, new Object[]{BaseCommon.LoginID});
            // On success, extra is filled but never sent; only the catch path calls sendLog.
            extra.put("DB", dbMap);
		} catch(Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            extra.put("DB", dbMap);
            extra.put("error", exceptionAsString);
            sendLog("_ERROR_", "다운로드 학습 정보 삭제 하기 에러", "DBError", extra);
            reconnectDB();
		}
	}

	/**
	 * Counts only the fully downloaded index rows of this course for the logged-in user.
	 */
	public int GetDownStudyIndexDataCount(int takeCourseSeq){
		// 완료된 모듈만 count
		String sql = "SELECT count(*) FROM "
					+ " MLC_DOWN_STUDY_INDEX "
					+ " WHERE take_course_seq = " + takeCourseSeq
					+ " and download_completed = 1 "
					+ " and user_id = ?";
		Cursor c = db.rawQuery(sql, new String[]{BaseCommon.LoginID});
        // count(*) always yields one row, and the moveToFirst guard still falls back to 0 if the
        // cursor is empty.
        int rs = (c.moveToFirst() ? c.getInt(0) : 0);
		c.close();
		return rs;
	}

	/**
	 * Lists completed downloads of one course for the logged-in user, sorted by view_index. It
	 * reads 16 columns, including course_nm, course_cd and review_end_date, but not drm_type or
	 * full_path.
	 */
	public ArrayList<StudyIndexModel> GetDownStudyIndexDataList(int takeCourseSeq){
		String sql = "SELECT user_id, take_course_seq, chapter_no, index_no, index_nm, view_index, download_completed, download_date, "
					+ "duration_sec, file_size, study_start_date, study_end_date, chapter_nm, course_nm, course_cd, review_end_date "
					+ "FROM "
					+ " MLC_DOWN_STUDY_INDEX "
					+ " WHERE take_course_seq = " + takeCourseSeq
					+ " and user_id = ? "
					+ " and download_completed = 1 ORDER BY view_index ";
		Cursor c = db.rawQuery(sql, new String[]{BaseCommon.LoginID});
		ArrayList<String[]> listRs = GetCursorListValue(c, 16);
		c.close();
		int nCnt = listRs.size();
        ArrayList<StudyIndexModel> rs = new ArrayList<>();
        for (int i = 0; i < nCnt; i++) {
			String[] obData = listRs.get(i);
			StudyIndexModel ob = new StudyIndexModel();

			ob.user_id = obData[0];
			ob.take_course_seq = ("".equals(obData[1]) ? 0 : Integer.parseInt(obData[1]));
			ob.chapter_no = obData[2];
			ob.index_no = ("".equals(obData[3]) ? 0 : Integer.parseInt(obData[3]));
			ob.index_nm = obData[4];
			ob.view_index = ("".equals(obData[5]) ? 0 : Integer.parseInt(obData[5]));
			// download_completed is the only field here that also treats a null cell as 0. The
			// other numeric fields only check for "".
			ob.download_completed = (obData[6] == null || "".equals(obData[6]) ? 0 : Integer.parseInt(obData[6]));
			ob.download_date = obData[7];
			ob.duration_sec = ("".equals(obData[8]) ? 0 : Long.parseLong(obData[8]));
			ob.file_size = ("".equals(obData[9]) ? 0 : Long.parseLong(obData[9]));
			ob.study_start_date = obData[10];
			ob.study_end_date = obData[11];
			ob.chapter_nm = obData[12];
			ob.setCourse_nm(obData[13]);
			ob.setCourse_cd(obData[14]);
			ob.setReview_end_date(obData[15]);

			rs.add(ob);
		}
		return rs;
	}

	/**
	 * Reads one index row by course sequence and chapter number for the logged-in user. When
	 * isDownloadSuccess is true, only completed downloads match. The 15 columns include drm_type
	 * and full_path but not the course name or code. When no row matches, every string is "" and
	 * every number is 0.
	 */
	public StudyIndexModel GetDownStudyIndexData(int takeCourseSeq, String chapterNo, boolean isDownloadSuccess){
		String[] temp = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		String sql = "SELECT user_id, take_course_seq, chapter_no, index_no, index_nm, view_index, download_completed, download_date, "
					+ "duration_sec, file_size, study_start_date, study_end_date, chapter_nm, drm_type, full_path "
					+ "FROM "
					+ " MLC_DOWN_STUDY_INDEX "
					+ " WHERE take_course_seq = " + takeCourseSeq + " and chapter_no = ?";

		// The optional filter is appended before the user clause, so the placeholders stay in the
		// order chapterNo, LoginID that the bind array uses.
		if(isDownloadSuccess){
			sql += " and download_completed = 1";
		}

		sql += " and user_id = ?";

		Cursor c = db.rawQuery(sql, new String[]{chapterNo, BaseCommon.LoginID});
		String[] data = GetCursorValues(c, temp);
		c.close();
		StudyIndexModel rs = new StudyIndexModel();
		rs.user_id = data[0];
		rs.take_course_seq = ("".equals(data[1]) ? 0 : Integer.parseInt(data[1]));
		rs.chapter_no = data[2];
		rs.index_no = ("".equals(data[3]) ? 0 : Integer.parseInt(data[3]));
		rs.index_nm = data[4];
		rs.view_index = ("".equals(data[5]) ? 0 : Integer.parseInt(data[5]));
		rs.download_completed = (data[6] == null || "".equals(data[6]) ? 0 : Integer.parseInt(data[6]));
		rs.download_date = data[7];
		rs.duration_sec = ("".equals(data[8]) ? 0 : Long.parseLong(data[8]));
		rs.file_size = ("".equals(data[9]) ? 0 : Long.parseLong(data[9]));
		rs.study_start_date = data[10];
		rs.study_end_date = data[11];
		rs.chapter_nm = data[12];
		rs.setDrm_type(data[13]);
		rs.full_path = data[14];
		return rs;
	}

	/**
	 * Saves one index row: it inserts when no row exists for the course sequence and chapter,
	 * otherwise it updates only the download fields. Errors are reported through sendLog and then
	 * the connection is rebuilt.
	 */
	public void SetDownStudyIndexData(StudyIndexModel info){
		// A sequence of 0 is also the "not found" marker of the lookup, so such input is ignored
		// rather than stored.
		if(info.take_course_seq == 0)
			return;

		String sql = "";

		// Passing false finds the row whether or not its download finished, so a partial download
		// is updated instead of inserted a second time.
		StudyIndexModel rs = GetDownStudyIndexData(info.take_course_seq, info.chapter_no, false);

        Map<String, Object> extra = new HashMap<>();
		try {
			// take_course_seq 0 means GetDownStudyIndexData found nothing, so a full row is
			// inserted, including course and DRM fields.
			if(rs.take_course_seq == 0) {
				ContentValues data = new ContentValues();
				data.put("user_id", BaseCommon.LoginID);
				data.put("take_course_seq", info.take_course_seq);
				data.put("chapter_no", info.chapter_no);
				data.put("index_no", info.index_no);
				data.put("index_nm", info.index_nm);
				data.put("view_index", info.view_index);
				data.put("download_completed", info.download_completed);
				data.put("download_date", info.download_date);
				data.put("duration_sec", info.duration_sec);
				data.put("file_size", info.file_size);
				data.put("study_start_date", info.study_start_date);
				data.put("study_end_date", info.study_end_date);
				data.put("chapter_nm", info.chapter_nm);
				data.put("course_nm", info.getCourse_nm());
				data.put("course_cd", info.getCourse_cd());
				data.put("review_end_date", info.getReview_end_date());
				data.put("drm_type", info.getDrm_type());
				data.put("full_path", info.full_path);

                long result = 0;
                setDBLog("SetDownStudyIndexData", "MLC_DOWN_STUDY_INDEX", "insert", data.toString(), "");
                result = db.insert("MLC_DOWN_STUDY_INDEX", null, data);
                setDBLog("SetDownStudyIndexData", "MLC_DOWN_STUDY_INDEX", "insert", data.toString(), "" + result);

			}else{
				// The update changes only the completion flag, date, duration, size, path and DRM
				// type. Numbers are inlined, strings are bound in the order download_date,
				// full_path, drm_type, chapter_no, LoginID, and names, dates and view_index keep
				// their stored values.
				sql = "update MLC_DOWN_STUDY_INDEX"
					+ " set download_completed = " + info.download_completed
					+ " , download_date = ?"
					+ " , duration_sec = " + info.duration_sec
					+ " , file_size = " + info.file_size
					+ " , full_path = ?"
					+ " , drm_type = ?"
					+ " where take_course_seq = " + info.take_course_seq
					+ " and chapter_no = ?"
					+ " and user_id = ?";
                setDBLog("SetDownStudyIndexData", sql);
                db.execSQL(sql, new Object[]{info.download_date, info.full_path, info.getDrm_type(), info.chapter_no, BaseCommon.LoginID});
			}
            extra.put("DB", dbMap);
        } catch(Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            extra.put("DB", dbMap);
            extra.put("error", exceptionAsString);
            sendLog("_ERROR_", "다운로드 학습 영상 정보 저장하기 에러", "DBError", extra);
            reconnectDB();
		}
	}

	/**
	 * Deletes the logged-in user's index row for one course sequence and chapter, reporting and
	 * reconnecting on failure.
	 */
	public void DeleteDownStudyIndexData(int takeCourseSeq, String chapterNo){
        Map<String, Object> extra = new HashMap<>();
		try {
			String sql = "DELETE FROM MLC_DOWN_STUDY_INDEX "
					+ "WHERE take_course_seq = " + takeCourseSeq + " and chapter_no = ?"
					+ " and user_id = ?";
            setDBLog("DeleteDownStudyIndexData", sql);
            db.execSQL(sql, new Object[]{chapterNo, BaseCommon.LoginID});
            extra.put("DB", dbMap);
		} catch(Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            extra.put("DB", dbMap);
            extra.put("error", exceptionAsString);
            sendLog("_ERROR_", "다운로드 학습 영상 정보 삭제 하기 에러", "DBError", extra);
            reconnectDB();
		}
	}

	/**
	 * Returns the oldest queued progress entry (lowest study_progress_seq) across all users. When
	 * the table is empty, study_progress_seq and try_count are 0 and the strings are "".
	 */
	public StudyProgressLogModel GetStudyProgressLog(){
		String[] temp = {"", "", "", "", ""};
		String sql = "SELECT study_progress_seq, url, try_count, reg_id, reg_date "
					+ " FROM MLC_STUDYPROGRESS";
		
		sql += " ORDER BY study_progress_seq asc LIMIT 1";

		Cursor c = db.rawQuery(sql, null);
		String[] data = GetCursorValues(c, temp);
		c.close();
		StudyProgressLogModel rs = new StudyProgressLogModel();

		rs.study_progress_seq = (!"".equals(data[0]) ? Integer.parseInt(data[0]) : 0 );
		rs.url = data[1];
		// try_count is parsed only when a row was found (data[0] not ""). Otherwise it stays 0.
		rs.try_count = (!"".equals(data[0]) ? Integer.parseInt(data[2]) : 0 );
		rs.reg_id = data[3];
		rs.reg_date = data[4];
		return rs;

	}

	/**
	 * Increments try_count in SQL for one queue entry, so the stored count is read and written in
	 * a single statement.
	 */
	public void UpdateStudyProgressLog(int study_progress_seq){
		String sql = "update MLC_STUDYPROGRESS "
					+ "set try_count = try_count + 1 "
					+ " where study_progress_seq = " + study_progress_seq + " ;";
		db.execSQL(sql);
	}

	/**
	 * Removes one queue entry by sequence. No user filter applies.
	 */
	public void DeleteStudyProgressLog(int study_progress_seq){
		String sql = "DELETE FROM MLC_STUDYPROGRESS "
				+ "WHERE study_progress_seq = " + study_progress_seq + " ";
		db.execSQL(sql);
	}

	/**
	 * Reads the single settings row stored under id '1'. When it is missing, id comes back "",
	 * which SetAccessData uses to decide whether to insert.
	 */
	public AccessModel GetAccessData(){
		String[] temp = {"", "", "", ""};
		// IFNULL makes a stored row with a NULL push_type read as '1'. When no row exists,
		// push_type stays "" from temp.
		String sql = "SELECT id, access_text, access_mov, IFNULL(push_type, '1') "
						+ " FROM MLC_ACCESS WHERE id = '1'";
		Cursor c = db.rawQuery(sql, null);
		String[] data = GetCursorValues(c, temp);
		c.close();
		AccessModel rs = new AccessModel();
		rs.id = data[0];
		rs.access_text = data[1];
		rs.access_mov = data[2];
		rs.push_type = data[3];
		return rs;
	}

	/**
	 * Keeps exactly one settings row: it inserts id '1' when GetAccessData returns an empty id,
	 * otherwise it rewrites all three values on that row. No errors are caught here.
	 */
	public void SetAccessData(AccessModel info){
        if ("".equals(GetAccessData().id)) {
            ContentValues data = new ContentValues();
            data.put("id", "1");
            data.put("access_text", info.access_text);
            data.put("access_mov", info.access_mov);
            data.put("push_type", info.push_type);
            db.insert("MLC_ACCESS", null, data);
        } else {
            String sql = "update MLC_ACCESS "
                    + "set access_text = ? , access_mov = ? , push_type = ? "
                    + "where id = '1' ;";
            db.execSQL(sql, new Object[]{info.access_text, info.access_mov, info.push_type});
        }
	}

    /**
     * Lists the logged-in user's progress history rows, ordered by course sequence, chapter and
     * frame, and parses numeric columns with 0 for "".
     */
    public ArrayList<StudyProgressHistoryLogModel> GetStudyProgressHistoryLogDataList(){

        String sql = "SELECT user_id, course_cd, take_course_seq, chapter_no, frame_no, study_start_date, study_end_date, study_sec, "
                + "refer_dbname, study_method_type, synchronization_type, process_cd, process_year, process_term, index_no, progress_no, "
                + "next_frame_no, total_frame_count, sync_progress, sync_progress_log, sync_progress_correction, log_seq, frame_study_sec, "
                + "course_nm, chapter_nm, index_nm "
                + " FROM MLC_STUDY_PROGRESS_HISTORY_LOG "
                + " WHERE user_id = ?"
                + " ORDER BY take_course_seq, chapter_no, frame_no";
        Cursor c = db.rawQuery(sql, new String[]{BaseCommon.LoginID});
        // The column count comes from the cursor, so it follows the 26 names in the SELECT list.
        ArrayList<String[]> listRs = GetCursorListValue(c, c.getColumnCount());
        c.close();
        int nCnt = listRs.size();
        ArrayList<StudyProgressHistoryLogModel> rs = new ArrayList<>();
        for (int i = 0; i < nCnt; i++) {
            String[] obData = listRs.get(i);
            StudyProgressHistoryLogModel ob = new StudyProgressHistoryLogModel();

            ob.user_id = obData[0];
            ob.course_cd = obData[1];
            ob.take_course_seq = ("".equals(obData[2]) ? 0 : Integer.parseInt(obData[2]));
            ob.chapter_no = obData[3];
            ob.frame_no = ("".equals(obData[4]) ? 0 : Integer.parseInt(obData[4]));
            ob.study_start_date = obData[5];
            ob.study_end_date = obData[6];
            ob.study_sec = ("".equals(obData[7]) ? 0 : Integer.parseInt(obData[7]));
            ob.refer_dbname = ("".equals(obData[8]) ? 0 : Integer.parseInt(obData[8]));
            ob.study_method_type = ("".equals(obData[9]) ? 0 : Integer.parseInt(obData[9]));
            ob.synchronization_type = ("".equals(obData[10]) ? 0 : Integer.parseInt(obData[10]));
            ob.process_cd = obData[11];
            ob.process_year = ("".equals(obData[12]) ? 0 : Integer.parseInt(obData[12]));
            ob.process_term = ("".equals(obData[13]) ? 0 : Integer.parseInt(obData[13]));
            ob.index_no = ("".equals(obData[14]) ? 0 : Integer.parseInt(obData[14]));
            ob.progress_no = (!"".equals(obData[15]) ? Integer.parseInt(obData[15]) : 0);
            ob.next_frame_no = ("".equals(obData[16]) ? 0 : Integer.parseInt(obData[16]));
            ob.total_frame_count = ("".equals(obData[17]) ? 0 : Integer.parseInt(obData[17]));
            ob.sync_progress = obData[18];
            ob.sync_progress_log = obData[19];
            ob.sync_progress_correction = obData[20];
            ob.log_seq = ("".equals(obData[21]) ? 0 : Integer.parseInt(obData[21]));
            ob.frame_study_sec = ("".equals(obData[22]) ? 0 : Integer.parseInt(obData[22]));
            ob.setCourse_nm(obData[23]);
            ob.setChapter_nm(obData[24]);
            ob.setIndex_nm(obData[25]);
            rs.add(ob);
        }
        return rs;
    }

    /**
     * Rewrites the three sync fields of one history row, matched by log_seq, user, course code,
     * sequence and frame. Exceptions propagate to the caller with no report or reconnect.
     */
    public void UpdateStudyProgressHistoryLogData(StudyProgressHistoryLogModel model) {
        String sql = "update MLC_STUDY_PROGRESS_HISTORY_LOG "
                + "set sync_progress_log = ? "
                + ", sync_progress = ?"
                + ", sync_progress_correction = ? "
                + "WHERE log_seq = " + model.log_seq + " "
                + "and user_id = ? "
                + "and course_cd = ? "
                + "and take_course_seq = " + model.take_course_seq + " "
                + "and frame_no = '" + model.frame_no + "'";
        db.execSQL(sql, new Object[]{model.sync_progress_log, model.sync_progress, model.sync_progress_correction,
                BaseCommon.LoginID, model.course_cd});
        // dbMap is set only after execSQL returns, so it reflects successful updates.
        setDBLog("UpdateStudyProgressHistoryLogData", sql);
    }

    /**
     * Deletes one history row using the same key as the update above, and also lets exceptions
     * propagate. The log entry is written after execSQL.
     */
    public void DeleteStudyProgressHistoryLogData(StudyProgressHistoryLogModel model) {
        String sql = "DELETE FROM MLC_STUDY_PROGRESS_HISTORY_LOG "
                + "WHERE log_seq = " + model.log_seq + " "
                + "and user_id = ? "
                + "and course_cd = ? "
                + "and take_course_seq = " + model.take_course_seq + " "
                + "and frame_no = '" + model.frame_no + "'";
        db.execSQL(sql, new Object[]{BaseCommon.LoginID, model.course_cd});
        setDBLog("DeleteStudyProgressHistoryLogData", sql);
    }

	/**
	 * Copies every remaining row into a String array of nColumnCount entries, reading by column
	 * position. The cursor is moved but not closed; callers close it.
	 */
	private ArrayList<String[]> GetCursorListValue(Cursor c, int nColumnCount) {
        ArrayList<String[]> rs = new ArrayList<>();
		while(c.moveToNext()) {
			String[] temp = new String[nColumnCount];
			for(int i = 0; i < nColumnCount; i++){
				// getString gives null for a SQL NULL cell, so entries can be null. The map-based
				// getCursorListValue turns those into "".
				temp[i] = c.getString(i);
			}
			rs.add(temp);
		}

		return rs;
	}

	/**
	 * Fills the caller's array in place from each row and returns it. With no rows, the caller's
	 * defaults stay. With several rows, the last row wins. Only temp.length columns are read, so
	 * the query must select at least that many.
	 */
	private String[] GetCursorValues(Cursor c, String[] temp){
		
		int nIndex = temp.length;
		
		while(c.moveToNext()) {
			for(int i = 0;i < nIndex; i++){
				
				temp[i] = c.getString(i);
			}
		}
		return temp;
	}
	
	/**
	 * Formats the current instant with java.sql.Timestamp.toString, i.e. yyyy-mm-dd
	 * hh:mm:ss.fffffffff in the JVM's default time zone.
	 */
	public String GetCurrentTime()
	{
		Date currentTime = new Date();
		Timestamp timeStmp = new Timestamp(currentTime.getTime());

		return timeStmp.toString();
	}

	/**
	 * Loads the logged-in user's study log for one course code, sequence and chapter. It selects
	 * all columns and maps them by position, so the table's column order must match indices 0 to
	 * 24 below. When no row matches, every string is "" and every number is 0.
	 */
	public UserStudyLogCourseModel GetUserStudyLogCourseData(String courseCd, int takeCourseSeq, String chapterNo){
		String sql = "SELECT * "
				+ "FROM "
				+ "USER_STUDY_LOG_COURSE "
				+ "WHERE course_cd = ? and take_course_seq = " + takeCourseSeq + " and chapter_no = ? "
				+ "and user_id = ?";
		Cursor c = db.rawQuery(sql, new String[]{courseCd, chapterNo, BaseCommon.LoginID});
		// The default array is sized from the cursor's column count, so every column starts as ""
		// and the no-row case yields take_course_seq 0.
		int count = c.getColumnCount();
		String[] temp = new String[count];
		for(int i = 0; i < count; i++){
			temp[i] = "";
		}
		String[] data = GetCursorValues(c, temp);
		c.close();
		UserStudyLogCourseModel rs = new UserStudyLogCourseModel();

		// getIntOrDefValue throws NumberFormatException for non-numeric text. Empty or null
		// becomes 0.
		rs.play_no = getIntOrDefValue(data[0]);
		rs.course_cd = getNullOrEmptyValue(data[1]);
		rs.chapter_no = getNullOrEmptyValue(data[2]);
		rs.frame_no = getIntOrDefValue(data[3]);
		rs.take_course_seq = getIntOrDefValue(data[4]);
		rs.view_index = getIntOrDefValue(data[5]);
		rs.view_index_seq = getIntOrDefValue(data[6]);
		rs.user_id = getNullOrEmptyValue(data[7]);
		rs.contents_url = getNullOrEmptyValue(data[8]);
		rs.course_nm = getNullOrEmptyValue(data[9]);
		rs.index_nm = getNullOrEmptyValue(data[10]);
		rs.index_no = getIntOrDefValue(data[11]);
		rs.last_view_sec = getIntOrDefValue(data[12]);
		rs.max_view_sec = getIntOrDefValue(data[13]);
		rs.study_sec = getIntOrDefValue(data[14]);
		rs.total_frame_count = getIntOrDefValue(data[15]);
		rs.current_study_frame = getIntOrDefValue(data[16]);
		rs.assembly_type = getIntOrDefValue(data[17]);
		rs.pass_yn = getNullOrEmptyValue(data[18]);
		rs.study_start_date = getNullOrEmptyValue(data[19]);
		rs.study_end_date = getNullOrEmptyValue(data[20]);
		rs.review_end_date = getNullOrEmptyValue(data[21]);
		rs.last_view_date = getNullOrEmptyValue(data[22]);
		rs.week_start_date = getNullOrEmptyValue(data[23]);
		rs.week_end_date = getNullOrEmptyValue(data[24]);
		return rs;
	}

	/**
	 * Saves a study log for the logged-in user. It looks up the existing row by course code,
	 * sequence and chapter, then inserts the full value set or updates that row with it. Failures
	 * are reported and followed by reconnectDB.
	 */
	public void SetUserStudyLogCourse(UserStudyLogCourseModel model){
		UserStudyLogCourseModel localDB_model;

        Map<String, Object> extra = new HashMap<>();
		try {

			// This return happens inside the try, so nothing is logged or reported for a sequence
			// of 0.
			if(model.take_course_seq == 0)
				return;

			// The stored row is read before writing, so its old last_view_sec is still available
			// for the log entry after the update.
			localDB_model = GetUserStudyLogCourseData(model.course_cd, model.take_course_seq, model.chapter_no);

			ContentValues data = new ContentValues();
			data.put("course_cd", model.course_cd);
			data.put("chapter_no", model.chapter_no);
			data.put("frame_no", model.frame_no);
			data.put("take_course_seq", model.take_course_seq);
			data.put("view_index", model.view_index);
			data.put("view_index_seq", model.view_index_seq);
			data.put("user_id", BaseCommon.LoginID);
			data.put("contents_url", model.contents_url);
			data.put("course_nm", model.course_nm);
			data.put("index_nm", model.index_nm);
			data.put("index_no", model.index_no);
			data.put("last_view_sec", model.last_view_sec);
			data.put("max_view_sec", model.max_view_sec);
			data.put("study_sec", model.study_sec);
			data.put("total_frame_count", model.total_frame_count);
			data.put("current_study_frame", model.current_study_frame);
			data.put("assembly_type", model.assembly_type);
			data.put("pass_yn", model.pass_yn);
			data.put("study_start_date", model.study_start_date);
			data.put("study_end_date", model.study_end_date);
			data.put("review_end_date", model.review_end_date);
			data.put("last_view_date", model.last_view_date);
			data.put("week_start_date", model.week_start_date);
			data.put("week_end_date", model.week_end_date);

            long result = 0;
			// Lookup sequence 0 means no stored row, so an insert follows. Otherwise the update
			// uses the same four-part key the lookup used.
			if(localDB_model.take_course_seq == 0) {
                setDBLog("SetUserStudyLogCourse", "USER_STUDY_LOG_COURSE", "insert", data.toString(), "");
                result = db.insert("USER_STUDY_LOG_COURSE", null, data);
                setDBLog("SetUserStudyLogCourse", "USER_STUDY_LOG_COURSE", "insert", data.toString(), "" + result);
			} else {
                setDBLog("SetUserStudyLogCourse", "USER_STUDY_LOG_COURSE", "update", data.toString(),
                        "course_cd = " + model.course_cd + " and take_course_seq = " + model.take_course_seq + " and chapter_no = "
                                + model.chapter_no + " and user_id = " + BaseCommon.LoginID, "");
                result = db.update("USER_STUDY_LOG_COURSE", data,
                        "course_cd = ? and take_course_seq = ? and chapter_no = ? and user_id = ?",
                        new String[]{model.course_cd, String.valueOf(model.take_course_seq), model.chapter_no, BaseCommon.LoginID});

                // This column is added only after db.update has run, so it goes into the log text
                // and is never written to the table.
                data.put("last_view_sec_local_db", localDB_model.last_view_sec);

                setDBLog("SetUserStudyLogCourse", "USER_STUDY_LOG_COURSE", "update", data.toString(),
                        "course_cd = " + model.course_cd + " and take_course_seq = " + model.take_course_seq + " and chapter_no = "
                                + model.chapter_no + " and user_id = " + BaseCommon.LoginID, "" + result);
			}
            extra.put("DB", dbMap);
		} catch(Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            extra.put("DB", dbMap);
            extra.put("error", exceptionAsString);
            sendLog("_ERROR_", "사용자 수강 이력 DB에 넣기 에러", "DBError", extra);
            reconnectDB();
		}
	}

	// 강의 재생 이력 - frame 연계 - localDB, insert
	public void SetStartPlayLogCourseInsert(PlayLogCourseModel info) {

        // Inserts a play-log row only when none exists yet for this course, sequence, chapter and
        // user. Otherwise it does nothing. A successful insert also sends a debug report with the
        // logged values.
        if(GetPlayLogCourseCount(info) == 0) {
            Map<String, Object> extra = new HashMap<>();
            try {
                ContentValues contentVal = new ContentValues();
                contentVal.put("course_cd", info.course_cd);
                contentVal.put("chapter_no", info.chapter_no);
                contentVal.put("frame_no", info.frame_no);
                contentVal.put("take_course_seq", info.take_course_seq);
                contentVal.put("user_id", BaseCommon.LoginID);
                contentVal.put("reg_ip", info.reg_ip);
                contentVal.put("start_sec", info.start_sec);
                contentVal.put("start_date", info.start_date);
                contentVal.put("end_sec", info.end_sec);
                contentVal.put("end_date", info.end_date);
                contentVal.put("sync_guid", info.sync_guid);
                contentVal.put("study_guid", info.study_guid);
                contentVal.put("synced", info.synced);
                contentVal.put("max_view_sec", info.max_view_sec);
                contentVal.put("study_gubun", info.study_gubun);
                long result = 0;
                setDBLog("SetStartPlayLogCourseInsert", "PLAY_LOG_COURSE", "insert", contentVal.toString(), "");
                result = db.insert("PLAY_LOG_COURSE", null, contentVal);
                setDBLog("SetStartPlayLogCourseInsert", "PLAY_LOG_COURSE", "insert", contentVal.toString(), "" + result);
                extra.put("DB", dbMap);
                sendLog("_DEBUG_", "학습 이력 DB insert", "DB", extra);
            } catch(Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                extra.put("DB", dbMap);
                extra.put("error", exceptionAsString);
                sendLog("_ERROR_", "학습 이력 DB insert 에러", "DBError", extra);
                reconnectDB();
            }
        }
	}

    // 강의 재생 이력 - frame 연계 - localDB, update
    public void SetEndUserStudyLogCourse(PlayLogCourseModel info) {
        // Writes only max_view_sec and last_view_sec into the matching study log row. No setDBLog
        // runs here, so an error report carries dbMap from whatever operation logged last.
        Map<String, Object> extra = new HashMap<>();
        try {
            ContentValues contentVal = new ContentValues();

            contentVal.put("max_view_sec", info.max_view_sec);
            contentVal.put("last_view_sec", info.last_view_sec);
            db.update("USER_STUDY_LOG_COURSE", contentVal,
                    "course_cd = ? and take_course_seq = ? and chapter_no = ? and user_id = ?",
                    new String[]{info.course_cd, String.valueOf(info.take_course_seq), info.chapter_no, BaseCommon.LoginID});
        } catch (Exception e) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            extra.put("DB", dbMap);
            extra.put("error", exceptionAsString);
            sendLog("_ERROR_", "최대 최근 이력 DB update 에러", "DBError", extra);
            reconnectDB();
        }
    }

	// 강의 재생 이력 - frame 연계 - local DB
	public void SetEndPlayLogCourse(boolean isStartSet, PlayLogCourseModel info) {
        // Updates the play-log rows for this course, sequence, chapter and user with end time, end
        // second, max second and sync flag. isStartSet decides whether start_sec is overwritten
        // too.
        Map<String, Object> extra = new HashMap<>();
		try {
				ContentValues contentVal = new ContentValues();
				if(isStartSet) {
                    // Without isStartSet, the start_sec saved at insert time is kept.
                    contentVal.put("start_sec", info.start_sec);
                }
				contentVal.put("end_date", info.end_date);
				contentVal.put("end_sec", info.end_sec);
				contentVal.put("max_view_sec", info.max_view_sec);
				contentVal.put("synced", info.synced);
                setDBLog("SetEndPlayLogCourse", "PLAY_LOG_COURSE", "update", contentVal.toString(),
                        "course_cd = " + info.course_cd + " and take_course_seq = " + info.take_course_seq + " and chapter_no = "
                                + info.chapter_no + " and user_id = " + BaseCommon.LoginID, "");
                // The WHERE clause has no frame_no, so every play-log row of that chapter for the
                // user receives these values.
                long result = db.update("PLAY_LOG_COURSE", contentVal,
						"course_cd = ? and take_course_seq = ? and chapter_no = ? and user_id = ? ",
						new String[] { info.course_cd, String.valueOf(info.take_course_seq), info.chapter_no, BaseCommon.LoginID });
                setDBLog("SetEndPlayLogCourse", "PLAY_LOG_COURSE", "update", contentVal.toString(),
                        "course_cd = " + info.course_cd + " and take_course_seq = " + info.take_course_seq + " and chapter_no = "
                                + info.chapter_no + " and user_id = " + BaseCommon.LoginID, "" + result);

            extra.put("DB", dbMap);
        } catch(Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            extra.put("DB", dbMap);
            extra.put("error", exceptionAsString);
            sendLog("_ERROR_", "종료 재생 이력 DB update 에러", "DBError", extra);
            reconnectDB();
		}
	}

	/**
	 * Counts play-log rows for the model's course, sequence, chapter and the logged-in user. A
	 * query error is only printed and yields 0, which makes the callers take their insert branch.
	 */
	private int GetPlayLogCourseCount(PlayLogCourseModel info) {
        Cursor c = null;
        int rs = 0;
		try {
            String sql = "SELECT count(*) FROM PLAY_LOG_COURSE WHERE course_cd = ?" +
                    " and take_course_seq = " + info.take_course_seq;
			sql += " and chapter_no = ?";
			sql += " and user_id = ?";
            c = db.rawQuery(sql, new String[]{info.course_cd, info.chapter_no, BaseCommon.LoginID});
            if (c.moveToFirst()) {
                rs = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return rs;
	}

	/**
	 * Starts or restarts a play log. With no stored row it inserts the full set. Otherwise it
	 * overwrites the start and end times and seconds, study_guid, synced and study_gubun, keeping
	 * frame_no, reg_ip, sync_guid and max_view_sec. Both branches send a debug report on success.
	 */
	public void SetStartPlayLogCourse(PlayLogCourseModel info) {

        int nPlayCount = GetPlayLogCourseCount(info);
        Map<String, Object> extra = new HashMap<>();

		try {
			if(nPlayCount == 0) {
                ContentValues data = new ContentValues();
				data.put("course_cd", info.course_cd);
				data.put("chapter_no", info.chapter_no);
				data.put("frame_no", info.frame_no);
				data.put("take_course_seq", info.take_course_seq);
				data.put("user_id", BaseCommon.LoginID);
				data.put("reg_ip", info.reg_ip);
				data.put("start_sec", info.start_sec);
				data.put("start_date", info.start_date);
				data.put("end_sec", info.end_sec);
				data.put("end_date", info.end_date);
				data.put("sync_guid", info.sync_guid);
				data.put("study_guid", info.study_guid);
				data.put("synced", info.synced);
				data.put("max_view_sec", info.max_view_sec);
				data.put("study_gubun", info.study_gubun);

                long result = 0;
                setDBLog("SetStartPlayLogCourse", "PLAY_LOG_COURSE", "insert", data.toString(), "");
                result = db.insert("PLAY_LOG_COURSE", null, data);
                setDBLog("SetStartPlayLogCourse", "PLAY_LOG_COURSE", "insert", data.toString(), "" + result);
			} else {
                // This update also uses the chapter-level key without frame_no, so all matching
                // rows change together.
                ContentValues data = new ContentValues();
                data.put("start_date", info.start_date);
                data.put("end_date", info.end_date);
                data.put("start_sec", info.start_sec);
                data.put("end_sec", info.end_sec);
                data.put("study_guid", info.study_guid);
                data.put("synced", info.synced);
                data.put("study_gubun", info.study_gubun);

                setDBLog("SetStartPlayLogCourse", "PLAY_LOG_COURSE", "update", data.toString(),
                        "course_cd = " + info.course_cd + " and take_course_seq = " + info.take_course_seq + " and chapter_no = "
                                + info.chapter_no + " and user_id = " + BaseCommon.LoginID, "");
                long result = db.update("PLAY_LOG_COURSE", data,
						"course_cd = ? and take_course_seq = ? and chapter_no = ? and user_id = ?",
						new String[] { info.course_cd, String.valueOf(info.take_course_seq), info.chapter_no, BaseCommon.LoginID });

                setDBLog("SetStartPlayLogCourse", "PLAY_LOG_COURSE", "update", data.toString(),
                        "course_cd = " + info.course_cd + " and take_course_seq = " + info.take_course_seq + " and chapter_no = "
                                + info.chapter_no + " and user_id = " + BaseCommon.LoginID, "" + result);
			}
            extra.put("DB", dbMap);
            sendLog("_DEBUG_", "학습 이력 DB 수정하기", "DB", extra);
        } catch(Exception e) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            extra.put("DB", dbMap);
            extra.put("error", exceptionAsString);
            sendLog("_ERROR_", "학습 이력 DB 수정하기 에러", "DBError", extra);
            reconnectDB();
		}
	}

	/**
	 * Sums the viewing time of the logged-in user's unsynced play-log rows for one chapter. Each
	 * row adds (end - start) / 1000 as returned by Utilities.GetDateToMill, and rows with an empty
	 * date are skipped.
	 */
	public int GetLocalDBCourseMobileTotalViewSec(String course_cd, int take_course_seq, String chapter_no) {
        int result = 0;
		String sql = "SELECT end_date, start_date FROM PLAY_LOG_COURSE WHERE course_cd = ? and take_course_seq = " + take_course_seq;
		sql += " and chapter_no = ?";
		sql += " and user_id = ?";
		sql += " and synced = 0 ";
		Cursor c = db.rawQuery(sql, new String[]{course_cd, chapter_no, BaseCommon.LoginID});
		ArrayList<String[]> list = GetCursorListValue(c, c.getColumnCount());
		c.close();
        if (list.size() != 0) {
            for (int i = 0; i < list.size(); i++) {
                String[] obData = list.get(i);
                String endDate = obData[0];
                String startDate = obData[1];
                if (!TextUtils.isEmpty(endDate) && !TextUtils.isEmpty(startDate)) {
                    // Example: two rows spanning 90,500 ms and 30,700 ms add 90 and 30, giving
                    // 120, because each row's division truncates before summing.
                    long milliseconds = Utilities.GetDateToMill(endDate) - Utilities.GetDateToMill(startDate);
                    result += milliseconds / 1000;
                }
            }
        }
        return result;
	}
	
	/**
	 * Returns the stored max_view_sec of one study log row, or 0 when there is no row or the value
	 * is empty or NULL. Only the first array slot is read.
	 */
	public int GetLocalDBCourseMaxViewSec(String course_cd, int take_course_seq, String chapter_no) {
		int nRet = 0;
		String[] temp = {""};
		String sql = "SELECT max_view_sec " + " FROM USER_STUDY_LOG_COURSE WHERE course_cd = ? and take_course_seq = " + take_course_seq;

		sql += " and chapter_no = ?";
		sql += " and user_id = ?";
		Cursor c = db.rawQuery(sql, new String[]{course_cd, chapter_no, BaseCommon.LoginID});
		String[] data = GetCursorValues(c, temp);
		c.close();
		// TextUtils.isEmpty covers both the "" default and a null from a NULL cell before parsing.
		if (!TextUtils.isEmpty(data[0])){
			nRet = Integer.parseInt(data[0]);
		}
		return nRet;
	}

	/**
	 * Same lookup as the max-second query but for last_view_sec. Any error, including a parse
	 * failure, is caught and gives 0, and the cursor is closed in finally.
	 */
	public int GetLocalDBCourseLastViewSec(String course_cd, int take_course_seq, String chapter_no) {
        Cursor c = null;
        int nRet = 0;

        String[] temp = {""};
        try {
            String sql = "SELECT last_view_sec  FROM USER_STUDY_LOG_COURSE WHERE course_cd = ? "
                    + "and take_course_seq = " + take_course_seq;
            sql += " and chapter_no = ?";
            sql += " and user_id = ?";
            c = db.rawQuery(sql, new String[]{course_cd, chapter_no, BaseCommon.LoginID});
            String[] data = GetCursorValues(c, temp);
            if (!TextUtils.isEmpty(data[0])) {
                nRet = Integer.parseInt(data[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return nRet;
	}
	
	//동기화 로그 상태값 변경하기
	public void SetNewPlayLogCourseSynced(ArrayList<SyncNewResult> synced_list) {

		// Reads every unsynced play-log row (all users). For each row, it looks in synced_list for
		// a result with the same non-empty sync_guid and ERROR_NO 0, then marks all unsynced rows
		// with that guid as synced.
		Cursor c = db.query("PLAY_LOG_COURSE", new String[] { "*" }, "synced = ?", new String[] { "0" }, null, null, null);
        ArrayList<HashMap<String, String>> arrayList = getCursorListValue(c);
        c.close();

        for (HashMap<String, String> hashMap : arrayList) {
            String sync_guid = getValue(hashMap, "sync_guid");
            for (SyncNewResult syncResult : synced_list) {
                String cur_sync_guid = syncResult.sync_guid;
                // An empty result guid never matches, so rows without a guid stay unsynced.
                if (!TextUtils.isEmpty(cur_sync_guid) && TextUtils.equals(sync_guid, cur_sync_guid)) {
                    // A matching result with a nonzero ERROR_NO is skipped and the scan continues
                    // through the rest of the list.
                    if (syncResult.ERROR_NO == 0) {
                        Map<String, Object> extra = new HashMap<>();
                        try {
                            String sql = "update PLAY_LOG_COURSE set synced = 1 "
                                    + " WHERE synced = 0 and sync_guid = ?";
                            // The update covers every unsynced row sharing the guid, so a later
                            // row with the same guid finds nothing left to change.
                            db.execSQL(sql, new Object[]{sync_guid});
                            extra.put("DB", dbMap);
                            sendLog("_DEBUG_", "DB 학습 이력 동기화", "DB", extra);
                        } catch (Exception e) {
                            StringWriter sw = new StringWriter();
                            e.printStackTrace(new PrintWriter(sw));
                            String exceptionAsString = sw.toString();
                            extra.put("DB", dbMap);
                            extra.put("error", exceptionAsString);
                            sendLog("_ERROR_", "DB 학습 이력 동기화 에러", "DBError", extra);
                            reconnectDB();
                        }
                        // Stops scanning results for this row after the first successful match,
                        // whether or not the update threw.
                        break;
                    }
                }
            }
        }
	}

	/**
	 * Unsynced play logs of one course and sequence for the logged-in user, with take_course_seq
	 * passed as text for binding. Any exception propagates to the caller.
	 */
	public ArrayList<PlayLogCourseModel> GetPlayLogCourseNotSynced(String course_cd, String take_course_seq) throws Exception {

		Cursor c = db.query("PLAY_LOG_COURSE", new String[] { "*" }, "synced = ? and course_cd = ? and take_course_seq = ? and user_id = ?",
				new String[] { "0", course_cd, take_course_seq, BaseCommon.LoginID }, null, null, null);

        ArrayList<HashMap<String, String>> list = getCursorListValue(c);
		c.close();

		ArrayList<PlayLogCourseModel> rs = new ArrayList<>();
		for (HashMap<String,String> obData : list) {
			PlayLogCourseModel ob = new PlayLogCourseModel();

			ob.play_no = getIntValue(obData, "play_no");
			ob.course_cd = getValue(obData, "course_cd");
			ob.chapter_no = getValue(obData, "chapter_no");
			ob.frame_no = getIntValue(obData, "frame_no");
			ob.take_course_seq = getIntValue(obData, "take_course_seq");
			ob.user_id = getValue(obData, "user_id");
			ob.reg_ip = getValue(obData, "reg_ip");
			ob.start_date = getValue(obData, "start_date");
			ob.start_sec = getIntValue(obData, "start_sec");
			ob.end_date = getValue(obData, "end_date");
			ob.end_sec = getIntValue(obData, "end_sec");
			ob.sync_guid = getValue(obData, "sync_guid");
			ob.study_guid = getValue(obData, "study_guid");
			ob.synced = getIntValue(obData, "synced");
			// In this variant last_view_sec is the row's end_sec.
			ob.last_view_sec = ob.end_sec;
			ob.max_view_sec = getIntValue(obData, "max_view_sec");
			ob.study_gubun = getValue(obData, "study_gubun");
			rs.add(ob);
		}
		return rs;
	}

	/**
	 * Same as the course-level variant but narrowed to one chapter.
	 */
	public ArrayList<PlayLogCourseModel> GetPlayLogCourseNotSynced(String course_cd, String take_course_seq, String chapter_no) throws Exception {

		Cursor c = db.query("PLAY_LOG_COURSE", new String[] { "*" }, "synced = ? and course_cd = ? and take_course_seq = ? and chapter_no = ? and user_id = ?",
				new String[] { "0", course_cd, take_course_seq, chapter_no, BaseCommon.LoginID }, null, null, null);

        ArrayList<HashMap<String, String>> list = getCursorListValue(c);
		c.close();

		ArrayList<PlayLogCourseModel> rs = new ArrayList<>();

		for (HashMap<String,String> obData : list) {
			PlayLogCourseModel ob = new PlayLogCourseModel();

			ob.play_no = getIntValue(obData, "play_no");
			ob.course_cd = getValue(obData, "course_cd");
			ob.chapter_no = getValue(obData, "chapter_no");
			ob.frame_no = getIntValue(obData, "frame_no");
			ob.take_course_seq = getIntValue(obData, "take_course_seq");
			ob.user_id = getValue(obData, "user_id");
			ob.reg_ip = getValue(obData, "reg_ip");
			ob.start_date = getValue(obData, "start_date");
			ob.start_sec = getIntValue(obData, "start_sec");
			ob.end_date = getValue(obData, "end_date");
			ob.end_sec = getIntValue(obData, "end_sec");
			ob.sync_guid = getValue(obData, "sync_guid");
			ob.study_guid = getValue(obData, "study_guid");
			ob.synced = getIntValue(obData, "synced");
			ob.max_view_sec = getIntValue(obData, "max_view_sec");
            // Unlike the other two variants, last_view_sec here is the stored max_view_sec.
            ob.last_view_sec = ob.max_view_sec;
			ob.study_gubun = getValue(obData, "study_gubun");
			rs.add(ob);
		}
		return rs;

	}

	/**
	 * Every unsynced play log in the table with no user filter, returned in the database's default
	 * row order.
	 */
	public ArrayList<PlayLogCourseModel> GetPlayLogCourseNotSynced() throws Exception {

		Cursor c = db.query("PLAY_LOG_COURSE", new String[] { "*" }, "synced = ?", new String[] { "0" }, null, null, null);

        ArrayList<HashMap<String, String>> list = getCursorListValue(c);
		c.close();

		ArrayList<PlayLogCourseModel> rs = new ArrayList<>();
		
		for (HashMap<String,String> obData : list) {
			PlayLogCourseModel ob = new PlayLogCourseModel();

            ob.play_no = getIntValue(obData, "play_no");
			ob.course_cd = getValue(obData, "course_cd");
			ob.chapter_no = getValue(obData, "chapter_no");

			ob.frame_no = getIntValue(obData, "frame_no");
			ob.take_course_seq = getIntValue(obData, "take_course_seq");
			ob.user_id = getValue(obData, "user_id");
			ob.reg_ip = getValue(obData, "reg_ip");
			ob.start_date = getValue(obData, "start_date");
			ob.start_sec = getIntValue(obData, "start_sec");
			ob.end_date = getValue(obData, "end_date");

			ob.end_sec = getIntValue(obData, "end_sec");
			ob.sync_guid = getValue(obData, "sync_guid");
			ob.study_guid = getValue(obData, "study_guid");
			ob.synced = getIntValue(obData, "synced");
            // As in the course-level variant, last_view_sec mirrors end_sec.
            ob.last_view_sec = ob.end_sec;
			ob.max_view_sec = getIntValue(obData, "max_view_sec");
			ob.study_gubun = getValue(obData, "study_gubun");
			rs.add(ob);
		}
		return rs;
	}

	/**
	 * Stores a download module keyed by its URL. If getNewDownloadEntity finds a row with that
	 * URL, the row is overwritten by seq. Otherwise a new row is inserted. user_id comes from the
	 * entity, not from BaseCommon.LoginID. The row id or seq is only written to the debug log.
	 */
	public void setNewDownloadEntity(DownloadEntity downloadEntity) {
        long nResult = 0;

        // This lookup returns the last row of a seq-ascending result, so with duplicate URLs the
        // highest seq is the row that gets updated.
        DownloadEntity dbDownloadEntity = getNewDownloadEntity(downloadEntity.getDownloadUrl());
        ContentValues data = new ContentValues();

        data.put("user_id", downloadEntity.getUserId());
        data.put("course_cd", downloadEntity.getCourseCd());
        data.put("course_nm", downloadEntity.getCourseNm());
        data.put("chapter_no", downloadEntity.getChapterNo());
        data.put("download_url", downloadEntity.getDownloadUrl());
        data.put("download_path", downloadEntity.getDownloadPath());
        data.put("index_nm", downloadEntity.getIndexNm());
        data.put("week_start_date", downloadEntity.getWeekStartDate());
        data.put("week_end_date", downloadEntity.getWeekEndDate());
        data.put("week_no", downloadEntity.getWeekNo());
        data.put("chasi", downloadEntity.getChasi());
        data.put("take_course_seq", downloadEntity.getTakeCourseSeq());
        data.put("frame_no", downloadEntity.getFrameNo());
        data.put("total_frame_count", downloadEntity.getTotal_frame_count());
        data.put("index_no", downloadEntity.getIndex());
        data.put("status", downloadEntity.getStatus());

        // seq 0 means no row was found, because getIntOrDefValue maps the missing key to 0.
        if (dbDownloadEntity.getSeq() == 0) {
            nResult = db.insert("DOWNLOAD_MODULE_LIST",null, data);
        } else {
            db.update("DOWNLOAD_MODULE_LIST",  data, "seq=?", new String[] { String.valueOf(dbDownloadEntity.getSeq()) });
            nResult = dbDownloadEntity.getSeq();
        }
        Log.w("DEBUG", "setNewDownloadEntity long: " + nResult);
    }

	//과정의 다운로드 모듈 개수 조회
	public int getNewDownloadCount(int take_course_seq, String course_cd) {
        // Counts module rows of one course sequence and code across all users.
        String sql = "SELECT count(*) FROM DOWNLOAD_MODULE_LIST WHERE take_course_seq = " + take_course_seq + " and course_cd = ?";
        Cursor c = db.rawQuery(sql, new String[]{course_cd});
        int result = (c.moveToFirst() ? c.getInt(0) : 0);
        c.close();
        return result;
    }

    //파일 주소로 조회
	public DownloadEntity getNewDownloadEntity(String download_url) {
        // Loads the module row for a URL. Because getCursorValue keeps the last row and rows are
        // sorted by seq ascending, duplicates resolve to the highest seq. When nothing matches,
        // the map is empty, so strings become "" and numbers 0.
        Cursor c = db.query("DOWNLOAD_MODULE_LIST", new String[] { "*" }, "download_url=?", new String[] { download_url }, null, null, "seq asc");

        HashMap<String,String> hashMap = getCursorValue(c);
        c.close();

        DownloadEntity downloadEntity = new DownloadEntity();
        downloadEntity.setSeq(getIntOrDefValue(hashMap.get("seq")));
        downloadEntity.setCourseCd(getNullOrEmptyValue(hashMap.get("course_cd")));
        downloadEntity.setCourseNm(getNullOrEmptyValue(hashMap.get("course_nm")));
        downloadEntity.setChapterNo(getNullOrEmptyValue(hashMap.get("chapter_no")));
        downloadEntity.setDownloadUrl(getNullOrEmptyValue(hashMap.get("download_url")));
        downloadEntity.setDownloadPath(getNullOrEmptyValue(hashMap.get("download_path")));
        downloadEntity.setUserId(getNullOrEmptyValue(hashMap.get("user_id")));
        downloadEntity.setTakeCourseSeq(getIntOrDefValue(hashMap.get("take_course_seq")));
        downloadEntity.setFrameNo(getIntOrDefValue(hashMap.get("frame_no")));
        downloadEntity.setTotal_frame_count(getIntOrDefValue(hashMap.get("total_frame_count")));
        downloadEntity.setIndex(getIntOrDefValue(hashMap.get("index_no")));
        downloadEntity.setStatus(getIntOrDefValue(hashMap.get("status")));
        downloadEntity.setIndexNm(getNullOrEmptyValue(hashMap.get("index_nm")));
        downloadEntity.setWeekStartDate(getNullOrEmptyValue(hashMap.get("week_start_date")));
        downloadEntity.setWeekEndDate(getNullOrEmptyValue(hashMap.get("week_end_date")));
        downloadEntity.setWeekNo(getIntOrDefValue(hashMap.get("week_no")));
        downloadEntity.setChasi(getIntOrDefValue(hashMap.get("chasi")));
        return downloadEntity;
    }

    /**
     * Loads one module by sequence, chapter and frame, also resolving duplicates to the highest
     * seq. Unlike the URL lookup, this one does not copy status into the entity.
     */
    public DownloadEntity getNewDownloadEntity(int take_course_seq, String chapter_no, int frame_no) {
        Cursor c = db.query("DOWNLOAD_MODULE_LIST", new String[] { "*" }, "take_course_seq=? and chapter_no=? and frame_no=?",
                new String[] { String.valueOf(take_course_seq), chapter_no, String.valueOf(frame_no) }, null, null, "seq asc");

        HashMap<String,String> hashMap = getCursorValue(c);
        c.close();

        DownloadEntity downloadEntity = new DownloadEntity();
        downloadEntity.setSeq(getIntOrDefValue(hashMap.get("seq")));
        downloadEntity.setCourseCd(getNullOrEmptyValue(hashMap.get("course_cd")));
        downloadEntity.setCourseNm(getNullOrEmptyValue(hashMap.get("course_nm")));
        downloadEntity.setChapterNo(getNullOrEmptyValue(hashMap.get("chapter_no")));
        downloadEntity.setDownloadUrl(getNullOrEmptyValue(hashMap.get("download_url")));
        downloadEntity.setDownloadPath(getNullOrEmptyValue(hashMap.get("download_path")));
        downloadEntity.setUserId(getNullOrEmptyValue(hashMap.get("user_id")));
        downloadEntity.setTakeCourseSeq(getIntOrDefValue(hashMap.get("take_course_seq")));
        downloadEntity.setFrameNo(getIntOrDefValue(hashMap.get("frame_no")));
        downloadEntity.setTotal_frame_count(getIntOrDefValue(hashMap.get("total_frame_count")));
        downloadEntity.setIndex(getIntOrDefValue(hashMap.get("index_no")));
        downloadEntity.setIndexNm(getNullOrEmptyValue(hashMap.get("index_nm")));
        downloadEntity.setWeekStartDate(getNullOrEmptyValue(hashMap.get("week_start_date")));
        downloadEntity.setWeekEndDate(getNullOrEmptyValue(hashMap.get("week_end_date")));
        downloadEntity.setWeekNo(getIntOrDefValue(hashMap.get("week_no")));
        downloadEntity.setChasi(getIntOrDefValue(hashMap.get("chasi")));
        return downloadEntity;
    }
    //과정 순번과 차시 번호로 조회
	public ArrayList<DownloadEntity> getNewDownloadEntity(int take_course_seq, String chapter_no) {
        // Lists all modules of one chapter in seq order. status is not copied into these entities
        // either.
        Cursor c = db.query("DOWNLOAD_MODULE_LIST", new String[] { "*" }, "take_course_seq=? and chapter_no=?",
                new String[] { String.valueOf(take_course_seq), chapter_no }, null, null, "seq asc");
        ArrayList<DownloadEntity> downloadEntityList = new ArrayList<>();

        ArrayList<HashMap<String, String>> list = getCursorListValue(c);
        c.close();

        for (HashMap<String,String> hashMap : list) {
            DownloadEntity downloadEntity = new DownloadEntity();
            downloadEntity.setSeq(getIntOrDefValue(hashMap.get("seq")));
            downloadEntity.setCourseCd(getNullOrEmptyValue(hashMap.get("course_cd")));
            downloadEntity.setCourseNm(getNullOrEmptyValue(hashMap.get("course_nm")));
            downloadEntity.setChapterNo(getNullOrEmptyValue(hashMap.get("chapter_no")));
            downloadEntity.setDownloadUrl(getNullOrEmptyValue(hashMap.get("download_url")));
            downloadEntity.setDownloadPath(getNullOrEmptyValue(hashMap.get("download_path")));
            downloadEntity.setUserId(getNullOrEmptyValue(hashMap.get("user_id")));
            downloadEntity.setTakeCourseSeq(getIntOrDefValue(hashMap.get("take_course_seq")));
            downloadEntity.setFrameNo(getIntOrDefValue(hashMap.get("frame_no")));
            downloadEntity.setTotal_frame_count(getIntOrDefValue(hashMap.get("total_frame_count")));
            downloadEntity.setIndex(getIntOrDefValue(hashMap.get("index_no")));
            downloadEntity.setIndexNm(getNullOrEmptyValue(hashMap.get("index_nm")));
            downloadEntity.setWeekStartDate(getNullOrEmptyValue(hashMap.get("week_start_date")));
            downloadEntity.setWeekEndDate(getNullOrEmptyValue(hashMap.get("week_end_date")));
            downloadEntity.setWeekNo(getIntOrDefValue(hashMap.get("week_no")));
            downloadEntity.setChasi(getIntOrDefValue(hashMap.get("chasi")));
            downloadEntityList.add(downloadEntity);
        }
        return downloadEntityList;
    }

    //과정의 각 차시 첫 번째 프레임 목록 조회
	public ArrayList<DownloadEntity> getNewDownloadCourseEntity(int take_course_seq, String course_cd) {
        // Lists the frame_no 1 row of each chapter for one course sequence and code, sorted by the
        // chapter_no column.
        Cursor c = db.query("DOWNLOAD_MODULE_LIST", new String[] { "*" }, "take_course_seq=? and course_cd=? and frame_no=1",
                new String[] { String.valueOf(take_course_seq), course_cd }, null, null, "chapter_no asc");
        ArrayList<DownloadEntity> downloadEntityList = new ArrayList<>();
        ArrayList<HashMap<String, String>> list = getCursorListValue(c);
        c.close();

        for (HashMap<String,String> hashMap : list) {
            DownloadEntity downloadEntity = new DownloadEntity();
            downloadEntity.setSeq(getIntOrDefValue(hashMap.get("seq")));
            downloadEntity.setCourseCd(getNullOrEmptyValue(hashMap.get("course_cd")));
            downloadEntity.setCourseNm(getNullOrEmptyValue(hashMap.get("course_nm")));
            downloadEntity.setChapterNo(getNullOrEmptyValue(hashMap.get("chapter_no")));
            downloadEntity.setDownloadUrl(getNullOrEmptyValue(hashMap.get("download_url")));
            downloadEntity.setDownloadPath(getNullOrEmptyValue(hashMap.get("download_path")));
            downloadEntity.setUserId(getNullOrEmptyValue(hashMap.get("user_id")));
            downloadEntity.setTakeCourseSeq(getIntOrDefValue(hashMap.get("take_course_seq")));
            downloadEntity.setFrameNo(getIntOrDefValue(hashMap.get("frame_no")));
            downloadEntity.setTotal_frame_count(getIntOrDefValue(hashMap.get("total_frame_count")));
            downloadEntity.setIndex(getIntOrDefValue(hashMap.get("index_no")));
            downloadEntity.setIndexNm(getNullOrEmptyValue(hashMap.get("index_nm")));
            downloadEntity.setWeekStartDate(getNullOrEmptyValue(hashMap.get("week_start_date")));
            downloadEntity.setWeekEndDate(getNullOrEmptyValue(hashMap.get("week_end_date")));
            downloadEntity.setWeekNo(getIntOrDefValue(hashMap.get("week_no")));
            downloadEntity.setChasi(getIntOrDefValue(hashMap.get("chasi")));
            downloadEntityList.add(downloadEntity);
        }
        return downloadEntityList;
    }

	/**
	 * Deletes every module row of one chapter. Errors are printed only, with no reconnect.
	 */
	public void removeNewDownloadEntity(int take_course_seq, String chapter_no) {
        try {
            int removeDownloadResult = db.delete("DOWNLOAD_MODULE_LIST", "take_course_seq=? and chapter_no=?", new String[]{String.valueOf(take_course_seq), chapter_no});
            Log.w("DEBUG", "removeNewDownloadEntity >> " + removeDownloadResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a course row only when getNewCourseData finds none for the same sequence and user.
     * An existing row is not updated. A failed insert is printed and followed by reconnectDB.
     */
    public void setNewCourseData(CourseModel obData) {
        CourseModel ob = getNewCourseData(obData);
        if(ob.getTake_course_seq() == 0) {
            try {
                ContentValues data = new ContentValues();
                data.put("user_id", obData.getUser_id());
                data.put("take_course_seq", obData.getTake_course_seq());
                data.put("course_cd", obData.getCourse_cd());
                data.put("course_nm", obData.getCourse_nm());
                data.put("study_start_date", obData.getStudy_start_date());
                data.put("study_end_date", obData.getStudy_end_date());

                long result = 0;
                result = db.insert("DOWN_COURSE_NM", null, data);
                Log.w("DEBUG", "setNewCourseData return value: " + result);
            } catch (Exception e) {
                e.printStackTrace();
                reconnectDB();
            }
        }
    }

    /**
     * Reads one course row by sequence and the user id stored in the model. Errors are printed and
     * leave take_course_seq 0, which setNewCourseData reads as "absent".
     */
    public CourseModel getNewCourseData(CourseModel courseModel){
        Cursor c = null;
        CourseModel rs = new CourseModel();
        try {
            String[] temp = {"", "", "", "", "", ""};
            String sql = "SELECT take_course_seq, course_cd, course_nm, study_start_date, study_end_date, user_id "
                    + "FROM "
                    + " DOWN_COURSE_NM "
                    + " WHERE take_course_seq = " + courseModel.getTake_course_seq() + " and user_id = ?";
            // The user id is bound from the model, so this table is not scoped by
            // BaseCommon.LoginID.
            c = db.rawQuery(sql, new String[]{courseModel.getUser_id()});
            String[] data = GetCursorValues(c, temp);

            rs.setTake_course_seq(!"".equals(data[0]) ? Integer.parseInt(data[0]) : 0);
            rs.setCourse_cd(data[1]);
            rs.setCourse_nm(data[2]);
            rs.setStudy_start_date(data[3]);
            rs.setStudy_end_date(data[4]);
            rs.setUser_id(data[5]);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return rs;
    }

    public void removeNewCourseData(int take_course_seq, String course_cd) {
        try {
            int removeDownloadResult = db.delete("DOWN_COURSE_NM", "take_course_seq=? and course_cd=?", new String[]{String.valueOf(take_course_seq), course_cd});
            Log.w("DEBUG", "removeNewCourseData >> " + removeDownloadResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every course row of all users in seq order. On error, the list holds whatever rows
     * were already converted.
     */
    public ArrayList<CourseModel> getNewAllCourseData(){

        Cursor c = null;
        ArrayList<CourseModel> returnList = new ArrayList<>();
		try {
            c = db.query("DOWN_COURSE_NM", new String[]{"*"}, null, null, null, null, "seq asc");
            ArrayList<HashMap<String, String>> list = getCursorListValue(c);

            for (HashMap<String, String> hashMap : list) {
                CourseModel ob = new CourseModel();
                ob.setSeq(getIntOrDefValue(hashMap.get("seq")));
                ob.setCourse_cd(getNullOrEmptyValue(hashMap.get("course_cd")));
                ob.setCourse_nm(getNullOrEmptyValue(hashMap.get("course_nm")));
                ob.setUser_id(getNullOrEmptyValue(hashMap.get("user_id")));
                ob.setTake_course_seq(getIntOrDefValue(hashMap.get("take_course_seq")));
                ob.setStudy_start_date(getNullOrEmptyValue(hashMap.get("study_start_date")));
                ob.setStudy_end_date(getNullOrEmptyValue(hashMap.get("study_end_date")));
                returnList.add(ob);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return returnList;
    }

    //커서의 마지막 행을 컬럼명-값 맵으로 반환 (NULL은 빈 문자열)
    private HashMap<String,String> getCursorValue(Cursor c) {
        // Keys are column names, so a query returning two columns with the same name keeps only
        // the later one.
        HashMap<String, String> hashMap = new HashMap<>();
        while(c.moveToNext()) {
            for(int i  = 0; i<c.getColumnCount();i++) {
                String key = c.getColumnName(i);
                String value = c.getString(i);
                if(value == null){
                    value = "";
                }
                hashMap.put(key,value);
            }
        }
        return hashMap;
    }

    //커서의 모든 행을 컬럼명-값 맵 목록으로 반환 (NULL, BLOB은 빈 문자열)
    private ArrayList<HashMap<String,String>> getCursorListValue(Cursor c){
        // Each value is converted by the cell's stored type. For example, an INTEGER 7 becomes "7"
        // via getInt (32-bit), a REAL goes through getFloat, and NULL becomes "".
        ArrayList<HashMap<String, String>> listRs = new ArrayList<>();
        while(c.moveToNext()) {
            HashMap<String,String> temp = new HashMap<>();
            for(int i  = 0; i<c.getColumnCount();i++) {
                String key = c.getColumnName(i);
                switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                    case Cursor.FIELD_TYPE_BLOB:
                        temp.put(key,"");
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        temp.put(key, c.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        temp.put(key, String.valueOf(c.getInt(i)));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        temp.put(key, String.valueOf(c.getFloat(i)));
                        break;
                    default:
                }
            }
            listRs.add(temp);
        }
        return listRs;
    }

    /**
     * Row lookup where a missing key or null gives "".
     */
    protected String getValue(HashMap<String, String> row, String key) {
        return getNullOrEmptyValue(row.get(key));
    }

    /**
     * Row lookup where a missing key or empty value gives 0. Other non-numeric text throws
     * NumberFormatException.
     */
    protected int getIntValue(HashMap<String,String> row, String key) {
        return getIntOrDefValue(row.get(key));
    }

    /**
     * Maps null to "" and returns any other string unchanged.
     */
    private String getNullOrEmptyValue(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Parses with Integer.parseInt, so values beyond the int range or containing decimals throw.
     */
    private int getIntOrDefValue(String value) {
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    /**
     * Every setDBLog overload clears dbMap first, so keys from an earlier operation never mix with
     * the current one.
     */
    private void setDBLog(String function, String query) {
        dbMap.clear();
        dbMap.put("function", function);
        dbMap.put("query", query);
    }

    private void setDBLog(String function, String query, String result) {
        dbMap.clear();
        dbMap.put("function", function);
        dbMap.put("query", query);
        dbMap.put("result", result);
    }

    /**
     * Flattens a single result row into one string via Arrays.toString.
     */
    private void setDBLog(String function, String query, String[] result) {
        dbMap.clear();
        dbMap.put("function", function);
        dbMap.put("query", query);
        dbMap.put("result", Arrays.toString(result));
    }

    /**
     * Writes one line per row, each formatted with Arrays.toString.
     */
    private void setDBLog(String function, String query, ArrayList<String[]> result) {
        dbMap.clear();
        dbMap.put("function", function);
        dbMap.put("query", query);
        StringBuffer sb = new StringBuffer();
        for (String[] item : result) {
            sb.append(Arrays.toString(item));
            sb.append("\n");
        }
        dbMap.put("result", sb.toString());
    }

    /**
     * Same as the list overload, but for column-name maps, with one toString line per row.
     */
    private void setDBLogForListMap(String function, String query, ArrayList<HashMap<String, String>> result) {
        dbMap.clear();
        dbMap.put("function", function);
        dbMap.put("query", query);
        StringBuffer sb = new StringBuffer();
        for (HashMap<String, String> item : result) {
            sb.append(item.toString());
            sb.append("\n");
        }
        dbMap.put("result", sb.toString());
    }

    /**
     * Form used around insert calls. value holds the ContentValues text, and result is "" before
     * the insert and the returned row id after it.
     */
    private void setDBLog(String function, String table, String crud, String query, String result) {
        dbMap.clear();
        dbMap.put("function", function);
        dbMap.put("table", table);
        dbMap.put("crud", crud);
        dbMap.put("value", query);
        dbMap.put("result", result);
    }

    /**
     * Form used around update calls. It adds the readable WHERE text, which only mirrors the bound
     * arguments for logging.
     */
    private void setDBLog(String function, String table, String crud, String query, String where, String result) {
        dbMap.clear();
        dbMap.put("function", function);
        dbMap.put("table", table);
        dbMap.put("crud", crud);
        dbMap.put("value", query);
        dbMap.put("where", where);
        dbMap.put("result", result);
    }

    /**
     * Forwards a report to LogWrapper with the given type, message and extras. When there is no
     * context, it does nothing.
     */
    private void sendLog(String type, String content, String loggingType, Map<String, Object> extra) {
        if (mContext == null)
            return;

        LogWrapper.getInstance(mContext).sendLog(type, content, loggingType, extra);
    }
}
