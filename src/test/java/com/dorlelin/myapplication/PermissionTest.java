/*
 * Checks the runtime permission flow. With every permission in PermissionHelper.permissions
 * denied, MainActivity requests them all with request code 1, a denied result shows an error
 * toast, and UploadTypeSelectionActivity and WXEntryActivity each request with code 1 too. With
 * all of them granted, nothing is requested and a granted result shows no toast.
 */
package com.dorlelin.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.dorlelin.myapplication.util.PermissionHelper;
import com.dorlelin.myapplication.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PermissionTest extends AppTest {

    @Test
    public void missingPermissionsAreAskedForAndADenialIsShown() throws Exception {
        // Overrides the grant the base class makes before each test, so the launch finds the
        // permissions missing.
        shadowOf(app()).denyPermissions(PermissionHelper.permissions);
        MainActivity activity = launch();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(PermissionHelper.permissions, request.requestedPermissions);
        activity.onRequestPermissionsResult(1, PermissionHelper.permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast("出错，权限未被授权"));
        // Each of these screens asks for the permissions on its own when set up, using the same
        // request code.
        for (Activity other : new Activity[]{Robolectric.setupActivity(UploadTypeSelectionActivity.class), Robolectric.setupActivity(WXEntryActivity.class)}) {
            assertEquals(1, shadowOf(other).getLastRequestedPermission().requestCode);
        }
    }

    @Test
    public void nothingIsAskedWhenAllAreGranted() throws Exception {
        MainActivity activity = launch();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Delivered by hand, since nothing was requested, to check that a grant alone shows no
        // toast.
        activity.onRequestPermissionsResult(1, PermissionHelper.permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(ShadowToast.showedToast("出错，权限未被授权"));
    }
}
