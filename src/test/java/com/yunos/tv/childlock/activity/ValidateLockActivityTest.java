/*
 * Exercises ValidateLockActivity, the child-lock keypad, in each mode it is started in. The tests
 * cover setting a code from the settings row and verifying it before management, and answering
 * payment callers with 100/101 for verify and 200/201 for set. They also cover the clear and
 * delete keys, callers who are not logged in, and the retrieve flow after repeated wrong codes.
 * Each test starts with alice logged in and neither account's lock row present. The private
 * helpers retrieve, logInScreen and logIn chain together to walk the retrieve dialog into the
 * login screen and submit an account there.
 */
package com.yunos.tv.childlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.aliyun.ams.tyid.TYIDManager;
import com.yunos.account.AccountLoginIndex;
import com.yunos.tv.childlock.R;
import com.yunos.tv.childlock.entity.LockItem;
import com.yunos.tv.childlock.sql.SqlChildLockDao;
import com.yunos.tv.dmode.app.widget.Dialog.TvAlertDialog;
import com.yunos.tv.payment.DModeSDKSettingActivity;
import com.yunos.tv.payment.common.IParentControlCallback;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValidateLockActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Cleans first, so state left by another test class does not change the starting
        // conditions.
        tearDown();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        TYIDManager.login(mApp, "alice");
    }

    @After
    public void tearDown() {
        SqlChildLockDao.deleteByAccount("alice");
        SqlChildLockDao.deleteByAccount("bob");
        TYIDManager.logout(mApp);
    }

    /**
     * Package-private and static so MainActivityTest can reuse it; it asserts that the write
     * succeeded, so a failed setup cannot pass silently.
     */
    static void storeCode(String account, String code) {
        LockItem item = new LockItem();
        item.account = account;
        item.pawd = code;
        item.islock = true;
        assertTrue(SqlChildLockDao.updateLock(item));
    }

    /**
     * Builds the keypad from the next started intent, so the caller must have triggered that start
     * first; otherwise waitForStarted fails after 10 s.
     */
    private ValidateLockActivity openKeypad() {
        return Robolectric.buildActivity(ValidateLockActivity.class, Keypad.waitForStarted()).setup().get();
    }

    private static String text(ValidateLockActivity lock, int id) {
        return ((TextView) lock.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsRowSetsTheCodeThenVerifiesItBeforeManagement() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the settings screen's avatar download stays off the network
        ActivityController<DModeSDKSettingActivity> settings =
                Robolectric.buildActivity(DModeSDKSettingActivity.class).setup();
        TextView row = (TextView) settings.get().findViewById(com.yunos.tv.payment.R.id.dmodesdk_setting_childlock_status);
        // With no lock stored, the row reads close.
        assertEquals(settings.get().getString(com.yunos.tv.payment.R.string.dmodesdk_setting_childlock_close), row.getText().toString());

        // Clicking the row first opens the login screen; the keypad intent follows once that
        // screen is set up.
        settings.get().findViewById(com.yunos.tv.payment.R.id.dmodesdk_setting_childlock_layout).performClick();
        Robolectric.buildActivity(AccountLoginIndex.class, Keypad.waitForStarted()).setup(); // logged in: goes straight on
        // The intent is kept so it can reopen the keypad later; the same intent shows the set
        // title now and the validate title once a code exists, so the mode follows the stored lock
        // rather than the intent.
        Intent lockIntent = Keypad.waitForStarted();
        ActivityController<ValidateLockActivity> set = Robolectric.buildActivity(ValidateLockActivity.class, lockIntent).setup();
        ValidateLockActivity lock = set.get();
        // The title is polled because it appears only after the keypad's lookup completes.
        Keypad.waitUntil(() -> text(lock, R.id.title_tv).equals(lock.getString(R.string.set_lock_title)));

        Keypad.type(lock, "1234");
        // A code set from settings opens the management screen, shows the success toast and stores
        // 1234 for alice.
        assertEquals(MainActivity.class.getName(), Keypad.waitForStarted().getComponent().getClassName());
        assertEquals(lock.getString(R.string.set_passwd_success), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", SqlChildLockDao.getChildlockPasswd("alice"));
        // Here leaving finishes the keypad, whereas in MainActivityTest the management screen
        // stays when the keypad opens.
        set.userLeaving();
        assertTrue(lock.isFinishing());
        // Pausing and resuming makes the settings screen reread the state, so the row now reads
        // open.
        settings.pause().resume();
        assertEquals(settings.get().getString(com.yunos.tv.payment.R.string.dmodesdk_setting_childlock_open), row.getText().toString());

        ValidateLockActivity verify = Robolectric.buildActivity(ValidateLockActivity.class, lockIntent).setup().get();
        Keypad.waitUntil(() -> text(verify, R.id.title_tv).equals(verify.getString(R.string.validate_title)));
        // A wrong code empties the field and starts no activity.
        Keypad.type(verify, "1111");
        Keypad.waitUntil(() -> text(verify, R.id.et_key).isEmpty());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        Keypad.type(verify, "12");
        // Each typed digit shows as one asterisk.
        assertEquals("**", text(verify, R.id.et_key));
        Keypad.type(verify, "34");
        // Completing the right code opens the management screen.
        assertEquals(MainActivity.class.getName(), Keypad.waitForStarted().getComponent().getClassName());
    }

    @Test
    public void paymentVerifyAnswers100ForTheRightCodeAnd101OnBack() {
        storeCode("alice", "1234");
        List<Integer> results = new ArrayList<>();
        ParentControlClient client = new ParentControlClient(
                Robolectric.buildActivity(Activity.class).setup().get(), results::add);

        // Verify mode; every result the keypad reports is appended to results.
        client.verifyParentControl();
        ValidateLockActivity lock = openKeypad();
        assertEquals(lock.getString(R.string.validate_title), text(lock, R.id.title_tv));
        Keypad.type(lock, "1234");
        // The right code yields 100 (PARENT_CONTROL_VERIFY_SUCCESS) and the keypad finishes.
        Keypad.waitUntil(() -> results.size() == 1);
        assertEquals(Integer.valueOf(IParentControlCallback.PARENT_CONTROL_VERIFY_SUCCESS), results.get(0));
        assertTrue(lock.isFinishing());

        client.verifyParentControl();
        // BACK on a second verify keypad yields 101, so results holds both codes in call order.
        Keypad.key(openKeypad(), KeyEvent.KEYCODE_BACK);
        assertEquals(Arrays.asList(100, 101), results);
    }

    @Test
    public void paymentSetAnswers200ForANewCodeRefusesTheSameCodeAnd201OnBack() {
        List<Integer> results = new ArrayList<>();
        ParentControlClient client = new ParentControlClient(
                Robolectric.buildActivity(Activity.class).setup().get(), results::add);

        client.setParentControl();
        ValidateLockActivity lock = openKeypad();
        assertEquals(lock.getString(R.string.set_lock_title), text(lock, R.id.title_tv));
        // In set mode, a new code yields 200 (PARENT_CONTROL_SET_SUCCESS) and is stored for alice.
        Keypad.type(lock, "5678");
        Keypad.waitUntil(() -> results.size() == 1);
        assertEquals(Integer.valueOf(IParentControlCallback.PARENT_CONTROL_SET_SUCCESS), results.get(0));
        assertEquals("5678", SqlChildLockDao.getChildlockPasswd("alice"));

        client.setParentControl();
        ValidateLockActivity again = openKeypad();
        // Setting the same code again is refused: the field clears, the reuse toast shows and the
        // keypad stays open; BACK then yields 201.
        Keypad.type(again, "5678");
        Keypad.waitUntil(() -> text(again, R.id.et_key).isEmpty());
        assertEquals(again.getString(R.string.reuse_same_passwd_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        Keypad.key(again, KeyEvent.KEYCODE_BACK);
        assertEquals(Arrays.asList(200, 201), results);
    }

    @Test
    public void clearAndDeleteKeysEditTheCodeInsteadOfTypingIt() {
        // Type 3 opens the keypad directly; only the editing keys are checked here, not the mode.
        Intent intent = new Intent(mApp, ValidateLockActivity.class).putExtra("type", 3);
        ValidateLockActivity lock = Robolectric.buildActivity(ValidateLockActivity.class, intent).setup().get();
        // 9, 0 and 7 are typed and d deletes the last digit, leaving "90"; c then clears the whole
        // field.
        Keypad.type(lock, "907d");
        assertEquals("90", text(lock, R.id.et_key));
        Keypad.type(lock, "c");
        assertEquals("", text(lock, R.id.et_key));
    }

    @Test
    public void loggedOutPaymentCallerGets101And201AtOnce() {
        // Logs out before any keypad opens, so both requests hit the not-logged-in path.
        TYIDManager.logout(mApp);
        List<Integer> results = new ArrayList<>();
        ParentControlClient client = new ParentControlClient(
                Robolectric.buildActivity(Activity.class).setup().get(), results::add);

        client.verifyParentControl();
        // Each keypad finishes as soon as it is set up.
        assertTrue(openKeypad().isFinishing());
        client.setParentControl();
        assertTrue(openKeypad().isFinishing());
        // The looper is run before comparing, so that the results posted for both requests, 101
        // then 201, have arrived along with the not-logged-in toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(101, 201), results);
        assertEquals(mApp.getString(R.string.you_are_not_login), ShadowToast.getTextOfLatestToast());
    }

    /**
     * True only when the latest dialog is showing and holds a view with that text; with no dialog,
     * or a hidden one, found stays empty.
     */
    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    /** The retrieve dialog's "log in again": the login screen for the same account opens. */
    private AccountLoginIndex retrieve(ActivityController<ValidateLockActivity> lock) {
        // Meant to follow two wrong codes: this further wrong code brings the three-times dialog,
        // whose positive button leads to the login screen.
        Keypad.type(lock.get(), "1111");
        Keypad.waitUntil(() -> dialogShows(lock.get().getString(R.string.childlock_paswd_input_three_time)));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        return logInScreen(lock);
    }

    private AccountLoginIndex logInScreen(ActivityController<ValidateLockActivity> lock) {
        Intent login = Keypad.waitForStarted();
        // The login screen is opened for the account the lock belongs to.
        assertEquals("alice", login.getStringExtra("account"));
        lock.userLeaving(); // the system's hint as the login screen opens
        return Robolectric.buildActivity(AccountLoginIndex.class, login).setup().get();
    }

    private static void logIn(AccountLoginIndex login, String account) {
        ((TextView) login.getWindow().getDecorView().findViewWithTag("account")).setText(account);
        // The looper is run so the login result is handled before the test checks dialogs or
        // finishing.
        login.getWindow().getDecorView().findViewWithTag("login").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repeatedWrongCodesOfferRetrieveThatShowsTheCodeToTheSameAccountOnly() {
        storeCode("alice", "1234");
        Intent intent = new Intent(mApp, ValidateLockActivity.class).putExtra("type", 0);
        ActivityController<ValidateLockActivity> lock = Robolectric.buildActivity(ValidateLockActivity.class, intent).setup();
        Keypad.waitUntil(() -> text(lock.get(), R.id.title_tv).equals(lock.get().getString(R.string.validate_title)));
        // two wrong codes; retrieve types the third, which brings the retrieve dialog
        for (int i = 0; i < 2; i++) {
            Keypad.type(lock.get(), "1111");
            Keypad.waitUntil(() -> text(lock.get(), R.id.et_key).isEmpty());
        }

        // Logging in again as alice shows a dialog with the stored code 1234 after the
        // childlock_pswd text.
        logIn(retrieve(lock), "alice");
        assertTrue(dialogShows(lock.get().getString(R.string.childlock_pswd) + "1234"));
        ((TvAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The test expects one further wrong code to bring the dialog again. Logging in as bob
        // reveals nothing and instead opens alice's login screen again, with the keypad still
        // open.
        logIn(retrieve(lock), "bob");
        AccountLoginIndex again = logInScreen(lock);
        assertFalse(lock.get().isFinishing());
        // BACK on that login screen finishes the keypad.
        Keypad.key(again, KeyEvent.KEYCODE_BACK);
        assertTrue(lock.get().isFinishing());
    }
}
