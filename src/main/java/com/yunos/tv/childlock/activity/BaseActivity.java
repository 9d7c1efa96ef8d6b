package com.yunos.tv.childlock.activity;

import android.app.Activity;
import android.widget.Toast;

import com.aliyun.base.dmode.WorkAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the child-lock screens: runs their background tasks and cancels them when the screen
 * is destroyed.
 */
public abstract class BaseActivity extends Activity {

    private List<WorkAsyncTask> mTaskList = new ArrayList<WorkAsyncTask>();

    protected abstract String getPageTag();

    protected void runTask(WorkAsyncTask task) {
        mTaskList.add(task);
        task.execute();
    }

    protected void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        for (WorkAsyncTask task : mTaskList) {
            task.cancel(true);
        }
        mTaskList.clear();
        super.onDestroy();
    }
}
