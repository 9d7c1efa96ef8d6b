/*
 * Drives the child-lock management screen, MainActivity, with remote key presses. The tests cover
 * changing the code through the keypad, turning the lock off and checking that every reader then
 * reports it unset, and the network icon following connectivity broadcasts. Each test starts with
 * alice logged in and no lock row, and tearDown clears the same state afterwards.
 */
package com.yunos.tv.childlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.ams.tyid.TYIDManager;
import com.yunos.tv.childlock.R;
import com.yunos.tv.childlock.sql.SqlChildLockDao;
import com.yunos.tv.dmode.app.widget.Dialog.TvAlertDialog;
import com.yunos.tv.payment.DModeSDKSettingActivity;
import com.yunos.tv.payment.common.ParentControlClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Cleans first, so rows or a login left by another test class do not change the starting
        // state.
        tearDown();
        // With touch mode off, D-pad presses move focus between views, which Keypad.key relies on.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        TYIDManager.login(mApp, "alice");
    }

    @After
    public void tearDown() {
        SqlChildLockDao.deleteByAccount("alice");
        TYIDManager.logout(mApp);
    }

    private String settingsRow() {
        // The replaced executor discards every task, so none of the settings screen's AsyncTasks
        // runs at all.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the settings screen's avatar download stays off the network
        DModeSDKSettingActivity settings = Robolectric.buildActivity(DModeSDKSettingActivity.class).setup().get();
        // The settings row's status text serves as a third reader of the lock state, beside the
        // DAO and ParentControlClient.
        return ((TextView) settings.findViewById(com.yunos.tv.payment.R.id.dmodesdk_setting_childlock_status)).getText().toString();
    }

    @Test
    public void changeStoresANewCodeAndRefusesTheOldOne() {
        ValidateLockActivityTest.storeCode("alice", "1234");
        ActivityController<MainActivity> manage = Robolectric.buildActivity(MainActivity.class).setup();
        // DOWN moves focus from the first entry, which turns the lock off, to the change-code
        // entry; CENTER then opens it.
        Keypad.key(manage.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        Keypad.key(manage.get(), KeyEvent.KEYCODE_DPAD_CENTER);
        Intent change = Keypad.waitForStarted();
        // The keypad reads the type extra, and 2 selects change mode, which the title check below
        // confirms.
        assertEquals(2, change.getIntExtra("type", 0));
        manage.userLeaving(); // the system's hint as the keypad opens: the management screen stays
        assertFalse(manage.get().isFinishing());

        ValidateLockActivity lock = Robolectric.buildActivity(ValidateLockActivity.class, change).setup().get();
        assertEquals(lock.getString(R.string.change_passwd_title), ((TextView) lock.findViewById(R.id.title_tv)).getText());
        // Typing the current code 1234 as the new one is refused with the reuse toast, and the
        // keypad stays open.
        Keypad.type(lock, "1234");
        Keypad.waitUntil(() -> lock.getString(R.string.reuse_same_passwd_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(lock.isFinishing());
        Keypad.type(lock, "4321");
        // waitUntil keeps running the main looper, because the keypad finishes only after its work
        // is done.
        Keypad.waitUntil(lock::isFinishing);
        assertEquals(lock.getString(R.string.change_passwd_success), ShadowToast.getTextOfLatestToast());
        // The new code is now what the DAO holds for alice.
        assertEquals("4321", SqlChildLockDao.getChildlockPasswd("alice"));
    }

    @Test
    public void turnOffDeletesTheLockAndEveryReaderThenSaysNotSet() {
        ValidateLockActivityTest.storeCode("alice", "1234");
        // Before turning the lock off, the settings row reads open.
        assertEquals(mApp.getString(com.yunos.tv.payment.R.string.dmodesdk_setting_childlock_open), settingsRow());
        MainActivity manage = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The callback is null because only the synchronous state check is used.
        ParentControlClient client = new ParentControlClient(manage, null);
        assertEquals(ParentControlClient.PARENT_CONTROL_SET, client.checkParentControlState());

        // CENTER on the initially focused first entry opens the turn-off confirmation dialog.
        Keypad.key(manage, KeyEvent.KEYCODE_DPAD_CENTER);
        TvAlertDialog confirm = (TvAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Confirming shows the close toast, finishes the screen and deletes alice's row. The same
        // client that said SET now says NOT_SET, and the settings row reads close.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(manage.getString(R.string.childlock_toast_close), ShadowToast.getTextOfLatestToast());
        assertTrue(manage.isFinishing());
        assertNull(SqlChildLockDao.getChildlockPasswd("alice"));
        assertEquals(ParentControlClient.PARENT_CONTROL_NOT_SET, client.checkParentControlState());
        assertEquals(mApp.getString(com.yunos.tv.payment.R.string.dmodesdk_setting_childlock_close), settingsRow());
    }

    @Test
    public void theNetworkIconShowsNoNetworkWifiLevelAndEthernet() {
        MainActivity manage = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The network icon is the second child of R.id.main.
        ImageView icon = (ImageView) ((ViewGroup) manage.findViewById(R.id.main)).getChildAt(1);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network selects the disabled-network icon.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(R.drawable.tui_ic_wlandisable_normal_childlock, iconAfterChange(icon));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With Wi-Fi active, an RSSI of -60 dBm is expected to show the level-2 Wi-Fi drawable.
        shadowOf(info).setRssi(-60);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals(R.drawable.wifi_display_level_2, iconAfterChange(icon));

        // An Ethernet active network switches the icon to the Ethernet drawable.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(R.drawable.tui_ic_ethernet_normal_childlock, iconAfterChange(icon));
    }

    /**
     * Sends the connectivity broadcast, runs the main looper so the screen's receiver handles it,
     * and returns the resource id the icon's drawable was created from.
     */
    private int iconAfterChange(ImageView icon) {
        // Changing the shadows announces nothing on its own, so the broadcast is sent by hand.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // getCurrent picks the drawable actually shown inside a container drawable, such as a
        // level list, so the compared id is the one on screen.
        return shadowOf(icon.getDrawable().getCurrent()).getCreatedFromResId();
    }
}
