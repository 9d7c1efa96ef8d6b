/*
 * Keeps one lock record per account in the applock table through a singleton DAO that every static
 * helper reaches via getSqlChildLockDao. updateLock replaces the account's row when locking and
 * deletes it when unlocking, so an unlocked account normally has no row. The read helpers fetch
 * the row by account, map it with cursorRowToObject, and treat a missing row as unlocked or as
 * having no password.
 */
package com.yunos.tv.childlock.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.tv.childlock.entity.LockItem;

import java.util.List;

public class SqlChildLockDao extends BaseSqlDao<LockItem>
{
    /** 数据库表名 */
    public static final String TABLE_NAME = "applock";
    /** 数据库操作对象 */
    public static SqlChildLockDao mSqlChildLockDao;

    /**
     * Double-checked lazy creation: the inner null check stops two threads that both passed the
     * outer check from building two instances.
     */
    public static SqlChildLockDao getSqlChildLockDao()
    {
        if (mSqlChildLockDao == null)
        {
            synchronized (SqlChildLockDao.class)
            {
                if (mSqlChildLockDao == null)
                {
                    mSqlChildLockDao = new SqlChildLockDao();
                }
            }
        }
        return mSqlChildLockDao;
    }

    private SqlChildLockDao()
    {
        super(TABLE_NAME);
    } 

    /**
     * 将数据库游标转换为对象
     */
    @Override
    public LockItem cursorRowToObject(Cursor cur)
    {
        LockItem lockInfo = new LockItem();
        lockInfo.appname = cur.getString(cur
                .getColumnIndex("appname"));
        lockInfo.name = cur.getString(cur.getColumnIndex("name"));
        lockInfo.account = cur.getString(cur.getColumnIndex("account"));
        lockInfo.pawd = cur.getString(cur.getColumnIndex("pawd"));
        // Only a stored 1 maps to true; 0 or any other value reads as unlocked.
        lockInfo.islock = cur.getInt(cur.getColumnIndex("islock")) == 1 ? true : false;
        return lockInfo;
    }

    /**
     * Returns the rows for this account with the newest date first; because account is the primary
     * key, there is at most one row.
     */
    public static List<LockItem> getAccountList(String account) {
        return getSqlChildLockDao().queryForList(
                null,
                "account=?",
                new String[] {
                    account
                },
                null, null,
                "date desc");
    }

    /**
     * 添加或更新数据
     */
    public static boolean updateLock(LockItem info)
    {
        boolean ret = false;
        if (info.islock)
        {
            ContentValues cv = new ContentValues();
            cv.put("account", info.account);
            cv.put("appname", info.appname);
            cv.put("name", info.name);
            cv.put("pawd", info.pawd);
            cv.put("islock", info.islock ? 1 : 0);
            cv.put("date", System.currentTimeMillis());
            // replace inserts the row or overwrites the row with the same account key, and a -1
            // result is reported as false. The date set above records the write time used for
            // ordering.
            ret = getSqlChildLockDao().replace(cv) == -1 ? false : true;
        }
        else {
            // 删除该账号的数据
            ret = getSqlChildLockDao().delete(
                    "account=?", new String[] {
                        info.account
                    }) == -1 ? false : true;
        }

        return ret;
    }

    /**
     * 判断account是否上锁
     */
    public static boolean isLock(String account) {
        LockItem lockItem = getSqlChildLockDao().queryForObject(null, "account=?",
                new String[] {
                    account
                }, null, null, null);

        return lockItem != null ? lockItem.islock : false;
    }

    public static boolean validateUserLock(String account, String pwd) {
        LockItem lockItem = getSqlChildLockDao().queryForObject(null, "account=?",
                new String[] {
                    account
                }, null, null, null);

        // Uses plain string equality, so a missing row or a null stored password fails, and a null
        // pwd never matches.
        return lockItem != null && lockItem.pawd != null ? lockItem.pawd.equals(pwd) : false;
    }

    public static String getChildlockPasswd(String account) {
        LockItem lockItem = getSqlChildLockDao().queryForObject(null, "account=?",
                new String[] {
                    account
                }, null, null, null);

        return lockItem != null && lockItem.pawd != null ? lockItem.pawd : null;
    }

    public static boolean deleteByAccount(String account) {
        return getSqlChildLockDao().delete("account=?", new String[] {
            account
        }) == 0 ? false : true;
    }
}
