// Stand-in for the account system's login screen (outside library com.yunos.account): a plain
// screen that logs an account in through the TYIDManager stand-in, announces the outcome with the
// login broadcast and then opens the page named by its "toapk" extra.
package com.yunos.account;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.aliyun.ams.tyid.TYIDException;
import com.aliyun.ams.tyid.TYIDManager;

public class AccountLoginIndex extends Activity {
    private static final String TAG = "AccountLoginIndex";

    static final String ACTION_LOGIN_BROADCAST = "com.aliyun.xiaoyunmi.action.AYUN_LOGIN_BROADCAST";
    static final String EXTRA_LOGIN_SUCCESS = "aliyun_account_login_success";

    private EditText mAccountEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getIntent().getStringExtra("account");
        if (account == null && isLoggedIn()) {
            Log.d(TAG, "already logged in, going on to " + getIntent().getStringExtra("toapk"));
            openTargetPage();
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mAccountEdit = new EditText(this);
        mAccountEdit.setSingleLine(true);
        mAccountEdit.setTag("account");
        if (account != null) {
            mAccountEdit.setText(account);
        }
        Button loginButton = new Button(this);
        loginButton.setText("登录");
        loginButton.setTag("login");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String loginId = mAccountEdit.getText().toString().trim();
                if (TextUtils.isEmpty(loginId)) {
                    return;
                }
                TYIDManager.login(AccountLoginIndex.this, loginId);
                sendLoginBroadcast(AccountLoginIndex.this, getIntent(), true);
                openTargetPage();
                finish();
            }
        });
        root.addView(mAccountEdit, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(loginButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        sendLoginBroadcast(this, getIntent(), false);
        finish();
    }

    private boolean isLoggedIn() {
        try {
            return TYIDManager.get(this).yunosGetLoginId() != null;
        } catch (TYIDException e) {
            Log.w(TAG, "isLoggedIn", e);
            return false;
        }
    }

    static void sendLoginBroadcast(Activity activity, Intent from, boolean success) {
        Intent it = new Intent(ACTION_LOGIN_BROADCAST);
        it.putExtra(EXTRA_LOGIN_SUCCESS, success);
        it.putExtra("from", from.getStringExtra("from"));
        it.putExtra("fromPage", from.getStringExtra("from_page"));
        Log.d(TAG, "login broadcast success=" + success);
        activity.sendBroadcast(it);
    }

    private void openTargetPage() {
        String toapk = getIntent().getStringExtra("toapk");
        Intent it = new Intent();
        if ("payment".equals(toapk)) {
            it.setComponent(new ComponentName(getPackageName(), "com.yunos.tv.payment.TVPayManager"));
        } else if ("childlock".equals(toapk)) {
            it.setComponent(new ComponentName(getPackageName(),
                    "com.yunos.tv.childlock.activity.ValidateLockActivity"));
            it.putExtra("type", 0);
        } else {
            return;
        }
        it.putExtra("from", getIntent().getStringExtra("from"));
        startActivity(it);
    }
}
