/*
 * A single SQLiteOpenHelper for the app database whose create and upgrade hooks forward to a
 * listener set by the caller.
 */
package kr.co.fensaza.hnmobileframework.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "FensazaLib.db". Creation and upgrade work is delegated to the listener.
 */
public class HNSqlMapClient extends SQLiteOpenHelper {
    private static HNSqlMapClient mInstance = null;
    private OnDatabaseUpgradeListener mUpgradeListener;

    /**
     * Later calls ignore version, so the version from the first call is the one compared against
     * the stored database.
     */
    public static HNSqlMapClient getInstance(Context context, int version){
        if(mInstance == null)
            mInstance = new HNSqlMapClient(context, version);

        return mInstance;
    }

    private HNSqlMapClient(Context context, int version){
        super(context, "FensazaLib.db", null, version);
    }

    /*
    *   DB Upgrade Listener
    */
    public void setUpgradeListener(OnDatabaseUpgradeListener listener){
        // The listener must be set before the first getReadableDatabase or getWritableDatabase
        // call, because opening the database is what runs onCreate or onUpgrade.
        this.mUpgradeListener = listener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With no listener, the new database gets no tables, yet its version is still recorded as
        // current.
        if(this.mUpgradeListener != null){
            mUpgradeListener.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(this.mUpgradeListener != null){
            // This runs when the stored version is lower than the helper's. For example, a stored
            // 1 and a helper 3 give oldVersion 1 and newVersion 3.
            mUpgradeListener.onUpgrade(db, oldVersion, newVersion);
        }
    }

    public interface OnDatabaseUpgradeListener{
        void onCreate(SQLiteDatabase db);
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }
}
