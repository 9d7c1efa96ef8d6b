/*
 * Stores pay types in table paytype of paytype.db, through a lazily created SQLiteOpenHelper bound
 * to ChildlockApplication's context. updateLock writes one PayTypeItem with replace, so a row with
 * the same typeid is overwritten rather than duplicated.
 */
package com.yunos.tv.payment.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yunos.tv.childlock.ChildlockApplication;
import com.yunos.tv.payment.common.APPLog;

/**
 * The pay types this app offers, one row per typeid, in the app database paytype.db.
 */
public class PayTypeSqlDao {

    private static final String TAG = "PayTypeSqlDao";

    /** 数据库表名 */
    public static final String TABLE_NAME = "paytype";

    private static PayTypeDBHelper mDBHelper = null;

    /**
     * Created once under the class lock; needs ChildlockApplication's instance already published,
     * since the helper is built on it.
     */
    private static synchronized PayTypeDBHelper getDBHelper() {
        if (mDBHelper == null) {
            mDBHelper = new PayTypeDBHelper(ChildlockApplication.getApplication());
        }
        return mDBHelper;
    }

    /**
     * 添加或更新数据
     */
    public static boolean updateLock(PayTypeItem item) {
        ContentValues cv = new ContentValues();
        cv.put("typeid", item.typeid);
        cv.put("name", item.name);
        cv.put("packagename", item.packagename);
        cv.put("classname", item.classname);
        try {
            // replace returns -1 on failure, and any exception, such as failing to open the
            // database, is logged and also reported as false.
            return getDBHelper().getWritableDatabase().replace(TABLE_NAME, null, cv) != -1;
        } catch (Exception e) {
            APPLog.e(TAG, "updateLock: " + e);
            return false;
        }
    }

    private static class PayTypeDBHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "paytype.db";
        private static final int VERSION = 1;

        PayTypeDBHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // typeid as primary key is what makes replace act as insert-or-update.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    + " (typeid TEXT PRIMARY KEY, name TEXT, packagename TEXT, classname TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
