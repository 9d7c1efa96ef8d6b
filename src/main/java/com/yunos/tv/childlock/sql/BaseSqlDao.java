/*
 * Generic DAO base that gives every table DAO one lazily created DBHelper, so all subclasses share
 * the same SQLite database. Subclasses pass their table name to the parent constructor and supply
 * the row mapping.
 */
package com.yunos.tv.childlock.sql;

import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.aliyun.base.dmode.database.AbsSqlDao;
import com.yunos.tv.childlock.ChildlockApplication;

public class BaseSqlDao<T> extends AbsSqlDao<T> {

    private static final String TAG = "BaseSqlDao";
    /** sqlite数据库类 */
    protected static DBHelper mDBHelper = null;

    public static DBHelper getDBHelper() {

        Log.d(TAG, "getDBHelper()======(mDBHelper==null):" + (mDBHelper == null));

        if (mDBHelper == null) {
            mDBHelper = new DBHelper(ChildlockApplication.getApplication());
        }
        return mDBHelper;
    }

    public BaseSqlDao(String strTableName) {

        super(strTableName);
    }

    /**
     * The parent reaches the database through this method, and returning the shared helper keeps
     * every DAO on the same helper.
     */
    @Override
    protected SQLiteOpenHelper getSQLiteHelper() {

        return getDBHelper();
    }

}
