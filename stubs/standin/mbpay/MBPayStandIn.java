// Stand-in for the TV's MB pay app (com.tv.sdk.core, VIEW aliTvSDKCore://pay): a plain screen showing
// what it was asked to pay (its extras). Closing it (back) answers unpaid with the pay result broadcast;
// only a run's own call (markPaid) makes it answer result 1.
package standin.mbpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class MBPayStandIn extends Activity {
    private static final String TAG = "MBPayStandIn";

    private int mResult;
    private String mAsked = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        for (String key : extras.keySet()) {
            if (!"taskid".equals(key)) {
                mAsked += (mAsked.isEmpty() ? "" : ", ") + key + "=" + extras.get(key);
            }
        }
        TextView view = new TextView(this);
        view.setText("MB pay: " + mAsked);
        setContentView(view);
    }

    public void markPaid() {
        mResult = 1;
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        Intent it = new Intent("com.de.aligame.core.api.payresult");
        it.putExtra("taskid", getIntent().getStringExtra("taskid"));
        it.putExtra("result", mResult);
        it.putExtra("message", (mResult == 1 ? "paid: " : "not paid: ") + mAsked);
        it.putExtra("param", getIntent().getExtras());
        Log.d(TAG, "result " + mResult + " for " + mAsked);
        sendBroadcast(it);
        super.finish();
    }
}
