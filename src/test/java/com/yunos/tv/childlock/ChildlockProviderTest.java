/*
 * Tests the child-lock content provider as the payment side sees it, through ParentControlClient
 * and a raw cursor query. The lock state follows whichever account TYIDManager currently has
 * logged in. The item row exposes the account and lock flag but never the code. Both accounts'
 * rows are deleted and the user is logged out around every test, so no state leaks between tests.
 */
package com.yunos.tv.childlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.aliyun.ams.tyid.TYIDManager;
import com.yunos.tv.childlock.entity.LockItem;
import com.yunos.tv.childlock.sql.SqlChildLockDao;
import com.yunos.tv.payment.common.ParentControlClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChildlockProviderTest {

    /**
     * Must match the provider's registered authority; the test builds query URIs from it and also
     * uses it to remove the provider.
     */
    private static final String AUTHORITY = "com.yunos.tv.payment.childlock.ChildlockProvider";

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Running the cleanup both before and after each test means a failed test cannot leave rows
     * behind for the next one.
     */
    @Before
    @After
    public void clear() {
        SqlChildLockDao.deleteByAccount("alice");
        SqlChildLockDao.deleteByAccount("bob");
        TYIDManager.logout(mApp);
    }

    private static void lock(String account, String code) {
        LockItem item = new LockItem();
        item.account = account;
        item.pawd = code;
        item.islock = true;
        assertTrue(SqlChildLockDao.updateLock(item));
    }

    @Test
    public void paymentSeesTheLoggedInAccountsLockOnly() {
        // The callback is null because only checkParentControlState is used here, and its result
        // is read directly.
        ParentControlClient client = new ParentControlClient(Robolectric.buildActivity(Activity.class).setup().get(), null);
        lock("alice", "1234");
        // alice has a lock, but nobody is logged in, so the state is NOT_SET.
        assertEquals(ParentControlClient.PARENT_CONTROL_NOT_SET, client.checkParentControlState());
        TYIDManager.login(mApp, "bob");
        // bob has no lock row, so logging him in still gives NOT_SET even though alice's lock
        // exists.
        assertEquals(ParentControlClient.PARENT_CONTROL_NOT_SET, client.checkParentControlState());
        TYIDManager.login(mApp, "alice");
        assertEquals(ParentControlClient.PARENT_CONTROL_SET, client.checkParentControlState());

        // With null registered under the authority, no provider resolves, and the client reports
        // the child lock as unsupported.
        ShadowContentResolver.registerProviderInternal(AUTHORITY, null); // a system without the child lock
        assertEquals(ParentControlClient.PARENT_CONTROL_NO_SUPPORT, client.checkParentControlState());
    }

    @Test
    public void itemRowCarriesTheLockStateButNotTheCode() {
        lock("alice", "1234");
        lock("bob", "5678");
        TYIDManager.login(mApp, "bob");
        // Two rows exist, but the item path returns only the logged-in account's row.
        Cursor c = mApp.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/applock/item"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("bob", c.getString(c.getColumnIndex("account")));
        // The lock flag comes back as the string "1".
        assertEquals("1", c.getString(c.getColumnIndex("islock")));
        assertFalse(Arrays.asList(c.getColumnNames()).contains("pawd"));
        c.close();
    }
}
