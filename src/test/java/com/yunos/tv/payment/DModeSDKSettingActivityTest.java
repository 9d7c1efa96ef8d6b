/*
 * Drives the device settings screen under Robolectric and checks what its rows show and which
 * screens they open. Every test starts signed out. The click helper clicks a row and returns the
 * next activity the settings screen started, so each assertion reads the intent that row produced.
 * The login test stops the settings screen and runs the login screen with the intent it was given.
 * It then restarts the settings screen so that its resume reads the new account.
 */
package com.yunos.tv.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.ams.tyid.TYIDManager;
import com.yunos.account.AccountLoginIndex;
import com.yunos.account.AccountSignup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DModeSDKSettingActivityTest {

    private ActivityController<DModeSDKSettingActivity> mController;
    private DModeSDKSettingActivity mActivity;

    @Before
    public void setUp() {
        // Signing out before the screen is built makes each test start with no account. tearDown
        // signs out again so a login made here does not carry into other tests.
        TYIDManager.logout(RuntimeEnvironment.getApplication());
        mController = Robolectric.buildActivity(DModeSDKSettingActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        TYIDManager.logout(RuntimeEnvironment.getApplication());
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity returns null when the click started nothing, so a caller that reads
     * the component fails with a NullPointerException, not an assertion message.
     */
    private Intent click(int id) {
        mActivity.findViewById(id).performClick();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void loggedOutShowsNoAccountDefaultAvatarAndClosedLock() {
        assertEquals(mActivity.getString(R.string.no_account), text(R.id.dmodesdk_setting_account_id));
        assertEquals(mActivity.getString(R.string.dmodesdk_setting_childlock_close),
                text(R.id.dmodesdk_setting_childlock_status));
        ImageView icon = (ImageView) mActivity.findViewById(R.id.dmodesdk_setting_account_icon);
        // The bitmaps are compared pixel by pixel with sameAs, because decodeResource builds a new
        // bitmap that is never the same object as the one the ImageView holds.
        assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(
                mActivity.getResources(), R.drawable.dmode_setting_account_icon_default)));
    }

    @Test
    public void accountRowLogsInAndScreenShowsTheAccountOnReturn() {
        Intent login = click(R.id.dmodesdk_setting_account_layout);
        assertEquals(AccountLoginIndex.class.getName(), login.getComponent().getClassName());
        // The settings screen is stopped before the login screen runs, so the restart and resume
        // below go through the screen's return path as on a device.
        mController.pause().stop();

        AccountLoginIndex loginScreen = Robolectric.buildActivity(AccountLoginIndex.class, login).setup().get();
        ((TextView) loginScreen.getWindow().getDecorView().findViewWithTag("account")).setText("alice");
        loginScreen.getWindow().getDecorView().findViewWithTag("login").performClick();
        assertTrue(loginScreen.isFinishing());

        // A do-nothing executor means a queued AsyncTask never runs at all, so the only change the
        // resume can make is to the account text.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // alice's avatar download stays off the network
        mController.restart().resume();
        // Runs the work the resume posted to the main looper before the account id is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", text(R.id.dmodesdk_setting_account_id));
    }

    @Test
    public void signUpPayAndChildLockRowsOpenTheirPages() {
        assertEquals(AccountSignup.class.getName(),
                click(R.id.dmodesdk_setting_accountsign_layout).getComponent().getClassName());

        // The pay row and the child-lock row both open the login screen. Only the toapk extra,
        // "payment" or "childlock", tells the two apart.
        Intent pay = click(R.id.dmodesdk_setting_pay_layout);
        assertEquals(AccountLoginIndex.class.getName(), pay.getComponent().getClassName());
        assertEquals("payment", pay.getStringExtra("toapk"));

        Intent lock = click(R.id.dmodesdk_setting_childlock_layout);
        assertEquals(AccountLoginIndex.class.getName(), lock.getComponent().getClassName());
        assertEquals("childlock", lock.getStringExtra("toapk"));
    }
}
