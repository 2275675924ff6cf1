/*
 * Checks how MainActivity handles the foreground and the Back key. The BACK2APP toast must appear
 * when the app returns from the background or when an ad video starts, but not while another of
 * the app's activities stays visible. Back must first navigate the WebView, and a second press
 * within two seconds must exit.
 */
package com.dorlelin.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BackTest extends AppTest {
    private static final String BACK2APP = "上驿站记水质写日记";

    @Test
    public void returningFromTheBackgroundOrAnAdVideoGreetsTheUser() throws Exception {
        launch();
        assertFalse(ShadowToast.showedToast(BACK2APP));

        // Pausing, stopping and restarting is the round trip through the background that should
        // show the toast.
        launched.pause().stop();
        launched.restart();
        assertTrue(ShadowToast.showedToast(BACK2APP));

        // Cleared so the next assertion sees only a toast caused by the ad video itself.
        ShadowToast.reset();
        Robolectric.buildActivity(VideoActivity.class, new Intent()
                .putExtra("com.dorlelin.aciton.play.video.source", "https://cdn.mediahub.example/ad.mp4")
                .putExtra("com.dorlelin.aciton.play.video.ad", true)).setup();
        assertTrue(ShadowToast.showedToast(BACK2APP));
    }

    @Test
    public void anotherVisibleActivityKeepsTheAppInTheForeground() throws Exception {
        launch();
        // setup() leaves this VideoActivity resumed, so a visible activity remains when main is
        // stopped below.
        Robolectric.buildActivity(VideoActivity.class).setup();

        launched.pause().stop();
        launched.restart();

        assertFalse(ShadowToast.showedToast(BACK2APP));
    }

    private boolean pressBack(MainActivity main) {
        return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesBackThenASecondPressWithinTwoSecondsExits() throws Exception {
        MainActivity main = launch();
        WebView webView = webView(main);
        // Without history, the first press would not call goBack, and the count of 1 below would
        // fail.
        shadowOf(webView).setCanGoBack(true);

        assertTrue(pressBack(main));
        assertTrue(ShadowToast.showedToast("连续按两次退出"));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(main.isFinishing());
        // Waits past the two-second window, so the next press goes back again instead of exiting.
        Thread.sleep(2100);
        pressBack(main);
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(main.isFinishing());
        // This press comes within two seconds of the previous one, so it finishes the activity.
        pressBack(main);
        assertTrue(main.isFinishing());
    }
}
