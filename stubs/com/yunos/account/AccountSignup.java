// Stand-in for the account system's sign-up screen (outside library com.yunos.account): creates
// the account named in its field, logs it in through the TYIDManager stand-in and sends the login
// broadcast.
package com.yunos.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.aliyun.ams.tyid.TYIDManager;

public class AccountSignup extends Activity {
    private EditText mAccountEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mAccountEdit = new EditText(this);
        mAccountEdit.setSingleLine(true);
        mAccountEdit.setTag("account");
        Button signupButton = new Button(this);
        signupButton.setText("注册");
        signupButton.setTag("signup");
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String loginId = mAccountEdit.getText().toString().trim();
                if (TextUtils.isEmpty(loginId)) {
                    return;
                }
                TYIDManager.login(AccountSignup.this, loginId);
                AccountLoginIndex.sendLoginBroadcast(AccountSignup.this, getIntent(), true);
                finish();
            }
        });
        root.addView(mAccountEdit, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(signupButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }
}
