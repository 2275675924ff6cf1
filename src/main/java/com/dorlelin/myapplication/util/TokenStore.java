/*
 * Keeps the login token and user id in the app's default shared preferences under the keys token
 * and user_id. saveToken writes both together. The getters fall back to an empty string and -1
 * when nothing is stored.
 */
package com.dorlelin.myapplication.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class TokenStore {
    public static final String TAG = TokenStore.class.getSimpleName();

    public static final String getToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 第一次运行。没有 token，返回空字符串
        return prefs.getString("token", "");
    }

    public static boolean hasToken(Context context) {
        // Any non-empty token counts as present, and a saved empty string reads the same as no
        // token.
        return getToken(context).length() > 0;
    }

    public static final int getUserId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 第一次运行。没有 user id，返回 -1
        return prefs.getInt("user_id", -1);
    }

    public static final void saveToken(Context context, String token, int user_id) {
        Log.d(TAG, "writing toiken to local");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("token", token);
        editor.putInt("user_id", user_id);
        // commit() applies both writes in one synchronous step, so the token and user id are
        // stored together.
        editor.commit();
    }
}
