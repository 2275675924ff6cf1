/*
 * Links the user id stored by TokenStore to the push service as an alias, so pushes can target
 * that user. setAliasForUser proceeds only when a positive id is stored; otherwise it logs, shows
 * a toast and returns false.
 */
package com.dorlelin.myapplication.util;

import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dorlelin.myapplication.MainActivity;

public class PushAliasSetter {
    public final String tag = PushAliasSetter.class.getSimpleName();

    private MainActivity activity;

    public PushAliasSetter(MainActivity mainAc) {
        this.activity = mainAc;
    }

    // 把用户 id 关联到推送的 alias，这样能以此为依据给不同用户发推送
    public void setAlias(int userId) {
        // The alias is the id written in decimal, so 42 becomes "42".
        JPushInterface.setAlias(activity.getApplicationContext(),1, String.valueOf(userId));
    }

    // 给业务逻辑用的：给当前用户设置推送 alias 为 user id
    public boolean setAliasForUser() {
        // 应该先登录，设置完 token
        // 再设置 alias
        int userId = TokenStore.getUserId(activity);
        // TokenStore returns -1 when no id has been saved, so a fresh install takes the else
        // branch; an id of 0 is rejected too.
        if(userId > 0) {
            String registrationId = JPushInterface.getRegistrationID(activity.getApplicationContext());
            this.setAlias(userId);
            return true;
        } else {
            Log.e(this.tag, "缺失用户 id:" + userId);
            Toast.makeText(activity,"缺失用户 id，不能设置推送", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
