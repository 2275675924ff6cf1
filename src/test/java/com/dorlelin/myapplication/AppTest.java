package com.dorlelin.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dorlelin.myapplication.util.PermissionHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server from stubs/ once, launches the app as its launcher does, cleans up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static StandInServer server;
    ActivityController<MainActivity> launched;
    final List<BaseReq> sentToWeChat = new ArrayList<>();

    static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer().start(443, 80, "target/standin.p12");
        }
        return server;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity from the manifest, created, started and resumed. */
    MainActivity launch() throws Exception {
        server();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        launched = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return launched.get();
    }

    @Before
    public void grantPermissions() {
        shadowOf(app()).grantPermissions(PermissionHelper.permissions);
    }

    /** An IWXAPI that keeps what the app sends to WeChat, which is not on these machines. */
    IWXAPI recordingWeChat() {
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendReq")) {
                sentToWeChat.add((BaseReq) args[0]);
            }
            return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
        });
    }

    FragmentTab tab(MainActivity activity) {
        return (FragmentTab) activity.getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
    }

    WebView webView(MainActivity activity) {
        return tab(activity).getView().findViewById(R.id.webview);
    }

    /** What the page calls: the WebView's androidBridge. */
    JsBridge page(MainActivity activity) {
        return (JsBridge) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
    }

    /** The tests leave MainActivity undestroyed, so it stays on EventBus; a later test must not reach it. */
    @After
    public void forgetTheActivity() {
        if (launched != null) {
            EventBus.getDefault().unregister(launched.get());
        }
        MainActivity.wxApi = null;
    }

    /** Runs the main looper until the condition holds; background threads post to it meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            idleFor(20);
        }
    }

    /** Presses a button of the latest dialog, as the user does. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
