package kr.co.fensaza.hnmobileframework.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.fensaza.hnmobileframework.error.QueryXmlNotFoundException;

/**
 * One unit of work on the framework database (HNSqlMapClient, "FensazaLib.db") with the SQL of a
 * query XML (HNQueryXmlMgr). Statements are looked up by id; a parameter is written "#name#" in
 * the SQL and is bound by name from the given map as a "?" parameter. Everything between
 * openSession and commit is one transaction; close ends it (rolled back without commit).
 * Data methods return a negative number when the SQL fails.
 */
public class HNSqlSession {
    private static final Pattern PARAM = Pattern.compile("#(\\w+)#");

    private final HNQueryXmlMgr mQueryMgr;
    private final SQLiteDatabase mDb;

    private HNSqlSession(HNQueryXmlMgr queryMgr, SQLiteDatabase db) {
        this.mQueryMgr = queryMgr;
        this.mDb = db;
    }

    /**
     * Loads the query XML (from assets or the file system), opens the database at the XML's
     * db_version (creating or upgrading its tables from the XML's create and alter statements)
     * and begins a transaction.
     */
    public static HNSqlSession openSession(Context context, String xmlPath, boolean isAssets) throws Exception {
        final HNQueryXmlMgr queryMgr;
        try {
            queryMgr = HNQueryXmlMgr.getHNQueryXmlMgr(context, xmlPath, isAssets);
        } catch (FileNotFoundException e) {
            throw new QueryXmlNotFoundException(e, isAssets);
        }
        String version = queryMgr.getDbInfo().get("db_version");
        final int dbVersion = version == null ? 1 : Integer.parseInt(version.trim());

        HNSqlMapClient client = HNSqlMapClient.getInstance(context, dbVersion);
        client.setUpgradeListener(new HNSqlMapClient.OnDatabaseUpgradeListener() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                execAll(db, queryMgr.getCreateQueries(dbVersion));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                execAll(db, queryMgr.getCreateQueries(oldVersion, newVersion));
                execAll(db, queryMgr.getAlterQueries(oldVersion, newVersion));
            }
        });
        SQLiteDatabase db = client.getWritableDatabase();
        db.beginTransaction();
        return new HNSqlSession(queryMgr, db);
    }

    private static void execAll(SQLiteDatabase db, Hashtable<String, String> queries) {
        for (String sql : queries.values()) {
            db.execSQL(sql.trim());
        }
    }

    public int insertWithQueryId(String queryId, HashMap<String, String> param) throws Exception {
        try (SQLiteStatement statement = compile(mQueryMgr.insertForQueryId(queryId), param)) {
            return statement.executeInsert() == -1 ? -1 : 1;
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Inserts one row per map; returns the number inserted, or -1 when any insert fails.
     */
    public int insertWithQueryId(String queryId, ArrayList<HashMap<String, String>> params) throws Exception {
        int count = 0;
        for (HashMap<String, String> param : params) {
            if (insertWithQueryId(queryId, param) < 0) {
                return -1;
            }
            count++;
        }
        return count;
    }

    public int updateWithQueryId(String queryId, HashMap<String, String> param) throws Exception {
        return executeUpdateDelete(mQueryMgr.updateForQueryId(queryId), param);
    }

    public int deleteWithQueryId(String queryId, HashMap<String, String> param) throws Exception {
        return executeUpdateDelete(mQueryMgr.deleteForQueryId(queryId), param);
    }

    /**
     * The first row, column name to text value; an empty map when there is none.
     */
    public HashMap<String, String> selectOneWithQueryId(String queryId, HashMap<String, String> param) throws Exception {
        ArrayList<HashMap<String, String>> rows = select(mQueryMgr.selectForQueryId(queryId), param, 1);
        return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
    }

    public ArrayList<HashMap<String, String>> selectListWithQueryId(String queryId, HashMap<String, String> param) throws Exception {
        return select(mQueryMgr.selectForQueryId(queryId), param, -1);
    }

    public String getDBVersion() {
        return String.valueOf(mDb.getVersion());
    }

    public void commit() {
        mDb.setTransactionSuccessful();
    }

    public void close() {
        if (mDb.inTransaction()) {
            mDb.endTransaction();
        }
    }

    private int executeUpdateDelete(String sql, HashMap<String, String> param) {
        try (SQLiteStatement statement = compile(sql, param)) {
            return statement.executeUpdateDelete();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private SQLiteStatement compile(String sql, Map<String, String> param) {
        ArrayList<String> args = new ArrayList<>();
        SQLiteStatement statement = mDb.compileStatement(bindNames(sql, param, args));
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i) == null) {
                statement.bindNull(i + 1);
            } else {
                statement.bindString(i + 1, args.get(i));
            }
        }
        return statement;
    }

    private ArrayList<HashMap<String, String>> select(String sql, Map<String, String> param, int limit) {
        ArrayList<String> args = new ArrayList<>();
        String query = bindNames(sql, param, args);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        Cursor cursor = mDb.rawQuery(query, args.toArray(new String[0]));
        try {
            while (cursor.moveToNext() && (limit < 0 || rows.size() < limit)) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** Replaces each #name# with ? and adds the named value to args, in order. */
    private static String bindNames(String sql, Map<String, String> param, ArrayList<String> args) {
        Matcher m = PARAM.matcher(sql.trim());
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            args.add(param == null ? null : param.get(m.group(1)));
            m.appendReplacement(sb, "?");
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
