/*
 * Stores the current time, in whole seconds, under the key kAdClickInSeconds in the app's default
 * shared preferences. Each call overwrites the previous value.
 */
package com.dorlelin.myapplication.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 存储最近一次的广告点击时间（秒）
 */
public class AdClickStore {
    public static void saveAdClickTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
        // Dividing milliseconds by 1000 truncates, so 12345 ms is stored as 12.
        editor.putLong("kAdClickInSeconds", new Date().getTime()/1000);
        // commit() writes synchronously and blocks the caller until the write finishes.
        editor.commit();
    }

}
