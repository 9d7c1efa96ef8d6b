// Stand-in for the base utility library (outside library): a DAO for one table of a
// SQLiteOpenHelper database. Rows are mapped by the subclass's cursorRowToObject. SQL errors
// (including a null bind value) are logged and give an empty list, null or -1.
package com.aliyun.base.dmode.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsSqlDao<T> {
    private static final String TAG = "AbsSqlDao";

    protected final String mTableName;

    public AbsSqlDao(String tableName) {
        mTableName = tableName;
    }

    protected abstract SQLiteOpenHelper getSQLiteHelper();

    /** Maps the cursor's current row; a DAO that reads rows overrides this. */
    public T cursorRowToObject(Cursor cursor) {
        throw new UnsupportedOperationException(getClass().getName() + " maps no rows");
    }

    public List<T> queryForList(String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = getSQLiteHelper().getReadableDatabase().query(mTableName, columns, selection,
                    selectionArgs, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                list.add(cursorRowToObject(cursor));
            }
        } catch (Exception e) {
            Log.w(TAG, "queryForList " + mTableName + " failed", e);
            list.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public T queryForObject(String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        Cursor cursor = null;
        try {
            cursor = getSQLiteHelper().getReadableDatabase().query(mTableName, columns, selection,
                    selectionArgs, groupBy, having, orderBy, "1");
            if (cursor.moveToFirst()) {
                return cursorRowToObject(cursor);
            }
        } catch (Exception e) {
            Log.w(TAG, "queryForObject " + mTableName + " failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public long replace(ContentValues values) {
        try {
            return getSQLiteHelper().getWritableDatabase().replaceOrThrow(mTableName, null, values);
        } catch (Exception e) {
            Log.w(TAG, "replace " + mTableName + " failed", e);
            return -1;
        }
    }

    public int delete(String whereClause, String[] whereArgs) {
        try {
            return getSQLiteHelper().getWritableDatabase().delete(mTableName, whereClause, whereArgs);
        } catch (Exception e) {
            Log.w(TAG, "delete " + mTableName + " failed", e);
            return -1;
        }
    }
}
