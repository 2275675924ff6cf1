package com.dorlelin.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server from stubs/ once, launches the app as its launcher does, cleans up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static StandInServer server;
    private final List<Object> subscribers = new ArrayList<>();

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        subscribers.add(activity);
        return activity;
    }

    FragmentTab tab(MainActivity activity) {
        return (FragmentTab) activity.getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
    }

    @After
    public void forgetActivities() {
        for (Object subscriber : subscribers) {
            EventBus.getDefault().unregister(subscriber);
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
