/*
 * Exercises the page-facing parts of FragmentTab and MainActivity. Pull-to-refresh must reload the
 * WebView and keep the spinner until the WebViewClient reports that the page finished. Upload
 * results must reach the page as a window.appUploadCallback script only on RESULT_OK, with the
 * request index as a second argument when given and with quotes escaped. A fullscreen video from
 * the WebChromeClient must take the WebView's place in its parent and give it back on hide.
 */
package com.dorlelin.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PageTest extends AppTest {

    @Test
    public void pullToRefreshSpinsUntilThePageFinishes() throws Exception {
        FragmentTab tab = tab(launch());
        WebView webView = tab.getView().findViewById(R.id.webview);
        SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipe);

        // Calls the refresh handler directly instead of simulating a swipe gesture.
        tab.onRefresh();

        assertTrue(swipe.isRefreshing());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // Robolectric loads no real page, so the finish callback is fired by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.webapp.example");
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void anUploadForThePageCallsItBackWithOrWithoutItsIndex() throws Exception {
        MainActivity main = launch();
        WebView webView = webView(main);

        // A cancelled result carrying a URL must still evaluate no script.
        main.onActivityResult(0, Activity.RESULT_CANCELED, new Intent().putExtra("uploaded_url", "u"));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // webreqindex 2 becomes a second argument, while the comma-joined URLs stay in a single
        // string.
        main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("uploaded_url", "a, b").putExtra("webreqindex", 2));
        assertEquals("window.appUploadCallback(\"a, b\",2);", shadowOf(webView).getLastEvaluatedJavascript());
        // Without webreqindex there is a single argument, and the embedded quote is escaped as \"
        // inside the JavaScript string.
        main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("uploaded_url", "c\"d"));
        assertEquals("window.appUploadCallback(\"c\\\"d\");", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void aFullscreenVideoTakesTheWebViewsPlaceAndGivesItBack() throws Exception {
        MainActivity main = launch();
        WebView webView = webView(main);
        ViewGroup parent = (ViewGroup) webView.getParent();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(main);
        AtomicInteger hidden = new AtomicInteger();

        // The callback counts its calls, so the hide below can be checked to notify exactly once.
        chrome.onShowCustomView(video, hidden::incrementAndGet);
        assertEquals(parent, video.getParent());
        // The WebView is detached from the layout, not merely hidden.
        assertNull(webView.getParent());

        chrome.onHideCustomView();
        assertEquals(1, hidden.get());
        assertEquals(parent, webView.getParent());
        assertNull(video.getParent());
    }
}
