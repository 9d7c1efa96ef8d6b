// Stand-in for the base utility library (outside library): a one-shot background task.
// execute() runs doProgress() on a worker thread, then onPost(success, data) on the main thread:
// (true, result), or (false, null) when doProgress threw. cancel() stops it and runs onCancel()
// on the main thread instead of onPost().
package com.aliyun.base.dmode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public abstract class WorkAsyncTask<T> {
    private static final String TAG = "WorkAsyncTask";

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Future<?> mFuture;
    /** Set once the task ends one way or the other (posted or cancelled), guarded by this. */
    private boolean mFinished = false;

    public WorkAsyncTask(Context context, boolean showProgress) {
    }

    public abstract T doProgress() throws Exception;

    public void onPost(boolean success, T data) throws Exception {
    }

    public void onCancel(boolean mayInterruptIfRunning) {
        Log.d(TAG, "onCancel " + this);
    }

    public synchronized void execute() {
        mFuture = sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                T data = null;
                boolean success = false;
                try {
                    data = doProgress();
                    success = true;
                } catch (Exception e) {
                    Log.w(TAG, "doProgress failed", e);
                }
                postResult(success, success ? data : null);
            }
        });
    }

    public boolean cancel(final boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (mFinished) {
                return false;
            }
            mFinished = true;
            if (mFuture != null) {
                mFuture.cancel(mayInterruptIfRunning);
            }
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onCancel(mayInterruptIfRunning);
            }
        });
        return true;
    }

    private void postResult(final boolean success, final T data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (WorkAsyncTask.this) {
                    if (mFinished) {
                        return;
                    }
                    mFinished = true;
                }
                try {
                    onPost(success, data);
                } catch (Exception e) {
                    Log.w(TAG, "onPost failed", e);
                }
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }
}
