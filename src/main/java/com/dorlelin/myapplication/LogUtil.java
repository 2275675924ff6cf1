/*
 * A thin static wrapper that writes a debug-level message to Logcat under the given tag.
 */
package com.dorlelin.myapplication;

import android.util.Log;

public class LogUtil {
    public static void log(String tag,String msg){
        Log.d(tag, msg);
    }
}
