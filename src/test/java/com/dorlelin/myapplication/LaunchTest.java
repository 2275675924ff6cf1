/*
 * Checks what a launch of MainActivity sets up. JPush runs in debug mode with a registration id,
 * the crash reporter gets its app id, and the options menu holds the settings item. The first page
 * load carries the app's client headers, plus the user token header only when TokenStore holds a
 * token. The WeChat refresh receiver stays registered once across a restart and is removed,
 * together with the EventBus subscription, when the activity is destroyed.
 */
package com.dorlelin.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.dorlelin.myapplication.util.TokenStore;
import com.tencent.bugly.crashreport.CrashReport;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.util.Map;

import cn.jpush.android.api.JPushInterface;

public class LaunchTest extends AppTest {

    /**
     * Asserts that the WebView last loaded the home page and returns the extra HTTP headers sent
     * with that load.
     */
    private Map<String, String> headers(MainActivity activity) {
        WebView webView = webView(activity);
        assertEquals("https://www.webapp.example", shadowOf(webView).getLastLoadedUrl());
        return shadowOf(webView).getLastAdditionalHttpHeaders();
    }

    @Test
    public void launchSetsUpPushCrashReportsAndThePage() throws Exception {
        MainActivity activity = launch();

        assertTrue(JPushInterface.debugMode);
        assertFalse(JPushInterface.getRegistrationID(activity).isEmpty());
        Map<String, String> headers = headers(activity);
        assertEquals("Android", headers.get("X-WWW-APP-CLIENT"));
        assertEquals("true", headers.get("X-WWW-SHOW-APP-AD"));
        assertFalse(headers.containsKey("X-WWW-USER-TOKEN"));
        assertEquals("YOUR_CRASH_REPORT_APP_ID", CrashReport.getAppID());
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    @Test
    public void aStoredTokenGoesWithThePage() throws Exception {
        // Saved before launch, so the first page load can pick it up; 3 is the user id stored with
        // it.
        TokenStore.saveToken(app(), "stored-token", 3);

        assertEquals("stored-token", headers(launch()).get("X-WWW-USER-TOKEN"));
    }

    private long weChatRefreshReceivers() {
        // Counts the app-wide receivers whose filter includes the WeChat refresh action.
        return shadowOf(app()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")).count();
    }

    @Test
    public void stoppingAndClosingLetTheReceiverAndEventBusGo() throws Exception {
        MainActivity activity = launch();
        // After a full stop and restart, a count of exactly 1 shows that resuming does not
        // register the receiver a second time.
        launched.pause().stop().restart().resume();
        assertEquals(1, weChatRefreshReceivers());

        // Only destroy removes the EventBus subscription here; the other tests leave the activity
        // alive and unregister it in forgetTheActivity.
        launched.pause().stop().destroy();
        assertEquals(0, weChatRefreshReceivers());
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }
}
