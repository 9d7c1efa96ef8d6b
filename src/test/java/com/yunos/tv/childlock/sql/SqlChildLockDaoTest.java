/*
 * Checks the child-lock DAO without any UI. Each account keeps one row, which a new code replaces.
 * Turning the lock off deletes that row. Lookups with a null account return null or false instead
 * of throwing. alice's row is deleted before and after every test.
 */
package com.yunos.tv.childlock.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yunos.tv.childlock.entity.LockItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqlChildLockDaoTest {

    @Before
    @After
    public void clear() {
        SqlChildLockDao.deleteByAccount("alice");
    }

    /**
     * Builds a LockItem for alice with the given code and lock flag, ready for updateLock.
     */
    private static LockItem item(String code, boolean lock) {
        LockItem item = new LockItem();
        item.account = "alice";
        item.pawd = code;
        item.islock = lock;
        return item;
    }

    @Test
    public void settingAgainReplacesTheAccountsOneRow() {
        assertTrue(SqlChildLockDao.updateLock(item("1234", true)));
        assertTrue(SqlChildLockDao.updateLock(item("4321", true)));
        // The second update replaces the row rather than adding one, so only the newer code
        // validates.
        assertEquals(1, SqlChildLockDao.getAccountList("alice").size());
        assertTrue(SqlChildLockDao.validateUserLock("alice", "4321"));
        assertFalse(SqlChildLockDao.validateUserLock("alice", "1234"));
    }

    @Test
    public void turningOffDeletesTheRow() {
        SqlChildLockDao.updateLock(item("1234", true));
        // An update with the lock off removes the row, so isLock is false, the code is null and a
        // later delete reports false because nothing is left.
        assertTrue(SqlChildLockDao.updateLock(item("", false)));
        assertFalse(SqlChildLockDao.isLock("alice"));
        assertNull(SqlChildLockDao.getChildlockPasswd("alice"));
        assertFalse(SqlChildLockDao.deleteByAccount("alice"));
    }

    @Test
    public void noAccountFindsNothingWithoutFailing() {
        SqlChildLockDao.updateLock(item("1234", true));
        // With a null account, each lookup finds nothing, even though alice's row exists.
        assertNull(SqlChildLockDao.getChildlockPasswd(null));
        assertFalse(SqlChildLockDao.isLock(null));
        assertFalse(SqlChildLockDao.validateUserLock(null, "1234"));
    }
}
