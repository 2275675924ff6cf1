/*
 * Checks the update prompt at launch for a signed-in user. When the test server reports version
 * code 2, a dialog appears, and its positive button opens the download URL with ACTION_VIEW. With
 * version code 1, no dialog appears.
 */
package com.dorlelin.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.dorlelin.myapplication.util.TokenStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateCheckTest extends AppTest {

    @Before
    public void signedIn() {
        // Every test here runs signed in, with user id 5.
        TokenStore.saveToken(app(), "token", 5);
    }

    @Test
    public void aNewerReleaseOffersItsDownload() throws Exception {
        server().latestVersionCode = 2;
        server().latestUrl = "https://www.app.example/download/app-2.apk";
        MainActivity activity = launch();

        // The check runs in the background, so the test waits for the dialog to reach the main
        // looper.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://www.app.example/download/app-2.apk"), download.getData());
    }

    @Test
    public void theSameReleaseShowsNothing() throws Exception {
        server().latestVersionCode = 1;
        launch();

        // Gives a wrongly shown dialog 1.5 seconds of looper time to appear before asserting that
        // none did.
        idleFor(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
