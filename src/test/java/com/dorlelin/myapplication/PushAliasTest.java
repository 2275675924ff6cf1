/*
 * Checks that a launch sets the JPush alias to the user id saved with the token, and that a token
 * saved without an id leaves the alias unset and shows a toast.
 */
package com.dorlelin.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dorlelin.myapplication.util.TokenStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

public class PushAliasTest extends AppTest {

    @Test
    public void theSignedInUserIdBecomesThePushAlias() throws Exception {
        TokenStore.saveToken(app(), "token", 42);

        launch();

        assertEquals("42", JPushInterface.alias);
    }

    @Test
    public void noUserIdIsShown() throws Exception {
        // Writes only the token key, bypassing TokenStore, so no id is stored. The alias is
        // static, so it is reset before the launch.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("token", "token").commit();
        JPushInterface.alias = null;

        launch();

        assertEquals(null, JPushInterface.alias);
        assertTrue(ShadowToast.showedToast("缺失用户 id，不能设置推送"));
    }
}
