/*
 * Drives the payment app end to end under Robolectric, on a landscape TV configuration. run()
 * starts a PayServerStandIn server and clears APPConfiguration's cached server setting. It then
 * builds and captures DModeSDKSettingActivity and hands over to pay(). pay() registers
 * TVPayService's own binder with the shadow application so that bindService delivers it, calls Pay
 * through IYunPay, and builds the activity that call started. It then polls until payPageShown is
 * true and captures that screen. show() gathers visible text through collectText and draws the
 * window, plus any showing dialog, into a PNG under mOutDir, while idle() advances both the looper
 * and the real clock between steps.
 */
package com.yunos.tv.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.pay.backgoundservice.IYunPay;
import com.aliyun.pay.backgoundservice.IYunPayCallback;
import com.yunos.tv.payment.common.APPConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.payserver.PayServerStandIn;

/**
 * The host's part of a run (README "Run"): starts the stand-in pay server, opens the launcher
 * screen, then binds TVPayService and calls Pay with the order of system property "order" as a
 * calling app would. Prints each screen's visible text and writes its PNG to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartExample {
    /**
     * Used when the system property "order" is unset; the query-string order is passed unchanged
     * as Pay's first argument.
     */
    private static final String DEFAULT_ORDER = "partner=P1&partner_order_no=42&subject=Film&price=1999";
    /**
     * Upper bound for the wait for the pay page in pay(); 20000 ms is printed as 20 s when it runs
     * out.
     */
    private static final long WAIT_MS = 20000;

    /**
     * PNG directory from system property example.out, else "target" relative to the working
     * directory; show() creates it on demand.
     */
    private final File mOutDir = new File(System.getProperty("example.out", "target"));
    /**
     * Set by the ServiceConnection in pay() once the binder is delivered and cleared on
     * disconnect; still null after idle(0) means binding failed.
     */
    private IYunPay mPay;

    @Test
    public void run() throws Exception {
        // a TV is driven by keys, never in touch mode
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // Started before any app screen, so its host is known when the configuration is read; the
        // finally block stops it even if a screen throws.
        PayServerStandIn server = PayServerStandIn.start();
        // the app reads its server setting once: make it read this server's
        ReflectionHelpers.setStaticField(APPConfiguration.class, "mServerInfo", null);
        System.out.println("== pay server stand-in at https://" + server.getHost());
        try {
            // setup() runs create, start, resume and a first layout, so the views exist; idle(500)
            // then lets posted work and half a second of real time pass before the capture.
            Activity settings = Robolectric.buildActivity(DModeSDKSettingActivity.class).setup().get();
            idle(500);
            show("launcher screen (DModeSDKSettingActivity)", settings, "start-settings.png");

            pay(server, System.getProperty("order", DEFAULT_ORDER));
        } finally {
            server.stop();
            System.out.println("== pay server stopped");
        }
    }

    private void pay(PayServerStandIn server, String order) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Explicit component intent, used both to create the service and as the key the shadow
        // application matches when bindService is called.
        Intent bind = new Intent().setComponent(new ComponentName(app, TVPayService.class));
        // the system's part: bindService hands out the binder the service returns from onBind
        IBinder binder = Robolectric.buildService(TVPayService.class, bind).create().get().onBind(bind);
        // Without this registration the shadow bindService has no binder to deliver, and mPay
        // stays null.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);

        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mPay = IYunPay.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mPay = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs queued main-looper work, including the connection callback that sets mPay.
        idle(0);
        if (mPay == null) {
            System.out.println("== TVPayService did not bind");
            return;
        }
        // Prints every result the service reports back through the registered callback.
        mPay.registerCallback(new IYunPayCallback.Stub() {
            @Override
            public void getResult(String operation, String result, Bundle bundle) {
                System.out.println("== caller's callback: getResult(" + operation + ", " + result + ", "
                        + bundle + ")");
            }
        });
        // Reads the config file PayServerStandIn writes. If it no longer quotes this server's
        // host, the app would talk to another server, so the file is printed on one line with
        // whitespace runs collapsed.
        String setting = new String(Files.readAllBytes(Paths.get(PayServerStandIn.CONFIG_FILE)), StandardCharsets.UTF_8);
        if (!setting.contains("\"" + server.getHost() + "\"")) {
            System.out.println("== " + PayServerStandIn.CONFIG_FILE + " no longer names this server"
                    + " (another process rewrote it): " + setting.replaceAll("\\s+", " "));
        }
        System.out.println("== Pay(\"" + order + "\", \"\", \"\", Bundle) -> " + mPay.Pay(order, "", "", new Bundle()));

        // Pops the oldest started intent; null means Pay launched nothing and there is nothing to
        // capture.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            System.out.println("== Pay started no screen");
            return;
        }
        System.out.println("== started " + started.getComponent().getShortClassName() + " " + started.getExtras());
        TVPayMainActivity payScreen;
        try {
            // Reusing the started intent gives the screen Pay's extras; a RuntimeException during
            // its lifecycle is reported instead of failing the run.
            payScreen = Robolectric.buildActivity(TVPayMainActivity.class, started).setup().get();
        } catch (RuntimeException e) {
            System.out.println("== pay screen failed to start: " + e);
            return;
        }
        // Polls in 50 ms steps, each idling the looper and sleeping, until the page shows or
        // WAIT_MS passes; with 20000 ms that is at most about 400 rounds.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end && !payPageShown(payScreen)) {
            idle(50);
        }
        // Checked again after the loop, because the loop can also end on time.
        if (!payPageShown(payScreen)) {
            System.out.println("== no pay QR code within " + WAIT_MS / 1000 + " s");
        }
        // Printed whether or not the page appeared, so the requests the app made are visible
        // either way.
        System.out.println("== server requests: " + server.requests());
        show("pay screen (TVPayMainActivity)", payScreen, "start-pay.png");
    }

    /**
     * True once the QR image is visible with a bitmap drawable, or once the screen is finishing,
     * so a screen that closes early ends the wait at once.
     */
    private static boolean payPageShown(TVPayMainActivity screen) {
        ImageView qr = screen.findViewById(R.id.bottom_panel_qrcode_image);
        return screen.isFinishing() || (qr.isShown() && qr.getDrawable() instanceof BitmapDrawable);
    }

    /** Prints the shown text of the screen (and of a dialog over it) and writes its PNG. */
    private void show(String title, Activity activity, String png) throws IOException, InterruptedException {
        // Flushes pending main-looper work so text and layout are current before they are read.
        idle(0);
        System.out.println("== " + title + (activity.isFinishing() ? " (finishing)" : "") + ", visible text:");
        View decor = activity.getWindow().getDecorView();
        List<String> lines = new ArrayList<String>();
        collectText(decor, lines);
        // A dialog has its own window outside the activity's decor, so the latest showing dialog's
        // text is appended after a [dialog] marker.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogDecor = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogDecor != null) {
            lines.add("[dialog]");
            collectText(dialogDecor, lines);
        }
        for (String line : lines) {
            System.out.println("   " + line);
        }

        // A window never laid out has zero size, which Bitmap.createBitmap rejects, so the PNG is
        // skipped.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            System.out.println("== " + png + " not written: the screen has no size");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialogDecor != null) {
            // Dims the activity with semi-transparent black, then centres the dialog: a 1920-wide
            // decor and a 1200-wide dialog give an x offset of (1920-1200)/2 = 360.
            canvas.drawARGB(0x99, 0, 0, 0);
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        mOutDir.mkdirs();
        File file = new File(mOutDir, png);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void collectText(View view, List<String> lines) {
        // isShown also checks every ancestor, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            // Blank text is dropped and newlines become spaces, so each view prints as one line,
            // in depth-first order.
            String text = ((TextView) view).getText().toString().trim();
            if (text.length() > 0) {
                lines.add(text.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), lines);
            }
        }
    }

    /** Runs the main looper for about ms of clock time, real and Robolectric's alike. */
    private static void idle(long ms) throws InterruptedException {
        // idleFor advances Robolectric's clock and runs due tasks; the real sleep lets work on
        // other threads progress for the same time; the final idle runs whatever they posted
        // meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        if (ms > 0) {
            Thread.sleep(ms);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
