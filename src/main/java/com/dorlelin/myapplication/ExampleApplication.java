/*
 * Tracks whether the app has gone to the background by counting started minus stopped activities.
 * When an activity starts again after that, it posts a Labeled("back2app") event on the default
 * EventBus, which MainActivity subscribes to and shows as a toast. Startup also initialises JPush
 * push messaging and installs these lifecycle callbacks.
 */
package com.dorlelin.myapplication;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import org.greenrobot.eventbus.EventBus;

import com.dorlelin.myapplication.event.Labeled;

public class ExampleApplication extends Application {

    /**
     * Number of activities currently between onStart and onStop; only the callbacks below change
     * it.
     */
    private int activityCount;
    /**
     * Set only when the count drops to zero outside a configuration change, and cleared on the
     * next start, so a cold launch never posts the event.
     */
    private boolean inBackground = false;

    private void notifyBackToApp(Activity activity){
        inBackground = false;
        Log.d(getPackageName(), "回到app发广播");
        // Delivered to subscribers such as MainActivity.onBack2AppEvent, which run on the main
        // thread.
        EventBus.getDefault().post(new Labeled("back2app"));
    }

    private void registerLifecycleCallbacks(){
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(getPackageName(), "增加activity");
                activityCount++;
                if (inBackground){
                    notifyBackToApp(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(getPackageName(), "减少activity");
                activityCount--;
                // The last visible activity has stopped, so the app is now in the background; a
                // rotation stops it too, but its new instance starts right after.
                if (activityCount == 0 && !activity.isChangingConfigurations()){
                    markBackground(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private void markBackground(Activity activity){
        inBackground = true;
    }

    @Override
    public void onCreate() {
        LogUtil.log("JIGUANG-Example", "[ExampleApplication] onCreate");
        super.onCreate();

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        if (MainActivity.testMode) {
            // Binds the fixed alias to this device only when MainActivity.testMode is on; the 1 is
            // passed as the call's sequence number.
            JPushInterface.setAlias(getApplicationContext(), 1, "11771");
        }

        // Registered on the application rather than on one activity, so the count covers every
        // activity of the process.
        registerLifecycleCallbacks();

    }
}
