/*
 * Gathers static helpers for the payment screens: version lookups for this app and the system
 * settings app, network checks, a blocking image download that decodes an HTTP response into a
 * Bitmap, slide animations for views, and small numeric and version checks. notifyServiceResult
 * reports a payment outcome to the background pay service of the task whose id is held in the
 * shared static mTaskId, so that field must be set before the call. The download and connection
 * helpers do network I/O, which Android does not allow on the main thread.
 */
package com.yunos.tv.payment.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.aliyun.pay.backgoundservice.IYunPay;
import com.de.aligame.core.api.StringUtils;
import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.paytask.TaskManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
    private static HttpURLConnection con;
    /**
     * Id of the current payment task; notifyServiceResult looks the task up by this value and also
     * sends it back as the "TaskID" string.
     */
    public static int mTaskId;
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Returns false only when the settings app's version name has "1" as its major part: "1.3.0"
     * splits into ["1","3","0"] and gives false, "2.0" gives true, and a missing package or empty
     * name also gives true.
     */
    public static boolean isFota2XLater(Context context) {
        boolean isAbove2X = true;
        String settingsVersion = getVersionName(context, "com.android.settings");
        APPLog.d(TAG, "isFota2XLater, settingsVersion:" + settingsVersion);
        if (!TextUtils.isEmpty(settingsVersion)) {
            String[] verArray = settingsVersion.split("\\.");
            if (verArray.length > 0 && "1".equalsIgnoreCase(verArray[0])) {
                isAbove2X = false;
            }
        }
        return isAbove2X;
    }

    static int status = -1;
    private static int state = -1;

    /**
     * 获取版本名
     * 
     * @param context
     * @param packageName
     * @return
     */
    public static String getVersionName(Context context, String packageName) {
        // Returns "" for a null package name and null when the package is not installed (the
        // exception is logged and swallowed); otherwise it returns that package's versionName.
        String version = null;
        if (packageName == null) {
            version = "";
        } else {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_CONFIGURATIONS);
                version = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                APPLog.d(TAG, "application: " + packageName + "is not found");
            }
        }

        return version;
    }

    /**
     * Returns null when the connectivity service is unavailable or no network is active, so
     * callers must check the result before use.
     */
    public static NetworkInfo getNetworkInfo(Context ctx) {
        ConnectivityManager conn = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn == null ? null : conn.getActiveNetworkInfo();
        return info;
    }

    /**
     * Downloads imgUrl synchronously and decodes the whole body into a Bitmap; returns null on any
     * exception (bad URL, I/O failure) or when the bytes do not decode as an image.
     */
    public static Bitmap getBitmapFromUrl(String imgUrl) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            APPLog.d(TAG, "getBitmapFromUrl: " + imgUrl + ", tid:" + Thread.currentThread().getId());
            URL realurl = new URL(imgUrl);
            // This setting is static, so it turns on redirect following for every
            // HttpURLConnection created afterwards in the process, not only for this one.
            HttpURLConnection.setFollowRedirects(true);
            conn = (HttpURLConnection) realurl.openConnection();
            conn.connect();
            APPLog.d(TAG, "getBitmapFromUrl getResponseMessage:" + conn.getResponseMessage());
            // A null response message means no readable HTTP status line; in that case no body is
            // read and null is returned.
            if (conn.getResponseMessage() != null) {
                is = conn.getInputStream();
                // The full body is buffered in memory before decoding, so a large image costs its
                // whole size in bytes here.
                byte[] data = getBytesFormInputStream(is);
                APPLog.d(TAG, "getBitmapFromUrl data:" + data + ", length:" + data.length);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                APPLog.d(TAG, "getBitmapFromUrl bitmap:" + bitmap);
                if (is != null) {
                    APPLog.d(TAG, "getBitmapFromUrl close is!");
                    is.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnecting in finally releases the connection on both success and failure.
            if (conn != null) {
                APPLog.d(TAG, "getBitmapFromUrl close connection!");
                conn.disconnect();
            }
        }

        return bitmap;
    }

    /**
     * Copies the stream into a byte array in 1024-byte chunks until read returns -1: a 2500-byte
     * body is read as 1024, 1024 and 452 bytes. The input stream is left open for the caller to
     * close.
     */
    private static byte[] getBytesFormInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        int len = -1;
        byte[] buffer = new byte[1024];
        while ((len = is.read(buffer)) != -1) {
            outstream.write(buffer, 0, len);
        }
        outstream.close();
        return outstream.toByteArray();
    }

    /**
     * Reports payResult and payFeedback to the IYunPay callback of the task with id mTaskId,
     * adding that id to a Bundle under "TaskID". A null callback is only logged, and a
     * RemoteException from the remote call is printed and swallowed, so the caller never learns
     * whether delivery failed.
     */
    public static void notifyServiceResult(String payResult, String payFeedback) {
        IYunPay payBackgroundService = TaskManager.getInstance().getTask(mTaskId)
                .getServiceCallback();

        if (payBackgroundService != null) {
            Bundle detailResult = null;
            try {
                detailResult = new Bundle();
                detailResult.putString("TaskID", mTaskId + "");
                APPLog.d(TAG, "notifyServiceResult enter mTaskId:" + mTaskId + ", payResult:" + payResult
                        + ", payFeedback:" + payFeedback);
                payBackgroundService.getResult(payResult, payFeedback, detailResult);
                APPLog.d(TAG, "notifyServiceResult mTaskId:" + mTaskId + ", payResult:" + payResult
                        + ", payFeedback:" + payFeedback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            APPLog.e(TAG, "notifyServiceResult payBackgroundService is null!!");
        }
    }

    /**
     * 判断网络是否可用
     * 
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        // Requires both isAvailable and isConnected on the active network; a null context, a
        // missing service or no active network all give false.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null) {
                    APPLog.d(TAG, "isNetworkAvailable, isAvailable:" + networkInfo.isAvailable()
                            + ", isConnected:" + networkInfo.isConnected());
                    return networkInfo.isAvailable() && networkInfo.isConnected();
                }
            }
        }

        return false;
    }

    /**
     * 获取应用的版本名称
     * 
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        // Starts as "" so a failed lookup of this app's own package returns an empty string
        // instead of null.
        String versionName = "";
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 平移动画
     * 
     * @param v
     *            a view
     * @param startY
     * @param endY
     * @param duration
     *            duration of animation
     * @param offset
     *            start offset of animation
     */
    public static void slideview(final View v, float startY, float endY, int duration, int offset) {
        // Moves the view only along Y, from startY to endY pixels relative to its laid-out
        // position, while x stays at 0. Because fillAfter is not set, the view returns to its
        // layout position when the animation ends.
        TranslateAnimation mAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, startY, Animation.ABSOLUTE, endY);
        // 设置动画插值器（先加速后减速）
        mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // 设置动画持续时长
        mAnimation.setDuration(duration);

        // 设置动画播放之前的延时时长
        mAnimation.setStartOffset(offset);

        // 设置动画的监听器
        mAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The view becomes visible only when the animation actually starts, after the
                // start offset, so a hidden view stays hidden during the delay.
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
            }
        });
        v.startAnimation(mAnimation);
    }

    /**
     * 平移动画（带回弹）
     * 
     * @param v
     *            a view
     * @param startY
     * @param endY
     * @param duration
     * @param offset
     */
    public static void slideviewBig(final View v, final float startY, final float endY,
            int duration, int offset) {
        // Same vertical slide as slideview, except that OvershootInterpolator carries the view
        // past endY before it settles back.
        TranslateAnimation mAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, startY, Animation.ABSOLUTE, endY);
        // 设置动画插值器（回弹）
        mAnimation.setInterpolator(new OvershootInterpolator());

        // 设置动画持续时长
        mAnimation.setDuration(duration);

        // 设置动画播放之前的延时时长
        mAnimation.setStartOffset(offset);

        // 设置动画的监听器
        mAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final int left = v.getLeft();
                final int top = v.getTop() + (int) (endY - startY);
                final int width = v.getWidth();
                final int height = v.getHeight();
                // Clearing the animation removes its transform. The view then gets fresh
                // LinearLayout params with wrap-content width and a fixed 622-pixel height, which
                // drops any margins or weight it had before.
                v.clearAnimation();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, 622);
                v.setLayoutParams(layoutParams);
            }
        });
        v.startAnimation(mAnimation);
    }

    /**
     * 判断是否是新系统
     * 
     * @return
     */
    public static boolean isNewSystem() {
        // Defaults to true, so an empty release string, or one whose leading part is not a number,
        // counts as a new system.
        boolean ret = true;
        try {
            if (!StringUtils.isEmpty(Build.VERSION.RELEASE)) {
                String version = Build.VERSION.RELEASE;
                int end = version.indexOf(".");
                // a release such as "10" has no dot
                String v = end < 0 ? version : version.substring(0, end);
                // Only the major number is compared: "4.4.2" gives 4 and true, and "2.3.7" gives 2
                // and false.
                int version_code = Integer.parseInt(v);
                ret = version_code > 3;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns num plus one as a string and treats null or "" as "0", so the result for those is
     * "1". A non-numeric string makes parseInt throw NumberFormatException to the caller.
     */
    public static String add(String num) {
        if (TextUtils.isEmpty(num)) {
            num = "0";
        }
        return String.valueOf((Integer.parseInt(num) + 1));

    }

    /**
     * Only configures a GET that reads the response, sends no body and accepts zip or HTML. The
     * connection is not opened here, so the caller must connect it and later disconnect it.
     */
    public static HttpURLConnection getConnection(URL url) throws IOException {

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setDoOutput(false);

        conn.setRequestProperty("Accept", "application/zip, text/html");
        return conn;
    }
}
